package cyvovan.dhis2connector.dhis2interface.dhisapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

import cyvovan.dhis2connector.servicecontroller.ConfigFile;
import cyvovan.dhis2connector.servicecontroller.MainController;

/**
 * This class performs the petitions to the DHIS2 Web API, with the base URL,
 * the user, the password (HTTP basic authentication) and the query forms of
 * the DHIS2 API configuration. A failed petition, or one answered with a
 * status other than 200, is logged and gives null.
 */
public class ConnectionCtrl {

	/**
	 * The instance is built when the class loads, so the field initializers run then. The DHIS2
	 * API configuration is fetched from MainController only once, so it must be in place before
	 * the first getInstance call.
	 */
	private static final ConnectionCtrl instance = new ConnectionCtrl();
	private static Logger log = Logger.getLogger(ConnectionCtrl.class.getName());
	ConfigFile config = MainController.getInstance().getDhisAPIConfig();
	CloseableHttpClient client = HttpClientBuilder.create().build();

	private ConnectionCtrl() {
	}

	/**
	 * Static method returning the instance of the object to respect the
	 * singleton pattern.
	 * 
	 * @return Instance of this class
	 */
	public static ConnectionCtrl getInstance() {
		return instance;
	}

	/**
	 * @param query
	 *            - query appended to the base URL of the API
	 * @return JSONObject = the response of the API, or null
	 */
	public JSONObject getAll(String query) {
		// The body is always decoded as UTF-8. A body that isn't a JSON object makes the
		// JSONObject constructor throw JSONException, which is not caught here.
		byte[] body = get(query, "application/json");
		return body == null ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	/**
	 * @return JSONObject = the data value set of the data set and the
	 *         organisation unit, with the values updated since the date
	 */
	public JSONObject findDataValueSets(String date, String orgUnitId, String dataSetId) {
		// The queryDataValueSets property must place its format slots in the order data set,
		// organisation unit, date.
		return getAll(String.format(config.getPropertiesFromFile("queryDataValueSets"), dataSetId, orgUnitId, date));
	}

	/**
	 * @return CSVParser = the events of the program updated since the date,
	 *         with the header taken from the first record, or null
	 */
	public CSVParser findEventsCSV(String date, String programId) {
		// The queryEventsCSV property takes the program first, then the date.
		byte[] body = get(String.format(config.getPropertiesFromFile("queryEventsCSV"), programId, date), "text/csv");
		try {
			// withFirstRecordAsHeader turns the first line into column names, so records can be
			// read by header such as "event" or "value".
			return body == null ? null : CSVParser.parse(new String(body, StandardCharsets.UTF_8), CSVFormat.DEFAULT.withFirstRecordAsHeader());
		} catch (IOException e) {
			log.error("ERROR READING THE EVENTS CSV", e);
			return null;
		}
	}

	/**
	 * @return JSONObject = the information (name, contentType) of the file
	 *         resource, or null
	 */
	public JSONObject getFileInfo(String resourceId) {
		return getAll(String.format(config.getPropertiesFromFile("queryFileResource"), resourceId));
	}

	/**
	 * Downloads the file attached to the data element of the event into the
	 * inbox.
	 * 
	 * @return String = the name of the file inside the inbox, or null
	 */
	public String getAttachedFile(String eventUid, String dataElementUid, String contentType, String resourceId, String name) {
		// The Accept header is the file's own content type, not JSON. resourceId is only used in
		// the error log.
		byte[] body = get(String.format(config.getPropertiesFromFile("queryEventFile"), eventUid, dataElementUid), contentType);
		if (body == null) {
			return null;
		}
		try {
			// The name is resolved against inboxPath. Files.write with no options creates the file
			// or truncates an existing one, so a repeated name overwrites the earlier file.
			Files.write(Paths.get(config.getPropertiesFromFile("inboxPath"), name), body);
			return name;
		} catch (IOException e) {
			log.error("ERROR STORING THE ATTACHED FILE " + resourceId, e);
			return null;
		}
	}

	/**
	 * Basic credentials are sent with every request, not only after a 401 challenge. Any status
	 * other than 200 (401, 404, 409…) gives null.
	 */
	private byte[] get(String query, String contentType) {
		String url = config.getPropertiesFromFile("url") + query;
		String credentials = config.getPropertiesFromFile("user") + ":" + config.getPropertiesFromFile("password");
		HttpGet getMethod = new HttpGet(url);
		getMethod.addHeader("Accept", contentType);
		getMethod.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		// try-with-resources closes the response, so the entity must be read into bytes inside the
		// block.
		try (CloseableHttpResponse res = client.execute(getMethod)) {
			int status = res.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				return EntityUtils.toByteArray(res.getEntity());
			}
			log.error("Petition " + url + " answered with status " + status);
		} catch (IOException e) {
			log.error("ERROR IN EXECUTING THE PETITION " + url, e);
		}
		return null;
	}
}
