package com.cytenia.sgkms.gui;

import com.cytenia.sgkms.model.Actor;

import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Controller of the SO and DA forms of another version (so-form, da-form, da-form-edit). It holds
 * only what SgKmsGui.showSOInterface and showDAInterface hand to it; nothing in this program opens
 * those forms.
 */
public class DaFormController {

    /**
     * Each setter only stores its argument; a later call replaces the value and null is kept as
     * given.
     */
    private Actor actor;
    private int type;
    private Stage dialogStage;
    private Label lblStatusMsg;
    private Label lbError;

    public void setActor(Actor actor) {
        this.actor = actor;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setLblStatusMsg(Label lblStatusMsg) {
        this.lblStatusMsg = lblStatusMsg;
    }

    public void setLbError(Label lbError) {
        this.lbError = lbError;
    }

    /**
     * This form keeps no SMK, so there is nothing to clear.
     */
    public void cleanCurrSMK() {
    }
}
