package io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.Utilities;

/**
 * Builds a JSON report: information on the root, and a node per program holding its "Info",
 * "Errors" (by part id), "Successes" (part ids) and "Node Mismatches" (whole program and master
 * nodes). The report settings are static, so they hold for every report of the run.
 */
public class JsonReport {

	private static final Logger logger = LogManager.getLogger(JsonReport.class.getName());
	/**
	 * Static, like the other settings below: a value set for one run or test stays for every later
	 * report in the same JVM until it is set again.
	 */
	private static int reportLimit = 0;
	private static int reportDetailLevel = 1;
	private static boolean ignoreDataTypes = true;
	private static boolean ignoreSuccesses = true;
	private static boolean attributeDetailLevel = true;

	protected final ObjectMapper mapper = new ObjectMapper();
	protected final ObjectNode rootNode = mapper.createObjectNode();
	/**
	 * Replaced, not cleared, by initReport, so a node already put into the root or streamed keeps
	 * its entries.
	 */
	private ObjectNode programNode = mapper.createObjectNode();
	private String programName;

	/**
	 * Create an empty report
	 * @param feature - the feature being reported
	 * @param userstory - the user story being reported
	 */
	public JsonReport(String feature, String userstory) {
		super();
		logger.debug("Report for " + feature + ": " + userstory);
	}

	/**
	 * @return the maximum number of parts to process, 0 or less for all
	 */
	public static int getReportLimit() {
		return reportLimit;
	}

	/**
	 * @param limit - the maximum number of parts to process, 0 or less for all
	 */
	public static void setReportLimit(int limit) {
		reportLimit = limit;
	}

	/**
	 * @return 0 to compare whole nodes, 1 to compare attributes
	 */
	public static int getReportDetailLevel() {
		return reportDetailLevel;
	}

	/**
	 * @param level - 0 to compare whole nodes, 1 to compare attributes
	 */
	public static void setReportDetailLevel(int level) {
		reportDetailLevel = level;
	}

	/**
	 * @return true when values that differ only by data type are ignored
	 */
	public static boolean getIgnoreDataTypes() {
		return ignoreDataTypes;
	}

	/**
	 * @param ignore - true to ignore values that differ only by data type
	 */
	public static void setIgnoreDataTypes(boolean ignore) {
		ignoreDataTypes = ignore;
	}

	/**
	 * @return true when successful comparisons are left out of the report
	 */
	public static boolean getIgnoreSuccesses() {
		return ignoreSuccesses;
	}

	/**
	 * @param ignore - true to leave successful comparisons out of the report
	 */
	public static void setIgnoreSuccesses(boolean ignore) {
		ignoreSuccesses = ignore;
	}

	/**
	 * @return true when the attributes with issues are shown, false for counts only
	 */
	public static boolean isAttributeDetailLevel() {
		return attributeDetailLevel;
	}

	/**
	 * @param details - true to show the attributes with issues, false for counts only
	 */
	public static void setAttributeDetailLevel(boolean details) {
		attributeDetailLevel = details;
	}

	/**
	 * Add an entry to the root of the report
	 * @param key - entry name
	 * @param value - entry value
	 */
	public void addRootNodeInfo(String key, String value) {
		rootNode.put(key, value);
	}

	/**
	 * Start a fresh program node
	 */
	public void initReport() {
		// A new node rather than a cleared one: the root holds the old node itself, so clearing it
		// would also empty results already added.
		programNode = mapper.createObjectNode();
		programName = null;
	}

	/**
	 * @param name - the name the program node is reported under
	 */
	public void setProgramName(String name) {
		programName = name;
	}

	/**
	 * @return the current program node
	 */
	public ObjectNode getProgramNode() {
		return programNode;
	}

	/**
	 * Add an information entry to the program node
	 * @param key - entry name
	 * @param value - entry value
	 */
	public void addInfo(String key, String value) {
		// The "Info" object is made on first use and reused after that, so a program with no info
		// entries has no "Info" key.
		programNode.withObjectProperty("Info").put(key, value);
	}

	/**
	 * Add an information entry to the program node
	 * @param key - entry name
	 * @param value - entry value
	 */
	public void addInfo(String key, long value) {
		programNode.withObjectProperty("Info").put(key, value);
	}

	/**
	 * Add an information entry to the program node
	 * @param key - entry name
	 * @param value - entry value
	 */
	public void addInfo(String key, boolean value) {
		programNode.withObjectProperty("Info").put(key, value);
	}

	/**
	 * Report a part that matches the master part
	 * @param partId - the part id
	 */
	public void addSuccess(String partId) {
		// Made on first use, so a program with no successes has no "Successes" key. The array
		// keeps call order, and a part reported twice is listed twice.
		programNode.withArrayProperty("Successes").add(partId);
	}

	/**
	 * Report an error for a part
	 * @param partId - the part id
	 * @param message - what is wrong
	 */
	public void addError(String partId, String message) {
		// A later error for the same part id replaces the earlier one, whether it was a message or
		// a diff node. The key keeps its first position.
		programNode.withObjectProperty("Errors").put(partId, message);
	}

	/**
	 * Report the differences of a part
	 * @param partId - the part id
	 * @param diffNode - the differences found
	 */
	public void addError(String partId, JsonNode diffNode) {
		// Shares the "Errors" object with the message form; the last call for a part id wins.
		programNode.withObjectProperty("Errors").set(partId, diffNode);
	}

	/**
	 * Report a program node that differs from its master node, keeping both
	 * @param programNode - the program's part node
	 * @param masterNode - the master's part node
	 */
	public void addError(JsonNode programNode, JsonNode masterNode) {
		// "this." is needed because the parameter hides the field. Each call appends a new pair,
		// so mismatches stay in call order.
		ObjectNode mismatch = this.programNode.withArrayProperty("Node Mismatches").addObject();
		mismatch.set("Program Node", programNode);
		mismatch.set("Master Node", masterNode);
	}

	/**
	 * Put the program node into the root under the program name
	 */
	public void addProgramResults() {
		// The root stores this node itself, not a copy. initReport must run before the next
		// program, or its entries also land in this program's results. A second program with the
		// same name replaces the first.
		rootNode.set(programName, programNode);
	}

	/**
	 * Write the report as readable JSON. A report that can't be written ends the run with exit
	 * code 9.
	 * @param fName - full path / fName of the report file
	 */
	public void createReport(String fName) {
		try {
			// Writes the whole root at once and overwrites any existing file.
			mapper.writerWithDefaultPrettyPrinter().writeValue(new File(fName), rootNode);
			logger.info("Report written to " + fName);
		} catch (IOException e) {
			// terminateProcess exits the JVM, so nothing after a failed write runs.
			Utilities.terminateProcess(9, "The report could not be written: " + fName + " - " + e.getMessage());
		}
	}
}
