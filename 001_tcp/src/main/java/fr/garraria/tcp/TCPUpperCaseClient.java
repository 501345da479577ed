/*
 * Interactive line client: one thread sends standard-input lines to the server in the given
 * charset, while another prints every line the server returns. The writer stops after a line
 * ending with a period, or at end of input. It then half-closes the socket so the server sees end
 * of stream. The listener runs until the server closes its side.
 */
package fr.garraria.tcp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Scanner;

public class TCPUpperCaseClient {
	public static void main(String args[]) throws UnknownHostException, IOException {
		// read command line argument
		String host;
		int port;
		Charset charset;
		try {
			host = args[0];
			port = Integer.parseInt(args[1]);
			charset = Charset.forName(args[2]);
		} catch (Exception e) {
			System.out.println("Usage : host port charset");
			return;
		}

		// create socket
		Socket s = new Socket(host, port);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), charset));
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), charset));

		// whenever the listener runs stops, we stop the writer. (because we are
		// not able to close the socket once its OutputStream has been "closed"
		// (cf TCPLongSumClient.java) )
		Runnable writer = new Runnable() {
			@Override
			public void run() {
				Scanner sc = new Scanner(System.in);
				while (sc.hasNextLine()) {
					try {
						String st = sc.nextLine();
						out.write(st);
						out.newLine();
						out.flush();
						if (st.endsWith(".")) {
							break;
						}
					} catch (IOException e) {
						// On a write failure the whole socket is closed, which also ends the
						// listener's blocking read with an exception.
						try {
							s.close();
						} catch (IOException e1) {
							// ignore
						}
						sc.close();
						return;
					}
				}
				try {
					sc.close();
					s.shutdownOutput();
				} catch (IOException e) {
					// ignore
				}
			}
		};

		Runnable listener = new Runnable() {
			@Override
			public void run() {
				try {
					String st;
					while ((st = in.readLine()) != null) {
						System.out.println(st);
					}
				} catch (IOException e) {
					// ignore
				}
				System.out.println("Connection closed on server side.");
			}
		};

		Thread listenerThread = new Thread(listener);
		Thread writerThread = new Thread(writer);
		// As a daemon, the writer blocked on standard input does not keep the JVM alive once the
		// listener has finished.
		writerThread.setDaemon(true);
		writerThread.start();
		listenerThread.start();
	}
}
