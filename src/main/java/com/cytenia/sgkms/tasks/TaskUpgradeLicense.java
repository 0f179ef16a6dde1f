/*
 * Asks SGAManager to upgrade the license on a JavaFX worker thread, and reports success or failure
 * through the task title, the task message and the log. A false result or a caught exception
 * becomes an error title and message, and the finally block clears the manager cache.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.LicenseUpgradeException;
import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import javafx.concurrent.Task;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *　This task start the process of upgrading licensing.
 */  
public class TaskUpgradeLicense extends Task<Boolean>{
	private static final Logger logger = LogManager.getLogger();

	@Override
	protected Boolean call() throws Exception {
		updateTitle(ResourceManager.getString("log.info.sgamanager.license-upgrade.called"));
		SGAManager sga = SGAManager.getInstance();
		
		logger.log(Level.INFO, 	ResourceManager.getString("log.info.sgamanager.license-upgrade.called"));
		try {
			if (sga.upgradeLicense()) {
				updateTitle(ResourceManager.getString("log.info.sgamanager.license-upgrade.success"));
				logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.license-upgrade.success"));
			}
			else {
				updateMessage(ResourceManager.getString("log.error.sgamanager.license-upgrade.failed"));
				updateTitle(ResourceManager.getString("error.operation"));
				logger.log(Level.ERROR,ResourceManager.getString("log.error.sgamanager.license-upgrade.failed"));
			}
		} catch (OperationCancelledException | NoSGAdminException | NullUserInfoListenerException | LicenseUpgradeException ex) {
			updateMessage(ex.getMessage());
			updateTitle(ResourceManager.getString("error.operation"));
			logger.log(Level.ERROR, "Fatal ",ex);
		} finally {
			sga.clearCache();
		}
		// TRUE is returned after success, after a false result and after a caught exception, so
		// callers must read the title or message to learn the outcome.
		return Boolean.TRUE;
	}
}
