package io;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to locate Json objects and store their location and id values in a map. Once the location are obtained the
 * JsonParser is not used.  The stored locations are then used to perform random access reading to obtain
 * the complete Json sub-node for reading by the Jackson ObjectMapper. 
 */
public class JsonLocationMapper {

	private static final Logger logger = LogManager.getLogger(JsonLocationMapper.class.getName());
	/**
	 * Flag to determine if Object files will be deleted on exit of the JVM
	 */
	private static boolean deleteOnExit = true;
	/**
	 * Factory for creating json parsers
	 */
	private JsonFactory factory;
	private ObjectMapper mapper;
	/**
	 * Extracted program name from source file
	 */
	private String programCode = null;
	
	/**
	 * Constructor for the JsonFactory and ObjectMapper
	 */
	public JsonLocationMapper() {
		super();
		factory = new JsonFactory();
		mapper = new ObjectMapper(factory);
	}

	/**
	 * To control the deletion of Object files at JVM exit, defaults to true
	 * @param deleteOnExit - true or false
	 */
	public static void setDeleteOnExit(boolean deleteOnExit) {
		JsonLocationMapper.deleteOnExit = deleteOnExit;
	}

	/**
	 * Get the program code value extracted from Json source file
	 * @return program code value or null if not called
	 */
	public String getProgramCode() {
		return programCode;
	}

	/**
	 * Get a map of all partids and their locations in the Json source file. Objects are provided
	 * in 'componentsMap' and any child sections are omitted for faster processing.
	 * 
	 * If an Object file exists for the Json source file, and both files have
	 * the same Date stamp the Object file is resurrected and returned to the calling routine.
	 * 
	 * @param srcFile - the full Json source file name
	 * @param tempDir - the temp dir location to be used - or null for default
	 * @return map of partid and  locations in the source file
	 */
	public Map<String,Long> getPartIdLocations(String srcFile, String tempDir) throws IOException {
		programCode = null;
		char sep = File.separatorChar;
		Map<String,Long> map;
		if(tempDir == null) {
			tempDir = System.getProperty("java.io.tmpdir");
		}
		// Extract just the file name without the extension
		String fName = new File(srcFile).getName().split("\\.(?=[^\\.]+$)")[0];  
		// The cache name adds a hash of the source's full path, so sources with the same base name
		// in different folders keep their own cache files in tempDir.
		String objFileName = tempDir + sep + fName + "_" + Integer.toHexString(new File(srcFile).getAbsolutePath().hashCode()) + "_PartIds.gz"; 
		// Store the program name
		programCode = fName;
		// A cache file whose modification time equals the source's is reused and parsing is
		// skipped. A stale cache is deleted and rebuilt.
		map = getObjFile(objFileName, srcFile);
		if(map != null) return map;
		map = new LinkedHashMap<String,Long>();
		try(JsonParser parser = factory.createParser(new File(srcFile))) {
			// check the first token
			JsonToken token = parser.nextToken();
			if (token != JsonToken.START_OBJECT) throw new JsonParseException(parser, "Invalid Json file - root should be object!");
			while (parser.nextToken() != null) {
				// getCurrentName is null for the root and array tokens, which are passed over. If
				// componentsMap is absent the loop runs to end of file and the map stays empty.
				if("componentsMap".equals(parser.getCurrentName())) {
					parser.nextToken();
					break;
				}
			}
			// Find all of the partids inside components map
			while ((token = parser.nextToken()) != null) {
				String fieldname = parser.getCurrentName();
				// Only provide the next level down from componentsMap
				if(fieldname.equals("componentsMap") || fieldname.equals("usageContainer") || fieldname.equals("wersIntegration")) {
					parser.skipChildren();
					break;
				}
				
				if (JsonToken.START_OBJECT.equals(token)) {
					// getTokenLocation gives the byte offset of the child's opening brace, which
					// getRandomJsonNode later seeks to. A duplicate child name keeps the later
					// offset.
					long byteOffset = parser.getTokenLocation().getByteOffset();
					String currentName = parser.getCurrentName();
					map.put(currentName,byteOffset);
					// Don't go any further down
					parser.skipChildren();
				}
			}
		}
		createObjFile(map,objFileName);
		// The cache is stamped with the source's time after writing, so the equality test in
		// getObjFile matches on the next run.
		long date = new File(srcFile).lastModified();
		ReadWriteObjects.setLastModDate(date, objFileName);
		return map;
	}
	
	/**
	 * To obtain the next Json sub-node for processing by the ObjectMapper
	 * @param fname of the source Json file
	 * @param position in the Json file where the sub-node starts
	 * @return the next Json sub-node
	 * @throws IOException when something is not working
	 */
	public JsonNode getRandomJsonNode(String fname, long position) throws IOException {
		JsonNode node = null;
		try(RandomAccessFile raf = new RandomAccessFile(fname, "r")) {
			try (ReadableByteChannel rChannel = raf.getChannel()) {
				// Seeking the file also moves the shared channel, so the stream starts at the
				// object's brace. readTree stops after that one complete value.
				raf.seek(position);
				InputStream is = Channels.newInputStream(rChannel);
				node = mapper.readTree(is);
			}
		}
		return node;
	}

	private Map<String,Long> getObjFile(String objFileName, String srcFile) throws IOException {
		LinkedHashMap<String,Long> map = null;
		File objFile = new File(objFileName);
		if(objFile.exists()) {
			if(objFile.lastModified() == new File(srcFile).lastModified()) {
				try {
					// Any read failure leaves map null, so the caller parses the source again.
					map = (LinkedHashMap<String,Long>) ReadWriteObjects.readCompressedObject(objFileName);
				} catch (ClassNotFoundException | IOException e) {}
			} else {
				if(!objFile.delete()) {
					logger.debug("File Not Deleted: " + objFileName);
				}
			}
		}
		return map;
	}

	private void createObjFile(Map<String, Long> map, String destFile) {
		try {
			// Write failures are dropped. Processing goes on with the map in memory and no cache
			// is kept.
			ReadWriteObjects.writeCompressedObject(map, destFile, deleteOnExit);
		} catch (IOException e) {}
	}

}
