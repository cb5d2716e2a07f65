package net.java.dalvinix.communicator.service.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * A connection to the local database, with the queries the program's tables share. Values are
 * always passed as statement parameters. Dates are held as milliseconds since the epoch.
 */
public interface DatabaseConnection
{
    /**
     * @param sql a statement, with '?' for each value
     * @return the statement, for its values to be set
     * @throws SQLException on a database error
     */
    PreparedStatement prepare(String sql) throws SQLException;

    /**
     * Runs a statement that changes the database.
     *
     * @param statement the statement
     * @throws SQLException on a database error
     */
    void execute(PreparedStatement statement) throws SQLException;

    /**
     * @return the rows whose date column is after the date, newest (by the order column) first
     */
    ResultSet findAfterDate(String table, String orderColumn, String dateColumn, Date date)
        throws SQLException;

    /**
     * @return the rows whose date column is before the date, newest first
     */
    ResultSet findBeforeDate(String table, String orderColumn, String dateColumn, Date date)
        throws SQLException;

    /**
     * @return the rows whose date column is from the start to the end date, newest first
     */
    ResultSet findByPeriod(String table, String orderColumn, String dateColumn, Date start, Date end)
        throws SQLException;

    /**
     * @param count how many rows, -1 for all
     * @return the newest rows
     */
    ResultSet findLast(String table, String orderColumn, int count) throws SQLException;

    /**
     * @param keyword the text to look for
     * @param columns the columns to look in
     * @param count how many rows, -1 for all
     * @return the newest rows that hold the text in one of the columns
     */
    ResultSet findByKeyword(String table, String orderColumn, String keyword, String[] columns,
                            int count) throws SQLException;

    /**
     * Closes the connection.
     */
    void close();
}
