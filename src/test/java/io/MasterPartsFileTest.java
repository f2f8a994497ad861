/*
 * Checks on example/PRG200.json that findMainStructrues lists "{" and the top-level structures,
 * and that findStartObjects begins with componentsMap and then its first part.
 */
package io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class MasterPartsFileTest {

	@Test
	void listsTheStructuresOfAPartsFile() throws IOException {
		MasterPartsFile file = new MasterPartsFile();
		file.findMainStructrues("example/PRG200.json");
		assertEquals(List.of("{", "componentsMap", "usageContainer"), file.getList());
		file.findStartObjects("example/PRG200.json");
		assertEquals(List.of("componentsMap", "P-1002", "prefix"), file.getList().subList(0, 3));
	}
}
