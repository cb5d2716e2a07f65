package net.java.dalvinix.communicator.service.database;

import java.sql.SQLException;

/**
 * The program's local database (call history and the like).
 */
public interface DatabaseService
{
    /**
     * @return a new connection to the database, which the caller closes
     * @throws SQLException if the database can't be reached
     */
    DatabaseConnection connect() throws SQLException;
}
