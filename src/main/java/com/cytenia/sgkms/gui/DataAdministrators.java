/*
 * Shows a resizable dialog listing data administrators from two configuration files, current ones
 * first and revoked ones after. Loading the FXML with this object as controller makes the loader
 * inject the fields and call initialize, which binds the columns and defers loadData to the FX
 * thread. loadData sets each actor's status and responsibility and rewrites creation and rotation
 * dates into one report format, falling back to timestamps from a properties file.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.model.Actor;
import com.cytenia.sgkms.model.Policy;
import com.cytenia.sgkms.util.FileUtil;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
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

public class DataAdministrators extends Dialog<Void> implements Initializable {
    @FXML
    private Label fxTitleApp;
    @FXML
    private Hyperlink btnExit;
    @FXML
    private TableView<Actor> tableView;
    @FXML
    private TableColumn<Actor, String> nameColumn;
    @FXML
    private TableColumn<Actor, String> creationColumn;
    @FXML
    private TableColumn<Actor, String> statusColumn;
    @FXML
    private TableColumn<Actor, String> resposabilityColumn;
    @FXML
    private TableColumn<Actor, String> rotationColumn;
    @FXML
    private TableColumn<Actor, String> emailColumn;

    private static final Logger logger = LogManager.getLogger();

    /**
     * Parses the dates actors carry; US names keep parsing independent of the default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
    private final SimpleDateFormat reportFormat = new SimpleDateFormat("yyyy-MMM-dd");

    @Override
    public void initialize(URL url, ResourceBundle rb) {        
        // Columns keep their given widths rather than being stretched to fill the table; the two
        // bindings below share out the rest.
        tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        
        // Initialize the table columns.
        nameColumn.setCellValueFactory(
                cellData -> cellData.getValue().getName());
        creationColumn.setCellValueFactory(
                cellData -> cellData.getValue().getCreated());
        creationColumn.setStyle("-fx-alignment: CENTER;");

        statusColumn.setCellValueFactory(
                cellData -> cellData.getValue().getStatus());
        statusColumn.setStyle("-fx-alignment: CENTER;");
        
        resposabilityColumn.setCellValueFactory(
                cellData -> cellData.getValue().getResponsible());
        
        rotationColumn.setCellValueFactory(
                cellData -> cellData.getValue().getRotated());
        rotationColumn.setStyle("-fx-alignment: CENTER;");
        
        emailColumn.setCellValueFactory(
                cellData -> cellData.getValue().getEmail());
        // Email takes 40% of the width the four fixed columns leave. With a 1000 px table and name
        // 120, creation 100, status 80 and rotation 100, 600 px remain and email gets 240.
        emailColumn.prefWidthProperty().bind(tableView.widthProperty()
                        .subtract(creationColumn.widthProperty())
                        .subtract(statusColumn.widthProperty())
                        .subtract(rotationColumn.widthProperty())
                        .subtract(nameColumn.widthProperty()).multiply(.4));
                                                
        // Responsibility takes whatever the email column leaves of that remainder, 360 px in the
        // same example, so the six columns together fill the table width.
        resposabilityColumn.prefWidthProperty().bind(tableView.widthProperty()
                        .subtract(creationColumn.widthProperty())
                        .subtract(statusColumn.widthProperty())
                        .subtract(rotationColumn.widthProperty())
                        .subtract(nameColumn.widthProperty())
                        .subtract(emailColumn.widthProperty()));
        
        // Deferred to a later pulse on the FX thread so the table is filled after initialize
        // returns and the FXML load completes.
        Platform.runLater(() -> {
            loadData();
        });
    }  
    
    public DataAdministrators() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/data-administrators.fxml"), ResourceManager.resourceBundle);
        fxmlLoader.setController(this);
        GridPane layout = fxmlLoader.load();
        getDialogPane().setContent(layout);
        setResizable(true);
        setTitle(ResourceManager.getString("info.dialog.compliance.data-admin.title"));
        final Window window = getDialogPane().getScene().getWindow();
        // A Dialog ignores a window close request when its pane has no cancel-type button, and
        // none is added here; hiding the window directly lets the title-bar close button work.
        window.setOnCloseRequest(event -> {
            window.hide();
        });
        window.sizeToScene();
    }
    
    @FXML
    private void close(final ActionEvent event) {
        // hide this current window
        getDialogPane().getScene().getWindow().hide();
    }

    private void loadData() {
        FileUtil.chown("/etc/serverg/serverg.conf", "sgadmin", "sgadmin");
        ObservableList<Policy> policies = FileUtil.getPolicyList("/etc/serverg/serverg.conf");
        
        String[] configs = {"/etc/serverg/da.conf","/etc/serverg/revoke_da.conf"};
        String[] status = {"Current","Revoked"};
        
        ObservableList<Actor> items = FXCollections.observableArrayList();
        
        // Index i picks the file, the status text and the flag passed to getDAList, which is true
        // only for the revoked file.
        for (int i = 0; i<configs.length; i++) {
            FileUtil.chown(configs[i], "sgadmin", "sgadmin");
            ObservableList<Actor> admins = FileUtil.getDAList(configs[i], i == 1);
            
            for (Actor admin : admins) {
                admin.setStatus(new SimpleStringProperty(status[i]));
                // Only current administrators get their repositories listed; revoked ones always
                // show N/A.
                if (i < 1) {
                    admin.setResponsible(new SimpleStringProperty(getResponsibles(admin, policies)));
                }
                else {
                    admin.setResponsible(new SimpleStringProperty("N/A"));
                }
                                                
                // The properties are reloaded for every actor; if loading fails, props stays null
                // and the defaults N/A for creation and Never for rotation are kept.
                Properties props = null;
                String mkgd = "N/A";
                String mkrd = "Never";
                try {
                    props = FileUtil.loadPropertiesFile("/etc/serverg/sg-tde.properties");
                } catch (IOException ex) {
                    logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution") + " com.cytenia.sgkms.gui.SGKmsOPControllerv2.showDA(). "+ex.getMessage());
                }
                if (props != null) {
                    try {
                        // The value is read as epoch milliseconds under a key made from the
                        // actor's id; a missing key gives null, Long.parseLong throws, and the
                        // error is logged with the default left in place.
                        String fecha = props.getProperty("dmk.gd_"+admin.getId().getValue());
                        mkgd = reportFormat.format(new Date(Long.parseLong(fecha)));
                    } catch (Exception ex) {
                        logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution") + ex.getMessage());
                    }
                    try {
                        String fecha = props.getProperty("dmk.rd_"+admin.getId().getValue());
                        mkrd = reportFormat.format(new Date(Long.parseLong(fecha)));
                    } catch (Exception ex) {
                        logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution") + ex.getMessage());
                    }
                }
                // The properties timestamp is used only when the actor carries no creation
                // property at all; a present value is reparsed, and one that does not match
                // dateFormat becomes N/A.
                if (admin.getCreated() == null) {
                    admin.setCreated(new SimpleStringProperty(mkgd));
                }
                else {
                    try {
                        admin.setCreated(new SimpleStringProperty(reportFormat.format(dateFormat.parse(admin.getCreated().getValue()))));
                    } catch (ParseException ex) {
                        admin.setCreated(new SimpleStringProperty("N/A"));
                    }
                }

                // Rotation follows the same rule, with Never as the fallback when no timestamp was
                // found.
                if (admin.getRotated() == null) {
                    admin.setRotated(new SimpleStringProperty(mkrd));
                }
                else {
                    try {
                        admin.setRotated(new SimpleStringProperty(reportFormat.format(dateFormat.parse(admin.getRotated().getValue()))));
                    } catch (ParseException ex) {
                        admin.setRotated(new SimpleStringProperty("N/A"));
                    }
                }
            }
            
            // The first list returned becomes the table's list and the revoked actors are appended
            // to it, so current rows always come first.
            if (i == 0) {
                items = admins;
            }
            else {
                items.addAll(admins);
            }
        }
        tableView.setItems(items);
    }
    
    /**
     * Joins with commas, no spaces, the repository names of every policy whose data-administrator
     * id equals the actor's id, in policy order and keeping repeats; two matching policies with
     * repos A and B give A,B, and none gives N/A.
     */
    private String getResponsibles(Actor admin, ObservableList<Policy> policies) {
        String result = "";
        for (Policy p : policies) {
            if (admin.getId().getValue().equals(p.getDa_id().getValue())) {
                result += (result.isEmpty()?"":",")+p.getRepo().getValue();
            }
        }
        if (result.isEmpty()) {
            result = "N/A";
        }
        return result;
    }
}
