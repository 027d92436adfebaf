// Stand-in for the host platform's query service: selects the named fields of an entity's rows,
// in id order, from its table in the H2 database of DB.
package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            columns.add("f" + fields[i]);
        }
        List<Object> params = new ArrayList<>();
        String sql = "select " + String.join(",", columns) + " from " + DB.table(entityName)
                + QFilter.where(filters, params) + " order by fid";
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try (PreparedStatement statement = DB.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 0; i < fields.length; i++) {
                        values.put(fields[i], resultSet.getObject(i + 1));
                    }
                    rows.add(new DynamicObject(values));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
