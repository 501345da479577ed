/*
 * Line-based server that sends each received line back in upper case, decoding and encoding with a
 * charset given on the command line. As in the long-sum server, a fixed pool of threads takes
 * turns accepting on a shared ServerSocket. Each thread serves one connection until the client
 * ends its stream, then closes it. The optional -slow flag delays each reply by three seconds.
 */
package fr.garraria.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class TCPUpperCaseServer {

	// in millisecond
	private static final int TIMEOUT = 100000;

	private final ServerSocket serverSocket;
	private final Charset charset;

	private final int nbThreads;
	private final boolean slow;
	private final int port;

	public TCPUpperCaseServer(Map<String, String> options) throws IOException {
		// Positional keys are "0" for thread count, "1" for port and "2" for charset name. An
		// unknown charset or a bad number throws, and main then prints usage.
		this.charset = Charset.forName(options.get("2"));
		nbThreads = Integer.parseInt(options.get("0"));
		port = Integer.parseInt(options.get("1"));
		// -slow takes no value, so its presence alone turns it on.
		slow = options.containsKey("-slow");
		this.serverSocket = new ServerSocket(port);
	}

	public void launch() throws IOException {
		for (int i = 0; i < nbThreads; ++i) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (;;) {
						Socket socket = null;
						synchronized (serverSocket) { // one thread at a time
														// listen to incoming
														// connections
							try {
								socket = serverSocket.accept();
							} catch (IOException e) {
								e.printStackTrace(System.err);
								return;
							}
						}
						try {
							try {
								socket.setSoTimeout(TIMEOUT);
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(socket.getInputStream(), charset));
								BufferedWriter writer = new BufferedWriter(
										new OutputStreamWriter(socket.getOutputStream(), charset));

								String line = null;
								// readLine strips the line terminator, so newLine adds the
								// platform separator back. flush pushes each reply out at once
								// instead of waiting for the buffer to fill.
								while ((line = reader.readLine()) != null) {
									if (slow) {
										System.out.println("Waiting !");
										try {
											Thread.sleep(3000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									System.out.println(socket.getRemoteSocketAddress() + " send: " + line);
									// toUpperCase uses the default locale.
									String upperCaseLine = line.toUpperCase();
									writer.write(upperCaseLine);
									writer.newLine();
									writer.flush();
								}

							} catch (IOException ioe) {
								ioe.printStackTrace(System.err);
							}
						} finally {
							// Closing in finally frees the socket even after a timeout or read
							// error, before the thread loops back to accept.
							System.err.println("OK, I try to close the socket with "
									+ socket.getRemoteSocketAddress());
							try {
								socket.close();
							} catch (IOException e) {
								// ignore
							}
						}
					}
				}
			}).start();
		}
	}

	public static void usage() {
		System.out.println("java -jar TCPUpperCaseServer [options] <nbThreads> <serverPort> <charsetName>");
		System.out.println("\t where <nbThreads> is the maximum number of client being served simultaneously");
		System.out.println("\t where <serverPort> is the listenig port of the server");
		System.out.println("\t where <charsetName> is the charset used for encoding characters");
		System.out.println("\t options:");
		System.out.println("\t -slow slows down the output of the server");
	}

	public static int parseArgs(String[] args, Map<String, String> options, Map<String, Boolean> descOptions) {
		int num = 0;
		int c = 0;
		while (c < args.length) {
			if (descOptions.containsKey(args[c])) {
				if (descOptions.get(args[c]).booleanValue()) {
					if (c + 1 < args.length) {
						options.put(args[c], args[c + 1]);
						c += 2;
					} else {
						return -1;
					}
				} else {
					options.put(args[c], "");
					c += 1;
				}
			} else {
				options.put("" + num, args[c]);
				num++;
				c += 1;
			}
		}
		return num;
	}

	public static void main(String args[]) throws IOException {
		// read command line argument
		Map<String, Boolean> descOptions = new HashMap<String, Boolean>();
		// Registered with false so parseArgs stores -slow with an empty value and does not consume
		// the next argument.
		descOptions.put("-slow", new Boolean(false));

		Map<String, String> options = new HashMap<String, String>();
		int numArgs = parseArgs(args, options, descOptions);

		// Exactly three positional arguments are required and options do not count, so "-slow 4
		// 7777 UTF-8" passes with 3.
		if (numArgs != 3) {
			usage();
			return; // direct exit
		}

		TCPUpperCaseServer server;
		try {
			server = new TCPUpperCaseServer(options);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			usage();
			return;
		}
		server.launch();
	}
}
