package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File checks, list files, runtime formatting and ending the run
 */
public final class Utilities {

	private static final Logger logger = LogManager.getLogger(Utilities.class.getName());

	private Utilities() {
		throw new AssertionError("No instances for you!");
	}

	/**
	 * Check that a file exists
	 * @param fName - full path / fName of the file, null when it is not defined
	 * @param terminate - true to end the run with exit code 9 when the file is missing
	 * @return true when the file exists
	 */
	public static boolean checkForFile(String fName, boolean terminate) {
		// The null check comes first because new File(null) throws. A directory counts as missing.
		if (fName != null && new File(fName).isFile()) {
			return true;
		}
		if (terminate) {
			// terminateProcess does not return, so false is only returned when terminate is false.
			terminateProcess(9, "The file does not exist or has not been defined: " + fName);
		}
		return false;
	}

	/**
	 * Log the message as an error and end the run
	 * @param exitCode - the exit code of the JVM
	 * @param msg - why the run ends
	 */
	public static void terminateProcess(int exitCode, String msg) {
		logger.error(msg);
		logger.error("Process Terminated");
		// Ends the JVM; callers that need to see the exit code must run the program in a child
		// process.
		System.exit(exitCode);
	}

	/**
	 * Format a runtime as hours, minutes, seconds and milliseconds, e.g. 00:01:05.250
	 * @param millis - the runtime in milliseconds
	 * @return the formatted runtime
	 */
	public static String formatRuntime(long millis) {
		// Hours do not wrap at 24: 90000000 ms gives 25:00:00.000.
		return String.format("%02d:%02d:%02d.%03d",
				millis / 3600000, (millis / 60000) % 60, (millis / 1000) % 60, millis % 1000);
	}

	/**
	 * Read a list file, one entry such as a part id or a program file a line
	 * @param fName - full path / fName of the file
	 * @return the trimmed lines, blank lines left out
	 * @throws IOException when the file can't be read
	 */
	public static List<String> getListFromFile(String fName) throws IOException {
		// Lines are read as UTF-8; an invalid byte throws MalformedInputException. Duplicate lines
		// are kept.
		return Files.readAllLines(Paths.get(fName)).stream()
				.map(String::trim)
				.filter(line -> !line.isEmpty())
				.collect(Collectors.toList());
	}
}
