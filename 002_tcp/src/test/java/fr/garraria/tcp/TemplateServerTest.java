/*
 * Checks that the template server accepts a connection and closes it: the first read sees end of
 * stream within the 10 s timeout.
 */
package fr.garraria.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;

import org.junit.jupiter.api.Test;

class TemplateServerTest {

	@Test
	void serverAcceptsAConnectionAndClosesIt() throws Exception {
		int port = Programs.freePort();
		TemplateServer.main(new String[] { "" + port, "2" });

		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(10000);
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
