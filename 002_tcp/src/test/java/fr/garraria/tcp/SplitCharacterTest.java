package fr.garraria.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

/** Each server binds port 7777 until its JVM ends, so each runs in a JVM of its own, one after the other. */
class SplitCharacterTest {

	private static String printedBy(Class<?> server) throws Exception {
		Process p = Programs.start(server);
		for (int tries = 0;; tries++) {
			try {
				ClientBizarre.main(new String[0]);
				break;
			} catch (ConnectException notListeningYet) {
				if (tries == 100)
					throw notListeningYet;
				Thread.sleep(100);
			}
		}
		return Programs.output(p, "");
	}

	@Test
	void serverDecodingEachReadAlonePrintsReplacementMarks() throws Exception {
		assertEquals("abc**def€", printedBy(ServerBizarre.class));
	}

	@Test
	void fixedServerPrintsTheSplitCharacterWhole() throws Exception {
		assertEquals("abc€def€", printedBy(ServerBizarreFixed.class));
	}
}
