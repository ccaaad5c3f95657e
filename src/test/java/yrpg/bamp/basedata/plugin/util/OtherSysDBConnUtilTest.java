/*
 * Tests the connection utility against the shared H2 CMS database. It connects in three ways, by
 * host, port and type, by an Oracle thin URL, and by the ifs.orcl properties that CmsDb.start
 * sets. Each way must count the same five project rows. It also checks the wrapped errors for a
 * wrong password and the values that DBType looks up.
 */
package yrpg.bamp.basedata.plugin.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import yrpg.bamp.basedata.common.DBType;
import yrpg.bamp.basedata.plugin.other.task.CmsDb;

class OtherSysDBConnUtilTest {
    /**
     * JUnit makes a new test instance per test method by default, so each test gets a fresh util.
     */
    final OtherSysDBConnUtil util = new OtherSysDBConnUtil();

    @BeforeAll
    static void db() throws Exception {
        CmsDb.start();
    }

    static int projects(Connection c) throws Exception {
        // Binding c as conn in try-with-resources closes the connection that was passed in. The
        // count only includes rows with CLASS 18022 that are not deleted.
        try (Connection conn = c; ResultSet rs = conn.createStatement().executeQuery(
                "SELECT COUNT(*) FROM AGILE.ACTIVITY_P2P3 WHERE CLASS = 18022 AND DELETE_FLAG = 0")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void connectsThreeWays() throws Exception {
        String port = String.valueOf(CmsDb.port);
        assertEquals(5, projects(util.getDBConnection("cms", "127.0.0.1", port, "cms", "cms-pwd", DBType.ORACLE)));
        assertEquals(5, projects(util.getOrclConnection("jdbc:oracle:thin:@127.0.0.1:" + port + "/cms", "cms", "cms-pwd")));
        // Takes no arguments, so it depends on the ifs.orcl properties set in db.
        assertEquals(5, projects(util.getIFSConnection()));
    }

    @Test
    void failuresAndDbTypeChoices() throws Exception {
        String port = String.valueOf(CmsDb.port);
        RuntimeException e = assertThrows(RuntimeException.class, () -> util.getDBConnection("cms", "127.0.0.1", port, "cms", "wrong", DBType.ORACLE));
        // The driver's message follows the prefix, which is how a wrong password can be told
        // apart.
        assertTrue(e.getMessage().startsWith("建立数据库连接失败，Wrong user name or password"), e.getMessage());
        e = assertThrows(RuntimeException.class, () -> util.getOrclConnection("jdbc:oracle:thin:@127.0.0.1:" + port + "/cms", "cms", "wrong"));
        assertTrue(e.getMessage().startsWith("建立数据库连接失败，"), e.getMessage());
        // Oracle's default port is 1521, and an empty name still gives a URL ending in /orcl, as
        // the expected string shows.
        assertEquals("jdbc:oracle:thin:@10.0.0.5:1521/orcl", DBType.getByDbName("ORACLE").getURL("10.0.0.5", DBType.ORACLE.getDbPort(), ""));
        assertEquals("oracle.jdbc.driver.OracleDriver", DBType.getByDbType(0).getDriver());
        // MYSQL ends in ClassNotFoundException, not in the wrapped RuntimeException thrown for a
        // bad password.
        assertThrows(ClassNotFoundException.class, () -> util.getDBConnection("cms", "127.0.0.1", port, "cms", "cms-pwd", DBType.MYSQL));
    }
}
