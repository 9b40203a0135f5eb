package cyvovan.dhis2connector.dhis2interface.dhisapi;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import cyvovan.dhis2connector.servicecontroller.ConfigFile;
import cyvovan.dhis2connector.servicecontroller.InboxConnector;
import cyvovan.dhis2connector.servicecontroller.MainController;

/**
 * Extraction Controller that should coordinate the process of extracting data
 * from the db.
 *
 */
public class ExtractionController {

	/**
	 * Column order of the events CSV written by createCSVResponse and rewritten by
	 * removeEventsValidated; each record is built in this same order, so adding or reordering a
	 * constant must be matched in both places.
	 */
	public static enum Headers {
		event, status, program, orgUnit, eventDate, dueDate, latitude, longitude, dataElement, value, storedBy
	}

	private static Logger log = Logger.getLogger(ExtractionController.class.getName());
	ConfigFile dhisConfig;
	ControlDBDriver driver;
	JSONObject dataValueSetsResponse;
	JSONObject dataSetsResponse;
	JSONObject elementsResponse;
	JSONObject orgResponse;
	/**
	 * Set to false after the first program's CSV is written, so later programs append to the file
	 * without a second header row. It is never reset, so a second getCsvResponse call on the same
	 * instance appends to the old file.
	 */
	Boolean headersNotPrinted = true;

	
	/**
	 * Stays null until getLastExtractionDate runs; start() refuses to query while it is null.
	 */
	String lastExtractionDate = null;
	String documentInternalId;
	ArrayList<String> attachedFiles;
	ArrayList<String> eventsValidated;

	/**
	 * Constructor of the class, loads the config properties of the Interface
	 * and initializes the lists of attached files and validated events.
	 */
	public ExtractionController() {
		log.info("Loading properties for extraction system");
		this.dhisConfig = MainController.getInstance().getDhisAPIConfig();
		this.attachedFiles = new ArrayList<String>();
		this.eventsValidated = new ArrayList<String>();
	}

	public static void main(String args[]) {
		MainController.getInstance().initProperties();
		ConfigFile config = MainController.getInstance().getDhisAPIConfig();
		Path path = Paths.get(config.getPropertiesFromFile("inboxPath"), config.getPropertiesFromFile("dataValueSetsPath"));
		
		JSONObject test = new JSONObject();
		test.put("test", "test");
		
		cyvovan.dhis2connector.servicecontroller.FileCtrl.getInstance().storeJSONFile(test, path);
	}
	
	/**
	 * Gets the data value sets response JSON Object of the last extraction.
	 */
	public JSONObject getDataValueSets() {
		return this.dataValueSetsResponse;
	}

	/**
	 * Main method of the extraction controller. When the Interface is ready for
	 * a new transfer, this start method is called. It follows these steps:
	 * 1- Gets the last extraction date. 2- Recovers the data value sets
	 * response using the Connection Controller. 3- If the response contains
	 * data values, saves it into the inbox as a JSON file. 4- Uploads the
	 * files through the Inbox Connector and, if successful, updates the last
	 * extraction date in the control Properties.
	 * 
	 * @return 0 if no response was received or its files could not be
	 *         stored, 1 if the response had no data values, 2 if data values
	 *         were stored.
	 */
	public int start() {
		// Return code: 0 means no response or files not stored, 1 means a response with no data
		// values, 2 means data values were stored.
		int eventsToExtract = 0;
		getLastExtractionDate();
		if (this.lastExtractionDate != null) {
			getResponse();
			if (this.dataValueSetsResponse != null) {
				eventsToExtract = 1;
				// Throws if the merged response has no "dataValues" array; every accepted response
				// is expected to carry one.
				JSONArray dataValueSets = this.dataValueSetsResponse.getJSONArray("dataValues");
				if (dataValueSets.length() != 0) {
					eventsToExtract = 2;
					Path path = Paths.get(dhisConfig.getPropertiesFromFile("inboxPath"), dhisConfig.getPropertiesFromFile("dataValueSetsPath"));
					// Files that could not be written are not sent: code 0 keeps the extraction date.
					if (!cyvovan.dhis2connector.servicecontroller.FileCtrl.getInstance().storeJSONFile(this.dataValueSetsResponse, path) || !compressAttachments()) {
						eventsToExtract = 0;
					}
				} else {
					log.info("No data value sets to extract with this date");
				}
				// The upload runs with code 1 as well as 2, so an empty extraction still moves the
				// extraction date forward when the upload succeeds.
				if (InboxConnector.getInstance().uploadFiles(eventsToExtract)) {
					updateLastExtractionDate();
				}
			} else {
				log.info("Null data value sets response received");
			}
		} else {
			log.error("Null extraction date.");
		}
		return eventsToExtract;
	}
	
