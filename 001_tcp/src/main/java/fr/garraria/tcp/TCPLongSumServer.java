/*
 * Serves clients that stream big-endian longs. A fixed pool of threads takes turns accepting
 * connections on one shared ServerSocket. Each thread then sums the longs on its connection until
 * the client half-closes, answers with the eight-byte sum and closes the connection. Pool size and
 * port come from two positional arguments parsed by parseArgs. A connection that ends partway
 * through a long gets no reply.
 */
package fr.garraria.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class TCPLongSumServer {

	// in millisecond
	private static final int TIMEOUT = 100000;

	private final ServerSocket serverSocket;
	private final int nbThreads;
	private final int port;

	public TCPLongSumServer(Map<String, String> options) throws IOException {
		nbThreads = Integer.parseInt(options.get("0"));
		port = Integer.parseInt(options.get("1"));
		this.serverSocket = new ServerSocket(port);
	}

	public void launch() throws IOException {
		// Each thread serves one client at a time, so nbThreads bounds how many clients are served
		// concurrently.
		for (int i = 0; i < nbThreads; ++i) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (;;) {
						Socket socket = null;
						InputStream in = null;
						OutputStream out = null;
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
								long sum = 0;
								in = socket.getInputStream();
								out = socket.getOutputStream();
								byte[] buf = new byte[Long.BYTES];
								int off = 0;
								int lu = 0;
								// Reads append at off until eight bytes are buffered, then the
								// long is added and off resets. Asking for only Long.BYTES - off
								// bytes keeps any single read from spanning two longs.
								while ((lu = in.read(buf, off, Long.BYTES - off)) != -1) {
									off += lu;
									if (off == Long.BYTES) {
										sum += Converter.byteArrayToLong(buf);
										off = 0;
									}
								}
								if (off == 0) { // no incomplete long received
									byte[] resp = Converter.longToByteArray(sum);
									// The reply is split five/three with a pause, like the
									// client's requests.
									out.write(resp, 0, 5);
									Thread.sleep(1000L);
									out.write(resp, 5, 3);
									out.flush();
								}
							} catch (IOException ioe) {
								ioe.printStackTrace(System.err);
							} catch (InterruptedException e) {
								// ignore
							}
						} finally {
							System.err.println("OK, I try to close the socket with "
									+ socket.getRemoteSocketAddress());
							try {
								in.close();
								out.close();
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
		System.out.println("java -jar TCPLongSumServer <nbThreads> <serverPort>");
		System.out.println("\t where <nbThreads> is the maximum number of client being served simultaneously");
		System.out.println("\t where <serverPort> is the listenig port of the server");
	}

	/**
	 * Options listed in descOptions are stored under their own name, with the next argument as
	 * value when mapped to true, otherwise an empty value. Other arguments go under keys "0", "1",
	 * and so on. Returns the positional count, or -1 when a value-taking option comes last.
	 */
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
		Map<String, String> options = new HashMap<String, String>();
		// No options are described, so every argument counts as positional.
		int numArgs = parseArgs(args, options, descOptions);

		if (numArgs != 2) {
			usage();
			return; // direct exit
		}

		TCPLongSumServer server;
		try {
			server = new TCPLongSumServer(options);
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
