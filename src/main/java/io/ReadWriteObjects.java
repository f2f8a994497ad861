package io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes and reads serialized objects in GZIP compressed files
 */
public final class ReadWriteObjects {

	private static final Logger logger = LogManager.getLogger(ReadWriteObjects.class.getName());
	/**
	 * Only maps of names to numbers, as the part id indexes are, are read back
	 */
	private static final ObjectInputFilter MAP_FILTER = ObjectInputFilter.Config.createFilter(
			"java.util.LinkedHashMap;java.util.HashMap;java.util.Map$Entry;java.lang.String;java.lang.Long;java.lang.Number;!*");

	private ReadWriteObjects() {
		throw new AssertionError("No instances for you!");
	}

	/**
	 * Serialize an object into a compressed file
	 * @param obj - a Serializable object
	 * @param fName - full path / fName of the file to write
	 * @param deleteOnExit - true to delete the file when the JVM exits
	 * @throws IOException when the file can't be written
	 */
	public static void writeCompressedObject(Object obj, String fName, boolean deleteOnExit) throws IOException {
		File file = new File(fName);
		// The GZIP trailer is written only when the chain closes at the end of this block; a file
		// read before then is incomplete.
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			out.writeObject(obj);
		}
		// The file is only removed when the JVM ends normally, which includes System.exit.
		if (deleteOnExit) {
			file.deleteOnExit();
		}
	}

	/**
	 * Read a map of names to numbers back from a compressed file
	 * @param fName - full path / fName of the file to read
	 * @return the object
	 * @throws IOException when the file can't be read or holds any other class
	 * @throws ClassNotFoundException when the object's class is unknown
	 */
	public static Object readCompressedObject(String fName) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(fName)))) {
			// Must be set before the first readObject. A class outside the filter makes the read
			// fail with InvalidClassException, an IOException.
			in.setObjectInputFilter(MAP_FILTER);
			return in.readObject();
		}
	}

	/**
	 * Set the modification time of a file
	 * @param date - time in milliseconds since the epoch
	 * @param fName - full path / fName of the file
	 */
	public static void setLastModDate(long date, String fName) {
		// A failed update is only logged at debug level; the caller is not told.
		if (!new File(fName).setLastModified(date)) {
			logger.debug("Modification time not set: " + fName);
		}
	}
}
