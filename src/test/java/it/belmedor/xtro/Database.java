/*
 * Holds helpers shared by the tests. start launches the application in the chosen mode. The other
 * methods open JDBC connections to localhost, using the username and password from the XTCms
 * model's connection dictionary.
 */
package it.belmedor.xtro;

import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSDictionary;

import it.belmedor.xtro.appserver.Application;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Starts the application and reaches the MariaDB that mariadb.sh starts, as the model's user.
 */
public class Database {

	public static void start(boolean developmentMode) throws Exception {
		// The property is set before main, so the launch runs in the requested mode; calling start
		// again repeats the launch in whatever mode is passed.
		System.setProperty("er.extensions.ERXApplication.developmentMode", String.valueOf(developmentMode));
		Application.main(new String[0]);
	}

	public static String setting(String key) {
		NSDictionary<String, Object> dictionary = EOModelGroup.defaultGroup().modelNamed("XTCms").connectionDictionary();
		return (String) dictionary.objectForKey(key);
	}

	public static Connection connection(String database) throws SQLException {
		// An empty database name gives a connection with no default schema; ApplicationTest uses
		// it to drop XTCms.
		return DriverManager.getConnection("jdbc:mysql://localhost/" + database, setting("username"), setting("password"));
	}

	public static void execute(String... sql) throws SQLException {
		try (Connection c = connection("XTCms"); Statement s = c.createStatement()) {
			// The statements run in order on one connection; the first that fails throws, and the
			// ones after it don't run.
			for (String statement : sql)
				s.execute(statement);
		}
	}

	/** The first column of the first row, as text. */
	public static String value(String sql) throws SQLException {
		try (Connection c = connection("XTCms"); ResultSet rs = c.createStatement().executeQuery(sql)) {
			// The result of next is not checked: a query that returns no row makes getString
			// throw, and a SQL NULL comes back as null.
			rs.next();
			return rs.getString(1);
		}
	}
}
