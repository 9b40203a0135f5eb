/*
 * Loads the shared properties through the main controller singleton, then constructs an extraction
 * controller and calls start on it.
 */
package cyvovan.dhis2connector.test;

import cyvovan.dhis2connector.dhis2interface.dhisapi.ExtractionController;
import cyvovan.dhis2connector.servicecontroller.MainController;

public class DriverExtractionController {
	
	public static void main(String[] args) {
		//Load properties
		MainController.getInstance().initProperties();
		ExtractionController ectrl = new ExtractionController();
		ectrl.start();
	}
	
}
