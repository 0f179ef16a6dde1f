/*
 * Drives the program's start and setup screens on the JavaFX thread and checks what the user sees.
 * Some tests start the whole program: they swap the USER environment entry, launch SgKmsGui on a
 * fresh Stage and wait for either the error alert or the setup window. The setup tests instead
 * load the setup FXML directly, fill in its fields and read the status and error labels once the
 * background work settles. The last two tests check host configuration done without the window,
 * and the shell script that adds the keyring plugin to a MySQL option file. After each test, USER
 * goes back to sgadmin, the stage is hidden and SGAManager's cache is cleared, so no state reaches
 * the next test.
 */
package com.cytenia.sgkms.gui;

import static com.cytenia.sgkms.gui.Fx.onFx;
import static com.cytenia.sgkms.gui.Fx.string;
import static com.cytenia.sgkms.gui.Fx.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.sgkms.TestHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start (SgKmsGui) and the setup window; the licence server of the stand-in always refuses.
 */
class StartAndSetupTest {

    /**
     * The window of the current test, kept so that restore can hide it; it stays null when a test
     * opens no window.
     */
    private Stage stage;

    @BeforeAll
    static void toolkit() throws Exception {
        // Brings up the JavaFX toolkit before any onFx or runLater call below, once for the whole
        // class.
        Fx.start();
    }

    @AfterEach
    void restore() throws Exception {
        // AfterEach also runs when a test fails, so USER is always set back to sgadmin before the
        // next test.
        setUser("sgadmin");
        if (stage != null) {
            onFx(() -> stage.hide());
        }
        // The tests change the host's policies and administrators, so the cache is cleared and the
        // next test reads the host afresh.
        SGAManager.getInstance().clearCache();
    }

    /** The USER the program reads, as if another user had started it. */
    @SuppressWarnings("unchecked")
    private static void setUser(String user) throws Exception {
        // System.getenv returns a read-only view. The reflection reaches the map behind it through
        // its field m, so later reads of USER in this JVM see the given name.
        Map<String, String> env = System.getenv();
        Field map = env.getClass().getDeclaredField("m");
        map.setAccessible(true);
        ((Map<String, String>) map.get(env)).put("USER", user);
    }

    private void start() {
        // Stages have to be created on the JavaFX thread, so the stage is built through onFx and
        // handed back to the test thread.
        stage = onFx(() -> new Stage());
        // runLater does not wait for start to return, which leaves the test thread free to poll
        // for whatever window or alert start opens.
        Platform.runLater(() -> new SgKmsGui().start(stage));
    }

    @Test
    void anotherUserThanSgadminGetsTheErrorAlert() throws Exception {
        setUser("mallory");
        start();
        // The alert is found as the dialog with an OK button. Its text must carry the user name
        // inside the localised message, and pressing OK must close the program's stage.
        DialogPane alert = Fx.awaitDialog(d -> d.getButtonTypes().contains(ButtonType.OK), "the error alert");
        assertEquals(string("exception.nosgaadmin.msg", "mallory"), alert.getContentText());
        Fx.press(alert, ButtonType.OK);
        assertFalse(onFx(() -> stage.isShowing()));
    }

    @Test
    void sgadminOnAnUnconfiguredHostGetsTheSetupWindow() throws Exception {
        TestHost.reset();
        start();
        // The setup window counts as shown once the stage is visible and its scene holds the
        // licence key field.
        Fx.await(() -> stage.isShowing() && stage.getScene().getRoot().lookup("#tfLicenseKey") != null,
                "the setup window");
    }

    /**
     * Resets the host, shows the setup FXML on its own and fills every field except the licence
     * key, with matching retyped master keys. Each test then only sets the licence and presses
     * Setup.
     */
    private Parent setupWindow() throws Exception {
        TestHost.reset();
        Parent root = Fx.show("/fxml/sg-kms-setup.fxml");
        // The stage is read back from the shown scene so that restore can hide it.
        stage = onFx(() -> (Stage) root.getScene().getWindow());
        for (String[] field : new String[][]{{"tfSOId", "so1"}, {"tfSOFname", "Sam"}, {"tfSOLname", "Officer"},
                {"tfSOEmail", "so@example.com"}, {"tfNewSMK", TestHost.SMK}, {"tfRetypedSMK", TestHost.SMK},
                {"tfDAFname", "Dana"}, {"tfDALname", "Admin"}, {"tfDAEmail", "da@example.com"},
                {"tfNewDMK", TestHost.DMK}, {"tfRetypedDMK", TestHost.DMK}}) {
            Fx.setText(root.lookup("#" + field[0]), field[1]);
        }
        return root;
    }

