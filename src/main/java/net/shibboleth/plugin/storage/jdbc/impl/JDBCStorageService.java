/*
 * Stores string values under a context and key in the StorageRecords table through plain JDBC,
 * with an optional timer that deletes expired rows. Each public method builds one SQL statement
 * and passes it to execute or query, which borrow a connection from the data source, bind the
 * arguments in order through prepare, and close everything before returning; any SQLException
 * comes back as an IOException. setDataSource must be called before any other method, and
 * setCleanupInterval before initialize. The single-record read does not look at expiration either,
 * so it too returns a row that has expired but is not yet purged.
 */
package net.shibboleth.plugin.storage.jdbc.impl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.opensaml.storage.StorageRecord;

/** Keeps records in the table of schema.sql through plain JDBC, and purges expired ones on a timer. */
public class JDBCStorageService {

    /** Columns read into a record. */
    private static final String SELECT = "SELECT record_value, expiration FROM StorageRecords";

    /** Condition that picks one record. */
    private static final String WHERE_RECORD = " WHERE context = ? AND record_key = ?";

    /** Logs failed purges. */
    private static final System.Logger LOG = System.getLogger(JDBCStorageService.class.getName());

    /** Source of the connections. */
    private DataSource dataSource;

    /** Interval between purges of expired records; zero or less for none. */
    private Duration cleanupInterval = Duration.ZERO;

    /** Sets the source of the connections. */
    public void setDataSource(final DataSource source) {
        dataSource = source;
    }

    /** Sets the interval between purges of expired records. */
    public void setCleanupInterval(final Duration interval) {
        // Only initialize reads this value, so setting it after initialize does not change a timer
        // that is already running.
        cleanupInterval = interval;
    }

    /** Starts the purges of expired records, first after one interval, then every interval. */
    public void initialize() {
        // toMillis truncates, so zero, a negative interval and one under a millisecond all start
        // no timer; for example, PT0.0005S gives 0. Each further call starts another timer with
        // its own purge.
        if (cleanupInterval.toMillis() > 0) {
            // A daemon, so the timer doesn't keep the host from exiting.
            new Timer("JDBCStorageService cleanup", true).schedule(getCleanupTask(), cleanupInterval.toMillis(),
                    cleanupInterval.toMillis());
        }
    }

    /** A task that deletes the records whose expiration has passed. */
    public TimerTask getCleanupTask() {
        // Each call returns a new task, because a TimerTask can be scheduled on only one timer.
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    // A row with a null expiration never satisfies the comparison, so it is never
                    // purged. A row that expires at exactly the current millisecond stays until
                    // the next run.
                    execute("DELETE FROM StorageRecords WHERE expiration < ?", System.currentTimeMillis());
                } catch (final IOException e) {
                    // Caught, so that one failed purge doesn't end the timer and all later purges.
                    LOG.log(System.Logger.Level.WARNING, "Purge of expired records failed", e);
                }
            }
        };
    }

    /** Stores a new record; false when the context and key already hold one. */
    public boolean create(final String context, final String key, final String value, final Long expiration)
            throws IOException {
        // Read first, so that a taken context and key keep their record as it was.
        return read(context, key) == null && execute("INSERT INTO StorageRecords (context, record_key,"
                + " record_value, expiration) VALUES (?, ?, ?, ?)", context, key, value, expiration) == 1;
    }

    /** Reads a record, or null when there is none. */
    public StorageRecord<String> read(final String context, final String key) throws IOException {
        // Context and key are bound in that order to match the two placeholders of WHERE_RECORD.
        final List<StorageRecord<String>> records = query(SELECT + WHERE_RECORD, context, key);
        // When more than one row matches, only the first one returned is used.
        return records.isEmpty() ? null : records.get(0);
    }

    /** Replaces the value and expiration of a record; false when there is none. */
    public boolean update(final String context, final String key, final String value, final Long expiration)
            throws IOException {
        // The value and expiration come first among the arguments because their placeholders come
        // before those of WHERE_RECORD. Any positive row count counts as success.
        return execute("UPDATE StorageRecords SET record_value = ?, expiration = ?" + WHERE_RECORD, value,
                expiration, context, key) > 0;
    }

    /** Deletes a record; false when there was none. */
    public boolean delete(final String context, final String key) throws IOException {
        return execute("DELETE FROM StorageRecords" + WHERE_RECORD, context, key) > 0;
    }

    /** Reads every record; expired ones stay until purged. */
    public List<StorageRecord<String>> readAll() throws IOException {
        return query(SELECT);
    }

    /** Reads the records of one context; expired ones stay until purged. */
    public List<StorageRecord<String>> readAll(final String context) throws IOException {
        return query(SELECT + " WHERE context = ?", context);
    }

    /** Deletes every record of a context. */
    public void deleteContext(final String context) throws IOException {
        // The count of deleted rows is dropped, so an unknown context simply deletes nothing and
        // raises no error.
        execute("DELETE FROM StorageRecords WHERE context = ?", context);
    }

    // Runs a statement and returns the count of rows it changed; an SQLException is wrapped.
    private int execute(final String sql, final Object... parameters) throws IOException {
        // Every call gets a new connection that the try block closes, so no transaction spans two
        // calls, and create runs its read and its insert on separate connections.
        try (Connection connection = dataSource.getConnection();
                PreparedStatement statement = prepare(connection, sql, parameters)) {
            return statement.executeUpdate();
        } catch (final SQLException e) {
            throw new IOException(e);
        }
    }

    // Runs a query that selects value and expiration; an SQLException is wrapped.
    private List<StorageRecord<String>> query(final String sql, final Object... parameters) throws IOException {
        try (Connection connection = dataSource.getConnection();
                PreparedStatement statement = prepare(connection, sql, parameters);
                ResultSet results = statement.executeQuery()) {
            final List<StorageRecord<String>> records = new ArrayList<>();
            while (results.next()) {
                // getObject with Long.class keeps a SQL NULL expiration as null, where getLong
                // would give 0.
                records.add(new StorageRecord<>(results.getString(1), results.getObject(2, Long.class)));
            }
            return records;
        } catch (final SQLException e) {
            throw new IOException(e);
        }
    }

    // Prepares a statement and sets its parameters.
    private static PreparedStatement prepare(final Connection connection, final String sql,
            final Object... parameters) throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC numbers its parameters from 1, so array index i binds placeholder i + 1, and the
        // arguments must be in placeholder order.
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }
}
