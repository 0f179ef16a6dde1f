/*
 * Each test starts from TestHost.configure, which leaves mysql_da1 owning the keyring policy with
 * its vault mounted. The test then loads the operator view, drives it through Fx and checks
 * lbStatus, lbError, the final task title in lblStatusMsg and the host state through SGAManager.
 * The window and the test share the singleton SGAManager. Calls the test makes itself must set
 * keys first, and open clears the cache so the window's own prompts really appear.
 */
package com.cytenia.sgkms.gui;

import static com.cytenia.sgkms.gui.Fx.answerPrompt;
import static com.cytenia.sgkms.gui.Fx.answerQuestion;
import static com.cytenia.sgkms.gui.Fx.await;
import static com.cytenia.sgkms.gui.Fx.onFx;
import static com.cytenia.sgkms.gui.Fx.press;
import static com.cytenia.sgkms.gui.Fx.string;
import static com.cytenia.sgkms.gui.Fx.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.SGKms;
import com.cytenia.sgkms.TestHost;
import com.cytenia.sgkms.util.DBUtil;
import com.cytenia.sgkms.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The operator window's jobs, each through the real view and controller against the host
 * stand-ins, begun behind the licence (the view is loaded as SgKmsGui loads it once licensed).
 */
class OperatorWindowTest {

    /**
     * A 19-character key of letters and digits that differs from both TestHost keys; it is the new
     * key for rotations and the revoke.
     */
    private static final String NEW_KEY = "NewMasterKey2025xyz";
    /**
     * The singleton the window's controller also uses, so its cache and listener set here reach
     * the window's calls.
     */
    private final SGAManager sga = SGAManager.getInstance();
    /**
     * The view currently shown; it stays null until open and is closed after each test.
     */
    private Parent root;

    @BeforeAll
    static void toolkit() throws Exception {
        Fx.start();
    }

    @BeforeEach
    void host() throws Exception {
        TestHost.configure();
    }

    @AfterEach
    void closeWindow() {
        if (root != null) {
            Fx.close(root);
        }
        // Clearing the cache keeps keys from this test out of the next one.
        sga.clearCache();
    }

    private void open() {
        // Reopening builds a fresh view and controller that read the host state again; the old
        // window is hidden first.
        if (root != null) {
            Fx.close(root);
        }
        // Keys the test's own calls left in the cache would answer the window's prompts.
        sga.clearCache();
        root = Fx.show("/fxml/sg-kms-op-v2.fxml");
    }

    private Node node(String id) {
        return root.lookup("#" + id);
    }

