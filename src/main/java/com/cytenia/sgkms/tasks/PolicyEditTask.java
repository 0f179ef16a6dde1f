package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAGeneralException;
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
 * Edits an existing policy by name, using the given config file and data administrator.
 */
public class PolicyEditTask extends Task<Boolean> {

    private final String configFilePath;
    private List<Integer> pwRequested;
    private static final Logger logger = LogManager.getLogger();
    private String DAId;
    private String policyName;

    /**
     * With this form DAId stays null and pwRequested stays null, so nothing is cleared.
     */
    public PolicyEditTask(String configFilePath, String policyName) {
        this.configFilePath = configFilePath;
        this.policyName = policyName;
    }

    /**
     *
     * @param configFilePath The file to use for editing the policy
     * @param pwRequested The password recived from user. The list will be
     * emptied immediately after reading from if for security reasons
     * @param policyName Name used to identify the policy
     * @param DAId Data administrator Id to use
     */
    public PolicyEditTask(String configFilePath, String DAId, List<Integer> pwRequested, String policyName) {
        this.configFilePath = configFilePath;
        this.DAId = DAId;
        this.pwRequested = pwRequested;
        this.policyName = policyName;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            if (pwRequested != null) {
                pwRequested.clear();
            }

            // The argument order here is name, DA id, path, unlike addPolicy, which takes path
            // first.
            if (!SGAManager.getInstance().editPolicy(policyName, DAId, configFilePath)) {
                updateMessage(ResourceManager.getString("error.policy.edit"));
                updateValue(Boolean.FALSE);
                return false;
            } else {
                // Stored only when absent, so the first successful edit fixes the timestamp and
                // later edits never overwrite it.
                if(SGKms.getProperty("mmk.gd")==null){
                    SGKms.saveProperty("mmk.gd", String.valueOf(System.currentTimeMillis()));
                }                
                updateValue(Boolean.TRUE);
                return true;
            }

        } catch (MaxPwTryiesException | OperationCancelledException | NoSGAdminException | NullUserInfoListenerException | SGAGeneralException ex) {
            updateMessage(ex.getMessage());
            logger.error("", ex);
        } finally {
            // Always runs, including after the early returns in the try block.
            if (SGAManager.getInstance() != null) {
                SGAManager.getInstance().clearCache();
            }
        }
        // Only reached after a caught exception.
        updateValue(Boolean.FALSE);
        return false;
    }
}
