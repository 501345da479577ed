/*
 * Connects to local port 7777 and sends a UTF-8 string in two writes 100 ms apart, splitting the
 * bytes so the first write ends inside a multi-byte character.
 */
package fr.garraria.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public class ClientBizarre {

	/**
	 * Splits the write in the middle of a char
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		
		SocketChannel s = SocketChannel.open(new InetSocketAddress("localhost",7777));
		
		Charset utf8 = Charset.forName("UTF-8");

		ByteBuffer bb = utf8.encode("abc\u20ACdef\u20AC");
		// The first write sends "abc" plus the first two of the three bytes of the next character,
		// and the second sends bytes 5 through 11.
		bb.limit(5);
		s.write(bb);
		
		Thread.sleep(100);
		bb.limit(12);
		s.write(bb);
		
		s.close();
	}
}
