package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.PolicyAddException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.util.List;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds a policy from a config file under the given data administrator and records the creation
 * time on success.
 */
public class PolicyAddTask extends Task<Boolean> {

    private final String configFilePath;
    private List<Integer> pwRequested;
    private static final Logger logger = LogManager.getLogger();
    private String DAId;
    private String policyName;

    /**
     * This form leaves DAId null, and that null is passed straight on to addPolicy.
     */
    public PolicyAddTask(String configFilePath, String policyName) {
        this.configFilePath = configFilePath;
        this.policyName = policyName;
    }

    /**
     *
     * @param configFilePath The file to use for creating a new policy
     * @param pwRequested The password recived from user. The list will be
     * emptied immediately after reading from if for security reasons
     * @param policyName Name used to identify the policy
     * @param DAId Data administrator Id to use
     */
    public PolicyAddTask(String configFilePath, String DAId, List<Integer> pwRequested, String policyName) {
        this.configFilePath = configFilePath;
        this.DAId = DAId;
        this.pwRequested = pwRequested;
        this.policyName = policyName;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            // Clearing comes first, before the add call, so the list is emptied even if addPolicy
            // throws.
            if (pwRequested != null) {
                pwRequested.clear();
            }

            if (!SGAManager.getInstance().addPolicy(configFilePath, DAId)) {
                updateMessage(ResourceManager.getString("error.policy.add"));
                updateValue(Boolean.FALSE);
                return false;
            } else {
                // The key is keyed by policy name; TaskRemovePolicy deletes the same
                // "policy.create_date." key when the policy goes away.
                SGKms.saveProperty("policy.create_date." + policyName, String.valueOf(System.currentTimeMillis()));
                updateValue(Boolean.TRUE);
                return true;
            }

        } catch (NoSGAdminException | NullUserInfoListenerException | PolicyAddException | MaxPwTryiesException | OperationCancelledException ex) {
            updateMessage(ex.getMessage());
            logger.error("", ex);
        } finally {
            // Cleanup runs whether the add succeeded, failed or threw one of the caught
            // exceptions.
            if (SGAManager.getInstance() != null) {
                SGAManager.getInstance().clearCache();
            }
        }
        // Only reached after a caught exception, because both branches above return.
        updateValue(Boolean.FALSE);
        return false;
    }
}
