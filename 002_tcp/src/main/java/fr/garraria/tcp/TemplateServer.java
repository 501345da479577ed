/*
 * Skeleton of a pooled blocking server. maxThreads threads loop, each holding the shared listening
 * channel's monitor to accept one client, then running process on it and closing it whatever
 * happens. process is empty, so each accepted connection is closed at once.
 */
package fr.garraria.tcp;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class TemplateServer {
	
	private final int maxThreads;
	private final ServerSocketChannel ss;
	
	public TemplateServer(int listeningPort,int maxThreads) throws IOException {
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
		
		TemplateServer server = new TemplateServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		server.launch();
	}
	
	public void launch(){
		System.out.println("Starting TCPLsServer");
		for(int i=0;i < maxThreads;++i){
			new Thread(new Runnable(){
				SocketChannel s;
				
				private void process() throws IOException{
					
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
						// An accept failure closes the listening channel for every thread and ends
						// this one, while errors in process end only that connection.
						try {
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
