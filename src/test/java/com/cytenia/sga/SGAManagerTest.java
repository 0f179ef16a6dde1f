/*
 * Tests SGAManager against the host that TestHost prepares before each test. The cache is cleared
 * after each test and again whenever a test swaps the key listener. One test takes the keyring
 * policy through stop, start, put, get and remove. One rotates the SMK and DMK with listeners that
 * answer from given keys. One covers adding and conflicting administrators and a reassignment. One
 * checks that a refused licence leaves the host unlicensed, with the calls that need a licence
 * failing or returning false.
 */
package com.cytenia.sga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytenia.sgkms.SGKms;
import com.cytenia.sgkms.TestHost;
import com.cytenia.sgkms.util.FileUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SGAManager's calls against the srvg stand-in: each reaches its result line, and srvg's error
 * lines become the call's exception with srvg's message.
 */
class SGAManagerTest {

    /**
     * Differs from TestHost.DMK, so rotating to it is accepted.
     */
    private static final String NEW_KEY = "NewMasterKey2025xyz";
    private final SGAManager sga = SGAManager.getInstance();
    private String da;

    @BeforeEach
    void configure() throws Exception {
        TestHost.configure();
        // Read after TestHost.configure, so da names the DA that owns the keyring policy on the
        // freshly prepared host.
        da = SGKms.getCurrentDA();
    }

    @AfterEach
    void clearCache() {
        sga.clearCache();
    }

    @Test
    void policyCallsReachTheirResults() throws Exception {
        assertTrue(sga.existPolicy(TestHost.KEYRING));
        assertFalse(sga.existPolicy(TestHost.LOG_POLICY));
        assertEquals(SGAManager.STATUS_RUNNING, sga.policyStatus(TestHost.KEYRING, da, SGAManager.DA_MASTER_KEY));
        assertTrue(sga.isPolicyMounted(TestHost.KEYRING));
        // spolicy_mysql is a prefix of the keyring policy's name, so this checks that mounting is
        // matched on the full name.
        assertFalse(sga.isPolicyMounted("spolicy_mysql"), "a policy whose name begins that of a mounted one");

        assertTrue(sga.stopPolicy(TestHost.KEYRING, da));
        assertFalse(sga.isPolicyMounted(TestHost.KEYRING));
        assertEquals(SGAManager.STATUS_STOPPED, sga.policyStatus(TestHost.KEYRING, da, SGAManager.SO_MASTER_KEY));
        // A second stop fails, and the exception carries srvg's message.
        PolicyStopException stopped = assertThrows(PolicyStopException.class, () -> sga.stopPolicy(TestHost.KEYRING, da));
        assertTrue(stopped.getMessage().contains("already stopped"));

        assertTrue(sga.startPolicy(TestHost.KEYRING, da));
        PolicyStartException running = assertThrows(PolicyStartException.class, () -> sga.startPolicy(TestHost.KEYRING, da));
        assertEquals("Error: The Server-GENERAL service is already running", running.getMessage());

        assertTrue(sga.putPolicy(TestHost.KEYRING, da));
        // After putPolicy the vault folder holds no data, and the policy cannot be started until
        // getPolicy brings the data back.
        assertFalse(TestHost.vaultHoldsData());
        assertThrows(PolicyStartException.class, () -> sga.startPolicy(TestHost.KEYRING, da), "vault put away");
        assertTrue(sga.getPolicy(TestHost.KEYRING, da));
        assertTrue(TestHost.vaultHoldsData());

        PolicyStatusException unknown = assertThrows(PolicyStatusException.class,
                () -> sga.policyStatus("nothing", da, SGAManager.DA_MASTER_KEY));
        assertEquals("Error: Policy nothing does not exist", unknown.getMessage());

        // Removal drops the policy from both the policy list and the mounts.
        assertTrue(sga.removePolicy(TestHost.KEYRING, da));
        assertFalse(sga.existPolicy(TestHost.KEYRING));
        assertFalse(sga.isPolicyMounted(TestHost.KEYRING));
    }

