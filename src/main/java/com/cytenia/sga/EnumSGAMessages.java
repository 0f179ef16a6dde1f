/*
 * Describes, one enum constant each, the lines a command-line process can print: errors, prompts
 * that ask for input, and result banners. Each is a regular expression that the
 * ProcessExecutor.ParseOutput methods expose. Each constant goes through one of four constructors,
 * which fill five final fields: the pattern, a saveError flag, an associatedData code, a resetData
 * flag and a customRgxId. Prompt constants pair their pattern with a listener code from
 * SGADataListener or ProcessExecutor.UserDataListener. The ten CUSTOM_REGEX constants carry no
 * pattern, only an index. No field changes after construction.
 */
package com.cytenia.sga;

import com.cytenia.sga.SGAManager.SGADataListener;
import com.cytenia.system.ProcessExecutor;

/**
 * Each accessor of the interface returns one field fixed by the constructor, so a constant's
 * behaviour is decided entirely by which constructor its declaration picks.
 */
public enum EnumSGAMessages implements ProcessExecutor.ParseOutput {
/**
 * Patterns follow the form ^.*phrase.*$, so a line matches when the phrase appears anywhere in it.
 * For example, "error: All remote machine paths should be absolute path given" matches this
 * constant.
 */
ERR_REMOTE_RELATIVE_PATH("^.*All remote machine paths should be absolute path.*$"),
ERR_LOCAL_RELATIVE_PATH("^.*All paths should be absolute.*$"),
/**
 * The .+ needs at least one character between "Service" and " is not known". "Service foo is not
 * known" matches, but "Service is not known" does not, because the single space is then used up by
 * .+.
 */
ERR_SRVC_UNKNOWN("^.*Service.+ is not known.*$"),
ERR_STOP_SRVC("^.*Failed to stop service.*$"),
SG_STOP1("^.*Success: The Server-GENERAL service is already stopped.*$"),
/**
 * The two-argument (String, boolean) constructor sets saveError to true here. ERR_PASSPHRASE2 and
 * ERR_INVALID_ANSWER are the only other constants declared the same way.
 */
ERR_PASSPHRASE1("^.*Incorrect Master Key: Master key must be alpha-numeric.*$", true),
ERR_INCORRECT1("^.*Incorrect key location.*$"),
ERR_NOT_EXIST("^.*No such directory: .+ on machine.*$"),
ERR_RCOPY_FAIL("^.*Failed to copy the encryption key to SGL.*$"),
/**
 * The user name must contain no spaces, because [^ ]+ stops at the first space. "user: admin has
 * permissions" matches, while "user: john doe has permissions" does not.
 */
ERR_PERM("^.*Please check if the user: [^ ]+ has permissions on the remote directory.*$"),
ERR_APP_START("^.*Failed to start the .+ service.*$"),
ERR_SG_START1("^.*Failed to start Server-GENERAL.*$"),
ERR_PASSWD_EMPTY("^.*Password is empty.*$"),
ERR_MOUNT1("^.*Unable to mount all repos, reverting back.*$"),
ERR_DEC_PASS("^.*Incorrect Data Admin Password.*$"),
ERR_PASS_READ("^.*Unable to read the decrypted passphrase.*$"),
ERR_REMOTE_ACCESS("^.*Problem in accessing the SGL.*$"),
ERR_ENC_FILE_DEL("^.*Failed to delete the encrypted files from.*$"),
ERR_ENC_PASS_DEL1("^.*Could not delete the enc passphrase file .+ from machine.*$"),
ERR_ENC_PASS_DEL2("^.*Could not delete the passphrase file.*$"),
ERR_UMOUNT2("^.*Failed to unmount.*$"),
ERR_REQ_DEL("^.*Please make sure you delete it manually.*$"),
ERR_MOUNT3("^.*Failed to mount .+ on .*$"),
ERR_RESTORE_FAIL("^.*Failed to restore the data to.*$"),
ERR_FILE_CREATE("^.*Failed to create file in path .+ on machine.*$"),
ERR_PASSWORDLESS_SSH("^.*Password-less ssh not working on machine .+ using username.*$"),
ERR_INCORRECT_CIPHER("^.*Incorrect cipher provided, using default AES.*$"),
ERR_INCORRECT_REPOS("^.*No repository name provided for configuring policy.*$"),
ERR_ENC_KEY_GEN("^.*Problem in generating encryption key for policy.*$"),
ERR_PERM2("^.*Access denied in.*$"),
ERR_RESTORE_FAIL1("^.*Could not restore data for policy: .+, repository.*$"),
ERR_COPY("^.*Failed to copy repository of policy.*$"),
ERR_DA_PASS_EMPTY("^.*Empty DA Master Key.*$"),
ERR_SO_PASS_EMPTY("^.*Empty SO Master Key.*$"),
ERR_UNCONFIGURE1("^.*Unable to umount and revert the repositories.*$"),
ERR_PERM_PROP_FAIL("^.*Permission propagation failed from .+ to.*$"),
ERR_DANAME_CONFLICT("^.*Conflict in Data Administrator ID.*$"),
ERR_DANAME_REVOKED_CONFLICT("^.*Conflict observed with revoked Data Administrator ID.*$"),
ERR_DA_CREDS_SAVE("^.*Unable to save credentials of Data Administrator.*$"),
ERR_SSH_KEYGEN1("^.*Unable to create and exchange ssh-keys from host:.+ using username.*$"),
ERR_SO_CREDS_SAVE("^.*Unable to save credentials of SO.*$"),
ERR_SO_MK("^.*Incorrect Security Officer Master Key.*$"),
ERR_REVOKE_REASSIGN("^.*Failed to revoke .+ and reassign to.*$"),
ERR_COPY_CONF_FILE("^.*Failed to copy latest copy of config file.*$"),
ERR_CREATE_ACCESS_DIR("^.*Failed to access/create directory.*$"),
ERR_DA_EEXIST("^.*Data Admin: .+ does not exist.*$"),
ERR_PROFILE_EEXIST("^.*Policy .+ does not exist.*$"),
ERR_PROFILE_CONFLICT("^.*Policy .+ already exists.*$"),
ERR_SG_SO_ADD_FAIL("^.*Security Officer Add failed.*$"),
/**
 * In the Java source, \\\" becomes \" in the regex, which matches a literal double quote, so the
 * line must name "sgadmin" in quotes.
 */
ERR_SG_NOT_SGADMIN("^.*Please rerun the command as \\\"sgadmin\\\".*$"),
/**
 * The case differs from RESULT_DA_ADD_FAILED ("failed" here, "Failed" there), and this pattern
 * also needs text between "Add" and "failed". So each constant recognizes its own wording.
 */
ERR_SG_DA_ADD_FAIL("^.*DA Add .+ failed.*$"),
ERR_SG_DA_REVOKE_FAIL("^.*DA revoke of .+ and reassign to .+ failed.*$"),
/**
 * This pattern also matches every line that ERR_SG_DA_REVOKE_FAIL matches. In "DA revoke of a and
 * reassign to b failed", the .+ absorbs "a and reassign to b". A line of that form therefore fits
 * both constants.
 */
ERR_SG_DA_REVOKE_ONLY_FAIL("^.*DA revoke of .+ failed.*$"),
ERR_SG_DMK_ROTATE_FAIL("^.*DMK rotation of .+ failed.*$"),
ERR_SG_CONFIG_FILE_OPEN("^.*Server-GENERAL config file open problem.*$"),
ERR_SG_LANG_FILE_OPEN("^.*Server-GENERAL Language file open problem.*$"),
ERR_SG_CONFIG_FAIL("^.*Server-GENERAL policy-add failed on.*$"),
ERR_SG_UNCONFIG_FAIL("^.*Server-GENERAL policy-remove failed.*$"),
ERR_SG_START_FAIL("^.*Server-GENERAL start on policy .+ failed.*$"),
ERR_SG_STOP_FAIL("^.*Server-GENERAL stop on policy .+ failed.*$"),
ERR_SG_PUT_FAIL("^.*Put on policy .+ failed.*$"),
ERR_SG_GET_FAIL("^.*Get on policy .+ failed.*$"),
ERR_SG_POL_STOP_FAIL("^.*Unable to stop the Server General security on policy.*$"),
ERR_SG_RUNNING_MSG("^.*The Server-GENERAL service is already running.*$"),
ERR_EXCEED_VAULTS("^.*Exceeded the number of allowed vaults.*$"),
ERR_APP_CONFLICT("^.*Application .+ is already protected by another Server-GENERAL configuration.*$"),
ERR_REPO_CONFLICT("^.*Repo .+ is already protected by another Server-GENERAL configuration.*$"),
ERR_SO_CONFLICT("^.*Security Officer is already configured.*$"),
ERR_FREE_VERSION("^.*disallowed: Restricted access on Professional SG Version.*$"),
ERR_SG_DA_LIST_FAIL("^.*Server-GENERAL Data Admin List failed.*$"),
ERR_DA_PROFILE_STATUS("^.*Data Admin .+ failed to retrieve status of policy.*$"),
/**
 * RESULT_POL_INCONSISTENT repeats this phrase as one of its alternatives, so the same line matches
 * both constants.
 */
ERR_SG_INCONSISTENT("^.*Inconsistent state of policy .+ - only few repos protected.*$"),
ERR_SO_ID_EMPTY("^.*SO ID is empty.*$"),
ERR_DA_ID_EMPTY("^.*DA ID is empty.*$"),
ERR_DANAME_EMPTY("^.*DA name is empty.*$"),
ERR_INCORRECT_DA_ID("^.*Incorrect DA ID.*$"),
ERR_REMOTE_PATHS_PRESENT("^.*Failed to add another keystore.*$"),
ERR_CP_KEYS("^.*Failed to copy the keys to keystore.*$"),
ERR_UPDATE_CONF_KEYSTORE("^.*Failed to update the config file with the new keystore.*$"),
ERR_INCORRECT_LICENSE_KEY("^.*Incorrect license key.*$"),
ERR_UPDATE_CONF_LICENSE_KEY("^.*Failed to update the license key in the config file.*$"),
/**
 * \\. in the Java string becomes \. in the regex, so only a literal period after "licensed"
 * matches, not any character.
 */
ERR_SG_NOT_LICENSED("^.*Server-GENERAL not licensed\\. Please enter valid license.*$"),
ERR_MAX_DA_REACHED("^.*Maximum limit of Data Administrators reached.*$"),
ERR_KEYSTORE_LIMIT_REACHED("^.*Keystore limit reached.*$"),
ERR_LICENSE_INCORRECT_SIZE("^.*license struct must be a multiple of.*$"),
ERR_LICENSE_EXPIRED("^.*License expired on.*$"),
ERR_LICENSE_GRACE_PERIOD_EXIST("^.*Grace period to continue using the existing configuration of Server-GENERAL is.*$"),
ERR_LICENSE_NO_GRACE_PERIOD("^.*Server-GENERAL commands will not work.*$"),
ERR_LICENSE_EMPTY("^.*License not provided.*$"),
ERR_LICENSE_MAC_LIMIT_REACHED("^.*Machine limit .+ for the license reached.*$"),
ERR_LICENSE_SERVER_UNREACHABLE("^.*License server or keystore unreachable.*$"),
ERR_LICENSE_UPDATE_FAIL("^.*Server-GENERAL license update failed.*$"),
ERR_LICENSE_NOT_UPDATED_BACKED("^.*License not updated at the backend.*$"),
/**
 * A space sits between .* and "This". A line that begins directly with "This machine is already
 * licensed" does not match, while "Note: This machine is already licensed" does.
 */
ERR_MC_ALREADY_LICENSED("^.* This machine is already licensed.*$"),
ERR_MAX_APPS_REACHED("^.*More than maximum number of applications specified for policy.*$"),
ERR_MAX_REPOS_REACHED("^.*More than maximum number of repositories specified for policy.*$"),
ERR_MAX_PAM_USERS_REACHED("^.*More than maximum number of allowed users specified for policy.*$"),
ERR_PAM_NOT_SUPPORTED("^.*Feature of providing access to select users to yourpolicy is not supported by the current license.*$"),
ERR_PAM_USER_EEXIST("^.*Linux User .+ does not exist.*$"),
ERR_UNABLE_PROT_ROOT("^.*Failed to enable root protection feature.*$"),
ERR_PASSPHRASE2("^.*The two Master Keys do not match.*$", true),
ERR_KEYVAULT_ADD_FAIL("^.*Keyvault add failed.*$"),
ERR_PRIMARY_KEYSTORE_ABSENT("^.*Primary keystore type absent.*$"),
ERR_SECONDARY_LOCAL("^.*Backup keystore cannot be local.*$"),
ERR_SO_EEXIST("^.*SO does not exist.*$"),
/**
 * This line also contains "DA Edit Failed", so it matches RESULT_DA_EDIT_FAILED as well.
 */
ERR_DA_EDIT_EMPTY("^.*DA Edit Failed for DA-ID .+: All entered values are empty.*$"),
/**
 * With no trailing .*, the $ comes right after .+. The line only has to carry at least one
 * character after "DA-ID: " to match.
 */
ERR_SG_DA_EDIT_FAIL("^.*DA Edit failed for DA-ID: .+$"),
ERR_SG_PROFILE_EDIT_FAIL("^.*Policy Edit failed for Policy-name:.*$"),
ERR_PATH_INUSE("^.*Repository path .+ in use.*$"),
ERR_ILLEGAL_USER("^.*Please add the user \\\"sgadmin\\\" to allowed_users list.*$"),
ERR_UPDATE_LICENSE("^.*Cannot use this license for license-add.*$"),
ERR_KEYSTORE_INIT_FAIL("^.*Keystore for this SG is not registered.*$"),
ERR_KEY_ABSENT("^.*Keys missing on SGL name.*$"),
ERR_DA_AUTH_FAIL("^.*DA authentication failure as the SGL is either unreachable or keys are missing\\. Please see logs for more details.*$"),
ERR_BACKUP_FAIL("^.*Failed to backup file: .+ to remote machine.*$"),
/**
 * Each dot in the log path is escaped, so only that exact path text matches, not variants that
 * have other characters where the dots are.
 */
ERR_BACKUP_LOG_FAIL("^.*Failed to backup logs\\. Info: /var/log/serverg/serverg\\.log.*$"),
ERR_DA_EDIT_NOT_ALLOWED("^.*DA ID cannot be changed.*$"),
ERR_LICENSE_ADD_FAIL("^.*License Add failed.*$"),
ERR_SG_UNINSTALL_FAIL("^.*ServergG uninstall failed.*$"),
ERR_LICENSE_DEACTIVATE_FAIL("^.*ServerG license de-activation failed.*$"),
ERR_USER_DELETED("^.*Policy-edit does not allow removal of existing users.*$"),
ERR_SHORTAME_CHANGE("^.*Policy-edit does not allow change of shortname.*$"),
ERR_PAM_EDIT_FAIL("^.*Editing the PAM file failed.*$"),
ERR_SG_DA_ACTIVE("^.*DA .+ is active and managing one or more policies.*$"),	
ERR_POLICY_REASSIGN("^.*Policy reassign failed.*$"),			
ERR_LOGGER_INIT_FAIL("^.*Logging machine for this SG is not registered.*$"),
ERR_UPDATE_CONF_LEDGER("^.*Failed to update the config file with the new logging machine.*$"),
ERR_NO_DA_EXIST("^.*No Data Administrators Exist.*$"),
/**
 * The $ follows "failed" directly. "SO Edit failed." with a trailing period or space does not
 * match, and the lowercase "failed" keeps it apart from RESULT_SO_EDIT_FAILED.
 */
ERR_SG_SO_EDIT_FAIL("^.*SO Edit failed$"),
/**
 * This line also contains "SO Edit Failed", so it matches RESULT_SO_EDIT_FAILED too.
 */
ERR_SO_EDIT_EMPTY("^.*SO Edit Failed\\. All entered values are empty.*$"),
ERR_SG_SMK_ROTATE_FAIL("^.*SMK Rotate failed.*$"),

//File open failures
ERR_SG_TEMP_FILE_OPEN("^.*(Server-GENERAL temporary file|Temporary File|Failed to temp file).*$"),
/**
 * The file-open patterns below each need only their phrase somewhere in the line, just like the
 * error patterns above.
 */
ERR_RESULT_FILE_OPEN("^.*Result file open problem.*$"),
ERR_SG_SO_FILE_OPEN("^.*Server-GENERAL SO Profile file  open problem.*$"),
ERR_SG_DA_FILE_OPEN("^.*Server-GENERAL DA Profile file  open problem.*$"),
ERR_SG_DA_REVOKE_FILE_OPEN("^.*Server-GENERAL DA Revoke Profile file.*$"),
ERR_SG_PW_FILE("^.*Password File.*$"),
ERR_ENC_DATA_PATH("^.*Problem with encrypted data path.*$"),
ERR_MOUNT_FAILED("^.*Mount Failed.*$"),
ERR_REPO_ACCESS("^.*Repository user access file open problem.*$"),
/**
 * This pattern has no trailing $. The final .* still absorbs the rest of the line, so it matches
 * the same lines that a $ version would.
 */
ERR_SGL_FILE_OPEN("^.*SGL config file open problem.*"),
ERR_SGL_LICENSE_EXPIRED("^.*SGL License expired.*$"),
ERR_SGL_LICENSE_GRACE("^.*SGL License in grace period.*$"),

ERR_DMK_SAME("^.*New DMK is the same as old the DMK.*$"),
ERR_SMK_SAME("^.*New SMK is the same as old the SMK.*$"),
ERR_PACKING_PROFILE("^.*Failed to package the data of the policy.*$"),
ERR_POL_BACKUP_FAIL("^.*Failed to backup the policy .+ to all the remote machines.*$"),
ERR_ENC_PATH_NOT_EXIST("^.*No such the encoded directory.*$"),
ERR_SGL_RESTORE_FAIL("^.*Failed to restore the file .+ from the remote machine.*$"),
ERR_CHECKING_SIGNATURE("^.*There is a trouble comparing remote and local signatures.*$"),
ERR_NOT_EXIST_REMOTE_BACKUP("^.*There is not info about the last backup time for this policy.*$"),
ERR_POL_RESTORE_ALL_SGL("^.*Failed to restore the policy .+ from all the remote machines.*$"),
/**
 * The "3" is literal text in the message, not a count that the pattern checks.
 */
ERR_MAX_ANSWER_TRYIES("^.*3 incorrect answer attempts.*$"),
/**
 * The $ follows "policy-file" directly, so trailing characters such as a period stop the match.
 */
ERR_POL_FILE_EMPTY("^.*Empty policy-file$"),
ERR_CREATE_CONFIG_FOLDER("^.*Server-GENERAL: Failed to create the config directory.*$"),
ERR_LICENSE_FILE_OPEN("^.*License result file open problem.*$"),

ERR_PERM_FILE("^.*Changing permission of .+ failed.*$"),
ERR_PERM_GENERIC("^.*Change permissions failed.*$"),
/**
 * Declared through the saveError constructor, and the line must end exactly at "NO".
 */
ERR_INVALID_ANSWER("^.*Please, answer YES or NO$", true),

// User input questions
SYS_ENTER_SUDO_PW ("^.*\\[sudo\\] password.*$", ProcessExecutor.UserDataListener.SUDO_PW, true),
/**
 * The escaped parentheses and quotes make this match the literal text ("SMK"). The true argument
 * becomes resetData, which is set on the first prompt for a new key.
 */
SG_ENTER_NEW_SMK ("^.*Please enter the new SO Master Key \\(\\\"SMK\\\"\\).*$", SGADataListener.SG_NEW_SMK, true),
/**
 * The re-entry prompt passes false for resetData, unlike the first prompt for the new SMK.
 */
SG_ENTER_NEW_SMK_AGAIN ("^.*Please re-enter the SMK.*$", SGADataListener.SG_NEW_SMK_AGAIN, false),
SG_ENTER_EXIST_SMK ("^.*Please enter your current SO Master Key \\(\\\"SMK\\\"\\).*$", SGADataListener.SG_SMK, true),
SG_ENTER_NEW_DMK ("^.*Please enter a new Data-Administrator Master Key \\(\\\"DMK\\\"\\).*$", SGADataListener.SG_NEW_DMK, true),
SG_ENTER_NEW_DMK_AGAIN ("^.*Please re-enter the DMK.*$", SGADataListener.SG_NEW_DMK_AGAIN, false),
/**
 * Prompts that ask for an existing key pass true for resetData, the same as the first prompt for a
 * new key.
 */
SG_ENTER_EXIST_DMK ("^.*Please enter your current Master Key \\(\\\"DMK\\\"\\).*$", SGADataListener.SG_DMK, true),
SG_ENTER_CONFIRMATION ("^.*Do you want to overwrite the local copy with the remote one.*$", SGADataListener.SG_OVERWRITE, true),
/**
 * The name, email and phone prompts for the DA and the SO all pass false for resetData.
 */
SG_ENTER_DA_FIRST_NAME ("^.*DA's first name:.*$", SGADataListener.SG_DA_FNAME, false),
SG_ENTER_DA_LAST_NAME ("^.*DA's last name:.*$", SGADataListener.SG_DA_LNAME, false),
SG_ENTER_DA_EMAIL_ID ("^.*DA's email ID:.*$", SGADataListener.SG_DA_EMAIL, false),
SG_ENTER_DA_PHONE_NUMBER ("^.*DA's phone no:.*$", SGADataListener.SG_DA_PHONE, false),
SG_ENTER_SO_FIRST_NAME ("^.*SO's first name:.*$", SGADataListener.SG_SO_FNAME, false),
SG_ENTER_SO_LAST_NAME ("^.*SO's last name:.*$", SGADataListener.SG_SO_LNAME, false),
SG_ENTER_SO_EMAIL_ID ("^.*SO's email ID:.*$", SGADataListener.SG_SO_EMAIL, false),
SG_ENTER_SO_PHONE_NUMBER("^.*SO's phone no:.*$", SGADataListener.SG_SO_PHONE, false),

/**
 * As with ERR_SG_NOT_SGADMIN, the quotes around the user name have to appear literally in the
 * line.
 */
SRVG_LOGIN_AS_SGADMIN("^.*Please re-run the command by logging in as \\\"sgadmin\\\".*$"),
SRVG_ERR_LICENSED_NOT_ADDED("^.*License Not Added.*$"),
SRVG_ERR_RUN_AS_SUDO("^.*The Server-GENERAL script must be run as sudo.*$"),
/**
 * ERR_UNINSTALL_NOT_ROOT uses the identical pattern, so any line this matches also matches that
 * constant.
 */
SRVG_ERR_ROOT_USER("^.*This command cannot be executed by root.*$"),
SRVG_ERR_EMPTY_CFG_FILE("^.*Empty config-file.*$"),

// Result messages
RESULT_LICENSE_ADD_SUCCESSFUL("^.*License Add Successful.*$"),
/**
 * The group accepts either wording, "License Add Failed" or "license-add Failed".
 * ERR_LICENSE_ADD_FAIL, with its lowercase "failed", is a separate constant.
 */
RESULT_LICENSE_ADD_FAILED("^.*(License Add Failed|license-add Failed).*$"),
RESULT_SO_ADD_SUCCESSFUL("^.*SO Add Successful.*$"),
RESULT_SO_ADD_FAILED("^.*SO Add Failed.*$"),
RESULT_DA_ADD_SUCCESSFUL("^.*DA Add Successful.*$"),
RESULT_DA_ADD_FAILED("^.*DA Add Failed.*$"),
RESULT_POL_ADD_SUCCESSFUL("^.*Policy Add Successful.*$"),
RESULT_POL_ADD_FAILED("^.*Policy Add Failed.*$"),
/**
 * The alternation accepts either the status-report form or the running message. Both need at least
 * one character for the policy name.
 */
RESULT_POL_RUNNING("^.*(Status of policy .+ --> RUNNING|Server-GENERAL running on policy .+).*$"),	
RESULT_POL_STOPPED("^.*(Status of policy .+ --> STOPPED|Server-GENERAL stopped on policy .+).*$"),
RESULT_POL_INCONSISTENT("^.*(Status of policy .+ --> INCONSISTENT|Inconsistent state of policy .+ - only few repos protected).*$"), 
RESULT_POL_STATUS_FAILED("^.*Policy Status Failed.*$"),
RESULT_POL_PUT_SUCCESSFUL("^.*Put Successful.*$"),
RESULT_POL_PUT_FAILED("^.*Put Failed.*$"),
RESULT_POL_GET_SUCCESSFUL("^.*Get Successful.*$"),
RESULT_POL_GET_FAILED("^.*Get Failed.*$"),
RESULT_DMK_ROTATE_SUCCESSFUL("^.*DMK Rotate Successful.*$"),
RESULT_DMK_ROTATE_FAILED("^.*DMK Rotate Failed.*$"),
RESULT_SMK_ROTATE_SUCCESSFUL("^.*SMK Rotate Successful.*$"),
RESULT_SMK_ROTATE_FAILED("^.*SMK Rotate Failed.*$"),
RESULT_POL_START_SUCCESSFUL("^.*Policy Start Successful.*$"),
RESULT_POL_START_FAILED("^.*Policy Start Failed.*$"),
RESULT_POL_STOP_SUCCESSFUL("^.*Policy Stop Successful.*$"),
RESULT_POL_STOP_FAILED("^.*Policy Stop Failed.*$"),
RESULT_POL_REMOVE_SUCCESSFUL("^.*Policy Remove Successful.*$"),
RESULT_POL_REMOVE_FAILED("^.*Policy Remove Failed.*$"),
RESULT_DA_REVOKE_REASSING_SUCCESSFUL("^.*DA Revoke Reassign Successful.*$"),
RESULT_DA_REVOKE_REASSING_FAILED("^.*DA Revoke Reassign Failed.*$"),
RESULT_DA_REVOKE_SUCCESSFUL("^.*DA Revoke Successful.*$"),
RESULT_DA_REVOKE_FAILED("^.*DA Revoke Failed.*$"),
RESULT_DA_EDIT_SUCCESSFUL("^.*DA Edit Successful.*$"),
RESULT_DA_EDIT_FAILED("^.*DA Edit Failed.*$"),
RESULT_POLICY_REASSIGN_SUCCESSFUL("^.*Policy Reassign Successful.*$"),
RESULT_POLICY_REASSIGN_FAILED("^.*Policy Reassign Failed.*$"),
RESULT_PROFILE_EDIT_SUCCESSFUL("^.*Policy Edit Successful.*$"),
RESULT_PROFILE_EDIT_FAILED("^.*Policy Edit Failed.*$"),
RESULT_SO_EDIT_SUCCESSFUL("^.*SO Edit Successful.*$"),
RESULT_SO_EDIT_FAILED("^.*SO Edit Failed.*$"),
RESULT_LICENSE_UPDATE_SUCCESSFUL("^.*License Update Successful.*$"),
RESULT_LICENSE_UPDATE_FAILED("^.*License Update Failed.*$"),
ERR_CAT_NOT_SUCH_FILE("^.*cat: /etc/serverg/serverg\\.conf:.*$"),
/**
 * This is the only pattern anchored without .* at either end. The whole line must be "license="
 * followed only by uppercase letters, digits and hyphens. "license=AB12-CD34" matches, while
 * "license=ab12" or a line with leading spaces does not.
 */
RESULT_LICENSED_TRUE("^license=[A-Z0-9-]+$"),
ERR_UNINSTALL_REQ_SUDO("^*Error: The Server-GENERAL TDE script must be run as sudo on uninstalling.*$"),
ERR_UNINSTALL_NOT_ROOT("^.*This command cannot be executed by root.*$"),
ERR_UNINSTALL_REQ_SGADMIN("^.*Please, log in as \\\"sgadmin\\\" and try executing the command again.*$"),
ERR_UNINSTALL_REM_POLICIES("^.*Failed to uninstall Server-GENERAL TDE: You need to remove all policies to procceed to uninstall.*$"),
ERR_UNINSTALL_SG_PACKAGE("^.*Failed to uninstall Server-GENERAL TDE package.*$"),
/**
 * The escaped parentheses match literal brackets around any text. "This release (xyz) is
 * unsupported" matches.
 */
ERR_UNINSTALL_UNSOPPORTED("^.*This release \\(.*\\) is unsupported.*$"),
ERR_UNINSTALL_CANCELLED("^.*SG-TDE uninstall cancelled.*$"),
ERR_UNINSTALL_SG_FAILED("^.*Failed to uninstall Server-GENERAL package.*$"),
RESULT_UNINSTALL_SUCCESSFULL("^.*Server-GENERAL TDE uninstalled successfully.*$"),



/**
 * Built by the int constructor, so regex() returns null for these ten constants. Their only
 * distinguishing value is customRgxId, from 0 through 9.
 */
CUSTOM_REGEX_0(0),
CUSTOM_REGEX_1(1),
CUSTOM_REGEX_2(2),
CUSTOM_REGEX_3(3),
CUSTOM_REGEX_4(4),
CUSTOM_REGEX_5(5),
CUSTOM_REGEX_6(6),
CUSTOM_REGEX_7(7),
CUSTOM_REGEX_8(8),
CUSTOM_REGEX_9(9)

;

