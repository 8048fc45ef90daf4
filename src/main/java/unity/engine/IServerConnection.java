package unity.engine;

import java.sql.SQLException;
import java.util.Properties;

import unity.annotation.SourceDatabase;
import unity.query.GlobalCommand;

/**
 * A connection to a source server that a driver built on unity.generic.jdbc hands to
 * ConnectionImpl and StatementImpl. Statements are identified by their id; rows are read into
 * Tuples.
 */
public interface IServerConnection
{
    /** Opens the connection with the given connection properties. */
    void connect (Properties properties) throws SQLException;

    /** Fills tuple with the next row of the statement's result; false at the end. */
    boolean next (long statementId, Tuple tuple) throws SQLException;

    /** Fills tuple with the given row (1-based) of the statement's result; false if there is none. */
    boolean get (long statementId, int row, Tuple tuple) throws SQLException;

    /** Returns the number of the last row of the statement's result. */
    int getLast (long statementId) throws SQLException;

    /** Closes the connection. */
    void close () throws SQLException;

    /** Releases the resources of the given statement. */
    void closeStatement (long statementId) throws SQLException;

    /** Returns the name of the connected user. */
    String getUserName ();

    /** Returns the schema of the connected database, or null if it cannot be built. */
    SourceDatabase getDatabase ();

    /** Sets the number of rows to fetch at a time; the second value is the result set type. */
    void setFetchSize (int fetchSize, int resultSetType);

    /** Returns the command of the given statement, or null if the id is unknown. */
    GlobalCommand getCommand (long statementId) throws SQLException;
}
