/*
 * Revokes a data administrator by id through SGAManager.revokeDA on a JavaFX background task. The
 * outcome goes to the title, the log and the task value, and is also returned as a Boolean. A
 * false result and a caught exception both end at the shared false return, after the manager's
 * cache is cleared.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAGeneralException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.util.List;

import javafx.concurrent.Task;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Revokes a data administrator by id.
 */
public class TaskRevokeDA extends Task<Boolean> {

    private List<Integer> pwRequested;

    private static final Logger logger = LogManager.getLogger();

    private String DAId;

    public TaskRevokeDA( List<Integer> pwRequested,String DAId) {
        this.pwRequested = pwRequested;
        this.DAId = DAId;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            // Title and value are set before the return, so listeners see success as soon as
            // revokeDA returns true.
            if (SGAManager.getInstance().revokeDA(DAId)) {
                updateTitle(ResourceManager.getString("log.info.sgamanager.revoke-da.success", DAId));
                logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.revoke-da.success", DAId));
                updateValue(Boolean.TRUE);
                return true;
            } else {
                // This branch does not return; execution continues past the try to the shared
                // false return.
                updateMessage(ResourceManager.getString("log.error.sgamanager.revoke-da.succes", DAId));
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.revoke-da.succes", DAId));
            }
        } catch (OperationCancelledException | NoSGAdminException | NullUserInfoListenerException | SGAGeneralException ex) {
            // Exceptions outside this list bypass this block and fail the task.
            updateMessage(ex.getMessage());
            updateTitle(ResourceManager.getString("error.operation"));
            logger.log(Level.ERROR, "Fatal ", ex);
        } finally {
            // Cleanup runs on every path, including the early success return.
            if (SGAManager.getInstance() != null) {
                SGAManager.getInstance().clearCache();
            }
        }
        // Reached from the false branch and from the catch block.
        updateValue(Boolean.FALSE);
        return false;
    }

}
