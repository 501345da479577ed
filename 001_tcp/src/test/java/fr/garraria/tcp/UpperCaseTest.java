/*
 * Runs the upper-case server and client with UTF-16 on the wire, and checks how parseArgs splits
 * command-line arguments.
 */
package fr.garraria.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UpperCaseTest {

	@Test
	void linesComeBackUpperCasedUntilOneEndsWithADot() throws Exception {
		String port = "" + Programs.freePort();
		TCPUpperCaseServer.main(new String[] { "2", port, "UTF-16" });

		String printed = Programs.run(TCPUpperCaseClient.class, "élan\nçà et là.\nnot sent\n", "localhost", port,
				"UTF-16");

		// The second line ends with a dot, so "not sent" never reaches the server, and the
		// accented letters survive the UTF-16 round trip.
		assertEquals("ÉLAN\nÇÀ ET LÀ.\nConnection closed on server side.\n", printed);
	}

	@Test
	void parseArgsKeepsFlagsAndOptionsApartFromPositionalArguments() {
		Map<String, Boolean> desc = new HashMap<>();
		desc.put("-slow", false);
		desc.put("-name", true);
		Map<String, String> options = new HashMap<>();

		// -slow takes no value and is stored as an empty string, while -name takes the next
		// argument; the 3 returned matches the three positional arguments.
		assertEquals(3, TCPUpperCaseServer.parseArgs(new String[] { "2", "-slow", "7000", "-name", "x", "UTF-8" },
				options, desc));
		assertEquals("", options.get("-slow"));
		assertEquals("x", options.get("-name"));
		assertEquals("7000", options.get("1"));
		assertEquals("UTF-8", options.get("2"));

		// An option that is missing its value makes parseArgs return -1.
		assertEquals(-1, TCPUpperCaseServer.parseArgs(new String[] { "2", "-name" }, new HashMap<>(), desc));
	}
}
