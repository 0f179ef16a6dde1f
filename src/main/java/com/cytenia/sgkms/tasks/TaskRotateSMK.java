/*
 * Asks the SGAManager singleton to rotate a key on a JavaFX worker thread, and reports progress
 * and outcome through the task title, the task message and the log. A false result from smkRotate,
 * or any of the four caught exceptions, is turned into an error title and message instead of
 * failing the task. The finally block clears the manager cache and then empties the user data map
 * passed to the constructor.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sga.SMKRotateException;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.util.Map;

import javafx.concurrent.Task;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This  task request to rotate the encryption key  of  the instrucion . 
 * 
 *
 */
public class TaskRotateSMK extends Task<Boolean> {
	private static final Logger logger = LogManager.getLogger();
	/**
	 * The caller's map is stored as is and emptied in the finally block of call, so its contents
	 * are gone once the task has run.
	 */
	private Map<String, String> userData;

	/**
	 * Store the user data introduced on the dialog
	 * @param userData
	 */
	public TaskRotateSMK(Map<String, String> userData) {
		this.userData = userData;
	}

	@Override
	protected Boolean call() throws Exception {
		updateTitle(ResourceManager.getString("info.smk.rotating"));
		SGAManager sga = SGAManager.getInstance();
		logger.log(Level.INFO, ResourceManager.getString("log.info.smk.rotating"));
		try {
			if (sga.smkRotate()) {
				updateTitle(ResourceManager.getString("info.smk.rotate"));
				logger.log(Level.INFO, ResourceManager.getString("info.smk.rotate"));
			}
			else {
				updateMessage(ResourceManager.getString("error.smk.rotate"));
				updateTitle(ResourceManager.getString("error.operation"));
				logger.log(Level.ERROR,ResourceManager.getString("error.smk.rotate"));
			}
		} catch (NoSGAdminException |  NullUserInfoListenerException | SMKRotateException |
				OperationCancelledException ex) {
			updateMessage(ex.getMessage());
			updateTitle(ResourceManager.getString("error.operation"));
			logger.log(Level.ERROR,"Fatal ",ex);
		} finally {
			sga.clearCache();
			userData.clear();
		}

		// TRUE is returned after success, after a false result and after a caught exception alike,
		// so the outcome is known only from the title and message; any other exception fails the
		// task.
		return Boolean.TRUE;
	}
}
