package util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Flattens nested maps and lists into one map whose keys are paths joined with '/'
 */
public final class FlatMapUtil {

	private FlatMapUtil() {
		throw new AssertionError("No instances for you!");
	}

	/**
	 * Flatten a map: {"dims":{"len":10},"tags":["x"]} gives dims/len=10 and tags/0=x. Top-level
	 * keys stay as they are; an empty map or list is kept as the value of its path.
	 * @param map - the map to flatten
	 * @return an ordered map of paths and values
	 */
	public static Map<String, Object> flatten(Map<String, Object> map) {
		Map<String, Object> flat = new LinkedHashMap<>();
		map.forEach((key, value) -> flatten(key, value, flat));
		return flat;
	}

	private static void flatten(String path, Object value, Map<String, Object> flat) {
		// An empty map or list is kept as a leaf value; otherwise it would leave no key at all.
		if (value instanceof Map<?, ?> nested && !nested.isEmpty()) {
			// Keys are joined as text, so any key type becomes part of the path.
			nested.forEach((key, child) -> flatten(path + "/" + key, child, flat));
		} else if (value instanceof List<?> list && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				// List positions become path parts, counting from 0: tags/0, tags/1.
				flatten(path + "/" + i, list.get(i), flat);
			}
		} else {
			// Null values are kept too; LinkedHashMap allows them.
			flat.put(path, value);
		}
	}
}
