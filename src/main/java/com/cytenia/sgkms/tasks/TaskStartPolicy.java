/*
 * Starts a named policy for the given DAId through SGAManager on a JavaFX worker thread. It first
 * checks that the policy exists and only then calls startPolicy. Each outcome sets the task title
 * and message and returns a Boolean: true when the policy starts, false when startPolicy fails or
 * a caught exception occurs, and null when the policy does not exist. The finally block clears the
 * manager cache on every exit, including the early returns.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.PolicyStartException;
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
 * 
 * This class start the policy by the id introduced.
 * 
 *
 */
public class TaskStartPolicy extends Task<Boolean>  {
	private List<Integer> pwRequested;
	private static final Logger logger = LogManager.getLogger();
	private String DAId;
	private String policy;

	/**
	 * Constructor that loads the element on the dialogs on the fields to start and introduce the password.
	 * @param pwRequested
	 * @param DAId
	 * @param policy
	 */
		public TaskStartPolicy(List<Integer> pwRequested,String DAId,String policy) {
			this.pwRequested = pwRequested;
			this.DAId = DAId;
			this.policy = policy;
		}

		@Override
		protected Boolean call() throws Exception {
			updateTitle(ResourceManager.getString("info.policy.starting"));
			SGAManager sga = SGAManager.getInstance();

			try {
				boolean existPolicy = sga.existPolicy(policy);
				if(!existPolicy) {
					updateMessage(ResourceManager.getString("error.policy.log.not_protected"));
					updateTitle(ResourceManager.getString("error.operation"));
					logger.log(Level.ERROR,ResourceManager.getString("error.policy.log.not_protected"));
					// Null rather than false lets a caller tell a missing policy apart from a
					// failed start; the finally block still clears the cache.
					return null;
					
				}else if (!sga.startPolicy(policy,DAId)) {
					updateMessage(ResourceManager.getString("error.vault.starting"));
					updateTitle(ResourceManager.getString("error.operation"));
					logger.log(Level.ERROR,ResourceManager.getString("error.vault.starting"));
					return false;
				}else {
					updateTitle(ResourceManager.getString("info.policy.log.protection.started.success"));
					return true;
				}
			} catch (NoSGAdminException | NullUserInfoListenerException |
					OperationCancelledException |PolicyStartException |MaxPwTryiesException ex) {
				logger.log(Level.ERROR,"",ex);
				// The exception's own text becomes the task message, in place of a resource
				// string.
				updateMessage(ex.getMessage());
				updateTitle(ResourceManager.getString("error.operation"));
			} finally {
				sga.clearCache();
			}

			// Reached only after a caught exception, because every branch inside the try returns.
			return false;
		}
	}
