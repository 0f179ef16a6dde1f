/*
 * Collects a revoked data-admin id, a replacement data-admin id and the current SMK, and returns
 * them as a map keyed by the three public constants, or null. Both combo boxes are filled later on
 * the FX thread from the DA list file. An event filter on OK runs `isValid` and consumes the click
 * when a check fails, which keeps the dialog open. Failed checks store a message in `errorsMsgs`
 * under the control's id. `mouseEntered` shows that message in `lbError`, and reselecting or
 * typing clears the invalid style and drops the entry. After valid input the result converter asks
 * for a Yes/No/Cancel confirmation, and only Yes produces the map.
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

public class RevokeReassignDADialog extends Dialog<Map<String, String>> {

	/**
	 * Keys of the result map; callers read the three values back with these constants.
	 */
	public final static String REVOKED_DA_VALUE = "revoked-da-id";
	public final static String REASSIGN_DA_VALUE = "reassign-da-id";
	public final static String SMK_VALUE = "smk";
	
	private ComboBox<String> revokedDAId;
	private ComboBox<String> reassignDAId;
	private PasswordField tfCurrSMK;	
	private Label lbError;
	/**
	 * Keyed by control id, so the ids given with `setId` below must stay unique and match what the
	 * handlers look up.
	 */
	private Map<String, String> errorsMsgs;
		
	public RevokeReassignDADialog(String title, String headerText) {	
		
		setTitle(title);
		setHeaderText(headerText);
		errorsMsgs = new HashMap<>();
		
		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		
		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(3);
		grid.setPadding(new Insets(10, 10, 10, 10));	
	
		revokedDAId = new ComboBox<>();
		reassignDAId = new ComboBox<>();
		tfCurrSMK = new PasswordField();
		Label lbRDAID = new Label();
		Label lbReDAID = new Label();
		Label lbCurrSMK = new Label();		
		
		lbRDAID.setText(ResourceManager.getString("label.revoke-da-id.caption"));
		revokedDAId.setPromptText(ResourceManager.getString("label.da-id.place-holder"));
		revokedDAId.setTooltip(new Tooltip(ResourceManager.getString("label.revoke-da-id.tooltip")));		
		revokedDAId.setVisibleRowCount(10);
		revokedDAId.setId("revokedDAId");

		lbReDAID.setText(ResourceManager.getString("label.assign-da-id.caption"));
		reassignDAId.setPromptText(ResourceManager.getString("label.da-id.place-holder"));
		reassignDAId.setTooltip(new Tooltip(ResourceManager.getString("label.assign-da-id.tooltip")));		
		reassignDAId.setVisibleRowCount(10);
		reassignDAId.setId("reassignDAId");
		
		lbCurrSMK.setText(ResourceManager.getString("label.smk.caption"));
		tfCurrSMK.setPromptText(ResourceManager.getString("label.smk.place-holder"));
		tfCurrSMK.setTooltip(new Tooltip(ResourceManager.getString("label.smk.tooltip")));	
		tfCurrSMK.setId("tfCurrSMK");
		
		revokedDAId.getStyleClass().add("normal-field");
		reassignDAId.getStyleClass().add("normal-field");
		tfCurrSMK.getStyleClass().add("normal-field");
		
		lbError = new Label();
		// The error label takes the grid's height and a fixed 150 px preferred width, and wraps,
		// so long messages flow downward beside the fields.
		lbError.prefHeightProperty().bind(grid.heightProperty());
		lbError.prefWidthProperty().bind(new SimpleDoubleProperty(150));
		lbError.setPadding(new Insets(10, 0, 10, 0));		
		lbError.setTextFill(Color.RED);	
		lbError.setAlignment(Pos.TOP_LEFT);
		lbError.setWrapText(true);
		
		grid.add(lbRDAID, 0, 0);
		grid.add(revokedDAId, 1, 0);
		grid.add(lbReDAID, 0, 1);
		grid.add(reassignDAId, 1, 1);
		grid.add(lbCurrSMK, 0, 2);
		grid.add(tfCurrSMK, 1, 2);
		
		grid.getStylesheets().add("/styles/validation.css");		
		// `BorderPane(center, top, right, bottom, left)`: the grid sits on the left, the error
		// label on the right, and the center is empty.
		BorderPane mainPane = new BorderPane(null, null, lbError, null, grid);	
		
		getDialogPane().setContent(mainPane);	
		grid.setAlignment(Pos.CENTER_LEFT);		
		
		Platform.runLater(() -> {			
			// The same ids go into both combo boxes, so the user can pick one id twice; `isValid`
			// rejects that case.
			ObservableList<Actor> daList = com.cytenia.sgkms.util.FileUtil.getDAList("/etc/serverg/da.conf");
			for(Actor element : daList) {

				revokedDAId.getItems().add(element.getId().getValue());
				reassignDAId.getItems().add(element.getId().getValue());
			}
		});
		
		// Queued so the focus request runs after the dialog content is in place.
		Platform.runLater( () -> revokedDAId.requestFocus() );
	
		revokedDAId.getStyleClass().add("required-field");
		// The handler fields are instance initializers, which run before the constructor body, so
		// they are already non-null here.
		revokedDAId.setOnAction(actionPerformed);
		revokedDAId.setOnMouseEntered(mouseEntered);
		revokedDAId.setOnMouseExited(mouseExited);
		
		reassignDAId.getStyleClass().add("required-field");
		reassignDAId.setOnAction(actionPerformed);
		reassignDAId.setOnMouseEntered(mouseEntered);
		reassignDAId.setOnMouseExited(mouseExited);
		
		tfCurrSMK.getStyleClass().add("required-field");
		tfCurrSMK.setOnKeyReleased(keyReleased);
		tfCurrSMK.setOnMouseEntered(mouseEntered);
		tfCurrSMK.setOnMouseExited(mouseExited);
		
		final Node okButton = this.getDialogPane().lookupButton(ButtonType.OK);
		// The filter runs before the dialog handles OK. Consuming the event keeps the dialog open
		// and skips the result converter.
		okButton.addEventFilter(ActionEvent.ACTION, event -> {
			if(!RevokeReassignDADialog.this.isValid())
				event.consume();
		});
		
		setResultConverter(dialogButton -> { 
			
            if (dialogButton == ButtonType.OK) {
            	
            	final CustomAlert alert = new CustomAlert(CustomAlert.AlertType.YESNOCANCEL, ResourceManager.getString("info.dialog.revoke-reassing-da.title"),
            									   ResourceManager.getString("info.dialog.revoke-reassing-da.header"),
            									   ResourceManager.getString("info.dialog.revoke-reassing-da.headerDetail", revokedDAId.getValue(), reassignDAId.getValue()));
                
            	final Optional<ButtonType> confirmation = alert.showAndWait();
            	
            	// No and Cancel both give a null result, the same as pressing Cancel in the main
            	// dialog.
            	if (confirmation.get() != CustomAlert.YES)
            		return null;
            	             	
                final Map<String, String> result = new HashMap<>();                
                result.put(REVOKED_DA_VALUE, revokedDAId.getValue());
                result.put(REASSIGN_DA_VALUE, reassignDAId.getValue());
                result.put(SMK_VALUE, tfCurrSMK.getText());

                return result;
            }
			
            return null;
        });		
	}

	/**
	 * Shows a message only for a control that currently has an entry in `errorsMsgs`; hovering a
	 * valid control leaves the label unchanged.
	 */
	EventHandler<MouseEvent> mouseEntered = (MouseEvent event) -> {
		
		Control control = ((Control)event.getSource());
		
		if(errorsMsgs == null)
			return;
		
		if(!errorsMsgs.containsKey(control.getId()))
			return;
		
		lbError.setText(errorsMsgs.get(control.getId()));
	};
	
	/**
	 * Clears the label on leaving any control whenever at least one error is recorded.
	 */
	EventHandler<MouseEvent> mouseExited = (MouseEvent event) -> {
		
		if((errorsMsgs == null) || errorsMsgs.isEmpty())
			return;
		
		lbError.setText("");
	};
      
	/**
	 * Acts only on a control styled invalid. It swaps the style back to normal and removes that
	 * control's message, so that hovering no longer shows it.
	 */
	EventHandler<ActionEvent> actionPerformed = (ActionEvent event) -> {						
					
		Control ctrl = ((Control)event.getSource());			
		
		if(!ctrl.getStyleClass().contains("invalid-field"))
			return;
		
		ctrl.getStyleClass().remove("invalid-field");
		ctrl.getStyleClass().add("normal-field");	
		
		if(errorsMsgs == null)
			return;
		
		if(!errorsMsgs.containsKey(ctrl.getId()))
			return;
		
		errorsMsgs.remove(ctrl.getId());			
	};
	
	EventHandler<KeyEvent> keyReleased = (KeyEvent event) -> {

		// Undefined and Tab keys are ignored, so tabbing into the SMK field does not clear its
		// error before the user types anything.
		if (event.getCode() == KeyCode.UNDEFINED) return;
		if (event.getCode() == KeyCode.TAB) return;
		if (!(event.getSource() instanceof Control)) return;
					
		Control ctrl = ((Control)event.getSource());	
		
		if(!ctrl.getStyleClass().contains("invalid-field"))
			return;
		
		ctrl.getStyleClass().remove("invalid-field");
		ctrl.getStyleClass().add("normal-field");	
		
		if(errorsMsgs == null)
			return;
		
		if(!errorsMsgs.containsKey(ctrl.getId()))
			return;
		
		errorsMsgs.remove(ctrl.getId());		
	};
  
 	/**
 	 * Rebuilds every error from scratch on each OK press and returns false if any of the three
 	 * checks fails. For example, picking the same id in both boxes marks only the reassign box,
 	 * with the "same" message.
 	 */
 	private boolean isValid() {
 		boolean result = true;
 	
 		errorsMsgs.clear();  
 		lbError.setText("");

 		// revoked da id  
 		if(revokedDAId.getValue() == null) {
 			
 	 		ValidatorManager.setErroneus(revokedDAId);
 			errorsMsgs.put(revokedDAId.getId(), ResourceManager.getString("error.revoked-da-id.required"));
 			result = false;
 		} else { 
 			
 	 		ValidatorManager.setNormal(revokedDAId);
 		}
 		
 		// Re-assign da id 
 		if(reassignDAId.getValue() == null) {
 			
 	 		ValidatorManager.setErroneus(reassignDAId);
 			errorsMsgs.put(reassignDAId.getId(), ResourceManager.getString("error.reassign-da-id.required"));
 			result = false;
 		} else if(reassignDAId.getValue().equals(revokedDAId.getValue())) {
 			
 	 		ValidatorManager.setErroneus(reassignDAId);
 			errorsMsgs.put(reassignDAId.getId(), ResourceManager.getString("error.reassign-da-id.same"));
 			result = false;
 		} else { 
 			
 	 		ValidatorManager.setNormal(reassignDAId);
 		}
 		
 		// Current SMK password  
 		if((tfCurrSMK.isVisible() && tfCurrSMK.getText().isEmpty())) {
 			
 			ValidatorManager.setErroneus(tfCurrSMK);
 			errorsMsgs.put(tfCurrSMK.getId(), ResourceManager.getString("error.smk.required"));
 			result = false;
 		} else { 
 			ValidatorManager.setNormal(tfCurrSMK);
 		}

 		return result;
 	}	   
}
