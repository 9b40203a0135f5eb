package cyvovan.dhis2connector.dhis2interface.dhisapi;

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

import cyvovan.dhis2connector.servicecontroller.ConfigFile;
import cyvovan.dhis2connector.servicecontroller.MainController;

/**
 * This class contains all the functions which treat the files for the dhis2
 * interface: - It is possible to store key-value objects as JSON format files.
 *
 */
public class FileCtrl {

	private static final FileCtrl instance = new FileCtrl();
	private static Logger log = Logger.getLogger(FileCtrl.class.getName());
	ConfigFile config = MainController.getInstance().getDhisAPIConfig();

	private FileCtrl() {
	}

	/**
	 * Static method returning the instance of the object to respect the
	 * singleton pattern.
	 * 
	 * @return Instance of this class
	 */
	public static FileCtrl getInstance() {
		return instance;
	}

	/**
	 * Receives a JSONObject and a file path to store that key-value object as a
	 * JSON format file.
	 * 
	 * @param obj
	 *            - JSONObject
	 * @param path
	 *            - File path
	 */
	public void storeJSONFile(JSONObject obj, Path path) {
		try {
			log.info("Storing a json file in " + path.toString());
			// getParent() is null for a single-name path, and Files.notExists would then throw.
			if (Files.notExists(path.getParent())) {
				Files.createDirectories(path.getParent());
			}
			File file = new File(path.toString());
			try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
				// An indent factor of 1 gives pretty-printed output.
				output.write(obj.toString(1));
			}

		} catch (IOException e) {
			log.error("ERRROR STORING JSON EVENT FILE", e);
		}
	}

	/**
	 * This method compresses all files included in a list to a unique TAR.GZ
	 * file.
	 * 
	 * @param attachedFiles
	 *            - ArrayList<String>
	 */
	public void createTarFile(ArrayList<String> attachedFiles) {
		log.info("Starting compression of the attachment files");
		try {
			// This format is created but not used; the archive name comes only from
			// "attachmentsPath".
			SimpleDateFormat dateFormatFile = new SimpleDateFormat(this.config.getPropertiesFromFile("dateFormatFile"));
			Path path = Paths.get(this.config.getPropertiesFromFile("inboxPath"), this.config.getPropertiesFromFile("attachmentsPath"));
			try (FileOutputStream fOut = new FileOutputStream(new File(path.toString()));
					TarArchiveOutputStream tOut = new TarArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(fOut)))) {

			// STAR big-number mode and GNU long names let entries above 8 GiB and names over 100
			// characters be stored without an exception.
			tOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
			tOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
			for (String file : attachedFiles) {
				Path p = Paths.get(this.config.getPropertiesFromFile("inboxPath"), file);
				File f = new File(p.toString());
				// The entry name is the relative name as given, while its content is read from
				// inboxPath.
				tOut.putArchiveEntry(new TarArchiveEntry(f, file));
				try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
					IOUtils.copy(bis, tOut);
				}
				tOut.closeArchiveEntry();
			}
			// Leaving the try closes the tar stream, which also finishes the gzip trailer.
			}
			log.info("File with attachments tar.gz file created successfully");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
