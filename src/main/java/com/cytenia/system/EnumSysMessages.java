/*
 * Fixed output patterns for ProcessExecutor, each with a regex that a whole output line or a
 * pending prompt must match, plus flags that tell the executor how to react. SYS_ENTER_SUDO_PW is
 * a password prompt; the other constants are plain result codes.
 */
package com.cytenia.system;

public enum EnumSysMessages implements ProcessExecutor.ParseOutput {

    /**
     * Password prompt: it is answered with SUDO_PW data, and repeats of it count as password
     * retries.
     */
    SYS_ENTER_SUDO_PW("^.*\\[sudo\\] password.*$",ProcessExecutor.UserDataListener.SUDO_PW,true),

    ZERO_OUTPUT("0"),
    /**
     * String.matches needs the whole line to match, so "12" matches but "012" and "12 files" do
     * not.
     */
    NON_ZERO_OUTPUT("[1-9][0-9]*"),
    ANY_OUTPUT("^.+$"),
    SERVICE_STARTED("^.*[Mm][Yy][Ss][Qq][Ll].*is started$");

    private final String regex;
    private final boolean saveError;
    private final int associatedData;
    private final boolean resetData;
    private final int customRgxId;

    EnumSysMessages(String regex) {
        this.regex = regex;
        this.saveError = false;
        this.associatedData = 0;
        this.resetData = false;
        this.customRgxId = -1;
    }

    /**
     * Code with no pattern of its own: runCommand uses the entry at this index in its
     * customRegexes list.
     */
    EnumSysMessages(int customRgxId) {
        this.regex = null;
        this.saveError = false;
        this.associatedData = 0;
        this.resetData = false;
        this.customRgxId = customRgxId;
    }

    /**
     * When isAuthError is true, a matching line is kept as the error message for the next prompt
     * instead of ending the run.
     */
    EnumSysMessages(String regex, boolean isAuthError) {
        this.regex = regex;
        this.saveError = isAuthError;
        this.associatedData = 0;
        this.resetData = false;
        this.customRgxId = -1;
    }

    EnumSysMessages(String regex, int associatedData, boolean resetData) {
        this.regex = regex;
        this.saveError = false;
        this.associatedData = associatedData;
        this.resetData = resetData;
        this.customRgxId = -1;
    }

    @Override
    public String regex() {
        return regex;
    }

    @Override
    public boolean saveError() {
        return saveError;
    }

    @Override
    public int associatedData() {
        return associatedData;
    }

    @Override
    public boolean resetData() {
        return resetData;
    }

    @Override
    public int customRgxId() {
        return customRgxId;
    }
}
