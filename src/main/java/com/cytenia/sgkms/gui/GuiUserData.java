/*
 * Answers the SGA manager's data requests either by asking the user for a password through the GUI
 * or by returning values stored beforehand through the setters. The sudo password and any type
 * already in pwRequested are prompted for; any other type is answered from the stored fields and
 * then added to pwRequested, so repeating a request for it prompts. When built for a background
 * task, the prompt is posted to the FX thread and the calling thread polls until it has run.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sga.SGAManager;

import java.util.List;

import javafx.application.Platform;

public class GuiUserData implements SGAManager.SGADataListener{

    /**
     * True when requestUserData runs off the FX thread: the prompt is then posted to the FX thread
     * and waited for; false runs the prompt on the calling thread.
     */
    private final boolean runFromTask;
    /**
     * Volatile so the polling thread sees the FX thread set it.
     */
    private volatile boolean finished;
    /**
     * Carries the prompt result from the FX thread; it is written before finished is set, so the
     * volatile write makes it visible to the waiting thread.
     */
    private char[] pwd;
    private List<Integer> pwRequested;
    /**
     * Preset answers returned, as fresh char arrays from toCharArray, for types not yet in
     * pwRequested.
     */
    private String tfCurrDMK;
    private String tfNewDMK;
    private String tfRetypedDMK;
    private String tfCurrSMK;
    private String tfNewSMK;
    private String tfRetypedSMK;
    
    private String tfDAFname;
    private String tfDALname;
    private String tfDAEmail;
    private String tfDAPhone;

    private String tfSOFname;
    private String tfSOLname;
    private String tfSOEmail;
    private String tfSOPhone;                    
    
    
    public GuiUserData (boolean runFromTask) {
        this.runFromTask = runFromTask;
    }
    
    public GuiUserData (boolean runFromTask, List<Integer> pwRequested) {
        this.runFromTask = runFromTask;
        this.pwRequested = pwRequested;
    }
    
    @Override
    public char[] requestUserData(final int dataType, final String errMsg) {
        // The sudo password always prompts. The two-argument constructor must be used, or
        // setPwRequested called, because a null pwRequested makes this throw.
        final boolean promptForPassw = dataType == SUDO_PW || pwRequested.contains(dataType);
        
        if (promptForPassw) {
            if (runFromTask) {
                // Reset before posting so a true left from an earlier call does not end the wait
                // at once.
                finished = false;
                Platform.runLater(() -> {
                    pwd = SgKmsGui.promptForPassword(dataType, errMsg);

                    finished = true;
                });
                // Polls every 100 ms with no timeout, so the caller blocks for as long as the
                // prompt stays open; an interrupt ends the wait and returns null.
                while (!finished) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        pwd = null;
                        break;
                    }
                }
                return pwd;
            }
            else {
                return SgKmsGui.promptForPassword(dataType, errMsg);
            }
        }
        else {
            // Recording the type makes the next request for it prompt: if SG_DMK is not listed,
            // the first request returns the chars of tfCurrDMK and the second one asks the user.
            pwRequested.add(dataType);
            // Types without a case, such as SG_OVERWRITE, return null. A case whose field was never
            // set throws, because toCharArray is then called on null.
            switch (dataType) {
                case SG_NEW_SMK:
                    return tfNewSMK.toCharArray();
                case SG_NEW_SMK_AGAIN:
                    return tfRetypedSMK.toCharArray();
                case SG_SMK:
                    return tfCurrSMK.toCharArray();	
                case SG_NEW_DMK:
                    return tfNewDMK.toCharArray();
                case SG_NEW_DMK_AGAIN:
                    return tfRetypedDMK.toCharArray();
                case SG_DMK:
                    return tfCurrDMK.toCharArray();
                case SG_DA_FNAME:
                    return tfDAFname.toCharArray();
                case SG_DA_LNAME:
                    return tfDALname.toCharArray();
                case SG_DA_EMAIL:
                    return tfDAEmail.toCharArray();
                case SG_DA_PHONE:
                    return tfDAPhone.toCharArray();
                case SG_SO_FNAME:
                    return tfSOFname.toCharArray();
                case SG_SO_LNAME:
                    return tfSOLname.toCharArray();
                case SG_SO_EMAIL:
                    return tfSOEmail.toCharArray();
                case SG_SO_PHONE:
                    return tfSOPhone.toCharArray();				
            }   
            return null;
        }
    }

    public String getTfCurrDMK() {
        return tfCurrDMK;
    }

    public void setTfCurrDMK(String tfCurrDMK) {
        this.tfCurrDMK = tfCurrDMK;
    }

    public String getTfNewDMK() {
        return tfNewDMK;
    }

    public void setTfNewDMK(String tfNewDMK) {
        this.tfNewDMK = tfNewDMK;
    }

    public String getTfRetypedDMK() {
        return tfRetypedDMK;
    }

    public void setTfRetypedDMK(String tfRetypedDMK) {
        this.tfRetypedDMK = tfRetypedDMK;
    }

    public String getTfCurrSMK() {
        return tfCurrSMK;
    }

    public void setTfCurrSMK(String tfCurrSMK) {
        this.tfCurrSMK = tfCurrSMK;
    }

    public String getTfNewSMK() {
        return tfNewSMK;
    }

    public void setTfNewSMK(String tfNewSMK) {
        this.tfNewSMK = tfNewSMK;
    }

    public String getTfRetypedSMK() {
        return tfRetypedSMK;
    }

    public void setTfRetypedSMK(String tfRetypedSMK) {
        this.tfRetypedSMK = tfRetypedSMK;
    }

    public List<Integer> getPwRequested() {
        return pwRequested;
    }

    /**
     * The list is kept, not copied, and requestUserData adds to it, so it must accept add and the
     * caller sees the additions.
     */
    public void setPwRequested(List<Integer> pwRequested) {
        this.pwRequested = pwRequested;
    }

    public String getTfDAFname() {
        return tfDAFname;
    }

    public void setTfDAFname(String tfDAFname) {
        this.tfDAFname = tfDAFname;
    }

    public String getTfDALname() {
        return tfDALname;
    }

    public void setTfDALname(String tfDALname) {
        this.tfDALname = tfDALname;
    }

    public String getTfDAEmail() {
        return tfDAEmail;
    }

    public void setTfDAEmail(String tfDAEmail) {
        this.tfDAEmail = tfDAEmail;
    }

    public String getTfDAPhone() {
        return tfDAPhone;
    }

    public void setTfDAPhone(String tfDAPhone) {
        this.tfDAPhone = tfDAPhone;
    }

    public String getTfSOFname() {
        return tfSOFname;
    }

    public void setTfSOFname(String tfSOFname) {
        this.tfSOFname = tfSOFname;
    }

    public String getTfSOLname() {
        return tfSOLname;
    }

    public void setTfSOLname(String tfSOLname) {
        this.tfSOLname = tfSOLname;
    }

    public String getTfSOEmail() {
        return tfSOEmail;
    }

    public void setTfSOEmail(String tfSOEmail) {
        this.tfSOEmail = tfSOEmail;
    }

    public String getTfSOPhone() {
        return tfSOPhone;
    }

    public void setTfSOPhone(String tfSOPhone) {
        this.tfSOPhone = tfSOPhone;
    }
}
