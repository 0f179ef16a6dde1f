/*
 * Runs administrative commands of the srvg and sg-tde tools as root, through bash and sudo, and
 * turns their text output into booleans, status codes, a LicenseInfo or typed exceptions. Each
 * operation that goes through beforeRunCommand does the same steps: it records its command code in
 * srvgCommand, lists the EnumSGAMessages codes it expects, and shell-quotes its arguments into one
 * bash string. It then hands that string to the shared ProcessExecutor, together with the prompt
 * codes that the listener set by setUserInfoListener may answer. A finally block puts srvgCommand
 * back to CMD_NONE, and the returned result code picks success, plain failure, or an exception
 * carrying the output's last line. A few checks read files under /etc/serverg directly through
 * FileUtil, and getSGAInfo parses the whole buffered output of sg-status. The class is a lazily
 * created singleton, so srvgCommand and the executor's listener and stored passwords are shared by
 * every caller.
 */
package com.cytenia.sga;

import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.sgkms.util.FileUtil;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;
import com.cytenia.system.ProcessExecutor;
import com.cytenia.system.ProcessExecutor.ParseOutput;
import com.cytenia.system.ProcessExecutor.ResultInfo;
import com.cytenia.system.ProcessExecutor.UserDataListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SGAManager{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Command codes stored in srvgCommand while an operation runs. beforeRunCommand compares
     * srvgCommand only with CMD_LICENSE_ADD, so the other values only mark which operation is in
     * progress. Each operation resets the field to CMD_NONE when it ends.
     */
    private static final int CMD_NONE = 0;
    private static final int CMD_LICENSE_ADD = 1;
    private static final int CMD_LICENSE_CHECK = 2;
    private static final int CMD_SO_ADD = 3;
    private static final int CMD_DA_ADD = 4;
    private static final int CMD_POLICY_ADD = 5;
    private static final int CMD_POLICY_EXIST = 6;
    private static final int CMD_POLICY_STATUS = 7;
    private static final int CMD_POLICY_PUT = 8;
    private static final int CMD_POLICY_GET = 9;
    private static final int CMD_DMK_ROTATE = 10;
    private static final int CMD_POLICY_START = 11;
    private static final int CMD_POLICY_REMOVE = 12;
    private static final int CMD_REVOKE_REASSING_DA = 13;
    private static final int CMD_POLICY_STOP = 14;
    private static final int CMD_PAM_CHECK = 15;
    private static final int CMD_DA_EDIT = 16;
    private static final int CMD_DA_REVOKE = 17;
    private static final int CMD_POLICY_REASSING = 18;
    private static final int CMD_POLICY_EDIT = 19;
    private static final int CMD_SO_EDIT = 20;
    private static final int CMD_LICENSE_UPGRADE = 21;
    private static final int CMD_UNINSTALL = 22;

    /**
     * Values returned by policyStatus. STATUS_ERROR is returned only when the run yields no result
     * at all. The other three come from the matched output code. A failed status query throws
     * PolicyStatusException instead of returning one of these values.
     */
    public static final int STATUS_ERROR = 0;
    public static final int STATUS_STOPPED = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_INCONSISTENT = 3;
    /**
     * One more than the highest status value, STATUS_INCONSISTENT, which is 3.
     */
    private static final int LAST_STATUS = 4;

    /**
     * Key kinds for the mkType argument of policyStatus. Only DA_MASTER_KEY selects the DMK flag.
     * SO_MASTER_KEY, and any other number, makes the command send SMK.
     */
    public static final int DA_MASTER_KEY= 0;
    public static final int SO_MASTER_KEY = 1;
    private static final int LAST_MK_TYPE = 3;

    /**
     * Holds the code of the command now running. Each operation sets it at the start of its try
     * block and puts it back to CMD_NONE in its finally, so a run that throws does not leave a
     * stale code for beforeRunCommand to act on. It is an instance field of the singleton, so
     * every caller shares it.
     */
    private int srvgCommand;
    /**
     * Created on first use by getInstance. The constructor is private, so this field holds the
     * only instance.
     */
    private static SGAManager instance = null;


    /**
     * Prompt codes that the srvg operations hand to ProcessExecutor as answerable. They cover the
     * sudo password, existing and new master keys with their repeats, a confirmation, and the
     * name, email and phone fields of both administrator kinds. getSGAInfo passes the same list to
     * runCommandToBuffer.
     */
    private final List<ParseOutput> requestDataCodes;
    /**
     * Messages any srvg run may print about the calling account. beforeRunCommand turns
     * SRVG_LOGIN_AS_SGADMIN into NoSGAdminException. The sudo and root messages, when matched as
     * the result, fall into each caller's final else branch and become that caller's exception.
     */
    private final List<ParseOutput> commonCodes;

    /**
     * Builds the two code lists once and registers the key aliases with the shared executor. It
     * runs only through getInstance, so these steps happen once per JVM.
     */
    private SGAManager() {
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.init.begin"));
        requestDataCodes = Arrays.asList(EnumSGAMessages.SYS_ENTER_SUDO_PW,
                EnumSGAMessages.SG_ENTER_EXIST_SMK,
                EnumSGAMessages.SG_ENTER_NEW_SMK,
                EnumSGAMessages.SG_ENTER_NEW_SMK_AGAIN,
                EnumSGAMessages.SG_ENTER_EXIST_DMK,
                EnumSGAMessages.SG_ENTER_NEW_DMK,
                EnumSGAMessages.SG_ENTER_NEW_DMK_AGAIN,
                EnumSGAMessages.SG_ENTER_CONFIRMATION,
                EnumSGAMessages.SG_ENTER_DA_FIRST_NAME,
                EnumSGAMessages.SG_ENTER_DA_LAST_NAME,
                EnumSGAMessages.SG_ENTER_DA_EMAIL_ID,
                EnumSGAMessages.SG_ENTER_DA_PHONE_NUMBER,
                EnumSGAMessages.SG_ENTER_SO_FIRST_NAME,
                EnumSGAMessages.SG_ENTER_SO_LAST_NAME,
                EnumSGAMessages.SG_ENTER_SO_EMAIL_ID,
                EnumSGAMessages.SG_ENTER_SO_PHONE_NUMBER);

        commonCodes = Arrays.asList(EnumSGAMessages.SRVG_LOGIN_AS_SGADMIN,
                EnumSGAMessages.SRVG_ERR_RUN_AS_SUDO,
                EnumSGAMessages.SRVG_ERR_ROOT_USER);

        // Maps both the new-key and the existing-key request code of the security officer master
        // key to SG_SMK, and does the same for the data administrator key under SG_DMK.
        // ProcessExecutor then keeps one stored answer per key kind, whichever of the two prompts
        // supplied it.
        final ProcessExecutor pe = ProcessExecutor.getInstance();
        pe.savePwdAs(SGADataListener.SG_NEW_SMK, SGADataListener.SG_SMK);
        pe.savePwdAs(SGADataListener.SG_SMK, SGADataListener.SG_SMK);
        pe.savePwdAs(SGADataListener.SG_NEW_DMK, SGADataListener.SG_DMK);
        pe.savePwdAs(SGADataListener.SG_DMK, SGADataListener.SG_DMK);

        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.init.end"));
    }

    /**
     * Returns the shared manager, creating it on the first call with double-checked locking. The
     * outer null test skips the lock once the instance exists.
     */
    public static SGAManager getInstance() {
        if (instance == null) {
            //Lock the class
            synchronized (SGAManager.class) {
                // The second null test runs inside the class lock. Without it, a thread that saw
                // null before another thread finished construction would build a second manager.
                if (instance == null) {
                    instance = new SGAManager();
                }
            }
        }
        return instance;
    }

    /**
     * Checks this JVM's USER environment variable against the account name sgadmin. It does not
     * look at the result of any command. An unset USER makes getenv return null, and calling
     * equals on the literal then gives false without a NullPointerException.
     */
    public static boolean isSGAdmin() {
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.sgaadmin.check.begin"));
        if (!"sgadmin".equals(System.getenv("USER"))) {
            logger.log(Level.FATAL, ResourceManager.getString("log.fatal.sgamanager.not_sgadmin"));
            return false;
        }
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.sgaadmin.check.end"));
        return true;

    }

    /**
     * Reads the license entry from /etc/serverg/serverg.conf through sudo cat and decodes its hex
     * digits into bytes. It returns whether the 32-bit little-endian value at the layout's flag
     * offset equals 1. A missing file, output without a license match, a key length other than 199
     * or 219 characters, or a non-hex digit throws LicenseCheckException instead of returning
     * false.
     */
    public boolean isPAMEnabled() throws NullUserInfoListenerException, MaxPwTryiesException, NoSGAdminException, OperationCancelledException, LicenseCheckException {
        ResultInfo result = null;
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.license.check.begin"));

        try {
            // Only the sudo password prompt can be answered here, because reading the file needs
            // no master key.
            List<ParseOutput> authCodes = Arrays.asList(EnumSGAMessages.SYS_ENTER_SUDO_PW);
            srvgCommand = CMD_PAM_CHECK;
            // RESULT_LICENSED_TRUE is the only success code. ERR_CAT_NOT_SUCH_FILE lets a missing
            // configuration file appear as a result code of its own, which the check below
            // rejects.
            List<ParseOutput> errCodes = Arrays.asList(EnumSGAMessages.RESULT_LICENSED_TRUE,
                    EnumSGAMessages.ERR_CAT_NOT_SUCH_FILE);
            // The 2>&1 redirect merges stderr into stdout. This lets the sudo -S password prompt
            // and any cat error reach the output parser along with the file's lines.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S /bin/cat /etc/serverg/serverg.conf 2>&1"};
            // commonCodes is null because cat prints none of the srvg account messages, and no
            // custom regexes are used.
            result = beforeRunCommand(command, errCodes, null, authCodes, null);
        }  catch (NoSGAdminException|NullUserInfoListenerException ex) {
            // Only NoSGAdminException and NullUserInfoListenerException are logged here before
            // being rethrown. MaxPwTryiesException and OperationCancelledException pass up
            // unlogged. In every case the finally still resets srvgCommand.
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        // A null result is reported as an invalid license rather than as false, matching the
        // exception-based contract of this method.
        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.info.sgamanager.run.nullresult"));
            throw new LicenseCheckException(ResourceManager.getString("error.sga.license.invalid"));
        }
        // Any code other than RESULT_LICENSED_TRUE means the flag cannot be read, and is reported
        // as an invalid license. This includes the missing-file code and output that matched
        // nothing.
        if(result.resultCode != EnumSGAMessages.RESULT_LICENSED_TRUE) {
            logger.log(Level.ERROR, ResourceManager.getString("log.info.sgamanager.license.invalid"));
            throw new LicenseCheckException(ResourceManager.getString("error.sga.license.invalid"));
        } else {
            // lastLine is treated as the license entry. The first "license =" prefix is removed,
            // with any spaces around the equals sign, and the rest is lowercased so that uppercase
            // hex digits pass the lookup below. For example, "license = 3F-A0" becomes "3f-a0".
            String license = result.lastLine.replaceFirst("license\\s*=\\s*", "").toLowerCase();
            int licSize = 0;
            int pamPos = 0;
            // The key's character count picks the layout. A 199-character key decodes into 80
            // bytes with the flag at byte 56. A 219-character key decodes into 88 bytes with the
            // flag at byte 64. Filling exactly that many bytes takes 160 or 176 hex digits, which
            // leaves 39 or 43 characters for dashes.
            if (license.length() == 199) {
                logger.debug("Old License Key");
                licSize = 80;
                pamPos = 56;
            } else if (license.length() == 219) {
                logger.debug("New License Key");
                licSize = 88;
                pamPos = 64;
            } else {
                throw new LicenseCheckException(ResourceManager.getString("error.sga.license.incorrect"));
            }
            // A character's index in this string is its nibble value. For example, '0' gives 0,
            // 'a' gives 10, and any other character gives -1.
            String base_16 = "0123456789abcdef";
            byte[] clicense = new byte[licSize];
            int j = 0;
            // Each pass reads two hex digits and writes one byte, skipping a single dash before
            // either digit. The body advances i as well as the loop header, so when a pass ends, i
            // points one past the second digit it decoded.
            for (int i = 0; i < license.length(); i++) {
                byte c = (byte)license.charAt(i);
                if (c == '-') {
                    i++;
                }
                // The first read only detects a dash. The character is read again after the
                // possible skip, so the digit that follows a dash is the one that gets decoded.
                c = (byte)license.charAt(i);
                byte c1 = (byte)base_16.indexOf(c);
                // indexOf returns -1 for a character outside the hex set, and the cast to byte
                // keeps it at -1, so this test rejects such characters.
                if (c1 < 0) {
                    throw new LicenseCheckException(ResourceManager.getString("error.sga.license.incorrect"));
                }
                i++;
                c = (byte)license.charAt(i);
                if (c == '-') {
                    i++;
                }
                c = (byte)license.charAt(i);
                byte c2 = (byte)base_16.indexOf(c);
                if (c2 < 0) {
                    throw new LicenseCheckException(ResourceManager.getString("error.sga.license.incorrect"));
                }
                // Combines the two nibbles, with the first one as the high half. For '3' and 'f'
                // that is (3 << 4) + 15 = 63, stored as byte 0x3f.
                clicense[j++] = (byte)((c1 << 4) + c2);
            }
            ByteBuffer buffer = ByteBuffer.wrap(clicense);
            // The flag is stored least significant byte first. Bytes 01 00 00 00 at the offset
            // read as 1 and give true. Bytes 00 00 00 01 would read as 16777216 and give false.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            return (buffer.getInt(pamPos) == 1);
        }
    }
    /**
     * Runs the same sudo cat of serverg.conf as isPAMEnabled and returns true only when the output
     * matches RESULT_LICENSED_TRUE. Only the sudo password prompt can be answered. A missing file
     * or unmatched output gives false rather than an exception.
     */
    public boolean isLicensed() throws NullUserInfoListenerException, MaxPwTryiesException, NoSGAdminException, OperationCancelledException {

        ResultInfo result = null;
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.license.check.begin"));

        try {
            List<ParseOutput> authCodes = Arrays.asList(EnumSGAMessages.SYS_ENTER_SUDO_PW);
            srvgCommand = CMD_LICENSE_CHECK;
            List<ParseOutput> errCodes = Arrays.asList(EnumSGAMessages.RESULT_LICENSED_TRUE,
                    EnumSGAMessages.ERR_CAT_NOT_SUCH_FILE);
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S /bin/cat /etc/serverg/serverg.conf 2>&1"};
            result = beforeRunCommand(command, errCodes, null, authCodes, null);
        }  catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        // A null result and a non-matching code both give false. From the return value alone,
        // callers cannot tell a failed read from a machine without a license.
        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.info.sgamanager.run.nullresult"));
            return false;
        } else if(result.resultCode == EnumSGAMessages.RESULT_LICENSED_TRUE) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.license.valid"));
            return true;
        } else {
            logger.log(Level.ERROR, ResourceManager.getString("log.info.sgamanager.license.invalid"));
            return false;
        }
    }

    /**
     * Reads so.conf from this process rather than through a command. The pattern requires at least
     * one character after so_id= that is neither a space nor a newline, so an empty "so_id=" line
     * does not count as a created security officer.
     */
    public boolean isSOCreated(){
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.so.check.begin"));
        return FileUtil.getLineFromFileContaining("/etc/serverg/so.conf", "so_id=[^ \n]+") != null;
    }

    /**
     * Checks da.conf for an entry naming this particular data administrator. The pattern allows
     * spaces after the equals sign, so both "da_id=x" and "da_id= x" count for id x.
     */
    public boolean isMySQLDACreated(String daId){
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da.check.begin", daId));
        // daId is quoted inside the regular expression, so it matches only itself.
        return FileUtil.getLineFromFileContaining("/etc/serverg/da.conf", "da_id= *"+ Pattern.quote(daId)) != null;
    }

    /**
     * Unlike isMySQLDACreated, the pattern ends after the optional spaces. Any line with "da_id="
     * therefore counts as a created data administrator, even one whose value is empty.
     */
    public boolean isDACreated(){
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da.check.begin"));
        return FileUtil.getLineFromFileContaining("/etc/serverg/da.conf", "da_id= *") != null;
    }

    /**
     * Chains four checks with &&, so they run in order and stop at the first false: the sudo
     * license read, the security officer file check, the data administrator file check, then the
     * sudo lookup of the policy section. A false result does not say which condition failed.
     * Exceptions from either command run propagate.
     */
    public boolean isSGAConfiguredForPolicy(String policy, String daId)
            throws  NullUserInfoListenerException, MaxPwTryiesException, NoSGAdminException, OperationCancelledException{
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.sga-configure.check.begin", daId, policy));
        return isLicensed() && isSOCreated() && isMySQLDACreated(daId) && existPolicy(policy);
    }

    /**
     * Installs a license key with srvg license-add and then confirms it by reading the license
     * back. The return value therefore reflects the configuration file rather than the tool's own
     * message.
     */
    public boolean addLicense(String licenseKey)
            throws EmptyLicenseKeyException, NoSGAdminException, NullUserInfoListenerException,
                LicenseAddException, MaxPwTryiesException, OperationCancelledException {

        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.add-license.called"));
        // This check runs before srvgCommand is set, so a null or empty key throws without
        // touching shared state or starting a process.
        if (licenseKey==null || licenseKey.length()==0) {
            logger.log(Level.INFO, ResourceManager.getString("exception.emptylicensekey.msg"));
            throw new EmptyLicenseKeyException();
        }

        ResultInfo result = null;
        try {
            srvgCommand = CMD_LICENSE_ADD;
            // Every code license-add may print is listed. A recognised error becomes a
            // LicenseAddException carrying the output's last line, while the two result codes lead
            // to the verification step.
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_LICENSE_MAC_LIMIT_REACHED,
                    EnumSGAMessages.ERR_UPDATE_LICENSE,
                    EnumSGAMessages.ERR_LICENSE_FILE_OPEN,
                    EnumSGAMessages.ERR_UPDATE_CONF_LEDGER,
                    EnumSGAMessages.ERR_REMOTE_ACCESS,
                    EnumSGAMessages.ERR_KEYSTORE_INIT_FAIL,
                    EnumSGAMessages.ERR_UPDATE_CONF_KEYSTORE,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_LICENSE_DEACTIVATE_FAIL,
                    EnumSGAMessages.ERR_CREATE_CONFIG_FOLDER,
                    EnumSGAMessages.ERR_LICENSE_EMPTY,
                    EnumSGAMessages.ERR_UNABLE_PROT_ROOT,
                    EnumSGAMessages.ERR_UPDATE_CONF_LICENSE_KEY,
                    EnumSGAMessages.ERR_MC_ALREADY_LICENSED,
                    EnumSGAMessages.RESULT_LICENSE_ADD_SUCCESSFUL,
                    EnumSGAMessages.RESULT_LICENSE_ADD_FAILED,
                    EnumSGAMessages.SRVG_ERR_LICENSED_NOT_ADDED);
            // The key is single-quoted for bash, so spaces or shell characters in it reach the
            // tool as one argument. The extra space after -S does not change how bash splits the
            // words.
            String[] command = {"/bin/bash","-c","/usr/bin/sudo -S  /usr/sbin/srvg license-add -l "
                    + shellQuote(licenseKey) + " 2>&1"};
            // With srvgCommand at CMD_LICENSE_ADD, beforeRunCommand treats output that matched no
            // code as success. Such output is sent to the verification below instead of the
            // exception branch.
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        // A null result gives false without a verification read, unlike the two result codes
        // below.
        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_LICENSE_ADD_FAILED
                || result.resultCode== EnumSGAMessages.RESULT_LICENSE_ADD_SUCCESSFUL) {
            // Both the success message and the failure message are checked against the
            // configuration file. A reported failure can still return true if a license is
            // present, and a reported success returns false if none is found. isLicensed runs a
            // second sudo cat under its own command code, after the finally above has reset this
            // one.
            if (isLicensed()) {
                logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.add-license.success"));
                return true;
            } else {
                logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.add-license.failed",licenseKey));
                return false;
            }
        } else {
            // Any other code becomes an exception whose message is the tool's last output line.
            // This includes the sudo and root messages of commonCodes.
            LicenseAddException ex = new LicenseAddException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Upgrades the SGA license.
     * @return true if the command succeeded
     */
    public boolean upgradeLicense() throws MaxPwTryiesException,
            OperationCancelledException, NoSGAdminException, NullUserInfoListenerException, LicenseUpgradeException {

        // Runs srvg license-upgrade with no arguments, leaving any key or passphrase prompts to
        // the listener. Unlike addLicense, a reported failure returns false at once, and only a
        // reported success is confirmed through isLicensed. Output that matches no code has no
        // success mapping here, so it ends in LicenseUpgradeException.
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.license-upgrade.called"));

        ResultInfo result = null;
        try {
            srvgCommand = CMD_LICENSE_UPGRADE;
            // Besides license errors, the list holds key and passphrase errors such as ERR_SO_MK,
            // ERR_DEC_PASS and ERR_DA_AUTH_FAIL. An error printed after a prompt has been answered
            // therefore surfaces as an exception carrying the tool's own text.
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_EEXIST,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_MK,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_SO_PASS_EMPTY,
                    EnumSGAMessages.ERR_LICENSE_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_UPDATE_CONF_LICENSE_KEY,
                    EnumSGAMessages.ERR_UNABLE_PROT_ROOT,
                    EnumSGAMessages.RESULT_LICENSE_UPDATE_SUCCESSFUL,
                    EnumSGAMessages.ERR_LICENSE_NOT_UPDATED_BACKED,
                    EnumSGAMessages.RESULT_LICENSE_UPDATE_FAILED);

            // The command has no options, so every value the upgrade needs comes from the
            // configuration or from answered prompts.
            String[] command = {"/bin/bash","-c",
                    "/usr/bin/sudo -S  /usr/sbin/srvg license-upgrade 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_LICENSE_UPDATE_FAILED
                || result.resultCode== EnumSGAMessages.RESULT_LICENSE_UPDATE_SUCCESSFUL) {

            // A reported failure is returned as is, with no second read of the license.
            if (result.resultCode == EnumSGAMessages.RESULT_LICENSE_UPDATE_FAILED) {
                return false;
            }

            // Success is trusted only after isLicensed reads the configuration again, which starts
            // another sudo process.
            if (isLicensed()) {
                logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.license-upgrade.success"));
                return true;
            } else {
                logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.license-upgrade.failed"));
                return false;
            }
        } else {
            LicenseUpgradeException ex;
            // This code gets a localised message from ResourceManager instead of the raw output
            // line. Every other unexpected code, including no match at all, keeps the tool's last
            // line as the message.
            if (result.resultCode == EnumSGAMessages.ERR_LICENSE_NOT_UPDATED_BACKED) {
                ex = new LicenseUpgradeException(ResourceManager.getString("error.license.noupdated.backend"));
            }else {
                ex = new LicenseUpgradeException(result.lastLine);
            }
            logger.log(Level.ERROR, "", ex);
            throw ex;
        }
    }

    /**
     * Runs sg-tde uninstall with a literal y argument and returns true only on
     * RESULT_UNINSTALL_SUCCESSFULL. Every other code throws SGAGeneralException with the last
     * output line, including the cancelled and sudo-related codes and output that matched nothing.
     * A null result gives false.
     */
    public boolean uninstall()
            throws MaxPwTryiesException, OperationCancelledException, NoSGAdminException,
            NullUserInfoListenerException, SGAGeneralException {

        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.uninstall.called"));

        ResultInfo result = null;
        try {
            srvgCommand = CMD_UNINSTALL;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_UNINSTALL_REQ_SUDO,
                    EnumSGAMessages.ERR_UNINSTALL_NOT_ROOT,
                    EnumSGAMessages.ERR_UNINSTALL_REQ_SGADMIN,
                    EnumSGAMessages.ERR_UNINSTALL_REM_POLICIES,
                    EnumSGAMessages.ERR_UNINSTALL_SG_PACKAGE,
                    EnumSGAMessages.ERR_UNINSTALL_UNSOPPORTED,
                    EnumSGAMessages.RESULT_UNINSTALL_SUCCESSFULL,
                    EnumSGAMessages.ERR_UNINSTALL_SG_FAILED,
                    EnumSGAMessages.ERR_UNINSTALL_CANCELLED);

            // Unlike the other operations, this one calls sg-tde rather than srvg, but still runs
            // under sudo with stderr merged.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/sg-tde uninstall y 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_UNINSTALL_SUCCESSFULL) {
            logger.log(Level.ERROR, ResourceManager.getString("log.info.sgamanager.uninstall.success"));
            return true;
        } else {
            // There is no separate failure branch, so ERR_UNINSTALL_SG_FAILED and
            // ERR_UNINSTALL_CANCELLED both arrive here as exceptions.
            SGAGeneralException ex = new SGAGeneralException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }


    /**
     * Creates the security officer from the configuration file at configFilePath using srvg
     * so-add. It returns true on RESULT_SO_ADD_SUCCESSFUL, and false on RESULT_SO_ADD_FAILED or a
     * null result. Any other code, or output matching none, throws SOAddException with the last
     * output line. Key and name prompts are answered through the listener.
     */
    public boolean addSO(String configFilePath) throws NoSGAdminException,
        NullUserInfoListenerException, SOAddException, MaxPwTryiesException, OperationCancelledException {
        logger.log(Level.INFO,  ResourceManager.getString("log.info.sgamanager.add-so.called"));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_SO_ADD;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_SO_ID_EMPTY,
                    EnumSGAMessages.ERR_SO_PASS_EMPTY,
                    EnumSGAMessages.ERR_PASSWD_EMPTY,
                    EnumSGAMessages.ERR_PERM_GENERIC,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_REMOTE_ACCESS,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_RCOPY_FAIL,
                    EnumSGAMessages.ERR_SO_CREDS_SAVE,
                    EnumSGAMessages.ERR_SG_SO_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_CONFLICT,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.RESULT_SO_ADD_SUCCESSFUL,
                    EnumSGAMessages.RESULT_SO_ADD_FAILED,
                    EnumSGAMessages.SRVG_ERR_EMPTY_CFG_FILE);
            // shellQuote keeps a path containing spaces or quotes as a single argument. A null
            // path would be sent as the quoted word null, which SRVG_ERR_EMPTY_CFG_FILE or a file
            // error code would then report.
            String[] command = {"/bin/bash","-c","/usr/bin/sudo -S /usr/sbin/srvg so-add -c " + shellQuote(configFilePath) + " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        // The three outcomes are kept apart. Null and the failure code give false, and only the
        // success code gives true.
        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode== EnumSGAMessages.RESULT_SO_ADD_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.add-so.success"));
            return true;
        } else if (result.resultCode==EnumSGAMessages.RESULT_SO_ADD_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.add-so.failed"));
            return false;
        } else {
            // Reached for any listed error, for the common sudo and root messages, and for output
            // that matched no code.
            SOAddException ex = new SOAddException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Runs srvg so-edit with no options. Any new name, email or phone values therefore reach the
     * tool only through its own prompts, which requestDataCodes lets the listener answer. It
     * returns true or false for the success and failure codes and throws SGAGeneralException for
     * anything else.
     */
    public boolean editSO(String fName, String lName, String email, String phone)
            throws MaxPwTryiesException, OperationCancelledException, NoSGAdminException,
            NullUserInfoListenerException, SGAGeneralException {

        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.so-edit.called"));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_SO_EDIT;
            // ERR_SO_EDIT_EMPTY and ERR_SO_PASS_EMPTY sit alongside the license and passphrase
            // errors. Empty answers to the edit prompts are therefore reported as exceptions, not
            // as false.
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_MK,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_SO_PASS_EMPTY,
                    EnumSGAMessages.ERR_SO_EDIT_EMPTY,
                    EnumSGAMessages.ERR_SG_SO_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.RESULT_SO_EDIT_SUCCESSFUL,
                    EnumSGAMessages.RESULT_SO_EDIT_FAILED
            );
            // Only the redirect is appended, so the tool receives no arguments and depends
            // entirely on its prompts.
            StringBuilder srvgCmd = new StringBuilder("/usr/bin/sudo -S /usr/sbin/srvg so-edit");
            srvgCmd.append(" 2>&1");
            String[] command = {"/bin/bash","-c", srvgCmd.toString()};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_SO_EDIT_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.so-edit.success"));
            return true;
        } else if (result.resultCode == EnumSGAMessages.RESULT_SO_EDIT_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.so-edit.failed"));
            return false;
        } else {
            SGAGeneralException ex = new SGAGeneralException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Creates a data administrator from the configuration file at configFilePath using srvg
     * da-add. It returns true on success, and false on the failure code or a null result. Any
     * other code throws DAAddException, such as ERR_MAX_DA_REACHED or a name conflict.
     */
    public boolean addDA(String configFilePath) throws NoSGAdminException,
            NullUserInfoListenerException, DAAddException, MaxPwTryiesException, OperationCancelledException{
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.add-da.called"));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_DA_ADD;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_MK,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_SO_PASS_EMPTY,
                    EnumSGAMessages.ERR_MAX_DA_REACHED,
                    EnumSGAMessages.ERR_DA_ID_EMPTY,
                    EnumSGAMessages.ERR_DANAME_EMPTY,
                    EnumSGAMessages.ERR_DANAME_CONFLICT,
                    EnumSGAMessages.ERR_DANAME_REVOKED_CONFLICT,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_PERM_GENERIC,
                    EnumSGAMessages.ERR_REMOTE_ACCESS,
                    EnumSGAMessages.ERR_RCOPY_FAIL,
                    EnumSGAMessages.ERR_DA_CREDS_SAVE,
                    EnumSGAMessages.ERR_SG_DA_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.RESULT_DA_ADD_SUCCESSFUL,
                    EnumSGAMessages.RESULT_DA_ADD_FAILED,
                    EnumSGAMessages.SRVG_ERR_EMPTY_CFG_FILE);

            // da-add receives only -c with the quoted path. Anything else the tool needs must come
            // from that file or from prompts answered through the listener.
            String[] command = {"/bin/bash","-c","/usr/bin/sudo -S /usr/sbin/srvg da-add -c " + shellQuote(configFilePath) + " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_DA_ADD_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.add-da.success"));
            return true;
        } else if (result.resultCode == EnumSGAMessages.RESULT_DA_ADD_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.add-da.failed"));
            return false;
        } else {
            // The message is the tool's last output line, so the text shown to the user is
            // whatever srvg printed last.
            DAAddException ex =  new DAAddException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Revokes data administrator revokedDA and reassigns to reassingDA using da-revoke-reassign.
     * The revoked id is passed with -r and the receiving id with -a, both quoted. It returns true
     * on success, and false on the failure code or a null result. Any other code throws
     * DARevokeReassingException, including ERR_FREE_VERSION.
     */
    public boolean revokeReassingDA(String revokedDA, String reassingDA)
            throws NoSGAdminException, NullUserInfoListenerException, DARevokeReassingException,
            MaxPwTryiesException, OperationCancelledException{
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.rev-rea-da.called", revokedDA, reassingDA));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_REVOKE_REASSING_DA;
            // ERR_ENC_PASS_DEL1, ERR_ENC_PASS_DEL2 and ERR_REQ_DEL appear here and in revokeDA but
            // not in the plain DA commands, so deletion errors during the operation are caught as
            // exceptions.
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_MK,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_SO_PASS_EMPTY,
                    EnumSGAMessages.ERR_PERM_GENERIC,
                    EnumSGAMessages.ERR_REMOTE_ACCESS,
                    EnumSGAMessages.ERR_RCOPY_FAIL,
                    EnumSGAMessages.ERR_ENC_PASS_DEL2,
                    EnumSGAMessages.ERR_REQ_DEL,
                    EnumSGAMessages.ERR_ENC_PASS_DEL1,
                    EnumSGAMessages.ERR_SG_DA_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_DA_REVOKE_FILE_OPEN,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_REVOKE_REASSIGN,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.RESULT_DA_REVOKE_REASSING_SUCCESSFUL,
                    EnumSGAMessages.RESULT_DA_REVOKE_REASSING_FAILED,
                    EnumSGAMessages.ERR_FREE_VERSION);
            // Swapping the two arguments would revoke the wrong administrator, because the tool
            // tells them apart only by -r and -a.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg da-revoke-reassign " +
                    "-r " + shellQuote(revokedDA) +
                    " -a " + shellQuote(reassingDA) + " 2>&1"};
            result = beforeRunCommand(command, errCodes,
                    commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (EnumSGAMessages.RESULT_DA_REVOKE_REASSING_SUCCESSFUL==result.resultCode){
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.rev-rea-da.success", revokedDA, reassingDA));
            return true;
        } else if (EnumSGAMessages.RESULT_DA_REVOKE_REASSING_FAILED==result.resultCode) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.rev-rea-da.failed", revokedDA, reassingDA));
            return false;
        } else{
            DARevokeReassingException ex =  new DARevokeReassingException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Rotates the master key of data administrator daId using da-mk-rotate with -d. New-key
     * prompts are answered through the listener. ERR_DMK_SAME is among the codes that end in
     * DMKRotateException rather than false.
     */
    public boolean dmkRotate(String daId)
            throws NoSGAdminException, NullUserInfoListenerException, DMKRotateException,
            MaxPwTryiesException, OperationCancelledException{
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da-mk-rotate.called", daId));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_DMK_ROTATE;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_PERM_GENERIC,
                    EnumSGAMessages.ERR_REMOTE_ACCESS,
                    EnumSGAMessages.ERR_RCOPY_FAIL,
                    EnumSGAMessages.ERR_DMK_SAME,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_FREE_VERSION,
                    EnumSGAMessages.RESULT_DMK_ROTATE_SUCCESSFUL,
                    EnumSGAMessages.RESULT_DMK_ROTATE_FAILED);
            // Only the id goes on the command line. The old and new keys pass through stdin as
            // prompt answers and never appear as process arguments.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg da-mk-rotate -d " + shellQuote(daId) +
                    " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_DMK_ROTATE_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da-mk.rotate.success", daId));
            // Only a confirmed rotation stores the current time, in milliseconds since the epoch,
            // under "dmk.rd_" followed by the id, for example "dmk.rd_da1". Failures and
            // exceptions leave the stored time unchanged.
            SGKms.saveProperty("dmk.rd_"+daId, String.valueOf(System.currentTimeMillis()));
            return true;
        } else if (result.resultCode == EnumSGAMessages.RESULT_DMK_ROTATE_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.da-mk-rotate.failed", daId));
            return false;
        } else {
            DMKRotateException ex =  new DMKRotateException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }

    }

    /**
     * Revokes data administrator daId using da-revoke with -r, without naming anyone to reassign
     * to. It returns true on success, and false on the failure code or a null result. Any other
     * code throws SGAGeneralException, including ERR_SG_DA_ACTIVE and ERR_SG_DA_REVOKE_ONLY_FAIL.
     */
    public boolean revokeDA(String daId)
            throws MaxPwTryiesException, OperationCancelledException, NoSGAdminException,
            NullUserInfoListenerException, SGAGeneralException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da-revoke.called", daId));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_DA_REVOKE;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_MK,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_SO_PASS_EMPTY,
                    EnumSGAMessages.ERR_REMOTE_ACCESS,
                    EnumSGAMessages.ERR_ENC_PASS_DEL2,
                    EnumSGAMessages.ERR_REQ_DEL,
                    EnumSGAMessages.ERR_ENC_PASS_DEL1,
                    EnumSGAMessages.ERR_SG_DA_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_DA_REVOKE_FILE_OPEN,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_SG_DA_ACTIVE,
                    EnumSGAMessages.ERR_SG_DA_REVOKE_ONLY_FAIL,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.RESULT_DA_REVOKE_SUCCESSFUL,
                    EnumSGAMessages.RESULT_DA_REVOKE_FAILED);
            // The id goes through shellQuote like every other user-supplied argument, so a quote
            // inside it cannot end the bash string early.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg da-revoke " +
                    "-r " + shellQuote(daId) + " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_DA_REVOKE_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da-revoke.success", daId));
            return true;
        } else if (result.resultCode == EnumSGAMessages.RESULT_DA_REVOKE_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.da-revoke.failed", daId));
            return false;
        } else {
            // Unlike revokeReassingDA, this method reports unexpected codes with the general
            // SGAGeneralException type.
            SGAGeneralException ex =  new SGAGeneralException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }

    }

    /**
     * Runs srvg da-edit with only the quoted -d id. Any name, email or phone values reach the tool
     * through its prompts, answered through requestDataCodes as in editSO. It returns true or
     * false for the two result codes and throws SGAGeneralException otherwise.
     */
    public boolean editDA(String daId, String fName, String lName, String email, String phone)
            throws MaxPwTryiesException, OperationCancelledException, NullUserInfoListenerException,
            NoSGAdminException, SGAGeneralException {

        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da-edit.called", daId));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_DA_EDIT;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_DA_EDIT_EMPTY,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.RESULT_DA_EDIT_SUCCESSFUL,
                    EnumSGAMessages.RESULT_DA_EDIT_FAILED);

            StringBuilder srvgCmd = new StringBuilder("/usr/bin/sudo -S /usr/sbin/srvg da-edit");
            // Appended before the redirect, so the shell passes -d and the id to the tool and
            // still applies 2>&1 to the command.
            srvgCmd.append(" -d ").append(shellQuote(daId));
            srvgCmd.append(" 2>&1");
            String[] command = {"/bin/bash","-c", srvgCmd.toString()};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_DA_EDIT_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da-edit.success", daId));
            return true;
        } else if (result.resultCode == EnumSGAMessages.RESULT_DA_EDIT_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.da-edit.failed", daId));
            return false;
        } else {
            SGAGeneralException ex =  new SGAGeneralException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Rotates the security officer master key using srvg smk-rotate, which takes no arguments. The
     * existing and new keys are supplied through prompts. It returns true on success, and false on
     * the failure code or a null result. Any other code throws SMKRotateException, including
     * ERR_SMK_SAME and ERR_FREE_VERSION.
     */
    public boolean smkRotate() throws NoSGAdminException, NullUserInfoListenerException, SMKRotateException,
            MaxPwTryiesException, OperationCancelledException{
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.smk-rotate.called"));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_DMK_ROTATE;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_MK,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_SO_PASS_EMPTY,
                    EnumSGAMessages.ERR_PERM_GENERIC,
                    EnumSGAMessages.ERR_REMOTE_ACCESS,
                    EnumSGAMessages.ERR_RCOPY_FAIL,
                    EnumSGAMessages.ERR_SO_CREDS_SAVE,
                    EnumSGAMessages.ERR_SMK_SAME,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.RESULT_SMK_ROTATE_SUCCESSFUL,
                    EnumSGAMessages.RESULT_SMK_ROTATE_FAILED,
                    EnumSGAMessages.ERR_FREE_VERSION);
            // No arguments are needed because there is a single security officer key. The tool's
            // prompts alone identify what it rotates.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg smk-rotate" +
                    " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_SMK_ROTATE_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.smk-rotate.success"));
            // A single property, smk.rd, holds the time of the last successful rotation in
            // milliseconds since the epoch. Each success overwrites it.
            SGKms.saveProperty("smk.rd", String.valueOf(System.currentTimeMillis()));
            return true;
        } else if (result.resultCode == EnumSGAMessages.RESULT_SMK_ROTATE_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.smk-rotate.failed"));
            return false;
        } else {
            SMKRotateException ex =  new SMKRotateException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Adds a policy from the configuration file at configFilePath using srvg policy-add, putting
     * only the quoted file path on the command line. It returns true on success, and false on the
     * failure code or a null result. Any other code throws PolicyAddException.
     */
    public boolean addPolicy(String configFilePath, String da)
            throws NoSGAdminException,
            NullUserInfoListenerException, PolicyAddException, MaxPwTryiesException, OperationCancelledException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.add-pol.called"));
        ResultInfo res = null;
        try {
           srvgCommand = CMD_POLICY_ADD;
           // The error codes include mount, copy, restore, key-generation and limit failures such
           // as ERR_MAX_APPS_REACHED and ERR_EXCEED_VAULTS. Each of these becomes a
           // PolicyAddException carrying the tool's text.
           List<ParseOutput> errCodes = Arrays.asList(
                   EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                   EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                   EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                   EnumSGAMessages.ERR_SGL_FILE_OPEN,
                   EnumSGAMessages.ERR_MAX_APPS_REACHED,
                   EnumSGAMessages.ERR_MAX_REPOS_REACHED,
                   EnumSGAMessages.ERR_MAX_PAM_USERS_REACHED,
                   EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                   EnumSGAMessages.ERR_COPY_CONF_FILE,
                   EnumSGAMessages.ERR_LICENSE_EXPIRED,
                   EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                   EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                   EnumSGAMessages.ERR_DA_PASS_EMPTY,
                   EnumSGAMessages.ERR_PASSPHRASE1,
                   EnumSGAMessages.ERR_PASSPHRASE2,
                   EnumSGAMessages.ERR_DEC_PASS,
                   EnumSGAMessages.ERR_PASS_READ,
                   EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                   EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                   EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                   EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                   EnumSGAMessages.ERR_DA_AUTH_FAIL,
                   EnumSGAMessages.ERR_SG_NOT_SGADMIN,
                   EnumSGAMessages.ERR_ILLEGAL_USER,
                   EnumSGAMessages.ERR_EXCEED_VAULTS,
                   EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                   EnumSGAMessages.ERR_STOP_SRVC,
                   EnumSGAMessages.ERR_APP_CONFLICT,
                   EnumSGAMessages.ERR_REPO_CONFLICT,
                   EnumSGAMessages.ERR_PAM_NOT_SUPPORTED,
                   EnumSGAMessages.ERR_PAM_USER_EEXIST,
                   EnumSGAMessages.ERR_PROFILE_CONFLICT,
                   EnumSGAMessages.ERR_INCORRECT_CIPHER,
                   EnumSGAMessages.ERR_INCORRECT_REPOS,
                   EnumSGAMessages.ERR_LOCAL_RELATIVE_PATH,
                   EnumSGAMessages.ERR_PERM2,
                   EnumSGAMessages.ERR_PATH_INUSE,
                   EnumSGAMessages.ERR_CREATE_ACCESS_DIR,
                   EnumSGAMessages.ERR_SG_PW_FILE,
                   EnumSGAMessages.ERR_UMOUNT2,
                   EnumSGAMessages.ERR_PERM_PROP_FAIL,
                   EnumSGAMessages.ERR_COPY,
                   EnumSGAMessages.ERR_MOUNT3,
                   EnumSGAMessages.ERR_RESTORE_FAIL,
                   EnumSGAMessages.ERR_RESTORE_FAIL1,
                   EnumSGAMessages.ERR_ENC_FILE_DEL,
                   EnumSGAMessages.ERR_RCOPY_FAIL,
                   EnumSGAMessages.ERR_REPO_ACCESS,
                   EnumSGAMessages.ERR_SRVC_UNKNOWN,
                   EnumSGAMessages.ERR_ENC_KEY_GEN,
                   EnumSGAMessages.RESULT_POL_ADD_SUCCESSFUL,
                   EnumSGAMessages.RESULT_POL_ADD_FAILED,
                   EnumSGAMessages.ERR_SG_NOT_LICENSED,
                   EnumSGAMessages.ERR_DA_EEXIST,
                   EnumSGAMessages.ERR_POL_FILE_EMPTY,
                   EnumSGAMessages.ERR_PERM_GENERIC);
           // The file path is single-quoted, so a path with spaces is passed as one value of -c.
           String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                   " /usr/sbin/srvg policy-add" +
                   " -c " + shellQuote(configFilePath) +
                   " 2>&1"};
           res = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);

        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(res == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (res.resultCode == EnumSGAMessages.RESULT_POL_ADD_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.add-pol.success"));
            return true;
        } else if (res.resultCode == EnumSGAMessages.RESULT_POL_ADD_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.add-pol.failed"));
            return false;
        } else {
            // The exception carries the tool's last output line, which for a failed add names the
            // specific problem the tool reported.
            PolicyAddException ex = new PolicyAddException(res.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Checks the default location, /vault/serverg/ followed by the policy name, by delegating with
     * fullPath set to false.
     */
    public boolean isPolicyMounted(final String policy)
            throws NullUserInfoListenerException, MaxPwTryiesException, NoSGAdminException, OperationCancelledException {
        return isPolicyMounted(policy,false);
    }

    /**
     * Runs /bin/mount without sudo and returns true only when some line shows the path mounted
     * with type ecryptfs. A null result or any other outcome gives false. With fullPath true, data
     * is used as the whole path; otherwise it is appended to /vault/serverg/.
     */
    public boolean isPolicyMounted(final String data,final boolean fullPath)
            throws NullUserInfoListenerException, MaxPwTryiesException, NoSGAdminException, OperationCancelledException {
        ResultInfo result = null;
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.policy.mounted.begin", data));

        try {
            srvgCommand = CMD_POLICY_EXIST;
            // For example, policy web checks /vault/serverg/web, and a mount line
            // "/vault/serverg/web on /vault/serverg/web type ecryptfs (rw)" matches.
            final String path = fullPath ? data: "/vault/serverg/"+data;
            // The sudo prompt stays in the answerable list even though mount is not run through
            // sudo, the same minimal list the file-reading checks use.
            List<ParseOutput> authCodes = Arrays.asList(EnumSGAMessages.SYS_ENTER_SUDO_PW);
            // Mount output lines begin with the source path, so this pattern anchors the path at
            // the start of the line, ends it at a space or a sub-folder, so that another policy
            // whose name merely begins with this one does not count, and requires ecryptfs as the
            // type.
            List<String> customRegexes = Arrays.asList("^" + path + "[ /].*type ecryptfs.*$");
            // The code treats CUSTOM_REGEX_0 as the match of its single custom pattern, and
            // ERR_CAT_NOT_SUCH_FILE as a recognised non-match.
            List<ParseOutput> errCodes = Arrays.asList(EnumSGAMessages.CUSTOM_REGEX_0,
                    EnumSGAMessages.ERR_CAT_NOT_SUCH_FILE);

            // The whole mount table is printed, and ProcessExecutor scans it line by line against
            // the custom pattern.
            String[] command = {"/bin/bash","-c", "/bin/mount 2>&1"};
            result = beforeRunCommand(command, errCodes, null, authCodes, customRegexes);
        }  catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if(result.resultCode == EnumSGAMessages.CUSTOM_REGEX_0) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.policy.mounted.success", data));
            return true;
        } else {
            // A missing mount is logged only as a warning, since it is an expected answer and not
            // a failure of the check.
            logger.log(Level.WARN, ResourceManager.getString("log.error.sgamanager.policy.mounted.failed", data));
            return false;
        }
    }

    /**
     * Starts a policy for data administrator daId using srvg policy-start, with -p and -d both
     * quoted. It returns true on success, and false on the failure code or a null result. Any
     * other code throws PolicyStartException, including ERR_SG_RUNNING_MSG and
     * ERR_SG_INCONSISTENT.
     */
    public boolean startPolicy(String policy, String daId)
            throws  NoSGAdminException, NullUserInfoListenerException, PolicyStartException,
            MaxPwTryiesException, OperationCancelledException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-start.called", policy));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_POLICY_START;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PROFILE_EEXIST,
                    EnumSGAMessages.ERR_INCORRECT_DA_ID,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_SG_NOT_SGADMIN,
                    EnumSGAMessages.ERR_ILLEGAL_USER,
                    EnumSGAMessages.ERR_PATH_INUSE,
                    EnumSGAMessages.ERR_ENC_DATA_PATH,
                    EnumSGAMessages.ERR_MOUNT_FAILED,
                    EnumSGAMessages.ERR_SG_PW_FILE,
                    EnumSGAMessages.ERR_MOUNT3,
                    EnumSGAMessages.ERR_APP_START,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.ERR_SG_RUNNING_MSG,
                    EnumSGAMessages.ERR_SG_INCONSISTENT,
                    EnumSGAMessages.RESULT_POL_START_SUCCESSFUL,
                    EnumSGAMessages.RESULT_POL_START_FAILED);
            // Policy name and administrator id are quoted separately, so each reaches the tool as
            // exactly one argument, whatever characters it holds.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg policy-start" +
                    " -p " + shellQuote(policy) +
                    " -d " + shellQuote(daId) +
                    " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_POL_START_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-start.success", policy));
            return true;
        } else if (result.resultCode== EnumSGAMessages.RESULT_POL_START_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.pol-start.failed", policy));
            return false;
        } else {
            PolicyStartException ex = new PolicyStartException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Stops a policy for data administrator daId using srvg policy-stop, with -p and -d. It
     * returns true on success, and false on the failure code or a null result. Any other code
     * throws PolicyStopException.
     */
    public boolean stopPolicy(String policy, String daId)
            throws  NoSGAdminException, NullUserInfoListenerException, PolicyStopException,
            MaxPwTryiesException, OperationCancelledException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-stop.called", policy));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_POLICY_STOP;
            // SG_STOP1 is recognised but has no branch of its own, so a run whose result is
            // SG_STOP1 ends in PolicyStopException, as do ERR_UMOUNT2 and ERR_PATH_INUSE.
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PROFILE_EEXIST,
                    EnumSGAMessages.ERR_INCORRECT_DA_ID,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_SG_NOT_SGADMIN,
                    EnumSGAMessages.ERR_ILLEGAL_USER,
                    EnumSGAMessages.ERR_STOP_SRVC,
                    EnumSGAMessages.ERR_PATH_INUSE,
                    EnumSGAMessages.ERR_UMOUNT2,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.SG_STOP1,
                    EnumSGAMessages.ERR_SG_INCONSISTENT,
                    EnumSGAMessages.RESULT_POL_STOP_SUCCESSFUL,
                    EnumSGAMessages.RESULT_POL_STOP_FAILED);
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg policy-stop" +
                    " -p " + shellQuote(policy) +
                    " -d " + shellQuote(daId) +
                    " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_POL_STOP_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-stop.success", policy));
            return true;
        } else if (result.resultCode == EnumSGAMessages.RESULT_POL_STOP_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.pol-stop.failed", policy));
            return false;
        } else {
            // The exception text is the tool's last line, which tells the user why the stop was
            // refused.
            PolicyStopException ex = new PolicyStopException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Removes a policy for data administrator daId using srvg policy-remove, with -p and -d. Its
     * error list includes mount, copy, restore and deletion codes. It returns true on success, and
     * false on the failure code or a null result. Any other code throws PolicyRemoveException.
     */
    public boolean removePolicy(String policy, String daId)
            throws  NoSGAdminException, NullUserInfoListenerException, PolicyRemoveException,
            MaxPwTryiesException, OperationCancelledException {

       logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.rem-pol.called", policy));
       ResultInfo result = null;
        try {
            srvgCommand = CMD_POLICY_REMOVE;
            // The restore and copy codes are listed so that a removal failing part-way surfaces
            // with the tool's own message instead of an unmatched result.
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PROFILE_EEXIST,
                    EnumSGAMessages.ERR_INCORRECT_DA_ID,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_SG_NOT_SGADMIN,
                    EnumSGAMessages.ERR_ILLEGAL_USER,
                    EnumSGAMessages.ERR_STOP_SRVC,
                    EnumSGAMessages.ERR_ENC_DATA_PATH,
                    EnumSGAMessages.ERR_MOUNT_FAILED,
                    EnumSGAMessages.ERR_SG_PW_FILE,
                    EnumSGAMessages.ERR_MOUNT3,
                    EnumSGAMessages.ERR_PATH_INUSE,
                    EnumSGAMessages.ERR_COPY,
                    EnumSGAMessages.ERR_UMOUNT2,
                    EnumSGAMessages.ERR_RESTORE_FAIL,
                    EnumSGAMessages.ERR_RESTORE_FAIL1,
                    EnumSGAMessages.ERR_REMOTE_ACCESS,
                    EnumSGAMessages.ERR_ENC_PASS_DEL2,
                    EnumSGAMessages.ERR_REQ_DEL,
                    EnumSGAMessages.ERR_ENC_PASS_DEL1,
                    EnumSGAMessages.ERR_REPO_ACCESS,
                    EnumSGAMessages.ERR_SG_DA_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.ERR_SG_INCONSISTENT,
                    EnumSGAMessages.RESULT_POL_REMOVE_SUCCESSFUL,
                    EnumSGAMessages.RESULT_POL_REMOVE_FAILED);
            // Same argument layout as policy-start and policy-stop: policy with -p, then
            // administrator with -d, both quoted.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg policy-remove" +
                    " -p " + shellQuote(policy) +
                    " -d " + shellQuote(daId) +
                    " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

       if(result == null) {
           logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
           return false;
       } else if (result.resultCode == EnumSGAMessages.RESULT_POL_REMOVE_SUCCESSFUL) {
           logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.rem-pol.success", policy));
           return true;
       } else if (result.resultCode == EnumSGAMessages.RESULT_POL_REMOVE_FAILED) {
           logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.rem-pol.failed", policy));
           return false;
       } else{
           PolicyRemoveException ex = new PolicyRemoveException(result.lastLine);
           logger.log(Level.ERROR, "" , ex);
           throw ex;
       }
    }

    /**
     * Queries a policy's state using srvg policy-status and maps the reported code to one of the
     * STATUS values. mkType chooses which master key the tool is told to use, through -t.
     */
    public int policyStatus(String policy, String daId, int mkType)
            throws  NoSGAdminException, NullUserInfoListenerException, PolicyStatusException,
            MaxPwTryiesException, OperationCancelledException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-status.called", policy));
        ResultInfo res = null;

        try {
            srvgCommand = CMD_POLICY_STATUS;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_MK,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_SO_PASS_EMPTY,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_PROFILE_EEXIST,
                    EnumSGAMessages.ERR_INCORRECT_DA_ID,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.RESULT_POL_RUNNING,
                    EnumSGAMessages.RESULT_POL_STOPPED,
                    EnumSGAMessages.RESULT_POL_INCONSISTENT,
                    EnumSGAMessages.RESULT_POL_STATUS_FAILED);
            // The -t value is DMK only when mkType equals DA_MASTER_KEY (0). SO_MASTER_KEY (1) and
            // any other number send SMK. Here -d comes before -p.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg policy-status" +
                    " -d " + shellQuote(daId) +
                    " -p " + shellQuote(policy) +
                    " -t " + (mkType==DA_MASTER_KEY ? "DMK":"SMK") +
                    " 2>&1"};
            res = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        // A null result returns STATUS_ERROR rather than throwing, so callers must check for that
        // value as well as catching the exception.
        if(res == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return STATUS_ERROR;
        } else if (res.resultCode == EnumSGAMessages.RESULT_POL_RUNNING) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-status.running", policy));
            return STATUS_RUNNING;
        } else if (res.resultCode == EnumSGAMessages.RESULT_POL_STOPPED) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-status.stopped", policy));
            return STATUS_STOPPED;
        } else if (res.resultCode == EnumSGAMessages.RESULT_POL_INCONSISTENT) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.pol-status.inconsistent", policy));
            return STATUS_INCONSISTENT;
        } else{
            // RESULT_POL_STATUS_FAILED has no branch of its own. A failed status query therefore
            // throws PolicyStatusException with the output's last line, like any error.
            PolicyStatusException ex = new PolicyStatusException(res.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Reads serverg.conf with sudo cat and returns true when some line consists of the policy name
     * in square brackets, such as "[web]" for policy web. No match, a missing file or a null
     * result gives false. The sudo password prompt is the only one that can be answered.
     */
    public boolean existPolicy(String policy)
            throws NullUserInfoListenerException, MaxPwTryiesException, NoSGAdminException,
            OperationCancelledException {

        ResultInfo result = null;
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol.exists.begin", policy));

        try {
            srvgCommand = CMD_POLICY_EXIST;
            List<ParseOutput> authCodes = Arrays.asList(EnumSGAMessages.SYS_ENTER_SUDO_PW);
            // The ^ and $ anchors make the bracketed name fill the whole line. For policy web, a
            // line "[web2]" or one with text after the closing bracket does not match.
            List<String> customRegexes = Arrays.asList("^\\[" + policy + "\\]$");
            List<ParseOutput> errCodes = Arrays.asList(EnumSGAMessages.CUSTOM_REGEX_0,
                    EnumSGAMessages.ERR_CAT_NOT_SUCH_FILE);

            // This is the same file and command as the license checks. Only the expected codes and
            // the custom pattern differ.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S /bin/cat /etc/serverg/serverg.conf 2>&1"};
            result = beforeRunCommand(command, errCodes, null, authCodes, customRegexes);
        }  catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if(result.resultCode == EnumSGAMessages.CUSTOM_REGEX_0) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol.exists.sucess", policy));
            return true;
        } else {
            logger.log(Level.WARN, ResourceManager.getString("log.error.sgamanager.pol.exists.failed", policy));
            return false;
        }
    }

    /**
     * Runs srvg put for a policy and data administrator, with -p and -d. It returns true on
     * success, and false on the failure code or a null result. Any other code throws
     * PolicyPutException, including ERR_CHECKING_SIGNATURE, ERR_PACKING_PROFILE and
     * ERR_POL_BACKUP_FAIL.
     */
    public boolean putPolicy(String policy, String daId)
            throws  NoSGAdminException, NullUserInfoListenerException, PolicyPutException,
            MaxPwTryiesException, OperationCancelledException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.put-pol.called", policy));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_POLICY_PUT;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PROFILE_EEXIST,
                    EnumSGAMessages.ERR_INCORRECT_DA_ID,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_SG_NOT_SGADMIN,
                    EnumSGAMessages.ERR_ILLEGAL_USER,
                    EnumSGAMessages.ERR_STOP_SRVC,
                    EnumSGAMessages.ERR_PATH_INUSE,
                    EnumSGAMessages.ERR_UMOUNT2,
                    EnumSGAMessages.ERR_SG_DA_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_SG_INCONSISTENT,
                    EnumSGAMessages.ERR_CHECKING_SIGNATURE,
                    EnumSGAMessages.ERR_PACKING_PROFILE,
                    EnumSGAMessages.ERR_POL_BACKUP_FAIL,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.RESULT_POL_PUT_SUCCESSFUL,
                    EnumSGAMessages.RESULT_POL_PUT_FAILED);
            // The tool subcommand is just "put". The policy and id follow in the same quoted -p
            // and -d form as the other policy commands.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg put" +
                    " -p " + shellQuote(policy) +
                    " -d " + shellQuote(daId) +
                    " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_POL_PUT_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.put-pol.success", policy));
            return true;
        } else if (result.resultCode== EnumSGAMessages.RESULT_POL_PUT_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.put-pol.failed", policy));
            return false;
        } else{
            PolicyPutException ex = new PolicyPutException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Runs srvg get for a policy and data administrator, with -p and -d. It returns true on
     * success, and false on the failure code or a null result. Any other code throws
     * PolicyGetException, for example ERR_NOT_EXIST_REMOTE_BACKUP, ERR_POL_RESTORE_ALL_SGL or
     * ERR_INVALID_ANSWER.
     */
    public boolean getPolicy(String policy, String daId)
            throws  NoSGAdminException, NullUserInfoListenerException, PolicyGetException,
            MaxPwTryiesException, OperationCancelledException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.get-pol.called", policy));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_POLICY_GET;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PROFILE_EEXIST,
                    EnumSGAMessages.ERR_INCORRECT_DA_ID,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_SG_NOT_SGADMIN,
                    EnumSGAMessages.ERR_ILLEGAL_USER,
                    EnumSGAMessages.ERR_STOP_SRVC,
                    EnumSGAMessages.ERR_PATH_INUSE,
                    EnumSGAMessages.ERR_UMOUNT2,
                    EnumSGAMessages.ERR_ENC_DATA_PATH,
                    EnumSGAMessages.ERR_MOUNT_FAILED,
                    EnumSGAMessages.ERR_SG_PW_FILE,
                    EnumSGAMessages.ERR_MOUNT3,
                    EnumSGAMessages.ERR_APP_START,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_NOT_EXIST_REMOTE_BACKUP,
                    EnumSGAMessages.ERR_CHECKING_SIGNATURE,
                    EnumSGAMessages.ERR_SG_INCONSISTENT,
                    EnumSGAMessages.ERR_POL_RESTORE_ALL_SGL,
                    EnumSGAMessages.RESULT_POL_GET_SUCCESSFUL,
                    EnumSGAMessages.RESULT_POL_GET_FAILED,
                    EnumSGAMessages.ERR_INVALID_ANSWER);
            // The subcommand is "get", the counterpart of put, with the same quoted -p and -d
            // arguments.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg get" +
                    " -p " + shellQuote(policy) +
                    " -d " + shellQuote(daId) +
                    " 2>&1"};
            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_POL_GET_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.get-pol.success", policy));
            return true;
        } else if (result.resultCode== EnumSGAMessages.RESULT_POL_GET_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.get-pol.failed", policy));
            return false;
        } else {
            PolicyGetException ex = new PolicyGetException(result.lastLine);
            logger.log(Level.INFO, "" , ex);
            throw ex;
        }
    }

    /**
     * Moves a policy from data administrator revokeDAId to assingDAId using srvg policy-reassign,
     * with -p, -r and -a. It returns true on success, and false on the failure code or a null
     * result. Any other code throws SGAGeneralException, including ERR_POLICY_REASSIGN.
     */
    public boolean reassignPolicy(String policy, String revokeDAId, String assingDAId)
            throws MaxPwTryiesException, OperationCancelledException, NoSGAdminException,
            NullUserInfoListenerException, SGAGeneralException{

        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-reassign.called", policy));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_POLICY_REASSING;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_PERM_FILE,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SO_MK,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_SO_PASS_EMPTY,
                    EnumSGAMessages.ERR_PERM_GENERIC,
                    EnumSGAMessages.ERR_REMOTE_ACCESS,
                    EnumSGAMessages.ERR_RCOPY_FAIL,
                    EnumSGAMessages.ERR_ENC_PASS_DEL2,
                    EnumSGAMessages.ERR_REQ_DEL,
                    EnumSGAMessages.ERR_ENC_PASS_DEL1,
                    EnumSGAMessages.ERR_POLICY_REASSIGN,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_SG_NOT_LICENSED,
                    EnumSGAMessages.RESULT_POLICY_REASSIGN_SUCCESSFUL,
                    EnumSGAMessages.RESULT_POLICY_REASSIGN_FAILED);
            // Three quoted arguments: the policy with -p, the administrator giving it up with -r,
            // and the one receiving it with -a.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg policy-reassign" +
                    " -p " + shellQuote(policy) +
                    " -r " + shellQuote(revokeDAId) +
                    " -a " + shellQuote(assingDAId) +
                    " 2>&1"};

            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_POLICY_REASSIGN_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-reassign.success", policy));
            return true;
        } else if (result.resultCode == EnumSGAMessages.RESULT_POLICY_REASSIGN_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.pol-reassign.failed", policy));
            return false;
        } else{
            SGAGeneralException ex = new SGAGeneralException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /**
     * Replaces a policy's configuration with the file at newConfigFilePath using srvg policy-edit,
     * with -p, -d and -c. Success and failure are the RESULT_PROFILE_EDIT codes. Any other code
     * throws SGAGeneralException, including ERR_SHORTAME_CHANGE and ERR_DA_EDIT_NOT_ALLOWED.
     */
    public boolean editPolicy(String policy, String daId, String newConfigFilePath)
            throws MaxPwTryiesException, OperationCancelledException, NoSGAdminException,
            NullUserInfoListenerException, SGAGeneralException{

        logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-edit.called", policy));
        ResultInfo result = null;
        try {
            srvgCommand = CMD_POLICY_EDIT;
            List<ParseOutput> errCodes = Arrays.asList(
                    EnumSGAMessages.ERR_INCORRECT_LICENSE_KEY,
                    EnumSGAMessages.ERR_LICENSE_INCORRECT_SIZE,
                    EnumSGAMessages.ERR_SG_CONFIG_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_FILE_OPEN,
                    EnumSGAMessages.ERR_DA_EEXIST,
                    EnumSGAMessages.ERR_SG_LANG_FILE_OPEN,
                    EnumSGAMessages.ERR_LICENSE_SERVER_UNREACHABLE,
                    EnumSGAMessages.ERR_SG_TEMP_FILE_OPEN,
                    EnumSGAMessages.ERR_COPY_CONF_FILE,
                    EnumSGAMessages.ERR_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_LICENSE_GRACE_PERIOD_EXIST,
                    EnumSGAMessages.ERR_LICENSE_NO_GRACE_PERIOD,
                    EnumSGAMessages.ERR_PROFILE_EEXIST,
                    EnumSGAMessages.ERR_INCORRECT_DA_ID,
                    EnumSGAMessages.ERR_MAX_APPS_REACHED,
                    EnumSGAMessages.ERR_MAX_REPOS_REACHED,
                    EnumSGAMessages.ERR_MAX_PAM_USERS_REACHED,
                    EnumSGAMessages.ERR_PASSPHRASE1,
                    EnumSGAMessages.ERR_PASSPHRASE2,
                    EnumSGAMessages.ERR_DEC_PASS,
                    EnumSGAMessages.ERR_PASS_READ,
                    EnumSGAMessages.ERR_RESULT_FILE_OPEN,
                    EnumSGAMessages.ERR_SGL_LICENSE_EXPIRED,
                    EnumSGAMessages.ERR_SGL_LICENSE_GRACE,
                    EnumSGAMessages.ERR_DA_AUTH_FAIL,
                    EnumSGAMessages.ERR_DA_PASS_EMPTY,
                    EnumSGAMessages.ERR_STOP_SRVC,
                    EnumSGAMessages.ERR_SG_NOT_SGADMIN,
                    EnumSGAMessages.ERR_ILLEGAL_USER,
                    EnumSGAMessages.ERR_USER_DELETED,
                    EnumSGAMessages.ERR_EXCEED_VAULTS,
                    EnumSGAMessages.ERR_APP_CONFLICT,
                    EnumSGAMessages.ERR_REPO_CONFLICT,
                    EnumSGAMessages.ERR_PAM_NOT_SUPPORTED,
                    EnumSGAMessages.ERR_PAM_USER_EEXIST,
                    EnumSGAMessages.ERR_PROFILE_CONFLICT,
                    EnumSGAMessages.ERR_INCORRECT_CIPHER,
                    EnumSGAMessages.ERR_INCORRECT_REPOS,
                    EnumSGAMessages.ERR_LOCAL_RELATIVE_PATH,
                    EnumSGAMessages.ERR_PERM2,
                    EnumSGAMessages.ERR_PATH_INUSE,
                    EnumSGAMessages.ERR_CREATE_ACCESS_DIR,
                    EnumSGAMessages.ERR_ENC_DATA_PATH,
                    EnumSGAMessages.ERR_SG_PW_FILE,
                    EnumSGAMessages.ERR_MOUNT3,
                    EnumSGAMessages.ERR_COPY,
                    EnumSGAMessages.ERR_UMOUNT2,
                    EnumSGAMessages.ERR_RESTORE_FAIL,
                    EnumSGAMessages.ERR_SRVC_UNKNOWN,
                    EnumSGAMessages.ERR_DA_EDIT_NOT_ALLOWED,
                    EnumSGAMessages.ERR_SHORTAME_CHANGE,
                    EnumSGAMessages.RESULT_PROFILE_EDIT_SUCCESSFUL,
                    EnumSGAMessages.RESULT_PROFILE_EDIT_FAILED);
            // All three values are quoted separately, and the new file path goes last, with -c.
            String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg policy-edit" +
                    " -p " + shellQuote(policy) +
                    " -d " + shellQuote(daId) +
                    " -c " + shellQuote(newConfigFilePath) +
                    " 2>&1"};

            result = beforeRunCommand(command, errCodes, commonCodes, requestDataCodes, null);
        } catch (NoSGAdminException|NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        } finally {
            srvgCommand = CMD_NONE;
        }

        if(result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.run.nullresult"));
            return false;
        } else if (result.resultCode == EnumSGAMessages.RESULT_PROFILE_EDIT_SUCCESSFUL) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.pol-edit.success", policy));
            return true;
        } else if (result.resultCode == EnumSGAMessages.RESULT_PROFILE_EDIT_FAILED) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.pol-edit.failed", policy));
            return false;
        } else{
            SGAGeneralException ex = new SGAGeneralException(result.lastLine);
            logger.log(Level.ERROR, "" , ex);
            throw ex;
        }
    }

    /* Parses the sg-status command output to get the information */
    public LicenseInfo getSGAInfo()
            throws NullUserInfoListenerException, OperationCancelledException, IOException, SGAGeneralException {
        // data counts recognised label lines, and the loop stops when it reaches 8, one per label.
        // Once every label has been seen, the rest of the report is not read. A repeated label
        // also counts, which can end the scan before every label has appeared.
        int data = 0;
        String[] command = {"/bin/bash","-c", "/usr/bin/sudo -S" +
                    " /usr/sbin/srvg sg-status" +
                    " 2>&1"};
        logger.log(Level.DEBUG, "getSGAInfo command called");
        // Unlike the other operations, this run bypasses beforeRunCommand. srvgCommand is not set,
        // no result codes are matched, and the whole output comes back as one string.
        // requestDataCodes still lets the listener answer prompts during the run.
        String result = ProcessExecutor.getInstance().runCommandToBuffer(command, requestDataCodes);

        // Each label is found with contains, and its value is taken with substring from the
        // label's length. A value is read correctly only when the label starts its line; for
        // example, "License Type: 2" yields "2".
        String licenseReg = "License Key: ";
        String license = null;

        String dataVaultsReg = "Total number of Data Vaults allowed: ";
        String dataVaults = null;

        String dataAdminsReg ="Total number of Data Administrators allowed: ";
        String dataAdmins = null;

        String machinesReg ="Total number of Machines allowed: ";
        String machines = null;

        String expiryReg ="License expiry date: ";
        String expiryDate = null;

        String typeReg ="License Type: ";
        String type = null;
        // These two texts end the scan with SGAGeneralException. They are tested only after the
        // eight labels, so a line containing both a label and one of them is read as the label.
        String failed = "Command: SG Status Failed";
        // When this text is found, the whole line becomes the exception message. The generic
        // failure line gets a fixed message instead.
        String badSMK = "Incorrect Security Officer Master Key";

        String sgaVersion ="Version: ";
        String version = null;

        String sgaBuild ="Build: ";
        String build = null;

        // The output string is turned back into bytes and read line by line. Both steps use the
        // platform default charset.
        ByteArrayInputStream buffer = new ByteArrayInputStream(result.getBytes());
        BufferedReader reader = new BufferedReader(new InputStreamReader(buffer));
        for(String line = reader.readLine(); line != null && data<8; line = reader.readLine()) {
            if(line.contains(licenseReg)){
                license = line.substring(licenseReg.length());
                data++;
            } else if(line.contains(dataVaultsReg)) {
                dataVaults = line.substring(dataVaultsReg.length());
                data++;
            } else if(line.contains(dataAdminsReg)) {
                dataAdmins = line.substring(dataAdminsReg.length());
                data++;
            } else if(line.contains(machinesReg)) {
                machines = line.substring(machinesReg.length());
                data++;
            } else if(line.contains(expiryReg)) {
                expiryDate = line.substring(expiryReg.length());
                data++;
            } else if(line.contains(typeReg)) {
                type = line.substring(typeReg.length());
                data++;
            } else if(line.contains(sgaVersion)) {
                version = line.substring(sgaVersion.length());
                data++;
            } else if(line.contains(sgaBuild)) {
                build = line.substring(sgaBuild.length());
                data++;
            } else if(line.contains(badSMK)) {
                throw new SGAGeneralException(line);
            } else if(line.contains(failed)) {
                throw new SGAGeneralException("sg-status command failed.");
            }
        }

        // Version and build are optional, but the other six values must all be present. The four
        // numeric values go through Integer.parseInt, so a non-numeric count or type raises
        // NumberFormatException instead of returning null.
        if(license!=null && dataVaults!=null && dataAdmins!=null && machines!=null && expiryDate!=null && type!=null){
            return new LicenseInfo(license, Integer.parseInt(dataVaults), Integer.parseInt(dataAdmins),
                    Integer.parseInt(machines), expiryDate, Integer.parseInt(type), version, build);
        } else {
            // null, not an exception, signals that the report lacked at least one required label.
            return null;
        }
    }

    /**
     * Extends UserDataListener with request codes for the key, overwrite and administrator-field
     * prompts of these commands. setUserInfoListener accepts only this subtype. The constructor
     * links SG_NEW_SMK to SG_SMK and SG_NEW_DMK to SG_DMK for stored answers, while the repeat
     * codes are left separate.
     */
    public interface SGADataListener extends UserDataListener {

        int SG_NEW_SMK = 2;
        int SG_NEW_SMK_AGAIN = 3;
        int SG_SMK = 4;
        int SG_NEW_DMK = 5;
        int SG_NEW_DMK_AGAIN = 6;
        int SG_DMK = 7;
        int SG_OVERWRITE = 8;
        int SG_DA_FNAME = 9;
        int SG_DA_LNAME = 10;
        int SG_DA_EMAIL = 11;
        int SG_DA_PHONE = 12;
        int SG_SO_FNAME = 13;
        int SG_SO_LNAME = 14;
        int SG_SO_EMAIL = 15;
        int SG_SO_PHONE = 16;

    }

    /**
     * Holds the values getSGAInfo parses from sg-status. The fields are set once by the
     * constructor and read through the getters. As a non-static inner class, each instance keeps a
     * reference to the SGAManager that created it, so building one outside needs a manager
     * instance.
     */
    public class LicenseInfo {
        String licenseKey;
        int maxDataVaults;
        int maxDataAdmins;
        int maxMachines;
        String expiryDate;
        int licenseType;
        String version;
        String build;
        /**
         * Takes the already parsed numbers. getSGAInfo does the parsing and decides that version
         * and build may be null.
         */
        public LicenseInfo(String licenseKey, int maxDataVaults, int maxDataAdmins, int maxMachines,
                           String expiryDate, int licenseType, String version, String build){
            this.licenseKey = licenseKey;
            this.maxDataVaults = maxDataVaults;
            this.maxDataAdmins = maxDataAdmins;
            this.maxMachines = maxMachines;
            this.expiryDate = expiryDate;
            this.licenseType = licenseType;
            this.version = version;
            this.build = build;
        }

        public String getLicenseKey() {
            return licenseKey;
        }
        public int getMaxDataVaults() {
            return maxDataVaults;
        }
        public int getMaxDataAdmins() {
            return maxDataAdmins;
        }
        public int getMaxMachines() {
            return maxMachines;
        }
        public String getExpiryDate() {
            return expiryDate;
        }

        public int getLicenseType() {
            return licenseType;
        }

        public String getVersion(){ return version; }

        public String getBuild() { return build;}
    }

    /**
     * Wraps arg in single quotes for bash, inside which nothing is special except the quote
     * itself. Each embedded quote becomes the sequence quote, backslash, quote, quote, which
     * closes the quoting, adds an escaped quote and reopens. For example, it's becomes 'it'\''s'.
     * String.valueOf turns a null argument into the quoted word null.
     */
    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * The single path through which the srvg operations run. It passes the command and its four
     * lists to ProcessExecutor, which returns the matched result code and the last output line.
     * Two rules then apply in order: license-add output with no match counts as success, and the
     * sgadmin-login message or ERR_SG_NOT_SGADMIN becomes NoSGAdminException. The requestDataCodes
     * parameter shadows the field of the same name, so the file-reading checks can pass their
     * narrower list.
     */
    private ResultInfo beforeRunCommand(String[] command, List<ParseOutput> errCodes, List<ParseOutput> commonCodes,
                                        List<ParseOutput> requestDataCodes, List<String> customRegexes)
            throws NoSGAdminException, NullUserInfoListenerException,
            MaxPwTryiesException, OperationCancelledException {

        ResultInfo res = ProcessExecutor.getInstance().runCommand(command, errCodes, commonCodes,
                requestDataCodes, customRegexes);
        // Only license-add gets this mapping. For every other command a null code reaches the
        // caller, whose final branch turns it into an exception, or into false for the read-only
        // checks.
        if(srvgCommand == CMD_LICENSE_ADD && res.resultCode == null) {
            res.resultCode = EnumSGAMessages.RESULT_LICENSE_ADD_SUCCESSFUL;
        }
        // Both the common login message and the commands' own ERR_SG_NOT_SGADMIN become the same
        // exception here. Callers rethrow it without looking at the result code.
        if (res.resultCode == EnumSGAMessages.SRVG_LOGIN_AS_SGADMIN
                || res.resultCode  == EnumSGAMessages.ERR_SG_NOT_SGADMIN) {
            throw new NoSGAdminException();
        }
        // The result code may still be null here for commands other than license-add. Each caller
        // handles that through its fall-through branch.
        return res;
    }

    /**
     * Hands the listener to the ProcessExecutor singleton, so it is shared with every other user
     * of that executor. It needs to be set before any command has a prompt to answer.
     */
    public void setUserInfoListener(SGADataListener listener){
        ProcessExecutor.getInstance().setUserInfoListener(listener);
    }

    /**
     * Asks ProcessExecutor to clear its stored passwords. That executor is a process-wide
     * singleton, so this affects every caller, not only this manager.
     */
    public void clearCache(){
        ProcessExecutor.getInstance().clearPasswords();
    }
}
