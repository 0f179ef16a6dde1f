/*
 * Shows a resizable dialog that lists each policy from the server configuration file with its
 * repository path, creation date and mount status. The constructor loads the FXML layout with this
 * object as its controller, so initialize runs during that load and sets up the table columns.
 * Loading the rows is queued with Platform.runLater and happens after initialize returns, on the
 * FX thread. For each policy, loadData builds one PolicyStatus row. The date comes from the
 * policy's own created text, or else from a millisecond timestamp in a properties file, or else
 * stays "N/A". The status comes from SGAManager.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.model.Policy;
import com.cytenia.sgkms.model.PolicyStatus;
import com.cytenia.sgkms.util.FileUtil;
import com.cytenia.system.MaxPwTryiesException;
import com.cytenia.system.NullUserInfoListenerException;
import com.cytenia.system.OperationCancelledException;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityStatus extends Dialog<Void> implements Initializable {

    @FXML
    private Label fxTitleApp;
    @FXML
    private Hyperlink btnExit;

    @FXML
    private TableView<PolicyStatus> tableView;
    @FXML
    private TableColumn<PolicyStatus, String> policyNameColumn;
    @FXML
    private TableColumn<PolicyStatus, String> pathColumn;
    @FXML
    private TableColumn<PolicyStatus, String> creationColumn;
    @FXML
    private TableColumn<PolicyStatus, String> statusColumn;

    private static final Logger logger = LogManager.getLogger();
    /**
     * Parses the policy's created text with English day and month names, so the parse does not
     * depend on the default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
    /**
     * Output format for the creation column; unlike dateFormat it uses the default locale for
     * month names.
     */
    private final SimpleDateFormat reportFormat = new SimpleDateFormat("yyyy-MMM-dd");

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Unconstrained resizing lets each column keep its own width instead of being squeezed to
        // fit the table.
        tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Policy column
        policyNameColumn.setCellValueFactory((cellData) -> cellData.getValue().getPolicy());
        // Path column 
        pathColumn.setCellValueFactory((cellData) -> cellData.getValue().getPath());
        // Creation column 
        creationColumn.setCellValueFactory((cellData) -> cellData.getValue().getCreationDate());
        creationColumn.setStyle("-fx-alignment: CENTER;");
        // Status column 
        statusColumn.setCellValueFactory((cellData) -> cellData.getValue().getStatus());
        statusColumn.setStyle("-fx-alignment: CENTER;");

        // The path column fills whatever width is left, and the binding recomputes it whenever any
        // of these widths changes; e.g. a table 800 wide with other columns of 200, 150 and 100
        // gives the path column 350.
        pathColumn.prefWidthProperty().bind(tableView.widthProperty().subtract(policyNameColumn.widthProperty()).subtract(creationColumn.widthProperty()).subtract(statusColumn.widthProperty()));
        // Deferred so the table is filled only after initialize and the constructor have finished
        // setting up the dialog.
        Platform.runLater(() -> loadData());
    }

    public SecurityStatus() throws IOException {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/security-status.fxml"), ResourceManager.resourceBundle);
        // The controller must be set before load, otherwise the @FXML fields stay null and
        // initialize is not called on this instance.
        fxmlLoader.setController(this);
        GridPane layout = fxmlLoader.load();
        this.getDialogPane().setContent(layout);
        this.setResizable(true);

        this.setTitle(ResourceManager.getString("info.dialog.compliance.security-status.title"));

        Window window = this.getDialogPane().getScene().getWindow();
        // Closing from the window frame just hides the window.
        window.setOnCloseRequest((event) -> {
            window.hide();
        });

        window.sizeToScene();

    }

    /**
     * Handler referenced from the FXML layout; it hides the window without setting any dialog
     * result.
     */
    @FXML
    private void close(ActionEvent event) {
        // get a handle to the stage
        this.getDialogPane().getScene().getWindow().hide();
    }

    private void loadData() {

        FileUtil.chown("/etc/serverg/serverg.conf", "sgadmin", "sgadmin");

        ObservableList<Policy> policies = FileUtil.getPolicyList("/etc/serverg/serverg.conf");

        // Clearing first means each call replaces the rows instead of appending duplicates.
        tableView.getItems().clear();
        for (Policy p : policies) {
            String fecha = "N/A";
            Properties props = null;
            try {
                // The properties file is read again for every policy; a null result leaves the
                // date as "N/A".
                props = FileUtil.loadPropertiesFile("/etc/serverg/sg-tde.properties");
                if (props != null) {
                    try {
                        // For a short name "db" the key is "policy.create_date.db". A missing key
                        // or a non-numeric value makes parseLong throw; the error is logged and
                        // the date stays "N/A".
                        String fechaNum = props.getProperty("policy.create_date." + p.getPolicy_shortname().getValue());
                        fecha = reportFormat.format(new Date(Long.parseLong(fechaNum)));
                    } catch (Exception ex) {
                        logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution") + ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution") + ex.getMessage());
            }

            // Stays "Unknown" only when the mount check throws one of the listed exceptions.
            String status = "Unknown";
            try {
                status = (SGAManager.getInstance().isPolicyMounted(p.getPolicy_shortname().getValue())) ? ResourceManager.getString("info.status.policy.mounted") : ResourceManager.getString("info.status.policy.unmounted");
            } catch (NullUserInfoListenerException | MaxPwTryiesException | NoSGAdminException | OperationCancelledException ex) {
                logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution") + ex.getMessage());
            }

            // A parsable created value overrides the date taken from the properties file.
            if (p.getCreated() != null) {
                try {
                    fecha = reportFormat.format(dateFormat.parse(p.getCreated().getValue()));
                } catch (ParseException ex) {
                    // Keep the previously determined date
                }
            }

            tableView.getItems().add(new PolicyStatus(p.getPolicy_shortname().getValue(),
                    p.getRepo().getValue(),
                    fecha,
                    status
            ));

        }

    }
}
