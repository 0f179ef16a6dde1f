package com.cytenia.sgkms.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cytenia.sgkms.TestHost;

import java.io.File;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;

/** Unprotect key removes the keyring policy, says so and ends the program. */
class UnprotectKeyTest {

    @Test
    void unprotectKeyRemovesTheKeyringPolicyAndEndsTheProgram() throws Exception {
        TestHost.configure();
        Parent root = Fx.show("/fxml/sg-kms-op-v2.fxml");
        Fx.press(Fx.menuItem(root, Fx.string("menu.key.unprotect.caption")));
        Fx.answerPrompt(TestHost.DMK);
        DialogPane alert = Fx.awaitDialog(d -> d.getButtonTypes().contains(ButtonType.OK)
                && d.lookup("#tfPassword") == null, "the alert");
        assertEquals(Fx.string("info.vault.removed"), alert.getContentText());
        Fx.pressLast(alert.lookupButton(ButtonType.OK));
        Fx.awaitExit();
        assertFalse(TestHost.read(TestHost.SERVERG_CONF).contains("[" + TestHost.KEYRING + "]"));
        assertFalse(new File(TestHost.KEYRING_VAULT).exists());
    }
}