	/**
	 * Loads the metadata that getCsvResponse reads, then writes the CSV summary
	 * of the validated events when it arrived.
	 */
	public void getCsv() {
		getLastExtractionDate();
		if (getDataSetsAndElementsAndOrgUnits()) {
			getCsvResponse();
		}
	}

	/**
	 * Compresses all the attached due to the creation of a file
	 * attachments.tar.gz that will contain all of them.
	 * 
	 * @return false if the archive could not be written
	 */
	private boolean compressAttachments() {
		log.info("Compressing all the attached files into attachments.tar.gz");
		return cyvovan.dhis2connector.servicecontroller.FileCtrl.getInstance().createTarFile(this.attachedFiles);

	}

	/**
	 * Reads the last extraction date from the control Properties written by
	 * updateLastExtractionDate; it stays null if they can't be read.
	 */
	public void getLastExtractionDate() {
		Properties control = new Properties();
		try (InputStream is = new FileInputStream(dhisConfig.getPropertiesFromFile("controlPropertiesPath"))) {
			control.load(is);
			this.lastExtractionDate = control.getProperty("lastExtractionDate");
		} catch (IOException e) {
			log.error("ERROR READING LAST EXTRACTION DATE: ", e);
		}
	}

	/**
	 * After a successful extraction, updates the next extraction date so the
	 * interface can perform another one later.
	 */
	public void updateLastExtractionDate() {
		Properties control = new Properties();
		try {

			try (InputStream is = new FileInputStream(dhisConfig.getPropertiesFromFile("controlPropertiesPath"))) {
				control.load(is);
			}

			// The date pattern comes from the control file itself, so a missing "dateFormat" key
			// makes this line fail.
			DateFormat dateFormatFile = new SimpleDateFormat(control.getProperty("dateFormat"));
			Date date = new Date();
			String newExtractionDate = dateFormatFile.format(date);
			control.setProperty("lastExtractionDate", newExtractionDate);

			// The output stream opens only after the load has finished, because opening it
			// truncates the same file that is being read.
			try (OutputStream os = new FileOutputStream(dhisConfig.getPropertiesFromFile("controlPropertiesPath"))) {
				control.store(os, null);
			}

			log.info("New extraction date for the next extraction : " + newExtractionDate);

		} catch (FileNotFoundException e) {
			log.error("ERROR UPDATING LAST EXTRACTION DATE: ", e);
		} catch (IOException e) {
			log.error("ERROR UPDATING LAST EXTRACTION DATE: ", e);
		}
	}

	/**
	 * Use the Connection Controller object to recover the metadata and the
	 * data value sets using petitions to the dhis2 API.
	 */
	public void getResponse() {
		log.info("Starting events petition");
		log.info("Query Date : " + this.lastExtractionDate);
		// The data value sets are asked for only when every metadata petition got its response.
		if (getDataSetsAndElementsAndOrgUnits()) {
			findDataValueSetByDataSetAndOrgUnitAndPeriod(this.dataSetsResponse);
		}
		if (this.dataValueSetsResponse != null) {
			log.info("Success in events petition");
		} else {
			log.error("Errors in executing the events petition");
		}
	}

	/**
	 * Recovers the data sets, data elements and organisation units metadata,
	 * stopping at the first failed petition.
	 * 
	 * @return true if every petition got its response
	 */
	private boolean getDataSetsAndElementsAndOrgUnits() {
		// Ask for all programs
		log.info("Asking for Programs Metadata for events treatment");
		// The three petitions run in order, and each runs only if the one before it returned a
		// response.
		this.dataSetsResponse = ConnectionCtrl.getInstance().getAll(dhisConfig.getPropertiesFromFile("queryDataSet"));

		if (this.dataSetsResponse != null) {
			// Ask for all elements
			log.info("Asking for Data Elements Metadata for events treatment");
			this.elementsResponse = ConnectionCtrl.getInstance().getAll(dhisConfig.getPropertiesFromFile("queryElement"));

			if (this.elementsResponse != null) {
				// Ask for all Organisation Units
				log.info("Asking for Organisation Units Metadata for events treatment");
				this.orgResponse = ConnectionCtrl.getInstance().getAll(dhisConfig.getPropertiesFromFile("queryOrg"));

				if (this.orgResponse == null) {
					log.error("Errors in executing organisation units petition");
					return false;
				}
			} else {
				log.error("Errors in executing data elements petition");
				return false;
			}
		} else {
			log.error("Errors in executing the programs petition");
			return false;
		}
		return true;
	}

