/*
 * Checks how FileUtil reads and writes the program's config files, plus two small helpers for
 * folders and process output. Input files are written into a JUnit temporary folder. Policies are
 * parsed only after the [POLICIES] header, and each repo line splits into a plain folder and an
 * encrypted one. The writers are checked line by line: empty or null values are left out, and the
 * SO and DA files differ in their key prefix.
 */
package com.cytenia.sgkms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenia.sgkms.model.Policy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Writes the lines joined by newlines, with a trailing newline, and returns the path as a
     * string for FileUtil.
     */
    private String write(String name, String... lines) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, (String.join("\n", lines) + "\n").getBytes());
        return file.toString();
    }

    @Test
    void parsesPoliciesAfterThePoliciesHeaderWithTheirRepoPairs() throws Exception {
        // The da_id under [GENERAL] comes before [POLICIES] and must not start a policy, so three
        // policies are expected.
        String conf = write("serverg.conf", "[GENERAL]", "da_id=not_a_policy", "[POLICIES]",
                "[spolicy_mysql_keyring]", "da_id=mysql_da1", "cipher=aes",
                "repo=/var/lib/mysql-keyring,/vault/serverg/spolicy_mysql_keyring", "app_name=mysql",
                "[data]", "da_id=mysql_da2", "repo=/a,/vault/a", "repo=/b,/vault/b", "allowed_users=sgadmin,mysql",
                "[single]", "repo=/c");
        List<Policy> policies = FileUtil.getPolicyList(conf);
        assertEquals(3, policies.size());
        Policy keyring = policies.get(0);
        assertEquals("spolicy_mysql_keyring", keyring.getPolicy_shortname().getValue());
        assertEquals("mysql_da1", keyring.getDa_id().getValue());
        assertEquals("/var/lib/mysql-keyring", keyring.getRepo().getValue());
        assertEquals("/vault/serverg/spolicy_mysql_keyring", keyring.getEncodedPath());
        assertEquals("mysql", keyring.getApp_name().getValue());
        Policy data = policies.get(1);
        // Two repo lines are joined with commas on both sides: the folders go into the repo value
        // and the encrypted paths into the encoded path.
        assertEquals("/a,/b", data.getRepo().getValue());
        assertEquals("/vault/a,/vault/b", data.getEncodedPath());
        assertEquals("sgadmin,mysql", data.getAllowed_users().getValue());
        assertEquals("/c", policies.get(2).getRepo().getValue(), "a repo line with no encrypted folder");

        // The result is the policy name with its folders in parentheses, separated by ", ". An
        // unknown DA gives an empty string, and a missing file makes getPolicyList return null.
        assertEquals("data(/a, /b)", FileUtil.getResponsibleFor(conf, "mysql_da2"));
        assertEquals("", FileUtil.getResponsibleFor(conf, "nobody"));
        assertNull(FileUtil.getPolicyList(dir.resolve("missing.conf").toString()));
    }

    @Test
    void writesAdministratorAndPolicyConfigFiles() throws Exception {
        // The arguments are id, first name, last name, email, phone and whether the file is for
        // the SO. Here the empty last name and the null phone are left out, and lang=Eng comes
        // first in both files.
        String adm = FileUtil.createAdmConfigFile("mysql_da2", "Nora", "", "n@x", null, false);
        assertEquals(List.of("lang=Eng", "da_id=mysql_da2", "da_fname=Nora", "da_email=n@x"),
                Files.readAllLines(Path.of(adm)));
        String so = FileUtil.createAdmConfigFile("so1", "Sam", "Officer", "", "555", true);
        assertEquals(List.of("lang=Eng", "so_id=so1", "so_fname=Sam", "so_lname=Officer", "so_phone=555"),
                Files.readAllLines(Path.of(so)));
        // The full name is the first and last name joined by one space.
        assertEquals("Sam Officer", FileUtil.readAdmFullnameFromSgaFile(so));

        List<String> policy = Files.readAllLines(Path.of(FileUtil.createPolicyConfigFile("spolicy_mysql_log",
                "/var/log/mysql", "mysql", "", "mysql_da1")));
        assertTrue(policy.contains("policy_shortname=spolicy_mysql_log"));
        assertTrue(policy.contains("da_id=mysql_da1"));
        assertTrue(policy.contains("repo=/var/log/mysql"));
        assertTrue(policy.contains("app_name=mysql"));
        assertFalse(policy.stream().anyMatch(l -> l.startsWith("allowed_users=")), "empty users are left out");
        // FileUtil chose the paths of these files, so the test deletes them itself.
        Files.delete(Path.of(adm));
        Files.delete(Path.of(so));
    }

    @Test
    void readsFoldersThroughSudo() throws Exception {
        // A missing folder and an empty folder both count as not non-empty.
        assertFalse(FileUtil.existNonEmptyFolder(dir.resolve("missing").toString()));
        Path empty = Files.createDirectory(dir.resolve("empty"));
        assertFalse(FileUtil.existNonEmptyFolder(empty.toString()));
        Files.write(empty.resolve(".hidden"), new byte[]{1});
        assertTrue(FileUtil.existNonEmptyFolder(empty.toString()), "a hidden file counts");
        // getNextLine returns the text before the first newline. It returns null when no newline
        // has arrived yet, as when a prompt waits for input.
        assertEquals("first", FileUtil.getNextLine(new StringBuffer("first\nsecond")));
        assertNull(FileUtil.getNextLine(new StringBuffer("prompt: ")));
    }
}
