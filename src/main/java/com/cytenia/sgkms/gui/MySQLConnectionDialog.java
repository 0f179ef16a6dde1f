/*
 * Asks the user for a MySQL port, user name and password, and returns them as a map keyed "port",
 * "username" and "password", or null when cancelled. The port and user fields are prefilled from
 * the saved configuration when DBUtil can load it, and otherwise from fixed defaults. Listeners on
 * the three text fields keep OK disabled while any field is empty. The password is never
 * prefilled, so the dialog always opens with OK disabled and focus in the password field.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sgkms.ResourceManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.sgkms.util.DBUtil;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class MySQLConnectionDialog extends Dialog<Map<String, String>> {

    MySQLConnectionDialog(final String title, final String headerText){
        setTitle(title);
        setHeaderText(headerText);
        setGraphic(new ImageView(getClass().getResource("/images/mysql.png").toString()));
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));
        
        TextField port = new TextField();
        port.setPromptText(ResourceManager.getString("label.mysql.port.place-holder"));
        port.setTooltip(new Tooltip(ResourceManager.getString("label.mysql.port.tooltip")));
        TextField username = new TextField();
        username.setPromptText(ResourceManager.getString("label.mysql.user.place-holder"));
        username.setTooltip(new Tooltip(ResourceManager.getString("label.mysql.user.tooltip")));
        PasswordField password = new PasswordField();
        password.setPromptText(ResourceManager.getString("label.mysql.password.place-holder"));
        password.setTooltip(new Tooltip(ResourceManager.getString("label.mysql.password.tooltip")));
        
        grid.add(new Label(ResourceManager.getString("label.mysql.port.caption")), 0, 0);
        grid.add(port, 1, 0);
        grid.add(new Label(ResourceManager.getString("label.mysql.user.caption")), 0, 1);
        grid.add(username, 1, 1);
        grid.add(new Label(ResourceManager.getString("label.mysql.password.caption")), 0, 2);
        grid.add(password, 1, 2);
        
        // The port and user come from DBUtil.dbConfig only when loading succeeds; the password is
        // never read from there.
        if(DBUtil.loadDBConfig(SGKms.CONFIG_FOLDER + "/" + "sg-kms.properties")){
            port.setText(DBUtil.dbConfig.getPort());
            username.setText(DBUtil.dbConfig.getUser());
        }else{
            port.setText("3306");
            username.setText("root");
        }
        
        Node loginButton = getDialogPane().lookupButton(ButtonType.OK);
        // The text listeners fire only on edits, so this initial disable covers the prefilled
        // state until a password is typed.
        loginButton.setDisable(true);
        username.textProperty().addListener((observable, oldValue, newValue) -> {
            // Only the edited field is trimmed; the other two are checked untrimmed. So a field
            // holding just spaces disables OK only while that field is the one being edited.
            loginButton.setDisable(newValue.trim().isEmpty() || port.getText().isEmpty() || password.getText().isEmpty());
        });
        
        port.textProperty().addListener((observable, oldValue, newValue) -> {
            loginButton.setDisable(newValue.trim().isEmpty() || username.getText().isEmpty() || password.getText().isEmpty());
        });
        password.textProperty().addListener((observable, oldValue, newValue) -> {
            loginButton.setDisable(newValue.trim().isEmpty() || port.getText().isEmpty() || username.getText().isEmpty());
        });

        getDialogPane().setContent(grid);

        // Deferred so that focus is requested after the dialog's nodes are in a scene, not during
        // construction.
        Platform.runLater(() -> password.requestFocus());

        // The map is built only for OK; any other way of closing gives null, which callers see as
        // an empty result.
        setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Map<String, String> result = new HashMap<>();
                result.put("port", port.getText());
                result.put("username", username.getText());
                result.put("password", password.getText());
                return result;
            } 
            return null;
        });

    } 
}
