package cyvovan.dhis2connector.servicecontroller;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.log4j.Logger;

public class DaemonProcess implements Daemon {

	private Thread myThread;
	private volatile boolean stopped = false;
	private boolean lastOneWasATick = false;
	private static final Logger log = Logger.getLogger(DaemonProcess.class);

	@Override
	public void init(DaemonContext daemonContext) throws DaemonInitException,
			Exception {
		// lo que va antes de comenzar la ejecución
		MainController.getInstance().initProperties();

	} // init

	@Override
	public void start() throws Exception {

		log.info("");
		log.info("########### STARTING THE SERVICE ##########");
		log.info("");

		// The worker loops until stop() sets the flag; it busy-polls the clock and only runs an
		// extraction when at least 2000 ms have passed since the last one.
		myThread = new Thread() {
			private long lastTick = 0;

			@Override
			public synchronized void start() {
				// Each start makes a new thread; resetting the flag lets it run after a previous
				// stop had set it.
				stopped = false;
				super.start();
			}

			@Override
			public void run() {

				// ... la logica del demonio
				// Lanza una extracción cada dos segundos como mínimo
				while (stopped == false) {
					long now = System.currentTimeMillis();
					if (now - lastTick >= 2000) {

						// An extraction slower than two seconds simply delays the next check, so
						// runs never overlap.
						MainController.runMe(1);
						lastOneWasATick = !lastOneWasATick;

						lastTick = now;
					} // if

				} // while

			} // run
		}; // new Thread

		myThread.start();
	}

	@Override
	public void stop() throws Exception {
		log.info("");
		log.info("########## STOPPING THE SERVICE ##########");
		log.info("");
		stopped = true;
		try {
			// Waits at most one second; a run still in progress is not interrupted and may keep
			// going after stop returns.
			myThread.join(1000);
		} catch (InterruptedException e) {
			System.err.println(e.getMessage());
			throw e;
		} // try

	}

	@Override
	public void destroy() {
		myThread = null;

	} // destroy

} // DaemonProcess
