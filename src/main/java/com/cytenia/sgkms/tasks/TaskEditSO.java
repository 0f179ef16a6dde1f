/*
 * Edits the SO contact details through SGAManager on a JavaFX background task, following the same
 * title, message and log pattern as the data administrator edit. It takes no id, because editSO is
 * called with only first name, last name, email and phone. The manager's cache is cleared in the
 * finally block after every attempt.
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

public class TaskEditSO extends Task<Boolean> {

    private static final Logger logger = LogManager.getLogger();
    private String fName;
    private String lName;
    private String email;
    private String phone;

    public TaskEditSO(String fName, String lName, String email, String phone) {
        this.fName = fName;
        this.lName = lName;
        this.email = email;
        this.phone = phone;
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

        // Set before the manager is fetched, so the UI shows progress while editSO runs.
        updateTitle(ResourceManager.getString("info.smk.editing"));

        SGAManager sga = SGAManager.getInstance();

        logger.log(Level.INFO, ResourceManager.getString("log.info.smk.editing"));

        try {
            
            // A true result updates only the title, so a bound message label keeps its value on
            // success. A false result sets both the message and the title.
            if (sga.editSO( fName, lName, email, phone)) {
                updateTitle(ResourceManager.getString("info.smk.edit"));
                logger.log(Level.INFO, ResourceManager.getString("info.smk.edit"));
                return true;
            } else {
                updateMessage(ResourceManager.getString("error.smk.edit"));
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, ResourceManager.getString("error.smk.edit"));
                return false;
            }

        } catch (OperationCancelledException | NoSGAdminException | NullUserInfoListenerException | SGAGeneralException ex) {
            // Exceptions outside this list propagate out of call(), skip these updates and put the
            // task in the FAILED state.
            updateMessage(ex.getMessage());
            updateTitle(ResourceManager.getString("error.operation"));
            logger.log(Level.ERROR, "Fatal ", ex);
        } finally {

            // Also runs before either return in the try block.
            sga.clearCache();
        }

        // Only reached after a caught exception.
        return false;
    }
}
