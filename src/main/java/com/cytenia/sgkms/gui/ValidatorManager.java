/*
 * Switches a control's style class between "normal-field" and "invalid-field" so the stylesheet
 * can mark input as valid or invalid.
 */
package com.cytenia.sgkms.gui;

import javafx.scene.control.Control;

public class ValidatorManager {

    /**
     * Does nothing unless the control is currently marked invalid.
     */
    static public void setNormal(Control control) {
        if (control.getStyleClass().contains("invalid-field")) {
            control.getStyleClass().remove("invalid-field"); 
            control.getStyleClass().add("normal-field");
        }
         
    }
    /**
     * The contains check prevents duplicate "invalid-field" entries on repeated calls.
     */
    static public void setErroneus(Control control) {
        if (!control.getStyleClass().contains("invalid-field")) {
            control.getStyleClass().remove("normal-field"); 
            control.getStyleClass().add("invalid-field");
        }
    }    
 
}
