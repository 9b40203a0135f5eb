/*
 * Loads the shared properties, then constructs a control database driver named cyvovanControl and
 * discards the instance.
 */
package cyvovan.dhis2connector.test;

import cyvovan.dhis2connector.dhis2interface.dhisapi.ControlDBDriver;
import cyvovan.dhis2connector.servicecontroller.MainController;

public class PostgresDriverTest {
	public static void main(String[] args) {
		MainController.getInstance().initProperties();
		new ControlDBDriver("cyvovanControl");
	}
}
