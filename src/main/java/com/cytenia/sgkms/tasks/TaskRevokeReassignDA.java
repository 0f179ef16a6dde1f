/*
 * Revokes one data administrator and reassigns to another in a single SGAManager.revokeReassingDA
 * call on a JavaFX background task. Both ids are passed to every success and failure resource
 * string, so the title and the log name both administrators. Success sets the value and returns
 * true. A false result or a caught exception falls through to a shared false return, and the
 * manager's cache is cleared in every case.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.DARevokeReassingException;
import com.cytenia.sga.NoSGAdminException;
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
 * Revokes one data administrator and hands its work to another in a single call.
 */
public class TaskRevokeReassignDA extends Task<Boolean> {

    private List<Integer> pwRequested;

    private static final Logger logger = LogManager.getLogger();

    private String revokedDAId;
    private String reassignDAId;

    /**
     * The third argument fills reassignDAId; revokedDAId is the one passed first to the manager.
     */
    public TaskRevokeReassignDA(List<Integer> pwRequested, String revokedDAId, String reassingDAId) {
        this.pwRequested = pwRequested;
        this.revokedDAId = revokedDAId;
        this.reassignDAId = reassingDAId;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            // Order matters: the revoked id comes first and the id taking over comes second.
            if (SGAManager.getInstance().revokeReassingDA(revokedDAId, reassignDAId)) {
                updateTitle(ResourceManager.getString("log.info.sgamanager.rev-rea-da.success", revokedDAId, reassignDAId));
                logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.rev-rea-da.success", revokedDAId, reassignDAId));
                updateValue(Boolean.TRUE);
                return true;
            } else {
                // This branch does not return; it ends at the shared false return below, after the
                // cache is cleared.
                updateMessage(ResourceManager.getString("log.error.sgamanager.rev-rea-da.failed", revokedDAId, reassignDAId));
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.rev-rea-da.failed", revokedDAId, reassignDAId));
            }
        } catch (OperationCancelledException | NoSGAdminException | NullUserInfoListenerException | DARevokeReassingException ex) {
            // Only these four checked exceptions are turned into a false result; others propagate
            // and fail the task.
            updateMessage(ex.getMessage());
            updateTitle(ResourceManager.getString("error.operation"));
            logger.log(Level.ERROR, "Fatal ", ex);
        } finally {
            if (SGAManager.getInstance() != null) {
                SGAManager.getInstance().clearCache();
            }
        }
        // Reached from the false branch and from the catch block.
        updateValue(Boolean.FALSE);
        return false;
    }

}
