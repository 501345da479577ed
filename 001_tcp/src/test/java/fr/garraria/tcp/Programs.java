package fr.garraria.tcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the module as a user would: its main in a JVM of its own, on the built classes,
 * with UTF-8 as the console charset.
 */
public final class Programs {

	private Programs() {
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static Process start(Class<?> program, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
				"-cp", "target/classes", program.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** Writes stdin to the program, waits at most 30 s for it to end, and returns what it printed. */
	public static String output(Process p, String stdin) throws IOException, InterruptedException {
		try (OutputStream in = p.getOutputStream()) {
			in.write(stdin.getBytes(UTF_8));
		}
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("program did not end in time");
		}
		return new String(p.getInputStream().readAllBytes(), UTF_8);
	}

	public static String run(Class<?> program, String stdin, String... args)
			throws IOException, InterruptedException {
		return output(start(program, args), stdin);
	}
}
