/*
 * Tests MysqlDirectWriter against the database the application reaches. A session opened with the
 * model's credentials must keep the password out of the mysql process's arguments, run SQL,
 * survive a reopen and close in time. exec must return a child's exit code.
 */
package it.belmedor.utilities;

import static it.belmedor.xtro.Database.setting;
import static it.belmedor.xtro.Database.start;
import static it.belmedor.xtro.Database.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class MysqlDirectWriterTest {

	@Test
	void sessionRunsCommandsAndReopensWithTheSameCredentials() throws Exception {
		start(true);
		MysqlDirectWriter writer = new MysqlDirectWriter();
		writer.open(setting("username"), setting("password"), "XTCms");
		// other local users can read the arguments of the mysql process, so the password is not among them
		String arguments = new String(Files.readAllBytes(Paths.get("/proc/" + writer.p.pid() + "/cmdline")));
		// The arguments are NUL-separated, so the username is cut out first; otherwise a password
		// contained in the username would make the check fail.
		assertFalse(arguments.replace("\0" + setting("username") + "\0", "\0").contains(setting("password")));
		writer.doCommand("DROP TABLE IF EXISTS writer_test; CREATE TABLE writer_test (v INT);");
		writer.doCommand("INSERT INTO writer_test VALUES (1);");
		// Rows 1 and 2 both land in writer_test only if the reopened session uses the same
		// credentials and database.
		writer.closeAndReopen();
		writer.doCommand("INSERT INTO writer_test VALUES (2);");
		// This result is about 100 000 bytes, so close has a lot of pending output to get past;
		// the timeout fails the test if close takes over 60 seconds.
		writer.doCommand("SELECT REPEAT('x', 100000);");
		assertTimeoutPreemptively(Duration.ofSeconds(60), writer::close);
		assertEquals("1,2", value("SELECT GROUP_CONCAT(v ORDER BY v) FROM writer_test"));
	}

	@Test
	void execReturnsTheExitCode() {
		assertEquals(3, MysqlDirectWriter.exec(new String[] { "/bin/sh", "-c", "exit 3" }));
		// A program that can't be started gives -1 rather than an exception.
		assertEquals(-1, MysqlDirectWriter.exec(new String[] { "/no/such/program" }));
		// Each seq writes 1 288 895 bytes, one to standard output and one to standard error. That
		// is more than a pipe holds, so the child blocks unless both streams are consumed while
		// exec waits.
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> MysqlDirectWriter.exec(new String[] { "/bin/sh", "-c", "seq 1 200000; seq 1 200000 >&2" })));
	}
}
