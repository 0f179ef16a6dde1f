/*
 * Runs first-time setup from a JavaFX form. setup copies the form's keys into a GuiUserData
 * registered as SGAManager's user info listener. It then starts two daemon threads: TaskSetup,
 * which does the steps and reports through its title and message, and a TaskUpdateProgress that
 * drives the progress bar until TaskSetup succeeds. TaskSetup reads the other fields when it is
 * built, on the FX thread. It checks each step through SGAManager before doing it, so running
 * setup again after a failure resumes at the step that failed. pwRequested is shared by
 * GuiUserData and the step tasks.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sga.EmptyLicenseKeyException;
import com.cytenia.sga.LicenseAddException;
import com.cytenia.sga.LicenseCheckException;
import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sga.SOAddException;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.sgkms.tasks.DACreateTask;
import com.cytenia.sgkms.tasks.PolicyAddTask;
import com.cytenia.sgkms.util.DBUtil;
import com.cytenia.sgkms.util.FileUtil;
import com.cytenia.sgkms.util.TaskUpdateProgress;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;
import com.cytenia.system.ServiceNotFoundException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The setup window: brings the host to what the operator window needs. In order, each step skipped
 * when already done: the licence, the SO, the MySQL DA, the policy that protects MySQL's keyring
 * and MySQL's TDE. The steps run in a background task and stop at the first failure.
 */
public class SGKmsSetupController implements Initializable {

    private static final Logger logger = LogManager.getLogger();
    private static final String KEYRING_POLICY = "spolicy_mysql_keyring";
    private static final String KEYRING_FOLDER = "/var/lib/mysql-keyring";

    @FXML
    private TextField tfLicenseKey;
    @FXML
    private TextField tfSOId;
    @FXML
    private TextField tfSOFname;
    @FXML
    private TextField tfSOLname;
    @FXML
    private TextField tfSOEmail;
    @FXML
    private TextField tfSOPhone;
    @FXML
    private PasswordField tfNewSMK;
    @FXML
    private PasswordField tfRetypedSMK;
    @FXML
    private TextField tfDAFname;
    @FXML
    private TextField tfDALname;
    @FXML
    private TextField tfDAEmail;
    @FXML
    private TextField tfDAPhone;
    @FXML
    private PasswordField tfNewDMK;
    @FXML
    private PasswordField tfRetypedDMK;
    @FXML
    private Pane pnlSetup;
    @FXML
    private Button btnSetup;
    @FXML
    private Hyperlink btnExit;
    @FXML
    private ProgressBar pbProccess;
    @FXML
    private Label lblStatusMsg;
    @FXML
    private Label lbError;

