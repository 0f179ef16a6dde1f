/*
 * Shows ChangeMKDialog and RevokeDADialog for real on the FX thread, types into their fields by id
 * and presses OK. After each press it reads which fields carry the invalid-field style class. ok
 * returns the marked ids in the order it was given them, so each expected list follows the order
 * of the fields array.
 */
package com.cytenia.sgkms.gui;

import static com.cytenia.sgkms.gui.Fx.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The key rules of ChangeMKDialog and RevokeDADialog: OK keeps the dialog open and marks every
 * invalid field until all are valid.
 */
class DialogValidationTest {

    @BeforeAll
    static void toolkit() throws Exception {
        // Registers a primary stage so dialogs can be built and shown at all.
        Fx.start();
    }

    /**
     * The dialog is built and shown on the FX thread, as JavaFX requires. show rather than
     * showAndWait returns at once, so the test thread keeps driving the dialog.
     */
    private static <D extends Dialog<Map<String, String>>> D show(Callable<D> dialog) {
        return onFx(() -> {
            D shown = dialog.call();
            shown.show();
            return shown;
        });
    }

    private static void fill(Dialog<?> dialog, String... idsAndValues) {
        for (int i = 0; i < idsAndValues.length; i += 2) {
            // Ids and values alternate: fill(d, "a", "1", "b", "2") sets #a to 1 and #b to 2. An
            // odd count throws ArrayIndexOutOfBoundsException on the last id.
            Fx.setText(dialog.getDialogPane().lookup("#" + idsAndValues[i]), idsAndValues[i + 1]);
        }
    }

    /** Presses OK; gives the fields marked invalid among the given ones. */
    private static List<String> ok(Dialog<?> dialog, String... ids) {
        // press waits for pending FX events, so the style classes are already updated when they
        // are read below.
        Fx.press(dialog.getDialogPane().lookupButton(ButtonType.OK));
        return onFx(() -> Arrays.stream(ids).filter(id -> dialog.getDialogPane().lookup("#" + id).getStyleClass()
                .contains("invalid-field")).collect(Collectors.toList()));
    }

    @Test
    void changeMkDialogChecksTheNewKeyAndItsRetype() {
        ChangeMKDialog dialog = show(() -> new ChangeMKDialog("Rotate", "DMK", ChangeMKDialog.DA_MASTER_KEY));
        String[] fields = {"tfMK", "tfNewMK", "tfNewMKAgain"};
        // All three empty fields are marked in one press, not only the first.
        assertEquals(List.of(fields), ok(dialog, fields), "all empty");

        fill(dialog, "tfMK", "current", "tfNewMK", "Short123", "tfNewMKAgain", "Short123");
        // Short123 has 8 characters, under the 16 the rule asks for. tfMK is not marked because
        // any non-empty value is accepted, and the retype is not marked because it matches.
        assertEquals(List.of("tfNewMK"), ok(dialog, fields), "under 16");
        fill(dialog, "tfNewMK", "OnlyLettersInThisKey", "tfNewMKAgain", "OnlyLettersInThisKey");
        // 20 letters are long enough but hold no digit.
        assertEquals(List.of("tfNewMK"), ok(dialog, fields), "letters alone");
        fill(dialog, "tfNewMK", "Letters1234567890!", "tfNewMKAgain", "Letters1234567890!");
        // The "!" is the only character that breaks the alphanumeric rule.
        assertEquals(List.of("tfNewMK"), ok(dialog, fields), "not alphanumeric");
        fill(dialog, "tfNewMK", "Letters1234567890", "tfNewMKAgain", "Letters1234567899");
        // The two keys differ only in their last digit. Only the retype is marked, not the new key
        // itself.
        assertEquals(List.of("tfNewMKAgain"), ok(dialog, fields), "retype differs");
        // A rejected OK leaves the dialog open for correction.
        assertTrue(onFx(dialog::isShowing));

        fill(dialog, "tfNewMKAgain", "Letters1234567890");
        // With no field invalid, OK closes the dialog and its result maps mk, new-mk and
        // new-mk-again to the typed values.
        assertEquals(List.of(), ok(dialog, fields));
        assertFalse(onFx(dialog::isShowing));
        assertEquals(Map.of("mk", "current", "new-mk", "Letters1234567890", "new-mk-again", "Letters1234567890"),
                onFx(dialog::getResult));
    }

    @Test
    void revokeDaDialogRequiresTheNewDaAndChecksItsKey() {
        RevokeDADialog dialog = show(() -> new RevokeDADialog("Revoke", "New DA"));
        String[] fields = {"tfFname", "tfLname", "tfEmail", "tfPhone", "tfCurrSMK", "tfNewDMK", "tfNewDMKAgain"};
        // The empty tfPhone is absent from the expected list because an empty phone is accepted.
        assertEquals(List.of("tfFname", "tfLname", "tfEmail", "tfCurrSMK", "tfNewDMK", "tfNewDMKAgain"),
                ok(dialog, fields), "the phone is optional");

        fill(dialog, "tfFname", "Nora", "tfLname", "New", "tfEmail", "nora@example.com", "tfCurrSMK", "smk",
                "tfNewDMK", "12345678901234567", "tfNewDMKAgain", "12345678901234567");
        // 17 digits are long enough but hold no letter.
        assertEquals(List.of("tfNewDMK"), ok(dialog, fields), "digits alone");
        fill(dialog, "tfNewDMK", "Letters12345", "tfNewDMKAgain", "Letters12345");
        // Letters12345 has only 12 characters.
        assertEquals(List.of("tfNewDMK"), ok(dialog, fields), "under 16");
        fill(dialog, "tfNewDMK", "Letters1234567890", "tfNewDMKAgain", "letters1234567890");
        // The two keys differ only in the case of the first letter, so the comparison is
        // case-sensitive.
        assertEquals(List.of("tfNewDMKAgain"), ok(dialog, fields), "retype differs");
        fill(dialog, "tfLname", "  ");
        // Two spaces count as blank. The retype mark from the previous press stays, since that
        // field is still wrong.
        assertEquals(List.of("tfLname", "tfNewDMKAgain"), ok(dialog, fields), "blank name");

        fill(dialog, "tfLname", "New", "tfNewDMKAgain", "Letters1234567890");
        assertEquals(List.of(), ok(dialog, fields));
        Map<String, String> result = onFx(dialog::getResult);
        assertEquals("Nora", result.get("fname"));
        // The empty phone comes back as an empty string, not null.
        assertEquals("", result.get("phone"));
        assertEquals("smk", result.get("smk"));
        assertEquals("Letters1234567890", result.get("new-dmk"));
        assertEquals("Letters1234567890", result.get("new-dmk-again"));
    }
}
