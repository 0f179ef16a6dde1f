/*
 * Rotates the key of one data administrator through SGAManager.dmkRotate on a JavaFX background
 * task typed Void. Success or failure shows only in the title, the message and the log, because
 * call() returns null whenever it completes and a caught exception does not fail the task. The
 * finally block clears the manager's cache and empties the supplied userData map, whatever the
 * result.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.DMKRotateException;
import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.util.Map;

import javafx.concurrent.Task;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rotates the key for the given data administrator; it returns nothing, so outcome is visible
 * only through the title and message.
 */
public class TaskRotateDMK extends Task<Void> {

    private static final Logger logger = LogManager.getLogger();
    private String DAId;
    /**
     * The caller's map is emptied in the finally block, so its contents are gone once the task has
     * run.
     */
    private Map<String, String> userData;

    public TaskRotateDMK(String DAId, Map<String, String> userData) {
        this.DAId = DAId;
        this.userData = userData;
    }

    TaskRotateDMK() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDAId() {
        return DAId;
    }

    public void setDAId(String DAId) {
        this.DAId = DAId;
    }

    @Override
    protected Void call() throws Exception {

        // Set before the manager is fetched, so the UI shows progress during the rotation.
        updateTitle(ResourceManager.getString("info.dmk.rotating"));

        SGAManager sga = SGAManager.getInstance();

        logger.log(Level.INFO, ResourceManager.getString("log.info.dmk.rotating", getDAId()));

        try {

            // getDAId() is read at run time, so an id changed through setDAId before the task
            // starts is the one rotated.
            if (sga.dmkRotate(getDAId())) {
                updateTitle(ResourceManager.getString("info.dmk.rotate"));
                logger.log(Level.INFO, ResourceManager.getString("info.dmk.rotate"));

            } else {
                updateMessage(ResourceManager.getString("error.dmk.rotate"));
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, ResourceManager.getString("error.dmk.rotate"));
            }

        } catch (NoSGAdminException | NullUserInfoListenerException | DMKRotateException | OperationCancelledException ex) {
            updateMessage(ex.getMessage());
            updateTitle(ResourceManager.getString("error.operation"));
            logger.log(Level.ERROR, "Fatal ", ex);
        } finally {

            sga.clearCache();
            // Runs on every exit from the try, including failed rotations and exceptions.
            userData.clear();
        }
        // A null result carries no outcome; callers must read the title or the message instead.
        return null;
    }

}
