/*
 * Checks XTEOMySQL's connection setup after a start. It must detect the MySQL Connector/J driver
 * and append that driver's URL parameters to JDBC URLs. It must write both into the models'
 * connection dictionaries, leave a model without a driver without one, and load the test
 * configuration into XTConf. The development file wins in development mode, and the password must
 * never be logged.
 */
package it.weltelix.mysql;

import static it.belmedor.xtro.Database.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.webobjects.eoaccess.EOModel;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class XTEOMySQLTest {

	static final String DRIVER = "com.mysql.cj.jdbc.Driver";
	/**
	 * These are Connector/J properties: they fix the server time zone and the time-zone
	 * conversion, and stop fractional seconds from being sent.
	 */
	static final String PARAMETERS = "useJDBCCompliantTimezoneShift=true&useLegacyDatetimeCode=false&sendFractionalSeconds=false&serverTimezone=Europe/Rome";

	@Test
	void startPicksTheLoadedDriverAndAddsItsUrlParameters() throws Exception {
		start(true);
		XTEOMySQL principal = XTEOMySQL.sharedInstance();
		assertEquals(DRIVER, principal.checkMysqlConnector("XTCms"));
		// A URL with no query gains "?" and the parameters, and one with a query gains "&" and
		// them. One that already names sendFractionalSeconds comes back unchanged, and the MariaDB
		// driver gets nothing added.
		assertEquals("jdbc:mysql://h/db?" + PARAMETERS, principal.url(DRIVER, "jdbc:mysql://h/db"));
		assertEquals("jdbc:mysql://h/db?a=1&" + PARAMETERS, principal.url(DRIVER, "jdbc:mysql://h/db?a=1"));
		assertEquals("jdbc:mysql://h/db?sendFractionalSeconds=true", principal.url(DRIVER, "jdbc:mysql://h/db?sendFractionalSeconds=true"));
		assertEquals("jdbc:mysql://h/db", principal.url("org.mariadb.jdbc.Driver", "jdbc:mysql://h/db"));

		NSDictionary<String, Object> model = EOModelGroup.defaultGroup().modelNamed("XTCms").connectionDictionary();
		assertEquals(DRIVER, model.objectForKey("driver"));
		// The model's own URL is expected with the parameters that start added.
		assertEquals("jdbc:mysql://localhost/XTCms?" + PARAMETERS, model.objectForKey("URL"));
	}

	@Test
	void aModelWithoutDriverKeepsNone() throws Exception {
		EOModel model = EOModelGroup.defaultGroup().modelNamed("XTCms");
		NSDictionary<String, Object> saved = model.connectionDictionary();
		NSMutableDictionary<String, Object> noDriver = saved.mutableClone();
		noDriver.remove("driver");
		// The model group keeps this model for the rest of the run, so the saved dictionary is put
		// back in finally for the tests that follow.
		model.setConnectionDictionary(noDriver);
		try {
			start(true);
			// A start must not fill in a driver for a model that names none.
			assertNull(model.connectionDictionary().objectForKey("driver"));
		} finally {
			model.setConnectionDictionary(saved);
		}
	}

	/** The configuration files in src/test/resources name the model XTConf. */
	@Test
	void configurationReachesTheModelAndTheDevFileWinsInDevelopment() throws Exception {
		// Everything logged during the start is captured so the check below can show the
		// development password never appears in it.
		StringWriter logged = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
		Logger.getRootLogger().addAppender(appender);
		try {
			start(true);
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		assertFalse(logged.toString().contains("devpass"));
		NSDictionary<String, Object> model = EOModelGroup.defaultGroup().modelNamed("XTConf").connectionDictionary();
		// The username, password and URL come from the development configuration file; the URL
		// gains the driver's parameters the same way XTCms's does.
		assertEquals("dev", model.objectForKey("username"));
		assertEquals("devpass", model.objectForKey("password"));
		assertEquals("jdbc:mysql://localhost/Conf?" + PARAMETERS, model.objectForKey("URL"));
		assertEquals(DRIVER, model.objectForKey("driver"));
		assertEquals("MySQL", model.objectForKey("plugin"));

		// Starting outside development mode is expected to switch the username to the
		// non-development file's value.
		start(false);
		assertEquals("plain", EOModelGroup.defaultGroup().modelNamed("XTConf").connectionDictionary().objectForKey("username"));
	}
}
