package com.cytenia.sgkms.tasks;

import com.cytenia.sga.DAAddException;
import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.util.List;

import javafx.concurrent.Task;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the data administrator add on a background thread and reports the outcome both as the
 * task value and as the returned Boolean, so callers can bind to either.
 */
public class DACreateTask extends Task<Boolean> {

    private final String configFilePath;
    private String da_id;
    private List<Integer> pwRequested;
    private static final Logger logger = LogManager.getLogger();

    public DACreateTask(String configFilePath, String da_id) {
        this.configFilePath = configFilePath;
        this.da_id = da_id;
    }

    /**
     *
     * @param configFilePath The file to use for creating a new data
     * administrator
     * @param pwRequested The password recived from user. The list will be
     * emptied immediately after reading from if for security reasons
     * @param da_id ID used for Data administrator
     */
    public DACreateTask(String configFilePath, List<Integer> pwRequested, String da_id) {
        this.configFilePath = configFilePath;
        this.pwRequested = pwRequested;
        this.da_id = da_id;
    }

    public String getDa_id() {
        return da_id;
    }

    public void setDa_id(String da_id) {
        this.da_id = da_id;
    }

    @Override
    protected Boolean call() throws Exception {
        try {
            // Only the four-argument constructor sets this list, so it stays null when the
            // two-argument form was used.
            if (pwRequested != null) {
                pwRequested.clear();
            }

            // The list is already cleared before this call, so the add step works from the config
            // file path alone.
            if (!SGAManager.getInstance().addDA(configFilePath)) {
                updateMessage(ResourceManager.getString("error.da.add"));
                updateValue(Boolean.FALSE);
                return false;
            } else {
                logger.log(Level.INFO, ResourceManager.getString("log.info.sgamanager.da-mk.rotate.success", da_id));
                // The property key is built from the id, so a null id yields the key "dmk.gd_null"
                // rather than failing.
                SGKms.saveProperty("dmk.gd_" + da_id, String.valueOf(System.currentTimeMillis()));
                updateValue(Boolean.TRUE);
                return true;
            }

        } catch (NoSGAdminException | NullUserInfoListenerException | DAAddException | MaxPwTryiesException | OperationCancelledException ex) {
            updateMessage(ex.getMessage());
            logger.error("", ex);
        } finally {
            // The finally block runs on success, on the failure return and on caught exceptions
            // alike, so the cache is cleared on every path.
            if (SGAManager.getInstance() != null) {
                SGAManager.getInstance().clearCache();
            }
        }
        // Only reached after a caught exception, since both branches of the try return directly.
        updateValue(Boolean.FALSE);
        return false;
    }
}
