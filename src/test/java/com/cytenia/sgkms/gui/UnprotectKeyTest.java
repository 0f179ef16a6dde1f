/*
 * Runs unprotect key from the operations window twice, on a configured host whose keyring policy
 * was just added. The first run uses a wrong DMK, which leaves the program running with an error
 * label. The second uses the right DMK, which shows the removal alert and ends the program.
 * Afterwards the policy section is gone from serverg.conf and the keyring vault file is deleted.
 */
package com.cytenia.sgkms.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.TestHost;

import java.io.File;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;

/**
 * Unprotect key removes the keyring policy, says so and ends the program; a closed vault is
 * fetched first, and a wrong DMK for it is reported.
 */
class UnprotectKeyTest {

    @Test
    void unprotectKeyRemovesTheKeyringPolicyAndEndsTheProgram() throws Exception {
        TestHost.configure();
        assertTrue(SGAManager.getInstance().putPolicy(TestHost.KEYRING, "mysql_da1"));
        // Cleared so that the window loaded next reads the policy just added, not a cached list.
        SGAManager.getInstance().clearCache();
        Parent root = Fx.show("/fxml/sg-kms-op-v2.fxml");
        MenuItem unprotect = Fx.menuItem(root, Fx.string("menu.key.unprotect.caption"));
        Fx.press(unprotect);
        Fx.answerPrompt("WrongMasterKey12345");
        Fx.await(() -> !root.lookup("#pbProccess").isVisible()
                && "Error: Incorrect Data Admin Password".equals(((Label) root.lookup("#lbError")).getText()),
                "the wrong key's message");

        Fx.press(unprotect);
        Fx.answerPrompt(TestHost.DMK);
        // The password prompt also has an OK button, so a dialog holding tfPassword is excluded in
        // order to find the alert.
        DialogPane alert = Fx.awaitDialog(d -> d.getButtonTypes().contains(ButtonType.OK)
                && d.lookup("#tfPassword") == null, "the alert");
        assertEquals(Fx.string("info.vault.removed"), alert.getContentText());
        Fx.pressLast(alert.lookupButton(ButtonType.OK));
        Fx.awaitExit();
        // Both the configuration entry and the vault file must be gone once the program has
        // exited.
        assertFalse(TestHost.read(TestHost.SERVERG_CONF).contains("[" + TestHost.KEYRING + "]"));
        assertFalse(new File(TestHost.KEYRING_VAULT).exists());
    }
}
