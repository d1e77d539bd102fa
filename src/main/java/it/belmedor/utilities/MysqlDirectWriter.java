package it.belmedor.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Drives an interactive mysql client process: statements go to its stdin and its stdout and stderr
 * are copied to the log after each command.
 */
public class MysqlDirectWriter {

	private static Logger log = Logger.getLogger(MysqlDirectWriter.class);

	Process p;
	PrintWriter writer;
	BufferedReader outStream;
	BufferedReader errStream;
	
	String dbuser;
	String dbpass;
	String dbname;
	
	public static final String shell = "/bin/bash";
	public static final String pathKey = "PATH";
	/**
	 * Fixed search path handed to every child process, so mysql is found in the usual system,
	 * local and packaged install locations.
	 */
	public static final String pathVal = "/usr/bin:/bin:/usr/sbin:/sbin:/usr/local/sbin:/usr/local/bin:/usr/X11/bin:/usr/local/mysql/bin:/opt/bitnami/mysql/bin";
	/**
	 * Stores the credentials before the state check, so a later open() with no arguments reuses
	 * them; throws if a session is already open.
	 */
	public void open(String dbuser, String dbpass, String dbname) throws IOException {
		this.dbname=dbname;
		this.dbpass=dbpass;
		this.dbuser=dbuser;
		if(this.writer!=null)
			throw new IllegalStateException("You tried to open a new mysql connection over an existing one.");
		// user and db name are passed as positional parameters so the shell does not interpret them
		String[] command = new String[] { shell, "-c",
		                        "mysql --default-character-set=utf8 -A -f -u \"$1\" ${2:+\"$2\"}",
		                        "mysql", String.valueOf(dbuser), String.valueOf(dbname)};
		// Only PATH and the password are set in the child environment, which other users can't
		// read as they can the command line; nothing else from this JVM's environment is passed on.
		p = Runtime.getRuntime().exec(command,new String[] { env[0], "MYSQL_PWD="+dbpass });
		// Autoflush is on, so each println reaches mysql at once.
		writer = new PrintWriter(
		                    new BufferedWriter(new OutputStreamWriter(p.getOutputStream())), 
		                                      true);
		
		outStream = new BufferedReader(new InputStreamReader(p.getInputStream()));
		errStream = new BufferedReader(new InputStreamReader(p.getErrorStream()));

	}


	/**
	 * Reopens with the credentials of the last open call; does nothing while a session is open.
	 */
	public void open() throws IOException {
		if(this.writer!=null)
			return;
		open(dbuser, dbpass, dbname);
	}
	/**
	 * Output is drained only as far as ready() reports, so replies that arrive later are logged by
	 * a later command or by close().
	 */
	public void doCommand(String command) {
		writer.println(command);
		logOutStream();
		logErrStream();
	}


	void logOutStream() {
		try {
			while(outStream.ready()) {
				String s = outStream.readLine();
				if(s!=null) 
					log.info("mysql stdOut: "+s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void logErrStream() {
		try {
			while(errStream.ready()) {
				String s = errStream.readLine();
				if(s!=null)
					log.error("mysql stdErr: "+s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends exit and waits for mysql to end before the streams are closed, logging its output while
	 * it waits, so a full pipe does not block mysql; p is cleared there, so destroy() only runs if
	 * the wait was interrupted.
	 */
	public void close() {
		if(writer!=null) {

			writer.println("exit");
			try {
				log.info("Waiting for mysql process to end.");
				do {
					logOutStream();
					logErrStream();
				} while(!p.waitFor(10, TimeUnit.MILLISECONDS));
				int exitCode = p.waitFor();
				p=null;
				log.info("Waiting for mysql process to end: done. Exit code: "+exitCode);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			writer.close();
			writer=null;
			
		}
		if(outStream!=null) {
			logOutStream();
			try {
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outStream = null;
		}
		if(errStream!=null) {
			logErrStream();
			try {
				errStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			errStream = null;
		}
		if(p!=null) {
			p.destroy();
			p=null;
		}
	}
	
	/**
	 * A failure to reopen is printed; the writer is then left null.
	 */
	public void closeAndReopen() {
		close();
		try {
			open();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * Declared after its first use, but as a static it is set when the class loads, before any
	 * open call.
	 */
	public static final String[] env = new String[]{pathKey+"="+pathVal};
	/**
	 * direct exec without a shell
	 * @param command the program and its arguments
	 * @return the exit code
	 */
	public static int exec(String[] command) {
		// The error output is merged into the output, which is read to its end before the process
		// is waited for, so a child that fills either pipe buffer is not blocked.
		try {
			
			for (String string : command) {
				System.out.print(string+" ");
			}
			System.out.print("\n");
							
			ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
			pb.environment().clear();
			pb.environment().put(pathKey, pathVal);
			Process p = pb.start();
			String line;

			BufferedReader br = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			
			while ((line = br.readLine()) != null) {
				System.out.println( line );
			}
			br.close();
			
			return p.waitFor();
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including an interrupted wait, is returned as -1.
			return -1;
		}
	}

}
