package cyvovan.dhis2connector.servicecontroller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigFile {
	private Properties prop=new Properties();
	private static Logger log = Logger.getLogger( MainController.class
	        .getName() );
	/**
	 * Path is a classpath resource name; if it is not found the stream is null and loading it
	 * throws a NullPointerException.
	 */
	public ConfigFile(String path){
		InputStream is = getClass().getClassLoader().getResourceAsStream(path);
		try (is) {
			prop.load(is);
		} catch (IOException e) {
			log.error("ERROR LOADING A PROPERTY FILE: ",e);
			
		}
	}
	
	
	public String getPropertiesFromFile(String key){
		String result = null;
		try {
			 // Properties.getProperty returns null for an unknown key rather than throwing, so
			 // callers must handle a null result.
			 result = prop.getProperty(key);
		}catch(Exception e){
			log.error("No property defined with this key: " + key);
			log.error("Error in getting a property: ",e);
		}
		
		return result;
	}
	
	
}
