/*
 * Removes a policy from a data administrator via SGAManager.removePolicy on a JavaFX background
 * task. On success it updates the title, logs, and deletes the policy's stored creation-date
 * property. On a false result or a caught exception it sets the message and a generic error title,
 * then falls through to a false result. The manager's cache is cleared in every case.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.PolicyRemoveException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.util.List;

import javafx.concurrent.Task;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Removes a policy from a data administrator and deletes its stored creation date.
 */
public class TaskRemovePolicy extends Task<Boolean> {

    private List<Integer> pwRequested;

    private static final Logger logger = LogManager.getLogger();

    private String DAId;
    private String policy;

    public TaskRemovePolicy(List<Integer> pwRequested, String DAId, String policy) {
        this.pwRequested = pwRequested;
        this.DAId = DAId;
        this.policy = policy;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            // Argument order is the policy name, then the administrator id.
            if (SGAManager.getInstance().removePolicy(policy, DAId)) {
                updateTitle(ResourceManager.getString("log.info.sgamanager.rem-pol.success", policy));
                logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.rem-pol.success", policy));
                // The key is the prefix plus the policy name, the same form written when a policy
                // is added; for example, policy P1 gives policy.create_date.P1.
                SGKms.removeProperty("policy.create_date."+policy);
                // No updateValue here; the task value is set from this return once the task
                // succeeds.
                return true;
            } else {
                // This branch does not return, so control leaves the if and reaches the shared
                // false result after the finally block.
                updateMessage(ResourceManager.getString("log.error.sgamanager.rem-pol.success", policy));
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, ResourceManager.getString("log.error.sgamanager.rem-pol.success", policy));
            }
        } catch (NoSGAdminException | NullUserInfoListenerException | OperationCancelledException | PolicyRemoveException ex) {
            updateMessage(ex.getMessage());
            updateTitle(ResourceManager.getString("error.operation"));
            logger.log(Level.ERROR, "Fatal ", ex);
        } finally {
            if (SGAManager.getInstance() != null) {
                SGAManager.getInstance().clearCache();
            }
        }
        // Shared by the false branch and the catch block.
        updateValue(Boolean.FALSE);
        return false;
    }

}
