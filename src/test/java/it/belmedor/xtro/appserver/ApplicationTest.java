/*
 * Checks that a start with no XTCms database creates it at schema version 308, with the
 * theQueryHash index on xt_container.
 */
package it.belmedor.xtro.appserver;

import static it.belmedor.xtro.Database.connection;
import static it.belmedor.xtro.Database.start;
import static it.belmedor.xtro.Database.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class ApplicationTest {

	@Test
	void firstStartCreatesTheDatabase() throws Exception {
		// With an empty database name the connection has no default schema, so XTCms can be
		// dropped.
		try (Connection c = connection("")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS XTCms");
		}
		start(true);
		assertEquals("308", value("SELECT GROUP_CONCAT(theVers) FROM __XTDBVERS"));
		assertEquals("1", value("SELECT COUNT(*) FROM information_schema.statistics WHERE table_schema = 'XTCms' AND table_name = 'xt_container' AND index_name = 'theQueryHash'"));
	}
}
