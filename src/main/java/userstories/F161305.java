package userstories;

import config.Consts;
import io.JsonLocationMapper;
import io.JsonReport;
import io.PropertiesManager;
import io.RequiredAttributes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.CompareNodes;
import util.SystemMemory;
import util.Utilities;

/**
 * User Story Functions for Feature F161305: Validate Part Integrity among Snapshot files
 * 
 * === US966246 = Validate details of all Parts between all available Programs and Part master
 * === US966282 = Validate details of all Parts between a list of Programs and Part master
 * === US966283 = Validate details of all Parts between a Program and Part master
 * === US966285 = Validate details of a list of Parts between all available Programs and Part master
 * === US966286 = Validate details of a list of Parts between a list of Programs and Part master
 * === US966287 = Validate details of a list of Parts between a Program and Part master
 * === US966288 = Validate details of a Part between a Program and Part master
 * === US972851 = Perform a part details validation for selected attributes of given part(s) between Programs and Part master
 */
public class F161305 {

	private static final Logger logger = LogManager.getLogger(F161305.class.getName());
	/**
	 * The version number
	 */
	private static final String VERSION = "2.8.6";
	private String feature;
	private String userstory;
	
	/**
	 * Keeps the Object files after the JVM exits
	 */
	public F161305() {
		super();
		// Cache files written by this tool stay in the temp dir across runs, so later runs on an
		// unchanged source skip parsing.
		JsonLocationMapper.setDeleteOnExit(false);
	}

	/**
	 * Version information
	 * @return the version number
	 */
	public static String getVersion() {
		return VERSION;
	}
	
	/**
	 * The main processing for user stories
	 * @param args - one element with the full path / fName to the Properties file
	 * @throws IOException when something is not working
	 */
	public static void main(String[] args) throws IOException {
		long start = System.currentTimeMillis();
		F161305 us = new F161305();
		// args[0] is required. With no argument this throws ArrayIndexOutOfBoundsException.
		us.loadProperties(args[0]);
		String userstory = us.executeUserStory();
		long end = System.currentTimeMillis();
		String rt = Utilities.formatRuntime(end - start);
		logger.info(userstory + " - Total Runtime: " + rt);
		SystemMemory memory = new SystemMemory();
		logger.info("\n"+memory.getCurrentStats());
	}
	
	/**
	 * The @main program will call this method to execute the requested user story
	 * @return the Userstory name to execute
	 * @throws IOException when something is not working
	 */
	public String executeUserStory() throws IOException {
		String us = PropertiesManager.getProperty("userstory");
		logger.info("userstory: " + us);
		if (us == null) {
			logger.info("The user story number has not been defined");
			return us;
		} else {
			// Main program to execute
			feature = "F161305 - #IT - Validate Part Integrity among Snapshot files";
			// Runs before the switch, so unknown story ids still apply the report settings. These
			// are read from properties whose defaults loadProperties filled in.
			setReportDetails();
		}
		switch (us) {
		case "US966246":
			userstory = "US966246 - Validate details of all Parts between all available Programs and Part master";
			us966246();
			break;
		case "US966282":
			userstory = "US966282 - Validate details of all Parts between a list of Programs and Part master";
			us966282();
			break;
		case "US966283":
			userstory = "US966283 - Validate details of all Parts between a Program and Part master";
			us966283();
			break;
		case "US966285":
			userstory = "US966285 - Validate details of a list of Parts between all available Programs and Part master";
			us966285();
			break;
		case "US966286":
			userstory = "US966286 - Validate details of a list of Parts between a list of Programs and Part master";
			us966286();
			break;
		case "US966287":
			userstory = "US966287 - Validate details of a list of Parts between a Program and Part master";
			us966287();
			break;
		case "US966288":
			userstory = "US966288 - Validate details of a Part between a Program and Part master";
			us966288();
			break;
		case "US972851":
			userstory = "US972851 - Perform part details validation for selected attributes of given part(s) between Programs and Part master";
			us972851();
			break;
		default:
			logger.info(us + " is not a valid User Story for feature F161305");
		}
	return us;
	}
	
