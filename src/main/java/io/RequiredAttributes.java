package io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The list of part attributes that are compared when only selected attributes are validated.
 * While the list is empty every attribute is compared.
 */
public final class RequiredAttributes {

	private static final Logger logger = LogManager.getLogger(RequiredAttributes.class.getName());
	/**
	 * Static, so one list holds for the whole run; an empty file loaded later resets it.
	 */
	private static List<String> attributes = new ArrayList<>();
	/**
	 * Separates an attribute from the keys of its children in a flattened map
	 */
	private static String separator = "/";

	private RequiredAttributes() {
		throw new AssertionError("No instances for you!");
	}

	/**
	 * Load the attribute names, replacing any list loaded before. Entries are split on lines and
	 * on the delimiter, which is taken as plain text; their order is kept.
	 * @param fName - file holding the attribute names
	 * @param delim - delimiter between entries on a line
	 * @param separator - separator between the levels of a flattened key
	 * @throws IOException when the file can't be read
	 */
	public static void loadAttributeList(String fName, String delim, String separator) throws IOException {
		List<String> list = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(fName))) {
			// The delimiter is quoted so "|" splits literally. As a regex, "|" would split
			// "dims|qty" into single characters.
			for (String entry : line.split(Pattern.quote(delim))) {
				// Blank lines and the empty piece of "a||b" are skipped. Repeated names are kept,
				// but they only match the same keys again.
				if (!entry.isBlank()) {
					list.add(entry.trim());
				}
			}
		}
		attributes = list;
		// Must match the joiner of the flattened keys, "/" for FlatMapUtil, or no child key ever
		// matches.
		RequiredAttributes.separator = separator;
		logger.info("Required attributes: " + attributes);
	}

	/**
	 * @return true when no required attributes are loaded
	 */
	public static boolean isEmpty() {
		return attributes.isEmpty();
	}

	/**
	 * @return the number of required attributes
	 */
	public static int size() {
		return attributes.size();
	}

	/**
	 * Keep only the entries of a flattened map whose key is a required attribute or lies under one
	 * @param flatMap - a map flattened by util.FlatMapUtil
	 * @return the required entries, in the order of the attribute list
	 */
	public static Map<String, Object> removeNonRequiredAttributes(Map<String, Object> flatMap) {
		Map<String, Object> required = new LinkedHashMap<>();
		for (String attribute : attributes) {
			// Adding the separator lets "dims" match "dims/len" but not "dimsx".
			String parent = attribute + separator;
			// The whole map is scanned once per attribute. The result follows the attribute list
			// order, and a key matched twice keeps its first place. With no attributes the result
			// is empty.
			flatMap.forEach((key, value) -> {
				if (key.equals(attribute) || key.startsWith(parent)) {
					required.put(key, value);
				}
			});
		}
		return required;
	}
}
