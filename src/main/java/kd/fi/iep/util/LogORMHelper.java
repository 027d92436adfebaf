package kd.fi.iep.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Counts, pages and deletes intelligent scheme log rows through the platform's query and delete
 * services.
 */
public class LogORMHelper {

    /**
     * Loads the id of every matching row and counts them in memory, so the cost grows with the
     * number of matches.
     */
    public static int count(String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }

    /** At most top rows, from the row at index start on. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Paging happens after every matching row has been fetched. A start past the end gives an
        // empty collection, and a negative start or top throws IllegalArgumentException.
        QueryServiceHelper.query(entityName, selectFields, filters).stream().skip(start).limit(top).forEach(rows::add);
        return rows;
    }

    public static void delete(String entityName, QFilter[] filters) {
        DeleteServiceHelper.delete(entityName, filters);
    }
}
