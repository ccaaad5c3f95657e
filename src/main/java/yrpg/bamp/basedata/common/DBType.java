/*
 * Enumerates database kinds, each carrying a numeric code, a default port, a lowercase name and a
 * default instance (database) name. Lookups by name or by code fall back to MYSQL when nothing
 * matches. The instance methods turn a constant into a JDBC driver class name and a connection URL
 * built from host, port and instance. Two static arrays, filled in the static block once the
 * constants exist, list which kinds need an instance and which belong to the unsupported-create
 * group.
 */
package yrpg.bamp.basedata.common;

import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

public enum DBType {
    ORACLE(0, 1521, "oracle", "orcl"),
    POSTGRES(1, 5432, "postgresql", "postgres"),
    MYSQL(2, 3306, "mysql", ""),
    DM(3, 5236, "dameng", ""),
    /**
     * GS shares port 1888 with GS_100 but uses the PostgreSQL driver and URL form, not the Zenith
     * one.
     */
    GS(4, 1888, "gauss", ""),
    /**
     * gauss 100
     */
    GS_100(5, 1888, "gauss100", ""),
    SQL_SERVER(6, 1433, "sqlserver", ""),
    XDB(7, 3306, "xdb", "");

    private int dbType;
    private int dbPort;
    private String dbName;
    private String dbInstance;
    private static final DBType[] NEED_INSTANCE_TYPES;
    public static final DBType[] UNSUPPORTED_CREATE_TYPES;

    private DBType(int dbType, int dbPort, String dbName, String dbInstance) {
        this.dbType = dbType;
        this.dbPort = dbPort;
        this.dbName = dbName;
        this.dbInstance = dbInstance;
    }

    public int getDbType() {
        return this.dbType;
    }

    public int getDbPort() {
        return this.dbPort;
    }

    public String getDbName() {
        return this.dbName;
    }

    public String getDbInstance() {
        return this.dbInstance;
    }

    /**
     * Name matching ignores case, and unknown names return MYSQL rather than null: "Oracle" gives
     * ORACLE, while "db2" gives MYSQL. A null dbName throws NullPointerException because it is the
     * receiver of equalsIgnoreCase.
     */
    public static DBType getByDbName(String dbName) {
        for (DBType value : values()) {
            if (dbName.equalsIgnoreCase(value.dbName)) {
                return value;
            }
        }

        return MYSQL;
    }

    /**
     * Uses the same fallback as the name lookup: code 3 gives DM, and code 9 matches nothing and
     * gives MYSQL.
     */
    public static DBType getByDbType(int dbType) {
        for (DBType value : values()) {
            if (dbType == value.dbType) {
                return value;
            }
        }

        return MYSQL;
    }

    public boolean mustInputInstance() {
        // True only for ORACLE, POSTGRES, SQL_SERVER and XDB.
        return ArrayUtils.contains(NEED_INSTANCE_TYPES, this);
    }

    public String getDriver() {
        String driver;
        switch(this) {
            case ORACLE:
                driver = "oracle.jdbc.driver.OracleDriver";
                break;
            case POSTGRES:
            case GS:
                driver = "org.postgresql.Driver";
                break;
            case GS_100:
                driver = "com.huawei.gauss.jdbc.ZenithDriver";
                break;
            case SQL_SERVER:
                driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                break;
            case XDB:
                driver = "xdb.jdbc.driver.Driver";
                break;
            case DM:
                driver = "dm.jdbc.driver.DmDriver";
                break;
            // Only MYSQL reaches the default branch, because every other constant has its own
            // case.
            default:
                driver = "com.mysql.cj.jdbc.Driver";
        }

        return driver;
    }

    public String getURL(String ip, int port, String instance) {
        if (StringUtils.isEmpty(instance)) {
            instance = this.dbInstance;
        }

        String url;
        switch(this) {
            case ORACLE:
                url = "jdbc:oracle:thin:@" + ip + ":" + port + "/" + instance;
                break;
            case POSTGRES:
            case GS:
                url = "jdbc:postgresql://" + ip + ":" + port + "/" + instance;
                break;
            case GS_100:
                // The Zenith URL ignores the instance, so the instance argument has no effect for
                // GS_100.
                url = "jdbc:zenith:@" + ip + ":" + port;
                break;
            case SQL_SERVER:
                url = "jdbc:sqlserver://" + ip + ":" + port + ";DatabaseName=" + instance;
                break;
            case XDB:
                // XDB appends a fixed query string that sets UTC time, turns off SSL and enables
                // cursor fetch and prepared-statement caching.
                url = "jdbc:xdb:replication://" + ip + ":" + port + "/" + instance + "?serverTimezone=UTC&useSSL=false&useCursorFetch=true&useServerPrepStmts=true&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
                break;
            case DM:
                url = "jdbc:dm://" + ip + ":" + port + "/" + instance;
                break;
            default:
                url = "jdbc:mysql://" + ip + ":" + port + "/" + instance;
        }

        return url;
    }

    static {
        // The arrays are filled here rather than in the field initialisers because enum constants
        // are constructed first, and this block runs after all of them exist.
        NEED_INSTANCE_TYPES = new DBType[]{ORACLE, POSTGRES, SQL_SERVER, XDB};
        UNSUPPORTED_CREATE_TYPES = new DBType[]{ORACLE, POSTGRES, DM, GS, GS_100, SQL_SERVER, XDB};
    }
}
