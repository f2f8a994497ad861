/*
 * Checks that the part id index of a program JSON file is cached in a "_PartIds.gz" file in the
 * given folder. The cache is reused while the source keeps its modification time, and the index is
 * rebuilt when that time changes or when the cache holds something other than a map of offsets.
 */
package io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonLocationMapperTest {

	@Test
	void partIdIndexIsCachedWhileTheSourceIsUnchanged(@TempDir Path dir) throws IOException {
		Path source = dir.resolve("CachedProgram.json");
		// The source has an entry before componentsMap and a usageContainer that repeats A, yet
		// the index is expected to hold only componentsMap's ids, A then B, in file order.
		Files.writeString(source, "{\"tags\":[\"t\"],\"componentsMap\":{\"A\":{\"x\":1},\"B\":{\"x\":[2]}},\"usageContainer\":{\"A\":{}}}");
		JsonLocationMapper mapper = new JsonLocationMapper();
		Map<String, Long> index = mapper.getPartIdLocations(source.toString(), dir.toString());
		assertEquals(List.of("A", "B"), List.copyOf(index.keySet()));
		// B's offset leads getRandomJsonNode straight to B's whole node, nested array included.
		assertEquals("{\"x\":[2]}", mapper.getRandomJsonNode(source.toString(), index.get("B")).toString());

		// Same time stamp: the index is read from the cache, not from the changed source
		long stamp = Files.getLastModifiedTime(source).toMillis();
		Files.writeString(source, "{\"componentsMap\":{\"C\":{}}}");
		// Putting back the old time stamp after rewriting makes the cache look current, so the
		// stale index is still expected.
		source.toFile().setLastModified(stamp);
		assertEquals(index, mapper.getPartIdLocations(source.toString(), dir.toString()));

		source.toFile().setLastModified(stamp + 2000);
		assertEquals(Set.of("C"), mapper.getPartIdLocations(source.toString(), dir.toString()).keySet());

		// A cache holding anything but a map of offsets is not read back; the source is parsed again
		try (var caches = Files.list(dir)) {
			String cache = caches.filter(f -> f.toString().endsWith("_PartIds.gz")).findFirst().orElseThrow().toString();
			// MAP_FILTER in ReadWriteObjects rejects a Date, and the cache's time matches the
			// source, so only its content can force the re-parse.
			ReadWriteObjects.writeCompressedObject(new java.util.Date(), cache, true);
			ReadWriteObjects.setLastModDate(stamp + 2000, cache);
		}
		assertEquals(Set.of("C"), mapper.getPartIdLocations(source.toString(), dir.toString()).keySet());
	}
}
