/*
 * Runs the uninstall through SGAManager on a JavaFX worker thread. On success it queues an
 * information alert on the JavaFX application thread, then quits the application after the user
 * dismisses it, and the task returns TRUE. A false result or a caught exception sets an error
 * title and message and returns FALSE. The finally block clears the manager cache.
 */
package com.cytenia.sgkms.tasks;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAGeneralException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.gui.CustomAlert;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This task application start the process of uninstall
 * 
 */
public class TaskUninstall extends Task<Boolean>{
	private static final Logger logger = LogManager.getLogger();
	
	@Override
	protected Boolean call() throws Exception {
		updateTitle(ResourceManager.getString("log.info.sgamanager.uninstall.called"));
		SGAManager sga = SGAManager.getInstance();
		
		logger.log(Level.INFO, 	ResourceManager.getString("log.info.sgamanager.uninstall.called"));
		try {
			if (sga.uninstall()) {
				updateTitle(ResourceManager.getString("log.info.sgamanager.uninstall.success"));
				logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.uninstall.success"));

				// The alert must be built and shown on the JavaFX application thread, because call
				// runs on a worker thread; showAndWait blocks that thread until the user closes
				// it.
				Platform.runLater(() -> {
					Alert alert = new CustomAlert(Alert.AlertType.INFORMATION,
							ResourceManager.getString("info.alert.uninstall.title"),
							ResourceManager.getString("info.alert.uninstall.header"),"");
					alert.showAndWait();
					// Platform.exit is queued as a separate runnable, so it runs only after the
					// alert callback has returned.
					Platform.runLater(() -> {
						Platform.exit();
					});
				});
				// Returns right after queuing the alert, before it is shown; the finally block
				// still clears the cache first.
				return Boolean.TRUE;
			}
			else {
				updateMessage(ResourceManager.getString("log.error.sgamanager.uninstall.failed"));
				updateTitle(ResourceManager.getString("error.operation"));
				logger.log(Level.ERROR,ResourceManager.getString("log.error.sgamanager.uninstall.failed"));
			}
		} catch (OperationCancelledException | NoSGAdminException | NullUserInfoListenerException | SGAGeneralException ex) {
			updateMessage(ex.getMessage());
			updateTitle(ResourceManager.getString("error.operation"));
			logger.log(Level.ERROR, "Fatal ",ex);
		} finally {
			sga.clearCache();
		}
		return Boolean.FALSE;
	}



}
