/*
 * Collects the current master key and a new key typed twice in three password fields, and returns
 * them as a map keyed by MK_VALUE, NEW_MK_VALUE and NEW_MK_AGAIN_VALUE when OK is pressed, or null
 * otherwise. The constructor builds the grid and picks SMK or DMK captions from mkType. An event
 * filter on OK runs isValid, which marks failing fields with the invalid-field style and records
 * one message per field id in errorsMsgs; consuming the event keeps the dialog open. The mouse and
 * key handlers then read and prune that shared map.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sgkms.ResourceManager;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

/**
 * A dialog for changing the master key of security officer and data administrators.
 * 
 * The keyword mk is related to master key, in this case will represent SMK or DMK.
 */
public class ChangeMKDialog extends Dialog<Map<String, String>> {
    /**
     * Values for mkType; any value other than SO_MASTER_KEY gets the DMK captions and error
     * messages.
     */
    public static final int SO_MASTER_KEY = 0;
    public static final int DA_MASTER_KEY = 1;
    
    /**
     * Keys of the map built by the result converter; callers read the three entered texts through
     * them.
     */
    public static final String MK_VALUE = "mk";             // Represent actual smk and dmk.
    public static final String NEW_MK_VALUE = "new-mk";     // Represent new smk and dmk.
    public static final String NEW_MK_AGAIN_VALUE = "new-mk-again";     // Represent the retyped new smk and dmk.
    
    private PasswordField tfMK;
    private PasswordField tfNewMK;
    private PasswordField tfNewMKAgain;
    /**
     * Shows at most one message at a time, the one stored for the field under the mouse, and sits
     * to the right of the grid.
     */
    private Label lbError;
    
    /**
     * Maps a field id (tfMK, tfNewMK or tfNewMKAgain) to its current error text; isValid fills it
     * and the key handler prunes it as the user types.
     */
    private Map<String, String> errorsMsgs;
    private int mkType;

    
    /**
     * Shows the stored message of the hovered field if it has one; a field without a message
     * leaves the label as it is.
     */
    EventHandler<MouseEvent> mouseEntered = event -> {
        Control control = (Control) event.getSource();

        if (errorsMsgs != null && errorsMsgs.containsKey(control.getId())) {
            lbError.setText(errorsMsgs.get(control.getId()));
            return;
        }
    };
    
    /**
     * Clears the label on leaving a field, but only while some message is stored, so an empty map
     * leaves the label untouched.
     */
    EventHandler<MouseEvent> mouseExited = event -> {
        if (errorsMsgs != null && !errorsMsgs.isEmpty()) {
            lbError.setText("");
        }
    };
    
    EventHandler<KeyEvent> keyReleased = event -> {
        // Tab and undefined keys are skipped, so moving focus through the fields does not clear a
        // field's invalid mark without an edit.
        if (event.getCode() != KeyCode.UNDEFINED && event.getCode() != KeyCode.TAB) {
            if (event.getSource() instanceof Control) {
                Control ctrl = (Control) event.getSource();

                // Any other key counts as an edit: the field returns to the normal style and its
                // message is dropped, so hovering shows nothing for it until the next validation.
                if (ctrl.getStyleClass().contains("invalid-field")) {
                    ctrl.getStyleClass().remove("invalid-field");
                    ctrl.getStyleClass().add("normal-field");

                    if (errorsMsgs != null && errorsMsgs.containsKey(ctrl.getId())) {
                        errorsMsgs.remove(ctrl.getId());
                    }
                }
            }
        }
    };
    
