package jp.galvino.card;

import java.util.Enumeration;

final class ConnectionThread implements Runnable
{
private MainFrame table;

private Thread thread;
private MainFrame game;

/**
 * The worker thread starts inside the constructor.
 */
public ConnectionThread(MainFrame game,MainFrame table,String host)
{
	this.game = game;
	this.table = null;
	this.table = table;
  this.thread = new Thread(this);
  this.thread.start();
}


public final void run()
{
	// A client that hosts nothing marks every seat offline and polls the room list for its old
	// host.
	if( game.hostedGame == null )
	{
		game.pingThread = null;

		game.session.get("sesid");
		String oldHost = (String)(game.session.get("host"));

		Enumeration connenums = table.seats.elements();
		while( connenums.hasMoreElements() )
		{
			Room sd = (Room)connenums.nextElement();
			sd.dirty = false;
		}
		table.repaint();

		game.logLine("接続が切断されました");

		String[] cinf = null;
		int MAX_COUNT = 10;
		// Makes up to 10 tries 2 s apart, about 20 s in all, and stops early if mySeat becomes
		// null.
		for( int i = 1 ; i <= MAX_COUNT ; i++ )
		{
			if( game.mySeat == null )
			{
				table.relay = null;
				return;
			}
			game.logLine("ホストを探しています…(" + i + "/" + MAX_COUNT + "回目)");
			table.roomRows.removeAllElements();
			table.requestRoomList();
			try{ Thread.sleep(2000); }catch(Exception ex){}

			for( int j = 0 ; j < table.roomRows.size() ; j++ )
			{
				cinf = (String [])table.roomRows.elementAt(j);
				// Column 13 of a room row is compared with the host saved in the session.
				if( cinf[13].equals( oldHost ) )
					break;
				else
					cinf = null;
			}

			if(cinf == null)
			{
				continue;
			}
			game.logLine("発見しました。接続の復帰を試みます");
			game.resumeSession(cinf);
			table.relay = null;
			break;
		}
		if(cinf == null)
		{
			game.logLine("接続先が見つかりませんでした。ネットワークの状態を確認して、接続のリセットを試してみて下さい。復帰できない場合は、GMがセッションを終了した可能性があります。");
			table.relay = null;
		}
	}
	else
	{
		rebuildSession();
	}

	// relay ends up null on every path.
	table.relay = null;
}

private void rebuildSession()
{
	game.logLine("接続が切断されました。セッションを再構築しています。");
	if( table.pingThread != null )
	{
		try
		{
			table.pingThread.interrupt();
		}
		catch(Exception ex)
		{}
	}
	// Relies on the ping thread clearing pingThread when it ends; this loop has no other exit.
	while( table.pingThread != null )
	{
		try { Thread.sleep(1000); } catch(Exception ex){}
	}
	table.hostConn = null;
	table.hostedGame.removeAllMembers( false , 1 );

	table.cardView.repaint();
	game.repaint();

	if( table.mainConn != null )
	{
		table.mainConn.close( 0 );
		table.mainConn = null;
	}

	try{ Thread.sleep(5000);}catch(Exception ex2){}

	table.createRoom( "" + game.hostedGame.port , game.hostedGame.topic , game.mySeat.roomName ,
				game.hostedGame.members.size()-1 , game.hostedGame.maxPlayers , 0 , game.hostedGame.requiredToken ,  game.hostedGame.allowJoin );


	// A new ping thread only starts if createRoom set hostConn.
	if(table.hostConn != null )
	{
		table.pingThread = new Thread( table );
		table.pingThread.start();
	}


}

}
