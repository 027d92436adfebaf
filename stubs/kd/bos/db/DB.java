// Stand-in for the host platform's database access: one H2 connection, whose JDBC URL is the
// system property kd.db.url (default an in-memory database), applies the schema.sql of the
// classpath when it opens. It also reads the entity metadata: every metadata.properties there.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class DB {
    private static Connection connection;
    private static Properties metadata;

    public static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:iep;DB_CLOSE_DELAY=-1"));
            connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
        }
        return connection;
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A metadata value, or the default where no metadata.properties sets it. */
    public static synchronized String meta(String key, String defaultValue) {
        if (metadata == null) {
            metadata = new Properties();
            try {
                Enumeration<URL> files = DB.class.getClassLoader().getResources("metadata.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        metadata.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return metadata.getProperty(key, defaultValue);
    }

    /** The table of an entity: its metadata's, else "t_" + its name. */
    public static String table(String entityName) {
        return meta(entityName + ".table", "t_" + entityName);
    }
}
