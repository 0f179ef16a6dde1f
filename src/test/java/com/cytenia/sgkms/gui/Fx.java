/*
 * Every read or change of a control goes through onFx. onFx runs the code on the FX application
 * thread and blocks the test thread for up to 60 seconds. Presses are queued with
 * Platform.runLater, and press then waits for pending FX events. Dialogs are found by searching
 * each showing window's root for a .dialog-pane. awaitDialog polls until a matching pane shows,
 * and answerPrompt and answerQuestion use it to fill a dialog and close it.
 */
package com.cytenia.sgkms.gui;

import com.cytenia.sgkms.ResourceManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Drives the program's windows on the FX thread, as a user does: presses the real controls and
 * answers the dialogs they open.
 */
final class Fx {

    private Fx() {
    }

    static void start() throws Exception {
        // Can be called from each test class's setup, because TestFX registers the primary stage
        // or reuses the one that already exists.
        FxToolkit.registerPrimaryStage();
    }

    static <T> T onFx(Callable<T> callable) {
        try {
            // A timeout, or an exception from the callable wrapped in ExecutionException, becomes
            // an unchecked IllegalStateException, so callers need no throws clause.
            return WaitForAsyncUtils.asyncFx(callable).get(60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void onFx(Runnable runnable) {
        onFx(() -> {
            runnable.run();
            return null;
        });
    }

    static void await(Callable<Boolean> condition, String what) {
        try {
            // The condition is evaluated on the FX thread at each poll, so it can read controls
            // directly. It is polled until it is true or 60 seconds pass.
            WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> onFx(condition));
        } catch (Exception ex) {
            throw new AssertionError("timed out waiting for " + what, ex);
        }
    }

    /** Presses a button, link or menu item; a dialog it opens stays open. */
    static void press(Object control) {
        pressLast(control);
        // After the fire is queued, this waits for pending FX events so the handler has run, or
        // has opened its dialog, before the method returns.
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Presses a control that ends the program: nothing is left to wait for. */
    static void pressLast(Object control) {
        // The fire is queued and not waited on. A handler that opens a dialog with showAndWait
        // does not return until that dialog closes, so waiting for it here would block the test
        // that must answer the dialog.
        Platform.runLater(() -> {
            // Any control that is not a MenuItem is cast to ButtonBase, so another type fails with
            // ClassCastException on the FX thread.
            if (control instanceof MenuItem) {
                ((MenuItem) control).fire();
            } else {
                ((ButtonBase) control).fire();
            }
        });
    }

    /** Loads an FXML view as SgKmsGui does and shows it in a window. */
    static Parent show(String fxml) {
        return onFx(() -> {
            // Passing ResourceManager's bundle lets the %key texts in the FXML resolve to the
            // program's strings.
            FXMLLoader loader = new FXMLLoader(Fx.class.getResource(fxml), ResourceManager.resourceBundle);
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return root;
        });
    }

    static void close(Node node) {
        onFx(() -> {
            // A node no longer in a scene has no window to hide.
            if (node.getScene() != null) {
                node.getScene().getWindow().hide();
            }
        });
    }

    static List<DialogPane> dialogs() {
        // A window whose root holds no .dialog-pane yields null, which the instanceof filter
        // drops.
        return onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                .filter(n -> n instanceof DialogPane).map(n -> (DialogPane) n).collect(Collectors.toList()));
    }

    static DialogPane awaitDialog(Predicate<DialogPane> which, String what) {
        await(() -> Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                .anyMatch(n -> n instanceof DialogPane && which.test((DialogPane) n)), what);
        // If several showing dialogs match, reduce keeps the last one in Window.getWindows order.
        return dialogs().stream().filter(which).reduce((first, second) -> second).get();
    }

    static void press(DialogPane pane, ButtonType button) {
        // The window is taken before the press so its closing can still be checked afterwards.
        Window window = onFx(() -> pane.getScene().getWindow());
        press(pane.lookupButton(button));
        await(() -> !window.isShowing(), "the dialog to close");
    }

    static void setText(Node field, String text) {
        onFx(() -> ((TextInputControl) field).setText(text));
    }

    /** Answers the next password prompt (PasswordDialog). */
    static DialogPane answerPrompt(String password) {
        // Password prompts are recognised by their #tfPassword field.
        DialogPane prompt = awaitDialog(d -> d.lookup("#tfPassword") != null, "a password prompt");
        setText(prompt.lookup("#tfPassword"), password);
        press(prompt, ButtonType.OK);
        return prompt;
    }

    /** Answers the next Yes/No/Cancel question. */
    static void answerQuestion(ButtonType answer) {
        // Questions are recognised by their YES button.
        press(awaitDialog(d -> d.getButtonTypes().contains(ButtonType.YES), "a Yes/No/Cancel question"), answer);
    }

    /** Waits for the program to end (Platform.exit): the FX application thread stops. */
    static void awaitExit() throws InterruptedException {
        // 600 checks 100 ms apart allow about 60 seconds for the FX thread to stop.
        for (int i = 0; i < 600; i++) {
            if (Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.isAlive() && "JavaFX Application Thread".equals(t.getName()))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the program did not end");
    }

    /** The operator window's menu item with the given text. */
    static MenuItem menuItem(Parent root, String text) {
        // Takes the first item across all menus whose text matches. get throws
        // NoSuchElementException when none does.
        return onFx(() -> ((MenuBar) root.lookup("#menuBar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().get());
    }

    static String text(Node label) {
        return onFx(() -> ((Label) label).getText());
    }

    static String string(String key, Object... args) {
        return ResourceManager.getString(key, args);
    }
}
