/*
 * Shows a report of the local host and the product license in a dialog laid out by an FXML file.
 * The constructor loads the layout with this object as controller, which injects the @FXML labels
 * and calls initialize during the load. Initialize defers showInformation with runLater, so the
 * labels are filled after construction. License data comes from SGAManager, whose clearCache is
 * called after each read whatever the outcome.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sga.SGAGeneralException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.util.NetworkUtil;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OSInfo;
import com.cytenia.system.OperationCancelledException;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Window;

/**
 * Dialog class that shows the compliance report.
 */
public class ComplianceReportDialog extends Dialog<Void> implements Initializable {

    @FXML
    private Label siDate;
    @FXML
    private Label siHostname;
    @FXML
    private Label siIP;
    @FXML
    private Label siOS;

    @FXML
    private TextArea licenseKey;
    @FXML
    private Label dataVaults;
    @FXML
    private Label admins;
    @FXML
    private Label machines;
    @FXML
    private Label expiryDate;

    @FXML
    private Label type;
    @FXML
    private Label sgaVersion;
    @FXML
    private Label sgaBuild;
    
    /**
     * Formats the report time with English day and month names regardless of the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Queued on the JavaFX thread, so the labels are filled after the constructor that
        // triggered the load finishes.
        javafx.application.Platform.runLater(() -> showInformation());
    }
    
    public ComplianceReportDialog() throws IOException {
        // Passing the shared bundle lets the FXML resolve its text keys from the same strings
        // ResourceManager uses.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/compliance-report_v2.fxml"), ResourceManager.resourceBundle);
        // Set before load so the loader injects the fields into this instance and calls its
        // initialize.
        fxmlLoader.setController(this);
        AnchorPane layout = fxmlLoader.load();

        this.getDialogPane().setContent(layout);
        this.setResizable(true);
        this.setTitle(ResourceManager.getString("info.dialog.compliance.report.title"));

        Window window = this.getDialogPane().getScene().getWindow();
        // Closing the window only hides it.
        window.setOnCloseRequest(event -> window.hide());
        window.sizeToScene();
    }
    
    // ********************** Events *****************************
    
    @FXML
    private void closeReport(ActionEvent event) {
        this.getDialogPane().getScene().getWindow().hide();
    }

    // ********************** Methods ****************************
    
    public void showInformation() {
        showSystemInformation();
        showLicenseInformation();
    }
    
    private void showSystemInformation() {
        siDate.setText(dateFormat.format(Calendar.getInstance().getTime()));
        siHostname.setText(OSInfo.getHostname());
        siIP.setText(NetworkUtil.getAllIpAddresses());
        siOS.setText(OSInfo.getOs().getName() + " " + OSInfo.getOs().getPlatformName());
    }
    
    private void showLicenseInformation() {
        try {
            SGAManager.LicenseInfo licenseInfo = SGAManager.getInstance().getSGAInfo();

            if (licenseInfo == null) {
                // A null result is handled like a cancelled operation and falls to the
                // restricted-information branch.
                throw new OperationCancelledException();
            }

            sgaVersion.setText(licenseInfo.getVersion());
            sgaBuild.setText(licenseInfo.getBuild());
            licenseKey.setText(licenseInfo.getLicenseKey());
            // Concatenating with an empty string turns the numeric counts into label text.
            dataVaults.setText("" + licenseInfo.getMaxDataVaults());
            admins.setText("" + licenseInfo.getMaxDataAdmins());
            machines.setText("" + licenseInfo.getMaxMachines());
            expiryDate.setText(licenseInfo.getExpiryDate());
            type.setText("" + licenseInfo.getLicenseType());
        } catch (NullUserInfoListenerException | IOException ex) {
            // Read failures show Error in every license label, while cancellation or an SGA
            // refusal shows Restricted information instead.
            sgaVersion.setText("Error");
            sgaBuild.setText("Error");
            licenseKey.setText("Error");
            dataVaults.setText("Error");
            admins.setText("Error");
            machines.setText("Error");
            expiryDate.setText("Error");
            type.setText("Error");
        } catch (OperationCancelledException | SGAGeneralException ex) {
            sgaVersion.setText("Restricted information");
            sgaBuild.setText("Restricted information");
            licenseKey.setText("Restricted information");
            dataVaults.setText("Restricted information");
            admins.setText("Restricted information");
            machines.setText("Restricted information");
            expiryDate.setText("Restricted information");
            type.setText("Restricted information");
        } finally {
            // Runs after success and after both failure branches alike.
            SGAManager.getInstance().clearCache();
        }
    }
}