 	/**
 	 * Null for the CUSTOM_REGEX constants. Every other constant sets it through one of the three
 	 * constructors that take a String.
 	 */
 	private final String regex;
    /**
     * True only for the constants declared with the (String, boolean) constructor.
     */
    private final boolean saveError;
	/**
	 * Set only by the three-argument constructor, from a listener constant. It stays 0 for every
	 * other entry.
	 */
	private final int associatedData;
	/**
	 * Set only by the three-argument constructor. Elsewhere it is false.
	 */
	private final boolean resetData;
	/**
	 * Is -1 for each constant that has a pattern, and 0 through 9 for the CUSTOM_REGEX constants.
	 * So a value other than -1 marks an entry with no regex of its own.
	 */
	private final int customRgxId;
    
    EnumSGAMessages(String regex) {
        this.regex = regex;
        this.saveError = false;
        this.associatedData = 0;
        this.resetData = false;
        this.customRgxId = -1;
    }
    
    /**
     * The only constructor that leaves regex null. Code that reads regex() must expect null for
     * these entries.
     */
    EnumSGAMessages(int customRgxId) {
        this.regex = null;
        this.saveError = false;
        this.associatedData = 0;
        this.resetData = false;
        this.customRgxId = customRgxId;
    }

    /**
     * The boolean parameter is stored as saveError. Every other field keeps the same defaults as
     * the single-argument constructor.
     */
    EnumSGAMessages(String regex, boolean isAuthError) {
    	this.regex = regex;
    	this.saveError = isAuthError;
        this.associatedData = 0;
        this.resetData = false;
        this.customRgxId = -1;
    }

    /**
     * Used by the prompt constants. saveError stays false, and customRgxId stays -1.
     */
    EnumSGAMessages(String regex, int associatedData, boolean resetData) {
    	this.regex = regex;
    	this.saveError = false;
        this.associatedData = associatedData;
        this.resetData = resetData;
        this.customRgxId = -1;
    }

	/**
	 * Returns null for the CUSTOM_REGEX constants, and the stored pattern for all others.
	 */
	@Override
	public String regex() {
		return(this.regex);
	}
	
    @Override
    public boolean saveError() {
        return(this.saveError);
    }
    
    @Override
    public int associatedData() {
        return this.associatedData;
    }

    @Override
    public boolean resetData() {
        return this.resetData;
    }

    /**
     * Returns -1 unless the constant is one of CUSTOM_REGEX_0 through CUSTOM_REGEX_9.
     */
    @Override
    public int customRgxId() {
    	return this.customRgxId;
    }

}
