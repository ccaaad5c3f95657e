/*
 * Starts an in-memory H2 database behind a TCP server on a port chosen once per JVM, loads
 * examples/cms.sql into it, and sets system properties so code under test can reach it. start is
 * synchronized and guarded by port being zero, so several test classes can call it and share one
 * server and one database. sql needs start to have run first, because it builds its URL from port.
 */
package yrpg.bamp.basedata.plugin.other.task;

import java.io.FileReader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

/** Starts H2's TCP server once on a free port, loads examples/cms.sql and points the CMS/IFS properties at it. */
public final class CmsDb {
    /**
     * Stays 0 until the first start. Other tests read it to build their own URLs.
     */
    public static int port;

    public static synchronized void start() throws Exception {
        if (port == 0) {
            // Binding port 0 makes the system pick a free port. The socket is closed at once so H2
            // can bind that number.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            Server.createTcpServer("-tcp", "-tcpPort", String.valueOf(port), "-ifNotExists").start();
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes,
            // so later connections see the loaded script. MODE=Oracle lets H2 accept Oracle-style
            // SQL.
            try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + port + "/mem:cms;MODE=Oracle;DB_CLOSE_DELAY=-1", "cms", "cms-pwd");
                 FileReader sql = new FileReader("examples/cms.sql")) {
                RunScript.execute(c, sql);
            }
        }
        // These are set on every call, also when the server already runs, so each test class gets
        // them even if it starts after another one.
        System.setProperty("yrpg.fi.cmshost", "127.0.0.1");
        System.setProperty("yrpg.fi.cmsport", String.valueOf(port));
        System.setProperty("yrpg.fi.cmsservicename", "cms");
        System.setProperty("yrpg.fi.cmsuser", "base64:Y21z");
        System.setProperty("yrpg.fi.cmspassword", "base64:Y21zLXB3ZA==");
        System.setProperty("ifs.orcl.url", "jdbc:oracle:thin:@127.0.0.1:" + port + "/cms");
        System.setProperty("ifs.orcl.user", "base64:Y21z");
        System.setProperty("ifs.orcl.pwd", "base64:Y21zLXB3ZA==");
    }

    /** Runs one statement on the CMS database. */
    public static void sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + port + "/mem:cms;MODE=Oracle;DB_CLOSE_DELAY=-1", "cms", "cms-pwd")) {
            // execute accepts both updates and queries. Any result is discarded.
            c.createStatement().execute(statement);
        }
    }
}