	public void getCsvResponse() {
		log.info("Starting events petition");
		log.info("Query Date : " + this.lastExtractionDate);
		// Reads "programs" from dataSetsResponse, so that response must hold both "programs" and
		// the "dataSets" used by the JSON path.
		JSONArray prog = dataSetsResponse.getJSONArray("programs");
		HashMap<String, String> elementsMap = createHashElements(this.elementsResponse);
		HashMap<String, String> programsMap = createHashPrograms(this.dataSetsResponse);
		HashMap<String, String> orgsMap = createHashOrgs(this.orgResponse);
		CSVParser eventsByProgram;
		for (Object o:prog) {
			JSONObject p = (JSONObject) o;
			String programId = p.getString("id");
			eventsByProgram = ConnectionCtrl.getInstance().findEventsCSV(this.lastExtractionDate, programId);
			createCSVResponse(eventsByProgram, elementsMap, programsMap, orgsMap);
		}
		for(String s:eventsValidated) {
			System.out.print(s + " ");
		}
		System.out.println();
		// Runs after every program has been appended, so the filter sees the whole file and the
		// full list of validated events.
		removeEventsValidated();
		
		log.info("Success in events csv petition");
	}
	
	private void createCSVResponse(CSVParser eventsByProgram, HashMap<String, String> elementsMap, HashMap<String, String> programsMap, HashMap<String, String> orgsMap) {
		Path path = Paths.get(dhisConfig.getPropertiesFromFile("inboxPath"), dhisConfig.getPropertiesFromFile("eventsCSV"));
		Set<String> header = null;
		try {
			FileWriter sw;
			CSVPrinter printer;
	        if (this.headersNotPrinted) {
	        	// The header that is read is not used; the output header always comes from
	        	// Headers.
	        	header = eventsByProgram.getHeaderMap().keySet();
	        	// A fresh inbox directory is created, as storeJSONFile does.
	        	Files.createDirectories(path.getParent());
	        	sw = new FileWriter(path.toString());
	        	printer = new CSVPrinter(sw, CSVFormat.EXCEL.withHeader(Headers.class));
	        	this.headersNotPrinted = false;
	        } else {
	        	sw = new FileWriter(path.toString(), true);
	        	printer = new CSVPrinter(sw, CSVFormat.EXCEL);
	        }

			
	        for(CSVRecord r:eventsByProgram) {
	        	ArrayList<String> csvRecord = new ArrayList<String>();
	        	csvRecord.add(r.get("event"));
	        	csvRecord.add(r.get("status"));
	        	// A UID that is missing from a map gives null, which the printer writes as an
	        	// empty field.
	        	csvRecord.add(programsMap.get(r.get("program")));
	        	csvRecord.add(orgsMap.get(r.get("orgUnit")));
	        	csvRecord.add(r.get("eventDate"));
	        	csvRecord.add(r.get("dueDate"));
	        	csvRecord.add(r.get("latitude"));
	        	csvRecord.add(r.get("longitude"));
	        	csvRecord.add(elementsMap.get(r.get("dataElement")));
	        	csvRecord.add(r.get("value"));
	        	csvRecord.add(r.get("storedBy"));
	            if ("COMMON_STATUS".equals(elementsMap.get(r.get("dataElement"))) && (r.get("value").equals("PUBLISHED") || r.get("value").equals("VALIDATED"))) {
	            	System.out.println("Found");
	            	this.eventsValidated.add(r.get("event"));
	            }
	            printer.printRecord(csvRecord);
	        }
	        printer.flush();
	        printer.close();
	        sw.close();
		} catch (Exception e) {
			log.error("Error crating CSV response", e);
		}
	}
	
	private void removeEventsValidated () {
		try {
			Path path = Paths.get(dhisConfig.getPropertiesFromFile("inboxPath"), dhisConfig.getPropertiesFromFile("eventsCSV"));
			FileReader fr = new FileReader(path.toString());
			// Treats the first row as the header; this depends on the Headers row written by the
			// first createCSVResponse call.
			CSVParser parser = new CSVParser(fr,CSVFormat.EXCEL.withFirstRecordAsHeader());
			ArrayList<CSVRecord> recordsValidated = new ArrayList<CSVRecord>();
			for(CSVRecord r:parser) {
				System.out.println(r.get("event"));
				if (this.eventsValidated.contains(r.get("event"))) {
					recordsValidated.add(r);
				}
			}
			
			parser.close();
			fr.close();
			
	        // The file is reopened without append only after the parser has closed, so it is
	        // replaced by the header plus the matching rows.
	        FileWriter fw = new FileWriter(path.toString());
        	CSVPrinter printer = new CSVPrinter(fw, CSVFormat.EXCEL.withHeader(Headers.class));
        	for (CSVRecord r:recordsValidated) {
        		printer.printRecord(r);
        	}
	        printer.flush();
	        printer.close();
	        fw.close();
	        
		} catch (IOException e) {
			log.error("Error removing the not validated events off the file");
		}
	}

