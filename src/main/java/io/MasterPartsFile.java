package io;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility program to build metadata around the Json master parts file. For simplicity with Json files, the methods
 * only support files with objects and not with values of just 'A:1'. 
 * 
 * The processing uses the Jackson streaming parser:
 * MappingJsonFactory
 * JsonFactory
 * JsonParser
 */
public class MasterPartsFile {
	
	private static final Logger logger = LogManager.getLogger(MasterPartsFile.class.getName());
	private JsonFactory jFactory = new MappingJsonFactory();
	private JsonParser parser;
	private JsonToken token;
	private List<String> foundObjects;
	
	public MasterPartsFile() {
		super();
	}
	
	/**
	 * List the Objects found in parser code
	 */
	public void listObjects() {
		// Throws NullPointerException unless one of the find methods has filled the list first.
		foundObjects.stream().forEach(System.out::println);
	}
	
	/**
	 * Get the List with all of the found objects
	 * @return List of objects found in the parser file
	 */
	public List<String> getList() {
		return foundObjects;
	}
	
	/**
	 * Process the token list and extract names, the children of componentsMap, usageContainer
	 * and wersIntegration are skipped
	 * @param fName
	 * @throws IOException
	 */
	public void findMainStructrues(String fName) throws IOException {
 		foundObjects = new ArrayList<>();
        this.parser = this.jFactory.createParser(new File(fName));
        try {
            while ((this.token = this.parser.nextToken()) != null) {
                if (this.token == JsonToken.START_OBJECT) {
                    // The root object has no field name, so its text "{" is stored in its place.
                    String fieldname = this.parser.getCurrentName() == null?this.parser.getText():this.parser.getCurrentName();
                    foundObjects.add(fieldname);
                    // These three objects are listed by name, but their children are skipped so they
                    // add no entries.
                    if ((fieldname.equals("componentsMap")) || (fieldname.equals("usageContainer") ) || (fieldname.equals("wersIntegration") )) {
                    	this.parser.skipChildren();
                    }
                    logger.info("fieldname: " + fieldname);
                }
            }
        } finally {
            parser.close();
        }
	}
	
	/**
	 * Get the current names of all tokens in the file that are not an object start '{'
	 * @param fName file to process
	 * @throws IOException if there is a problem
	 */
	public void findStartObjects(String fName) throws IOException {
 		// Records the field name of every token that does not start an object. Root-level and
 		// array tokens add null entries.
 		foundObjects = new ArrayList<>();
        parser = this.jFactory.createParser(new File(fName));
        try {
            while ((token = parser.nextToken()) != null) {
                if (token != JsonToken.START_OBJECT) {
                    foundObjects.add(parser.getCurrentName());
                }
            }
        } finally {
            parser.close();
        }
	}

	/**
	 * Process the token list searching for just the object name in the current file.<br>
	 * Any items specified in the objName variable will be logged to the console.<br>
	 * e.g. {
	 * 			"partsMap": {
	 * 		} 
	 * ... etc.
	 * 
	 * @param fName - full path / fName of file to process
	 * @param objName - name object inside the Json file, or null for no comments
	 * @throws IOException if there is a problem
	 */
	public void findObjectName(String fName, String objName) throws IOException {
        // lineCount counts tokens, not text lines, so the logged "line" is a token index.
        parser = this.jFactory.createParser(new File(fName));
        long lineCount = 0;
        try {
            while ((token = this.parser.nextToken()) != null) {
            	lineCount++;
                if (objName != null) {
                    String fieldName = this.parser.getCurrentName();
                    if(objName.equals(fieldName)) {
                    	logger.info(objName + " found on line " + lineCount);
                    }
                }
            }
        } finally {
            parser.close();
        }
	}
	
}
