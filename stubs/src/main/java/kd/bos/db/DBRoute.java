// Stand-in for the Kingdee Cosmic platform (not the platform's code): names the database a statement runs on.
package kd.bos.db;

public final class DBRoute {

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