	private void findDataValueSetByDataSetAndOrgUnitAndPeriod(JSONObject dataSetsResponse) {
		log.info("Once received every program, starting all the events petitions and mering it in a single document");
		// Sends one petition for each pair of data set and organisation unit. For example, 3 data
		// sets and 40 units make 120 calls.
		JSONArray dataSets = dataSetsResponse.getJSONArray("dataSets");
		JSONArray orgUnits = this.orgResponse.getJSONArray("organisationUnits");
		for(Object o:dataSets) {
			JSONObject dataSet = (JSONObject) o;
			String dataSetId = dataSet.getString("id");
			for(Object orgEntry:orgUnits) {
				JSONObject orgUnit = (JSONObject) orgEntry;
				String orgUnitId = orgUnit.getString("id");
				JSONObject dataValueSetByDataSetAndOrgUnitAndPeriod = ConnectionCtrl.getInstance().findDataValueSets(this.lastExtractionDate, orgUnitId, dataSetId);
				// A null result for one pair is skipped; it does not abort the loop.
				if(dataValueSetByDataSetAndOrgUnitAndPeriod != null) {
					createDataValueSetsResponse(dataValueSetByDataSetAndOrgUnitAndPeriod);
				}
			}
		}
	}
	
	/**
	 * The first non-null response becomes the accumulator. Later responses only add their
	 * "dataValues" to it, and their other fields are dropped.
	 */
	private void createDataValueSetsResponse (JSONObject dataValueSet) {
		if (this.dataValueSetsResponse != null) {
			JSONArray dataValueSets = this.dataValueSetsResponse.getJSONArray("dataValues");
			JSONArray dataValueSetsBy = dataValueSet.getJSONArray("dataValues");
			for (Object o:dataValueSetsBy) {
				dataValueSets.put(o);
			}
		} else {
			this.dataValueSetsResponse = dataValueSet;
		}
	}

	/**
	 * Merges the events JSON from dhis2 with the programs, elements and
	 * organisation units metadata. This way, the not informative UIDs are
	 * replaced by the considered names, using the maps hashP and hashE, and
	 * through the organisationUnits, using the code instead of the UID.
	 * Events without a validated or published status are removed.
	 * 
	 * @param eventsResponse
	 *            - JSON message containing all the new events
	 * @param programsResponse
	 *            - JSON message containing all the programs from DHIS2
	 * @param elementsResponse
	 *            - JSON message containing all the data elements from DHIS2
	 * @param orgResponse
	 *            - JSON message containing all the organisation units from
	 *            DHIS2
	 * @return JSONObject = JSON message with the final events response merged.
	 */
	private JSONObject mergeEvents(JSONObject eventsResponse, JSONObject programsResponse, JSONObject elementsResponse, JSONObject orgResponse) {
		log.info("Merging data value sets response with dataElements and programs information");
		HashMap<String, String> hashP = createHashPrograms(programsResponse);
		HashMap<String, String> hashE = createHashElements(elementsResponse);
		HashMap<String, String> hashO = createHashOrgs(orgResponse);

		JSONArray events = eventsResponse.getJSONArray("events");
		if (events.length() == 0) {
			log.info("No new data value sets in the extraction response");
		}

		ArrayList<Integer> indexToRemove = new ArrayList<Integer>();
		int index = 0;
		// Within one event, the last COMMON_STATUS value decides validation; events without it are
		// removed.
		while (index < events.length()) {
			boolean validated = false;
			JSONObject singleEvent = (JSONObject) events.get(index);
			singleEvent.put("program", hashP.get(singleEvent.get("program")));
			singleEvent.put("orgUnit", hashO.get(singleEvent.get("orgUnit")));
			JSONArray datav = singleEvent.getJSONArray("dataValues");
			for (Object ob : datav) {
				JSONObject de = (JSONObject) ob;
				de.put("dataElement", hashE.get(de.get("dataElement")));
				if (de.get("dataElement").equals("COMMON_STATUS")) {
					validated = de.get("value").equals("VALIDATED") || de.get("value").equals("PUBLISHED");
				}
			}
			if (!validated) {
				indexToRemove.add(index);
			}
			index++;
		}

		// Remove from the end so earlier removals don't shift later indices
		for (int k = indexToRemove.size() - 1; k >= 0; k--) {
			// Because the argument is an Integer, the JSONArray remove(int) overload is used after
			// unboxing.
			events.remove(indexToRemove.get(k));
		}

		log.info("Merge finished correctly");
		return eventsResponse;
	}

