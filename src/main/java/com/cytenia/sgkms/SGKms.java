package com.cytenia.sgkms;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.gui.SgKmsGui;
import com.cytenia.sgkms.model.Policy;
import com.cytenia.sgkms.util.FileUtil;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Application;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Program start and the state shared by the windows and tasks: the SG-TDE properties file, the DA
 * that owns the MySQL keyring policy and the state of its vault.
 */
public class SGKms {

    private static final Logger logger = LogManager.getLogger();

    public static final String CONFIG_FOLDER = "/etc/serverg";
    private static final String PROPERTIES_FILE = CONFIG_FOLDER + "/sg-tde.properties";
    private static final String SGA_CONFIG_FILE = CONFIG_FOLDER + "/serverg.conf";
    private static final String KEYRING_POLICY = "spolicy_mysql_keyring";
    private static final String VAULT_FOLDER = "/vault/serverg/";
    private static final String FIRST_DA_ID = "mysql_da1";

    /**
     * The JavaFX application class cannot be the main class of a classpath launch, so this one
     * launches it.
     */
    public static void main(String[] args) {
        Application.launch(SgKmsGui.class, args);
    }

    /**
     * Synchronized so the read, change and rewrite of the file happen under the class lock, and
     * two saves in this JVM cannot drop each other's key.
     */
    public static synchronized void saveProperty(String key, String value) {
        Properties props = loadProperties();
        props.setProperty(key, value);
        saveProperties(props);
    }

    /**
     * Synchronized like the writers, so it never reads the file halfway through a rewrite by this
     * JVM.
     */
    public static synchronized String getProperty(String key) {
        return loadProperties().getProperty(key);
    }

    public static synchronized void removeProperty(String key) {
        Properties props = loadProperties();
        // The file is rewritten only when the key was present.
        if (props.remove(key) != null) {
            saveProperties(props);
        }
    }

    /**
     * A missing or unreadable file reads as empty.
     */
    private static Properties loadProperties() {
        try {
            return FileUtil.loadPropertiesFile(PROPERTIES_FILE);
        } catch (IOException ex) {
            // A missing file is normal before the first save, so this is logged at DEBUG only.
            logger.log(Level.DEBUG, ResourceManager.getString("log.warn.properties.load", PROPERTIES_FILE));
            return new Properties();
        }
    }

    private static void saveProperties(Properties props) {
        try {
            FileUtil.savePropertiesFile(PROPERTIES_FILE, props, null);
        } catch (IOException ex) {
            // A failed save is logged and not thrown, so the caller cannot tell that the value was
            // lost.
            logger.log(Level.ERROR, ResourceManager.getString("log.error.properties.save", PROPERTIES_FILE), ex);
        }
    }

    /**
     * The DA that owns the MySQL keyring policy, or null when there is no such policy.
     */
    public static String getCurrentDA() {
        FileUtil.chown(SGA_CONFIG_FILE, "sgadmin", "sgadmin");
        List<Policy> policies = FileUtil.getPolicyList(SGA_CONFIG_FILE);
        if (policies == null) {
            return null;
        }
        for (Policy policy : policies) {
            // The first policy with the keyring short name decides; any later one is not looked
            // at.
            if (KEYRING_POLICY.equals(policy.getPolicy_shortname().getValue())) {
                // A keyring policy without a DA id gives null, the same as no policy.
                return policy.getDa_id() == null ? null : policy.getDa_id().getValue();
            }
        }
        return null;
    }

    /**
     * The DA that takes over from the current one: the current id with its trailing number plus
     * one, for example mysql_da1 gives mysql_da2. It is derived from the current DA alone, so a
     * retry after a half-done revoke finds the DA that was already created.
     */
    public static String nextDAId() {
        String current = getCurrentDA();
        // With no keyring policy there is nothing to count from, so numbering starts at mysql_da1.
        if (current == null) {
            return FIRST_DA_ID;
        }
        // The lazy first group leaves every trailing digit to the second. Examples: mysql_da9
        // gives mysql_da10, admin gives admin1, and da007 gives da8 because the leading zeros are
        // dropped.
        Matcher matcher = Pattern.compile("^(.*?)(\\d*)$").matcher(current);
        // matches() has to run before group() can be read.
        matcher.matches();
        // A digit run beyond the range of long makes parseLong throw NumberFormatException.
        long number = matcher.group(2).isEmpty() ? 0 : Long.parseLong(matcher.group(2));
        return matcher.group(1) + (number + 1);
    }

    /**
     * The state of the keyring vault: 1 opened (mounted), 2 stopped (not mounted but its encrypted
     * folder still holds data), 0 closed (the data was put away).
     */
    public static int lockerStatus()
            throws NullUserInfoListenerException, MaxPwTryiesException, NoSGAdminException, OperationCancelledException {
        // Mounted is checked first, so an open vault reports 1 even though its folder holds data.
        if (SGAManager.getInstance().isPolicyMounted(KEYRING_POLICY)) {
            return 1;
        }
        // The folder checked is /vault/serverg/spolicy_mysql_keyring.
        return FileUtil.existNonEmptyFolder(VAULT_FOLDER + KEYRING_POLICY) ? 2 : 0;
    }
}