	/**
	 * Load the properties into the PropertiesManager
	 * @param fname - The name of the properties file
	 */
	public void loadProperties(String fname) {
		// Load and Validate the properties
		PropertiesManager.loadProperties(fname);
		// Master Parts file - always required
		Utilities.checkForFile(PropertiesManager.getProperty(Consts.MASTER_FILE), true);
		if(PropertiesManager.getProperty(Consts.REPORT_FILE) != null) {
			try {
				Path path = Paths.get(PropertiesManager.getProperty(Consts.REPORT_FILE));
				Path directory = path.getParent();
				// A bare file name has no parent and is rejected, so reportfile must include a
				// folder.
				if (directory == null || !new File(directory.toString()).exists()) {
					String msg = "The path to the reports file does not exist "+PropertiesManager.getProperty(Consts.REPORT_FILE);
					// Exit code 9 is used for every configuration failure here.
					Utilities.terminateProcess(9,msg);
				}
			} catch (Exception e) {
				logger.error(e);
				String msg = "The path to the reports file could not be determined: "+PropertiesManager.getProperty(Consts.REPORT_FILE);
				Utilities.terminateProcess(9,msg);
			}
		} else {
			// This branch runs only when reportfile is null, so the message always prints "null"
			// for its value.
			String msg = "The " + Consts.REPORT_FILE + " has not been defined\n"+Consts.REPORT_FILE+" = "+PropertiesManager.getProperty(Consts.REPORT_FILE);
			Utilities.terminateProcess(9,msg);
		}

		// Report details properties (with default values)
		if (PropertiesManager.getProperty(Consts.REPORT_LIMIT) == null) {
			// Default to a unlimited report length
			PropertiesManager.setProperty(Consts.REPORT_LIMIT,"0");
		}
		if (PropertiesManager.getProperty(Consts.REPORT_DETAIL_LEVEL) == null) {
			// Default to level 1
			PropertiesManager.setProperty(Consts.REPORT_DETAIL_LEVEL,"1");
		}
		if (PropertiesManager.getProperty(Consts.IGNORE_DATA_TYPES) == null) {
			// Default to ignore different data types
			PropertiesManager.setProperty(Consts.IGNORE_DATA_TYPES,"true");
		}
		if (PropertiesManager.getProperty(Consts.IGNORE_SUCCESSES) == null) {
			// Default to ignore successful comparisons
			PropertiesManager.setProperty(Consts.IGNORE_SUCCESSES,"true");
		}
		if (PropertiesManager.getProperty(Consts.REPORT_ATTR_DETAILS) == null) {
			// Default to true
			PropertiesManager.setProperty(Consts.REPORT_ATTR_DETAILS,"true");
		}
		
		// Must follow the defaults above, because Boolean.valueOf gives false for any text other
		// than "true", ignoring case.
		CompareNodes.setAttributeDetailLevel(Boolean.valueOf(PropertiesManager.getProperty(Consts.REPORT_ATTR_DETAILS)));
		
		
		// TERMINATE on any properties that are requested but missing
		PropertiesManager.setTerminateOnMissingKey(true);
	}

	
	/**
	 * Set the report options from the properties
	 */
	private void setReportDetails() {
		// Integer.valueOf throws NumberFormatException on a non-numeric reportLimit or
		// reportDetailLevel. A limit of "0" is the unlimited default.
		JsonReport.setReportLimit(Integer.valueOf(PropertiesManager.getProperty(Consts.REPORT_LIMIT)));
		JsonReport.setReportDetailLevel(Integer.valueOf(PropertiesManager.getProperty(Consts.REPORT_DETAIL_LEVEL)));
		JsonReport.setIgnoreDataTypes(Boolean.valueOf(PropertiesManager.getProperty(Consts.IGNORE_DATA_TYPES)));
		JsonReport.setIgnoreSuccesses(Boolean.valueOf(PropertiesManager.getProperty(Consts.IGNORE_SUCCESSES)));
		JsonReport.setAttributeDetailLevel(Boolean.valueOf(PropertiesManager.getProperty(Consts.REPORT_ATTR_DETAILS)));
	}

	
	
	/**
	 * Set the required attributes that will be reported for each part
	 */
	private void setRequiredAttributes() {
		Utilities.checkForFile(PropertiesManager.getProperty(Consts.REQ_ATTR_FILE), true);
		try {
			RequiredAttributes.loadAttributeList(
					PropertiesManager.getProperty(Consts.REQ_ATTR_FILE),
					PropertiesManager.getProperty(Consts.REQ_ATTR_DELIM),
					"/"
					);
		} catch (IOException e) {
			logger.error(e);
			Utilities.terminateProcess(9,e.getMessage());
		}
	}
	/**
	 * Validate details of all Parts between all available Programs and Part master
	 * File ordering - can be any order
	 * @throws IOException when a validation error occurs
	 */
	private void us966246() throws IOException {
		// Delegates with the same program list, so "all programs" means the programs named in
		// programlist.
		us966282();
	}

	/**
	 * Validate details of all Parts between a list of Programs and Part master
	 * File Ordering - can be any order
	 * @throws IOException when a validation error occurs
	 */
	private void us966282() throws IOException {
		// programlist is not checked by checkForFile here. A missing key ends the run through the
		// terminate-on-missing setting.
		List<String> programList = Utilities.getListFromFile(PropertiesManager.getProperty(Consts.PROG_LIST_FILE));
		logger.info("Processing (" + programList.size() +") programs");
		// Master Parts file - always required
		ValidateAttributes validate = new ValidateAttributes(
				null, 
				PropertiesManager.getProperty(Consts.MASTER_FILE),
				feature,
				userstory 
				);
		// A null program file and a null parts list mean every part in each listed program. The
		// report file is passed in here instead of written by createReport.
		validate.validateProgramData(PropertiesManager.getProperty(Consts.REPORT_FILE),null,programList);
		
		
	}

