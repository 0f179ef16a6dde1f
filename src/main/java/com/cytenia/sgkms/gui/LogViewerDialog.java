/*
 * Shows a dialog for browsing the application's log files one file at a time, with entries
 * coloured by level and filtered by a minimum severity. At construction, listLogFiles collects and
 * orders the files in the log folder. loadLogFile then parses the first file into LogView's
 * backing list through LogRecord.parse. The Prev and Next handlers move currentLog with
 * wrap-around, reload the chosen file and call updateControls to refresh the button states and the
 * page label. The level ChoiceBox drives LogView's filterLevel property, which rebuilds the
 * filtered list that the view displays.
 */
package com.cytenia.sgkms.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.spi.StandardLevel;

public class LogViewerDialog extends Dialog<Void>{

    private LogView logView;
    private List<String> logFiles;
    private Button nextButton;
    private Button prevButton;
    /**
     * Index into logFiles of the file on screen; stays -1 when the folder holds no matching file,
     * which disables both buttons.
     */
    private int currentLog;
    private static String LOG_FOLDER = "/var/log/serverg";
    /**
     * Besides selecting files, its length plus one sets where extractNumber starts reading a
     * file's number.
     */
    private static String LOG_PREFIX = "sg-kms";
    private Label currentPage;

    public LogViewerDialog(){
        logView = new LogView();
        logView.setPrefWidth(600);
        ChoiceBox<Level> filterLevel = new ChoiceBox<>(FXCollections.observableArrayList(Level.values()));
        filterLevel.getItems().remove(Level.OFF);
        filterLevel.getItems().remove(Level.TRACE);
        // The binding overrides the DEBUG that LogView's constructor sets. ALL has the largest
        // intLevel, so every record passes until another level is chosen.
        filterLevel.getSelectionModel().select(Level.ALL);
        logView.filterLevelProperty().bind(filterLevel.getSelectionModel().selectedItemProperty());
        prevButton = new Button("Prev");
        nextButton = new Button("Next");
        HBox navButtons = new HBox(5, prevButton, nextButton);
        navButtons.setAlignment(Pos.CENTER_RIGHT);
        Region region0 = new Region();
        HBox.setHgrow(region0, Priority.ALWAYS);
        Region region1 = new Region();
        HBox.setHgrow(region1, Priority.ALWAYS);
        currentPage = new Label(".../...");
        // Walks backwards with wrap: from index 0 it jumps to the last file. With 3 files, 0 → 2 →
        // 1, where updateControls then disables Prev.
        prevButton.setOnAction(event -> {
            if(currentLog < 0)
                return;
            if(currentLog == 0)
                currentLog = logFiles.size();            
            currentLog--; 
            loadLogFile(logFiles.get(currentLog));
            updateControls();
        });
        // Walks forwards with wrap: from the last index it goes to 0. With 3 files, 1 → 2 → 0,
        // where Next becomes disabled.
        nextButton.setOnAction(event -> {
            if(currentLog >= logFiles.size())
                return;
            if(currentLog == (logFiles.size() - 1))
                currentLog = -1;
            currentLog++;
            loadLogFile(logFiles.get(currentLog));
            updateControls();
        });
        HBox controls = new HBox(10, filterLevel, region0, currentPage, region1, navButtons);
        controls.setMinHeight(Region.USE_PREF_SIZE);
        VBox layout = new VBox(10, controls, logView);
        VBox.setVgrow(logView, Priority.ALWAYS);        
        getDialogPane().setContent(layout);
        getDialogPane().getStylesheets().add(getClass().getResource("/styles/log-view.css").toExternalForm());
        setResizable(true);
        
        // No button types are added to the pane, so a JavaFX dialog would ignore the window's
        // close button; this handler hides the window directly.
        Window window = getDialogPane().getScene().getWindow();
        window.setOnCloseRequest(event -> {
           window.hide();
        });
        // currentLog is set to 0 only after a file exists, so an empty folder leaves -1 for
        // updateControls.
        logFiles = listLogFiles();
        currentLog = -1;
        if(logFiles.size() > 0){
            loadLogFile(logFiles.get(0));
            currentLog = 0;
        }
        updateControls();
    }
    
