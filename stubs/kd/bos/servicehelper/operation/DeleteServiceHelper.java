// Stand-in for the host platform's delete service: deletes an entity's rows from its table.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(String entityName, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String sql = "delete from " + DB.table(entityName) + QFilter.where(filters, params);
        DB.executeBatch(DBRoute.of("fi"), sql, Collections.singletonList(params.toArray()));
    }
}
