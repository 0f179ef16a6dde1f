/*
 * Stops a named policy for the given DAId through SGAManager on a JavaFX worker thread, and tries
 * the stop only when isPolicyMounted reports the policy as mounted. It returns true after a
 * successful stop. It returns false when stopPolicy fails, when the policy is not mounted, or when
 * one of the caught exceptions occurs. The task title and message carry the reason, and the
 * finally block clears the manager cache.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.PolicyStopException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.util.List;

import javafx.concurrent.Task;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  This class is in charge of stop the policy and check if the politic is already mounted
 *
 */
	public class TaskStopPolicy extends Task<Boolean>  {
    private List<Integer> pwRequested;
	private static final Logger logger = LogManager.getLogger();
	private String DAId;
	private String policy;
	
	/**
	 * Constructor method to load data and setting fields.
	 * @param pwRequested
	 * @param DAId
	 * @param policy
	 */
    	public TaskStopPolicy (List<Integer> pwRequested,String DAId,String policy) {
    		this.pwRequested = pwRequested;
    		this.DAId = DAId;
    		this.policy = policy;
    	}

    	@Override
    	protected Boolean call() throws Exception {
    		logger.log(Level.INFO, ResourceManager.getString("info.policy.stopping"));
    		updateTitle(ResourceManager.getString("info.policy.stopping"));
    		SGAManager sga = SGAManager.getInstance();
    		try {
    			// When the policy is not mounted, no stop is attempted and only an informational
    			// title is set, with no error message.
    			if (sga.isPolicyMounted(policy)) {
    				if (!sga.stopPolicy(policy,DAId)) {
    					updateMessage(ResourceManager.getString("error.policy.stopping"));
    					updateTitle(ResourceManager.getString("error.operation"));
    					logger.log(Level.ERROR, ResourceManager.getString("error.policy.stopping"));
    					return false;
    				} 
    				updateTitle(ResourceManager.getString("info.policy-stop.success"));						
    				return true;
    			}else {
    				updateTitle(ResourceManager.getString("info.policy.already_stop"));	
    			}
    		} catch (NoSGAdminException |NullUserInfoListenerException |OperationCancelledException 
    				|MaxPwTryiesException |PolicyStopException  ex) {
				logger.log(Level.ERROR,"",ex);
    			updateMessage(ex.getMessage());
    			updateTitle(ResourceManager.getString("error.operation"));
    		} finally {
    			sga.clearCache();
    		}
    		// Reached when the policy was not mounted or a caught exception occurred, so an
    		// already stopped policy yields the same false as a failure.
    		return false;
    	}
    }
