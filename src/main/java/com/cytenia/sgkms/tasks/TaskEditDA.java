/*
 * Sends a data administrator's first name, last name, email and phone to editDA on the SGAManager
 * singleton, running as a JavaFX background task. The outcome is reported through the task title,
 * the message and the returned Boolean. The title shows progress before the call, then either
 * success or a generic operation error. Whatever the outcome, the manager's cache is cleared in
 * the finally block.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAGeneralException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import javafx.concurrent.Task;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Updates a data administrator's contact details and reports progress through the task title.
 */
public class TaskEditDA extends Task<Boolean> {

    private static final Logger logger = LogManager.getLogger();
    private String daId;
    private String fName;
    private String lName;
    private String email;
    private String phone;

    /**
     * Stores the target id and the contact values for call(), which passes them to editDA as first
     * name, last name, email, phone.
     */
    public TaskEditDA(String daId, String fName, String lName, String email, String phone, String dmk) {
        this.daId = daId;
        this.fName = fName;
        this.lName = lName;
        this.email = email;
        this.phone = phone;
    }

    public String getDaId() {
        return daId;
    }

    public void setDaId(String daId) {
        this.daId = daId;
    }

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public String getlName() {
        return lName;
    }

    public void setlName(String lName) {
        this.lName = lName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    protected Boolean call() throws Exception {
        // Set before the manager is fetched, so a bound UI shows the editing title while editDA is
        // still running.
        updateTitle(ResourceManager.getString("log.info.da.editing", daId));

        SGAManager sga = SGAManager.getInstance();

        logger.log(Level.INFO, ResourceManager.getString("log.info.da.editing", daId));

        try {

            // A true result only changes the title, while a false result also sets the message.
            // Neither path calls updateValue, so the task value comes only from the returned
            // Boolean once the task succeeds.
            if (sga.editDA(daId, fName, lName, email, phone)) {
                updateTitle(ResourceManager.getString("log.info.sgamanager.da-edit.success", daId));
                logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da-edit.success", daId));
                return true;
            } else {
                updateMessage(ResourceManager.getString("error.da.edit", daId));
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, ResourceManager.getString("error.da.edit", daId));
                return false;
            }

        } catch (OperationCancelledException | NullUserInfoListenerException | NoSGAdminException | SGAGeneralException ex) {
            // Only these four checked exceptions are handled here; any other exception leaves
            // call() and the task ends in the FAILED state.
            updateMessage(ex.getMessage());
            updateTitle(ResourceManager.getString("error.operation"));
            logger.log(Level.ERROR, "Fatal ", ex);
        } finally {
            // Runs on every exit, including the returns inside the try, so the cache is cleared
            // before the Boolean reaches the caller.
            sga.clearCache();
        }

        // Reached only after a caught exception, which becomes a false result.
        return false;
    }

}
