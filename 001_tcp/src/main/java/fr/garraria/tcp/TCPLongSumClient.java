/*
 * Reads longs from standard input and sends each to the server as eight big-endian bytes. It then
 * half-closes the socket and prints the eight-byte sum the server sends back.
 */
package fr.garraria.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Scanner;

public class TCPLongSumClient {
	public static void main(String args[]) throws UnknownHostException, IOException, InterruptedException {
		// read command line argument
		String host;
		int port;
		try {
			host = args[0];
			port = Integer.parseInt(args[1]);
		} catch (Exception e) {
			System.out.println("Usage : host port");
			return;
		}

		// create socket
		Socket s = new Socket(host, port);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();

		// get sequence of longs to send
		Scanner sc = new Scanner(System.in);
		while (sc.hasNextLong()) {
			long l = sc.nextLong();
			// Each long goes out as five bytes, then three bytes a second later, so the server can
			// receive it in pieces.
			out.write(Converter.longToByteArray(l), 0, 5);
			Thread.sleep(1000L);
			out.write(Converter.longToByteArray(l), 5, 3);
		}
		// Half-closing signals end of input, so the server's read loop returns -1 and the server
		// replies.
		s.shutdownOutput();

		// wait for server answer and print it
		byte[] buf = new byte[Long.BYTES];
		int off = 0;
		int lu = 0;
		while ((off < Long.BYTES) && ((lu = in.read(buf, off, Long.BYTES - off)) != -1)) {
			off += lu;
		}
		if (off == Long.BYTES) {
			System.out.println("Received " + Converter.byteArrayToLong(buf));
		} else {
			System.out.println("Server answer was incomplete.");
		}
		sc.close();
	}
}
