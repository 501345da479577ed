/*
 * Accepts one client on port 7777 and prints its UTF-8 text, keeping a character split across
 * reads intact by carrying undecoded bytes over to the next read.
 */
package fr.garraria.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class ServerBizarreFixed {

	public static void main(String[] args) throws IOException {
	
		ServerSocketChannel ss = ServerSocketChannel.open();
		ss.bind(new InetSocketAddress(7777));
		SocketChannel s = ss.accept();
		
		Charset utf8 = Charset.forName("UTF-8");
		CharsetDecoder dec = utf8.newDecoder();
		dec.onMalformedInput(CodingErrorAction.REPLACE); //not default : error
		dec.onUnmappableCharacter(CodingErrorAction.REPLACE);
		dec.replaceWith("*");
		ByteBuffer bb = ByteBuffer.allocate(1024);
		CharBuffer bc = CharBuffer.allocate(1024);
		while(s.read(bb) != -1){
			bb.flip();
			// With endOfInput false, a trailing partial sequence stays in bb, and compact moves it
			// to the front so the next read completes it.
			dec.decode(bb, bc, false);
			bb.compact();
			bc.flip();
			System.out.print(bc);
			bc.clear();
		}
		
		// The final decode with endOfInput true turns any leftover incomplete bytes into "*".
		bb.flip();
		dec.decode(bb, bc, true);
		dec.flush(bc);
		bc.flip();
		System.out.print(bc.toString());
		
		s.close();
	}
}