    /**
     * The dialog constructor with title, header text and master key to change (smk or dmk).
     * 
     * @param title The dialog title.
     * @param headerText The dialog header.
     * @param mkType the master key type that can be SO_MASTER_KEY or DA_MASTER_KEY.
     */
    public ChangeMKDialog(String title, String headerText, int mkType) {
        setTitle(title);
        setHeaderText(headerText);
        this.mkType = mkType;
        
        // Starts empty, so hovering before the first OK press shows no message.
        errorsMsgs = new HashMap<>();
        
        // Dialog graphic.
        setGraphic(new ImageView(this.getClass().getResource("/images/password.png").toString()));

        // Add OK and Cancel button for the dialog.
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10,10,10,10));
        
        tfMK = new PasswordField();
        // The ids are the keys of errorsMsgs in every handler and in isValid, so each field needs
        // a distinct id.
        tfMK.setId("tfMK");
        
        tfNewMK = new PasswordField();
        tfNewMK.setId("tfNewMK");
        
        tfNewMKAgain = new PasswordField();
        tfNewMKAgain.setId("tfNewMKAgain");
        
        Label lbMK = new Label();
        Label lbNewMK = new Label();
        Label lbNewMKAgain = new Label();
        
        // Only the captions, prompts and tooltips differ between the two key types; the layout and
        // validation are shared.
        if (mkType == SO_MASTER_KEY) {
            lbMK.setText(ResourceManager.getString("label.smk.caption"));
            tfMK.setPromptText(ResourceManager.getString("label.smk.place-holder"));
            tfMK.setTooltip(new Tooltip(ResourceManager.getString("label.smk.tooltip")));
            
            lbNewMK.setText(ResourceManager.getString("label.new-smk.caption"));
            tfNewMK.setPromptText(ResourceManager.getString("label.new-smk.place-holder"));
            tfNewMK.setTooltip(new Tooltip(ResourceManager.getString("label.new-smk.tooltip")));
            
            lbNewMKAgain.setText(ResourceManager.getString("label.retype-smk.caption"));
            tfNewMKAgain.setPromptText(ResourceManager.getString("label.retype-smk.place-holder"));
            tfNewMKAgain.setTooltip(new Tooltip(ResourceManager.getString("label.retype-smk.tooltip")));
        }
        else {
            lbMK.setText(ResourceManager.getString("label.dmk.caption"));
            tfMK.setPromptText(ResourceManager.getString("label.dmk.place-holder"));
            tfMK.setTooltip(new Tooltip(ResourceManager.getString("label.dmk.password.tooltip")));
            
            lbNewMK.setText(ResourceManager.getString("label.new-dmk.caption"));
            tfNewMK.setPromptText(ResourceManager.getString("label.new-dmk.place-holder"));
            tfNewMK.setTooltip(new Tooltip(ResourceManager.getString("label.new-dmk.tooltip")));
            
            lbNewMKAgain.setText(ResourceManager.getString("label.retype-dmk.caption"));
            tfNewMKAgain.setPromptText(ResourceManager.getString("label.retype-dmk.place-holder"));
            tfNewMKAgain.setTooltip(new Tooltip(ResourceManager.getString("label.retype-dmk.tooltip")));
        }
        
        // Each field starts with normal-field; the handlers and isValid swap it with
        // invalid-field, both styled by validation.css.
        tfMK.getStyleClass().add("normal-field");
        tfNewMK.getStyleClass().add("normal-field");
        tfNewMKAgain.getStyleClass().add("normal-field");
        
        // Initialize error label.
        lbError = new Label();
        // The label follows the grid's height and keeps a fixed preferred width of 150, so long
        // messages wrap downwards.
        lbError.prefHeightProperty().bind(grid.heightProperty());
        lbError.prefWidthProperty().bind(new SimpleDoubleProperty(150));
        lbError.setPadding(new Insets(10, 0, 10, 0));
        lbError.setTextFill(Color.RED);
        lbError.setAlignment(Pos.TOP_LEFT);
        lbError.setWrapText(true);
        
        grid.add(lbMK, 0, 0);
        grid.add(tfMK, 1, 0);
        grid.add(lbNewMK, 0, 1);
        grid.add(tfNewMK, 1, 1);
        grid.add(lbNewMKAgain, 0, 2);
        grid.add(tfNewMKAgain, 1, 2);
               
        grid.getStylesheets().add("/styles/validation.css");
        
        // BorderPane takes center, top, right, bottom, left in that order, so the grid goes left,
        // the error label right and the center stays empty.
        BorderPane mainPane = new BorderPane(null, null, lbError, null, grid);
        
        getDialogPane().setContent(mainPane);
        grid.setAlignment(Pos.CENTER_LEFT);
        
        // Request focus on the actual smk field by default.
        Platform.runLater(() -> tfMK.requestFocus());
        
        // Manage exit and entered of "tfMK" (password account)
        tfMK.setOnMouseEntered(mouseEntered);
        tfMK.setOnMouseExited(mouseExited);
        tfMK.setOnKeyReleased(keyReleased);
        
        tfNewMK.setOnMouseEntered(mouseEntered);
        tfNewMK.setOnMouseExited(mouseExited);
        tfNewMK.setOnKeyReleased(keyReleased);
        
        tfNewMKAgain.setOnMouseEntered(mouseEntered);
        tfNewMKAgain.setOnMouseExited(mouseExited);
        tfNewMKAgain.setOnKeyReleased(keyReleased);
        
        // The filter runs before the button's own action; consuming the event when isValid fails
        // keeps the dialog open and skips the result converter.
        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (!isValid()) {
                ae.consume();
            }
        });

        // Convert the result to a map of the entered keys when the OK button is clicked.
        setResultConverter(dialogButton -> {
            // Any other button, including Cancel, yields a null result.
            if (dialogButton == ButtonType.OK) {
                Map<String, String> result = new HashMap<>();
                result.put(MK_VALUE, tfMK.getText());
                result.put(NEW_MK_VALUE, tfNewMK.getText());
                result.put(NEW_MK_AGAIN_VALUE, tfNewMKAgain.getText());
                
                return result;
            }
            return null;
        });
        
    }
    
    /**
     * The rule of a new SMK or DMK: 16 to 60 letters and digits, with both.
     */
    static boolean isValidNewKey(String key) {
        // A key must be 16 to 60 characters and, by the pattern, only ASCII letters and digits
        // with at least one of each, since the leading group needs a letter run beside a digit
        // run. For example, abcdefghij123456 (16 characters) passes, abcdefghijklmnop fails for
        // lacking a digit, and a 15-character mix fails on length.
        return key.length() >= 16 && key.length() <= 60
                && key.matches("^([0-9]+[a-zA-Z]+|[a-zA-Z]+[0-9]+)[0-9a-zA-Z]*$");
    }

    /**
     * Validate the entered values.
     * @return true if all entered values are valid. Otherwise false.
     */
    private boolean isValid() {
        boolean result = true;

        // Clearing first makes each run rebuild the messages from scratch, so a field that is now
        // correct loses its old message.
        errorsMsgs.clear();
        lbError.setText("");

        // The current key is only checked for being non-empty; its value is not compared with
        // anything here.
        if (tfMK.getText().isEmpty()) {
            // The contains check keeps invalid-field from being added twice across repeated OK
            // presses.
            if (!tfMK.getStyleClass().contains("invalid-field")) {
                tfMK.getStyleClass().remove("normal-field");
                tfMK.getStyleClass().add("invalid-field");
            }

            errorsMsgs.put(tfMK.getId(), ResourceManager.getString(mkType == SO_MASTER_KEY ? "error.smk.required" : "error.dmk.required"));
            result = false;
        }
        else {
            if (tfMK.getStyleClass().contains("invalid-field")) {
                tfMK.getStyleClass().remove("invalid-field");
                tfMK.getStyleClass().add("normal-field");
            }
        }
        
        // If entered smk and dmk are invalid. Show error.
        if (!isValidNewKey(tfNewMK.getText())) {
            if (!tfNewMK.getStyleClass().contains("invalid-field")) {
                tfNewMK.getStyleClass().remove("normal-field");
                tfNewMK.getStyleClass().add("invalid-field");
            }

            // The message under this key is shown for every failure of the rule, whether length or
            // the letter-and-digit mix.
            errorsMsgs.put(tfNewMK.getId(), ResourceManager.getString(mkType == SO_MASTER_KEY ? "error.smk.lenght" : "error.dmk.lenght"));
            result = false;
        }
        else {
            if (tfNewMK.getStyleClass().contains("invalid-field")) {
                tfNewMK.getStyleClass().remove("invalid-field");
                tfNewMK.getStyleClass().add("normal-field");
            }
        }
        
        // Validate the second entry of the new smk and dmk.
        if (tfNewMKAgain.getText().isEmpty() || !tfNewMK.getText().equals(tfNewMKAgain.getText())) {
            if (!tfNewMKAgain.getStyleClass().contains("invalid-field")) {
                tfNewMKAgain.getStyleClass().remove("normal-field");
                tfNewMKAgain.getStyleClass().add("invalid-field");
            }

            // The retype passes whenever it is non-empty and equal to the new key, even if the new
            // key fails its rule; that failure is reported on tfNewMK alone.
            errorsMsgs.put(tfNewMKAgain.getId(), ResourceManager.getString("error.keys.not_match"));
            result = false;
        }
        else {
            if (tfNewMKAgain.getStyleClass().contains("invalid-field")) {
                tfNewMKAgain.getStyleClass().remove("invalid-field");
                tfNewMKAgain.getStyleClass().add("normal-field");
            }
        }
        
        // All three checks always run, so every bad field is marked in one press rather than
        // stopping at the first.
        return result;
    }
}
