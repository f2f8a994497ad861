package io;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.Utilities;

/**
 * Holds the properties of the run, loaded from one java properties file.
 */
public final class PropertiesManager {

	private static final Logger logger = LogManager.getLogger(PropertiesManager.class.getName());
	/**
	 * Replaced as a whole on each load; setProperty changes last only until the next load.
	 */
	private static Properties properties = new Properties();
	/**
	 * When true, asking for a key that is not defined ends the run
	 */
	private static boolean terminateOnMissingKey = false;

	private PropertiesManager() {
		throw new AssertionError("No instances for you!");
	}

	/**
	 * Load the properties file, replacing any properties loaded before. A file that can't be read
	 * ends the run with exit code 9. Missing keys give null again until
	 * {@link #setTerminateOnMissingKey(boolean)} is called.
	 * @param fName - full path / fName of the properties file
	 */
	public static void loadProperties(String fName) {
		// Filling a fresh object means keys from an earlier file are dropped, not merged.
		Properties loaded = new Properties();
		// A UTF-8 reader, because Properties.load of a stream would read the file as ISO 8859-1.
		try (Reader reader = new FileReader(fName, StandardCharsets.UTF_8)) {
			loaded.load(reader);
		} catch (IOException e) {
			// terminateProcess exits, so a partly read file is never installed.
			Utilities.terminateProcess(9, "The properties file could not be read: " + fName + " - " + e.getMessage());
		}
		properties = loaded;
		// Every load starts lenient again; set terminateOnMissingKey after loading, not before.
		terminateOnMissingKey = false;
		logger.info("Properties loaded from " + fName);
	}

	/**
	 * Get a property value
	 * @param key - the property name
	 * @return the value, or null when the key is not defined and missing keys don't end the run
	 */
	public static String getProperty(String key) {
		String value = properties.getProperty(key);
		if (value == null && terminateOnMissingKey) {
			Utilities.terminateProcess(9, "The property '" + key + "' has not been defined in the properties file");
		}
		return value;
	}

	/**
	 * Set a property value
	 * @param key - the property name
	 * @param value - the value
	 */
	public static void setProperty(String key, String value) {
		// Properties, being a Hashtable, throws NullPointerException for a null key or value.
		properties.setProperty(key, value);
	}

	/**
	 * Decide whether asking for an undefined key ends the run with exit code 9
	 * @param terminate - true to end the run on a missing key
	 */
	public static void setTerminateOnMissingKey(boolean terminate) {
		terminateOnMissingKey = terminate;
	}
}
