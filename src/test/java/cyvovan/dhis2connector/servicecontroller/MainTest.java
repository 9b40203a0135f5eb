/*
 * Runs the whole extraction through Main against the child processes of StandIns, comparing
 * Main.execute's return with fixed values: a first run must post what is new and advance the
 * control date, a second run must post nothing, a refused or rejected post and an unreachable
 * DHIS2 must all keep the date, and consult must write the expected events CSV.
 */
package cyvovan.dhis2connector.servicecontroller;

import static cyvovan.dhis2connector.StandIns.INBOX;
import static cyvovan.dhis2connector.StandIns.RECEIVED;
import static cyvovan.dhis2connector.StandIns.lastExtractionDate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cyvovan.dhis2connector.StandIns;

public class MainTest {

	@Rule
	public StandIns hosts = new StandIns();

	@Test
	public void extractionRunSendsWhatIsNewOnce() throws IOException {
		assertEquals(2, Main.execute());
		List<String> values = new ArrayList<>();
		for (Object o : new JSONObject(Files.readString(INBOX.resolve("data-summary.json"))).getJSONArray("dataValues")) {
			values.add(((JSONObject) o).getString("value"));
		}
		Collections.sort(values);
		// the values of every pair in stubs/dhis2-data.json updated since 2015-04-22, and no other
		assertEquals(List.of("140", "18", "30", "75"), values);
		// The summary that was posted must be byte-for-byte the file left in the inbox.
		assertArrayEquals(Files.readAllBytes(INBOX.resolve("data-summary.json")), Files.readAllBytes(RECEIVED.resolve("data-summary.json")));
		for (String part : List.of("data-attachments.tar.gz", "modality", "secret", "instance_id")) {
			assertTrue(part, Files.exists(RECEIVED.resolve(part)));
		}
		assertNotEquals("2015-04-22", lastExtractionDate());

		// Emptying the received folder lets the second run show it posted nothing, since the
		// control date now follows the first run.
		for (File part : RECEIVED.toFile().listFiles()) {
			part.delete();
		}
		assertEquals(1, Main.execute());
		assertEquals(0, RECEIVED.toFile().list().length);
	}

	@Test
	public void failedHostsKeepTheControlDate() throws IOException {
		// With the inbox process stopped, the post cannot connect, yet the run still returns 2;
		// only the control date tells the failure apart.
		StandIns.stop(hosts.inbox);
		assertEquals(2, Main.execute());
		assertTrue(hosts.log().contains("ERROR ERROR IN EXECUTING THE POST"));
		assertEquals("2015-04-22", lastExtractionDate());

		// A server on the inbox port that reads the body and answers 500 checks that a rejected
		// post, not only a refused connection, keeps the date.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 18082), 0);
		refusing.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		refusing.start();
		assertEquals(2, Main.execute());
		refusing.stop(0);
		assertEquals("2015-04-22", lastExtractionDate());

		// Once DHIS2 is unreachable too, consult must not leave an events.csv in the inbox.
		StandIns.stop(hosts.dhis2);
		assertEquals(0, Main.execute());
		assertTrue(hosts.log().contains("ERROR Errors in executing the programs petition"));
		assertEquals("2015-04-22", lastExtractionDate());
		Main.consult();
		assertFalse(Files.exists(INBOX.resolve("events.csv")));
	}

	@Test
	public void csvSummaryKeepsTheValidatedEvents() throws IOException {
		// The expected header drops programStage and enrollment from the raw events.csv columns,
		// and only a value holding a comma stays quoted, though the raw CSV quotes every field.
		Main.consult();
		assertEquals(List.of("event,status,program,orgUnit,eventDate,dueDate,latitude,longitude,dataElement,value,storedBy",
				// DEweight001 is not among the data elements, so its name stays empty
				"EVaefi00001,COMPLETED,AEFI,HOSP_NORTH,2015-05-02,2015-05-02,,,,61,admin",
				"EVaefi00001,COMPLETED,AEFI,HOSP_NORTH,2015-05-02,2015-05-02,,,COMMON_STATUS,VALIDATED,admin",
				"EVaefi00001,COMPLETED,AEFI,HOSP_NORTH,2015-05-02,2015-05-02,,,Reaction,\"Fever, 39 C\",admin",
				"EVincid0001,COMPLETED,Incidents,OUsouth0001,2015-06-15,2015-06-15,-8.84,13.23,COMMON_STATUS,PUBLISHED,district",
				"EVincid0001,COMPLETED,Incidents,OUsouth0001,2015-06-15,2015-06-15,-8.84,13.23,COMMON_DOCUMENT,FRdocumnt01,district"),
				Files.readAllLines(INBOX.resolve("events.csv")));
	}
}