    /**
     * Replaces the contents of logView.logItems with the parsed lines of one file; lines that
     * LogRecord.parse rejects are skipped. Failures are logged rather than thrown, so the dialog
     * stays open.
     */
    private void loadLogFile(final String file){        
        BufferedReader buffer = null;
        try {      
            File logFile =  new File(file);
            buffer = new BufferedReader(new FileReader(logFile));
            String line;
            // Clearing happens after the reader opens, so a missing file leaves the previous
            // entries on screen. An IOException in mid-read leaves the lines read so far.
            logView.logItems.clear();
            while ((line = buffer.readLine()) != null) {
                LogRecord record = LogRecord.parse(line);
                if (record != null)
                    logView.logItems.add(record);
            }
        }catch (FileNotFoundException ex) {
            Logger.getLogger(SGKmsOPController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }catch (IOException ex) {
            Logger.getLogger(SGKmsOPController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }finally {
            try {
                if(buffer != null)
                    buffer.close();
            }catch (IOException ex) {
                Logger.getLogger(SGKmsOPController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Page label example with 3 files: index 0 shows "3/3", index 2 shows "2/3" and index 1 shows
     * "1/3". Next is off at index 0, and Prev is off at index 1 or when only one file exists.
     */
    private void updateControls(){
        nextButton.setDisable(currentLog <= 0 );//at latest log file,last log
        prevButton.setDisable(currentLog < 0 || currentLog == 1 || logFiles.size() == 1); //at oldest log file or last log
        String total = String.valueOf(logFiles.size());
        if(currentLog == 0)
            currentPage.setText(total+"/"+total);
        else
            currentPage.setText(currentLog+"/"+total);
    }
    
    /**
     * Returns absolute paths of regular files whose names start with LOG_PREFIX, ordered by the
     * number in each name. A missing or unreadable folder makes listFiles return null, which gives
     * an empty list.
     */
    private List<String> listLogFiles(){
        File folder = new File(LOG_FOLDER);
        File[] listOfFiles = folder.listFiles();
        List<String> result = new ArrayList<>();  
        if(listOfFiles == null)
            return result;
        // Ascending by number, so an unnumbered file (number 0) comes first and becomes index 0,
        // the file shown on opening.
        Arrays.sort(listOfFiles, new Comparator<File>(){
            @Override
            public int compare(File o1, File o2) {
                int n1 = extractNumber(o1.getName());
                int n2 = extractNumber(o2.getName());
                return n1 - n2;
            }

            // For "sg-kms.3.log", start is 7 and end is 8, giving 3. For "sg-kms.log", end is 6,
            // which is before start, so substring throws and the result falls back to 0.
            private int extractNumber(final String name) {
                int i = 0;
                try {
                    int start = LOG_PREFIX.length()+1;
                    int end = name.lastIndexOf('.');
                    String number = name.substring(start, end);
                    i = Integer.parseInt(number);
                } catch(Exception e) {
                    i = 0; // if filename does not match the format
                    // then default to 0
                }
                return i;
            }
        });
        // Sorting covers every entry; only here are directories and names without the prefix
        // dropped, keeping the sorted order.
        for (int i = 0; i < listOfFiles.length; i++) {       
            if (listOfFiles[i].isFile()) {   
                String name = listOfFiles[i].getName();
                if (name.startsWith(LOG_PREFIX)) {     
                    result.add(listOfFiles[i].getAbsolutePath());  
                }
            }
        }
        return result;
    }
    
    /**
     * List view of parsed records, styled through pseudo-classes that the "log-view" stylesheet
     * can target per level.
     */
    class LogView extends ListView<LogRecord>{

        private static final int MAX_ENTRIES = 10000;

        private final PseudoClass debug = PseudoClass.getPseudoClass("debug");
        private final PseudoClass info = PseudoClass.getPseudoClass("info");
        private final PseudoClass warn = PseudoClass.getPseudoClass("warn");
        private final PseudoClass error = PseudoClass.getPseudoClass("error");
        private final PseudoClass fatal = PseudoClass.getPseudoClass("fatal");

        private final BooleanProperty showTimestamp = new SimpleBooleanProperty(false);
        private final ObjectProperty<Level> filterLevel = new SimpleObjectProperty<>(null);
        private final BooleanProperty tail = new SimpleBooleanProperty(false);
        private final BooleanProperty paused = new SimpleBooleanProperty(false);
        private final DoubleProperty refreshRate = new SimpleDoubleProperty(60);
        /**
         * Backing list of all records in the loaded file; the view shows it through a
         * FilteredList, so edits here appear without a new setItems call.
         */
        private final ObservableList<LogRecord> logItems = FXCollections.observableArrayList();

        public BooleanProperty showTimeStampProperty(){
            return this.showTimestamp;
        }

        public ObjectProperty<Level> filterLevelProperty(){
            return this.filterLevel;
        }

        public BooleanProperty tailProperty(){
            return this.tail;
        }

        public BooleanProperty pausedProperty() {
            return paused;
        }

        public DoubleProperty refreshRateProperty() {
            return this.refreshRate;
        }

        public LogView(){
            getStyleClass().add("log-view");
            // A new FilteredList is built on each level change. A record is kept when its intLevel
            // is at or below the filter's, so WARN keeps WARN, ERROR and FATAL.
            filterLevel.addListener((observable, oldValue, newValue) -> {
                setItems(new FilteredList<>(logItems, logRecord -> logRecord.getLevel().intLevel() <= filterLevel.get().intLevel()));
            });          
            filterLevel.set(Level.DEBUG);                        
            setCellFactory(listView -> new ListCell<LogRecord>() {

                {
                    // Redraws the cell whenever showTimestamp changes.
                    showTimestamp.addListener(observable -> updateItem(getItem(), isEmpty()));
                }

                @Override
                protected void updateItem(LogRecord item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused for other records, so every level pseudo-class is reset
                    // before at most one is set. Levels other than the five listed get no colour.
                    pseudoClassStateChanged(debug, false);
                    pseudoClassStateChanged(info, false);
                    pseudoClassStateChanged(warn, false);
                    pseudoClassStateChanged(error, false);
                    pseudoClassStateChanged(fatal, false);
                    if ( item != null && ! empty ) {
                        setText(item.toString());
                        if(item.getLevel().intLevel() == StandardLevel.DEBUG.intLevel()){
                            pseudoClassStateChanged(debug, true);
                        }else if(item.getLevel().intLevel() == StandardLevel.INFO.intLevel()){
                            pseudoClassStateChanged(info, true);
                        }else if(item.getLevel().intLevel() == StandardLevel.WARN.intLevel()){
                            pseudoClassStateChanged(warn, true);
                        }else if(item.getLevel().intLevel() == StandardLevel.ERROR.intLevel()){
                            pseudoClassStateChanged(error, true);
                        }else if(item.getLevel().intLevel() == StandardLevel.FATAL.intLevel()){
                            pseudoClassStateChanged(fatal, true);
                        }
                    }else{
                        setText(null);
                    }
                }
            });    
        }
    }
    
    /**
     * One parsed log line; its fields are kept as text, except the level.
     */
    static class LogRecord {        
        private String timestamp;
        private Level level;
        private String user;
        private String host;
        private String thread;
        private String message;

        public LogRecord() {}
        
        public LogRecord(String timestamp, Level level, String user, String host, String thread, String message) {
            this.timestamp = timestamp;
            this.level = level;
            this.user = user;
            this.host = host;
            this.thread = thread;
            this.message = message;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public Level getLevel() {
            return level;
        }

        public void setLevel(Level level) {
            this.level = level;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getThread() {
            return thread;
        }

        public void setThread(String thread) {
            this.thread = thread;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            // Rebuilds the line as "timestamp [LEVEL] user host thread message", with spaces in
            // place of the file's semicolons.
            return timestamp+" ["+level+"] "+user+" "+host+" "+thread+" "+message;
        }
  
        /**
         * Expects at least six ';'-separated fields; a shorter line, such as a blank or a stack
         * trace line, is no record and gives null.
         */
        public static LogRecord parse(final String log){
            //timestamp;[LEVEL];user;host;thread;message
            String[] values = log.split(";", -1);
            if (values.length < 6)
                return null;
            values[1] = values[1].replaceAll("[ \\[\\]]", ""); //remove spaces and []
            // Fields after the sixth were split out of the message, so they are joined back with
            // ';'; for "t;INFO;u;h;th;a;b", the message is "a;b".
            String msg = values[5];  
            for(int i=6; i< values.length; i++)
                msg += ";"+values[i];
            return new LogRecord(values[0], Level.getLevel(values[1]), values[2], values[3], values[4], StringEscapeUtils.unescapeXml(msg)); //msg can have ; at times
        }
    }

}
