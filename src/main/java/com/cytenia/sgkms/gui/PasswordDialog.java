/*
 * A dialog with one password field beside the caller's prompt, a password icon, and OK and Cancel
 * buttons. Its result converter turns the button pressed into the typed text or null.
 */
package com.cytenia.sgkms.gui;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

/**
 * Asks for one password; the result is the entered text on OK and empty on Cancel.
 */
public class PasswordDialog extends Dialog<String> {

    private final PasswordField passwordField;

    public PasswordDialog(String title, String headerText, String prompt) {
        setTitle(title);
        setHeaderText(headerText);
        // The icon is looked up on the classpath, so /images/password.png must be packaged with
        // the program.
        setGraphic(new ImageView(this.getClass().getResource("/images/password.png").toString()));
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        passwordField = new PasswordField();
        passwordField.setId("tfPassword");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.add(new Label(prompt), 0, 0);
        grid.add(passwordField, 1, 0);
        getDialogPane().setContent(grid);

        // Focus is requested once the current event has been handled, by which time the dialog is
        // being shown, so the caret starts in the password field.
        Platform.runLater(() -> passwordField.requestFocus());

        // Any button other than OK gives null, and showAndWait reports null as an empty Optional.
        setResultConverter(dialogButton -> dialogButton == ButtonType.OK ? passwordField.getText() : null);
    }
}