    @Test
    void masterKeyRotationsAndTheirErrors() throws Exception {
        // The listener answers from a wrong current SMK and a new key, and the rotation fails with
        // srvg's message.
        sga.setUserInfoListener(TestHost.keys("WrongMasterKey12345", NEW_KEY));
        SMKRotateException wrongSmk = assertThrows(SMKRotateException.class, sga::smkRotate);
        assertEquals("Error: Incorrect Security Officer Master Key", wrongSmk.getMessage());
        sga.clearCache();

        sga.setUserInfoListener(TestHost.keys(TestHost.SMK, TestHost.DMK));
        // Offering the current DMK as the new one is refused.
        DMKRotateException same = assertThrows(DMKRotateException.class, () -> sga.dmkRotate(da));
        assertEquals("Error: New DMK is the same as old the DMK", same.getMessage());
        sga.clearCache();

        // Current key, then the new key and its retype.
        char[][] answers = {TestHost.DMK.toCharArray(), NEW_KEY.toCharArray(), NEW_KEY.toCharArray()};
        // next is a one-element array so the lambda can advance it. Answers are handed out in
        // order whatever the prompt type, so the rotation must ask for the current key first and
        // then the new key twice.
        int[] next = {0};
        sga.setUserInfoListener((type, err) -> answers[next[0]++]);
        assertTrue(sga.dmkRotate(da));
        // A successful rotation stores a property named dmk.rd_ followed by the DA id.
        assertNotNull(SGKms.getProperty("dmk.rd_" + da));
        sga.clearCache();

        sga.setUserInfoListener(TestHost.keys(TestHost.SMK, TestHost.DMK));
        // After rotation the old DMK no longer gives a status, while the new one reports the
        // policy as running.
        assertThrows(PolicyStatusException.class, () -> sga.policyStatus(TestHost.KEYRING, da, SGAManager.DA_MASTER_KEY),
                "the old DMK no longer opens the vault");
        sga.clearCache();
        sga.setUserInfoListener(TestHost.keys(TestHost.SMK, NEW_KEY));
        assertEquals(SGAManager.STATUS_RUNNING, sga.policyStatus(TestHost.KEYRING, da, SGAManager.DA_MASTER_KEY));
    }

    @Test
    void administratorsAreAddedRevokedAndReassigned() throws Exception {
        // A second SO is refused, and so is a DA whose id is already in use; reassigning to an id
        // that was never created fails too.
        SOAddException soConflict = assertThrows(SOAddException.class,
                () -> sga.addSO(FileUtil.createAdmConfigFile("so2", "A", "B", "c", "", true)));
        assertEquals("Error: Security Officer is already configured", soConflict.getMessage());
        DAAddException daConflict = assertThrows(DAAddException.class,
                () -> sga.addDA(FileUtil.createAdmConfigFile(da, "A", "B", "c", "", false)));
        assertEquals("Error: Conflict in Data Administrator ID", daConflict.getMessage());
        DARevokeReassingException unknown = assertThrows(DARevokeReassingException.class,
                () -> sga.revokeReassingDA(da, "mysql_da9"));
        assertEquals("Error: Data Admin: mysql_da9 does not exist", unknown.getMessage());

        assertTrue(sga.addDA(FileUtil.createAdmConfigFile("mysql_da2", "Nora", "New", "n@x", "", false)));
        assertTrue(sga.isMySQLDACreated("mysql_da2"));
        // After the reassignment getCurrentDA reads mysql_da2 from the policy list, revoke_da.conf
        // lists one revoked DA, and the old DA no longer exists.
        assertTrue(sga.revokeReassingDA(da, "mysql_da2"));
        assertEquals("mysql_da2", SGKms.getCurrentDA());
        assertEquals(1, FileUtil.getDAList("/etc/serverg/revoke_da.conf", true).size());
        assertFalse(sga.isMySQLDACreated(da));
    }

    @Test
    void theLicenceStaysInForce() throws Exception {
        // An empty key has its own exception. A refused key writes no licence entry to
        // serverg.conf, and the checks that follow then fail or report false.
        assertThrows(EmptyLicenseKeyException.class, () -> sga.addLicense(""));
        LicenseAddException refused = assertThrows(LicenseAddException.class, () -> sga.addLicense("ABCD-1234"));
        assertEquals("Error: License server or keystore unreachable", refused.getMessage());
        assertFalse(sga.isLicensed());
        assertFalse(TestHost.read(TestHost.SERVERG_CONF).contains("license"));
        assertThrows(LicenseCheckException.class, sga::isPAMEnabled);
        assertThrows(SGAGeneralException.class, sga::getSGAInfo);
        assertFalse(sga.isSGAConfiguredForPolicy(TestHost.KEYRING, da));
    }
}
