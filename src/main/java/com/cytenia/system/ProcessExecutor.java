/*
 * Runs external commands, reads their standard output and answers interactive prompts with data
 * from a user-data listener. runCommand tests each complete output line against error patterns and
 * then common patterns, and stops at the first match. Text left without a newline is tested as a
 * prompt and answered by writing a password and a newline to the process. runCommandToBuffer
 * answers prompts the same way but collects the output. Passwords are char arrays held in the one
 * shared instance, reused through the slot map and zeroed when they are replaced or cleared.
 */
package com.cytenia.system;

import com.cytenia.sga.SGAManager.SGADataListener;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProcessExecutor {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Result of runCommand: lastLine is the last complete line read, and resultCode is the pattern
     * that stopped reading, or null if output ended first.
     */
    public class ResultInfo {
        public String lastLine = null;
        public ParseOutput resultCode = null;
    }

    /**
     * Supplies the data that a process asks for; errMsg explains why an earlier answer was
     * rejected, or is null.
     */
    public interface UserDataListener {
        int SUDO_PW = 1;

        /**
         * For passwords, a null return counts as the user declining and cancels the run.
         */
        char[] requestUserData(int type, String errMessage);
    }

    /**
     * Pattern matched with String.matches; associatedData is the data type sent for a prompt,
     * resetData marks prompts whose repeats count as retries, and customRgxId indexes
     * customRegexes when regex is null.
     */
    public interface ParseOutput {
        String regex();

        boolean saveError();

        int associatedData();

        boolean resetData();

        int customRgxId();
    }
    private static ProcessExecutor instance;
    /**
     * Saved answers by slot key; arrays in this map are zeroed when replaced or cleared.
     */
    private final Map<Integer,char[]> pwds = new HashMap<>();
    private UserDataListener userInfoListener;
    /**
     * Maps a data type to the slot its answer is saved in; a type with no entry is never saved.
     */
    private final Map<Integer,Integer> savePwdSlots = new HashMap<>();

    private ProcessExecutor() {
        // A sudo password is saved in its own slot, so it is reused across commands.
        this.savePwdAs(UserDataListener.SUDO_PW, UserDataListener.SUDO_PW);
    }

    /**
     * Creates the instance lazily; the second null check inside the lock keeps two threads from
     * both constructing it.
     */
    public static ProcessExecutor getInstance() {
        if (instance == null) {
            synchronized(ProcessExecutor.class) {
                if(instance == null) instance = new ProcessExecutor();
            }
        }
        return instance;
    }

    /**
     * Makes answers of type key savable in slot saveCommands; a later call with the same key
     * replaces the slot.
     */
    public void savePwdAs(Integer key,Integer saveCommands){
        this.savePwdSlots.put(key,saveCommands);
    }

    /**
     * Error patterns are tried before common ones, and the first match wins. A null listener
     * answer throws OperationCancelledException, and a prompt with no listener set throws
     * NullUserInfoListenerException. An IOException is only logged.
     */
    public ResultInfo runCommand(String[] command, List<ParseOutput> errCodes, List<ParseOutput> commonCodes, List<ParseOutput> requestDataCodes, List<String> customRegexes) throws NullUserInfoListenerException, MaxPwTryiesException, OperationCancelledException {
        InputStreamReader input = null;
        OutputStreamWriter output = null;
        Process process = null;
        // Counts consecutive prompts of the same retry-counted pattern, starting at 1.
        int tries=1;
        ParseOutput lastPwType=null;
        ResultInfo res = new ResultInfo();
        try {
            process = new ProcessBuilder(command).start();
            output = new OutputStreamWriter(process.getOutputStream());
            input = new InputStreamReader(process.getInputStream());

            int bytes = 0;
            String line = "";
            char[] buffer = new char[1024];
            StringBuffer data = new StringBuffer(128);
            String errMsg=null;

            logger.log(Level.DEBUG, "#begin loop: ");
            // Reading stops once a result is set, and the process is then destroyed without
            // reading the rest of its output.
            while (res.resultCode == null && (bytes = input.read(buffer, 0, 1023)) != -1) {
                if (bytes == 0) continue;
                data.append(buffer, 0, bytes);
                Arrays.fill(buffer, '\0');

                // Lines come from FileUtil.getNextLine until it returns null; any text still in
                // data is tested as a prompt below.
                while (res.resultCode == null && (line = FileUtil.getNextLine(data)) != null) {
                    logger.log(Level.DEBUG, "##read: " + line + "##");
                    res.lastLine=line;
                    if (errCodes != null) {
                        for (ParseOutput code : errCodes) {
                            String regex;
                            // A code with no pattern takes its regex from customRegexes; it is
                            // skipped if the list is null or the index is negative or past the
                            // end.
                            if (code.regex() == null) {
                                if (code.customRgxId()<0 || customRegexes == null || code.customRgxId()>=customRegexes.size() ) {
                                    continue;
                                }
                                regex=customRegexes.get(code.customRgxId());
                            }else regex=code.regex();

                            if (line.matches(regex)) {
                                // A saveError line becomes the message shown at the next prompt
                                // and does not end the run, though scanning this list stops.
                                if (code.saveError()) {
                                    errMsg = line;
                                    break;
                                }
                                logger.log(Level.DEBUG, "##found code: " + code + "##");
                                res.resultCode = code;
                                break;
                            }
                        }
                    }
                    // Common codes are tried only if no error code matched, and their regex is
                    // used as is.
                    if (res.resultCode == null && commonCodes != null) {
                        for (ParseOutput code : commonCodes) {
                            if (line.matches(code.regex())) {
                                if (code.saveError()) {
                                    errMsg = line;
                                    break;
                                }
                                logger.log(Level.DEBUG, "##found common code: " + code + "##");
                                res.resultCode = code;
                                break;
                            }
                        }
                    }
                }
                // A remainder with no newline is a pending prompt, such as a sudo password
                // request; it is tested only while no result is set.
                if (res.resultCode == null && data.length() > 0 && data.indexOf("\n") < 0 && requestDataCodes != null) {
                    String text=data.toString();
                    logger.log(Level.DEBUG, "##data: "+text+"##");
                    for (ParseOutput code : requestDataCodes) {
                        if (text.matches(code.regex())) {
                            if (code.resetData()) {
                                // Example: the first sudo prompt gives tries 1, so a saved
                                // password can be reused. A second sudo prompt in a row gives
                                // tries 2, drops the saved password so the listener is asked, and
                                // sets the incorrect-password message.
                                tries = (code != lastPwType) ? 1 : tries + 1;
                                lastPwType = code;
                                if (tries > 1) this.savePassword(code.associatedData(), null);
                            }
                            if (tries > 1 && code.associatedData() == UserDataListener.SUDO_PW)
                                errMsg = ResourceManager.getString("error.incorrect.pwd");
                            if(! requestPassword(output, code.associatedData(),errMsg))
                                throw new OperationCancelledException();
                            // Arrays.toString joins all arguments, so da-edit in any argument
                            // makes the process receive four more answers after the password.
                            if(Arrays.toString(command).contains("da-edit"))
                                requestDAEditInfo(output, code.associatedData(),errMsg);
                            if(Arrays.toString(command).contains("so-edit"))
                                requestSOEditInfo(output, code.associatedData(),errMsg);
                            // Drops the answered prompt, so it is not matched again and no part of
                            // it is prefixed to the next line.
                            data.delete(0,data.length());
                            errMsg=null;
                            break;
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // An I/O failure ends the run; the partial result is still returned, or the try-limit
            // check below still applies.
            logger.log(Level.ERROR, "", ex);
        } finally {
            try {
                if (process != null) {
                    process.destroy();
                }
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARN, "", ex);
            }
        }
        logger.log(Level.DEBUG, "##loop finished");

      // Output ended with no match just after the third prompt in a row of the same pattern; the
      // exception carries that prompt's data type, or 0.
      if(res.resultCode ==null && tries==3 ) throw new MaxPwTryiesException(lastPwType!=null?lastPwType.associatedData():0);

        return res;
    }

    /**
     * Returns all standard output, with a newline after each complete line, and answers prompts as
     * runCommand does; an answered prompt is left out of the result. Retries only clear the saved
     * password and set the message, and there is no try limit here.
     */
    public String runCommandToBuffer(String[] command, List<ParseOutput> requestDataCodes) throws NullUserInfoListenerException, OperationCancelledException {
        StringBuilder result=new StringBuilder();
        InputStreamReader input = null;
        OutputStreamWriter output = null;
        Process process = null;
        int tries=1;
        ParseOutput lastPwType=null;
        try {
            process = new ProcessBuilder(command).start();
            output = new OutputStreamWriter(process.getOutputStream());
            input = new InputStreamReader(process.getInputStream());

            int bytes = 0;
            String line;
            char[] buffer = new char[1024];
            StringBuffer data = new StringBuffer(128);
            String errMsg=null;

            logger.log(Level.DEBUG, "#begin loop: ");
            while ((bytes = input.read(buffer, 0, 1023)) != -1) {
                if (bytes == 0){
                    logger.log(Level.DEBUG, "#nothing read: ");
                    continue;
                }
                data.append(buffer, 0, bytes);
                Arrays.fill(buffer, '\0');

                logger.log(Level.DEBUG, "##buffer: "+data+"##");
                while ((line = FileUtil.getNextLine(data)) != null) {
                    result.append(line).append("\n");
                }
                // With a prompt list, a remainder that matches no prompt stays in data and is
                // joined with the next read.
                if ( data.length() > 0 && data.indexOf("\n") < 0 && requestDataCodes != null) {
                    String text=data.toString();
                    logger.log(Level.DEBUG, "##data: "+text+"##");
                    for (ParseOutput code : requestDataCodes) {
                        if (text.matches(code.regex())) {
                            if (code.resetData()) {
                                tries = (code != lastPwType) ? 1 : tries + 1;
                                lastPwType = code;
                                if (tries > 1) this.savePassword(code.associatedData(), null);
                            }
                            if (tries > 1 && code.associatedData() == UserDataListener.SUDO_PW)
                                errMsg = ResourceManager.getString("error.incorrect.pwd");
                            if(! requestPassword(output, code.associatedData(),errMsg))
                                throw new OperationCancelledException();
                            data.delete(0,data.length());
                            errMsg=null;
                            break;
                        }
                    }
                } else if(data.length()>0){
                    // When no prompt list is given, partial text goes into the result at once.
                    result.append(data.toString());
                    data.delete(0,data.length());
                }
            }
            // A last line with no newline that is no prompt is kept too.
            result.append(data);
        } catch (IOException ex) {
            logger.log(Level.ERROR, "", ex);
        } finally {
            try {
                if (process != null) {
                    process.destroy();
                }
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException ex) {
                logger.log(Level.WARN, "", ex);
            }
        }
        logger.log(Level.DEBUG, "##loop finished");

        return result.toString();
    }

    /**
     * Runtime.exec splits the command on whitespace; the \A delimiter makes Scanner return the
     * whole stream as one token. Returns "" for no output and null on IOException.
     */
    public static String runCommandToString(String command) {
        try (InputStream is = Runtime.getRuntime().exec(command).getInputStream();
                Scanner s = new Scanner(is).useDelimiter("\\A")){
            return s.hasNext()?s.next():"";
        }catch (IOException e) {
            return null;
        }
        
    }

    private char[] getSavedPassword(int type){
        // A saved answer is found only if type is used as a slot number in savePwdSlots, and it is
        // then read from that slot; with the default mapping, SUDO_PW reads slot SUDO_PW.
        int key=savePwdSlots.values().contains(type)?type:-1;
        if(key==-1) return null;
        if(pwds.containsKey(key)) {
            logger.log(Level.INFO, ResourceManager.getString("log.info.pe.previouspwd.return"));
            return pwds.get(key);
        }else return null;
    }

    /**
     * Returns false when type has no slot, and then the caller still owns the array. The old array
     * in the slot is zeroed unless the same array is being saved again, as with a reused password;
     * a null password only removes the entry.
     */
    private boolean savePassword(int type,char[] password){
        int key;
        if(savePwdSlots.containsKey(type)) key=savePwdSlots.get(type); else return false;
        if(pwds.containsKey(key)) {
            char[] pwd = pwds.get(key);
            if (pwd != null && pwd != password) Arrays.fill(pwd, '\0');
            if (password == null) pwds.remove(key);
        }
        if(password!=null) {
            pwds.put(key, password);
            logger.log(Level.INFO, ResourceManager.getString("log.info.pe.pwd.changed"));
        }
        return true;
    }
    /**
     * Zeroes each saved array before dropping it, so arrays returned earlier by getSavedPassword
     * are wiped too.
     */
    public void clearPasswords(){
        logger.log(Level.INFO, ResourceManager.getString("log.info.pe.clearpwds.begin"));
        if(pwds.isEmpty()) return;
        for(char[] pwd:pwds.values()){
            if(pwd!=null){
                Arrays.fill(pwd,'\0');
            }
        }
        pwds.clear();
        logger.log(Level.INFO, ResourceManager.getString("log.info.pe.clearpwds.end"));
    }

    // Requests the DA's first and last name, email and phone, and writes each as a line
    private boolean requestDAEditInfo(OutputStreamWriter output, int type,String errMsg) throws IOException, NullUserInfoListenerException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.pe.requestdata.begin"));
        if (userInfoListener == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.pe.userinfo.unset"));
            throw new NullUserInfoListenerException();
        }

        // Each answer is followed by a newline and a flush so that the process reads one line per
        // field; a null answer becomes an empty line.
        char[] value = userInfoListener.requestUserData(SGADataListener.SG_DA_FNAME,errMsg);
        if (value != null) output.write(value, 0, value.length);
        output.write('\n');
        output.flush();

        value = userInfoListener.requestUserData(SGADataListener.SG_DA_LNAME,errMsg);
        if (value != null) output.write(value, 0, value.length);
        output.write('\n');
        output.flush();

        value = userInfoListener.requestUserData(SGADataListener.SG_DA_EMAIL,errMsg);
        if (value != null) output.write(value, 0, value.length);
        output.write('\n');
        output.flush();

        value = userInfoListener.requestUserData(SGADataListener.SG_DA_PHONE,errMsg);
        if (value != null) output.write(value, 0, value.length);
        output.write('\n');
        output.flush();

        return value != null;
    }

    // Requests the SO's first and last name, email and phone, and writes each as a line
    private boolean requestSOEditInfo(OutputStreamWriter output, int type,String errMsg) throws IOException, NullUserInfoListenerException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.pe.requestdata.begin"));
        if (userInfoListener == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.pe.userinfo.unset"));
            throw new NullUserInfoListenerException();
        }

        char[] value = userInfoListener.requestUserData(SGADataListener.SG_SO_FNAME,errMsg);
        if (value != null) output.write(value, 0, value.length);
        output.write('\n');
        output.flush();

        value = userInfoListener.requestUserData(SGADataListener.SG_SO_LNAME,errMsg);
        if (value != null) output.write(value, 0, value.length);
        output.write('\n');
        output.flush();

        value = userInfoListener.requestUserData(SGADataListener.SG_SO_EMAIL,errMsg);
        if (value != null) output.write(value, 0, value.length);
        output.write('\n');
        output.flush();

        value = userInfoListener.requestUserData(SGADataListener.SG_SO_PHONE,errMsg);
        if (value != null) output.write(value, 0, value.length);
        output.write('\n');
        output.flush();

        return value != null;
    }

    /**
     * Sends the saved answer for type if there is one, otherwise asks the listener with errMsg.
     * The newline is written even for a null answer, and only a null answer returns false.
     */
    private boolean requestPassword(OutputStreamWriter output, int type,String errMsg) throws IOException, NullUserInfoListenerException {
        logger.log(Level.INFO, ResourceManager.getString("log.info.pe.requestdata.begin"));
        if (userInfoListener == null) {
            logger.log(Level.ERROR, ResourceManager.getString("log.error.pe.userinfo.unset"));
            throw new NullUserInfoListenerException();
        }
        char[] password=getSavedPassword(type);
        password = (password==null?userInfoListener.requestUserData(type,errMsg):password);

        if (password != null) {
            logger.log(Level.DEBUG, "Sendig data");
            output.write(password, 0, password.length);
        }
        output.write('\n');
        output.flush();
        // If type has no save slot, the array is zeroed right after sending; otherwise the map now
        // holds it.
        if(!this.savePassword(type,password))
            if(password!=null) Arrays.fill(password,'\0');
        return password != null;
    }

    /**
     * Must be set before a command reaches a prompt; every caller of the single instance shares
     * it.
     */
    public void setUserInfoListener(UserDataListener listener) {
        logger.log(Level.INFO, ResourceManager.getString("log.info.pe.setuserinfo.begin"));
        this.userInfoListener = listener;
    }

    public void removeUserInfoListener() {
        logger.log(Level.INFO, ResourceManager.getString("log.info.pe.remuserinfo.begin"));
        this.userInfoListener = null;
    }
}
