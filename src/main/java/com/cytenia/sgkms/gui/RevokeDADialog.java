/*
 * Collects the new data administrator's details and keys in a seven-row grid, and keeps the dialog
 * open until every check passes. isValid runs from an event filter on OK. It records an error per
 * control id in errorsMsgs and styles each control through ValidatorManager. The mouse handlers
 * show a control's recorded error in lbError, and the key handler drops a control's mark as soon
 * as it is edited. The result converter then copies the fields into a map, with names, email and
 * phone trimmed and the keys kept exactly as typed.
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
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

/**
 * Asks for the data administrator that takes over when the current one is revoked: the new DA's
 * names, email and phone, the current SMK and the new DA's master key. The result maps FNAME_VALUE
 * to NEW_DMK_AGAIN_VALUE, or is null when cancelled.
 */
public class RevokeDADialog extends Dialog<Map<String, String>> {

    /**
     * Keys of the result map; callers read each entered value under these names.
     */
    public static final String FNAME_VALUE = "fname";
    public static final String LNAME_VALUE = "lname";
    public static final String EMAIL_VALUE = "email";
    public static final String PHONE_VALUE = "phone";
    public static final String SMK_VALUE = "smk";
    public static final String NEW_DMK_VALUE = "new-dmk";
    public static final String NEW_DMK_AGAIN_VALUE = "new-dmk-again";

    private final TextField tfFname = new TextField();
    private final TextField tfLname = new TextField();
    private final TextField tfEmail = new TextField();
    private final TextField tfPhone = new TextField();
    private final PasswordField tfCurrSMK = new PasswordField();
    private final PasswordField tfNewDMK = new PasswordField();
    private final PasswordField tfNewDMKAgain = new PasswordField();
    private final Label lbError = new Label();
    /**
     * Error text per control id, filled by isValid and shown while the mouse is over that control.
     */
    private final Map<String, String> errorsMsgs = new HashMap<>();

    /**
     * Shows the error recorded for the control under the mouse; a control with no recorded error
     * leaves the label as it is.
     */
    EventHandler<MouseEvent> mouseEntered = (MouseEvent event) -> {
        Control control = (Control) event.getSource();
        if (errorsMsgs.containsKey(control.getId())) {
            lbError.setText(errorsMsgs.get(control.getId()));
        }
    };

    /**
     * Clears the label when the mouse leaves a control, but only while some error is still
     * recorded.
     */
    EventHandler<MouseEvent> mouseExited = (MouseEvent event) -> {
        if (!errorsMsgs.isEmpty()) {
            lbError.setText("");
        }
    };

    /**
     * Typing into a field marked invalid marks it normal again and drops its error until the next
     * validation; Tab only moves the focus.
     */
    EventHandler<KeyEvent> keyReleased = (KeyEvent event) -> {
        // Releasing Tab or a key whose code is unknown leaves the mark, so moving focus through
        // the form does not clear errors.
        if (event.getCode() != KeyCode.UNDEFINED && event.getCode() != KeyCode.TAB) {
            Control ctrl = (Control) event.getSource();
            // Only a field that ValidatorManager.setErroneus marked as invalid-field is reset
            // here; other fields keep their style.
            if (ctrl.getStyleClass().contains("invalid-field")) {
                ValidatorManager.setNormal(ctrl);
                errorsMsgs.remove(ctrl.getId());
            }
        }
    };

