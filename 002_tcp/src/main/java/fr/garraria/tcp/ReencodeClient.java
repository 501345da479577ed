/*
 * Asks a server to re-encode a UTF-8 file into a named charset. It sends the name as an int length
 * followed by ASCII bytes, waits for a one-byte status where zero means accepted, then streams the
 * file in small random chunks. A daemon thread decodes the replies with the named charset and
 * prints them until end of stream.
 */
package fr.garraria.tcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class ReencodeClient {

	public static void main(String[] args) throws UnknownHostException, IOException {
		final String destinationCharset,file,host;
		final int port;
		try{
			destinationCharset = args[1];
			file = args[0];
			host = args[2];
			port = Integer.parseInt(args[3]);
		} catch(Exception e){
			System.out.println("Usage : file destinationCharset host port");
			return;
		}

		final SocketChannel s = SocketChannel.open(new InetSocketAddress(host,port));
		FileChannel fc = new FileInputStream(new File(file)).getChannel();
		
		ByteBuffer bb = ByteBuffer.allocate(10);
		try {
			byte[] bytes = destinationCharset.getBytes("ASCII");
			bb.putInt(bytes.length);
			bb.flip();
			s.write(bb);
			
			ByteBuffer bb2 = ByteBuffer.wrap(bytes);
			s.write(bb2);
			
			bb.clear();
			// The status comes from a single read into the 10-byte buffer. End of stream or a
			// nonzero first byte counts as a refusal.
			if(s.read(bb)==-1){
				System.out.println("Invalid charset on server!");
				return;
			}
			bb.flip();
			if(bb.get()!=0){
				System.out.println("Invalid charset on server!");
				return;
			}
			bb.clear();
			
			//listener	
			Runnable listener = new Runnable(){
				@Override
				public void run(){
					CharsetDecoder dec = Charset.forName(destinationCharset).newDecoder();
					ByteBuffer bb = ByteBuffer.allocate(1024);
					CharBuffer cb = CharBuffer.allocate(1024);
					try {		
						while(s.read(bb)!=-1){
							bb.flip();
							dec.decode(bb, cb, false);
							bb.compact();
							cb.flip();
							System.out.print(cb.toString());
							cb.clear();
						}
						bb.flip();
						dec.decode(bb, cb, true);
						dec.flush(cb);
						cb.flip();
						System.out.print(cb.toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			};
			Thread listenerThread = new Thread(listener);
			// Marked daemon so the process can exit if main fails; otherwise main waits for it to
			// print the replies up to end of stream.
			listenerThread.setDaemon(true);
			listenerThread.start();
			
			// bb still has the full 10-byte limit set by clear, so the first chunk is up to 10
			// bytes and later ones are 1 to 9.
			while(fc.read(bb) != -1){
				bb.flip();
				s.write(bb);
				Thread.sleep(100);
				bb.clear();
				bb.limit(1+(int)(Math.random()*9));
			}
			fc.close();
			s.shutdownOutput();
			listenerThread.join();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		
	}
}
