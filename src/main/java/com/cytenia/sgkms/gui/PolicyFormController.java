/*
 * Drives a JavaFX dialog that adds, edits or reassigns a policy, which `type` selects (0 add, 1
 * edit, 3 reassign). The `setType` or `prepareReassign` overloads fill the combo boxes and fields
 * from actor and policy lists before the dialog is shown. On submit, `handleOk` or
 * `handleOkReassign` checks the required inputs, marks failures with the "invalid-field" style and
 * stores messages per control id for hover display. It then starts a background task next to a
 * `TaskUpdateProgress` task that drives the progress bar. `onSucceeded` re-enables the form and,
 * on a true result, closes `dialogStage`, so `setDialogStage` must be called before any submit or
 * cancel.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.model.Actor;
import com.cytenia.sgkms.model.Policy;
import com.cytenia.sgkms.tasks.PolicyAddTask;
import com.cytenia.sgkms.tasks.PolicyEditTask;
import com.cytenia.sgkms.tasks.TaskPolicyReassign;
import com.cytenia.sgkms.util.FileUtil;
import com.cytenia.sgkms.util.TaskUpdateProgress;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyFormController implements Initializable {

    @FXML
    private ComboBox tfPolicies;
    /**
     * Parallel to `optionsPolicies`: the index selected in `tfPolicies` is used directly as an
     * index into this list, so both must hold the same policies in the same order.
     */
    private ObservableList<Policy> policyList;
    @FXML
    private TextField tfShortname;
    @FXML
    private TextField tfAppName;
    @FXML
    private TextField tfAllowedUsers;
    @FXML
    private TextField tfRepo;
    @FXML
    private ComboBox tfDAid;
    @FXML
    private PasswordField tfDAdmk;
    @FXML
    private Label lbDAError;
    @FXML
    private TextField tfCurrentDA;
    @FXML
    private ComboBox tfnewDA;
    @FXML
    private PasswordField tfSOsmk;

    /**
     * One list backs both `tfDAid` and `tfnewDA` when both are given it, so clearing or refilling
     * it in one method changes the items of the other combo box as well.
     */
    ObservableList<String> optionsDA = FXCollections.observableArrayList();
    ObservableList<String> optionsPolicies = FXCollections.observableArrayList();

    @FXML
    private ProgressBar pbProccess;

    /**
     * Stays null until the first submit. It is then replaced by a new map on each submit and keyed
     * by the `fx:id` of each control that failed validation.
     */
    private Map<String, String> errorsMsgs;
    private static final Logger logger = LogManager.getLogger();
    /**
     * Created once in `initialize` and handed to both `GuiUserData` objects and to the add and
     * edit tasks. It is cleared before each run rather than replaced, so every holder keeps seeing
     * the same list.
     */
    private List<Integer> pwRequested;
    /**
     * Only this instance is registered with `SGAManager` as the user info listener.
     * `fromTaskUserData` is given the same key text and list but is not registered here.
     */
    private GuiUserData fromGuiUserData = new GuiUserData(false);
    private GuiUserData fromTaskUserData = new GuiUserData(true);
    /**
     * Replaced on every submit. `onSucceeded` cancels the current one so the progress updates
     * stop.
     */
    private Task updateProgressTask;
    private Stage dialogStage;
    /**
     * 0 means add and 1 means edit, both set from outside. 3 is set by `handleOkReassign`.
     * `handleOk` starts the add task only for 0 and the edit task for any other value.
     * `onSucceeded` picks its status message from this value.
     */
    private int type = 0;
    /**
     * Starts true. `handleCancel` sets it false, and `onSucceeded` sets it back to true right
     * after calling `handleCancel` on success, so callers reading `isResult` see true only for a
     * finished run.
     */
    private boolean result = true;
    @FXML
    private Label lblStatusMsg;
    @FXML
    private Label lbError;
    @FXML
    private Pane pnCtrlButtons;
    @FXML
    private Pane pnlCreatePolicy;
    @FXML
    private ListView listRepo;
    @FXML
    private ListView listAllowedUsers;
    private Stage primaryStage;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The list must exist before any submit handler runs, because both handlers clear it
        // rather than create it.
        pwRequested = new ArrayList<>();
        pnlCreatePolicy.setDisable(false);
        pnCtrlButtons.setDisable(false);
    }

    /**
     * Replaces the DA choices with the id value of each actor, in list order. If an actor or its
     * id is null, the NullPointerException is logged, and the ids added before that actor stay in
     * the list.
     */
    public void setTfDAid(ObservableList<Actor> daList) {
        try {
            if (optionsDA != null && !optionsDA.isEmpty()) {
                optionsDA.clear();
            }
            for (Actor element : daList) {
                optionsDA.add(element.getId().getValue());
            }
            tfDAid.setItems(optionsDA);
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.setTfDAid(). " + ex.getMessage());
        }
    }

    /**
     * Reassign setup for one known policy. The current DA is shown read-only and left out of the
     * new DA choices, and the policy is preselected so the user only has to pick a target DA and
     * enter the key.
     */
    public void prepareReassign(ObservableList<Actor> daList, Policy policy) {
        try {
            if (optionsDA != null && !optionsDA.isEmpty()) {
                optionsDA.clear();
            }
            for (Actor element : daList) {
                // Skips the DA the policy already uses. For example, actors "da1", "da2", "da3"
                // with current "da2" give the choices "da1", "da3".
                if (element.getId().getValue().equals(policy.getDa_id().getValue())) {
                    continue;
                }
                optionsDA.add(element.getId().getValue());
            }
            tfnewDA.setItems(optionsDA);
            tfCurrentDA.setText(policy.getDa_id().getValue());
            tfCurrentDA.setDisable(true);
            tfShortname.setDisable(true);
            tfShortname.setText(policy.getPolicy_shortname().getValue());
            // The preselected policy is the one handleOkReassign reads from tfPolicies.
            this.policyList = FXCollections.observableArrayList(policy);
            // `setAll` replaces any earlier entries, so the single name sits at index 0 and
            // matches index 0 of the one-element `policyList`.
            optionsPolicies.setAll(policy.getPolicy_shortname().getValue());
            tfPolicies.setItems(optionsPolicies);
            tfPolicies.getSelectionModel().select(0);
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.prepareReassign(). " + ex.getMessage());
        }
    }

    /**
     * Reassign setup for choosing among several policies. The new DA list is left empty here and
     * is only filled once a policy is picked, through `onChangePolicySelected`.
     */
    public void prepareReassign(ObservableList<Policy> policyList) {

        try {

            if (optionsDA != null && !optionsDA.isEmpty()) {
                optionsDA.clear();
            }

            if (optionsPolicies != null && !optionsPolicies.isEmpty()) {
                optionsPolicies.clear();
            }

            this.policyList = policyList;
            // Names are added in `policyList` order. This keeps each combo index equal to the
            // matching policy's index, which `onChangePolicySelected` relies on.
            for (Policy element : policyList) {
                optionsPolicies.add(element.getPolicy_shortname().getValue());
            }

            tfPolicies.setItems(optionsPolicies);

            tfnewDA.setItems(optionsDA);
            tfCurrentDA.setDisable(true);
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.prepareReassign(). " + ex.getMessage());
        }
    }

    @FXML
    public void onChangePolicySelected() {
        if (!tfPolicies.getSelectionModel().isEmpty()) {
            // Looks up the policy by the selected index, which only works because
            // `optionsPolicies` was built in the same order as `policyList`.
            Policy policy = policyList.get(tfPolicies.getSelectionModel().getSelectedIndex());
            tfCurrentDA.setText(policy.getDa_id().getValue());

            // The DA list is read again from this fixed path on every selection change, not taken
            // from the list the caller passed in.
            ObservableList<Actor> daList = FileUtil.getDAList("/etc/serverg/da.conf");

            /**
             * Offering as new DA every DA except the one the selected
             * policy already has.
             */
            if (optionsDA != null && !optionsDA.isEmpty()) {
                optionsDA.clear();
            }
            // Same filter as in `prepareReassign`: the policy's current DA is never offered as the
            // new one.
            for (Actor element : daList) {
                if (element.getId().getValue().equals(policy.getDa_id().getValue())) {
                    continue;
                }
                optionsDA.add(element.getId().getValue());
            }

            tfnewDA.setItems(optionsDA);
        }

    }

    @FXML
    private void showErrorIfExist(MouseEvent event) {
        try {
            // Assumes the event source is a `Control`. A ClassCastException is not among the
            // caught exceptions.
            Control control = (Control) event.getSource();
            // Nothing is shown before the first submit, when the map is still null, or for
            // controls that passed validation.
            if (errorsMsgs == null || !errorsMsgs.containsKey(control.getId())) {
                return;
            }

            lbDAError.setText(errorsMsgs.get(control.getId()));
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.showErrorIfExist(). " + ex.getMessage());
        }
    }

    @FXML
    private void clearErrorIfExist(MouseEvent event) {
        try {
            if (errorsMsgs != null && !errorsMsgs.isEmpty()) {
                // The label may still be bound to a task's `messageProperty`, and calling
                // `setText` on a bound property throws. So the binding is dropped before clearing.
                lbDAError.textProperty().unbind();
                lbDAError.setText("");
                lbDAError.textProperty().unbind();
            }
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.clearErrorIfExist(). " + ex.getMessage());
        }
    }

    @FXML
    private void keyReleased(KeyEvent event) {
        try {
            // Tab presses are ignored, so moving focus through the form does not clear error
            // marks. Any other key released in a field counts as an edit.
            if (event.getCode() != KeyCode.UNDEFINED && event.getCode() != KeyCode.TAB) {

                if (event.getSource() instanceof Control) {

                    Control ctrl = (Control) event.getSource();
                    // Only a field marked invalid is switched back. Its message is also removed,
                    // so hovering over it no longer shows the old error.
                    if (ctrl.getStyleClass().contains("invalid-field")) {
                        ctrl.getStyleClass().removeAll("invalid-field");
                        ctrl.getStyleClass().add("normal-field");
                        if (errorsMsgs != null && errorsMsgs.containsKey(ctrl.getId())) {
                            errorsMsgs.remove(ctrl.getId());
                        }
                    }
                }
            }
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.keyReleased(). " + ex.getMessage());
        }
    }

    /**
     * Clearing the `tfDAid` items also empties `optionsDA` when that list backs the combo box.
     */
    private void cleanForm() {
        try {
            tfAllowedUsers.setText("");
            tfAppName.setText("");
            tfDAdmk.setText("");
            tfShortname.setText("");
            listAllowedUsers.getItems().clear();
            listRepo.getItems().clear();
            if (tfDAid.getItems() != null && !tfDAid.getItems().isEmpty()) {
                tfDAid.getItems().clear();
            }
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.cleanForm(). " + ex.getMessage());
        }
    }

    @FXML
    public void addRepo(ActionEvent ae) {
        // The duplicate check is an exact string match, so "/data" and "/data/" are both accepted
        // as separate entries.
        if (!tfRepo.getText().isEmpty()) {
            if (listRepo.getItems().contains(tfRepo.getText())) {
                lbDAError.setText(ResourceManager.getString("error.repo.duplicated"));
            } else {
                listRepo.getItems().add(tfRepo.getText());
                tfRepo.setText("");
            }
        } else {
            lbDAError.setText(ResourceManager.getString("error.repo.required"));
        }
    }

    @FXML
    public void addAllowedUsers() {

        if (!tfAllowedUsers.getText().isEmpty()) {
            if (listAllowedUsers.getItems().contains(tfAllowedUsers.getText())) {
                lbDAError.setText(ResourceManager.getString("error.allowed-users.duplicated"));
            } else {
                listAllowedUsers.getItems().add(tfAllowedUsers.getText());
                tfAllowedUsers.setText("");
            }
        } else {
            lbDAError.setText(ResourceManager.getString("error.allowed-users.empty"));
        }
    }

    @FXML
    public void deleteSelectedUsers() {
        // With nothing selected, the selected item is null and removing null leaves the list
        // unchanged.
        listAllowedUsers.getItems().remove(listAllowedUsers.getSelectionModel().getSelectedItem());
    }

    @FXML
    public void searchPath() {
        DirectoryChooser directoryChooser = new DirectoryChooser();

        // Blocks until the chooser closes and returns null if it was cancelled. A null
        // `primaryStage` just leaves the chooser without an owner window.
        File selectedDirectory = directoryChooser.showDialog(primaryStage);

        if (selectedDirectory == null) {
            lbDAError.setText(ResourceManager.getString("error.directory.repo.noselect"));
        } else {
            // Compares absolute paths, so choosing the same directory twice is reported as a
            // duplicate instead of being added again.
            if (listRepo.getItems().contains(selectedDirectory.getAbsolutePath())) {
                lbDAError.setText(ResourceManager.getString("error.repo.duplicated"));
            } else {
                listRepo.getItems().add(selectedDirectory.getAbsolutePath());
            }
        }
    }

    @FXML
    public void deleteSelectedPatch() {
        listRepo.getItems().remove(listRepo.getSelectionModel().getSelectedItem());
    }

    public Stage getDialogStage() {
        return dialogStage;
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Runs the work task and the progress task on separate daemon threads, so neither keeps the
     * JVM alive after the UI exits. The work task's thread is started first.
     */
    private void startTasks(Task sgaTask, Task updateProgressTask) {
        try {
            Thread th = new Thread(sgaTask);
            Thread th2 = new Thread(updateProgressTask);
            th.setDaemon(true);
            th2.setDaemon(true);
            th.start();
            th2.start();
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.startTasks(). " + ex.getMessage());
        }
    }

    /**
     * JavaFX runs task event handlers on the application thread, so this can show the progress bar
     * directly.
     */
    private final EventHandler onScheduled = event -> {
        try {
            pbProccess.setVisible(true);
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.methodName(). " + ex.getMessage());
        }
    };

    /**
     * Runs on the application thread when the work task ends normally. The panels are re-enabled
     * whatever the result. A false or null value keeps the dialog open, and the error label stays
     * bound to the task's last message.
     */
    private final EventHandler onSucceeded = event -> {
        try {
            pbProccess.setVisible(false);
            updateProgressTask.cancel();
            if (event.getSource() instanceof Task) {
                Task<Boolean> task = (Task<Boolean>) event.getSource();
                pnlCreatePolicy.setDisable(false);
                pnCtrlButtons.setDisable(false);
                // The null check is needed because comparing the Boolean with `== true` unboxes it
                // and would throw on null.
                if (task.getValue() != null && task.getValue() == true) {
                    // `handleCancel` closes the window and sets `result` to false, so `result`
                    // must be set back to true right after it.
                    this.handleCancel();
                    result = true;
                    switch (type) {
                        case 0: {
                            // The shortname is read before `cleanForm` runs, because `cleanForm`
                            // empties the field.
                            lblStatusMsg.setText(ResourceManager.getString("info.policy.create", tfShortname.getText()));
                            cleanForm();
                            break;
                        }
                        case 1: {
                            lblStatusMsg.setText(ResourceManager.getString("info.policy.edit", tfShortname.getText()));
                            cleanForm();
                            break;
                        }
                        case 3: {
                            // Reassign keeps the form contents, and the message names the selected
                            // policy. `cleanForm` is not called for this type.
                            lblStatusMsg.setText(ResourceManager.getString("log.info.sgamanager.pol-reassign.success", tfPolicies.getSelectionModel().getSelectedItem().toString()));
                            break;
                        }
                    }
                }
            }
        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.methodName(). " + ex.getMessage());
        }
    };

    @FXML
    private void handleCancel() {
        result = false;
        // Throws if `setDialogStage` was never called. This method does not catch that.
        dialogStage.close();
    }

    @FXML
    private void handleOkReassign() {
        try {
            // A new map on each submit drops the messages of the previous attempt.
            errorsMsgs = new HashMap<>();
            // Unbinding first is needed because a previous run may have bound the label to a task
            // message.
            lbDAError.textProperty().unbind();
            lbDAError.setText("");
            lbDAError.setVisible(true);
            // This local shadows the `result` field, so validation failures do not change what
            // `isResult` reports.
            boolean result = true;

            // All three checks run before returning, so every missing input is marked at once and
            // not just the first one.
            if (tfPolicies.getSelectionModel().isEmpty()) {
                tfPolicies.getStyleClass().removeAll("normal-field");
                tfPolicies.getStyleClass().add("invalid-field");
                errorsMsgs.put(tfPolicies.getId(), ResourceManager.getString("error.policy.required"));
                result = false;
            }
            if (tfnewDA.getSelectionModel().isEmpty()) {
                tfnewDA.getStyleClass().removeAll("normal-field");
                tfnewDA.getStyleClass().add("invalid-field");
                errorsMsgs.put(tfnewDA.getId(), ResourceManager.getString("error.newDA.required"));
                result = false;
            }

            if (tfSOsmk.getText().isEmpty()) {
                tfSOsmk.getStyleClass().removeAll("normal-field");
                tfSOsmk.getStyleClass().add("invalid-field");
                errorsMsgs.put(tfSOsmk.getId(), ResourceManager.getString("error.smk.required"));
                result = false;
            }

            if (!result) {
                return;
            }

            // The form stays disabled until `onSucceeded` re-enables it.
            pnlCreatePolicy.setDisable(true);
            pnCtrlButtons.setDisable(true);
            // Cleared in place because the `GuiUserData` objects below keep the same list
            // reference.
            pwRequested.clear();
            // Makes `onSucceeded` show the reassign message. It also means a later `handleOk` on
            // this controller would start the edit task.
            type = 3;
            fromTaskUserData.setTfCurrSMK(tfSOsmk.getText());
            fromTaskUserData.setPwRequested(pwRequested);
            fromGuiUserData.setTfCurrSMK(tfSOsmk.getText());
            fromGuiUserData.setPwRequested(pwRequested);

            // Arguments are the current DA text, the chosen new DA and the selected policy name.
            Task<Boolean> taskPolicyReassign = new TaskPolicyReassign(tfCurrentDA.getText(), tfnewDA.getSelectionModel().getSelectedItem().toString(), tfPolicies.getSelectionModel().getSelectedItem().toString());

            taskPolicyReassign.setOnScheduled(onScheduled);
            taskPolicyReassign.setOnSucceeded(onSucceeded);
            updateProgressTask = new TaskUpdateProgress();
            // The bar follows the separate progress task, not the reassign task itself.
            pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
            // The label now shows the task's messages as they arrive. It stays bound until the
            // next submit or a hover over a control while the error map is not empty.
            lbDAError.textProperty().bind(taskPolicyReassign.messageProperty());
            // The listener is registered before the threads start, so it is in place when the task
            // first asks for user input.
            SGAManager.getInstance().setUserInfoListener(this.fromGuiUserData);
            startTasks(taskPolicyReassign, updateProgressTask);

        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.handleOkReassign(). " + ex.getMessage());
        }
    }

    @FXML
    private void handleOk() {
        try {
            errorsMsgs = new HashMap<>();
            boolean result = true;

            lbDAError.textProperty().unbind();
            lbDAError.setText("");
            lbDAError.setVisible(true);

            // Only the shortname, at least one repository and the key are required. App name,
            // allowed users and the DA choice are not checked here.
            if (tfShortname.getText().isEmpty()) {
                tfShortname.getStyleClass().removeAll("normal-field");
                tfShortname.getStyleClass().add("invalid-field");
                errorsMsgs.put(tfShortname.getId(), ResourceManager.getString("error.shortname.required"));
                result = false;
            } else {
                // Unlike the reassign handler, valid fields are switched back to "normal-field"
                // here on each submit.
                tfShortname.getStyleClass().removeAll("invalid-field");
                tfShortname.getStyleClass().add("normal-field");
            }

            if (listRepo.getItems().size() == 0) {
                listRepo.getStyleClass().removeAll("normal-field");
                listRepo.getStyleClass().add("invalid-field");
                errorsMsgs.put(listRepo.getId(), ResourceManager.getString("error.repo.required"));
                result = false;
            } else {
                listRepo.getStyleClass().removeAll("invalid-field");
                listRepo.getStyleClass().add("normal-field");
            }

            if (tfDAdmk.getText().isEmpty()) {
                tfDAdmk.getStyleClass().removeAll("normal-field");
                tfDAdmk.getStyleClass().add("invalid-field");
                errorsMsgs.put(tfDAdmk.getId(), ResourceManager.getString("error.dmk.required"));
                result = false;

            } else {
                tfDAdmk.getStyleClass().removeAll("invalid-field");
                tfDAdmk.getStyleClass().add("normal-field");
            }

            if (!result) {
                return;
            }
            pnlCreatePolicy.setDisable(true);
            pnCtrlButtons.setDisable(true);
            pwRequested.clear();
            fromTaskUserData.setTfCurrDMK(tfDAdmk.getText());
            fromTaskUserData.setPwRequested(pwRequested);
            fromGuiUserData.setTfCurrDMK(tfDAdmk.getText());
            fromGuiUserData.setPwRequested(pwRequested);
            logger.log(Level.INFO, ResourceManager.getString("log.info.da.configuring"));
            // Null when no DA is selected, and it is passed on as is to the config file and the
            // task.
            String DASelected = (String) tfDAid.getSelectionModel().getSelectedItem();
            String repo = "";
            // Joins the entries with commas, adding a separator only once the text so far is not
            // blank. For example, "/a" and "/b" give "/a,/b".
            for (Object item : listRepo.getItems()) {
                if (repo.trim().length() > 0) {
                    repo += ",";
                }
                repo += (String)item;
            }
            
            String allowedUsers = "";
            for (Object item : listAllowedUsers.getItems()) {
                if (allowedUsers.trim().length() > 0) {
                    allowedUsers += ",";
                }
                allowedUsers += (String)item;
            }

            // sgadmin is always included in the allowed users. The check is a case-insensitive
            // match on each entry. For example, "alice" and "sgadmin2" become "alice,sgadmin" and
            // "sgadmin2,sgadmin", an empty list becomes "sgadmin", and "SGADMIN,bob" is left
            // unchanged.
            if (!Arrays.asList(allowedUsers.trim().toLowerCase().split(",")).contains("sgadmin")) {
                if (allowedUsers.trim().length() > 0) {
                    allowedUsers += ",";
                }
                allowedUsers += "sgadmin";
            }

            // Returns null when the file could not be made. That case is reported as a cancelled
            // operation, and the form is unlocked again without starting any task.
            String configFile = FileUtil.createPolicyConfigFile(tfShortname.getText(), repo, tfAppName.getText(), allowedUsers, DASelected);
            if (configFile == null) {
                pnlCreatePolicy.setDisable(false);
                pnCtrlButtons.setDisable(false);
                lbDAError.setText(ResourceManager.getString("error.operation.cancelled"));
                logger.log(Level.ERROR, ResourceManager.getString("error.operation.cancelled"));
                return;
            }

            // Type 0 starts the add task. Every other value, including 1, starts the edit task
            // with the same arguments.
            if (type == 0) {
                logger.log(Level.INFO, ResourceManager.getString("log.info.policy-add.configuring"));

                Task<Boolean> polAddTask = new PolicyAddTask(configFile, DASelected, pwRequested, tfShortname.getText());

                polAddTask.setOnScheduled(onScheduled);
                polAddTask.setOnSucceeded(onSucceeded);
                // A fresh progress task is made per run because a JavaFX `Task` can only be run
                // once.
                updateProgressTask = new TaskUpdateProgress();
                pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
                lbDAError.textProperty().bind(polAddTask.messageProperty());
                SGAManager.getInstance().setUserInfoListener(this.fromGuiUserData);
                startTasks(polAddTask, updateProgressTask);
            } else {
                logger.log(Level.INFO, ResourceManager.getString("log.info.policy-edit.configuring"));
                Task<Boolean> polAddTask = new PolicyEditTask(configFile, DASelected, pwRequested, tfShortname.getText());

                polAddTask.setOnScheduled(onScheduled);
                polAddTask.setOnSucceeded(onSucceeded);
                updateProgressTask = new TaskUpdateProgress();
                pbProccess.progressProperty().bind(updateProgressTask.progressProperty());
                lbDAError.textProperty().bind(polAddTask.messageProperty());
                SGAManager.getInstance().setUserInfoListener(this.fromGuiUserData);
                startTasks(polAddTask, updateProgressTask);
            }

        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.handleOk(). " + ex.getMessage());
        }
    }

    public int getType() {
        return type;
    }

    /**
     * For type 0 this unlocks the DA and shortname fields and loads the DA choices. For type 1 it
     * fills the form from `policy` and locks the DA and shortname. Other values are only stored.
     */
    public void setType(int type, ObservableList<Actor> daList, String currentDA, Policy policy) {
        try {
            this.type = type;
            if (type == 0) {
                this.tfDAid.setDisable(false);
                this.tfShortname.setDisable(false);
                this.setTfDAid(daList);
            } else if (type == 1) {
                this.setTfDAid(daList);
                tfDAid.setDisable(true);
                tfShortname.setText(policy.getPolicy_shortname().getValue());
                tfShortname.setDisable(true);
                this.tfAppName.setText(policy.getApp_name() == null ? "" : policy.getApp_name().getValue());

                if (policy.getAllowed_users() != null) {
                    // Comma-separated stored values become list items, for example "alice,sgadmin"
                    // becomes the two entries "alice" and "sgadmin". The lists are appended to
                    // without being cleared first.
                    String[] value = policy.getAllowed_users().getValue().split(",");
                    listAllowedUsers.getItems().addAll(Arrays.asList(value));
                }

                if (policy.getRepo() != null) {
                    String[] value = policy.getRepo().getValue().split(",");
                    listRepo.getItems().addAll(Arrays.asList(value));

                }
                // Selects the policy's DA by value among the ids loaded by `setTfDAid` just above.
                tfDAid.getSelectionModel().select(policy.getDa_id().getValue());
            }

        } catch (NullPointerException ex) {
            logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution")
                    + " com.cytenia.sgkms.gui.PolicyFormController.setType(). " + ex.getMessage());
        }

    }

    /**
     * Stores the mode only. It fills no fields and changes no enabled state.
     */
    public void setType(int type) {
        this.type = type;
    }

    public Label getLblStatusMsg() {
        return lblStatusMsg;
    }

    public void setLblStatusMsg(Label lblStatusMsg) {
        this.lblStatusMsg = lblStatusMsg;
    }

    public Label getLbError() {
        return lbError;
    }

    public void setLbError(Label lbError) {
        this.lbError = lbError;
    }

    /**
     * True before any action and after a successful run. False after a cancel.
     */
    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

}
