package net.java.dalvinix.communicator.service.database.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.java.dalvinix.communicator.service.database.DatabaseConnection;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Closes database resources without failing.
 */
public class DatabaseUtils
{
    private static final Logger sLog = Logger.getLogger(DatabaseUtils.class);

    /**
     * @param connection the connection to close, may be null
     */
    public static void safeClose(DatabaseConnection connection)
    {
        if (connection != null)
        {
            connection.close();
        }
    }

    /**
     * @param connection the connection to close, may be null
     * @param resultSet the results to close first, may be null
     */
    public static void safeClose(DatabaseConnection connection, ResultSet resultSet)
    {
        if (resultSet != null)
        {
            try
            {
                resultSet.close();
            }
            catch (SQLException e)
            {
                sLog.warn("Failed to close results", e);
            }
        }
        safeClose(connection);
    }
}
