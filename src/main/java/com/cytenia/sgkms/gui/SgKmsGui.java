/*
 * JavaFX entry point that registers a user-data listener with SGAManager, checks admin rights,
 * then shows either the operations view, when the installation is licensed and the SO exists, or
 * the setup view. SGAManager's data requests reach promptForPassword through UserData, which
 * answers them with password or yes/no dialogs. The show methods each load an FXML form into a
 * window-modal stage owned by primaryStage, hand the controller the caller's status and error
 * labels, and block until the dialog closes. primaryStage is the state shared between start and
 * every dialog method.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sga.SGAManager.SGADataListener;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.model.Actor;
import com.cytenia.sgkms.model.Policy;
import com.cytenia.sgkms.util.FileUtil;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SgKmsGui extends Application {

    private final static Logger logger = LogManager.getLogger();
    /**
     * Assigned in start only after the admin check passes; each show method passes it to initOwner
     * for its modal dialog.
     */
    private Stage primaryStage;

    @Override
    public void start(Stage stage) {
        // Registered before the try block so that the SGAManager calls inside it have a listener;
        // NullUserInfoListenerException is caught below.
        SGAManager.getInstance().setUserInfoListener(new UserData());
        try {

            // A non-admin user gets the error alert with the exception message, and no main window
            // is shown.
            if (!SGAManager.isSGAdmin()) {
                throw new NoSGAdminException();
            }

            primaryStage = stage;
            final Scene scene;
            // Both checks must pass for the operations view; if either fails, the setup form is
            // loaded.
            if(SGAManager.getInstance().isLicensed() && 
                    SGAManager.getInstance().isSOCreated())
            {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/sg-kms-op-v2.fxml"), ResourceManager.resourceBundle);
                AnchorPane root = loader.load();
                scene = new Scene(root);

                // The controller exists only after load(); it receives this object and the stage
                // so it can open the dialogs defined below.
                SGKmsOPController controller = loader.getController();
                controller.setSgKmsGui(this);
                controller.setPrimaryStage(primaryStage);
            }
            else
            {
                logger.log(Level.INFO, "sga is not configured proceeding to setup");
                // Unlike the operations branch, the setup controller is given no reference to this
                // object or the stage.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/sg-kms-setup.fxml"), ResourceManager.resourceBundle);
                AnchorPane root = loader.load();
                scene = new Scene(root);
                    
            }
           
            stage.setTitle("SG-TDE User Interface");
            stage.setScene(scene);
            // Sizing to the scene first and then disabling resizing fixes the window at the FXML
            // layout's preferred size.
            stage.sizeToScene();
            stage.setResizable(false);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/sg-kms.png")));
            stage.show();
        
        } catch (MaxPwTryiesException | NoSGAdminException | OperationCancelledException ex) {
            // These three exceptions show only their message text; the next two handlers pass the
            // exception object itself, and only IOException is also logged at FATAL.
            Alert alert = new CustomAlert(Alert.AlertType.ERROR, "SG-KMS Error", "Error starting SG-KMS", ex.getMessage());
            alert.showAndWait();
        } catch (NullUserInfoListenerException ex) {
            Alert alert = new CustomAlert("SG-KMS Error", null, "Error starting SG-KMS", ex);
            alert.showAndWait();
        } catch (IOException ex) {
            logger.log(Level.FATAL, "", ex);
            Alert alert = new CustomAlert("SG-KMS Error", null, "Error starting SG-KMS", ex);
            alert.showAndWait();
        } finally {
            // Runs whether startup succeeded or failed, so the SGAManager cache is cleared in
            // every case.
            if (SGAManager.getInstance() != null) {
                SGAManager.getInstance().clearCache();
            }
        }
    }

    /**
     * Answers a data request from SGAManager. The sudo password and the master keys pick the
     * prompt text for a password dialog; SG_OVERWRITE asks a yes/no/cancel question instead.
     * Returns the entered characters, "YES" or "NO" for SG_OVERWRITE, or null when the user
     * cancels. Any other type shows the dialog with null header and prompt.
     */
    public static char[] promptForPassword(int dataType, String errMsg) {
        String headerText = null;
        String prompt = null;

        switch (dataType) {
            case SGADataListener.SUDO_PW:
                // The USER environment variable is passed as an argument to the sudo message.
                headerText = ResourceManager.getString("label.data-request.sudo-pw.msg", System.getenv("USER"));
                prompt = ResourceManager.getString("label.sudo.pw.caption");
                break;
            case SGADataListener.SG_NEW_SMK:
                headerText = ResourceManager.getString("label.data-request.sg-new-smk.msg");
                prompt = ResourceManager.getString("label.new-smk.caption");
                break;
            case SGADataListener.SG_NEW_SMK_AGAIN:
                headerText = ResourceManager.getString("label.data-request.sg-new-smk-again.msg");
                prompt = ResourceManager.getString("label.retype-smk.caption");
                break;
            case SGADataListener.SG_SMK:
                headerText = ResourceManager.getString("label.data-request.sg-smk.msg");
                prompt = ResourceManager.getString("label.smk.caption");
                break;
            case SGADataListener.SG_NEW_DMK:
                headerText = ResourceManager.getString("label.data-request.sg-new-dmk.msg");
                prompt = ResourceManager.getString("label.new-dmk.caption");
                break;
            case SGADataListener.SG_NEW_DMK_AGAIN:
                headerText = ResourceManager.getString("label.data-request.sg-new-dmk-again.msg");
                prompt = ResourceManager.getString("label.retype-dmk.caption");
                break;
            case SGADataListener.SG_DMK:
                headerText = ResourceManager.getString("label.data-request.sg-dmk.msg");
                prompt = ResourceManager.getString("label.dmk.caption");
                break;
            case SGADataListener.SG_OVERWRITE:
                headerText = ResourceManager.getString("info.alert.overwrite.confirm.header");
                prompt = ResourceManager.getString("label.data-request.sg-overwrite.msg");
                // The same header string goes in both the second and third arguments.
                Alert alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL, headerText, headerText, prompt);
                Optional<ButtonType> confirmation = alert.showAndWait();
                // Any button other than YES or NO, including cancel, makes the method return null.
                if(confirmation.get() == CustomAlert.YES)
                    return "YES".toCharArray();
                else if(confirmation.get() == CustomAlert.NO)
                    return "NO".toCharArray();
                else
                    return null;
        }

        // The error is put on its own line above the usual header, e.g. errMsg "Wrong password"
        // gives "Wrong password\n" followed by the header text.
        if (errMsg != null) {
            headerText = errMsg + "\n" + headerText;
        }

        // The dialog title is a fixed English string, unlike the localized header and prompt.
        PasswordDialog pwDialog = new PasswordDialog("Enter Password", headerText, prompt);
        Optional<String> result = pwDialog.showAndWait();

        // A present value, even an empty string, becomes a char array; an empty Optional, which
        // means the dialog was cancelled, returns null.
        if (result.isPresent()) {
            return result.get().toCharArray();
        }
        return null;
    }

    /**
     * Adapter installed in start; it forwards every request unchanged to promptForPassword.
     */
    private static class UserData implements SGADataListener {

        @Override
        public char[] requestUserData(int dataType, String errMsg) {
            return promptForPassword(dataType, errMsg);
        }

    }
    
    /**
     * Loads the SO form, reads the SO actor from the fixed so.conf path and gives it to
     * DaFormController with type 2. Returns true once the dialog closes, whatever the user did,
     * and false only when an IOException is thrown in the try block.
     */
    public boolean showSOInterface(String title, Label lblStatusMsg, Label lbError)
    {
        try {
            // Load the fxml file and create a new stage for the popup dialog.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/so-form.fxml"), ResourceManager.resourceBundle);
            AnchorPane page = loader.load();

            // Create the dialog Stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle(title);
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // Set the person into the controller.
            DaFormController controller = loader.getController();
            Actor so = FileUtil.getSO("/etc/serverg/so.conf");
            controller.setActor(so);
            // Type 2 is used only here; showDAInterface passes 0, 1 or other values to the same
            // controller class.
            controller.setType(2);
            controller.setDialogStage(dialogStage);
            controller.setLblStatusMsg(lblStatusMsg);
            controller.setLbError(lbError);
            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Type 0 opens the new-DA form; any other value opens the edit form. The actor is passed only
     * when type is 1; otherwise the controller's current SMK is cleared.
     */
    public boolean showDAInterface(String title, Actor daActor,int type, Label lblStatusMsg, Label lbError) {
        try {
            // Load the fxml file and create a new stage for the popup dialog.
            FXMLLoader loader;
            if(type == 0)
            {
                loader = new FXMLLoader(getClass().getResource("/fxml/da-form.fxml"), ResourceManager.resourceBundle);
            }
            else
            {
                loader = new FXMLLoader(getClass().getResource("/fxml/da-form-edit.fxml"), ResourceManager.resourceBundle);   
            }
            AnchorPane page = loader.load();

            // Create the dialog Stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle(title);
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // Set the person into the controller.
            DaFormController controller = loader.getController();
            controller.setType(type);
            // Values other than 0 and 1 also open the edit form but get no actor; for example,
            // type 2 loads da-form-edit.fxml and calls cleanCurrSMK.
            if(type == 1)
            {
                controller.setActor(daActor);
            }
            else
            {
                controller.cleanCurrSMK();
            }
            controller.setLblStatusMsg(lblStatusMsg);
            controller.setLbError(lbError);
            controller.setDialogStage(dialogStage);
            

            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();

            // True means only that the dialog was shown and closed, not that anything was saved.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    } 
    
    /**
     * Unlike the other show methods, this one returns the controller's isResult() after the dialog
     * closes, so the caller learns whether the form finished with a result.
     */
    public boolean showPolicyInterface(String title, Policy policy, ObservableList<Actor> dataDA, int type,Label lblStatusMsg, Label lbError) {
        try {
            // Load the fxml file and create a new stage for the popup dialog.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/policy-form.fxml"), ResourceManager.resourceBundle);
            AnchorPane page = loader.load();

            // Create the dialog Stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle(title);

            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // Set up the controller.
            PolicyFormController controller = loader.getController();
            // This is the only dialog that gives its controller the primary stage.
            controller.setPrimaryStage(primaryStage);
            // A null policy passes a null DA id; a non-null policy must have its da_id property
            // set, or getValue() fails.
            controller.setType(type, dataDA, policy == null ? null : policy.getDa_id().getValue(), policy);
            controller.setLbError(lbError);
            controller.setLblStatusMsg(lblStatusMsg);
            controller.setDialogStage(dialogStage);
            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();

            return controller.isResult();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Reassigns one policy and offers the given DA list. It uses the same FXML and controller as
     * the list variant below and always returns true after the dialog closes.
     */
    public boolean showReassignPolicy(String title, Policy policy, ObservableList<Actor> dataDA, Label lblStatusMsg, Label lbError)
    {
        try {
            // Load the fxml file and create a new stage for the popup dialog.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/policy-reassign.fxml"), ResourceManager.resourceBundle);
            AnchorPane page = loader.load();

            // Create the dialog Stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle(title);

            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // Set up the controller.
            PolicyFormController controller = loader.getController();
            // prepareReassign runs before setType(2); showPolicyInterface instead passes its data
            // through setType.
            controller.prepareReassign(dataDA, policy);
            controller.setType(2);
            controller.setLbError(lbError);
            controller.setLblStatusMsg(lblStatusMsg);
            controller.setDialogStage(dialogStage);
            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Reassigns from a list of policies. It differs from the single-policy overload only in which
     * prepareReassign variant it calls.
     */
    public boolean showReassignPolicy(String title, ObservableList<Policy> dataPolicy, Label lblStatusMsg, Label lbError)
    {
        try {
            // Load the fxml file and create a new stage for the popup dialog.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/policy-reassign.fxml"), ResourceManager.resourceBundle);
            AnchorPane page = loader.load();

            // Create the dialog Stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle(title);

            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // Set up the controller.
            PolicyFormController controller = loader.getController();
            controller.prepareReassign(dataPolicy);
            controller.setType(2);
            controller.setLbError(lbError);
            controller.setLblStatusMsg(lblStatusMsg);
            controller.setDialogStage(dialogStage);
            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
