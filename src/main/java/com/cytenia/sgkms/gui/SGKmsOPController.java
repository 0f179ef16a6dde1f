/*
 * Runs the operator screen of a JavaFX key-management front end. The FXML handlers confirm with
 * the user, collect secrets through dialogs, and then start one background Task per operation
 * against the SGAManager singleton and the SGKms and DBUtil helpers. A second Task animates the
 * progress bar at the same time. Every operation follows the same order: unbind the status labels,
 * build the work task, hook onScheduled and onSucceeded, bind the labels to the task's title and
 * message, and start both threads. onScheduled locks the panels and the menu while work runs;
 * onSucceeded unlocks them, stops the progress task, and re-reads the locker and log-policy state
 * to refresh captions and icons. Secrets reach SGAManager through OPUserData, which answers first
 * from the userData map and otherwise prompts on the FX thread while the worker polls the shared
 * finished flag.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sga.DAAddException;
import com.cytenia.sga.DARevokeReassingException;
import com.cytenia.sga.DMKRotateException;
import com.cytenia.sga.LicenseCheckException;
import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.PolicyAddException;
import com.cytenia.sga.PolicyGetException;
import com.cytenia.sga.PolicyPutException;
import com.cytenia.sga.PolicyRemoveException;
import com.cytenia.sga.PolicyStartException;
import com.cytenia.sga.PolicyStatusException;
import com.cytenia.sga.PolicyStopException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sga.SMKRotateException;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.sgkms.util.DBUtil;
import com.cytenia.sgkms.util.FileUtil;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;
import com.cytenia.system.ServiceNotFoundException;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SGKmsOPController implements Initializable {

    /**
     * Never enabled or disabled directly. initialize binds its disabled state to the opposite of
     * btnCloseLocker's.
     */
    @FXML
    private Button btnOpenLocker;
    /**
     * The only locker control whose disabled state is set by hand, in updateControls.
     * btnOpenLocker, miStoreKey and miGetKey all follow it through the bindings made in
     * initialize.
     */
    @FXML
    private Button btnCloseLocker;
    @FXML
    private Button btnRotateDBKey;
    /**
     * Bound to the running task's title while an operation runs. Handlers that stop before
     * starting a task unbind it first and then set the text directly.
     */
    @FXML
    private Label lblStatusMsg;
    /**
     * Shown only between onScheduled and onSucceeded. Each operation rebinds its progress to the
     * newest TaskUpdateProgress.
     */
    @FXML
    private ProgressBar pbProccess;
    /**
     * Bound to the running task's message, so updateMessage calls made on a worker thread show up
     * here. Tasks use it for error and warning text.
     */
    @FXML
    private Label lbError;
    /**
     * Holds the vault status text written by updateControls. updateLockerStatus empties it when
     * the status query fails.
     */
    @FXML
    private Label lbStatus;
    @FXML
    private MenuBar menuBar;
    /**
     * Enabled exactly when btnCloseLocker is enabled, through a binding in initialize.
     */
    @FXML
    private MenuItem miStoreKey;
    @FXML
    private MenuItem miProtectLog;
    @FXML
    private MenuItem miUnprotectLog;
    /**
     * initialize selects its second tab, index 1, at start-up.
     */
    @FXML
    private TabPane tabPaneButtons;
    /**
     * Its disabled state follows pnlMySQL, so it is locked whenever a task runs.
     */
    @FXML
    private Pane pnlSGKms;
    @FXML
    private Button btnRotateDMK;
    @FXML
    private Button btnRotateSMK;
    @FXML
    private Button btnRevokeDA;
    @FXML
    private Button btnViewLog;
    /**
     * Acts as the master switch for the busy state. onScheduled disables it, and both pnlSGKms and
     * btnExit follow it through bindings.
     */
    @FXML
    private Pane pnlMySQL;
    /**
     * Its caption doubles as state: toggleLogProtection compares it with the localized unprotect
     * caption to choose the action. The FXML must give it a tooltip, because
     * updateProtectLogControls writes the tooltip text without a null check.
     */
    @FXML
    private Button btnProtectLogs;
    /**
     * Enabled exactly when btnOpenLocker is enabled, which means only while btnCloseLocker is
     * disabled.
     */
    @FXML
    private MenuItem miGetKey;
    @FXML
    private Button btnCompliance;
    @FXML
    private Button btnRestartTDE;
    /**
     * Its text is both caption and state. startSgKmsProtection starts protection when the text
     * equals the start caption and stops it otherwise. btnStartMMKProtection's disabled state is
     * bound to this item's.
     */
    @FXML
    private MenuItem miStartSgKmsProt;
    /**
     * Its text is both caption and state for startLogProtection. btnStartLogsProtection's disabled
     * state is bound to this item's.
     */
    @FXML
    private MenuItem miStartLogProt;
    /**
     * Disabled together with pnlMySQL, so the exit link cannot be used while a task runs.
     */
    @FXML
    private Hyperlink btnExit;
    @FXML
    private Button btnStartMMKProtection;
    @FXML
    private Button btnStartLogsProtection;

    /**
     * Holds the most recently created progress task. onSucceeded cancels whatever this field holds
     * when it fires, so each handler must assign it before starting the work task.
     */
    private Task updateProgressTask;
    private static final Logger logger = LogManager.getLogger();
    /**
     * The last secret handed to SGAManager, or read from a prompt. promptForPassword on the FX
     * thread and OPUserData on a worker thread both write to it.
     */
    private char[] pwd;
    /**
     * Handshake flag between a worker waiting in OPUserData and promptForPassword on the FX
     * thread. It is volatile so that the worker's polling loop sees the write made by the other
     * thread.
     */
    private volatile boolean finished;
    /**
     * Dialog answers keyed by field name, such as mk, new-mk, new-mk-again or fname. The rotate
     * and revoke handlers replace the map; OPUserData removes keys as it uses them; the DMK, SMK
     * and revoke tasks clear it in their finally blocks.
     */
    private Map<String, String> userData;
    private SgKmsGui sgKmsGui;
    private Stage primaryStage;

    /**
     * Each menu image is built once and swapped in with setGraphic. The two log images are only
     * ever set on miStartLogProt and the two keyring images on miStartSgKmsProt, so no ImageView
     * ever has two parents. The resources are loaded from the classpath root.
     */
    final ImageView stopLogProtImg = new ImageView(
            new Image(this.getClass().getResourceAsStream("/images/stop-protection-logs-menu.png")));
    final ImageView startLogProtImg = new ImageView(
            new Image(this.getClass().getResourceAsStream("/images/start-protection-logs-menu.png")));
    final ImageView stopMMKProtImg = new ImageView(
            new Image(this.getClass().getResourceAsStream("/images/stop-protection-mmk-menu.png")));

    final ImageView startMMKProtImg = new ImageView(
            new Image(this.getClass().getResourceAsStream("/images/start-protection-mmk-menu.png")));

    /**
     * Task callbacks run on the FX application thread, so touching controls here is allowed. Every
     * task catches its listed exceptions and reports them through its title and message instead of
     * throwing, so these tasks normally end as succeeded and this handler runs even after a failed
     * operation.
     */
    private final EventHandler<Event> onSucceeded = (Event event) -> {
        pnlMySQL.setDisable(false);
        pbProccess.setVisible(false);
        menuBar.setDisable(false);
        // Stops the spinner task. Task.cancel interrupts its sleeping thread, and the isCancelled
        // check in the loop then breaks out without waiting for the rest of the 500 ms nap.
        updateProgressTask.cancel();
        // Re-reads the locker and log-policy state, because the finished operation may have
        // changed it. All button captions and icons are refreshed from that state.
        updateLockerStatus();
    };

    /**
     * Enters the busy state when the work task is scheduled. Disabling pnlMySQL also disables
     * pnlSGKms and btnExit through the bindings made in initialize.
     */
    private final EventHandler<Event> onScheduled = (Event event) -> {
        pnlMySQL.setDisable(true);
        pbProccess.setVisible(true);
        menuBar.setDisable(true);
    };

    /**
     * Runs once after FXML injection. It registers the user-data listener, paints the current
     * state, and then wires the bindings that keep related controls in step.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        userData = new HashMap<>();
        // Registered before the first status query. Status calls can raise
        // NullUserInfoListenerException, and they need a listener to obtain secrets.
        SGAManager.getInstance().setUserInfoListener(new OPUserData());
        // Must run before the bindings below. It sets btnCloseLocker's disabled state by hand, and
        // that control must not be bound itself.
        updateLockerStatus();
        // From here on, only btnCloseLocker and the two start/stop menu items are set by hand;
        // every bound control mirrors one of them or pnlMySQL. Calling setDisable on a bound
        // control would throw.
        miStoreKey.disableProperty().bind(btnCloseLocker.disableProperty());
        pnlSGKms.disableProperty().bind(pnlMySQL.disableProperty());
        tabPaneButtons.getSelectionModel().select(1);
        // Binding to the negation keeps exactly one of the open and close buttons enabled at any
        // time.
        btnOpenLocker.disableProperty().bind(btnCloseLocker.disableProperty().not());
        miGetKey.disableProperty().bind(btnOpenLocker.disableProperty());
        btnExit.disableProperty().bind(pnlMySQL.disableProperty());
        // Each start/stop button follows its menu item, so updateProtectLogControls and
        // updateControls only need to enable or disable the menu items.
        btnStartLogsProtection.disableProperty().bind(miStartLogProt.disableProperty());
        btnStartMMKProtection.disableProperty().bind(miStartSgKmsProt.disableProperty());
    }

    public void setSgKmsGui(SgKmsGui sgKmsGui) {
        this.sgKmsGui = sgKmsGui;
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    /**
     * Refreshes both the log-protection controls and the vault controls from the live state. It is
     * called at start-up and after every task. On a listed exception the status label is emptied
     * and the controls keep their previous state.
     */
    private void updateLockerStatus() {
        logger.log(Level.DEBUG, "updating the messages");
        try {
            int status = SGKms.lockerStatus();
            // The log-policy controls are refreshed before the vault controls. If the existPolicy
            // call throws, the vault controls are left unchanged.
            updateProtectLogControls(SGAManager.getInstance().existPolicy("spolicy_mysql_log"));
            updateControls(status);
        } catch (NullUserInfoListenerException | MaxPwTryiesException | NoSGAdminException | OperationCancelledException e) {
            lbStatus.setText("");
        }
    }

    /**
     * Swaps one CSS style class for another without creating duplicates, so repeated calls are
     * harmless. For example, ["button", "protect-log-icon"] becomes ["button",
     * "unprotect-log-icon"], and a second identical call changes nothing. If oldStyle is absent,
     * newStyle is still added.
     */
    private void changeControlStyle(Control control, String oldStyle, String newStyle) {
        if (control.getStyleClass().contains(oldStyle)) {
            control.getStyleClass().remove(oldStyle);
        }
        if (!control.getStyleClass().contains(newStyle)) {
            control.getStyleClass().add(newStyle);
        }
    }

    /**
     * Sets captions, icons and enabled states to match whether the log policy exists. When it
     * exists, the isPolicyMounted result decides whether the start/stop item offers start or stop.
     * When it does not exist, the start/stop item is disabled and reset to its start caption.
     */
    private void updateProtectLogControls(boolean logProtected) {
        miProtectLog.setDisable(logProtected);
        miUnprotectLog.setDisable(!logProtected);
        // Enabled in both branches, because the same button either protects or unprotects
        // depending on its caption.
        btnProtectLogs.setDisable(false);
        if (logProtected) {
            changeControlStyle(btnProtectLogs, "protect-log-icon", "unprotect-log-icon");
            btnProtectLogs.setText(ResourceManager.getString("button.mysql-log.unprotect.caption"));
            btnProtectLogs.getTooltip().setText(ResourceManager.getString("button.mysql-log.unprotect.tooltip"));
            // Any exception from isPolicyMounted leaves this false. The controls then offer to
            // start protection rather than stop it.
            boolean isMounted = false;
            try {
                isMounted = SGAManager.getInstance().isPolicyMounted("spolicy_mysql_log");
            } catch (Exception ex) {
            }
            if (!isMounted) {
                changeControlStyle(btnStartLogsProtection, "stop-protection-logs-icon", "start-protection-logs-icon");
                btnStartLogsProtection.setText(ResourceManager.getString("button.start-protection-logs.label"));
                miStartLogProt.setGraphic(startLogProtImg);
                miStartLogProt.setText(ResourceManager.getString("menu.mysql.log.protection.start.caption"));
            } else {
                changeControlStyle(btnStartLogsProtection, "start-protection-logs-icon", "stop-protection-logs-icon");
                btnStartLogsProtection.setText(ResourceManager.getString("button.stop-protection-logs.label"));
                miStartLogProt.setGraphic(stopLogProtImg);
                miStartLogProt.setText(ResourceManager.getString("menu.mysql.log.protection.stop.caption"));
            }
            // Enabled only while the policy exists. In the other branch the item, and through the
            // binding its button, stays disabled.
            miStartLogProt.setDisable(false);
        } else {
            changeControlStyle(btnProtectLogs, "unprotect-log-icon", "protect-log-icon");
            btnProtectLogs.setText(ResourceManager.getString("button.mysql-log.protect.caption"));
            btnProtectLogs.getTooltip().setText(ResourceManager.getString("button.mysql-log.protect.tooltip"));
            miStartLogProt.setGraphic(startLogProtImg);
            miStartLogProt.setText(ResourceManager.getString("menu.mysql.log.protection.start.caption"));
            miStartLogProt.setDisable(true);
            changeControlStyle(btnStartLogsProtection, "stop-protection-logs-icon", "start-protection-logs-icon");
            btnStartLogsProtection.setText(ResourceManager.getString("button.start-protection-logs.label"));
        }
    }

    /**
     * Maps the locker status to controls. For status 0 the closed text is shown, btnCloseLocker is
     * disabled and the start/stop item is disabled. For status 1 the opened text is shown, closing
     * is enabled and stop is offered. For status 2 the stopped text is shown and start is offered.
     * For example, status 2 sets miStartSgKmsProt's text to the start caption, which makes
     * startSgKmsProtection run TaskStartSgKms.
     */
    private void updateControls(int status) {
        switch (status) {
            case 0:
                btnCloseLocker.setDisable(true);
                lbStatus.setText(ResourceManager.getString("info.vault.status.closed"));
                miStartSgKmsProt.setGraphic(stopMMKProtImg);
                // With a closed vault the item shows the stop caption but stays disabled, so
                // neither start nor stop can be picked.
                miStartSgKmsProt.setDisable(true);
                miStartSgKmsProt.setText(ResourceManager.getString("menu.sg-kms.stop.caption"));
                logger.debug("Setting stop mmk button");
                changeControlStyle(btnStartMMKProtection, "start-protection-mmk-icon", "stop-protection-mmk-icon");
                btnStartMMKProtection.setText(ResourceManager.getString("button.stop-protection-mmk.label"));
                break;
            case 1:
                btnCloseLocker.setDisable(false);
                lbStatus.setText(ResourceManager.getString("info.vault.status.opened"));
                miStartSgKmsProt.setGraphic(stopMMKProtImg);
                miStartSgKmsProt.setDisable(false);
                miStartSgKmsProt.setText(ResourceManager.getString("menu.sg-kms.stop.caption"));
                logger.debug("Setting stop mmk button");
                changeControlStyle(btnStartMMKProtection, "start-protection-mmk-icon", "stop-protection-mmk-icon");
                btnStartMMKProtection.setText(ResourceManager.getString("button.stop-protection-mmk.label"));
                break;
            case 2:
                btnCloseLocker.setDisable(false);
                lbStatus.setText(ResourceManager.getString("info.vault.status.stopped"));
                miStartSgKmsProt.setGraphic(startMMKProtImg);
                miStartSgKmsProt.setDisable(false);
                miStartSgKmsProt.setText(ResourceManager.getString("menu.sg-kms.start.caption"));
                logger.debug("Setting start mmk button");
                changeControlStyle(btnStartMMKProtection, "stop-protection-mmk-icon", "start-protection-mmk-icon");
                btnStartMMKProtection.setText(ResourceManager.getString("button.start-protection-mmk.label"));
                break;
            // Any other status value leaves every control exactly as it was.
            default:
                break;
        }
    }

    /**
     * Starts TaskOpenLocker with the shared busy-state callbacks and a fresh progress task. The
     * other task-based handlers repeat this wiring.
     */
    @FXML
    private void openLocker(ActionEvent event) {
        Task openLockerTask = new TaskOpenLocker();
        openLockerTask.setOnScheduled(onScheduled);
        openLockerTask.setOnSucceeded(onSucceeded);
        // Drops the bindings to the previous task's title and message. Those labels can then be
        // rebound, or set directly, because setting a bound JavaFX property throws.
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        updateProgressTask = new TaskUpdateProgress();
        // Only the progress bar follows the spinner task; the labels follow the work task.
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(openLockerTask.messageProperty());
        lblStatusMsg.textProperty().bind(openLockerTask.titleProperty());
        startTasks(openLockerTask, updateProgressTask);
    }

    @FXML
    private void closeLocker(ActionEvent event) {
        Task closeLockerTask = new TaskCloseLocker();
        closeLockerTask.setOnScheduled(onScheduled);
        closeLockerTask.setOnSucceeded(onSucceeded);
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(closeLockerTask.messageProperty());
        lblStatusMsg.textProperty().bind(closeLockerTask.titleProperty());
        startTasks(closeLockerTask, updateProgressTask);
    }

    /**
     * Asks for confirmation, then for connection details, and stores the details in the static
     * DBUtil.dbConfig before starting TaskRotateDBKey. Cancelling either dialog ends the handler
     * with the cancelled message and starts no task.
     */
    @FXML
    private void rotateDbKey(ActionEvent event) {
        Alert alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL,
                ResourceManager.getString("info.alert.mysql.restart.confirm.title"),
                ResourceManager.getString("info.alert.mysql.restart.confirm.header"),
                ResourceManager.getString("info.alert.mysql.restart.confirm.message"));
        Optional<ButtonType> confirmation = alert.showAndWait();
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        // Any answer other than YES, including NO and CANCEL, aborts the operation.
        if (confirmation.get() != CustomAlert.YES) {
            lbError.setText(ResourceManager.getString("error.operation.cancelled"));
            lblStatusMsg.setText(ResourceManager.getString("error.operation"));
            return;
        }
        // This text is visible only while the connection dialog is open. It is replaced once the
        // labels are bound to the task.
        lblStatusMsg.setText(ResourceManager.getString("info.mysql.rotating"));
        lbError.setText("");
        MySQLConnectionDialog dialog = new MySQLConnectionDialog(
                ResourceManager.getString("info.dialog.mysql.title"),
                ResourceManager.getString("info.dialog.mysql.header"));
        Optional<Map<String, String>> result = dialog.showAndWait();
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        if (!result.isPresent()) {
            lbError.setText(ResourceManager.getString("error.operation.cancelled"));
            lblStatusMsg.setText(ResourceManager.getString("error.operation"));
            return;
        }
        Map<String, String> m = result.get();
        // The static config is created on first use and reused on later rotations. Only the port,
        // user and password are overwritten here.
        if (DBUtil.dbConfig == null) {
            DBUtil.dbConfig = new DBUtil.DBConfig();
        }
        // Reads the dialog's port, username and password entries. The password is stored as a char
        // array.
        DBUtil.dbConfig.setPort(m.get("port"));
        DBUtil.dbConfig.setUser(m.get("username"));
        DBUtil.dbConfig.setPassword(m.get("password").toCharArray());
        Task rotateDBKey = new TaskRotateDBKey();
        rotateDBKey.setOnScheduled(onScheduled);
        rotateDBKey.setOnSucceeded(onSucceeded);
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(rotateDBKey.messageProperty());
        lblStatusMsg.textProperty().bind(rotateDBKey.titleProperty());
        startTasks(rotateDBKey, updateProgressTask);
    }

    /**
     * Runs the work task and the spinner on two separate threads. The spinner keeps going until
     * onSucceeded cancels it.
     */
    private void startTasks(Task sgaTask, Task updateProgressTask) {
        Thread th = new Thread(sgaTask);
        // Daemon threads do not keep the JVM alive once Platform.exit has closed the FX toolkit.
        th.setDaemon(true);
        th.start();
        Thread th2 = new Thread(updateProgressTask);
        th2.setDaemon(true);
        th2.start();
    }

    /**
     * Ends the FX application at once. Any running daemon task thread does not hold the process
     * open.
     */
    @FXML
    private void close(ActionEvent event) {
        Platform.exit();
    }

    /**
     * Collects the current and new DA master key in a dialog and stores the answers in userData.
     * OPUserData can then hand them to SGAManager during dmkRotate without prompting again.
     */
    @FXML
    private void rotateDMK(ActionEvent event) {
        ChangeMKDialog changeMK = new ChangeMKDialog(
                ResourceManager.getString("info.dialog.dmk.title"),
                ResourceManager.getString("info.dialog.dmk.header"), ChangeMKDialog.DA_MASTER_KEY);
        Optional<Map<String, String>> result = changeMK.showAndWait();
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        if (!result.isPresent()) {
            lbError.setText(ResourceManager.getString("error.operation.cancelled"));
            lblStatusMsg.setText(ResourceManager.getString("error.operation"));
            return;
        }
        Task rotateDMKTask = new TaskRotateDMK();
        // Assigned before startTasks, so the map is in place by the time the worker's dmkRotate
        // asks for data.
        userData = result.get();
        rotateDMKTask.setOnScheduled(onScheduled);
        rotateDMKTask.setOnSucceeded(onSucceeded);
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(rotateDMKTask.messageProperty());
        lblStatusMsg.textProperty().bind(rotateDMKTask.titleProperty());
        startTasks(rotateDMKTask, updateProgressTask);
    }

    /**
     * Same flow as rotateDMK, but for the SO master key. The dialog is built with SO_MASTER_KEY
     * and the task calls smkRotate.
     */
    @FXML
    private void rotateSMK(ActionEvent event) {
        ChangeMKDialog changeMK = new ChangeMKDialog(ResourceManager.getString("info.dialog.smk.title"),
                ResourceManager.getString("info.dialog.smk.header"), ChangeMKDialog.SO_MASTER_KEY);
        Optional<Map<String, String>> result = changeMK.showAndWait();
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        if (!result.isPresent()) {
            lbError.setText(ResourceManager.getString("error.operation.cancelled"));
            lblStatusMsg.setText(ResourceManager.getString("error.operation"));
            return;
        }
        Task rotateSMKTask = new TaskRotateSMK();
        userData = result.get();
        rotateSMKTask.setOnScheduled(onScheduled);
        rotateSMKTask.setOnSucceeded(onSucceeded);
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(rotateSMKTask.messageProperty());
        lblStatusMsg.textProperty().bind(rotateSMKTask.titleProperty());
        startTasks(rotateSMKTask, updateProgressTask);
    }

    /**
     * Revokes the current DA and reassigns its role to the id from SGKms.nextDAId. When that DA
     * does not exist yet, a dialog collects its details for TaskRevokeDA to create it.
     */
    @FXML
    private void revokeDA(ActionEvent event) {
        String revokeDA = SGKms.getCurrentDA();
        String reassingDA = SGKms.nextDAId();
        SGAManager sga = SGAManager.getInstance();
        logger.log(Level.INFO, ResourceManager.getString("log.info.da.revoking"));
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        // When the target DA already exists no dialog is shown, and userData keeps whatever it
        // holds at this moment.
        if (!sga.isMySQLDACreated(reassingDA)) {
            RevokeDADialog dlg = new RevokeDADialog(
                    ResourceManager.getString("info.dialog.revokeDA.title"),
                    ResourceManager.getString("info.dialog.revokeDA.header"));
            Optional<Map<String, String>> result = dlg.showAndWait();
            if (!result.isPresent()) {
                lbError.setText(ResourceManager.getString("error.operation.cancelled"));
                lblStatusMsg.setText(ResourceManager.getString("error.operation"));
                return;
            }
            userData = result.get();
        }
        Task revokeDATask = new TaskRevokeDA(revokeDA, reassingDA);
        revokeDATask.setOnScheduled(onScheduled);
        revokeDATask.setOnSucceeded(onSucceeded);
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(revokeDATask.messageProperty());
        lblStatusMsg.textProperty().bind(revokeDATask.titleProperty());
        startTasks(revokeDATask, updateProgressTask);
    }

    /**
     * Opens the log viewer modally on the FX thread. No task is started and no control is
     * disabled.
     */
    @FXML
    private void viewLog(ActionEvent event) {
        LogViewerDialog logViewer = new LogViewerDialog();
        logViewer.showAndWait();
    }

    /**
     * Starts TaskUnprotectKey without any confirmation. On success that task shows an alert and
     * then exits the application.
     */
    @FXML
    private void unprotectKey(ActionEvent event) {
        Task unprotectKeyTask = new TaskUnprotectKey();
        unprotectKeyTask.setOnScheduled(onScheduled);
        unprotectKeyTask.setOnSucceeded(onSucceeded);
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(unprotectKeyTask.messageProperty());
        lblStatusMsg.textProperty().bind(unprotectKeyTask.titleProperty());
        startTasks(unprotectKeyTask, updateProgressTask);
    }

    /**
     * Only delegates to updateLockerStatus and ignores the event.
     */
    private void lockerStatus(ActionEvent event) {
        updateLockerStatus();
    }

    /**
     * Confirms with the user and then runs TaskProtectLog. Answering anything but YES leaves the
     * cancelled text in the labels and starts no task.
     */
    @FXML
    private void protectMySQLLog(ActionEvent event) {
        Alert alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL,
                ResourceManager.getString("info.alert.mysql.restart.confirm.title"),
                ResourceManager.getString("info.alert.mysql.restart.confirm.header"),
                ResourceManager.getString("info.alert.mysql.restart.confirm.message"));
        Optional<ButtonType> confirmation = alert.showAndWait();
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        if (confirmation.get() != CustomAlert.YES) {
            lbError.setText(ResourceManager.getString("error.operation.cancelled"));
            lblStatusMsg.setText(ResourceManager.getString("error.operation"));
            return;
        }
        Task protectLogTask = new TaskProtectLog();
        protectLogTask.setOnScheduled(onScheduled);
        protectLogTask.setOnSucceeded(onSucceeded);
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(protectLogTask.messageProperty());
        lblStatusMsg.textProperty().bind(protectLogTask.titleProperty());
        startTasks(protectLogTask, updateProgressTask);
    }

    /**
     * Confirms with the user and then runs TaskUnprotectLog, using the same confirmation dialog as
     * protectMySQLLog.
     */
    @FXML
    private void unprotectMySQLLog(ActionEvent event) {
        Alert alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL,
                ResourceManager.getString("info.alert.mysql.restart.confirm.title"),
                ResourceManager.getString("info.alert.mysql.restart.confirm.header"),
                ResourceManager.getString("info.alert.mysql.restart.confirm.message"));
        Optional<ButtonType> confirmation = alert.showAndWait();
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        if (confirmation.get() != CustomAlert.YES) {
            lbError.setText(ResourceManager.getString("error.operation.cancelled"));
            lblStatusMsg.setText(ResourceManager.getString("error.operation"));
            return;
        }
        Task unprotectLogTask = new TaskUnprotectLog();
        unprotectLogTask.setOnScheduled(onScheduled);
        unprotectLogTask.setOnSucceeded(onSucceeded);
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(unprotectLogTask.messageProperty());
        lblStatusMsg.textProperty().bind(unprotectLogTask.titleProperty());
        startTasks(unprotectLogTask, updateProgressTask);
    }

    /**
     * Shows the compliance report directly on the FX thread, with no background task and without
     * entering the busy state. Any user data asked for meanwhile is answered through the FX-thread
     * branch of OPUserData.
     */
    @FXML
    private void showCompliance(ActionEvent ae) {
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        lbError.setText("");
        lblStatusMsg.setText("");
        try {
            ComplianceReportDialog report = new ComplianceReportDialog();
            report.showAndWait();
        } catch (IOException ex) {
            // The IOException's message is used as a resource key for the localized error text.
            lbError.setText(ResourceManager.getString(ex.getMessage()));
            lblStatusMsg.setText(ResourceManager.getString("error.operation"));
            logger.log(Level.ERROR, "", ex);
        }
    }

    /**
     * Confirms with the user and then runs TaskRestartTDE.
     */
    @FXML
    private void restartMySQLTDE(ActionEvent ae) {
        Alert alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL,
                ResourceManager.getString("info.alert.mysql.restart.confirm.title"),
                ResourceManager.getString("info.alert.mysql.restart.confirm.header"),
                ResourceManager.getString("info.alert.mysql.restart.confirm.message"));
        Optional<ButtonType> confirmation = alert.showAndWait();
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        if (confirmation.get() != CustomAlert.YES) {
            lbError.setText(ResourceManager.getString("error.operation.cancelled"));
            lblStatusMsg.setText(ResourceManager.getString("error.operation"));
            return;
        }
        Task restartTDE = new TaskRestartTDE();
        restartTDE.setOnScheduled(onScheduled);
        restartTDE.setOnSucceeded(onSucceeded);
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(restartTDE.messageProperty());
        lblStatusMsg.textProperty().bind(restartTDE.titleProperty());
        startTasks(restartTDE, updateProgressTask);
    }

    /**
     * Picks the action from the button's current caption. If the caption is the unprotect caption,
     * unprotection runs; any other caption leads to protection. The caption is kept in step by
     * updateProtectLogControls.
     */
    @FXML
    private void toggleLogProtection(ActionEvent ae) {
        if (btnProtectLogs.getText().equals(ResourceManager.getString("button.mysql-log.unprotect.caption"))) {
            unprotectMySQLLog(ae);
        } else {
            protectMySQLLog(ae);
        }
    }

    /**
     * Chooses between start and stop by comparing the menu item's text with the localized start
     * caption. Only the start path asks for confirmation; stopping runs straight away.
     */
    @FXML
    private void startSgKmsProtection(ActionEvent ae) {
        boolean startProt = miStartSgKmsProt.getText().equals(ResourceManager.getString("menu.sg-kms.start.caption"));
        if (startProt) {
            Alert alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL,
                    ResourceManager.getString("info.alert.mysql.restart.confirm.title"),
                    ResourceManager.getString("info.alert.mysql.restart.confirm.header"),
                    ResourceManager.getString("info.alert.mysql.restart.confirm.message"));
            Optional<ButtonType> confirmation = alert.showAndWait();
            lbError.textProperty().unbind();
            lblStatusMsg.textProperty().unbind();
            if (confirmation.get() != CustomAlert.YES) {
                lbError.setText(ResourceManager.getString("error.operation.cancelled"));
                lblStatusMsg.setText(ResourceManager.getString("error.operation"));
                return;
            }
        }
        Task sgKMSProt;
        if (startProt) {
            sgKMSProt = new TaskStartSgKms();
        } else {
            sgKMSProt = new TaskStopSgKms();
        }
        sgKMSProt.setOnScheduled(onScheduled);
        sgKMSProt.setOnSucceeded(onSucceeded);
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(sgKMSProt.messageProperty());
        lblStatusMsg.textProperty().bind(sgKMSProt.titleProperty());
        startTasks(sgKMSProt, updateProgressTask);
    }

    /**
     * Chooses between start and stop from the menu item's text, as startSgKmsProtection does.
     * Unlike that handler, both paths confirm, each with its own alert texts.
     */
    @FXML
    private void startLogProtection(ActionEvent ae) {
        boolean startProtection = miStartLogProt.getText().
                equals(ResourceManager.getString("menu.mysql.log.protection.start.caption"));
        Alert alert;
        if (startProtection) {
            alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL,
                    ResourceManager.getString("info.alert.mysql.restart.confirm.title"),
                    ResourceManager.getString("info.alert.mysql.restart.confirm.header"),
                    ResourceManager.getString("info.alert.mysql.restart.confirm.message"));
        } else {
            alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL,
                    ResourceManager.getString("info.alert.mysql.stop.confirm.title"),
                    ResourceManager.getString("info.alert.mysql.stop.confirm.header"),
                    ResourceManager.getString("info.alert.mysql.stop.confirm.message"));
        }
        Optional<ButtonType> confirmation = alert.showAndWait();
        lbError.textProperty().unbind();
        lblStatusMsg.textProperty().unbind();
        if (confirmation.get() != CustomAlert.YES) {
            lbError.setText(ResourceManager.getString("error.operation.cancelled"));
            lblStatusMsg.setText(ResourceManager.getString("error.operation"));
            return;
        }
        Task logProtection;
        if (startProtection) {
            logProtection = new TaskStartLogProtection();
        } else {
            logProtection = new TaskStopLogProtection();
        }
        logProtection.setOnScheduled(onScheduled);
        logProtection.setOnSucceeded(onSucceeded);
        updateProgressTask = new TaskUpdateProgress();
        pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
        lbError.textProperty().bind(logProtection.messageProperty());
        lblStatusMsg.textProperty().bind(logProtection.titleProperty());
        startTasks(logProtection, updateProgressTask);
    }

    /**
     * Opens the vault. A running keyring policy is reported as already open, and an inconsistent
     * one is reported as an error. Any other status calls getPolicy, and its boolean result picks
     * the success or failure text.
     */
    private class TaskOpenLocker extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            logger.log(Level.INFO, ResourceManager.getString("info.vault.opening"));
            updateTitle(ResourceManager.getString("info.vault.opening"));
            SGAManager sga = SGAManager.getInstance();
            try {
                // A running policy means the vault is already open. Any other status but an
                // inconsistent one leads to a fetch through getPolicy.
                int status = sga.policyStatus("spolicy_mysql_keyring", SGKms.getCurrentDA(), SGAManager.DA_MASTER_KEY);
                if (status == SGAManager.STATUS_RUNNING) {
                    updateTitle(ResourceManager.getString("info.vault.opened"));
                    logger.log(Level.INFO, ResourceManager.getString("info.vault.opened"));
                } else if (status == SGAManager.STATUS_INCONSISTENT) {
                    updateMessage(ResourceManager.getString("error.vault.inconsistent"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.vault.inconsistent"));
                } else {
                    if (sga.getPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateTitle(ResourceManager.getString("info.vault.open"));
                        logger.log(Level.INFO, ResourceManager.getString("info.vault.open"));
                    } else {
                        updateMessage(ResourceManager.getString("error.vault.open"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.open"));
                    }
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | PolicyStatusException |
                    PolicyGetException | OperationCancelledException | MaxPwTryiesException ex) {
                // The exception message becomes lbError's text through the bound message property.
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, "Fatal ", ex);
            }
            // Clears SGAManager's cache once the try block completes, whether the operation
            // succeeded or caught a listed exception.
            sga.clearCache();
            return null;
        }
    }

    /**
     * Closes the vault, mirroring TaskOpenLocker but calling putPolicy. It reads both the locker
     * status and the policy status, because only their combination decides whether the vault is
     * already closed.
     */
    private class TaskCloseLocker extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            logger.log(Level.INFO, ResourceManager.getString("info.vault.closing"));
            updateTitle(ResourceManager.getString("info.vault.closing"));
            SGAManager sga = SGAManager.getInstance();
            try {
                int vaultStatus = SGKms.lockerStatus();
                int polStatus = sga.policyStatus("spolicy_mysql_keyring", SGKms.getCurrentDA(), SGAManager.DA_MASTER_KEY);
                // This path counts as already closed only if the policy is stopped and the locker
                // status is 0. Any other combination but an inconsistent policy attempts putPolicy.
                if (polStatus == SGAManager.STATUS_STOPPED && vaultStatus == 0) {
                    updateTitle(ResourceManager.getString("info.vault.closed"));
                    logger.log(Level.INFO, ResourceManager.getString("info.vault.closed"));
                } else if (polStatus == SGAManager.STATUS_INCONSISTENT) {
                    updateMessage(ResourceManager.getString("error.vault.inconsistent"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.vault.inconsistent"));
                } else {
                    if (sga.putPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateTitle(ResourceManager.getString("info.vault.close"));
                        logger.log(Level.INFO, ResourceManager.getString("info.vault.close"));
                    } else {
                        updateMessage(ResourceManager.getString("error.vault.close"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.close"));
                    }
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | PolicyStatusException |
                    PolicyPutException | OperationCancelledException | MaxPwTryiesException ex) {
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, "Fatal ", ex);
            }
            sga.clearCache();
            return null;
        }
    }

    /**
     * Rotates the database key while the vault is temporarily available. A closed vault (status 0)
     * is first fetched with getPolicy, and a stopped one (status 2) is first started. The database
     * service is then restarted, connected, its config saved, and TDE is checked before
     * rotateMySQLDBKey runs. A vault that was fetched is closed again at the end.
     */
    class TaskRotateDBKey extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.mysql.rotating"));
            SGAManager sga = SGAManager.getInstance();
            try {
                // The status is kept for the end of the method, because only a vault that started
                // out as 0 is put back with putPolicy.
                int status = SGKms.lockerStatus();
                if (status == 0) {
                    if (!sga.getPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("error.vault.fetching"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.fetching"));
                        return null;
                    }
                } else if (status == 2) {
                    if (!sga.startPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("error.vault.starting"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.starting"));
                        return null;
                    }
                }
                // Restart MySQL daemon
                DBUtil.restartMySQLService();
                logger.log(Level.DEBUG, "MySQL service was restarted");
                // Connect to MySQL database
                DBUtil.connectMySQLDB();
                // Save database config
                DBUtil.saveDBConfig(SGKms.CONFIG_FOLDER, "sg-kms.properties");
                // Check if MySQL has TDE activated
                if (!DBUtil.isMySQLTDEActivated()) {
                    updateMessage(ResourceManager.getString("error.tde.not_enabled"));
                    updateTitle(ResourceManager.getString("error.operation"));
                } else {
                    // Rotate database key
                    logger.log(Level.DEBUG, "rotating the key");
                    DBUtil.rotateMySQLDBKey();
                    logger.log(Level.DEBUG, "key rotation success");
                    updateTitle(ResourceManager.getString("info.mysql.rotate"));
                    logger.log(Level.INFO, ResourceManager.getString("info.mysql.rotate"));
                }
                // Runs whether the TDE check passed or failed. A failure here only adds a warning
                // message and leaves the title unchanged.
                if (status == 0 && !sga.putPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                    updateMessage(ResourceManager.getString("warn.vault.close"));
                    logger.log(Level.WARN, ResourceManager.getString("warn.vault.close"));
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | PolicyGetException |
                    PolicyPutException | PolicyStartException | ServiceNotFoundException | OperationCancelledException |
                    MaxPwTryiesException | SQLException ex) {
                logger.log(Level.ERROR, "", ex);
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
            } finally {
                sga.clearCache();
            }
            return null;
        }
    }

    /**
     * Calls dmkRotate for the current DA. The secrets it needs come from userData through
     * OPUserData.
     */
    private class TaskRotateDMK extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.dmk.rotating"));
            SGAManager sga = SGAManager.getInstance();
            logger.log(Level.INFO, ResourceManager.getString("log.info.dmk.rotating", SGKms.getCurrentDA()));
            try {
                if (sga.dmkRotate(SGKms.getCurrentDA())) {
                    updateTitle(ResourceManager.getString("info.dmk.rotate"));
                    logger.log(Level.INFO, ResourceManager.getString("info.dmk.rotate"));
                } else {
                    updateMessage(ResourceManager.getString("error.dmk.rotate"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.dmk.rotate"));
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | DMKRotateException | OperationCancelledException ex) {
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, "Fatal ", ex);
            } finally {
                sga.clearCache();
                // Removes any dialog answers that were not used, so they cannot answer a later
                // request.
                userData.clear();
            }
            return null;
        }

    }

    /**
     * Makes sure the reassignment target exists, adding it from a generated config file when
     * needed, and then calls revokeReassingDA. The two DA ids are captured on the FX thread when
     * the handler runs.
     */
    private class TaskRevokeDA extends Task<Void> {

        String revokeDA;
        String reassingDA;

        public TaskRevokeDA(String revokeDA, String reassingDA) {
            this.revokeDA = revokeDA;
            this.reassingDA = reassingDA;
        }

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.da.revoking"));
            SGAManager sga = SGAManager.getInstance();
            logger.log(Level.INFO, ResourceManager.getString("log.info.da.revoking", revokeDA, reassingDA));
            try {
                // Checked again on the worker thread. The handler's earlier check only decided
                // whether to show the details dialog.
                if (!sga.isMySQLDACreated(reassingDA)) {
                    // Builds the DA config from the dialog's fname, lname, email and phone
                    // entries. A null path is reported as a cancelled operation.
                    String configFile = FileUtil.createAdmConfigFile(reassingDA, userData.get("fname"),
                            userData.get("lname"), userData.get("email"), userData.get("phone"), false);
                    if (configFile == null) {
                        updateMessage(ResourceManager.getString("error.operation.cancelled"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.operation.cancelled"));
                        return null;
                    }
                    if (!sga.addDA(configFile)) {
                        updateMessage(ResourceManager.getString("error.da.add"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.da.add"));
                        return null;
                    }
                }
                // The revocation is attempted only once the target DA exists, either from before
                // or newly added above.
                if (!sga.revokeReassingDA(revokeDA, reassingDA)) {
                    updateMessage(ResourceManager.getString("error.da.revoke.failed"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.da.revoke.failed"));
                } else {
                    updateTitle(ResourceManager.getString("info.da.revoke.success"));
                    logger.log(Level.INFO, ResourceManager.getString("info.da.revoke.success"));
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | DAAddException |
                    DARevokeReassingException | MaxPwTryiesException | OperationCancelledException ex) {
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, "Fatal ", ex);
            } finally {
                sga.clearCache();
                userData.clear();
            }
            return null;
        }
    }

    /**
     * Calls smkRotate, which takes no DA id. The secrets it needs come from userData through
     * OPUserData.
     */
    private class TaskRotateSMK extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.smk.rotating"));
            SGAManager sga = SGAManager.getInstance();
            logger.log(Level.INFO, ResourceManager.getString("log.info.smk.rotating"));
            try {
                if (sga.smkRotate()) {
                    updateTitle(ResourceManager.getString("info.smk.rotate"));
                    logger.log(Level.INFO, ResourceManager.getString("info.smk.rotate"));
                } else {
                    updateMessage(ResourceManager.getString("error.smk.rotate"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.smk.rotate"));
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | SMKRotateException | OperationCancelledException ex) {
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, "Fatal ", ex);
            } finally {
                sga.clearCache();
                userData.clear();
            }
            return null;
        }
    }

    /**
     * Protects the log directory. If the log policy is missing, it is created while the keyring
     * vault is temporarily available, and the task returns without starting it. If the policy
     * already exists, its status decides between a message that it is already protected, an
     * inconsistency error, and startPolicy.
     */
    private class TaskProtectLog extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.pol.mysql.log.protecting"));
            SGAManager sga = SGAManager.getInstance();
            logger.log(Level.INFO, ResourceManager.getString("log.info.mysql.log.protecting"));
            try {
                // On the creation path the keyring vault may need to be fetched or started first,
                // as in TaskRotateDBKey.
                if (!sga.existPolicy("spolicy_mysql_log")) {
                    int lstatus = SGKms.lockerStatus();
                    if (lstatus == 0) {
                        if (!sga.getPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                            updateMessage(ResourceManager.getString("error.vault.fetching"));
                            updateTitle(ResourceManager.getString("error.operation"));
                            logger.log(Level.ERROR, ResourceManager.getString("error.vault.fetching"));
                            return null;
                        }
                    } else if (lstatus == 2) {
                        if (!sga.startPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                            updateMessage(ResourceManager.getString("error.vault.starting"));
                            updateTitle(ResourceManager.getString("error.operation"));
                            logger.log(Level.ERROR, ResourceManager.getString("error.vault.starting"));
                            return null;
                        }
                    }
                    // The policy covers /var/log/mysql for the daemon named by DBUtil. When PAM is
                    // enabled the user list is sgadmin,mysql; otherwise an empty string is passed.
                    String cfgFile = FileUtil.createPolicyConfigFile("spolicy_mysql_log", "/var/log/mysql",
                            DBUtil.getMySQLDaemonName(), sga.isPAMEnabled() ? "sgadmin,mysql" : "", SGKms.getCurrentDA());
                    boolean wasAdded = sga.addPolicy(cfgFile, SGKms.getCurrentDA());
                    // The vault is put back before the add result is checked, so a status-0 vault
                    // is closed again even when addPolicy failed. If both fail, the add-failed
                    // message written next replaces this warning in lbError.
                    if (lstatus == 0 && !sga.putPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("warn.vault.close"));
                        logger.log(Level.WARN, ResourceManager.getString("warn.vault.close"));
                    }
                    if (!wasAdded) {
                        updateMessage(ResourceManager.getString("error.pol.mysql.log.add.failed"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        return null;
                    }
                    // A newly created policy is only added here; starting it is left to a later
                    // protect run, which takes the existing-policy path.
                    updateTitle(ResourceManager.getString("info.pol.mysql.log.add.success"));
                    return null;
                }
                // The status is read with the current DA and DA_MASTER_KEY.
                int status = sga.policyStatus("spolicy_mysql_log", SGKms.getCurrentDA(), SGAManager.DA_MASTER_KEY);
                if (status == SGAManager.STATUS_RUNNING) {
                    updateTitle(ResourceManager.getString("info.pol.mysql.log.protected"));
                    logger.log(Level.INFO, ResourceManager.getString("info.pol.mysql.log.protected"));
                } else if (status == SGAManager.STATUS_INCONSISTENT) {
                    updateMessage(ResourceManager.getString("error.pol.mysql.log.inconsistent"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.pol.mysql.log.inconsistent"));
                } else {
                    if (sga.startPolicy("spolicy_mysql_log", SGKms.getCurrentDA())) {
                        updateTitle(ResourceManager.getString("info.pol.mysql.log.protect"));
                        logger.log(Level.INFO, ResourceManager.getString("info.pol.mysql.log.protect"));
                    } else {
                        updateMessage(ResourceManager.getString("error.pol.mysql.protect"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.pol.mysql.protect"));
                    }
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | OperationCancelledException |
                    PolicyPutException | PolicyGetException | PolicyAddException | PolicyStatusException |
                    ServiceNotFoundException | PolicyStartException | LicenseCheckException ex) {
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, "Fatal ", ex);
            } finally {
                sga.clearCache();
            }
            return null;
        }
    }

    /**
     * Removes the log policy. A status-0 vault is fetched or a status-2 vault started first, and a
     * fetched vault is put back afterwards. A missing log policy ends the task with an error
     * before the vault is touched.
     */
    private class TaskUnprotectLog extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.pol.mysql.log.unprotecting"));
            SGAManager sga = SGAManager.getInstance();
            logger.log(Level.INFO, ResourceManager.getString("log.info.mysql.log.unprotecting"));
            try {
                if (!sga.existPolicy("spolicy_mysql_log")) {
                    updateMessage(ResourceManager.getString("error.pol.mysql.log.not_exist"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    return null;
                }
                int status = SGKms.lockerStatus();
                if (status == 0) {
                    if (!sga.getPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("error.vault.fetching"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.fetching"));
                        return null;
                    }
                } else if (status == 2) {
                    if (!sga.startPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("error.vault.starting"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.starting"));
                        return null;
                    }
                }
                // The result is held until after putPolicy, so the vault is closed again whatever
                // removePolicy returned.
                boolean wasRemoved = sga.removePolicy("spolicy_mysql_log", SGKms.getCurrentDA());
                if (status == 0 && !sga.putPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                    updateMessage(ResourceManager.getString("warn.vault.close"));
                    logger.log(Level.WARN, ResourceManager.getString("warn.vault.close"));
                }
                if (wasRemoved) {
                    updateTitle(ResourceManager.getString("info.pol.mysql.log.unprotect"));
                    logger.log(Level.INFO, ResourceManager.getString("info.pol.mysql.log.unprotect"));
                } else {
                    updateMessage(ResourceManager.getString("error.pol.mysql.unprotect"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.pol.mysql.unprotect"));
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | OperationCancelledException |
                    PolicyPutException | PolicyGetException | PolicyStartException | PolicyRemoveException ex) {
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, "Fatal ", ex);
            } finally {
                sga.clearCache();
            }
            return null;
        }
    }

    /**
     * Removes the keyring policy itself. Both the missing-policy case and a successful removal end
     * with an alert and Platform.exit, so the application does not stay open in either case.
     */
    private class TaskUnprotectKey extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.vault.unprotecting"));
            SGAManager sga = SGAManager.getInstance();
            logger.log(Level.INFO, ResourceManager.getString("info.vault.unprotecting"));
            try {
                if (!sga.existPolicy("spolicy_mysql_keyring")) {
                    updateMessage(ResourceManager.getString("error.vault.not_exist"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    // Alerts must be built and shown on the FX thread, so they are queued with
                    // runLater. The worker returns at once instead of waiting for the user.
                    Platform.runLater(() -> {
                        Alert alert = new CustomAlert(Alert.AlertType.ERROR,
                                ResourceManager.getString("info.alert.vault.not_exists.title"),
                                ResourceManager.getString("info.alert.vault.not_exists.header"),
                                ResourceManager.getString("error.vault.not_exist"));
                        alert.showAndWait();
                        Platform.exit();
                    });
                    return null;
                }
                // Short-circuit evaluation means getPolicy is called only when the status is 0. A
                // stopped vault (status 2) is not started before removal.
                if (SGKms.lockerStatus() == 0 && !sga.getPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                    updateMessage(ResourceManager.getString("error.vault.fetching"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.vault.fetching"));
                    return null;
                }
                // A failed removal leaves the application running and shows the remove error.
                if (sga.removePolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                    updateTitle(ResourceManager.getString("info.vault.removed"));
                    logger.log(Level.INFO, ResourceManager.getString("info.vault.removed"));
                    // Show info and finish application
                    Platform.runLater(() -> {
                        Alert alert = new CustomAlert(Alert.AlertType.ERROR,
                                ResourceManager.getString("info.alert.vault.removed.title"),
                                ResourceManager.getString("info.alert.vault.removed.header"),
                                ResourceManager.getString("info.vault.removed"));
                        alert.showAndWait();
                        Platform.exit();
                    });
                } else {
                    updateMessage(ResourceManager.getString("error.vault.remove"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.vault.remove"));
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | OperationCancelledException | PolicyRemoveException |
                    PolicyGetException | MaxPwTryiesException ex) {
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
                logger.log(Level.ERROR, "Fatal ", ex);
            } finally {
                sga.clearCache();
            }
            return null;
        }
    }

    /**
     * Restarts the database service while the keyring vault is temporarily available. A status-0
     * vault is fetched and a status-2 vault started first, and only a fetched vault is put back
     * afterwards.
     */
    private class TaskRestartTDE extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.mysql.tde.restarting"));
            SGAManager sga = SGAManager.getInstance();
            try {
                // The policy status itself is not used; the call matters because its exceptions
                // abort the task.
                sga.policyStatus("spolicy_mysql_keyring", SGKms.getCurrentDA(), SGAManager.DA_MASTER_KEY);
                // Read after the policy check, and kept so that only a vault that started out as 0
                // is put back with putPolicy.
                int status = SGKms.lockerStatus();
                if (status == 0) {
                    if (!sga.getPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("error.vault.fetching"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.fetching"));
                        return null;
                    }
                } else if (status == 2) {
                    if (!sga.startPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("error.vault.starting"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.starting"));
                        return null;
                    }
                }
                // Restart MySQL daemon
                DBUtil.restartMySQLService();
                logger.log(Level.DEBUG, "MySQL service was restarted");
                // Close the vault again if it was fetched at the beginning of the execution
                if (status == 0 && !sga.putPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                    updateMessage(ResourceManager.getString("warn.vault.close"));
                    logger.log(Level.WARN, ResourceManager.getString("warn.vault.close"));
                }
                // Reported as success even when putPolicy failed just above; in that case the
                // warning stays in lbError.
                updateTitle(ResourceManager.getString("info.mysql.tde.restart.success"));
                logger.log(Level.DEBUG, "Restart TDE finished");
            } catch (NoSGAdminException | NullUserInfoListenerException | PolicyGetException |
                    PolicyPutException | OperationCancelledException | PolicyStartException | PolicyStatusException |
                    ServiceNotFoundException | MaxPwTryiesException ex) {
                logger.log(Level.ERROR, "", ex);
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
            } finally {
                sga.clearCache();
            }
            return null;
        }
    }

    /**
     * Starts the keyring policy and restarts the database service, but only from status 2. Any
     * other status is refused with the not-stopped error.
     */
    private class TaskStartSgKms extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.sg-kms.starting"));
            SGAManager sga = SGAManager.getInstance();
            try {
                int status = SGKms.lockerStatus();
                // Both 0 and 1 are refused, so a closed vault cannot be started from here.
                if (status != 2) {
                    updateMessage(ResourceManager.getString("error.sg-kms.not_stopped"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.sg-kms.not_stopped"));
                    return null;
                }
                if (!sga.startPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                    updateMessage(ResourceManager.getString("error.vault.starting"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.vault.starting"));
                    return null;
                }
                // Restart MySQL daemon
                DBUtil.restartMySQLService();
                // Reached only after startPolicy returned true and the restart returned without a
                // listed exception.
                updateTitle(ResourceManager.getString("info.sg-kms-start.success"));
            } catch (NoSGAdminException | NullUserInfoListenerException | OperationCancelledException |
                    PolicyStartException | ServiceNotFoundException | MaxPwTryiesException ex) {
                logger.log(Level.ERROR, "", ex);
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
            } finally {
                sga.clearCache();
            }
            return null;
        }
    }

    /**
     * Stops the keyring policy, but only from status 1. Every other status is reported as already
     * stopped without calling stopPolicy.
     */
    private class TaskStopSgKms extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            logger.log(Level.INFO, ResourceManager.getString("info.sg-kms.stopping"));
            updateTitle(ResourceManager.getString("info.sg-kms.stopping"));
            SGAManager sga = SGAManager.getInstance();
            try {
                int status = SGKms.lockerStatus();
                if (status == 1) {
                    // Stop the keyring policy
                    if (!sga.stopPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("error.sg-kms.stopping"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.sg-kms.stopping"));
                        return null;
                    }
                    updateTitle(ResourceManager.getString("info.sg-kms-stop.success"));
                } else {
                    // Status 0 also ends up here and is reported as already stopped.
                    updateTitle(ResourceManager.getString("info.sg-kms.already_stop"));
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | OperationCancelledException |
                    MaxPwTryiesException | PolicyStopException ex) {
                logger.log(Level.ERROR, "", ex);
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
            } finally {
                sga.clearCache();
            }
            return null;
        }
    }

    /**
     * Starts log protection on an existing, unmounted log policy. The keyring vault is made
     * available first, the database service is stopped, and startPolicy is called for the log
     * policy. A vault that started out as 0 is closed again afterwards.
     */
    private class TaskStartLogProtection extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            updateTitle(ResourceManager.getString("info.mysql.log.protection.starting"));
            SGAManager sga = SGAManager.getInstance();
            try {
                // Check if policy for MySQL log exists
                boolean existPolicy = sga.existPolicy("spolicy_mysql_log");

                if (!existPolicy) {
                    updateMessage(ResourceManager.getString("error.mysql.log.not_protected"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.mysql.log.not_protected"));
                    return null;
                }
                // Policy exists, it must not be mounted yet
                if (sga.isPolicyMounted("spolicy_mysql_log")) {
                    updateMessage(ResourceManager.getString("error.mysql.log.not_stopped"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.mysql.log.not_stopped"));
                    return null;
                }
                // Get state of the keyring vault
                int status = SGKms.lockerStatus();
                // The same fetch-or-start step used by the other vault-dependent tasks: status 0
                // is fetched with getPolicy and status 2 started with startPolicy, while status 1
                // needs neither.
                if (status == 0) {
                    if (!sga.getPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("error.vault.fetching"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.fetching"));
                        return null;
                    }
                } else if (status == 2) {
                    if (!sga.startPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                        updateMessage(ResourceManager.getString("error.vault.starting"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.vault.starting"));
                        return null;
                    }
                }
                // Stop MySQL daemon
                DBUtil.stopMySQLService();

                // Remembers whether the log policy started. The vault still has to be put back
                // afterwards, so the task cannot return early.
                boolean polStarted = true;
                // Start the log protection policy
                if (!sga.startPolicy("spolicy_mysql_log", SGKms.getCurrentDA())) {
                    updateMessage(ResourceManager.getString("error.vault.starting"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.vault.starting"));
                    polStarted = false;
                }
                // Close the vault again if it was fetched at the beginning of the execution
                if (status == 0 && !sga.putPolicy("spolicy_mysql_keyring", SGKms.getCurrentDA())) {
                    // When the log policy failed, the start error is already in lbError. The vault
                    // warning is then only logged, so it does not overwrite that more important
                    // message.
                    if (polStarted) {
                        updateMessage(ResourceManager.getString("warn.vault.close"));
                    }
                    logger.log(Level.WARN, ResourceManager.getString("warn.vault.close"));
                }
                // Returning here leaves the error title and message from the failed start in
                // place.
                if (!polStarted) {
                    return null;
                }
                updateTitle(ResourceManager.getString("info.mysql.log.protection.started.success"));
            } catch (NoSGAdminException | NullUserInfoListenerException | OperationCancelledException |
                    PolicyGetException | PolicyStartException | PolicyPutException | ServiceNotFoundException |
                    MaxPwTryiesException ex) {
                logger.log(Level.ERROR, "", ex);
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
            } finally {
                sga.clearCache();
            }
            return null;
        }
    }

    /**
     * Stops the log policy if it exists and is mounted, and reports already stopped if it is not
     * mounted. No vault handling is needed on this path.
     */
    private class TaskStopLogProtection extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            logger.log(Level.INFO, ResourceManager.getString("info.mysql.log.protection.stopping"));
            updateTitle(ResourceManager.getString("info.mysql.log.protection.stopping"));
            SGAManager sga = SGAManager.getInstance();
            try {
                // Check if policy for MySQL log exists
                boolean existPolicy = sga.existPolicy("spolicy_mysql_log");
                if (!existPolicy) {
                    updateMessage(ResourceManager.getString("error.mysql.log.not_protected"));
                    updateTitle(ResourceManager.getString("error.operation"));
                    logger.log(Level.ERROR, ResourceManager.getString("error.mysql.log.not_protected"));
                    return null;
                }
                // Policy is mounted
                if (sga.isPolicyMounted("spolicy_mysql_log")) {
                    // Stop the policy
                    if (!sga.stopPolicy("spolicy_mysql_log", SGKms.getCurrentDA())) {
                        // A false result from stopPolicy ends the task with the stopping error.
                        updateMessage(ResourceManager.getString("error.mysql.log.protection.stopping"));
                        updateTitle(ResourceManager.getString("error.operation"));
                        logger.log(Level.ERROR, ResourceManager.getString("error.mysql.log.protection.stopping"));
                        return null;
                    }
                    updateTitle(ResourceManager.getString("info.mysql.log.protection.stop.success"));
                } else {
                    // An existing but unmounted policy is treated as already stopped; this is not
                    // an error.
                    updateTitle(ResourceManager.getString("info.mysql.log.protection.already_stop"));
                }
            } catch (NoSGAdminException | NullUserInfoListenerException | OperationCancelledException |
                    PolicyStopException | MaxPwTryiesException ex) {
                logger.log(Level.ERROR, "", ex);
                updateMessage(ex.getMessage());
                updateTitle(ResourceManager.getString("error.operation"));
            } finally {
                sga.clearCache();
            }
            return null;
        }
    }

    /**
     * Drives a looping progress bar until onSucceeded cancels it. For example, the values run
     * 0/20, 1/20 and so on up to 20/20, then back to 0, one step every 500 ms, so a full sweep
     * takes 10.5 seconds.
     */
    private class TaskUpdateProgress extends Task<Void> {

        @Override
        protected Void call() throws Exception {
            int iterations = 0;
            while (true) {
                if (isCancelled()) {
                    break;
                }
                // The increment happens after the value is reported. When 20 is reported,
                // iterations becomes 21, and the modulo below resets it to 0 for the next tick.
                updateProgress(iterations++, 20);
                iterations = iterations % 21;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Task.cancel interrupts the sleep. An interrupt that does not come from a
                    // cancel is ignored and the loop goes on.
                    if (isCancelled()) {
                        break;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs on the FX thread, queued by requestUserData. It stores the prompt result in pwd and
     * then sets finished to release the waiting worker. It is public, yet it is reached here only
     * through that runLater call.
     */
    public void promptForPassword(int dataType, String errMsg) {
        pwd = SgKmsGui.promptForPassword(dataType, errMsg);
        // Must come after the assignment to pwd, because the worker returns pwd as soon as it sees
        // this flag set.
        finished = true;
    }

    /**
     * Feeds secrets to the key manager when it asks for user data. Answers come first from
     * userData, which the rotate and revoke dialogs fill. Each key is removed once handed out, so
     * a second request of the same type falls through to the interactive prompt. Runs on the
     * task's worker thread, or on the FX thread for the compliance report and the status checks.
     */
    private class OPUserData implements SGAManager.SGADataListener {

        /**
         * Returns the secret for the requested data type. It first looks in userData and removes
         * any key it uses; otherwise it prompts. On a worker thread, the prompt is queued on the
         * FX thread and the caller blocks until the answer arrives or the thread is interrupted.
         */
        @Override
        public char[] requestUserData(int dataType, String errMsg) {
            switch (dataType) {
                // SMK and DMK requests share the same map keys. The generic name is tried first,
                // so if both new-mk and new-dmk are present, new-mk is handed out and new-dmk is
                // left in the map.
                case SG_NEW_SMK:
                case SG_NEW_DMK:
                    if (userData.containsKey("new-mk")) {
                        pwd = userData.get("new-mk").toCharArray();
                        userData.remove("new-mk");
                        return pwd;
                    } else if (userData.containsKey("new-dmk")) {
                        pwd = userData.get("new-dmk").toCharArray();
                        userData.remove("new-dmk");
                        return pwd;
                    }
                    // A missing key does not end the method; it falls through to the interactive
                    // prompt below.
                    break;
                case SG_NEW_SMK_AGAIN:
                case SG_NEW_DMK_AGAIN:
                    if (userData.containsKey("new-mk-again")) {
                        pwd = userData.get("new-mk-again").toCharArray();
                        userData.remove("new-mk-again");
                        return pwd;
                    } else if (userData.containsKey("new-dmk-again")) {
                        pwd = userData.get("new-dmk-again").toCharArray();
                        userData.remove("new-dmk-again");
                        return pwd;
                    }
                    break;
                // For the current key, mk is preferred over smk. This holds for both SG_SMK and
                // SG_DMK requests.
                case SG_SMK:
                case SG_DMK:
                    if (userData.containsKey("mk")) {
                        pwd = userData.get("mk").toCharArray();
                        userData.remove("mk");
                        return pwd;
                    } else if (userData.containsKey("smk")) {
                        pwd = userData.get("smk").toCharArray();
                        userData.remove("smk");
                        return pwd;
                    }
                    break;
                // Every other data type always goes to the prompt.
                default:
            }
            // A request made on the FX thread itself, as the compliance report's, asks at once:
            // waiting there for a dialog queued on that same thread would never end.
            if (Platform.isFxApplicationThread()) {
                pwd = SgKmsGui.promptForPassword(dataType, errMsg);
                return pwd;
            }
            // Cleared before queueing the prompt. If it were cleared afterwards, a prompt that
            // finished quickly could set the flag first and have it erased, leaving this loop
            // waiting forever.
            finished = false;
            Platform.runLater(() -> {
                promptForPassword(dataType, errMsg);
            });
            // Polls every 100 ms while the FX thread shows the dialog. The worker thread stays
            // blocked for as long as the user leaves the dialog open.
            while (!finished) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // An interrupt, such as the one a Task cancel sends, abandons the wait, and
                    // null is returned to SGAManager.
                    pwd = null;
                    break;
                }
            }
            // Returns whatever promptForPassword stored, or null after an interrupt.
            return pwd;
        }
    }
}
