/*
 * Restores play after a lost connection, on its own thread started by the constructor. A client
 * marks every seat offline and polls the room list up to ten times, two seconds apart, resuming
 * with the first row whose column 13 equals the host saved in the session. A host instead stops
 * the ping thread and recreates its room. Either path leaves frame.reconnector null.
 */
package jp.galvino.card;

import java.util.Enumeration;

final class ConnectionThread implements Runnable
{
private Thread thread;
private MainFrame frame;

public ConnectionThread(MainFrame frame)
{
	this.frame = frame;
  this.thread = new Thread(this);
  this.thread.start();
}


public final void run()
{
	if( frame.hostedGame == null )
	{
		frame.pingThread = null;

		// Saved before polling; a null host matches no row, so every try fails.
		String oldHost = (String) frame.session.get("host");

		Enumeration seatList = frame.seats.elements();
		while( seatList.hasMoreElements() )
		{
			Room seat = (Room)seatList.nextElement();
			seat.online = false;
		}
		frame.repaint();

		frame.logLine("接続が切断されました");

		String[] row = null;
		int MAX_COUNT = 10;
		for( int i = 1 ; i <= MAX_COUNT ; i++ )
		{
			// Stops without resuming once the frame has no own seat.
			if( frame.mySeat == null )
			{
				frame.reconnector = null;
				return;
			}
			frame.logLine("ホストを探しています…(" + i + "/" + MAX_COUNT + "回目)");
			frame.roomRows.removeAllElements();
			frame.requestRoomList();
			// The list is requested, then read after a fixed 2 s wait.
			try{ Thread.sleep(2000); }catch(Exception ex){}

			for( int j = 0 ; j < frame.roomRows.size() ; j++ )
			{
				row = (String [])frame.roomRows.elementAt(j);
				if( row[13].equals( oldHost ) )
					break;
				else
					row = null;
			}

			if(row == null)
			{
				continue;
			}
			frame.logLine("発見しました。接続の復帰を試みます");
			frame.resumeSession(row);
			frame.reconnector = null;
			break;
		}
		if(row == null)
		{
			frame.logLine("接続先が見つかりませんでした。ネットワークの状態を確認して、接続のリセットを試してみて下さい。復帰できない場合は、GMがセッションを終了した可能性があります。");
			frame.reconnector = null;
		}
	}
	else
	{
		rebuildSession();
	}

	// reconnector ends up null on every path.
	frame.reconnector = null;
}

private void rebuildSession()
{
	frame.logLine("接続が切断されました。セッションを再構築しています。");
	if( frame.pingThread != null )
	{
		try
		{
			frame.pingThread.interrupt();
		}
		catch(Exception ex)
		{}
	}
	// Waits, checking each second, until frame.pingThread is null before dropping the connections.
	while( frame.pingThread != null )
	{
		try { Thread.sleep(1000); } catch(Exception ex){}
	}
	frame.hostConn = null;
	frame.hostedGame.removeAllMembers( false , 1 );

	frame.cardView.repaint();
	frame.repaint();

	if( frame.mainConn != null )
	{
		frame.mainConn.close( 0 );
		frame.mainConn = null;
	}

	try{ Thread.sleep(5000);}catch(Exception ex2){}

	// Recreates the room with the old settings, passing one less than the current members list
	// size.
	frame.createRoom( "" + frame.hostedGame.port , frame.hostedGame.topic , frame.mySeat.name ,
				frame.hostedGame.members.size()-1 , frame.hostedGame.maxPlayers , 0 , frame.hostedGame.roomPassword ,  frame.hostedGame.useChat );


	// A ping thread running the frame restarts only if createRoom left a host connection.
	if(frame.hostConn != null )
	{
		frame.pingThread = new Thread( frame );
		frame.pingThread.start();
	}


}

}
