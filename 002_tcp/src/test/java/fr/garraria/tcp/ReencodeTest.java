/*
 * Tests the re-encoding server, which is started once for all tests, by round-tripping text in
 * another charset; a fake server checks the client's timing and a raw socket checks the server's
 * refusals.
 */
package fr.garraria.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReencodeTest {

	private static final String TEXT = "Grüße, 5 €\nzweite Zeile\n";

	@TempDir
	static Path dir;
	static String port;
	static Path file;

	@BeforeAll
	static void startServer() throws Exception {
		port = "" + Programs.freePort();
		ReencodeServer.main(new String[] { port });
		file = Files.write(dir.resolve("in.txt"), TEXT.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void fileComesBackAsTheSameTextThroughAnotherCharset() throws Exception {
		assertEquals(TEXT, Programs.run(ReencodeClient.class, "", file.toString(), "UTF-16", "localhost", port));
	}

	@Test
	void malformedBytesComeBackReplacedWithTheTextAfterThem() throws Exception {
		Path bad = Files.write(dir.resolve("bad.txt"), new byte[] { 'a', 'b', (byte) 0xFF, 'c', 'd', '\n' });
		// 0xFF is never valid UTF-8, so it comes back as U+FFFD, and "cd" and the newline after it
		// still arrive.
		assertEquals("ab\uFFFDcd\n", Programs.run(ReencodeClient.class, "", bad.toString(), "UTF-16", "localhost", port));
	}

	@Test
	void clientPrintsRepliesThatArriveAfterItHasSentTheFile() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(10000);
			Process client = Programs.start(ReencodeClient.class, file.toString(), "UTF-8", "localhost",
					"" + server.getLocalPort());
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Reads the int-length-prefixed block the client sends first, then replies with a
				// single 0 byte and drains the client's data until its output ends.
				in.readFully(new byte[in.readInt()]);
				s.getOutputStream().write(0);
				in.readAllBytes();
				// The reply comes 500 ms after the client has finished sending, so a client that
				// stops reading once its file is sent would fail here.
				Thread.sleep(500);
				s.getOutputStream().write(TEXT.getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(TEXT, Programs.output(client, ""));
		}
	}

	@Test
	void serverRefusesUnknownAndOverlongCharsetNames() throws Exception {
		assertEquals("Invalid charset on server!\n",
				Programs.run(ReencodeClient.class, "", file.toString(), "NO-SUCH-CHARSET", "localhost", port));

		try (Socket s = new Socket("localhost", Integer.parseInt(port))) {
			s.setSoTimeout(10000);
			// Announces a 1000-byte charset name without sending it; the server answers one byte,
			// 1, and closes.
			new DataOutputStream(s.getOutputStream()).writeInt(1000);
			InputStream in = s.getInputStream();
			assertEquals(1, in.read());
			assertEquals(-1, in.read());
		}
	}
}
