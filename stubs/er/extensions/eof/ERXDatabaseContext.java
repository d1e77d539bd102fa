package er.extensions.eof;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.jdbcadaptor.JDBCAdaptorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for Project Wonder's ERXDatabaseContext: its channel is a JDBC connection opened with
 * the connection dictionary of the database's model.
 */
public class ERXDatabaseContext {

	private final ERXDatabase database;
	private Connection channel;

	public ERXDatabaseContext(ERXDatabase database) {
		this.database = database;
	}

	/** A new connection; throws JDBCAdaptorException when the database can't be reached. */
	public Connection availableChannel() {
		NSDictionary<String, Object> dictionary = database.model.connectionDictionary();
		try {
			if (dictionary.objectForKey("driver") != null)
				Class.forName((String) dictionary.objectForKey("driver"));
			return channel = DriverManager.getConnection((String) dictionary.objectForKey("URL"),
					(String) dictionary.objectForKey("username"), (String) dictionary.objectForKey("password"));
		} catch (SQLException | ClassNotFoundException e) {
			throw new JDBCAdaptorException(e);
		}
	}

	/** Closes the channel that this context opened last. */
	public void dispose() {
		try {
			if (channel != null)
				channel.close();
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
	}
}
