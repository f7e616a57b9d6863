/*
 * Carries UTF-8 text lines over one TCP socket on behalf of a MessageListener. A socket is opened
 * with connect or taken over with attach. start then runs a reader thread that passes each
 * received line to onLine, and close tears everything down and reports onClosed. writeLine
 * silently drops text while running is false, so it only sends after start or run has set the
 * flag.
 */
package jp.galvino.card;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public final class Connection implements Runnable {
	private MessageListener listener;

	private String host;
	private int port;
	private Socket socket;
	private BufferedReader reader;
	private PrintWriter writer;
	public boolean running;
	private Thread thread;
	/**
	 * Read timeout in milliseconds (one hour), applied to each new socket.
	 */
	public static int timeout = 3600000;

	public Connection( final MessageListener listener1 ) {
		host = "localhost";
		port = 30000;
		running = false;
		listener = listener1;
	}

	public final void start() {
		running = true;
		thread = new Thread( this );
		thread.start();
	}

	public final void setTimeout( final int msec ) {
		try {
			socket.setSoTimeout( msec );
		} catch ( final SocketException o ) {
		}
	}

	public final boolean connect( final String server, final int port ) {

		// Ports up to 1024 are refused without an attempt: 1024 fails, while 1025 is tried.
		if ( port <= 1024 ) {
			return false;
		}
		host = server;
		this.port = port;

		try {
			final InetAddress address = InetAddress.getByName( host );
			socket = new Socket( address, this.port );
			setTimeout( timeout );
			// readerとwriterに対してエンコーディングUTF8を指定
			reader = new BufferedReader( new InputStreamReader( socket.getInputStream(), "UTF8" ) );
			writer = new PrintWriter( new BufferedWriter( new OutputStreamWriter(
					socket.getOutputStream(), "UTF8" ) ) );
		} catch ( final Exception ioexception ) {
			running = false;

			return false;
		}

		try {
			socket.setSoTimeout( timeout );
		} catch ( final SocketException o ) {
			o.printStackTrace();
		}

		return true;
	}

	// サーバ
	public final boolean attach( final Socket socket1 ) {
		socket = socket1;
		host = socket.getInetAddress().toString();
		port = socket.getPort();
		setTimeout( timeout );

		try {
			reader = new BufferedReader( new InputStreamReader( socket.getInputStream(), "UTF8" ) );
			writer = new PrintWriter( new BufferedWriter( new OutputStreamWriter(
					socket.getOutputStream(), "UTF8" ) ) );
		} catch ( final Exception ioexception ) {
			running = false;

			return false;
		}

		try {
			socket.setSoTimeout( timeout );
		} catch ( final SocketException o ) {
			o.printStackTrace();
		}

		return true;
	}

	public final void close( final int error ) {
		// Cleared before closing so that the reader thread, whose handlers check running, does not
		// call close a second time when its blocked read fails.
		running = false;

		try {
			socket.close();
			thread.interrupt();
		} catch ( final Exception _ex ) {
		}

		try {
			reader.close();
			writer.close();
		} catch ( final Exception _ex ) {
		}

		listener.onClosed( this, error );
	}

	@Override
	public final void run() {
		running = true;

		// A read timeout throws SocketTimeoutException, which is not a SocketException, so it
		// falls to the general catch and the loop simply reads again while the socket stays open.
		while ( running ) {
			try {
				String text;
				if ( ( text = reader.readLine() ) != null ) {
					listener.onLine( text, this );
				} else {
					// 相手側から切断された
					if ( running ) {
						// A null line means the peer closed its side; error 0 marks that case, and
						// error 1 marks a socket failure.
						close( 0 );
					}
					return;
				}
			} catch ( final SocketException socketexception ) {
				if ( running ) {
					close( 1 );
				}

				return;
			} catch ( final Exception _ex ) {
				// Only close closes the socket, and it has reported the closure: a closed socket is
				// never read again, so the loop ends instead of spinning.
				if ( socket.isClosed() ) {
					running = false;
					return;
				}
			}
		}
	}

	// 外部からのTCPデータ送信
	final void sendLine( final String text ) {
		writeLine( text );
	}

	final void writeLine( final String text ) {

		if ( !running ) {
			return;
		}
		if ( socket == null || reader == null || writer == null ) {
			return;
		}
		try {
			writer.println( text );
			// The writer is buffered, so without the flush the line could sit in memory instead of
			// reaching the peer.
			writer.flush();
		} catch ( final Exception exception ) {
			exception.printStackTrace();
			return;
		}
	}
}
