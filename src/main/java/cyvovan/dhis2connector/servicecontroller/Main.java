package cyvovan.dhis2connector.servicecontroller;

import org.apache.log4j.Logger;

/**
 * Class Main
 * {void}main(args[]):
 * 	Executes the global system. This System extracts data from DHIS2 and builds the output files
 * 	for the CYVOVAN inbox: a data-summary.json file and a data-attachments.tar.gz file.<br>
 */
public class Main {
   private static Logger log = Logger.getLogger(MainController.class.getName());
  
    /**
     * Main function for the global application
     * @param args command line arguments (not used)
     */
	public static void main(String[] args) {
        execute();
	}
		
    /**
     * Method {int} execute():
     *  - Executes the system to extract data from DHIS2 and generate data-summary.json and data-attachments.tar.gz files<br>
     * This will behave as:<i>executeExtraction(1)</i>, for normal execution mode<br>
     * @return the result code from the process as:<br>
     * <p style = "text-indent:2em;"> ERROR_CODE:0</p>
     * <p style = "text-indent:2em;"> EMPTY_CODE:1</p>
     * <p style = "text-indent:2em;"> CORRECT_CODE:2</p>
     */
    public static int execute(){
    	
        // Mode 1 runs the full extraction; the returned code is 0 error, 1 nothing new, 2 done.
        return executeExtraction(1);

    } 
    	 
    /**
     * 
      Method {int} executeExtraction(mode):
     *  - Loads the configuration files and executes the system extraction in the given mode
     * @param mode 1 for normal execution, 2 to extract only a CSV data summary
     * @return the result code from the process as:<br>
     * <p style = "text-indent:2em;"> ERROR_CODE:0</p>
     * <p style = "text-indent:2em;"> EMPTY_CODE:1</p>
     * <p style = "text-indent:2em;"> CORRECT_CODE:2</p>
     */
    public static int executeExtraction(int mode){
        log.info(  "##########  STARTING EXTRACTION PROCESS FROM DHIS TO CYVOVAN ##########" );
        // Configs are reloaded on every call, so edits to the properties files take effect on the
        // next run.
        MainController.getInstance().initProperties();

        // In mode 2 runMe always returns 0, so the code does not signal success for CSV
        // generation.
        int result=MainController.runMe(mode);
        log.info(  "##########  EXTRACTION PROCESS FROM DHIS TO CYVOVAN FINISHED  ##########" );
        
        return result;
    }
       
    /**
     *  Method {void} consult():
     *  - Executes only the CSV generation. 
     */
    public static void consult(){
    	 log.info( "##########  STARTING EXTRACTION OF A CSV DATA SUMMARY   ##########" );
    	 // The result code is discarded; failures show up only in the log.
    	 executeExtraction(2);
    	 
        log.info(  "##########  PROCESS FINISHED   #########" );
    	
    }

    
}
