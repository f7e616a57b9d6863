package jp.galvino.card;

import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * A single session is one of three kinds. It has a socket, or it is relayed through
 * lobby.upstream, or it is the host delivering straight to the MainFrame.
 */
public final class ClientSession implements MessageListener {
	public InetAddress address;
	public String name;
	Connection connection;
	private RoomServer lobby;

	// ホスト用
	private MainFrame host;
	private int port;
	boolean connected;

	private boolean relayed;

	private String roomName;

	public ClientSession( final RoomServer lobby1, final Socket socket ) {
		connected = false;
		name = null;
		address = null;
		port = -1;
		lobby = null;
		host = null;
		// 通常接続
		lobby = lobby1;
		address = socket.getInetAddress();
		port = socket.getPort();
		name = "client_" + address + "_" + port;
		relayed = false;
		roomName = "defaultROOM";
		connection = new Connection( this );
		// The reader thread is not started here. Until connection.start() runs, writeLine drops
		// every line.
		connected = connection.attach( socket );
		System.currentTimeMillis();
	}

	/**
	 * A relayed session never gets a Connection. send must take the relay branch for it.
	 */
	public ClientSession( final RoomServer lobby1, final String roomName1, final String name ) {
		connected = false;
		// 中継接続
		// 実接続がなく、上流を通じて下流への通達
		this.name = null;
		address = null;
		port = -1;
		lobby = null;
		host = null;
		lobby = lobby1;
		address = null;
		this.name = name;
		relayed = true;
		roomName = "defaultROOM";
		roomName = roomName1;
		connected = true;
		System.currentTimeMillis();
	}

	// ホスト用
	public ClientSession( final RoomServer lobby1, final MainFrame host1 ) {
		connected = false;
		name = null;
		address = null;
		port = -1;
		lobby = null;
		host = null;
		lobby = lobby1;
		host = host1;
		address = null;
		relayed = false;
		roomName = "defaultROOM";
		name = "hostclient";
		connected = true;
		System.currentTimeMillis();
	}

	/**
	 * The code travels as a log line of type "err", for example "time<TAB>server<TAB>err<TAB>400".
	 */
	final void sendError( final String code ) {
		send( ChatUtil2.formatLogLine( code, "err" ) );
	}

	/**
	 * The host takes priority over the socket, and the socket over the relay. Relayed lines become
	 * "roomName#hostclient#name#gen#text".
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
				lobby.upstream.writeLine( ChatUtil2.joinFields( text, roomName,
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
		final String con = stringtokenizer.nextToken();

		Item item = null;
		item = new Item();
		if ( type.equals( "msg" ) ) {
			item.quantity = 0;
		} else if ( type.equals( "cmd" ) ) {
			item.quantity = 1;
		} else if ( type.equals( "note" ) ) {
			item.quantity = 2;
		} else {
			sendError( "400" );
			return;
		}

		// コマンド
		if ( ChatUtil.isNullOrEmpty( con ) == true ) {
			// 要求なし
			sendError( "400" );
			return;
		}

		// コマンド
		item.url = con;

		lobby.handleMessage( this, item );
	}

	@Override
	public final void onClosed( final Connection conn, final int error ) {
		lobby.disconnectSession( this );
	}
}
