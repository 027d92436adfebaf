/*
 * Test helpers for the log tables. reset empties the three log tables and then runs the given
 * setup statements. sql runs raw statements on the shared H2 connection. failTotals and ids read
 * the tables back through the query service in id order.
 */
package kd.fi.iep.log;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Empties the log tables and runs the given statements; reads the log tables back. */
final class TestData {

    static void reset(String... statements) {
        sql("delete from t_gl_intellschemasumlog", "delete from t_gl_intellopersumlog", "delete from t_iep_intellexecdetaillog");
        sql(statements);
    }

    static void sql(String... statements) {
        for (String statement : statements) {
            // A single empty parameter row makes the batch execute the statement exactly once.
            DB.executeBatch(DBRoute.of("fi"), statement, Collections.singletonList(new Object[0]));
        }
    }

    /** "summary id=fail total" of each summary, in id order. */
    static String failTotals() {
        // The result reads like "11=5,12=3,13=0", with one pair per summary.
        return QueryServiceHelper.query("gl_intelschemasumlog", "id,failsumquantity", new QFilter[0]).stream()
                .map(row -> row.get("id") + "=" + row.get("failsumquantity")).collect(Collectors.joining(","));
    }

    static List<Long> ids(String entityName) {
        return QueryServiceHelper.query(entityName, "id", new QFilter[0]).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