	/**
	 * Validate details of all Parts between a Program and Part master
	 * File Ordering - can be any order - comparison is done of each
	 * part against the master Parts file.
	 * @throws IOException when a validation error occurs
	 */
	private void us966283() throws IOException {
		// Program file is required for this option
		Utilities.checkForFile(PropertiesManager.getProperty(Consts.PROG_DATA_FILE), true);
		ValidateAttributes validate = new ValidateAttributes(
				PropertiesManager.getProperty(Consts.PROG_DATA_FILE), 
				PropertiesManager.getProperty(Consts.MASTER_FILE),
				feature,
				userstory 
				);
		// Validate the Program data files using the list of Data sets
		validate.validateProgramData(null,null,null);
		validate.createReport(PropertiesManager.getProperty(Consts.REPORT_FILE));
	}

	/**
	 * Validate details of a list of Parts between all available Programs and Part master
	 * File Ordering - Return report data in reportfile in order of PartsId list - All ProgramCodes
	 * @throws IOException when a validation error occurs
	 */
	private void us966285() throws IOException {
		// Delegates, so "all programs" again comes from programlist.
		us966286();
	}

	/**
	 * Validate details of a list of Parts between all a list of Programs and Part master
	 * File Ordering - Return report data in reportfile in order of PartsId list - All ProgramCodes
	 * @throws IOException when a validation error occurs
	 */
	private void us966286() throws IOException {

		Utilities.checkForFile(PropertiesManager.getProperty(Consts.PART_ID_LIST), true);
		Utilities.checkForFile(PropertiesManager.getProperty(Consts.PROG_LIST_FILE), true);
		
		// Get the list of files
		List<String> partsList = Utilities.getListFromFile(PropertiesManager.getProperty(Consts.PART_ID_LIST));
		List<String> programList = Utilities.getListFromFile(PropertiesManager.getProperty(Consts.PROG_LIST_FILE));
		logger.info("Processing "+partsList.size()+" parts against "+programList.size()+" programs");

		ValidateAttributes validate = new ValidateAttributes(
				null,
				PropertiesManager.getProperty(Consts.MASTER_FILE),
				feature,
				userstory 
				);
		// Validate the Program data files using the list of Data sets
		validate.validateProgramData(PropertiesManager.getProperty(Consts.REPORT_FILE),partsList,programList);
	}

	/**
	 * Validate details of a list of Parts between a Program and Part master
	 * File Ordering - Return report data in reportfile in order of PartsId list
	 * @throws IOException when a validation error occurs
	 */
	private void us966287() throws IOException {
		Utilities.checkForFile(PropertiesManager.getProperty(Consts.PROG_DATA_FILE), true);
		// Get the list of files
		List<String> partsList = Utilities.getListFromFile(PropertiesManager.getProperty(Consts.PART_ID_LIST));
		ValidateAttributes validate = new ValidateAttributes(
				PropertiesManager.getProperty(Consts.PROG_DATA_FILE), 
				PropertiesManager.getProperty(Consts.MASTER_FILE),
				feature,
				userstory 
				);
		// Validate the Program data files using the list of Data sets
		validate.validateProgramData(null,partsList,null);
		validate.createReport(PropertiesManager.getProperty(Consts.REPORT_FILE));
	}

	/**
	 * Validate details of a Part between a Program and Part master
	 * File ordering - not required
	 * @throws IOException when a validation error occurs
	 */
	private void us966288() throws IOException {
		// A single part is handled by supplying a one-entry partidlist.
		us966287();
	}

	/**
	 * Perform a part details validation for selected attributes of given part(s) between Programs and Part master
	 * File Ordering - The order of the input partid list should be maintained in output report file and the order of the
	 * input attribute list should be maintained in output report file
	 * @throws IOException when a validation error occurs
	 */
	private void us972851() throws IOException {
		// Validate Files
		Utilities.checkForFile(PropertiesManager.getProperty(Consts.PROG_DATA_FILE), true);
		Utilities.checkForFile(PropertiesManager.getProperty(Consts.PART_ID_LIST), true);
		// Get the list of parts
		List<String> partsList = Utilities.getListFromFile(PropertiesManager.getProperty(Consts.PART_ID_LIST));
		// Validate the Program data files using the list of Data sets
		ValidateAttributes validate = new ValidateAttributes(
				PropertiesManager.getProperty(Consts.PROG_DATA_FILE), 
				PropertiesManager.getProperty(Consts.MASTER_FILE),
				feature,
				userstory 
				);
		// Load the required attributes
		setRequiredAttributes();
		validate.validateProgramData(null,partsList,null);
		validate.createReport(PropertiesManager.getProperty(Consts.REPORT_FILE));
		
	}


}
