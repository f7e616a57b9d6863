/*
 * Runs one received command: the raw text is split by ChatUtil2.splitCsv, the first field is
 * matched exactly and case-sensitively against a fixed set of command names, and the whole field
 * array goes to the matching MainFrame handler. Time and speaker are passed on only to the login,
 * resume and card-related handlers. A first field that matches nothing is ignored, and
 * "/broadcast" is acted on only when the flag given to the constructor allows it.
 */
package jp.galvino.card;

/** 受信したコマンドを解析し、対応する処理を呼び出します。*/
final class CommandTask implements Runnable
{
	private MainFrame frmParent = null;

	private String strTime = null;
	private String strSpeaker = null;
	private String strSource = null;
	
	private boolean bAllow = false;

	/**
	 * Only stores its arguments; nothing is parsed until run is called.
	 */
	CommandTask(MainFrame frmChild, MainFrame frmParent, String strTime, String strSpeaker, String strSource, boolean bAllow)
	{
		this.frmParent = frmParent;

		this.strTime = strTime;
		this.strSpeaker = strSpeaker;
		this.strSource = strSource;
		
		this.bAllow = bAllow;
	}

	/**
	 * The chain stops at the first match, and whole-field comparison means "/loginx" matches
	 * nothing. "/ping" is named but does the same as an unknown command, "/pong" only calls
	 * markActive, and for "/broadcast" the flag is tested first so without it the command is
	 * dropped.
	 */
	public final void run()
	{
		String strCommand[] = ChatUtil2.splitCsv(strSource);

		// An empty split result ends the task without calling any handler.
		if (strCommand.length < 1)
		{
			return;
		}
		
		else if (strCommand[0].equals("/allowlogin")){frmParent.onLoginResult(strCommand,strTime,strSpeaker);}
		else if (strCommand[0].equals("/login")){frmParent.onSeatConnected(strCommand,strTime,strSpeaker);}
		else if (strCommand[0].equals("/resume")){frmParent.onSeatReturn(strCommand,strTime,strSpeaker);}
		else if (strCommand[0].equals("/memberlist")){frmParent.onSeatList(strCommand);}
		else if (strCommand[0].equals("/inputmes")){frmParent.onSeatFlag(strCommand);}
		else if (strCommand[0].equals("/chkver")){frmParent.onVersionCheck(strCommand);}
		else if (strCommand[0].equals("/cd_stat")){frmParent.onSeatUpdate(strCommand);}
		else if (strCommand[0].equals("/st_stat")){frmParent.onGameState(strCommand);}
		else if (strCommand[0].equals("/set_icon")){frmParent.onIconUrl(strCommand);}
		else if (strCommand[0].equals("/bulletin")){frmParent.onBulletin(strCommand);}
		else if (strCommand[0].equals("/initialize")){frmParent.onGameInit(strCommand);}
		else if (strCommand[0].equals("/memo")){frmParent.setSeatNote(strCommand);}
		else if (strCommand[0].equals("/open") ||
			strCommand[0].equals("/close") ||
			strCommand[0].equals("/tap") ||
			strCommand[0].equals("/stp_drop") ||
			strCommand[0].equals("/stp_get")){frmParent.onCardMessage(strCommand,strTime,strSpeaker);}
		else if (strCommand[0].equals("/transfer")){frmParent.onCardPassMessage(strCommand,strTime,strSpeaker);}
		else if (strCommand[0].equals("/disconnect")){frmParent.onDisconnected();}
		else if (strCommand[0].equals("/r_stat")){frmParent.refreshRoom();}
		else if (strCommand[0].equals("/r_make")){frmParent.onRoomCreated(strCommand);}
		else if (strCommand[0].equals("/r_list")){frmParent.onRoomList(strCommand);}
		else if (strCommand[0].equals("/icon_url")){frmParent.onIconResult(strCommand);}
		else if (strCommand[0].equals("/ping")){/* 何もしない */}
		else if (strCommand[0].equals("/pong")){frmParent.markActive();}
		else if (strCommand[0].equals("/topic_change")){frmParent.onSessionRename(strCommand);}
		else if (bAllow && strCommand[0].equals("/broadcast")){frmParent.onAdminNote(strCommand);}
	}
}
