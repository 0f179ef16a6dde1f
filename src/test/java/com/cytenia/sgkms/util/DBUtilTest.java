package com.cytenia.sgkms.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DBUtilTest {

    @Test
    void tdeIsSupportedFromMySQL5712() {
        assertFalse(DBUtil.isMySQLTDESupported("5.7.11"));
        assertTrue(DBUtil.isMySQLTDESupported("5.7.12"));
        assertTrue(DBUtil.isMySQLTDESupported("5.8.0"));
        assertTrue(DBUtil.isMySQLTDESupported("8.0.36"));
        assertFalse(DBUtil.isMySQLTDESupported("5.6.40"));
        assertFalse(DBUtil.isMySQLTDESupported("8.0"), "not x.y.z");
        assertFalse(DBUtil.isMySQLTDESupported("8.0.x"));
        assertFalse(DBUtil.isMySQLTDESupported(null));
    }
}
