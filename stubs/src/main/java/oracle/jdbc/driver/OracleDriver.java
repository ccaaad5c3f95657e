// Stand-in for the CMS Oracle database driver: a java.sql.Driver that turns jdbc:oracle:thin:@host:port/service into
// jdbc:h2:tcp://host:port/mem:service;MODE=Oracle;DB_CLOSE_DELAY=-1 and hands the connection on to H2.
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:@";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Driver h2 = new org.h2.Driver();

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // hand on only the credentials: H2 refuses connection settings it does not know
        Properties h2Info = new Properties();
        if (info != null) {
            if (info.getProperty("user") != null) {
                h2Info.setProperty("user", info.getProperty("user"));
            }
            if (info.getProperty("password") != null) {
                h2Info.setProperty("password", info.getProperty("password"));
            }
        }
        return h2.connect(toH2Url(url), h2Info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    /** jdbc:oracle:thin:@[//]host:port/service (or host:port:sid) -> the H2 TCP in-memory database "service". */
    static String toH2Url(String url) throws SQLException {
        String rest = url.substring(PREFIX.length());
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
        }
        int colon = rest.indexOf(':');
        if (colon <= 0) {
            throw new SQLException("invalid Oracle URL (no port): " + url);
        }
        String host = rest.substring(0, colon);
        String portAndService = rest.substring(colon + 1);
        int sep = indexOfAny(portAndService, '/', ':');
        if (sep <= 0 || sep == portAndService.length() - 1) {
            throw new SQLException("invalid Oracle URL (no service name): " + url);
        }
        String port = portAndService.substring(0, sep);
        String service = portAndService.substring(sep + 1);
        try {
            Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new SQLException("invalid Oracle URL (port): " + url);
        }
        return "jdbc:h2:tcp://" + host + ":" + port + "/mem:" + service + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
    }

    private static int indexOfAny(String s, char a, char b) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == a || s.charAt(i) == b) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? h2.getPropertyInfo(toH2Url(url), info) : new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // This stub always reports version 1.0, while the real driver reports its own release.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("no java.util.logging parent logger");
    }
}
