/*
 * Wraps one JDBC connection to a data source's entity table, which stores each entity as a JSON
 * string body keyed by id, with a type column. The constructor connects with settings read through
 * Env and creates the table if it is missing. read and query serve EntityReadFunction. write maps
 * an entity-operation message onto create, update or delete, and turns a no-op into a 409 or 404
 * reply. All statements share the one connection behind synchronized methods, and close releases
 * it.
 */
package com.galnotia.platform.data;

import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.env.Env;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The entity table of a data source (settings datasource.&lt;name&gt;.url|user|password), created if missing.
 */
public class EntityTable implements AutoCloseable {
    private final Connection connection;

    public EntityTable(String dataSource) throws SQLException {
        String prefix = "datasource." + dataSource + ".";
        // Missing settings are passed to the driver as null. The connection is kept for the
        // object's lifetime.
        connection = DriverManager.getConnection(Env.instance.getProperty(prefix + "url", null),
                Env.instance.getProperty(prefix + "user", null), Env.instance.getProperty(prefix + "password", null));
        // Runs on every construction; IF NOT EXISTS makes it a no-op when the table is already
        // there.
        connection.createStatement().execute("CREATE TABLE IF NOT EXISTS entity (id VARCHAR(255) PRIMARY KEY, type VARCHAR(255), body VARCHAR)");
    }

    public synchronized String read(String id) throws SQLException {
        List<String> bodies = select("SELECT body FROM entity WHERE id = ?", id);
        // id is the primary key, so at most one row matches; no match gives null.
        return bodies.isEmpty() ? null : bodies.get(0);
    }

    public synchronized List<String> query(String type) throws SQLException {
        // Ordered by id, so repeated queries return entities in the same order. An unknown type
        // gives an empty list.
        return select("SELECT body FROM entity WHERE type = ? ORDER BY id", type);
    }

    /**
     * @return false when the entity exists
     */
    public synchronized boolean create(String id, String type, String body) throws SQLException {
        try {
            return execute("INSERT INTO entity (id, type, body) VALUES (?, ?, ?)", id, type, body);
        } catch (SQLException e) {
            // SQLState class 23 is an integrity constraint violation, here on the primary key,
            // which is how an existing id is detected. Other errors propagate.
            if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
                return false;
            }
            throw e;
        }
    }

    /**
     * @return false when the entity is missing
     */
    public synchronized boolean update(String id, String body) throws SQLException {
        // Returns false when no row has the id, since executeUpdate then reports 0 rows; delete
        // works the same way.
        return execute("UPDATE entity SET body = ? WHERE id = ?", body, id);
    }

    public synchronized boolean delete(String id) throws SQLException {
        return execute("DELETE FROM entity WHERE id = ?", id);
    }

    /**
     * Applies a createEntity, updateEntity or deleteEntity message to the table.
     * @return the reply, with an error status when the entity exists or is missing
     */
    public Message write(Message message) throws SQLException {
        // write holds no lock itself, but each table call it makes is synchronized.
        Message reply = message.reply();
        String id = EntityMessageSpec.getEntityId(message);
        boolean done;
        switch (message.getOperation()) {
            case "createEntity":
                done = create(id, EntityMessageSpec.getEntityType(message), message.getBodyAsString());
                break;
            case "updateEntity":
                done = update(id, message.getBodyAsString());
                break;
            case "deleteEntity":
                done = delete(id);
                break;
            default:
                // Thrown as SQLException, so callers treat an unknown operation like a database
                // failure.
                throw new SQLException("Unknown operation " + message.getOperation());
        }
        if (!done) {
            // false from create means the id exists (409); from update or delete it means the id
            // is missing (404).
            boolean create = message.getOperation().equals("createEntity");
            reply.getStatus().setCode(create ? 409 : 404);
            reply.getStatus().setMessage((create ? "Entity exists: " : "Entity not found: ") + id);
        }
        // The entity id is set on the reply both on success and on failure.
        EntityMessageSpec.setEntityId(reply, id);
        return reply;
    }

    private List<String> select(String sql, String value) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            List<String> bodies = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    bodies.add(rs.getString(1));
                }
            }
            return bodies;
        }
    }

    private boolean execute(String sql, String... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds the first question mark.
                statement.setString(i + 1, values[i]);
            }
            return statement.executeUpdate() > 0;
        }
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
