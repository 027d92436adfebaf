// Stand-in for the host platform's database route: every route leads to the one H2 database of DB.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
