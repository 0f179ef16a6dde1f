/*
 * Moves a policy from the data administrator rDAId to aDAId through SGAManager.reassignPolicy on a
 * JavaFX background task. On success it writes the current time in milliseconds under mmk.gd, but
 * only if that property is not yet set, so the first successful reassignment fixes the value. The
 * outcome is published through updateValue as well as the returned Boolean. The manager's cache is
 * cleared in the finally block.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAGeneralException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.util.List;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Moves a policy from one data administrator (rDAId) to another (aDAId).
 */
public class TaskPolicyReassign extends Task<Boolean> {

    private List<Integer> pwRequested;

    private static final Logger logger = LogManager.getLogger();

    private String rDAId;
    private String aDAId;
    private String policy;

    public TaskPolicyReassign(String rDAId, String aDAId, String policy) {
        this.rDAId = rDAId;
        this.aDAId = aDAId;
        this.policy = policy;
    }

    public List<Integer> getPwRequested() {
        return pwRequested;
    }

    public void setPwRequested(List<Integer> pwRequested) {
        this.pwRequested = pwRequested;
    }

    public String getrDAId() {
        return rDAId;
    }

    /**
     * call() reads the fields when it runs, so a value changed through a setter before the task
     * starts is the one passed to reassignPolicy.
     */
    public void setrDAId(String rDAId) {
        this.rDAId = rDAId;
    }

    public String getaDAId() {
        return aDAId;
    }

    public void setaDAId(String aDAId) {
        this.aDAId = aDAId;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            // Argument order is the policy, then the source id, then the target id.
            if (!SGAManager.getInstance().reassignPolicy(policy, rDAId, aDAId)) {
                updateMessage(ResourceManager.getString("error.policy.reassign"));
                updateValue(Boolean.FALSE);
                return false;
            } else {
                // Keeps an existing timestamp: only a missing mmk.gd property is filled, and later
                // successes leave the stored value as it is.
                if(SGKms.getProperty("mmk.gd")==null){
                    SGKms.saveProperty("mmk.gd", String.valueOf(System.currentTimeMillis()));
                }
                updateValue(Boolean.TRUE);
                return true;
            }

        } catch (OperationCancelledException | NoSGAdminException | NullUserInfoListenerException | SGAGeneralException ex) {
            // Only these four checked exceptions become a false result; any other exception leaves
            // call() and fails the task.
            updateMessage(ex.getMessage());
            logger.error("", ex);
        } finally {
            // The null check keeps the cleanup itself from throwing inside the finally block.
            if (SGAManager.getInstance() != null) {
                SGAManager.getInstance().clearCache();
            }
        }
        // Reached only after a caught exception.
        updateValue(Boolean.FALSE);
        return false;
    }

}
