/*
 * Stand-in for the echo server that EchoClient talks to, which is not part of this project:
 * plain java.net sockets on loopback, one thread per connection, writing back every byte it reads.
 * Start: java -cp target/classes [-Dport=12345] com.qq.navi.file.test.EchoServer
 */
package com.qq.navi.file.test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer {

	public static void main(String[] args) throws Throwable {
		ServerSocket server = listen(Integer.parseInt(System.getProperty("port", "12345")));
		System.out.println("EchoServer listening on " + server.getLocalSocketAddress());
	}

	/**
	 * Binds on loopback (port 0 takes a free one) and accepts on a thread of its own.
	 */
	public static ServerSocket listen(int port) throws Throwable {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread("EchoServer-Acceptor") {
			public void run() {
				try {
					while (true) {
						echo(server.accept());
					}
				} catch (Throwable t) {
					System.err.println("EchoServer stopped: " + t);
				}
			}
		}.start();
		return server;
	}

	private static void echo(final Socket socket) {
		new Thread("EchoServer-" + socket.getRemoteSocketAddress()) {
			public void run() {
				try {
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) >= 0;) {
						out.write(buf, 0, n);
						out.flush();
					}
					socket.close();
				} catch (Throwable t) {
					System.err.println("EchoServer connection error: " + t);
				}
			}
		}.start();
	}
}
