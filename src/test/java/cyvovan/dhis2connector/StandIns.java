/*
 * JUnit rule whose before() first empties the two folders under target/, resets the control file,
 * attaches a log4j appender that captures level and message, and then launches the two programs of
 * stubs/ as child java processes, returning only once each port accepts connections; after() kills
 * both processes and detaches the appender. Tests read the captured text through log() and the
 * current control date through lastExtractionDate().
 */
package cyvovan.dhis2connector;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

/**
 * Starts the DHIS2 and inbox stand-ins of stubs/ on the ports of the tests' configuration, with a
 * new control file (lastExtractionDate=2015-04-22) and empty inbox folders under target/, and
 * records what is logged meanwhile.
 */
public class StandIns extends ExternalResource {

	public static final Path INBOX = Paths.get("target/test-inbox");
	public static final Path RECEIVED = Paths.get("target/test-received");
	public static final Path CONTROL = Paths.get("target/test-control.properties");
	public Process dhis2, inbox;
	private final StringWriter log = new StringWriter();
	private final WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), log);

	@Override
	protected void before() throws Exception {
		for (Path folder : List.of(INBOX, RECEIVED)) {
			if (Files.exists(folder)) {
				// Walking in reverse order deletes each file before the folder holding it, because
				// File.delete cannot remove a folder that still has entries.
				Files.walk(folder).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		// REPLACE_EXISTING puts back the starting control date that a previous test's run may have
		// advanced.
		Files.copy(Paths.get("src/main/resources/control.properties"), CONTROL, StandardCopyOption.REPLACE_EXISTING);
		// Only loggers of this JVM reach the appender; the child processes print to the inherited
		// console instead.
		Logger.getRootLogger().addAppender(appender);
		// Requests made with any user or password other than these two get 401 from this process.
		dhis2 = start(18081, "Dhis2StandIn.java", "admin", "district", "stubs/dhis2-data.json");
		inbox = start(18082, "InboxStandIn.java", RECEIVED.toString());
	}

	@Override
	protected void after() {
		stop(dhis2);
		stop(inbox);
		Logger.getRootLogger().removeAppender(appender);
	}

	public String log() {
		return log.toString();
	}

	/**
	 * destroy only requests termination; joining onExit waits until the process is gone, so its
	 * port is free for a later start or for a server a test binds there.
	 */
	public static void stop(Process standIn) {
		standIn.destroy();
		standIn.onExit().join();
	}

	public static String lastExtractionDate() throws IOException {
		Properties control = new Properties();
		try (InputStream is = new FileInputStream(CONTROL.toFile())) {
			control.load(is);
		}
		return control.getProperty("lastExtractionDate");
	}

	private static Process start(int port, String standIn, String... args) throws Exception {
		// The org.json jar or folder is found from this class path and given to the child, whose
		// source file is run directly by the java launcher and imports org.json.
		String json = Paths.get(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", json, "stubs/" + standIn, String.valueOf(port)));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).inheritIO().start();
		// Polls the port every 100 ms; after 301 failed connections, about 30 seconds, the last
		// connection error is thrown.
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				return process;
			} catch (IOException e) {
				if (tries == 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
