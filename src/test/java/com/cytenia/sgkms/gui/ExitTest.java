package com.cytenia.sgkms.gui;

import com.cytenia.sgkms.TestHost;

import javafx.scene.Parent;

import org.junit.jupiter.api.Test;

/** Exit ends the program (its own JVM: the FX toolkit does not come back). */
class ExitTest {

    @Test
    void exitEndsTheProgram() throws Exception {
        TestHost.configure();
        Parent root = Fx.show("/fxml/sg-kms-op-v2.fxml");
        // pressLast, not press: once the program ends, no FX events are handled, so waiting for
        // them could not finish.
        Fx.pressLast(root.lookup("#btnExit"));
        Fx.awaitExit();
    }
}
