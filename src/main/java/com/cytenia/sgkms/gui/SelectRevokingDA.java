/*
 * Dialog that asks for a DA-ID, chosen from a combo box, and an SMK typed into a password field.
 * It returns a map with both values only after validation passes and the user answers YES to a
 * confirmation alert; every other outcome yields null. Validation errors are kept per control id
 * in errorsMsgs, shown in a red label while the mouse is over the faulty control, and cleared when
 * the user edits that control. The DA-ID choices are read from da.conf later, on the FX thread.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.model.Actor;
import com.cytenia.sgkms.util.FileUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

/**
 * The result map uses the DAID_VALUE and SMK_VALUE constants as keys.
 */
public class SelectRevokingDA extends Dialog<Map<String, String>> {

    public static final String DAID_VALUE = "da-id";
    public static final String SMK_VALUE = "smk";

    private PasswordField tfCurrSMK;
    private ComboBox<String> cbDAId;
    private Label lbError;
    // Errors messages
    private Map<String, String> errorsMsgs;
    // Events
    EventHandler<MouseEvent> mouseEntered = (MouseEvent event) -> {
        // Shows the stored message for the hovered control; a control with no entry leaves the
        // label unchanged.
        Control control = (Control) event.getSource();
        if (errorsMsgs == null) {
            return;
        }
        if (errorsMsgs.containsKey(control.getId())) {
            lbError.setText(errorsMsgs.get(control.getId()));
        } else {
            return;
        }
    };
    /**
     * The label is cleared only while some error is still recorded.
     */
    EventHandler<MouseEvent> mouseExited = (MouseEvent event) -> {
        if (errorsMsgs == null) {
            return;
        }
        if (!errorsMsgs.isEmpty()) {
            lbError.setText("");
        }
    };

    /**
     * Attached to the combo box: choosing a value swaps invalid-field for normal-field and drops
     * that control's message.
     */
    EventHandler<ActionEvent> actionPerformed = (ActionEvent event) -> {
        Control ctrl = (Control) event.getSource();
        if (ctrl.getStyleClass().contains("invalid-field")) {
            ctrl.getStyleClass().remove("invalid-field");
            ctrl.getStyleClass().add("normal-field");
            if (errorsMsgs != null) {
                if (errorsMsgs.containsKey(ctrl.getId())) {
                    errorsMsgs.remove(ctrl.getId());
                }
            }
        }
    };
    EventHandler<KeyEvent> keyReleased = (KeyEvent t) -> {
        // Tab and undefined keys are ignored, so moving focus into the field does not clear its
        // error state; the instanceof test guards the cast.
        if (t.getCode() != KeyCode.UNDEFINED && t.getCode() != KeyCode.TAB && t.getSource() instanceof Control) {
            Control ctrl = (Control) t.getSource();
            if (ctrl.getStyleClass().contains("invalid-field")) {
                ctrl.getStyleClass().remove("invalid-field");
                ctrl.getStyleClass().add("normal-field");
                if (errorsMsgs != null) {
                    if (errorsMsgs.containsKey(ctrl.getId())) {
                        errorsMsgs.remove(ctrl.getId());
                    }
                }
            }
        }
    };