    /**
     * The same list is given to GuiUserData and to the DA and policy tasks, and setup empties it
     * at the start of each run.
     */
    private List<Integer> pwRequested;
    private GuiUserData userData;
    /**
     * Kept as a field so the success handler can cancel it; a new one is made for each run.
     */
    private Task updateProgressTask;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        pwRequested = new ArrayList<>();
        userData = new GuiUserData(true, pwRequested);
    }

    @FXML
    private void close(ActionEvent event) {
        Platform.exit();
    }

    /**
     * The keys of the form answer srvg's prompts; a second prompt of one kind asks the user.
     */
    @FXML
    private void setup(ActionEvent event) {
        // Emptied so that prompts recorded by an earlier run play no part in this one.
        pwRequested.clear();
        userData.setTfNewSMK(tfNewSMK.getText());
        userData.setTfRetypedSMK(tfRetypedSMK.getText());
        // The new SMK also answers as the current SMK, and the new DMK as the current DMK, because
        // keys created by this run are the current ones for the steps after it.
        userData.setTfCurrSMK(tfNewSMK.getText());
        userData.setTfNewDMK(tfNewDMK.getText());
        userData.setTfRetypedDMK(tfRetypedDMK.getText());
        userData.setTfCurrDMK(tfNewDMK.getText());
        SGAManager.getInstance().setUserInfoListener(userData);

        Task<Boolean> setupTask = new TaskSetup();
        setupTask.setOnScheduled(e -> {
            pnlSetup.setDisable(true);
            btnSetup.setDisable(true);
            btnExit.setDisable(true);
            pbProccess.setVisible(true);
        });
        // call catches the listed exceptions and returns false, so those failures end in this
        // handler too, with getValue false.
        setupTask.setOnSucceeded(e -> {
            // Stops the progress task; the bar stays bound to it but is hidden.
            updateProgressTask.cancel();
            pbProccess.setVisible(false);
            btnExit.setDisable(false);
            // After a success the form stays locked: SG-KMS has to be started again.
            if (!setupTask.getValue()) {
                pnlSetup.setDisable(false);
                btnSetup.setDisable(false);
            }
        });
        // Unbinding first lets the labels be bound afresh to this run's task.
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        // lbError shows the task's message, which holds a failure's reason, and lblStatusMsg shows
        // its title, which names the current step.
        lbError.textProperty().bind(setupTask.messageProperty());
        lblStatusMsg.textProperty().bind(setupTask.titleProperty());

        // Both threads are daemons, so they do not keep the JVM running once the application
        // exits.
        Thread th = new Thread(setupTask);
        th.setDaemon(true);
        th.start();
        Thread th2 = new Thread(updateProgressTask);
        th2.setDaemon(true);
        th2.start();
    }

    private class TaskSetup extends Task<Boolean> {

        /**
         * These initialisers run when setup builds the task on the FX thread, so call never reads
         * the controls from its background thread.
         */
        private final String licenseKey = tfLicenseKey.getText().trim();
        private final String soId = tfSOId.getText().trim();
        private final String soFname = tfSOFname.getText().trim();
        private final String soLname = tfSOLname.getText().trim();
        private final String soEmail = tfSOEmail.getText().trim();
        private final String soPhone = tfSOPhone.getText().trim();
        private final String daFname = tfDAFname.getText().trim();
        private final String daLname = tfDALname.getText().trim();
        private final String daEmail = tfDAEmail.getText().trim();
        private final String daPhone = tfDAPhone.getText().trim();

        @Override
        protected Boolean call() throws Exception {
            updateTitle(ResourceManager.getString("info.setup.running"));
            SGAManager sga = SGAManager.getInstance();
            try {
                // Each step first asks SGAManager whether it is already done, which is what lets a
                // rerun skip finished steps.
                if (!sga.isLicensed()) {
                    updateTitle(ResourceManager.getString("info.setup.license"));
                    if (!sga.addLicense(licenseKey)) {
                        return failed("error.setup.license");
                    }
                }
                if (!sga.isSOCreated()) {
                    updateTitle(ResourceManager.getString("info.setup.so"));
                    // The last argument is true here and false for the DA. A null path counts as
                    // failure, as does addSO returning false.
                    String configFile = FileUtil.createAdmConfigFile(soId, soFname, soLname, soEmail, soPhone, true);
                    if (configFile == null || !sga.addSO(configFile)) {
                        return failed("error.setup.so");
                    }
                }
                // The DA is the one named by the keyring policy or, when none is, the result of
                // nextDAId, which is mysql_da1 on a host with no such policy.
                // requireNonNullElseGet calls nextDAId only in that case.
                String da = Objects.requireNonNullElseGet(SGKms.getCurrentDA(), SGKms::nextDAId);
                if (!sga.isMySQLDACreated(da)) {
                    updateTitle(ResourceManager.getString("info.setup.da"));
                    String configFile = FileUtil.createAdmConfigFile(da, daFname, daLname, daEmail, daPhone, false);
                    // DACreateTask has already set its own reason through runStep, so failed gets
                    // null unless the config file could not be made.
                    if (configFile == null || !runStep(new DACreateTask(configFile, pwRequested, da))) {
                        return failed(configFile == null ? "error.da.add" : null);
                    }
                }
                if (!sga.existPolicy(KEYRING_POLICY)) {
                    updateTitle(ResourceManager.getString("info.setup.policy"));
                    String configFile = FileUtil.createPolicyConfigFile(KEYRING_POLICY, KEYRING_FOLDER,
                            DBUtil.getMySQLDaemonName(), sga.isPAMEnabled() ? "sgadmin,mysql" : "", da);
                    if (configFile == null || !runStep(new PolicyAddTask(configFile, da, pwRequested, KEYRING_POLICY))) {
                        return failed(configFile == null ? "error.policy.add" : null);
                    }
                }
                // TDE is enabled on every run, even when every earlier step was skipped, and MySQL
                // is restarted afterwards.
                updateTitle(ResourceManager.getString("info.setup.tde"));
                if (!DBUtil.enableTDE()) {
                    return failed("error.setup.tde");
                }
                DBUtil.restartMySQLService();
                updateTitle(ResourceManager.getString("info.setup.success"));
                logger.log(Level.INFO, ResourceManager.getString("info.setup.success"));
                return true;
            } catch (EmptyLicenseKeyException | LicenseAddException | SOAddException | LicenseCheckException
                    | NoSGAdminException | NullUserInfoListenerException | MaxPwTryiesException
                    | OperationCancelledException | ServiceNotFoundException ex) {
                // The exception's own message becomes the task message shown in lbError.
                logger.log(Level.ERROR, "", ex);
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
                return false;
            } finally {
                // Runs however call ends, so nothing cached by SGAManager during this run carries
                // into the next.
                sga.clearCache();
            }
        }

        /**
         * Runs a step's task on this thread; its message, the reason of a failure, becomes this
         * task's message.
         */
        private boolean runStep(Task<Boolean> step) throws Exception {
            // The listener forwards each new message of the step; Task allows updateMessage from
            // any thread.
            step.messageProperty().addListener((observable, oldValue, newValue) -> updateMessage(newValue));
            // run executes the step on the setup thread and returns when it ends, so get returns
            // at once. If the step threw, get throws ExecutionException, which is not among the
            // exceptions call catches.
            step.run();
            return step.get();
        }

        /**
         * Ends the setup after a failed step. A step run as a task has already given its reason
         * (key null); otherwise the reason is the key's text.
         */
        private boolean failed(String key) {
            updateTitle(ResourceManager.getString("error.operation"));
            if (key != null) {
                updateMessage(ResourceManager.getString(key));
                logger.log(Level.ERROR, ResourceManager.getString(key));
            }
            return false;
        }
    }
}
