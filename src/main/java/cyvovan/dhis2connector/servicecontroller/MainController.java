package cyvovan.dhis2connector.servicecontroller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import cyvovan.dhis2connector.dhis2interface.dhisapi.ExtractionController;

/**
 * Class MainController.
 * 
 * Executes the synchronization system among the DHIS2 API and the Intermediary
 * Inbox from Cyvovan, using configuration files loaded from the classpath.
 * 
 * <p>
 * <b> - config.properties </b>
 * <p style=
 * "text-indent:2em;">Contains the path to the different configuration files:
 * the DHIS2 API configuration (key <i>dhisAPIconfig</i>), the inbox
 * configuration (key <i>inboxConfig</i>) and the PostgreSQL configuration
 * (key <i>postgresConfig</i>).</p>
 * <b> - DHIS2 API configuration </b>
 * <p style=
 * "text-indent:2em;">Contains the output directories for the inbox files</p>
 * <b> - inbox configuration </b>
 * <p style=
 * "text-indent:2em;">Contains the URL and the authentication params for the CYVOVAN Inbox
 * Restful API, as well as the names of the request params.
 * </p>
 * 
 * 
 */

public class MainController {
	/**
	 * Created eagerly, but its config fields stay null until initProperties() runs, and other
	 * singletons read them when they are first loaded.
	 */
	private static MainController mainCtrl = new MainController();
	private ConfigFile dhisAPIconfig, postgresConfig, inboxConfig;
	private static Logger log = Logger.getLogger(MainController.class
			.getName());

	private MainController() {

	}

	public static MainController getInstance() {
		return mainCtrl;
	}

	/**
	 * 
	 * @param mode 1 to run the extraction, 2 to generate only the CSV summary
	 * @return the extraction result code (0 when mode is not 1)
	 */
	public static int runMe(int mode) {

		ExtractionController dctrl = new ExtractionController();
		int response = 0;
		if (mode == 1) {
			// Only mode 1 produces a real result code; mode 2 and any other value leave the
			// response at 0.
			response = dctrl.start();
		} else if (mode == 2) {

			dctrl.getCsv();
		}
		return response;
	}

	/**
	 * config.properties names the other three resource files; a missing file only logs an error and
	 * leaves the previous ConfigFile references in place, which are null on a first call.
	 */
	public void initProperties() {

		log.info("Initializing properties for system mantainance, comunication and debug.");
		Properties prop = new Properties();
		String propertiesFile = "config.properties";

		InputStream is = this.getClass().getClassLoader()
				.getResourceAsStream(propertiesFile);

		if (is != null) {

			try (is) {
				prop.load(is);
				// A missing key gives a null resource name, which is passed on to ConfigFile
				// unchecked.
				dhisAPIconfig = new ConfigFile(prop.getProperty("dhisAPIconfig"));
				inboxConfig = new ConfigFile(prop.getProperty("inboxConfig"));
				postgresConfig = new ConfigFile(prop.getProperty("postgresConfig"));

				log.info("System configurations loaded correctly: More information available in log files");
				log.info("Check index.html for more details about the structure of the system and the directories");

			} catch (IOException e) {
				log.error("ERROR LOADING CONFIG FILES", e);
			}
		} else {
			log.error("Config file not found in classpath. Make sure that your files are in the correct structure");
		}

	}

	public ConfigFile getDhisAPIConfig() {
		return dhisAPIconfig;
	}

	public ConfigFile getPostgresConfig() {
		return postgresConfig;
	}

	public ConfigFile getInboxConfig() {
		return inboxConfig;
	}
}
