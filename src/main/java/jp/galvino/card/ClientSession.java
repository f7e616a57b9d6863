package jp.galvino.card;

import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * A single session is one of three kinds. It has a socket, or it is relayed through
 * server.upstream, or it is the host delivering straight to the MainFrame.
 */
public final class ClientSession implements MessageListener {
	public InetAddress address;
	public String name;
	Connection connection;
	private RoomServer server;

	// ホスト用
	private MainFrame host;
	private int port;
	boolean connected;

	private boolean relayed;

	private String roomId;

	public ClientSession( final RoomServer server1, final Socket socket ) {
		// 通常接続
		server = server1;
		address = socket.getInetAddress();
		port = socket.getPort();
		name = "client_" + address + "_" + port;
		relayed = false;
		roomId = "defaultROOM";
		connection = new Connection( this );
		// The reader thread is not started here. Until connection.start() runs, writeLine drops
		// every line.
		connected = connection.attach( socket );
	}

	/**
	 * A relayed session never gets a Connection. send must take the relay branch for it.
	 */
	public ClientSession( final RoomServer server1, final String roomId1, final String name ) {
		// 中継接続
		// 実接続がなく、上流を通じて下流への通達
		port = -1;
		server = server1;
		this.name = name;
		relayed = true;
		roomId = roomId1;
		connected = true;
	}

	// ホスト用
	public ClientSession( final RoomServer server1, final MainFrame host1 ) {
		port = -1;
		server = server1;
		host = host1;
		relayed = false;
		roomId = "defaultROOM";
		name = "hostclient";
		connected = true;
	}

	/**
	 * The code travels as a log line of type "err", for example "time<TAB>server<TAB>err<TAB>400".
	 */
	final void sendError( final String code ) {
		send( ChatUtil2.formatLogLine( code, "err" ) );
	}

	/**
	 * The host takes priority over the socket, and the socket over the relay. Relayed lines become
	 * "roomId#hostclient#name#gen#text".
	 */
	final void send( final String text ) {
		final String type = "gen";
		if ( host != null ) {
			// ホストへ直接送信
			host.onLine( text, null );
		} else {
			if ( !relayed ) {
				connection.writeLine( text );
			} else {
				// 中継のパッケージ送信
				server.upstream.writeLine( ChatUtil2.joinFields( text, roomId,
						"hostclient", name, type ) );
			}
		}
	}

	@Override
	public final void onLine( final String text, final Connection conn ) {
		final StringTokenizer stringtokenizer = new StringTokenizer( text, "\t" );
		if ( stringtokenizer.countTokens() < 2 ) {
			sendError( "400" );
			return;
		}
		final String type = stringtokenizer.nextToken();
		final String body = stringtokenizer.nextToken();

		Item item = new Item();
		if ( type.equals( "msg" ) ) {
			item.type = 0;
		} else if ( type.equals( "cmd" ) ) {
			item.type = 1;
		} else if ( type.equals( "note" ) ) {
			item.type = 2;
		} else {
			sendError( "400" );
			return;
		}

		// コマンド
		if ( ChatUtil.isNullOrEmpty( body ) == true ) {
			// 要求なし
			sendError( "400" );
			return;
		}

		// コマンド
		item.text = body;

		server.handleMessage( this, item );
	}

	@Override
	public final void onClosed( final Connection conn, final int error ) {
		server.disconnectSession( this );
	}
}
