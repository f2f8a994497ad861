/*
 * Runs the F161305 user stories end to end on the example files. Each test copies
 * example/F161305.properties into a temp folder with its own settings, loads it into a fresh
 * F161305, executes the story and reads back report.json to check counts, errors, successes and
 * key order. The last test starts a separate JVM, because a bad configuration ends the run through
 * System.exit. The RequiredAttributes list is static, so the test that loads one empties it again
 * afterwards.
 */
package userstories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.RequiredAttributes;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the user stories on the example files as main does, with the settings given per test
 */
class F161305Test {

	/**
	 * A fresh folder per test, so report.json and test.properties are never shared between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Write the example properties with the user story, the report in the temp folder and the
	 * settings: "key=value" sets a key, a bare "key" removes it
	 */
	private String properties(String userstory, String... settings) throws IOException {
		Properties props = new Properties();
		try (FileReader reader = new FileReader("example/F161305.properties")) {
			props.load(reader);
		}
		props.setProperty("userstory", userstory);
		props.setProperty("reportfile", dir.resolve("report.json").toString());
		for (String setting : settings) {
			// The limit of 2 keeps any '=' inside the value, so "a=b=c" sets a to "b=c". A setting
			// without '=' gives one element and removes the key.
			String[] pair = setting.split("=", 2);
			if (pair.length == 1) {
				// Removing a key lets a test check how an undefined property is handled, as
				// badConfigurationEndsTheRun does with partidlist.
				props.remove(pair[0]);
			} else {
				props.setProperty(pair[0], pair[1]);
			}
		}
		Path file = dir.resolve("test.properties");
		try (FileWriter writer = new FileWriter(file.toFile())) {
			// Properties.store escapes characters such as backslashes in paths, so the run reads
			// the values back unchanged.
			props.store(writer, null);
		}
		return file.toString();
	}

	private JsonNode run(String userstory, String... settings) throws IOException {
		F161305 us = new F161305();
		// Properties must be loaded before executeUserStory; the report goes to the reportfile
		// path set in properties().
		us.loadProperties(properties(userstory, settings));
		us.executeUserStory();
		return new ObjectMapper().readTree(dir.resolve("report.json").toFile());
	}

	/**
	 * Jackson keeps the order in which the keys were read, so asserting on names() also checks the
	 * order of the report.
	 */
	private static List<String> names(JsonNode node) {
		List<String> names = new ArrayList<>();
		node.fieldNames().forEachRemaining(names::add);
		return names;
	}

	@Test
	void allPartsOfOneProgram() throws IOException {
		JsonNode report = run("US966283", "ignoreSuccesses=false");
		// Total Runtime uses Utilities.formatRuntime's HH:MM:SS.mmm form, so "00:00" means the run
		// took under a minute.
		assertEquals("00:00", report.get("Total Runtime").asText().substring(0, 5));
		JsonNode prg = report.get("PRG100");
		assertEquals(6, prg.at("/Info/Program Part Count").asInt());
		assertEquals(6, prg.at("/Info/MasterList Part Count").asInt());
		assertEquals(3, prg.at("/Info/PartId's with Attribute Errors").asInt());
		assertEquals(1, prg.at("/Info/Part Id's not found in master parts file").asInt());
		// P-1003 differs from the master only by the data type of qty
		assertEquals("[\"P-1001\",\"P-1003\"]", prg.get("Successes").toString());
		assertEquals(List.of("P-1002", "P-1004", "P-1005", "P-9999"), names(prg.get("Errors")));
		assertEquals("black", prg.at("/Errors/P-1004/Entries only in the Program Node: 1/color").asText());
		// In a JSON pointer "~1" stands for '/', so dims~1len reaches the flattened key
		// "dims/len".
		assertEquals(300, prg.at("/Errors/P-1005/Entries differing by Value Only: 2/dims~1len").asInt());
		assertEquals("The part id was not found in the Master Parts file", prg.at("/Errors/P-9999").asText());
	}

	@Test
	void partListOfOneProgram() throws IOException {
		JsonNode prg = run("US966287").get("PRG100");
		assertEquals(4, prg.at("/Info/Program Part Count").asInt());
		assertEquals(1, prg.at("/Info/Part Id's not found in Program file").asInt());
		assertEquals(List.of("P-1002", "P-1005", "P-1006", "P-9999"), names(prg.get("Errors")));
		assertEquals("The part id was not found in the Program data file", prg.at("/Errors/P-1006").asText());
	}

	@Test
	void onePartOfOneProgram() throws IOException {
		JsonNode prg = run("US966288", "partidlist=example/single_part.txt").get("PRG100");
		assertEquals(List.of("P-1002"), names(prg.get("Errors")));
		assertEquals(1, prg.at("/Info/Program Part Count").asInt());
		// When only one part is validated, the master count entry holds this note in place of a
		// number.
		assertEquals("Part validation has been limited to ONE part only", prg.at("/Info/MasterList Part Count").asText());
	}

	@Test
	void allPartsOfEveryListedProgramAreStreamed() throws IOException {
		JsonNode report = run("US966246");
		// Streamed reports write the root entries first and then one node per listed program, as
		// openReportStream and streamObjToReport do.
		assertEquals(List.of("Analysis Tool Version", "Feature", "UserStory", "PRG100", "PRG200"), names(report));
		assertEquals(6, report.at("/PRG100/Info/Program Part Count").asInt());
		assertEquals(List.of("P-1006"), names(report.at("/PRG200/Errors")));
		assertEquals(2, report.at("/PRG200/Errors/P-1006/Entries differing by Value Only: 1/qty").asInt());
	}

