/*
 * Writes the connector's output files to disk: a JSON object as an indented text file, and a list
 * of attachment files, resolved under the configured inbox directory, packed into one
 * gzip-compressed tar archive. One shared instance reads its paths from the DHIS2 API
 * configuration held by MainController, and both methods report write failures by returning false
 * instead of throwing.
 */
package cyvovan.dhis2connector.servicecontroller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class FileCtrl {
	private static final FileCtrl instance=new FileCtrl();
	private static Logger log = Logger.getLogger( FileCtrl.class
	        .getName() );
    /**
     * Read once, when the class is first loaded and the shared instance is built, so
     * MainController.initProperties must have run before that or this stays null.
     */
    ConfigFile config=MainController.getInstance().getDhisAPIConfig();
	private FileCtrl(){
		
	}
	
	
    public static FileCtrl getInstance(){
    	return instance;
    }
    
    /**
     * @return false if the file could not be written
     */
    public boolean storeJSONFile(JSONObject obj, Path path){
    	try{
    		log.info("Storing a json file in " + path.toString());
    	     // Missing parent directories are created first so that FileWriter does not fail on a
    	     // fresh inbox directory.
    	     if (Files.notExists(path.getParent()))
                 Files.createDirectories(path.getParent());
    
          File file=new File(path.toString());
         try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
          // An indent factor of 1 writes the JSON over many lines, with one space per nesting
          // level.
          output.write(obj.toString(1));
         }
    	}catch(IOException e) { log.error("ERRROR STORING JSON EVENT FILE",e); return false; }
    	return true;
    }
    
    
    /**
     * @return false if the archive could not be written
     */
    public boolean createTarFile(ArrayList<String> attachedFiles ){
    	log.info("Starting compression of the attachment files");
    	 try {
    	 SimpleDateFormat dateFormatFile = new SimpleDateFormat(config.getPropertiesFromFile("dateFormatFile"));
 	    Path path=Paths.get(config.getPropertiesFromFile("inboxPath"),config.getPropertiesFromFile("attachmentsPath"));
 	    try (FileOutputStream fOut = new FileOutputStream(new File(path.toString()));
 	    		TarArchiveOutputStream tOut = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(fOut)))) {
 	    // STAR mode lets entries larger than the classic tar size field allows be stored instead
 	    // of rejected.
 	    tOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
 	    // GNU mode stores entry names longer than 100 characters rather than failing on them.
 	    tOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
 	    for (String file : attachedFiles) {
 	    	// Each name is taken relative to inboxPath and also becomes the entry name, so the
 	    	// archive keeps the same layout, e.g. "img/a.png" is read from inboxPath/img/a.png and
 	    	// stored as img/a.png.
 	    	Path p=Paths.get(config.getPropertiesFromFile("inboxPath"),file);
 	        File f = new File(p.toString());
 	        tOut.putArchiveEntry(new TarArchiveEntry(f,file));
 	        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
 	        IOUtils.copy(bis, tOut);
 	        }
 	        tOut.closeArchiveEntry();
 	    }
 	    }
 	    log.info("File with attachments tar.gz file created successfully");
 	    
 	   } catch (Exception e) {
 	    e.printStackTrace();
 	    return false;
 	   }
 	   return true;


      }
    	
    
}
