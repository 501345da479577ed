/*
 * Tests the long-sum server, which is started inside this JVM on a free port, along with its
 * client and the Converter helpers.
 */
package fr.garraria.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class LongSumTest {

	@Test
	void clientPrintsTheSumComputedByTheServer() throws Exception {
		String port = "" + Programs.freePort();
		TCPLongSumServer.main(new String[] { "2", port });

		// The client reads the numbers from stdin and prints the server's sum: 5 - 12 + 40 = 33.
		assertEquals("Received 33\n", Programs.run(TCPLongSumClient.class, "5 -12 40\n", "localhost", port));
	}

	@Test
	void serverSendsNoAnswerWhenTheStreamEndsInsideALong() throws Exception {
		int port = Programs.freePort();
		TCPLongSumServer.main(new String[] { "1", "" + port });

		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(Converter.longToByteArray(7L));
			// Only 5 of the second long's 8 bytes are sent before output is shut, so the server
			// must close without replying; the 10 s timeout makes a hang fail the test.
			out.write(Converter.longToByteArray(9L), 0, 5);
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			assertEquals(-1, in.read());
		}
	}

	@Test
	void converterRoundTripsNegativeAndLargeLongsWithAndWithoutOffset() {
		for (long l : new long[] { -1L, -123456789012L, Long.MIN_VALUE, Long.MAX_VALUE, 0x0102030405060708L }) {
			byte[] t = Converter.longToByteArray(l);
			assertEquals(l, Converter.byteArrayToLong(t));
			byte[] shifted = new byte[3 + Long.BYTES];
			System.arraycopy(t, 0, shifted, 3, Long.BYTES);
			assertEquals(l, Converter.byteArrayToLong(shifted, 3));
		}
		// Longs are laid out big-endian, with the most significant byte first.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, Converter.longToByteArray(0x0102030405060708L));
	}
}
