package io;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A JSON report that can also be streamed to its file one program at a time, so the results of
 * many programs are not held in memory together.
 */
public class JsonStreamReport extends JsonReport {

	private static final Logger logger = LogManager.getLogger(JsonStreamReport.class.getName());
	/**
	 * Null until openReportStream, which must run before any other stream method.
	 */
	private JsonGenerator generator;

	/**
	 * Create an empty report
	 * @param feature - the feature being reported
	 * @param userstory - the user story being reported
	 */
	public JsonStreamReport(String feature, String userstory) {
		super(feature, userstory);
	}

	/**
	 * Open the report file and start the root object with the root entries added so far
	 * @param fName - full path / fName of the report file
	 * @throws IOException when the file can't be written
	 */
	public void openReportStream(String fName) throws IOException {
		// Taken from the shared mapper, so the stream uses the same configuration as the in-memory
		// report.
		generator = mapper.getFactory().createGenerator(new File(fName), JsonEncoding.UTF8);
		generator.useDefaultPrettyPrinter();
		generator.writeStartObject();
		// Only root entries added before opening are written. Entries added to the root later
		// never reach the file; addObjectInfoToStream writes them instead.
		for (Map.Entry<String, JsonNode> entry : rootNode.properties()) {
			generator.writeFieldName(entry.getKey());
			generator.writeTree(entry.getValue());
		}
		logger.info("Report stream opened: " + fName);
	}

	/**
	 * Write one program's node to the report
	 * @param name - the name the node is written under
	 * @param programNode - the program's node
	 * @throws IOException when the file can't be written
	 */
	public void streamObjToReport(String name, ObjectNode programNode) throws IOException {
		// Names are not checked for repeats; a name streamed twice appears twice in the file.
		generator.writeFieldName(name);
		generator.writeTree(programNode);
		// Flushing after each program puts its text in the file, so the node need not be kept.
		generator.flush();
	}

	/**
	 * Write an entry to the root of the report
	 * @param key - entry name
	 * @param value - entry value
	 * @throws IOException when the file can't be written
	 */
	public void addObjectInfoToStream(String key, String value) throws IOException {
		// Written at root level, so it must come between program nodes, never inside one.
		generator.writeStringField(key, value);
	}

	/**
	 * End the root object and close the report file
	 * @throws IOException when the file can't be written
	 */
	public void closeReportStream() throws IOException {
		// Without the end of the root object the file is not valid JSON; closing also writes what
		// is still buffered.
		generator.writeEndObject();
		generator.close();
		logger.info("Report stream closed");
	}
}
