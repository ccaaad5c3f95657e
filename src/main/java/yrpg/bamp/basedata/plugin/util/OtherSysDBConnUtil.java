/*
 * Opens JDBC connections to external databases in three ways. The first takes a DBType that
 * supplies the driver class and URL, the second takes an explicit Oracle URL and credentials, and
 * the third reads Oracle settings from JVM system properties. Each method returns a new
 * connection, which the caller must close. Connection failures are rethrown as RuntimeException
 * carrying the driver's message.
 */
package yrpg.bamp.basedata.plugin.util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.encrypt.Encrypters;

import yrpg.bamp.basedata.common.DBType;

/***
 * 用于获取其他系统数据库的连接
 */
public class OtherSysDBConnUtil {

    public Connection getDBConnection(String instance, String host, String port, String username, String password, DBType dbType) throws Exception {
        //建立连接
        Properties prop = new Properties();
        prop.setProperty("driverClassName", dbType.getDriver());
        // port must be numeric, otherwise Integer.valueOf throws NumberFormatException before any
        // connection attempt.
        prop.setProperty("url", dbType.getURL(host, Integer.valueOf(port), instance));
        prop.setProperty("user", username);
        prop.setProperty("password", password);
        // These timeouts are passed as plain connection properties, so whether and how each one is
        // used depends on the driver.
        prop.setProperty("connectTimeout", String.valueOf(30000));
        prop.setProperty("socketTimeout", String.valueOf(30000));
        prop.setProperty("initialTimeout", String.valueOf(30000));
        // The driver is instantiated directly instead of going through DriverManager. A missing
        // class is thrown as a checked exception, not wrapped.
        Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
        try {
            // Under the JDBC contract, connect returns null when the driver does not accept the
            // URL, and that null is passed back to the caller.
            Connection connection = driver.connect(prop.getProperty("url"), prop);
            return connection;
        } catch (SQLException e) {
            throw new RuntimeException("建立数据库连接失败，" + e.getMessage());
        }
    }

    public Connection getOrclConnection(String url,String username,String password) {
        Connection connection = null;
        try {
                // Class.forName registers the Oracle driver with DriverManager. Any failure,
                // including a missing driver class, becomes a RuntimeException.
                Class.forName("oracle.jdbc.driver.OracleDriver");
                connection = DriverManager.getConnection(url, username, password);
            return connection;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("建立数据库连接失败，" + e.getMessage());
        }
    }

    //IFS数据库连接参数从系统参数读取，用户名和密码为加密值
    public Connection getIFSConnection() {
        Connection connection = null;
        String url = System.getProperty("ifs.orcl.url");
        String user = System.getProperty("ifs.orcl.user");
        String pwd = System.getProperty("ifs.orcl.pwd");
        // Both credentials are decoded before use, while the URL is used exactly as read.
        user = Encrypters.decode(user);
        pwd = Encrypters.decode(pwd);
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
            connection = DriverManager.getConnection(url, user, pwd);
            return connection;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("建立数据库连接失败，" + e.getMessage());
        }
    }
}