    public SelectRevokingDA(String title, String headerText) {

        this.setTitle(title);
        this.setHeaderText(headerText);

        GridPane grid;
        // Created before any handler is attached, so they find the map.
        errorsMsgs = new HashMap<>();
        // OK must be added here for the later lookupButton call to find it.
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        grid.setPadding(new Insets(10, 10, 10, 10));

        cbDAId = new ComboBox<>();
        tfCurrSMK = new PasswordField();
        Label lbDAID = new Label();
        Label lbSMK = new Label();
// DA-ID
        lbDAID.setText(ResourceManager.getString("label.da-id.caption"));
        cbDAId.setPromptText(ResourceManager.getString("label.da-id.place-holder"));
        cbDAId.setTooltip(new Tooltip(ResourceManager.getString("label.da-id.da.tooltip")));
        cbDAId.setVisibleRowCount(10);
        cbDAId.setId("cbDAId");
        // SMK
        lbSMK.setText(ResourceManager.getString("label.smk.caption"));
        tfCurrSMK.setPromptText(ResourceManager.getString("label.smk.place-holder"));
        tfCurrSMK.setTooltip(new Tooltip(ResourceManager.getString("label.smk.tooltip")));
        tfCurrSMK.setId("tfCurrSMK");

        // Starts with normal-field; the handlers and ValidatorManager switch it to invalid-field
        // and back.
        cbDAId.getStyleClass().add("normal-field");
        tfCurrSMK.getStyleClass().add("normal-field");

        //VISUALIZACIÓN DE MENSAJES
        lbError = new Label();
        // Height follows the grid, while the width is fixed at 150 so long messages wrap.
        lbError.prefHeightProperty().bind(grid.heightProperty());
        lbError.prefWidthProperty().bind(new SimpleDoubleProperty(150));
        lbError.setPadding(new Insets(10, 0, 10, 0));
        lbError.setTextFill(Color.RED);
        lbError.setAlignment(Pos.TOP_LEFT);
        lbError.setWrapText(true);

        grid.add(lbDAID, 0, 0);
        grid.add(cbDAId, 1, 0);
        grid.add(lbSMK, 0, 1);
        grid.add(tfCurrSMK, 1, 1);
        grid.getStylesheets().add("/styles/validation.css");
        grid.getStylesheets().add("/styles/sg-kms.css");
        // BorderPane takes center, top, right, bottom, left, so the grid sits on the left and the
        // error label on the right.
        BorderPane mainPane = new BorderPane(null, null, lbError, null, grid);
        getDialogPane().setContent(mainPane);
        grid.setAlignment(Pos.CENTER_LEFT);

        // Each actor read from da.conf adds its id as one combo entry.
        Platform.runLater(() -> {
            ObservableList<Actor> daList = FileUtil.getDAList("/etc/serverg/da.conf");
            for (Actor element : daList) {
                cbDAId.getItems().add(element.getId().getValue());
            }
        });

        // Request focus on the DA-ID field by default.
        Platform.runLater(()
                -> cbDAId.requestFocus());

        cbDAId.getStyleClass().add("required-field");
        cbDAId.setOnAction(actionPerformed);
        cbDAId.setOnMouseEntered(mouseEntered);
        cbDAId.setOnMouseExited(mouseExited);

        tfCurrSMK.getStyleClass().add("required-field");
        tfCurrSMK.setOnKeyReleased(keyReleased);
        tfCurrSMK.setOnMouseEntered(mouseEntered);
        tfCurrSMK.setOnMouseExited(mouseExited);

        // Validate the fields before letting the OK button close the dialog.
        Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // A filter runs before the button's default action, so consuming the event keeps the
        // dialog open while fields are invalid.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (!isValid()) {
                ae.consume(); // Consuming event here won't allow the dialog box to be closed.
            }
        });
        // Ask for confirmation and return the DA-ID and SMK when OK is clicked.
        setResultConverter(dialogButton -> {
            // Cancel or closing the window yields null.
            if (dialogButton == ButtonType.OK) {
                Optional<ButtonType> confirmation;
                Alert alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL,
                        ResourceManager.getString("info.dialog.revokeDA.title"),
                        ResourceManager.getString("info.da.revoking"),
                        ResourceManager.getString("info.dialog.revokeDA.headerDetail", cbDAId.getValue()));
                confirmation = alert.showAndWait();
                // A NO or CANCEL answer returns null, so the dialog closes with no result.
                if (confirmation.get() != CustomAlert.YES) {
                    return null;
                }
                Map<String, String> result = new HashMap<>();
                result.put(DAID_VALUE, cbDAId.getValue());
                result.put(SMK_VALUE, tfCurrSMK.getText());
                return result;
            }
            return null;
        });

    }

    /**
     * Resets all messages, then checks both fields even after the first fails, so every problem is
     * recorded at once; returns true only if both pass.
     */
    private boolean isValid() {
        boolean result = true;
        errorsMsgs.clear();
        lbError.setText("");

        // Validación del Da-ID
        if (cbDAId.getValue() == null) {
            ValidatorManager.setErroneus(cbDAId);
            errorsMsgs.put(cbDAId.getId(), ResourceManager.getString("error.da-id.required"));
            result = false;
        } else {
            ValidatorManager.setNormal(cbDAId);
        }

        // Validación de la SMK
        if (tfCurrSMK.isVisible() && tfCurrSMK.getText().isEmpty()) {
            ValidatorManager.setErroneus(tfCurrSMK);
            errorsMsgs.put(tfCurrSMK.getId(), ResourceManager.getString("error.smk.required"));
            result = false;
        } else {
            ValidatorManager.setNormal(tfCurrSMK);
        }

        return result;
    }

}
