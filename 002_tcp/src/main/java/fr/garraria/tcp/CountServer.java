/*
 * Runs a fixed pool of threads that take turns accepting clients on one bound channel. Each thread
 * decodes its client's UTF-8 stream and, for every newline, sends back a 4-byte int: the number of
 * chars since the previous newline. Buffers and the counter belong to one thread and are reused
 * across connections, so each thread handles one connection at a time.
 */
package fr.garraria.tcp;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class CountServer {
	
	private final int maxThreads;
	private final ServerSocketChannel ss;
	private final Charset utf8 = Charset.forName("UTF-8");
	
	public CountServer(int listeningPort,int maxThreads) throws IOException {
		this.maxThreads = maxThreads;
		ss = ServerSocketChannel.open();
		ss.bind(new InetSocketAddress(listeningPort));
	}
	
	private static void usage(){
		System.out.println("Usage : listeningPort nbThreads");
	} 
	
	public static void main(String[] args) throws NumberFormatException, IOException {
		if(args.length != 2){
			usage();
			return;
		}
		
		CountServer server = new CountServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		server.launch();
	}
	
	public void launch(){
		System.out.println("Starting TCPLsServer");
		for(int i=0;i < maxThreads;++i){
			new Thread(new Runnable(){
				SocketChannel s;
				int offset;
				final ByteBuffer sendbb = ByteBuffer.allocateDirect(Integer.BYTES); 
				final ByteBuffer bb = ByteBuffer.allocateDirect(1024);
				final CharBuffer cb = CharBuffer.allocate(1024);
				
				private void send(int l) throws IOException{
					sendbb.clear();
					sendbb.putInt(l);
					sendbb.flip();
					s.write(sendbb);
				}
				
				// offset carries over between calls, so a line split across reads is counted
				// whole: "ab" then "c" plus a newline sends 3. Chars after the last newline are
				// never sent.
				private void treat(CharBuffer cb) throws IOException{
					while(cb.hasRemaining()){
						if(cb.get()=='\n'){
							send(offset);
							offset=0;
						} else
							++offset;
					}
				}
				
				private void process() throws IOException{
					// buffers and counter are reused from the previous connection
					bb.clear();
					cb.clear();
					offset=0;
					// Malformed bytes are dropped rather than raising an error. With endOfInput
					// false, an incomplete trailing sequence stays in bb, and compact keeps it for
					// the next read.
					CharsetDecoder dec = utf8.newDecoder();
					dec.onMalformedInput(CodingErrorAction.IGNORE);
					while(s.read(bb)!=-1){
						bb.flip();
						dec.decode(bb, cb, false);
						bb.compact();
						cb.flip();
						
						treat(cb);
						
						cb.clear();
					}
					// At end of stream, a last pass with endOfInput true and a flush handles any
					// bytes still held.
					bb.flip();
					dec.decode(bb, cb, true);
					dec.flush(cb);
					cb.flip();
					treat(cb);
				}
				
				private void silentlyClose(Closeable s){
					try {
						if(s!=null)
							s.close();
					} catch (IOException e) {}
				}
				
				@Override
				public void run(){
					while(!Thread.currentThread().isInterrupted()){	
						try {
							// The lock makes threads enter accept one at a time, and each accepted
							// channel goes to exactly one thread.
							synchronized(ss){
								s = ss.accept();
							}
						} catch (IOException e){
							silentlyClose(ss);
							return;
						}
						
						try{
							process();
						} catch(Exception e){
							
						} finally {
							silentlyClose(s);
						}
					}
				}
			}).start();
		}
	}
}
