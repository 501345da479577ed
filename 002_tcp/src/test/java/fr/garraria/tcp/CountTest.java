/*
 * Runs the count client on a temp file against a server on a free port.
 */
package fr.garraria.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CountTest {

	@Test
	void clientPrintsTheCharsOfEachLineEndedByANewline(@TempDir Path dir) throws Exception {
		String port = "" + Programs.freePort();
		CountServer.main(new String[] { port, "2" });
		Path file = Files.write(dir.resolve("in.txt"), "héllo\n\nab€c\nrest".getBytes(StandardCharsets.UTF_8));

		// Counts are in characters, not UTF-8 bytes, so é and € count once each; the final "rest"
		// has no newline and gets no count.
		assertEquals("5\n0\n4\n", Programs.run(CountClient.class, "", file.toString(), "localhost", port));
	}
}
