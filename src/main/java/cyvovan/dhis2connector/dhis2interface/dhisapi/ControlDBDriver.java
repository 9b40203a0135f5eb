package cyvovan.dhis2connector.dhis2interface.dhisapi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import cyvovan.dhis2connector.servicecontroller.ConfigFile;
import cyvovan.dhis2connector.servicecontroller.MainController;

/**
 * Driver of the PostgreSQL control database, reached with the host, port,
 * user and password of the PostgreSQL configuration.
 */
public class ControlDBDriver {

	private static Logger log = Logger.getLogger(ControlDBDriver.class.getName());
	Connection connection;

	/**
	 * Opens the connection to the control database, logging that it connected
	 * or why not.
	 * 
	 * @param database
	 *            - name of the PostgreSQL database
	 */
	public ControlDBDriver(String database) {
		ConfigFile config = MainController.getInstance().getPostgresConfig();
		String url = "jdbc:postgresql://" + config.getPropertiesFromFile("host") + ":" + config.getPropertiesFromFile("port") + "/" + database;
		try {
			// On failure the constructor still returns and connection stays null. The logged texts
			// are matched exactly by ControlDBDriverTest.
			this.connection = DriverManager.getConnection(url, config.getPropertiesFromFile("user"), config.getPropertiesFromFile("password"));
			log.info("Connected to the control database " + database);
		} catch (SQLException e) {
			log.error("ERROR CONNECTING TO THE CONTROL DATABASE " + database, e);
		}
	}
}
