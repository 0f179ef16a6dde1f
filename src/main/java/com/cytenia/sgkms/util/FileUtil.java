package com.cytenia.sgkms.util;

import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.model.Actor;
import com.cytenia.sgkms.model.Policy;
import com.cytenia.system.EnumSysMessages;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;
import com.cytenia.system.ProcessExecutor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Wraps the value in single quotes so bash passes it as one literal word, and turns each
     * embedded quote into '\'' (close the quote, add an escaped quote, reopen it). For example,
     * a'b becomes 'a'\''b'. A null value becomes the quoted text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Removes the first line and its newline from data and returns that line without the newline.
     * For example, "ab\ncd" returns "ab" and leaves "cd". It returns null and leaves data
     * unchanged when no newline remains, so a trailing line without one is never returned.
     */
    public static String getNextLine(StringBuffer data) {
        int endline = data.indexOf("\n");

        String line = null;
        // A newline at index 0 means an empty line, and only that character is removed.
        if (endline == 0) {
            data.deleteCharAt(0);
            line = "";
        } else if (endline > 0) {
            line = data.substring(0, endline);
            data.delete(0, endline + 1);
        }
        return (line);
    }

    /**
     * Look for a specific line in some file.
     * 
     * @param filename the name of the file where to look for
     * @param regex the valid expression to filter with
     * @return the matched line, if corresponds; null otherwise
     */
    public static String getLineFromFileContaining(String filename, String regex) {
        // A missing file gives null without logging. Read errors are logged as warnings and also
        // give null.
        File file = new File(filename);

        if (!file.exists()) {
            return null;
        }

        String line;
        BufferedReader input = null;

        try {
            input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            while ((line = input.readLine()) != null) {
                // The whole line must match, as with String.matches, so the regex needs .* to
                // match part of a line. The first matching line wins.
                if (line.matches(regex)) {
                     return line;
                }
            }
            return null;
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } catch (IOException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARN, ResourceManager.getString("log.error.inputfile.close"), ex);
            }
        }
    }

    /**
     * Parses a valid SO configuration file.
     * 
     * @param filename the SO configuration file to be parsed
     * @return an object for holding the SO record; or a null reference if something ocurred
     */
    public static Actor getSO(String filename) {
        Actor newSO = null;
        File file = new File(filename);

        if (!file.exists()) {
            return null;
        }

        String line;
        BufferedReader input = null;

        try {
            input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            // The Actor is created before any key is found, so a file with none of the keys still
            // gives a non-null, empty Actor. For a repeated key, the last occurrence wins.
            newSO = new Actor();
            while ((line = input.readLine()) != null) {
                if (line.matches("so_id=.+")) {
                    // The substring offsets equal the key length including =, for example 6 for
                    // so_id=. The pattern requires at least one character after the =.
                    newSO.setId(new SimpleStringProperty(line.substring(6).trim()));
                    // The type is set only when an so_id line exists.
                    newSO.setType(new SimpleStringProperty("so"));
                }

                if (line.matches("so_fname=.+")) {
                    newSO.setFname(new SimpleStringProperty(line.substring(9).trim()));
                }

                if (line.matches("so_lname=.+")) {
                    newSO.setLname(new SimpleStringProperty(line.substring(9).trim()));
                }

                if (line.matches("so_email=.+")) {
                    newSO.setEmail(new SimpleStringProperty(line.substring(9).trim()));
                }

                if (line.matches("so_phone=.+")) {
                    newSO.setPhone(new SimpleStringProperty(line.substring(9).trim()));
                }

                if (line.matches("creation_date=.+")) {
                    newSO.setCreated(new SimpleStringProperty(line.substring(14).trim()));
                }
            }
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } catch (IOException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARN, ResourceManager.getString("log.error.inputfile.close"), ex);
            }
        }
        return (newSO);
    }
    
    /**
     * Returns the DAs information stored in a DA list configuration file.
     * 
     * @param filename the DA list configuration file to be processed
     * @return an ObservableList of objects holding the DA records; otherwise it returns a null reference
     */
    public static ObservableList<Actor> getDAList(String filename) {
        return getDAList(filename, false);
    }
    
    /**
     * Returns the information of the DAs stored in some given file.
     * 
     * @param filename the name of the DA records file to be processed
     * @param isRevokeStyle boolean value to instruct the type of parsing suitable to the case
     * @return an ObservableList of objects holding the DA records; otherwise it returns a null reference
     */
    public static ObservableList<Actor> getDAList(String filename, boolean isRevokeStyle) {
        ObservableList<Actor> list = FXCollections.observableArrayList();

        // Ownership is set before the existence check, so the sudo chown runs even for a missing
        // file, and its boolean result is ignored.
        chown(filename, "sgadmin", "sgadmin");
        File file = new File(filename);

        if (!file.exists()) {
            return null;
        }

        String line;
        BufferedReader input = null;

        try {
            input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            int elements = 0;

            Actor newDA = new Actor();
            while ((line = input.readLine()) != null) {
                // In the default style a line containing [ starts a new record. In revoke style
                // each da_id= line starts one. The record built so far is stored only once a da_id
                // has been counted, so leading text before the first record adds nothing.
                if ((!isRevokeStyle && line.contains("[")) || (isRevokeStyle && line.contains("da_id="))) {
                    if (elements > 0) {
                        list.add(newDA);
                    }
                }

                // This has to follow the add above. Reversing the two steps would store a fresh,
                // empty Actor instead of the finished one.
                if ((!isRevokeStyle && line.contains("[")) || (isRevokeStyle && line.contains("da_id="))) {
                    newDA = new Actor();
                }

                if (line.matches("da_id=.+")) {
                    newDA.setId(new SimpleStringProperty(line.substring(6).trim()));
                    newDA.setType(new SimpleStringProperty("da"));
                    // elements counts da_id lines, not sections, so a section without a da_id is
                    // never added to the list.
                    elements++;
                }

                if (line.matches("da_fname=.+")) {
                    newDA.setFname(new SimpleStringProperty(line.substring(9).trim()));
                }

                if (line.matches("da_lname=.+")) {
                    newDA.setLname(new SimpleStringProperty(line.substring(9).trim()));
                }

                if (line.matches("da_email=.+")) {
                    newDA.setEmail(new SimpleStringProperty(line.substring(9).trim()));
                }

                if (line.matches("da_phone=.+")) {
                    newDA.setPhone(new SimpleStringProperty(line.substring(9).trim()));
                }

                if (line.matches("creation_date=.+")) {
                    newDA.setCreated(new SimpleStringProperty(line.substring(14).trim()));
                }

                if (line.matches("revoked_date=.+")) {
                    newDA.setRevoked(new SimpleStringProperty(line.substring(13).trim()));
                }
            }
            // Flushes the last record, since no following header triggers its add. newDA is never
            // null here, so only elements decides.
            if (newDA != null && elements > 0) {
                list.add(newDA);
            }
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } catch (IOException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARN, ResourceManager.getString("log.error.inputfile.close"), ex);
            }
        }
        return (list);
    }
    
    /**
     * Returns the policy records which are stored in some given configuration file.
     * 
     * @param filename the file where the policy records are stored
     * @return an ObservableList of objects holding the policy records; otherwise it returns a null reference
     */
    public static ObservableList<Policy> getPolicyList(String filename) {
        ObservableList<Policy> list = FXCollections.observableArrayList();
        File file = new File(filename);

        if (!file.exists()) {
            return null;
        }

        String line, value;
        BufferedReader input = null;

        try {
            input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            int elements = 0;

            Policy newPolicy = new Policy();
            while ((line = input.readLine()) != null) {
                // Only sections after the [POLICIES] header are read. elements is 1 after the
                // header and goes up by one for each policy section, so a value above 1 means at
                // least one policy has started.
                if (line.contains("[POLICIES]")) {
                    elements++;
                } else {
                    // Lines containing the two characters [\ are skipped before the section-header
                    // test.
                    if (elements > 0 && !line.contains("[\\")) {
                        if (line.contains("[")) {
                            // Stores the previous policy when a new header appears. This must come
                            // before newPolicy is replaced below.
                            if (elements > 1) {
                                list.add(newPolicy);
                            }
                        }

                        if (line.contains("[")) {
                            newPolicy = new Policy();
                            newPolicy.setStatus(Policy.PolicyStatus.Unknown);

                            String shortname = line.substring(line.indexOf("[") + 1).substring(0, line.length() - 2);
                            newPolicy.setPolicy_shortname(new SimpleStringProperty(shortname));
                            elements++;
                        }

                        if (line.matches("da_id=.+")) {
                            newPolicy.setDa_id(new SimpleStringProperty(line.substring(6).trim()));
                        }

                        if (line.matches("cipher=.+")) {
                            newPolicy.setCipher(new SimpleStringProperty(line.substring(7).trim()));
                        }

                        if (line.matches("repo=.+")) {
                            value = line.substring(5).trim();
                            // A repo value is expected as two comma-separated parts. The first
                            // part is added to the repo list and the second, empty when missing,
                            // to the encoded paths. Repeated repo lines accumulate with commas,
                            // for example /a,x then /b,y gives repo /a,/b and encoded x,y.
                            String[] valueArray = value.split(",");
                            
                            String fvalue = "";
                            if (newPolicy.getRepo() != null) {
                                fvalue = newPolicy.getRepo().getValue() + ",";
                            }                            
                            fvalue = fvalue + valueArray[0];
                            
                            newPolicy.setRepo(new SimpleStringProperty(fvalue));
                            newPolicy.setEncodedPath(
                                    (newPolicy.getEncodedPath() == null ? "" : newPolicy.getEncodedPath() + ",")
                                    + (valueArray.length > 1 ? valueArray[1] : ""));
                        }

                        if (line.matches("app_name=.+")) {
                            newPolicy.setApp_name(new SimpleStringProperty(line.substring(9).trim()));
                        }

                        if (line.matches("allowed_users=.+")) {
                            value = line.substring(14).trim();
                            newPolicy.setAllowed_users(new SimpleStringProperty(value));
                        }

                        if (line.matches("creation_date=.+")) {
                            newPolicy.setCreated(new SimpleStringProperty(line.substring(14).trim()));
                        }
                    }
                }
            }
            // Flushes the last policy section, which no later header closes.
            if (newPolicy != null && elements > 1) {
                list.add(newPolicy);
            }
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } catch (IOException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARN, ResourceManager.getString("log.error.inputfile.close"), ex);
            }
        }
        return (list);
    }
    
    /**
     * Returns the policies (with their protected paths) that the given DA is responsible for,
     * as defined in the policies configuration file.
     * 
     * @param filename the name of the configuration file where the policies are stored
     * @param da_id the id of the DA
     * @return a String with the list of policies and their paths
     */
    public static String getResponsibleFor(String filename, String da_id) {
        String valorRet = "";

        File file = new File(filename);

        if (!file.exists()) {
            return null;
        }

        String line, value;
        BufferedReader input = null;

        try {
            input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            int elements = 0;

            String current_da = "", current_policyName = "", current_paths = "";
            while ((line = input.readLine()) != null) {
                if (line.contains("[POLICIES]")) {
                    elements++;
                } else {
                    // This uses the same section rules as getPolicyList. The previous section is
                    // appended to the result when a new header shows it belonged to da_id.
                    if (elements > 0 && !line.contains("[\\")) {
                        if (line.contains("[")) {
                            if (current_da.equals(da_id)) {
                                if (valorRet.length() > 0) {
                                    valorRet = valorRet + ", ";
                                }
                                valorRet = valorRet + current_policyName + "(" + current_paths + ")";
                            }

                            // Resets the collected state so that one section's values never carry
                            // into the next.
                            current_da = "";
                            current_policyName = "";
                            current_paths = "";

                            String shortname = line.substring(line.indexOf("[") + 1).substring(0, line.length() - 2);
                            current_policyName = shortname;
                        }

                        if (line.matches("da_id=.+")) {
                            current_da = line.substring(6).trim();
                        }

                        if (line.matches("repo=.+")) {                            
                            value = line.substring(5).trim();
                            // Only the first comma-separated part of each repo line is kept. Paths
                            // are joined with ", ", for example p1(/a, /b).
                            String[] valueArray = value.split(",");
                            
                            if (current_paths.length() > 0) {
                                current_paths = current_paths + ", ";
                            }
                            current_paths = current_paths + valueArray[0];
                        }
                    }
                }
            }
            // Checks the final section, which no later header closes.
            if (current_da.equals(da_id)) {
                if (valorRet.length() > 0) {
                    valorRet = valorRet + ", ";
                }
                valorRet = valorRet + current_policyName + "(" + current_paths + ")";
            }
        } catch (FileNotFoundException ex) {
            // On a read error the result collected so far is returned rather than null. A missing
            // file still gives null, while a file with no match gives "".
            logger.log(Level.WARN, "", ex);
            return valorRet;
        } catch (IOException ex) {
            logger.log(Level.WARN, "", ex);
            return valorRet;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARN, ResourceManager.getString("log.error.inputfile.close"), ex);
            }
        }
        return (valorRet);
    }

    /**
     * Reads the actors full name from some given management file.
     * 
     * @param filename the file where get the actor's full name
     * @return String the full name
     */
    public static String readAdmFullnameFromSgaFile(String filename) {
        File file = new File(filename);

        if (!file.exists()) {
            return null;
        }

        String line;
        BufferedReader input = null;
        String fname = null;
        String lname = null;

        try {
            input = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            while ((line = input.readLine()) != null) {
                // Either prefix is accepted, and both so_ and da_ keys are 9 characters long
                // including the =. The name is returned as soon as both parts are seen, in either
                // order. If one is missing the result is null.
                if (line.matches("(so|da)_lname=.+")) {
                    lname = line.substring(9).trim();
                } else {
                    if (line.matches("(so|da)_fname=.+")) {
                        fname = line.substring(9).trim();
                    }
                }

                if (fname != null && lname != null) {
                    return (fname + " " + lname);
                }
            }
            return null;
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } catch (IOException ex) {
            logger.log(Level.WARN, "", ex);
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARN, ResourceManager.getString("log.error.inputfile.close"), ex);
            }
        }
    }

    /**
     * Returns the (file's) last modified date of some file.
     * 
     * @param filename the file name
     * @return the file's last modified date
     */
    public static Date getFileModifiedDate(String filename) {
        File file = new File(filename);

        // A missing file gives null rather than the epoch date that lastModified would give.
        if (!file.exists()) {
            return null;
        }

        return new Date(file.lastModified());
    }

    /**
     * Creates a (temporary) file with the passed identification (id, names, email, phone) parameters.
     * 
     * @param id
     * @param first
     * @param last
     * @param email
     * @param phone
     * @param soConfig
     * @return the path to the created file, or a null reference if something ocurred
     */
    public static String createAdmConfigFile(String id, String first, String last, String email, String phone, boolean soConfig) {
        BufferedWriter output = null;

        try {
            String prefix = (soConfig) ? "so_" : "da_";
            // The file goes in the default temp directory with a generated name. Deleting it is
            // left to the caller.
            File tmpFile = File.createTempFile("sga", ".conf");

            output = new BufferedWriter(new FileWriter(tmpFile));
            // Empty or null optional fields are left out. id is always written, even when null, in
            // which case the text null is written.
            output.write("lang=Eng");
            output.newLine();
            output.write(prefix + "id=" + id);
            output.newLine();
            if (first != null && !first.isEmpty()) {
                output.write(prefix + "fname=" + first);
                output.newLine();
            }
            if (last != null && !last.isEmpty()) {
                output.write(prefix + "lname=" + last);
                output.newLine();
            }
            if (email != null && !email.isEmpty()) {
                output.write(prefix + "email=" + email);
                output.newLine();
            }
            if (phone != null && !phone.isEmpty()) {
                output.write(prefix + "phone=" + phone);
                output.newLine();
            }
            // The flush comes before the path is returned. Close in finally releases the writer
            // even when a write fails.
            output.flush();

            return (tmpFile.getAbsolutePath());
        } catch (IOException ex) {
            logger.log(Level.ERROR, "", ex);
            return null;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                logger.log(Level.ERROR, "", ex);
            }
        }
    }

    /**
     * Creates a (temporary) file with the passed information for a security policy record.
     * 
     * @param policy the policy name
     * @param repos the list of protected repositories
     * @param app the application used to manage the protected data
     * @param allowedUsers the users allowed to use the protected data
     * @param da the DA responsible for the data
     * @return the path to the created file; otherwise, it returns a null reference
     */
    public static String createPolicyConfigFile(String policy, String repos, String app, String allowedUsers, String da) {
        BufferedWriter output = null;

        try {
            // Only repo is written unconditionally. app_name and allowed_users are written only
            // when non-empty. cipher is always aes.
            File tmpFile = File.createTempFile("new_policy", ".conf");

            output = new BufferedWriter(new FileWriter(tmpFile));
            output.write("# Short name for the security policy");
            output.newLine();
            output.write("policy_shortname=" + policy);
            output.newLine();
            output.newLine();
            output.write("# Data Admin name");
            output.newLine();
            output.write("da_id=" + da);
            output.newLine();
            output.newLine();
            output.write("# Type of ciphers supported : aes, blowfish, twofish.");
            output.newLine();
            output.write("cipher=aes");
            output.newLine();
            output.write("# Repositories to protect - in the format:");
            output.newLine();
            output.write("# unencrypted_directory_1,unencrypted_directory_2,...");
            output.newLine();
            output.newLine();
            output.write("repo=" + repos);
            output.newLine();
            if (app != null && !app.isEmpty()) {
                output.write("app_name=" + app);
                output.newLine();
            }
            if (allowedUsers != null && !allowedUsers.isEmpty()) {
                output.write("allowed_users=" + allowedUsers);
                output.newLine();
            }
            output.flush();

            return (tmpFile.getAbsolutePath());
        } catch (IOException ex) {
            logger.log(Level.ERROR, "", ex);
            return null;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                logger.log(Level.ERROR, "", ex);
            }
        }
    }

    /**
     * Checks whether the passed path points to an existing non empty folder or simply an existing file.
     * 
     * @param path the path to be checked.
     * @return true if path points to non empty folder or an existing file; otherwise false.
     * @throws com.cytenia.system.MaxPwTryiesException
     * @throws com.cytenia.system.OperationCancelledException
     * @throws com.cytenia.system.NullUserInfoListenerException
     */
    public static boolean existNonEmptyFolder(String path)
            throws MaxPwTryiesException, OperationCancelledException, NullUserInfoListenerException {
        File file = new File(path);
        
        // A missing path is false and a regular file is true. Only directories reach the sudo ls
        // check, which can throw its auth and cancel exceptions.
        if (!file.exists()) {
            return false;
        }
        
        if (file.isFile()) {
            return true;
        }
        
        return !isEmptyFolder(path);
    }

    /**
     * Checks if the passed path points to an empty folder.
     * 
     * @param path the path to be checked
     * @return true if the path point to an empty folder; otherwise false
     * @throws com.cytenia.system.MaxPwTryiesException
     * @throws com.cytenia.system.OperationCancelledException
     * @throws com.cytenia.system.NullUserInfoListenerException
     */
    public static boolean isEmptyFolder(String path)
            throws MaxPwTryiesException, OperationCancelledException, NullUserInfoListenerException {
        ProcessExecutor.ResultInfo result = null;

        logger.log(Level.INFO, ResourceManager.getString("log.info.folder.empty.check", path));
        try {
            List<ProcessExecutor.ParseOutput> authCodes = Arrays.asList(EnumSysMessages.SYS_ENTER_SUDO_PW);
            List<ProcessExecutor.ParseOutput> errCodes = Arrays.asList(EnumSysMessages.ZERO_OUTPUT, EnumSysMessages.NON_ZERO_OUTPUT,
                    EnumSysMessages.ANY_OUTPUT);
            String[] command = new String[]{
                "/bin/bash",
                "-c",
                "/usr/bin/sudo -S /bin/ls -A " + shellQuote(path) + " | /usr/bin/wc -l 2>&1"};

            logger.log(Level.DEBUG, command[2]);
            // SYS_ENTER_SUDO_PW is passed as the auth pattern so that sudo -S can be answered on
            // stdin. The three error codes sort the wc output into zero, non-zero or other.
            result = ProcessExecutor.getInstance().runCommand(command, errCodes, null, authCodes, null);
        } catch (MaxPwTryiesException | OperationCancelledException | NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "", ex);
            // Rethrown after logging so the caller decides how to handle password exhaustion or
            // cancellation, unlike the chmod and chown helpers, which turn these into false.
            throw ex;
        }

        if (result == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.info.sgamanager.run.nullresult"));
            return false;
        }

        // Only a NON_ZERO_OUTPUT result code reports the folder as not empty. Every other non-null
        // code, including ZERO_OUTPUT and ANY_OUTPUT, falls through and reports it as empty.
        if (result.resultCode == EnumSysMessages.NON_ZERO_OUTPUT) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.folder.empty.true", path));
            return false;
        }
        logger.log(Level.ERROR, ResourceManager.getString("log.info.folder.empty.false", path));
        return true;
    }

     /**
     * Loads the content of a file.
     * 
     * @param filename the name of the file to load
     * @return the loaded properties model
     * @throws FileNotFoundException When the file is not found
     * @throws IOException When any read error occurs
     */
    public static Properties loadPropertiesFile(String filename)
            throws FileNotFoundException, IOException {        
        // The streams here and in savePropertiesFile are closed whether load or store succeeds
        // or throws.
        try (FileInputStream in = new FileInputStream(filename)) {
            Properties props = new Properties();
            props.load(in);
            return props;
        }
    }

    public static void savePropertiesFile(String filename, Properties props, String comments)
            throws FileNotFoundException, IOException {
        // store writes the comments and a timestamp header, then the entries in ISO-8859-1 with
        // escapes.
        try (FileOutputStream out = new FileOutputStream(filename)) {
            props.store(out, comments);
        }
    }

    /**
     * Creates a new administrative file, running a sudoed <code>touch</code> command
     * and setting it permissions to rw-rw-rw-.
     * 
     * @param filepath the path to the file to be created
     * @return true if the file was created; otherwise returns false
     */
    public static boolean createAdministrativeFile(String filepath){
        ProcessExecutor.ResultInfo result = null;
        
        try {
            List<ProcessExecutor.ParseOutput> authCodes = Arrays.asList(EnumSysMessages.SYS_ENTER_SUDO_PW);
            List<ProcessExecutor.ParseOutput> errCodes = Arrays.asList(EnumSysMessages.ANY_OUTPUT);
            String[] command = new String[]{
                "/bin/bash",
                "-c",
                "/usr/bin/sudo -S touch " + shellQuote(filepath) + " 2>&1"};

            logger.log(Level.DEBUG, command[2]);
            result = ProcessExecutor.getInstance().runCommand(command, errCodes, null, authCodes, null);
            
            // chmod runs only when touch did not match ANY_OUTPUT. Because stderr is merged, any
            // message from touch stops the second step.
            if (result != null && result.resultCode != EnumSysMessages.ANY_OUTPUT) {
                command = new String[]{
                    "/bin/bash",
                    "-c",
                    "/usr/bin/sudo -S chmod 666 " + shellQuote(filepath) + " 2>&1"};
                logger.log(Level.DEBUG, command[2]);
                result = ProcessExecutor.getInstance().runCommand(command, errCodes, null, authCodes, null);
            }            
        } catch (MaxPwTryiesException | OperationCancelledException | NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "", ex);
            return false;
        }
        
        if (result == null) {
            return false;
        }
        
        // ANY_OUTPUT is the error pattern, so any text from a command that should print nothing
        // counts as failure. The result here is the result of chmod when it ran, otherwise the
        // result of touch.
        if (result.resultCode != EnumSysMessages.ANY_OUTPUT) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Changes the permissions of some passed file running a sudoed <code>chmod</code> command.
     * 
     * @param filepath the path to the file whose permissions should be changed
     * @param mode the mode to change the file permissions to
     * @return true if the file permissions have been changed; otherwise returns false
     */
    public static boolean chmod(String filepath, String mode) {
        ProcessExecutor.ResultInfo result = null;
        
        try {
            List<ProcessExecutor.ParseOutput> authCodes = Arrays.asList(EnumSysMessages.SYS_ENTER_SUDO_PW);
            List<ProcessExecutor.ParseOutput> errCodes = Arrays.asList(EnumSysMessages.ANY_OUTPUT);
            String[] command = new String[]{
                "/bin/bash",
                "-c",
                "/usr/bin/sudo -S chmod " + shellQuote(mode) + " " + shellQuote(filepath) + " 2>&1"};

            logger.log(Level.DEBUG, command[2]);
            result = ProcessExecutor.getInstance().runCommand(command, errCodes, null, authCodes, null);
        } catch (MaxPwTryiesException | OperationCancelledException | NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "", ex);
            return false;
        }
        
        if (result == null) {
            return false;
        }
        
        if (result.resultCode != EnumSysMessages.ANY_OUTPUT) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Changes the owner (and group) of some passed file running a sudoed <code>chown</code> command.
     * @param filepath the path to the file whose owner and group should be changed
     * @param owner the new owner
     * @param group the group
     * @return true if the file owner and group have been changed; otherwise returns false
     */
    public static boolean chown(String filepath, String owner, String group) {
        ProcessExecutor.ResultInfo result = null;
        
        try {
            List<ProcessExecutor.ParseOutput> authCodes = Arrays.asList(EnumSysMessages.SYS_ENTER_SUDO_PW);
            List<ProcessExecutor.ParseOutput> errCodes = Arrays.asList(EnumSysMessages.ANY_OUTPUT);
            // With a group this builds owner.group, for example sgadmin.sgadmin. With a null group
            // only the owner is passed.
            String own = (group != null) ? owner + "." + group : owner;
            String[] command = new String[]{
                "/bin/bash",
                "-c",
                "/usr/bin/sudo -S chown " + shellQuote(own) + " " + shellQuote(filepath) + " 2>&1"};

            logger.log(Level.DEBUG, command[2]);
            result = ProcessExecutor.getInstance().runCommand(command, errCodes, null, authCodes, null);
        } catch (MaxPwTryiesException | OperationCancelledException | NullUserInfoListenerException ex) {
            logger.log(Level.ERROR, "", ex);
            return false;
        }
        
        if (result == null) {
            return false;
        }
        
        if (result.resultCode != EnumSysMessages.ANY_OUTPUT) {
            return true;
        } else {
            return false;
        }
    }
}