	/**
	 * Creates an HashMap item with key=(id of the program in DHIS2):
	 * value=(short name of the program).
	 * 
	 * @param programsResponse
	 *            - JSON message containing all the programs from DHIS2
	 * @return HashMap<String, String> = HashMap with the particularities of the
	 *         JSON message.
	 */
	private HashMap<String, String> createHashPrograms(JSONObject programsResponse) {
		HashMap<String, String> dict = new HashMap<String, String>();
		JSONArray programs = programsResponse.getJSONArray("programs");
		for (Object o : programs) {
			JSONObject program = (JSONObject) o;
			String internalId = program.getString("id");
			String cyvovanId = program.getString("shortName");
			dict.put(internalId, cyvovanId);
		}
		return dict;
	}

	/**
	 * Creates an HashMap item with key=(id of the data element in DHIS2):
	 * value=(name of the data element). Also remembers the id of the common
	 * document data element.
	 * 
	 * @param elementsResponse
	 *            - JSON message containing all the dataElements from DHIS2
	 * @return HashMap<String, String> = HashMap with the particularities of the
	 *         JSON message.
	 */
	private HashMap<String, String> createHashElements(JSONObject elementsResponse) {
		HashMap<String, String> dict = new HashMap<String, String>();
		JSONArray elements = elementsResponse.getJSONArray("dataElements");
		for (Object o : elements) {
			JSONObject element = (JSONObject) o;
			String internalId = element.getString("id");
			String cyvovanId = element.getString("name");
			// If several elements share the configured name, the last one wins.
			if (cyvovanId.equals(dhisConfig.getPropertiesFromFile("CommonDocument"))) {
				this.documentInternalId = internalId;
			}
			dict.put(internalId, cyvovanId);
		}
		return dict;
	}

	/**
	 * Creates an HashMap item with key=(id of the organisation unit in DHIS2):
	 * value=(code of the organisation unit, or its id if it has no code).
	 * 
	 * @param orgResponse
	 *            - JSON message containing all the organisationUnits from DHIS2
	 * @return HashMap<String, String> = HashMap with the particularities of the
	 *         JSON message.
	 */
	private HashMap<String, String> createHashOrgs(JSONObject orgResponse) {
		HashMap<String, String> dict = new HashMap<String, String>();
		JSONArray orgs = orgResponse.getJSONArray("organisationUnits");
		for (Object o : orgs) {
			JSONObject org = (JSONObject) o;
			String internalId = org.getString("id");
			String cyvovanId = internalId;
			// Organisation units without a code keep their UID as the mapped value.
			if (org.has("code")) {
				cyvovanId = org.getString("code");
			}
			dict.put(internalId, cyvovanId);
		}
		return dict;
	}

	/**
	 * Extracts the attached files from the DHIS2 data value sets values, once
	 * an event includes an attached file. For each common document, it
	 * recovers the resource file information, then performs another petition
	 * to retrieve the binary file. The value of the common document is
	 * replaced by the returned file name.
	 */
	private void getAttachments() {
		log.info("Starting the process to extract all attached filed included in the events");

		JSONArray events = this.dataValueSetsResponse.getJSONArray("events");

		for (Object o : events) {
			JSONObject singleEvent = (JSONObject) o;
			JSONArray datav = singleEvent.getJSONArray("dataValues");
			for (Object ob : datav) {
				JSONObject de = (JSONObject) ob;
				// Compares against the configured element name, so it matches only after
				// mergeEvents has replaced UIDs with names.
				if (de.getString("dataElement").equals(dhisConfig.getPropertiesFromFile("CommonDocument"))) {
					String eventUid = singleEvent.getString("event");
					String dataElementUid = this.documentInternalId;
					String resourceFile = de.getString("value");
					JSONObject rFile = ConnectionCtrl.getInstance().getFileInfo(resourceFile);
					// Makes two petitions per document: first the file metadata, then the binary.
					// A null metadata response throws here.
					String fileName = ConnectionCtrl.getInstance().getAttachedFile(eventUid, dataElementUid, rFile.getString("contentType"), resourceFile, rFile.getString("name"));
					this.attachedFiles.add(fileName);
					de.put("value", fileName);
				}
			}
		}

	}

}
