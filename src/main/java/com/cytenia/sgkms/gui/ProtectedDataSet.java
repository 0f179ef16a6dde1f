/*
 * Shows a resizable dialog that lists each repository of every protection policy in a table with
 * its path, cipher, creation date, users, data admin and mount status. The constructor loads the
 * FXML layout with this object as controller, so `initialize` binds each column to a `DataSets`
 * property and then queues `loadData` on the FX thread. `loadData` reads the policy list from the
 * server configuration and skips policies without a repository. It takes each creation date from a
 * properties file or from the policy itself, asks `SGAManager` whether each encoded path is
 * mounted, and adds one row per repository. The window's close button and the `close` handler both
 * just hide the window.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sga.NoSGAdminException;
import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.model.DataSets;
import com.cytenia.sgkms.model.Policy;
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

public class ProtectedDataSet extends Dialog<Void> implements Initializable {
    
    @FXML private Label fxTitleApp;
    @FXML private Hyperlink btnExit;
    @FXML private TableView<DataSets> tableView;
    
    @FXML private TableColumn<DataSets, String> pathColumn;
    @FXML private TableColumn<DataSets, String> algoColumn;
    @FXML private TableColumn<DataSets, String> createOnColumn;
    @FXML private TableColumn<DataSets, String> usersColumn;
    @FXML private TableColumn<DataSets, String> daColumn;
    @FXML private TableColumn<DataSets, String> statusColumn;
    
    private static final Logger logger = LogManager.getLogger();
    /**
     * Parses the policy's `created` text (English day and month names, then the year last);
     * `Locale.US` keeps parsing independent of the machine's default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	
         // resize the columns width with the parent window
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Each factory returns the row object's own property, so a cell shows that property's
        // current value rather than a copy.
        pathColumn.setCellValueFactory((cellData) -> cellData.getValue().getPath());
        algoColumn.setCellValueFactory((cellData) -> cellData.getValue().getAlgo());
        algoColumn.setStyle("-fx-alignment: CENTER;");
        createOnColumn.setCellValueFactory((cellData) -> cellData.getValue().getCreationDate());
        createOnColumn.setStyle("-fx-alignment: CENTER;");
        usersColumn.setCellValueFactory((cellData) -> cellData.getValue().getUsers());
        daColumn.setCellValueFactory((cellData) -> cellData.getValue().getDataAdmin());
        statusColumn.setCellValueFactory((cellData) -> cellData.getValue().getStatus());
        statusColumn.setStyle("-fx-alignment: CENTER;");
              
        // Deferring the load lets the FXML load and the constructor finish first, so the dialog
        // exists before the file reads and mount checks run.
        Platform.runLater(() -> { loadData(); });
    }    
    
    public ProtectedDataSet() throws IOException {
        
    	// The controller must be set before `load()`, so that the `@FXML` fields are injected into
    	// this instance and `initialize` runs on it during the load.
    	FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/protected-data-set.fxml"), 
       		 															ResourceManager.resourceBundle);		         	
   		fxmlLoader.setController(this);
   		GridPane layout = fxmlLoader.load();

        getDialogPane().setContent(layout);
        setResizable(true);
        setTitle(ResourceManager.getString("info.dialog.compliance.data-sets.title"));
        
        // if the user click on the X button, then its equivalent to the close button
        Window window = getDialogPane().getScene().getWindow();
        // Hiding on the window's close request makes the title-bar X act like the exit link's
        // `close` handler.
        window.setOnCloseRequest((event) -> { window.hide(); });   
        window.sizeToScene();
    }
    
    @FXML
    private void close(ActionEvent event) { getDialogPane().getScene().getWindow().hide(); }
    
    private void loadData() {
    	
    	// Display format for the Created On column, for example a year, a short month name and a
    	// day joined by dashes; the month name follows the default locale.
    	final SimpleDateFormat reportFormat = new SimpleDateFormat("yyyy-MMM-dd");
    	
    	/*
    	 * Make the sgadmin user owner/group of serverg.conf before reading it.
    	 */
    	FileUtil.chown("/etc/serverg/serverg.conf", "sgadmin", "sgadmin");
    	
    	ObservableList<Policy> policies = FileUtil.getPolicyList("/etc/serverg/serverg.conf");
    	
    	// Clearing first keeps a repeated load from duplicating rows.
    	tableView.getItems().clear();   
    	for(Policy p : policies) {
    		
    		if(p.getRepo() == null)
    			continue;
    		
    		// Stays "N/A" when neither the properties file nor the policy's `created` value yields
    		// a date.
    		String fecha = "N/A";
    		/*
             * policy creation time, stored in milliseconds
             */
            Properties props = null; 
            
            try {
                 
            	props = FileUtil.loadPropertiesFile("/etc/serverg/sg-tde.properties");
                 
                 if (props != null) {                	             
                     try {
                           
                    	 	// The key is "policy.create_date." plus the policy short name, and its
                    	 	// value is read as epoch milliseconds. A missing key gives null, so
                    	 	// `parseLong` throws, the error is logged and `fecha` keeps its
                    	 	// previous value.
                    	 	String fechaNum = props.getProperty("policy.create_date." + p.getPolicy_shortname().getValue());                     
                    	 	fecha = reportFormat.format(new Date( Long.parseLong(fechaNum) ) );
	    		
	                     } catch (Exception ex) {
	                           
	                    	 	logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution: ") + ex.getMessage());    
	                           
	                     }
                 }

            } catch (Exception ex) {
                logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution: ") + ex.getMessage());
            } 
    		
    		/*
    		 * Verify if policy is mounted or not
    		 */  
    		String[] repos = p.getRepo().getValue().split("\\b*,\\b*");  
    		// `repos` and `encrepos` are split the same way and used by the same index, so the
    		// i-th encoded path is the one checked for the i-th repository.
    		String[] encrepos = p.getEncodedPath().split("\\b*,\\b*");
    		
    		for(int i = 0; i < repos.length; i++ ) {

    			// Stays "Unknown" when the mount query throws one of the caught exceptions.
    			String status = "Unknown";
            	try {            		
            		status = com.cytenia.sga.SGAManager.getInstance().isPolicyMounted(encrepos[i], true) 
            				? ResourceManager.getString("info.status.policy.mounted") : ResourceManager.getString("info.status.policy.unmounted");
            	} catch (NullUserInfoListenerException | MaxPwTryiesException | NoSGAdminException | OperationCancelledException ex) {
            		
            		logger.log(Level.ERROR, ResourceManager.getString("error.operation.execution") + ex.getMessage());
            	}
            	
            	// A `created` value from the policy overrides the date from the properties file; a
            	// parse failure is ignored and leaves `fecha` unchanged.
            	if(p.getCreated() != null) {
            		
            		try {
            			fecha = reportFormat.format(dateFormat.parse( p.getCreated().getValue() ) );       			
            		} catch (ParseException ex) {}            	
            	} 
    			
    			// Every repository of one policy gets the same cipher, users, data admin and date,
    			// and only path and status differ per row.
    			tableView.getItems().add(new DataSets(repos[i], p.getCipher().getValue(), fecha, p.getAllowed_users().getValue(), p.getDa_id().getValue(), status));	
    		} // for(int i = 0; i < repos.length; i++ )    		
    	} // for(Policy p : policies) 
    }
}