    /**
     * Waits until the setup has ended, then returns the error label's text. The setup has ended
     * when the status label is non-empty and no longer ends in "..." and the progress bar is
     * hidden; checking all three avoids reading the labels while a step is still running.
     */
    private String awaitSetup(Parent root) {
        Node status = root.lookup("#lblStatusMsg");
        Fx.await(() -> !((Label) status).getText().endsWith("...") && !root.lookup("#pbProccess").isVisible()
                && !((Label) status).getText().isEmpty(), "the setup to end");
        return text(root.lookup("#lbError"));
    }

    @Test
    void setupStopsAtTheLicence() throws Exception {
        Parent root = setupWindow();
        Fx.press(root.lookup("#btnSetup"));
        // With an empty licence key, the setup stops at once with the empty-key message.
        assertEquals(string("exception.emptylicensekey.msg"), awaitSetup(root));

        Fx.setText(root.lookup("#tfLicenseKey"), "ABCD-1234-EFGH");
        Fx.press(root.lookup("#btnSetup"));
        // A filled-in key reaches the licence server, which refuses it. The error is shown, the
        // Setup button is enabled again and /etc/serverg stays empty.
        assertEquals("Error: License server or keystore unreachable", awaitSetup(root));
        assertEquals(string("error.operation"), text(root.lookup("#lblStatusMsg")));
        assertFalse(onFx(() -> root.lookup("#btnSetup").isDisabled()), "the user may try again");
        assertEquals(0, new File("/etc/serverg").list().length, "nothing was written");
    }

    @Test
    void stepsBehindTheLicenceConfigureTheHost() throws Exception {
        // The SO, MySQL DA and keyring policy steps, made as the setup window makes them.
        TestHost.configure();
        SGAManager sga = SGAManager.getInstance();
        assertTrue(sga.isSOCreated());
        assertTrue(sga.isMySQLDACreated("mysql_da1"));
        assertTrue(sga.existPolicy(TestHost.KEYRING));
        // The data administrator made by configure becomes the current one, and its DMK entry and
        // the policy's creation date are stored as properties.
        assertEquals("mysql_da1", SGKms.getCurrentDA());
        assertTrue(TestHost.read(TestHost.SERVERG_CONF).contains("app_name=mysql"));
        assertTrue(SGKms.getProperty("dmk.gd_mysql_da1") != null);
        assertTrue(SGKms.getProperty("policy.create_date." + TestHost.KEYRING) != null);
        assertEquals(1, SGKms.lockerStatus());
    }

    @Test
    void enableTdeAddsTheKeyringPluginOnceAndSaysNothing() throws Exception {
        // Two option files are tried: one that already has a [mysqld] section, and one without it,
        // where the script must add the section.
        String withSection = "[client]\nport=3306\n[mysqld]\nuser=mysql\n";
        for (String original : new String[]{withSection, "[client]\nport=3306\n"}) {
            Path cnf = Files.createTempFile("my", ".cnf");
            Files.write(cnf, original.getBytes());
            Path script = Files.createTempFile("enable-tde", ".sh");
            Files.copy(getClass().getResourceAsStream("/scripts/enable-tde"), script,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The script runs twice on the same file to show that a second run adds nothing and
            // prints nothing.
            for (int run = 0; run < 2; run++) {
                Process process = new ProcessBuilder("/bin/sh", script.toString(), cnf.toString())
                        .redirectErrorStream(true).start();
                // Standard error is merged into standard output, so an empty string means the
                // script wrote nothing at all.
                assertEquals("", new String(process.getInputStream().readAllBytes()));
                assertEquals(0, process.waitFor());
            }
            String[] lines = Files.readString(cnf).split("\n");
            int section = Arrays.asList(lines).indexOf("[mysqld]");
            // The two keyring lines must sit directly under [mysqld], in this order.
            assertEquals("early-plugin-load=keyring_file.so", lines[section + 1]);
            assertEquals("keyring_file_data=/var/lib/mysql-keyring/keyring", lines[section + 2]);
            assertEquals(1, Arrays.stream(lines).filter(l -> l.startsWith("early-plugin-load")).count());
            assertEquals(1, Arrays.stream(lines).filter(l -> l.equals("[mysqld]")).count());
            // The lines before the added part are kept exactly as they were.
            assertTrue(Files.readString(cnf).startsWith("[client]\nport=3306\n"));
            Files.delete(cnf);
            Files.delete(script);
        }
    }
}
