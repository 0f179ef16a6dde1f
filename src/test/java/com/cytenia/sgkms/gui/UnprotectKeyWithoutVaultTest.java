/*
 * Removes the keyring policy from a configured host, then runs unprotect key from the operations
 * window. It expects the vault-missing alert with its own header, and pressing OK must end the
 * program.
 */
package com.cytenia.sgkms.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.TestHost;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;

/** With no keyring policy, unprotect key shows an error alert in words and ends the program. */
class UnprotectKeyWithoutVaultTest {

    @Test
    void noKeyringPolicyGivesAnErrorAlertAndEndsTheProgram() throws Exception {
        TestHost.configure();
        assertTrue(SGAManager.getInstance().removePolicy(TestHost.KEYRING, "mysql_da1"));
        // Cleared so that the window reads the host without the removed policy.
        SGAManager.getInstance().clearCache();
        Parent root = Fx.show("/fxml/sg-kms-op-v2.fxml");
        Fx.press(Fx.menuItem(root, Fx.string("menu.key.unprotect.caption")));
        // No password prompt comes first here, so the first dialog with an OK button is the alert.
        DialogPane alert = Fx.awaitDialog(d -> d.getButtonTypes().contains(ButtonType.OK), "the error alert");
        assertEquals(Fx.string("error.vault.not_exist"), alert.getContentText());
        assertEquals(Fx.string("info.alert.vault.not_exists.header"), alert.getHeaderText());
        Fx.pressLast(alert.lookupButton(ButtonType.OK));
        Fx.awaitExit();
    }
}
