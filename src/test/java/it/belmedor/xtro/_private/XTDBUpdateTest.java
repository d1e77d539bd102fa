/*
 * Checks what XTDBUpdate does to the XTCms database. The application starts once for the class,
 * and every test then works on that same database. A second start must repair seeded rows.
 * checkDBVers must recreate or rewrite the version row and restore a dropped column. execute must
 * report a failing statement by returning false.
 */
package it.belmedor.xtro._private;

import static it.belmedor.xtro.Database.connection;
import static it.belmedor.xtro.Database.execute;
import static it.belmedor.xtro.Database.start;
import static it.belmedor.xtro.Database.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XTDBUpdateTest {

	@BeforeAll
	static void startOnce() throws Exception {
		start(true);
	}

	@Test
	void everyStartFixesTheData() throws Exception {
		// Each seeded row needs fixing. Container 4 names parent 99, which doesn't exist. Action 1
		// redirects to the URL of action 2, which redirects on. XTUser keeps a session id, the
		// event has no proximity, XTPageCache holds a row, and one metadata value is NULL.
		execute("DELETE FROM xt_container", "DELETE FROM XTContainerAction", "DELETE FROM XTUser", "DELETE FROM xt_event", "DELETE FROM XTMetaData",
				"INSERT INTO xt_container (id_xt_container, id_parent_container, theInheritance) VALUES (1, NULL, 'a'), (2, 1, 'a'), (3, 1, 'b'), (4, 99, 'a')",
				"INSERT INTO XTContainerAction (id, theURL, theRedirectURL, theHTTPStatusCode) VALUES (1, 'a', '/b', 301), (2, 'b', '/c', 301), (3, 'c', NULL, 200)",
				"INSERT INTO XTUser (id, theLastKnownSessionID) VALUES (1, 'session')",
				"INSERT INTO xt_event (id_xt_event, the_date_start) VALUES (1, CURDATE() + INTERVAL 10 DAY)",
				"INSERT INTO XTPageCache (id) VALUES (1)",
				"INSERT INTO XTMetaData (id, theValue) VALUES (1, NULL), (2, 'kept')");
		// Starting again runs the database checks over the seeded rows.
		start(true);
		assertEquals("2999-12-31 00:00:00", value("SELECT CAST(the_expiration_date AS CHAR) FROM xt_container WHERE id_xt_container = 1"));
		assertNotNull(value("SELECT the_published_date FROM xt_container WHERE id_xt_container = 1"));
		// CONCAT returns NULL if any flag is NULL, so "0000000" means all seven flags of row 1
		// were set to 0.
		assertEquals("0000000", value("SELECT CONCAT(flagDeleted, flag_draft, flag_user_managed, flagTestPublished, flagHidden, flagShared, flagHiddenToUsers) FROM xt_container WHERE id_xt_container = 1"));
		// The expected founders are 1 (no parent), 3 (inheritance 'b' under parent 1's 'a') and 4
		// (parent 99 is missing). Container 2, with parent 1 and the same inheritance, is not a
		// founder.
		assertEquals("1,3,4", value("SELECT GROUP_CONCAT(id_xt_container ORDER BY id_xt_container) FROM xt_container WHERE flagFounder"));
		// Action 1's target /b is the URL of action 2, which redirects to /c, where action 3
		// answers 200; so both 301 rows are expected to point at /c.
		assertEquals("/c,/c", value("SELECT GROUP_CONCAT(theRedirectURL ORDER BY id) FROM XTContainerAction WHERE theHTTPStatusCode = 301"));
		assertEquals("0", value("SELECT COUNT(theLastKnownSessionID) FROM XTUser"));
		// The event starts ten days after today, so its proximity is expected to be 10.
		assertEquals("10", value("SELECT theProximity FROM xt_event"));
		assertEquals("0", value("SELECT COUNT(*) FROM XTPageCache"));
		assertEquals("kept", value("SELECT GROUP_CONCAT(theValue) FROM XTMetaData"));
	}

	@Test
	void versionCheckStoresTheCurrentVersion() throws Exception {
		execute("DELETE FROM __XTDBVERS");
		XTDBUpdate.checkDBVers();
		// GROUP_CONCAT would show "308,308" for two rows, so this checks that exactly one row
		// holds the current version.
		assertEquals("308", value("SELECT GROUP_CONCAT(theVers) FROM __XTDBVERS"));

		execute("DROP TABLE __XTDBVERS");
		XTDBUpdate.checkDBVers();
		assertEquals("308", value("SELECT GROUP_CONCAT(theVers) FROM __XTDBVERS"));

		// Version 300 with theQueryHash dropped makes checkDBVers bring the schema forward from
		// 300, which has to add the column back.
		execute("UPDATE __XTDBVERS SET theVers = 300", "ALTER TABLE xt_container DROP COLUMN theQueryHash");
		XTDBUpdate.checkDBVers();
		assertEquals("308", value("SELECT GROUP_CONCAT(theVers) FROM __XTDBVERS"));
		assertEquals("1", value("SELECT COUNT(*) FROM information_schema.columns WHERE table_schema = 'XTCms' AND table_name = 'xt_container' AND column_name = 'theQueryHash'"));
	}

	@Test
	void aFailingStatementReturnsFalseAndTheNextRuns() throws Exception {
		try (Connection c = connection("XTCms"); Statement s = c.createStatement()) {
			// The failure comes back as false instead of an exception, and the same Statement
			// still runs the next query.
			assertFalse(XTDBUpdate.execute(s, "SELECT * FROM no_such_table"));
			assertTrue(XTDBUpdate.execute(s, "SELECT 1"));
		}
	}

	@Test
	void noPushFrameworkOnTheClasspath() {
		assertFalse(XTDBUpdate.hasSNSPush());
	}
}
