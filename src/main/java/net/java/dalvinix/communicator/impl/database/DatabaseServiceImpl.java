/*
 * Builds an H2 JDBC URL from a file path and opens a new JDBC connection on each connect call,
 * wrapped in the inner Connection class. Its find methods build SELECT text from the table and
 * column names they are given and always order descending by orderColumn. Dates (as epoch
 * milliseconds), LIKE patterns and limits are passed as bound parameters through query. query
 * returns a ResultSet whose statement closes when that result set is closed. The caller owns each
 * DatabaseConnection and closes it.
 */
package net.java.dalvinix.communicator.impl.database;

import java.io.File;
import java.sql.*;
import java.util.Date;

import net.java.dalvinix.communicator.service.database.DatabaseConnection;
import net.java.dalvinix.communicator.service.database.DatabaseService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The local database: an embedded H2 database in a file.
 */
public class DatabaseServiceImpl implements DatabaseService
{
    private static final Logger sLog = Logger.getLogger(DatabaseServiceImpl.class);

    private final String mUrl;

    /**
     * @param file the database file, without its extension
     */
    public DatabaseServiceImpl(File file)
    {
        // For a file /data/db/communicator this gives "jdbc:h2:/data/db/communicator". The
        // absolute path keeps it independent of the working directory.
        mUrl = "jdbc:h2:" + file.getAbsolutePath();
    }

    @Override
    public DatabaseConnection connect() throws SQLException
    {
        // Every call opens a separate JDBC connection.
        return new Connection(DriverManager.getConnection(mUrl));
    }

    /**
     * A JDBC connection with the shared queries.
     */
    private static class Connection implements DatabaseConnection
    {
        private final java.sql.Connection mConnection;

        Connection(java.sql.Connection connection)
        {
            mConnection = connection;
        }

        @Override
        public PreparedStatement prepare(String sql) throws SQLException
        {
            // The caller owns the statement until it hands it to execute, which closes it.
            return mConnection.prepareStatement(sql);
        }

        @Override
        public void execute(PreparedStatement statement) throws SQLException
        {
            // The statement is closed after running, even on failure, so one statement runs only
            // once through this method.
            try (PreparedStatement toClose = statement)
            {
                toClose.execute();
            }
        }

        @Override
        public ResultSet findAfterDate(String table, String orderColumn, String dateColumn, Date date)
            throws SQLException
        {
            // Table and column names go into the SQL text as given; only date.getTime() is bound,
            // so the column is compared with epoch milliseconds.
            return query("SELECT * FROM " + table + " WHERE " + dateColumn + " > ?"
                         + order(orderColumn, -1), date.getTime());
        }

        @Override
        public ResultSet findBeforeDate(String table, String orderColumn, String dateColumn, Date date)
            throws SQLException
        {
            return query("SELECT * FROM " + table + " WHERE " + dateColumn + " < ?"
                         + order(orderColumn, -1), date.getTime());
        }

        @Override
        public ResultSet findByPeriod(String table, String orderColumn, String dateColumn,
                                      Date start, Date end) throws SQLException
        {
            // Both ends of the period are inclusive.
            return query("SELECT * FROM " + table + " WHERE " + dateColumn + " >= ? AND "
                         + dateColumn + " <= ?" + order(orderColumn, -1),
                         start.getTime(), end.getTime());
        }

        @Override
        public ResultSet findLast(String table, String orderColumn, int count) throws SQLException
        {
            // A negative count adds no LIMIT and binds nothing. For count 20 the SQL ends "ORDER
            // BY col DESC LIMIT ?" with 20 bound; count 0 gives LIMIT 0.
            return count < 0 ? query("SELECT * FROM " + table + order(orderColumn, count))
                : query("SELECT * FROM " + table + order(orderColumn, count), count);
        }

        @Override
        public ResultSet findByKeyword(String table, String orderColumn, String keyword,
                                       String[] columns, int count) throws SQLException
        {
            StringBuilder where = new StringBuilder();
            // One value per column, plus one for the limit when count >= 0. For example, 2 columns
            // with count 10 give "%k%", "%k%", 10, matching the order of the placeholders. With no
            // columns there is no WHERE, so every row matches.
            Object[] values = new Object[columns.length + (count < 0 ? 0 : 1)];
            for (int i = 0; i < columns.length; i++)
            {
                where.append(i == 0 ? " WHERE " : " OR ").append(columns[i]).append(" LIKE ?");
                // The keyword is not escaped, so a "%" or "_" in it acts as a LIKE wildcard.
                values[i] = "%" + keyword + "%";
            }
            if (count >= 0)
            {
                values[columns.length] = count;
            }
            return query("SELECT * FROM " + table + where + order(orderColumn, count), values);
        }

        private static String order(String orderColumn, int count)
        {
            // count only decides whether "LIMIT ?" appears; its value is bound by the caller. The
            // date finders pass -1, so they have no limit.
            return " ORDER BY " + orderColumn + " DESC" + (count < 0 ? "" : " LIMIT ?");
        }

        private ResultSet query(String sql, Object... values) throws SQLException
        {
            PreparedStatement statement = mConnection.prepareStatement(sql);
            try
            {
                for (int i = 0; i < values.length; i++)
                {
                    // JDBC parameter indexes start at 1.
                    statement.setObject(i + 1, values[i]);
                }
                // The statement closes when the returned ResultSet is closed, so the caller has to
                // close the result set.
                statement.closeOnCompletion();
                return statement.executeQuery();
            }
            catch (SQLException | RuntimeException e)
            {
                try
                {
                    statement.close();
                }
                catch (SQLException suppressed)
                {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
        }

        @Override
        public void close()
        {
            try
            {
                mConnection.close();
            }
            catch (SQLException e)
            {
                // Close failures are logged, not thrown, so close never fails for the caller.
                sLog.warn("Failed to close the database connection", e);
            }
        }
    }
}
