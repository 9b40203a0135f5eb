/*
 * Sends the extraction output to the inbox REST service. uploadFiles maps an extraction result
 * code to an outcome and, only for the code that signals finished files, calls upload, which posts
 * the data summary file and the attachments archive as one multipart request together with three
 * text parameters, all named by the inbox configuration. Both configurations are taken from
 * MainController when the single instance is built, so MainController.initProperties must run
 * before this class is first used.
 */
package cyvovan.dhis2connector.servicecontroller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;

public class InboxConnector {
	private static final InboxConnector instance=new InboxConnector();
	 /**
	  * Set inside the constructor because the instance field above is initialised first; giving
	  * this field its own initialiser would run after the constructor and replace the logger it
	  * set.
	  */
	 private static Logger log;

		ConfigFile inboxConfig, dhisApiConfig;

	private InboxConnector(){
		getConfigurationFiles();
	}

	    private void getConfigurationFiles() {
	        log = Logger.getLogger( InboxConnector.class.getName() );
	        log.info( "Initializing extraction for global instances of DHIS" );
	        dhisApiConfig=MainController.getInstance().getDhisAPIConfig();
	        inboxConfig=MainController.getInstance().getInboxConfig();
	   }
	
	    
	    public static InboxConnector getInstance(){
	    	return instance;
	    }
	 

	    /**
	     * @param response result code of the extraction (0 error, 1 nothing new, 2 done)
	     * @return false if the extraction or the upload to the inbox failed
	     */
	    public boolean uploadFiles (int response) {
	    	log.info("We received a response code : " + response);
	    	boolean correct=true;
	    	// Codes follow the extraction result: 0 error, 1 nothing new, 2 files ready; only code
	    	// 2 triggers an upload, code 0 returns false and any other code true.
	    	switch(response){
	    	case 0:
	    		log.error("Errors in the server extracting the events");
	    		//FAIL
	    		correct=false;
	    		break;
	    	case 1:
	    		log.info("No new events to extract since last extraction date");
	    		break;
	    	case 2:
	    		log.info("Extraction done correctly, proceeding to sent files to CYVOVAN Inbox RESTFul service");
	    		//SEND TO INBOX
	    		correct=upload();
	    		break;
	    	default:
	    		break;
	    	}
	    	
	    	return correct;
	    }
	    
	    private boolean upload (){
	    
			boolean correct=true;
			String url = inboxConfig.getPropertiesFromFile("url");
			HttpClient client = HttpClientBuilder.create().build();
			HttpPost postMethod = new HttpPost(url);

			// Resolved from the same inboxPath and attachmentsPath keys that FileCtrl uses, so
			// this posts the files the extraction wrote there.
			Path pathSummary = Paths.get(dhisApiConfig.getPropertiesFromFile("inboxPath"),
					dhisApiConfig.getPropertiesFromFile("dataValueSetsPath"));
			File dataSummary = new File(pathSummary.toString());

			Path pathAttach = Paths.get(dhisApiConfig.getPropertiesFromFile("inboxPath"),
					dhisApiConfig.getPropertiesFromFile("attachmentsPath"));
			File dataAttach = new File(pathAttach.toString());

			//Extract request params from properties file

			String modality = inboxConfig.getPropertiesFromFile("modality");
			String secret = inboxConfig.getPropertiesFromFile("secret");
			String instance_id = inboxConfig.getPropertiesFromFile("instance_id");

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// Browser-compatible mode writes only the name and filename in each part header.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			// The form field names come from param1 to param5 in the inbox configuration, while
			// the file names sent to the service are fixed here.
			builder.addBinaryBody(inboxConfig.getPropertiesFromFile("param1"), dataSummary, ContentType.DEFAULT_BINARY, "data-summary.json");
			
			builder.addBinaryBody(inboxConfig.getPropertiesFromFile("param2"), dataAttach, ContentType.DEFAULT_BINARY, "data-attachments.tar.gz");
			builder.addTextBody(inboxConfig.getPropertiesFromFile("param3"), modality,ContentType.DEFAULT_BINARY);
			builder.addTextBody(inboxConfig.getPropertiesFromFile("param4"), secret,ContentType.DEFAULT_BINARY);
			builder.addTextBody(inboxConfig.getPropertiesFromFile("param5"), instance_id,ContentType.DEFAULT_BINARY);

			HttpEntity entity = builder.build();

			postMethod.setEntity(entity);

			HttpResponse res=null;
			try {
				res = client.execute(postMethod);
				// Only a 2xx status means that the inbox took the files.
				if (res.getStatusLine().getStatusCode() / 100 != 2) {
					correct=false;
					log.error("The inbox refused the files: " + res.getStatusLine());
				} else {
					log.info("Files extracted sent to CYVOVAN Inbox RESTFul service");
				}

			} catch(IOException e){
				log.error("ERROR IN EXECUTING THE POST",e);
			}
			// Releases the client whether the request succeeded, was refused or threw, and ignores
			// errors while closing.
			HttpClientUtils.closeQuietly(client);
			
			// A null response means execute threw, so the upload counts as failed even though the
			// catch block above only logged.
			if(res==null){
				correct=false;
				log.error("Received null response");
			}

			return correct;
	       
	    }
}
