/*
 * Tests the static helpers of SGKms against the real host directories: saving and reading
 * properties, finding the current DA in serverg.conf, choosing the next DA id, and the vault state
 * that lockerStatus reports. Every test first calls TestHost.reset or TestHost.configure. All of
 * them share /etc/serverg and /vault/serverg, so a file left behind by another test would change
 * the answers.
 */
package com.cytenia.sgkms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenia.sga.SGAManager;
import com.cytenia.sgkms.util.FileUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class SGKmsTest {

    @Test
    void propertiesRoundTripOnTheSgTdeFileAndAMissingFileReadsEmpty() throws Exception {
        // Starting from an emptied /etc/serverg makes the first lookup null rather than a value
        // left by an earlier test.
        TestHost.reset();
        assertNull(SGKms.getProperty("smk.rd"));

        SGKms.saveProperty("smk.rd", "1700000000000");
        // A second key is saved so the removal below can be shown to leave other entries in place.
        SGKms.saveProperty("dmk.gd_mysql_da1", "1600000000000");
        assertEquals("1700000000000", SGKms.getProperty("smk.rd"));
        // The file the status dialogs read holds both values.
        assertEquals("1600000000000",
                FileUtil.loadPropertiesFile("/etc/serverg/sg-tde.properties").getProperty("dmk.gd_mysql_da1"));

        SGKms.removeProperty("smk.rd");
        assertNull(SGKms.getProperty("smk.rd"));
        assertEquals("1600000000000", SGKms.getProperty("dmk.gd_mysql_da1"));
        // Resetting again leaves no property file behind for the next test.
        TestHost.reset();
    }

    @Test
    void currentDAIsTheKeyringPolicyOwnerAmongSeveralPolicies() throws Exception {
        TestHost.reset();
        // With no serverg.conf there is no current DA, and nextDAId falls back to mysql_da1.
        assertNull(SGKms.getCurrentDA());
        assertEquals("mysql_da1", SGKms.nextDAId());

        // The log policy comes first and has the higher da_id mysql_da9, and [other] also has a
        // da_id. Only the keyring policy's owner, mysql_da7, is expected as the current DA.
        Files.write(Paths.get(TestHost.SERVERG_CONF), String.join("\n",
                "[GENERAL]", "version=1", "[POLICIES]",
                "[spolicy_mysql_log]", "da_id=mysql_da9", "repo=/var/log/mysql,/vault/serverg/spolicy_mysql_log",
                "[spolicy_mysql_keyring]", "da_id=mysql_da7", "repo=/var/lib/mysql-keyring,/vault/serverg/x",
                "[other]", "da_id=someone", "").getBytes());
        assertEquals("mysql_da7", SGKms.getCurrentDA());
        // The next id follows the current DA: mysql_da7 gives mysql_da8, not one past the highest
        // da_id in the file (mysql_da9).
        assertEquals("mysql_da8", SGKms.nextDAId());

        // The whole file is replaced, so the keyring section is gone.
        Files.write(Paths.get(TestHost.SERVERG_CONF),
                "[POLICIES]\n[spolicy_mysql_log]\nda_id=mysql_da9\n".getBytes());
        assertNull(SGKms.getCurrentDA(), "no keyring policy, no current DA");
        TestHost.reset();
    }

    @Test
    void nextDAIdStaysTheSameAfterAHalfDoneRevoke() throws Exception {
        TestHost.configure();
        // configure made the first DA, so the current DA is mysql_da1 and the next is mysql_da2.
        assertEquals("mysql_da1", SGKms.getCurrentDA());
        assertEquals("mysql_da2", SGKms.nextDAId());

        // The new DA is created, but the revoke did not happen: a retry finds that DA.
        SGAManager sga = SGAManager.getInstance();
        assertTrue(sga.addDA(FileUtil.createAdmConfigFile("mysql_da2", "N", "D", "n@d", "", false)));
        // The id does not move on to mysql_da3 once mysql_da2 exists, so a retried revoke reaches
        // the DA it already created and can see it through isMySQLDACreated.
        assertEquals("mysql_da2", SGKms.nextDAId());
        assertTrue(sga.isMySQLDACreated(SGKms.nextDAId()));
        // Drops what the shared SGAManager cached during these calls.
        sga.clearCache();
    }

    @Test
    void lockerStatusFollowsTheVault() throws Exception {
        TestHost.configure();
        SGAManager sga = SGAManager.getInstance();
        String da = SGKms.getCurrentDA();

        // The codes as asserted here: 1 opened, 2 stopped, 0 closed. Each SGAManager call must
        // succeed before the status is read, or the next expected code would not follow.
        assertEquals(1, SGKms.lockerStatus(), "opened after the policy was added");
        assertTrue(sga.stopPolicy(TestHost.KEYRING, da));
        assertEquals(2, SGKms.lockerStatus(), "stopped: not mounted, data still there");
        assertTrue(sga.startPolicy(TestHost.KEYRING, da));
        assertEquals(1, SGKms.lockerStatus());
        assertTrue(sga.putPolicy(TestHost.KEYRING, da));
        assertEquals(0, SGKms.lockerStatus(), "closed: the vault's data was put away");
        // getPolicy undoes putPolicy and brings the status back to opened.
        assertTrue(sga.getPolicy(TestHost.KEYRING, da));
        assertEquals(1, SGKms.lockerStatus());
        sga.clearCache();
    }
}
