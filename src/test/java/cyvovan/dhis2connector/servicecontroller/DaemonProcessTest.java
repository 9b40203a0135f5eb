/*
 * Starts and stops one DaemonProcess twice, counting runs in the captured log: three seconds of
 * running must give at least two runs, and 2.5 more seconds after stop must give none.
 */
package cyvovan.dhis2connector.servicecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import cyvovan.dhis2connector.StandIns;

public class DaemonProcessTest {

	@Rule
	public StandIns hosts = new StandIns();

	@Test
	public void runsFromStartUntilStopAndStartsAgain() throws Exception {
		DaemonProcess service = new DaemonProcess();
		service.init(null);
		for (int start = 1; start <= 2; start++) {
			int before = runs();
			service.start();
			Thread.sleep(3000);
			service.stop();
			Thread.sleep(500);
			int stopped = runs();
			assertTrue(stopped - before >= 2);
			Thread.sleep(2500);
			assertEquals(stopped, runs());
		}
		service.destroy();
	}

	private int runs() {
		// With limit -1, split keeps trailing empty pieces, so N occurrences always give N+1
		// pieces, even when the message ends the log.
		return hosts.log().split("Loading properties for extraction system", -1).length - 1;
	}
}