    public RevokeDADialog(String title, String headerText) {
        setTitle(title);
        setHeaderText(headerText);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        grid.setPadding(new Insets(10, 10, 10, 10));

        // Each call puts a caption in column 0 and the field in column 1 of its row. Phone is the
        // only field passed as not required, so it alone lacks the required-field class.
        addField(grid, 0, tfFname, "tfFname", "label.fname.caption", "label.fname.tooltip", true);
        addField(grid, 1, tfLname, "tfLname", "label.lname.caption", "label.lname.tooltip", true);
        addField(grid, 2, tfEmail, "tfEmail", "label.email.caption", "label.email.tooltip", true);
        addField(grid, 3, tfPhone, "tfPhone", "label.phone.caption", "label.phone.tooltip", false);
        addField(grid, 4, tfCurrSMK, "tfCurrSMK", "label.smk.caption", "label.smk.tooltip", true);
        addField(grid, 5, tfNewDMK, "tfNewDMK", "label.new-dmk.caption", "label.new-dmk.tooltip", true);
        addField(grid, 6, tfNewDMKAgain, "tfNewDMKAgain", "label.retype-dmk.caption", "label.retype-dmk.tooltip", true);

        // The error label is as tall as the grid and 150 wide, and wraps long messages.
        lbError.prefHeightProperty().bind(grid.heightProperty());
        // A constant property gives the label a fixed preferred width of 150, and wrapping keeps
        // long messages inside it.
        lbError.prefWidthProperty().bind(new SimpleDoubleProperty(150));
        lbError.setPadding(new Insets(10, 0, 10, 0));
        lbError.setTextFill(Color.RED);
        lbError.setAlignment(Pos.TOP_LEFT);
        lbError.setWrapText(true);

        // The stylesheet is scoped to the grid, so it applies to the fields and the style classes
        // that addField and ValidatorManager put on them.
        grid.getStylesheets().add("/styles/validation.css");
        // BorderPane takes center, top, right, bottom and left, in that order. The grid therefore
        // sits on the left and the error label on the right, with the center empty.
        BorderPane mainPane = new BorderPane(null, null, lbError, null, grid);
        getDialogPane().setContent(mainPane);
        grid.setAlignment(Pos.CENTER_LEFT);

        Platform.runLater(() -> tfFname.requestFocus());

        // The filter runs before the dialog handles OK. Consuming the action keeps the dialog open
        // with the bad fields marked. Cancel has no filter, so it always closes.
        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (!isValid()) {
                ae.consume();
            }
        });

        setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Map<String, String> result = new HashMap<>();
                // Names, email and phone are trimmed, matching how isValid checks them. The three
                // keys are taken untouched, so spaces in a key are part of it.
                result.put(FNAME_VALUE, tfFname.getText().trim());
                result.put(LNAME_VALUE, tfLname.getText().trim());
                result.put(EMAIL_VALUE, tfEmail.getText().trim());
                result.put(PHONE_VALUE, tfPhone.getText().trim());
                result.put(SMK_VALUE, tfCurrSMK.getText());
                result.put(NEW_DMK_VALUE, tfNewDMK.getText());
                result.put(NEW_DMK_AGAIN_VALUE, tfNewDMKAgain.getText());
                return result;
            }
            // Cancel, or closing the window, gives null.
            return null;
        });
    }

    /**
     * Takes TextField so the PasswordFields can share it. The handlers find errors by getId, so
     * each id must be unique within the dialog.
     */
    private void addField(GridPane grid, int row, TextField field, String id, String captionKey,
            String tooltipKey, boolean required) {
        field.setId(id);
        field.setTooltip(new Tooltip(ResourceManager.getString(tooltipKey)));
        field.getStyleClass().add("normal-field");
        if (required) {
            field.getStyleClass().add("required-field");
        }
        field.setOnKeyReleased(keyReleased);
        field.setOnMouseEntered(mouseEntered);
        field.setOnMouseExited(mouseExited);
        grid.add(new Label(ResourceManager.getString(captionKey)), 0, row);
        grid.add(field, 1, row);
    }

    /**
     * Marks the control and records its error when the check fails.
     */
    private boolean check(Control control, boolean valid, String errorKey) {
        if (valid) {
            ValidatorManager.setNormal(control);
        } else {
            ValidatorManager.setErroneus(control);
            // The message is stored under the control's id, where mouseEntered looks it up. It is
            // shown only while the mouse is over that control.
            errorsMsgs.put(control.getId(), ResourceManager.getString(errorKey));
        }
        return valid;
    }

    /**
     * Checks every field from scratch, so all invalid fields are marked at once. The new DMK
     * follows the rule of ChangeMKDialog.
     */
    private boolean isValid() {
        // Clearing first drops the errors of fields fixed since the last try, so only this round's
        // failures remain.
        errorsMsgs.clear();
        lbError.setText("");

        String newDMK = tfNewDMK.getText();
        // Using &= with check on the right still runs every later check after a failure, unlike
        // &&. Example: an empty first name and mismatched keys give false with two entries in
        // errorsMsgs.
        boolean result = check(tfFname, !tfFname.getText().trim().isEmpty(), "error.fname.required");
        result &= check(tfLname, !tfLname.getText().trim().isEmpty(), "error.lname.required");
        result &= check(tfEmail, !tfEmail.getText().trim().isEmpty(), "error.email.required");
        result &= check(tfCurrSMK, !tfCurrSMK.getText().isEmpty(), "error.smk.required");
        result &= check(tfNewDMK, ChangeMKDialog.isValidNewKey(newDMK), "error.dmk.lenght");
        // An empty retype fails even when the new key is also empty, so a missing retype gets the
        // mismatch message.
        result &= check(tfNewDMKAgain, !tfNewDMKAgain.getText().isEmpty()
                && newDMK.equals(tfNewDMKAgain.getText()), "error.keys.not_match");
        return result;
    }
}
