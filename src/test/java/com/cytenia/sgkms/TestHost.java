package com.cytenia.sgkms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenia.sga.SGAManager;
import com.cytenia.sga.SGAManager.SGADataListener;
import com.cytenia.sgkms.gui.GuiUserData;
import com.cytenia.sgkms.tasks.DACreateTask;
import com.cytenia.sgkms.tasks.PolicyAddTask;
import com.cytenia.sgkms.util.DBUtil;
import com.cytenia.sgkms.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.testfx.api.FxToolkit;

/**
 * The host as the tests need it, through the host stand-ins (stubs/install-host.sh must have run):
 * reset to nothing, or configured as the setup window configures it, behind the licence.
 */
public final class TestHost {

    public static final String SMK = "SoMasterKey2024abcd";
    public static final String DMK = "DaMasterKey2024abcd";
    public static final String KEYRING = "spolicy_mysql_keyring";
    public static final String LOG_POLICY = "spolicy_mysql_log";
    public static final String KEYRING_VAULT = "/vault/serverg/" + KEYRING;
    public static final String SERVERG_CONF = "/etc/serverg/serverg.conf";

    private TestHost() {
    }

    /** Empties /etc/serverg, /vault/serverg and the srvg stand-in's state. */
    public static void reset() throws IOException {
        // The srvg state directory is emptied along with the config and vault, so DA and policy
        // records do not outlive the files that name them.
        for (String dir : new String[]{"/etc/serverg", "/vault/serverg", "/var/lib/srvg-stand-in"}) {
            Path root = Paths.get(dir);
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order deletes children before their parents, so each directory is
                // already empty when its turn comes. The roots themselves are kept, and a failed
                // File.delete is ignored.
                paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root)).map(Path::toFile)
                        .forEach(File::delete);
            }
        }
    }

    /** A listener that answers srvg's key prompts with the given SMK and DMK. */
    public static SGADataListener keys(String smk, String dmk) {
        // A new key and its retype get the same answer, so retype checks always match. Any other
        // prompt type gets null.
        return (type, errMsg) -> {
            switch (type) {
                case SGADataListener.SG_NEW_SMK: case SGADataListener.SG_NEW_SMK_AGAIN: case SGADataListener.SG_SMK:
                    return smk.toCharArray();
                case SGADataListener.SG_NEW_DMK: case SGADataListener.SG_NEW_DMK_AGAIN: case SGADataListener.SG_DMK:
                    return dmk.toCharArray();
                default:
                    return null;
            }
        };
    }

    /**
     * The SO, the MySQL DA and the keyring policy, made with the calls of the setup window's steps
     * that sit behind the licence; the keyring vault is left opened (mounted).
     */
    public static void configure() throws Exception {
        // The FX toolkit is started before GuiUserData and the setup tasks are used.
        FxToolkit.registerPrimaryStage();
        reset();
        SGAManager sga = SGAManager.getInstance();
        // The same list goes to GuiUserData and to both tasks.
        List<Integer> pwRequested = new ArrayList<>();
        GuiUserData userData = new GuiUserData(true, pwRequested);
        // All three forms of each key are set, so every SMK or DMK prompt srvg raises during setup
        // gets the configured key.
        userData.setTfNewSMK(SMK);
        userData.setTfRetypedSMK(SMK);
        userData.setTfCurrSMK(SMK);
        userData.setTfNewDMK(DMK);
        userData.setTfRetypedDMK(DMK);
        userData.setTfCurrDMK(DMK);
        sga.setUserInfoListener(userData);

        assertTrue(sga.addSO(FileUtil.createAdmConfigFile("so1", "Sam", "Officer", "so@example.com", "", true)));
        // This is taken before any DA exists, so on the reset host it is mysql_da1, which the
        // tests rely on.
        String da = SGKms.nextDAId();
        DACreateTask daTask = new DACreateTask(
                FileUtil.createAdmConfigFile(da, "Dana", "Admin", "da@example.com", "555", false), pwRequested, da);
        // run() executes the task on this thread, so the get() that follows returns without
        // waiting.
        daTask.run();
        assertTrue(daTask.get(), "DA created");
        PolicyAddTask policyTask = new PolicyAddTask(FileUtil.createPolicyConfigFile(KEYRING, "/var/lib/mysql-keyring",
                DBUtil.getMySQLDaemonName(), "", da), da, pwRequested, KEYRING);
        policyTask.run();
        assertTrue(policyTask.get(), "keyring policy added");
        // Clears keys cached during setup. From here on, direct calls are answered by keys(SMK,
        // DMK) instead of GuiUserData.
        sga.clearCache();
        sga.setUserInfoListener(keys(SMK, DMK));
    }

    /** The MySQL log policy, added as TaskProtectLog adds it once past the licence check. */
    public static void protectLogs() throws Exception {
        SGAManager sga = SGAManager.getInstance();
        sga.setUserInfoListener(keys(SMK, DMK));
        String cfgFile = FileUtil.createPolicyConfigFile(LOG_POLICY, "/var/log/mysql", DBUtil.getMySQLDaemonName(), "",
                SGKms.getCurrentDA());
        assertTrue(sga.addPolicy(cfgFile, SGKms.getCurrentDA()));
        sga.clearCache();
    }

    public static String read(String path) throws IOException {
        Path file = Paths.get(path);
        // A missing file reads as "", so contains() checks on it fail instead of throwing.
        return Files.exists(file) ? new String(Files.readAllBytes(file)) : "";
    }

    public static boolean vaultHoldsData() {
        // list() gives null when the vault directory is missing. Both null and an empty list mean
        // the vault holds no data.
        String[] entries = new File(KEYRING_VAULT).list();
        return entries != null && entries.length > 0;
    }
}