    private MenuItem item(String id) {
        // Menu items are matched by id across all menus; an unknown id throws
        // NoSuchElementException.
        return onFx(() -> ((MenuBar) node("menuBar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> id.equals(i.getId())).findFirst().get());
    }

    private String status() {
        return text(node("lbStatus"));
    }

    private String error() {
        return text(node("lbError"));
    }

    private boolean disabled(Object control) {
        // A Node counts as disabled when an ancestor is disabled too, while a MenuItem's own
        // disable flag is read.
        return onFx(() -> control instanceof MenuItem ? ((MenuItem) control).isDisable() : ((Node) control).isDisabled());
    }

    private String caption(Object control) {
        return onFx(() -> control instanceof MenuItem ? ((MenuItem) control).getText() : ((Button) control).getText());
    }

    /** Waits for the task that a control started to end; gives its last title. */
    private String awaitTask() {
        await(() -> {
            String title = ((Label) node("lblStatusMsg")).getText();
            // A title ending in "..." counts as still running. The wait ends only when the title
            // is final and the progress bar is hidden.
            return !title.isEmpty() && !title.endsWith("...") && !node("pbProccess").isVisible();
        }, "the task to end");
        return text(node("lblStatusMsg"));
    }

    /** Direct calls made by the test itself answer srvg with these keys. */
    private void keys(String smk, String dmk) {
        // The cache is cleared first, or keys answered earlier would be used instead of these.
        sga.clearCache();
        sga.setUserInfoListener(TestHost.keys(smk, dmk));
    }

    @Test
    void windowShowsTheVaultState() throws Exception {
        open();
        // The vault is mounted, so the close button and the store-key item are on, and the open
        // button and the get-key item are off. With no log policy, all log protection controls are
        // off.
        assertEquals(string("info.vault.status.opened"), status());
        assertFalse(disabled(node("btnCloseLocker")));
        assertTrue(disabled(node("btnOpenLocker")));
        assertTrue(disabled(item("miGetKey")));
        assertFalse(disabled(item("miStoreKey")));
        assertEquals(string("menu.sg-kms.stop.caption"), caption(item("miStartSgKmsProt")));
        assertEquals(string("button.stop-protection-mmk.label"), caption(node("btnStartMMKProtection")));
        assertEquals(string("button.mysql-log.protect.caption"), caption(node("btnProtectLogs")));
        assertEquals(string("button.mysql-log.protect.tooltip"), onFx(() -> ((Button) node("btnProtectLogs")).getTooltip().getText()));
        assertTrue(disabled(item("miStartLogProt")));
        assertTrue(disabled(node("btnStartLogsProtection")));
        assertTrue(disabled(item("miUnprotectLog")));
        assertFalse(onFx(() -> node("pbProccess").isVisible()));

        keys(TestHost.SMK, TestHost.DMK);
        // With the keyring stopped and the log policy added, the window shows the start captions
        // and offers log unprotection and stopping the mounted log vault.
        assertTrue(sga.stopPolicy(TestHost.KEYRING, SGKms.getCurrentDA()));
        TestHost.protectLogs();
        open();
        assertEquals(string("info.vault.status.stopped"), status());
        assertEquals(string("menu.sg-kms.start.caption"), caption(item("miStartSgKmsProt")));
        assertFalse(disabled(node("btnStartMMKProtection")));
        assertEquals(string("button.mysql-log.unprotect.caption"), caption(node("btnProtectLogs")));
        assertEquals(string("menu.mysql.log.protection.stop.caption"), caption(item("miStartLogProt")), "log vault mounted");
        assertFalse(disabled(node("btnStartLogsProtection")));
        assertTrue(disabled(item("miProtectLog")));

        keys(TestHost.SMK, TestHost.DMK);
        // Started and then put away, the vault reads closed: only opening is offered and the
        // start/stop item is off.
        assertTrue(sga.startPolicy(TestHost.KEYRING, SGKms.getCurrentDA()));
        assertTrue(sga.putPolicy(TestHost.KEYRING, SGKms.getCurrentDA()));
        open();
        assertEquals(string("info.vault.status.closed"), status());
        assertFalse(disabled(node("btnOpenLocker")));
        assertTrue(disabled(node("btnCloseLocker")));
        assertTrue(disabled(item("miStartSgKmsProt")));
    }

    @Test
    void getKeyOpensAClosedVaultAndAWrongKeyShowsSrvgsMessage() throws Exception {
        keys(TestHost.SMK, TestHost.DMK);
        // The vault is closed before the window opens, so the window first shows it closed.
        assertTrue(sga.putPolicy(TestHost.KEYRING, SGKms.getCurrentDA()));
        open();
        assertEquals(string("info.vault.status.closed"), status());

        press(node("btnOpenLocker"));
        // A wrong DMK fails the task, lbError shows srvg's message as it stands, and the vault
        // stays empty.
        answerPrompt("WrongMasterKey12345");
        assertEquals(string("error.operation"), awaitTask());
        assertEquals("Error: Incorrect Data Admin Password", error());
        assertFalse(TestHost.vaultHoldsData());

        // The menu item runs the same job. The right DMK opens the vault and clears the earlier
        // error.
        press(item("miGetKey"));
        answerPrompt(TestHost.DMK);
        assertEquals(string("info.vault.open"), awaitTask());
        assertEquals("", error());
        assertEquals(string("info.vault.status.opened"), status());
        assertTrue(TestHost.vaultHoldsData());
        // The direct isPolicyMounted call needs keys of its own, because open cleared the cache.
        keys(TestHost.SMK, TestHost.DMK);
        assertTrue(sga.isPolicyMounted(TestHost.KEYRING));
    }

    @Test
    void storeKeyClosesTheVault() throws Exception {
        open();
        press(item("miStoreKey"));
        answerPrompt(TestHost.DMK);
        assertEquals(string("info.vault.close"), awaitTask());
        assertEquals(string("info.vault.status.closed"), status());
        assertFalse(TestHost.vaultHoldsData());
        keys(TestHost.SMK, TestHost.DMK);
        assertFalse(sga.isPolicyMounted(TestHost.KEYRING));
    }

    @Test
    void sgKmsProtectionStopsAndStartsAfterConfirmation() throws Exception {
        open();
        // Stopping asks only for the DMK, while starting asks for confirmation first. Cancel
        // leaves an error.operation.cancelled message and the status unchanged, and Yes leads to
        // the prompt.
        press(node("btnStartMMKProtection"));
        answerPrompt(TestHost.DMK);
        assertEquals(string("info.sg-kms-stop.success"), awaitTask());
        assertEquals(string("info.vault.status.stopped"), status());
        assertEquals(string("button.start-protection-mmk.label"), caption(node("btnStartMMKProtection")));

        press(node("btnStartMMKProtection"));
        answerQuestion(ButtonType.CANCEL);
        assertEquals(string("error.operation.cancelled"), error());
        assertEquals(string("info.vault.status.stopped"), status());

        press(item("miStartSgKmsProt"));
        answerQuestion(ButtonType.YES);
        answerPrompt(TestHost.DMK);
        assertEquals(string("info.sg-kms-start.success"), awaitTask());
        assertEquals(string("info.vault.status.opened"), status());
        assertEquals(string("menu.sg-kms.stop.caption"), caption(item("miStartSgKmsProt")));
    }

    /** Fills ChangeMKDialog and presses OK. */
    private void changeKey(String current, String newKey) {
        // The change-key dialog is recognised by its #tfNewMK field.
        DialogPane dialog = Fx.awaitDialog(d -> d.lookup("#tfNewMK") != null, "the change key dialog");
        Fx.setText(dialog.lookup("#tfMK"), current);
        Fx.setText(dialog.lookup("#tfNewMK"), newKey);
        Fx.setText(dialog.lookup("#tfNewMKAgain"), newKey);
        Fx.press(dialog, ButtonType.OK);
    }

    @Test
    void rotateDmkTakesTheKeysFromItsDialog() throws Exception {
        open();
        press(node("btnRotateDMK"));
        // The wrong current DMK passes the dialog's own checks, so the failure reported comes from
        // srvg.
        changeKey("WrongMasterKey12345", NEW_KEY);
        assertEquals(string("error.operation"), awaitTask());
        assertEquals("Error: Incorrect Data Admin Password", error());

        press(node("btnRotateDMK"));
        changeKey(TestHost.DMK, NEW_KEY);
        assertEquals(string("info.dmk.rotate"), awaitTask());
        // A successful DMK rotation records a dmk.rd_ property for the DA.
        assertNotNull(SGKms.getProperty("dmk.rd_mysql_da1"));

        // The policy reads as running when its status is asked with the new DMK, so the rotation
        // took effect.
        keys(TestHost.SMK, NEW_KEY);
        assertEquals(SGAManager.STATUS_RUNNING, sga.policyStatus(TestHost.KEYRING, "mysql_da1", SGAManager.DA_MASTER_KEY));
    }

    @Test
    void rotateSmkTakesTheKeysFromItsDialog() throws Exception {
        open();
        press(node("btnRotateSMK"));
        changeKey(TestHost.SMK, NEW_KEY);
        assertEquals(string("info.smk.rotate"), awaitTask());
        // A successful SMK rotation records smk.rd.
        assertNotNull(SGKms.getProperty("smk.rd"));

        keys(NEW_KEY, TestHost.DMK);
        assertEquals(SGAManager.STATUS_RUNNING, sga.policyStatus(TestHost.KEYRING, "mysql_da1", SGAManager.SO_MASTER_KEY));
    }

    @Test
    void revokeDaHandsTheVaultToANewDa() throws Exception {
        open();
        press(node("btnRevokeDA"));
        // Every required field is filled; the phone is left empty.
        DialogPane dialog = Fx.awaitDialog(d -> d.lookup("#tfFname") != null, "the revoke dialog");
        Fx.setText(dialog.lookup("#tfFname"), "Nora");
        Fx.setText(dialog.lookup("#tfLname"), "New");
        Fx.setText(dialog.lookup("#tfEmail"), "nora@example.com");
        Fx.setText(dialog.lookup("#tfCurrSMK"), TestHost.SMK);
        Fx.setText(dialog.lookup("#tfNewDMK"), NEW_KEY);
        Fx.setText(dialog.lookup("#tfNewDMKAgain"), NEW_KEY);
        Fx.press(dialog, ButtonType.OK);

        assertEquals(string("info.da.revoke.success"), awaitTask());
        // After the revoke, mysql_da2 owns the keyring and mysql_da1 is listed in revoke_da.conf.
        // The first entry of da.conf is the new DA, and the vault is still opened.
        assertEquals("mysql_da2", SGKms.getCurrentDA());
        assertTrue(TestHost.read("/etc/serverg/revoke_da.conf").contains("da_id=mysql_da1"));
        assertEquals("Nora", FileUtil.getDAList("/etc/serverg/da.conf").get(0).getFname().getValue());
        assertEquals(string("info.vault.status.opened"), status());

        keys(TestHost.SMK, NEW_KEY);
        // The new DA's master key is the one typed into the dialog.
        assertEquals(SGAManager.STATUS_RUNNING, sga.policyStatus(TestHost.KEYRING, "mysql_da2", SGAManager.DA_MASTER_KEY));
    }

    @Test
    void protectLogsStopsAtTheLicence() throws Exception {
        open();
        press(node("btnProtectLogs"));
        answerQuestion(ButtonType.YES);
        assertEquals(string("error.operation"), awaitTask());
        // Through the window, protecting the logs stops at the licence check with its error, and
        // no log policy is created.
        assertEquals(string("error.sga.license.invalid"), error());
        keys(TestHost.SMK, TestHost.DMK);
        assertFalse(sga.existPolicy(TestHost.LOG_POLICY));

        // Behind the licence check, the log policy is added and the window offers to remove it.
        TestHost.protectLogs();
        open();
        // Once the log policy exists, a reopened window offers unprotection.
        assertEquals(string("button.mysql-log.unprotect.caption"), caption(node("btnProtectLogs")));
        assertFalse(disabled(item("miUnprotectLog")));
    }

    @Test
    void unprotectLogsRemovesTheLogPolicy() throws Exception {
        TestHost.protectLogs();
        open();
        press(item("miUnprotectLog"));
        answerQuestion(ButtonType.YES);
        answerPrompt(TestHost.DMK);
        // Unprotecting needs a confirmation and the DMK. Afterwards the log controls go back to
        // their unprotected state while the keyring vault stays opened.
        assertEquals(string("info.pol.mysql.log.unprotect"), awaitTask());
        assertEquals(string("button.mysql-log.protect.caption"), caption(node("btnProtectLogs")));
        assertTrue(disabled(item("miStartLogProt")));
        keys(TestHost.SMK, TestHost.DMK);
        assertFalse(sga.existPolicy(TestHost.LOG_POLICY));
        assertEquals(string("info.vault.status.opened"), status());
    }

    @Test
    void logProtectionStopsAndStarts() throws Exception {
        TestHost.protectLogs();
        open();
        press(node("btnStartLogsProtection"));
        answerQuestion(ButtonType.YES);
        answerPrompt(TestHost.DMK);
        assertEquals(string("info.mysql.log.protection.stop.success"), awaitTask());
        assertEquals(string("button.start-protection-logs.label"), caption(node("btnStartLogsProtection")));
        // Stopping log protection unmounts the log vault, and starting it mounts it again.
        assertFalse(sga.isPolicyMounted(TestHost.LOG_POLICY));

        press(item("miStartLogProt"));
        answerQuestion(ButtonType.YES);
        answerPrompt(TestHost.DMK);
        assertEquals(string("info.mysql.log.protection.started.success"), awaitTask());
        assertEquals(string("menu.mysql.log.protection.stop.caption"), caption(item("miStartLogProt")));
        assertTrue(sga.isPolicyMounted(TestHost.LOG_POLICY));
        DBUtil.startMySQLService();
    }

    @Test
    void rotateDbKeyConnectsWithTheDialogsSettingsAndStopsWhereTdeIsOff() throws Exception {
        Path props = Paths.get(SGKms.CONFIG_FOLDER, "sg-kms.properties");
        // The saved settings prefill the connection dialog: the first text field gets the port and
        // the second the user.
        Files.write(props, "dbport=3306\ndbuser=sgkms\n".getBytes());
        open();
        press(node("btnRotateDBKey"));
        answerQuestion(ButtonType.YES);
        // The connection dialog has a password field but no #tfPassword, which tells it apart from
        // a password prompt.
        DialogPane dialog = Fx.awaitDialog(d -> d.lookup(".password-field") != null && d.lookup("#tfPassword") == null,
                "the MySQL connection dialog");
        List<TextField> fields = onFx(() -> dialog.lookupAll(".text-field").stream().map(n -> (TextField) n)
                .collect(Collectors.toList()));
        assertEquals("3306", fields.get(0).getText());
        assertEquals("sgkms", fields.get(1).getText());
        // The file is deleted before OK, so finding port and user in it afterwards shows the task
        // saved the dialog's settings.
        Files.delete(props);
        // The database password comes from SGKMS_DB_PASSWORD when set and is otherwise sgkms.
        Fx.setText(dialog.lookup(".password-field"), System.getenv().getOrDefault("SGKMS_DB_PASSWORD", "sgkms"));
        Fx.press(dialog, ButtonType.OK);

        assertEquals(string("error.operation"), awaitTask());
        assertEquals(string("error.tde.not_enabled"), error(), "MariaDB has no keyring plugin");
        Properties saved = FileUtil.loadPropertiesFile(props.toString());
        assertEquals("sgkms", saved.getProperty("dbuser"));
        assertEquals("3306", saved.getProperty("dbport"));
    }

    @Test
    void restartTdeRestartsMySqlWithTheVaultAndPutsItBack() throws Exception {
        keys(TestHost.SMK, TestHost.DMK);
        // The vault is closed first. After the restart it must be closed again and empty, with
        // MySQL answering mysqladmin ping.
        assertTrue(sga.putPolicy(TestHost.KEYRING, SGKms.getCurrentDA()));
        open();
        press(node("btnRestartTDE"));
        answerQuestion(ButtonType.YES);
        answerPrompt(TestHost.DMK);
        assertEquals(string("info.mysql.tde.restart.success"), awaitTask());
        assertEquals(string("info.vault.status.closed"), status());
        assertFalse(TestHost.vaultHoldsData());
        assertEquals(0, new ProcessBuilder("mysqladmin", "ping").start().waitFor(), "MySQL runs");

        // A service that cannot be restarted is reported.
        String daemonPath = DBUtil.DAEMON_PATH;
        String daemon = DBUtil.MYSQLD1;
        Path initScripts = Files.createTempDirectory("init.d");
        Files.createFile(initScripts.resolve("no-such-mysql"));
        DBUtil.DAEMON_PATH = initScripts + "/";
        DBUtil.MYSQLD1 = "no-such-mysql";
        try {
            press(node("btnRestartTDE"));
            answerQuestion(ButtonType.YES);
            answerPrompt(TestHost.DMK);
            assertEquals(string("error.operation"), awaitTask());
            assertEquals(string("error.mysql.restart"), error());
        } finally {
            DBUtil.DAEMON_PATH = daemonPath;
            DBUtil.MYSQLD1 = daemon;
        }
    }

    @Test
    void logViewerListsTheLogFilesFiltersAndPages() throws Exception {
        // Numbered files are the older ones; this one sorts last.
        Path older = Paths.get("/var/log/serverg/sg-kms.99.log");
        // An INFO record, a blank line, an ERROR record with &lt;1&gt; and a stack frame line. The
        // viewer shows two items for this file, so blank and "\tat" lines do not become records of
        // their own, and the entities are shown decoded.
        Files.write(older, String.join("\n",
                "2026-01-01 10:00:00.000;[INFO ];sgadmin;host;main;older info", "",
                "2026-01-01 10:00:01.000;[ERROR];sgadmin;host;main;older error &lt;1&gt;",
                "\tat com.cytenia.sgkms.SGKms.main(SGKms.java:1)", "").getBytes());
        try {
            // The file count includes the file just written. The page label "n/n" shows the viewer
            // opens on the last page, the current log.
            int files = new File("/var/log/serverg").list((dir, name) -> name.startsWith("sg-kms")).length;
            open();
            press(node("btnViewLog"));
            DialogPane viewer = Fx.awaitDialog(d -> d.lookup(".log-view") != null, "the log viewer");
            ListView<?> list = (ListView<?>) viewer.lookup(".log-view");
            Label page = onFx(() -> viewer.lookupAll(".label").stream().map(n -> (Label) n)
                    .filter(l -> l.getText().contains("/")).findFirst().get());
            assertEquals(files + "/" + files, text(page), "the current log first");
            assertTrue(onFx(() -> list.getItems().size()) > 0);

            Button prev = onFx(() -> viewer.lookupAll(".button").stream().map(n -> (Button) n)
                    .filter(b -> "Prev".equals(b.getText())).findFirst().get());
            // Prev moves to page files - 1, which holds the two records written above.
            press(prev);
            assertEquals((files - 1) + "/" + files, text(page));
            assertEquals(2, onFx(() -> list.getItems().size()));

            @SuppressWarnings("unchecked")
            ChoiceBox<Level> levels = (ChoiceBox<Level>) viewer.lookup(".choice-box");
            // Choosing ERROR leaves one item, whose text ends with the decoded "<1>".
            onFx(() -> levels.getSelectionModel().select(Level.ERROR));
            assertEquals(1, onFx(() -> list.getItems().size()));
            String record = onFx(() -> list.getItems().get(0).toString());
            assertTrue(record.endsWith("older error <1>"), record);
            Fx.close(viewer);
        } finally {
            // The written file is removed even when an assertion fails.
            Files.delete(older);
        }
    }

    @Test
    void complianceReportShowsTheSystemAndRestrictsTheLicenceFields() throws Exception {
        open();
        press(node("btnCompliance"));
        DialogPane report = Fx.awaitDialog(d -> d.lookup("#siHostname") != null, "the compliance report");
        // The report asks for the SMK after it opens; only then are the licence fields filled,
        // with "Restricted information".
        answerPrompt(TestHost.SMK);
        await(() -> ((TextArea) report.lookup("#licenseKey")).getText() != null
                && !((TextArea) report.lookup("#licenseKey")).getText().isEmpty(), "the licence fields");
        assertEquals("Restricted information", onFx(() -> ((TextArea) report.lookup("#licenseKey")).getText()));
        assertEquals("Restricted information", text(report.lookup("#expiryDate")));
        // The hostname must match the output of the hostname command, and the IP field must not
        // list the loopback address.
        String hostname = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
        assertEquals(hostname, text(report.lookup("#siHostname")));
        assertTrue(text(report.lookup("#siOS")).startsWith("Linux "));
        assertFalse(text(report.lookup("#siIP")).contains("127.0.0.1"));
        assertFalse(text(report.lookup("#siDate")).isEmpty());
        press(report.lookup("#btnCloseReport"));
        await(() -> !report.getScene().getWindow().isShowing(), "the report to close");
    }

    @Test
    void promptsAskInDialogsAndCancelCancels() throws Exception {
        keys(TestHost.SMK, TestHost.DMK);
        assertTrue(sga.putPolicy(TestHost.KEYRING, SGKms.getCurrentDA()));
        open();
        press(node("btnOpenLocker"));
        // Cancelling the DMK prompt fails the task with the cancelled message and leaves the vault
        // closed.
        Fx.press(Fx.awaitDialog(d -> d.lookup("#tfPassword") != null, "the DMK prompt"), ButtonType.CANCEL);
        assertEquals(string("error.operation"), awaitTask());
        assertEquals(string("exception.operationcancelled.msg"), error());
        assertEquals(string("info.vault.status.closed"), status());

        // The overwrite question (type 8) and the sudo prompt after a wrong password (type 1).
        for (ButtonType button : new ButtonType[]{ButtonType.YES, ButtonType.NO, ButtonType.CANCEL}) {
            CompletableFuture<char[]> answer = new CompletableFuture<>();
            // promptForPassword shows a dialog, so it runs on the FX thread; the future completes
            // once the question is answered. Yes and No come back as "YES" and "NO", and Cancel as
            // null.
            Platform.runLater(() -> answer.complete(SgKmsGui.promptForPassword(SGAManager.SGADataListener.SG_OVERWRITE, null)));
            answerQuestion(button);
            char[] got = answer.get(30, TimeUnit.SECONDS);
            assertEquals(button == ButtonType.CANCEL ? null : button.getText().toUpperCase(), got == null ? null : new String(got));
        }
        CompletableFuture<char[]> sudoAnswer = new CompletableFuture<>();
        Platform.runLater(() -> sudoAnswer.complete(SgKmsGui.promptForPassword(SGAManager.SGADataListener.SUDO_PW, "Incorrect password")));
        DialogPane sudo = answerPrompt("secret");
        // The error given to the prompt is placed before the sudo request text in the dialog
        // header.
        assertEquals("Incorrect password\n" + string("label.data-request.sudo-pw.msg", "sgadmin"), sudo.getHeaderText());
        assertEquals("secret", new String(sudoAnswer.get(30, TimeUnit.SECONDS)));
    }
}