	@Test
	void partListOfEveryListedProgramIsStreamed() throws IOException {
		JsonNode report = run("US966285");
		assertEquals(4, report.at("/PRG200/Info/Program Part Count").asInt());
		assertEquals("The part id was not found in the Program data file", report.at("/PRG200/Errors/P-9999").asText());
		assertEquals("The part id was not found in the Program data file", report.at("/PRG100/Errors/P-1006").asText());
	}

	@Test
	void onlyRequiredAttributesInListOrder() throws IOException {
		Path program = dir.resolve("US972851_PRG.json");
		Files.writeString(program, "{\"componentsMap\":{\"P-1002\":{\"prefix\":\"AB\",\"base\":\"1002\",\"suffix\":\"A\","
				+ "\"desc\":\"Nut M8\",\"qty\":9,\"active\":false,\"dims\":{\"len\":7,\"dia\":8},\"tags\":[\"steel\"]}}}");
		Path attributes = dir.resolve("attributes.txt");
		// With the delimiter "|" this gives dims, qty and desc; the blank line is skipped.
		Files.writeString(attributes, "dims|qty\n\ndesc\n");
		try {
			JsonNode prg = run("US972851", "progfile=" + program, "partidlist=example/single_part.txt",
					"requiredattributes=" + attributes, "raDelim=|").get("US972851_PRG");
			assertEquals(3, prg.at("/Info/Required Attributes").asInt());
			// removeNonRequiredAttributes loops over the attribute list first, so the keys follow
			// the list order: dims/len, then qty, then desc.
			assertEquals(List.of("dims/len", "qty", "desc", "PBS: "),
					names(prg.at("/Errors/P-1002/Entries differing by Value Only: 3")));
		} finally {
			// Loading an empty list makes every attribute count again for the tests that run
			// later.
			Files.writeString(attributes, "");
			RequiredAttributes.loadAttributeList(attributes.toString(), "|", "/");
		}
	}

	@Test
	void wholeNodesAreComparedAtDetailLevel0() throws IOException {
		JsonNode prg = run("US966283", "reportDetailLevel=0").get("PRG100");
		assertEquals("[\"P-1001\"]", prg.get("Successes").toString());
		// At level 0 P-1003 is a mismatch too, since whole nodes differ by qty's data type. That
		// leaves four parts, each kept with its program and master node.
		assertEquals(4, prg.get("Node Mismatches").size());
		assertEquals("Nut M8", prg.at("/Node Mismatches/0/Program Node/desc").asText());
		assertEquals("Nut", prg.at("/Node Mismatches/0/Master Node/desc").asText());
	}

	@Test
	void dataTypeDifferencesCountUnlessIgnored() throws IOException {
		JsonNode prg = run("US966283", "ignoreDataTypes=false").get("PRG100");
		assertEquals(3, prg.at("/Info/Part Attributes Mismatches: Entries differing by value and~1or DataType").asInt());
		// "(4, 4)" is the same value in two data types, which counts once data types are not
		// ignored.
		assertEquals("(4, 4)", prg.at("/Errors/P-1003/Entries differing by value and~1or DataType: 2/qty").asText());
	}

	@Test
	void valueDifferencesCountWithoutAttributeDetails() throws IOException {
		JsonNode prg = run("US966283", "reportAttrDetails=false").get("PRG100");
		assertEquals(2, prg.at("/Info/Part Attributes Mismatches: Entries differing by Value Only").asInt());
		// Without attribute details a group keeps its count in its key but has no entries.
		assertEquals("{\"Entries differing by Value Only: 1\":{}}", prg.at("/Errors/P-1002").toString());
		assertEquals(List.of("Entries only in the Program Node: 2", "Entries differing by Value Only: 2"),
				names(prg.at("/Errors/P-1005")));
	}

	@Test
	void successesIgnoredAndPartsLimited() throws IOException {
		// With a limit of 2 only P-1001 and P-1002 are processed; P-1001 matches, and successes
		// are left out.
		JsonNode prg = run("US966283", "ignoreSuccesses=true", "reportLimit=2").get("PRG100");
		assertFalse(prg.has("Successes"));
		assertEquals(List.of("P-1002"), names(prg.get("Errors")));
		assertTrue(prg.at("/Info/Report Limit").asText().contains("max of 2"));
	}

	/**
	 * A missing file, a report folder that doesn't exist and an undefined key end the run with
	 * exit code 9, while an unknown user story exits with 0.
	 */
	@ParameterizedTest
	@CsvSource({
		"US966283, masterfile=example/nothere.json, 9, example/nothere.json",
		"US966283, reportfile=nofolder/report.json, 9, The path to the reports file does not exist",
		"US966287, partidlist, 9, 'partidlist'",
		"US000000, reportLimit=0, 0, US000000 is not a valid User Story"
	})
	void badConfigurationEndsTheRun(String userstory, String setting, int exitCode, String message)
			throws IOException, InterruptedException {
		// The child JVM runs F161305's main with this JVM's java and class path, so its
		// System.exit can't end the test JVM.
		Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
		Process process = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
				F161305.class.getName(), properties(userstory, setting)).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// The child's output doubles as the failure message, so a wrong exit code shows why.
		assertEquals(exitCode, process.waitFor(), output);
		assertTrue(output.contains(message), output);
	}
}
