/*
 * Serves re-encoding requests with five threads sharing one listening channel. Each thread reads a
 * 4-byte name length and an ASCII charset name. If the name is too long or unsupported, it replies
 * with byte 1 and closes; otherwise it replies 0. It then converts the client's UTF-8 stream to
 * that charset and writes it back until the client half-closes. All per-connection state is local
 * to process.
 */
package fr.garraria.tcp;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public class ReencodeServer {
	
	private final int maxThreads;
	private final ServerSocketChannel ss;
	private final Charset UTF8Charset = Charset.forName("UTF-8");
	private static final int MAX_CHARSET_NAME_LENGTH = maxCharsetNameLength();
	
	/**
	 * Finds the longest canonical name or alias among the JVM's charsets, computed once at class
	 * load. It bounds the announced length before any buffer is allocated.
	 */
	private static int maxCharsetNameLength(){
		int max = 0;
		for(Charset c : Charset.availableCharsets().values()){
			max = Math.max(max, c.name().length());
			for(String alias : c.aliases())
				max = Math.max(max, alias.length());
		}
		return max;
	}
	
	public ReencodeServer(int listeningPort,int maxThreads) throws IOException {
		this.maxThreads = maxThreads;
		ss = ServerSocketChannel.open();
		ss.bind(new InetSocketAddress(listeningPort));
	}
	
	private static void usage(){
		System.out.println("listeningPort");
	} 
	
	public static void main(String[] args) throws NumberFormatException, IOException {
		if(args.length != 1){
			usage();
			return;
		}
		
		ReencodeServer server = new ReencodeServer(Integer.parseInt(args[0]), 5);
		server.launch();
	}
	
	public void launch(){
		System.out.println("Starting TCPLsServer");
		for(int i=0;i < maxThreads;++i){
			new Thread(new Runnable(){	
				@Override
				public void run(){
					while(!Thread.currentThread().isInterrupted()){	
						SocketChannel s;
						try {
							synchronized(ss){
								s = ss.accept();
							}
						} catch (IOException e){
							silentlyClose(ss);
							return;
						}
						
						try{
							process(s);
						} catch(Exception e){
							
						} finally {
							silentlyClose(s);
						}
					}
				}
			}).start();
		}
	}
	
	private boolean readFully(SocketChannel s,ByteBuffer bb) throws IOException{
		while(bb.hasRemaining()){
			if(s.read(bb)==-1)
				break;
		}
		return !bb.hasRemaining();
	}
	
	private void process(SocketChannel s) throws IOException{
		ByteBuffer bb = ByteBuffer.allocate(Integer.BYTES);
		// A header cut short by end of stream, or a negative length, ends the connection with no
		// reply.
		if(!readFully(s, bb))
			return;
		bb.flip();
		
		int length = bb.getInt();
		if(length < 0)
			return;
		if(length > MAX_CHARSET_NAME_LENGTH){
			bb.clear();
			bb.put((byte) 1);
			bb.flip();
			s.write(bb);
			s.close();
			return;
		}
		byte[]buff = new byte[length];
		ByteBuffer bb2 = ByteBuffer.wrap(buff);
		if(!readFully(s, bb2))
			return;
		String name = new String(buff, 0, buff.length, "ASCII"); 
		System.out.println(name);
		
		Charset target;
		try{
			target = Charset.forName(name);
		} catch(UnsupportedCharsetException | IllegalCharsetNameException e){
			bb.clear();
			bb.put((byte) 1);
			bb.flip();
			s.write(bb);
			s.close();
			return;
		}
		
		bb.clear();
		bb.put((byte) 0);
		bb.flip();
		s.write(bb);
		s.socket().getOutputStream().flush();
		
		int MAXSIZE = 1024;
		CharsetDecoder fromcs = UTF8Charset.newDecoder();
		// Malformed input is replaced instead of stalling the decoder with its bytes left in bbin.
		fromcs.onMalformedInput(CodingErrorAction.REPLACE);
		CharsetEncoder tocs = target.newEncoder();
		// Chars the target cannot map are dropped instead of failing the encode.
		tocs.onUnmappableCharacter(CodingErrorAction.IGNORE);
		// Buffers are sized so a full bbin decodes into cb and all of cb encodes into bbout. The
		// UTF-8 decoder gives 1 char per byte, so cb holds 1024 chars and bbout 1024 times the
		// target's maxBytesPerChar.
		CharBuffer cb = CharBuffer.allocate((int) Math.ceil(MAXSIZE*fromcs.maxCharsPerByte()));
		ByteBuffer bbin = ByteBuffer.allocate(MAXSIZE);
		ByteBuffer bbout = ByteBuffer.allocate((int) Math.ceil(cb.capacity()*tocs.maxBytesPerChar()));
		while(s.read(bbin)!=-1){
			bbin.flip();
			// Undecoded tail bytes stay in bbin, and unencoded chars stay in cb, through compact,
			// so a character split across reads is completed on the next pass.
			fromcs.decode(bbin, cb, false);
			bbin.compact();
			cb.flip();
			
			tocs.encode(cb, bbout, false);
			cb.compact();
			bbout.flip();
			s.write(bbout);
			bbout.clear();
		} 
		// Final passes with endOfInput true, plus both flushes, emit anything still held. Output
		// is then half-closed so the client sees end of stream.
		bbin.flip();
		fromcs.decode(bbin, cb, true);
		fromcs.flush(cb);
		cb.flip();
		tocs.encode(cb, bbout, true);
		tocs.flush(bbout);
		bbout.flip();
		s.write(bbout);
		s.shutdownOutput();
	}
	
	/**
	 * Writes a UTF-8 name prefixed by its 4-byte length; readName reads the same layout back.
	 */
	private void writeName(String name,DataOutputStream out) throws IOException{
		byte[] buf = name.getBytes(UTF8Charset);
		out.writeInt(buf.length);
		out.write(buf);
	}
	
	private String readName(DataInputStream in) throws IOException{
		int l = in.readInt();
		byte[] buf = new byte[l];
		in.readFully(buf);
		return new String(buf, 0,l, UTF8Charset);
	}
	
	private void silentlyClose(Closeable s){
		try {
			if(s!=null)
				s.close();
		} catch (IOException e) {}
	}
}
