/*
 * Streams a file to a TCP server in small chunks of random size while a second thread reads 4-byte
 * big-endian ints back and prints each one. The main thread writes the file and then shuts down
 * output. The listener stops at end of stream or on a short read and closes the shared socket.
 */
package fr.garraria.tcp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

public class CountClient {
	
	/**
	 * Keeps reading until bb is full or the peer ends the stream. It returns true only if bb was
	 * filled, so a partial int at end of stream yields false.
	 */
	private static boolean readFully(SocketChannel s,ByteBuffer bb) throws IOException{
		while(bb.hasRemaining()){
			if(s.read(bb)==-1)
				break;
		}
		return !bb.hasRemaining();
	}

	public static void main(String[] args) throws UnknownHostException, IOException {
		final String file,host;
		final int port;
		try{
			file = args[0];
			host = args[1];
			port = Integer.parseInt(args[2]);
		} catch(Exception e){
			System.out.println("Usage : file host port");
			return;
		}

		final SocketChannel s = SocketChannel.open(new InetSocketAddress(host,port));
		FileChannel fc = new FileInputStream(new File(file)).getChannel();
		
		//listener
		Runnable listener = new Runnable(){
			@Override
			public void run(){
				ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
				try {
					while(true){
						if(!readFully(s, bb))
							break;
						bb.flip();
						System.out.println(bb.getInt());
						bb.clear();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						s.close();
					} catch (IOException e) {
						
					}
				}
			}
		};
		Thread listenerThread = new Thread(listener);
		listenerThread.start();
		
		ByteBuffer bb = ByteBuffer.allocate(10);
		try {
			// fc.read returns 0 when bb has no room, and -1 only at end of file, so every pass
			// either sends data or ends the loop.
			while(fc.read(bb) != -1){
					bb.flip();
					s.write(bb);
					Thread.sleep(100);
					bb.clear();
					// The next read takes 1 to 9 bytes, because Math.random()*9 lies in [0,9).
					bb.limit(1+(int)(Math.random()*9));
			}
			fc.close();
			s.shutdownOutput();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			fc.close();
		}
		
	}
}
