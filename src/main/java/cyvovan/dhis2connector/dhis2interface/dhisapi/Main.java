/*
 * Runs one extraction from the command line, then prints whether a data value sets response was
 * collected, followed by the response itself.
 */
package cyvovan.dhis2connector.dhis2interface.dhisapi;

import org.json.JSONObject;

import cyvovan.dhis2connector.servicecontroller.MainController;

class Main {

	public static void main(String args[]) {
		// Must run before the controller is built, because its constructor reads the DHIS API
		// config.
		MainController.getInstance().initProperties();
		ExtractionController ctrl = new ExtractionController();
        ctrl.start();
		// Null when no extraction date was read or a metadata petition failed.
		JSONObject dataValueSetsByDataSetAndOrgUnitAndPeriod = ctrl.getDataValueSets();
		if (dataValueSetsByDataSetAndOrgUnitAndPeriod != null) {
			System.out.println("It gets something");
		} else {
			System.out.println("It doesn't get anything");
		}
		System.out.println(dataValueSetsByDataSetAndOrgUnitAndPeriod);
	}
}
