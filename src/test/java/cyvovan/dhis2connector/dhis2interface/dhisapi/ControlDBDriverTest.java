/*
 * Captures root-logger output with a level-and-message layout and checks both outcomes of opening
 * the control database: the INFO line for cyvovanControl and the ERROR line for a database name
 * that does not exist.
 */
package cyvovan.dhis2connector.dhis2interface.dhisapi;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import cyvovan.dhis2connector.servicecontroller.MainController;

public class ControlDBDriverTest {

	@Test
	public void connectsToTheControlDatabaseOrLogsWhyNot() {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), out);
		Logger.getRootLogger().addAppender(appender);
		// Must come first, since ControlDBDriver reads host, port, user and password from the
		// PostgreSQL configuration held by MainController.
		MainController.getInstance().initProperties();

		new ControlDBDriver("cyvovanControl");
		assertTrue(out.toString().contains("INFO Connected to the control database cyvovanControl"));

		new ControlDBDriver("noSuchControlDatabase");
		// ERROR appears twice because the layout prints the level before a message that itself
		// starts with ERROR.
		assertTrue(out.toString().contains("ERROR ERROR CONNECTING TO THE CONTROL DATABASE noSuchControlDatabase"));
		Logger.getRootLogger().removeAppender(appender);
	}
}
