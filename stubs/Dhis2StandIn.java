/*
 * Stand-in for the DHIS2 Web API, which can't be had here. It answers, under /api/ and behind HTTP
 * basic authentication (401 for a wrong user or password), the forms that ConnectionCtrl asks for:
 * metadata, dataElements, organisationUnits, dataValueSets and events.csv, each computed from the
 * data file and the request's parameters. Nothing else is served.
 *
 * java -cp "target/lib/*" stubs/Dhis2StandIn.java PORT USER PASSWORD DATAFILE
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Dhis2StandIn {

	static final String[] CSV_COLUMNS = { "event", "status", "program", "programStage", "enrollment", "orgUnit", "eventDate", "dueDate", "latitude", "longitude", "dataElement", "value", "storedBy" };

	public static void main(String[] args) throws IOException {
		JSONObject data = new JSONObject(Files.readString(Path.of(args[3])));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/api/", exchange -> answer(exchange, data)).setAuthenticator(new BasicAuthenticator("DHIS2") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return user.equals(args[1]) && password.equals(args[2]);
			}
		});
		server.start();
		System.out.println("DHIS2 stand-in listening on http://localhost:" + args[0] + "/api/");
	}

	static void answer(HttpExchange exchange, JSONObject data) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		String resource = exchange.getRequestURI().getPath().substring("/api/".length());
		int status = 200;
		String body;
		try {
			switch (resource) {
			case "metadata":
				JSONObject metadata = new JSONObject();
				params.forEach((type, wanted) -> {
					if (wanted.equals("true") && data.has(type)) {
						metadata.put(type, data.get(type));
					}
				});
				body = metadata.toString();
				break;
			case "dataElements":
			case "organisationUnits":
				body = new JSONObject().put(resource, data.get(resource)).toString();
				break;
			// Only dataSet, orgUnit and lastUpdated are read here; DHIS2 also filters data value
			// sets by parameters such as period, startDate and endDate, which this server ignores.
			case "dataValueSets":
				JSONArray values = new JSONArray();
				for (Object o : data.getJSONArray("dataValues")) {
					JSONObject value = new JSONObject(o.toString());
					Object dataSet = value.remove("dataSet");
					if (dataSet.equals(params.get("dataSet")) && value.get("orgUnit").equals(params.get("orgUnit"))
							&& updatedSince(value, params.get("lastUpdated"))) {
						values.put(value);
					}
				}
				body = new JSONObject().put("dataSet", params.get("dataSet")).put("orgUnit", params.get("orgUnit")).put("dataValues", values).toString();
				break;
			case "events.csv":
				StringBuilder csv = new StringBuilder(String.join(",", CSV_COLUMNS)).append("\r\n");
				for (Object o : data.getJSONArray("events")) {
					JSONObject event = (JSONObject) o;
					if (event.getString("program").equals(params.get("program")) && updatedSince(event, params.get("lastUpdatedStartDate"))) {
						for (Object v : event.getJSONArray("dataValues")) {
							JSONObject dataValue = (JSONObject) v;
							for (String column : CSV_COLUMNS) {
								String field = dataValue.has(column) ? dataValue.getString(column) : event.optString(column);
								csv.append('"').append(field.replace("\"", "\"\"")).append(column.equals("storedBy") ? "\"\r\n" : "\",");
							}
						}
					}
				}
				body = csv.toString();
				break;
			// Every other resource gets 404 here, whereas DHIS2 serves many more API resources.
			default:
				status = 404;
				body = "{\"httpStatusCode\":404,\"message\":\"Not served by the stand-in: " + resource + "\"}";
			}
		} catch (RuntimeException e) {
			status = 409;
			body = "{\"httpStatusCode\":409,\"message\":\"" + e.getMessage() + "\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", resource.endsWith(".csv") && status == 200 ? "text/csv" : "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** DATE is a date or a date-time; lastUpdated is a date-time. */
	static boolean updatedSince(JSONObject item, String date) {
		LocalDateTime since = date.length() == 10 ? LocalDate.parse(date).atStartOfDay() : LocalDateTime.parse(date);
		return !LocalDateTime.parse(item.getString("lastUpdated")).isBefore(since);
	}
}
