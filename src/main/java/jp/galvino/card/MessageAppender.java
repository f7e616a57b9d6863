/*
 * Appends one chat entry to a JTextPane and mirrors it as plain text into a shared StringBuffer
 * log. run resolves the speaker's display name and colour from the seats table, fetches the
 * speaker's icon through a URL-keyed cache shared with the caller, and writes icon, bold coloured
 * name, body and, when cards are attached, their descriptions, followed by a separator. Entries of
 * kind "err" are not written; they are translated through ChatUtil2.errorMessages and handed to
 * MainFrame.showErrorFrom.
 */
package jp.galvino.card;

import java.awt.Color;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * 受信したメッセージをログ表示欄に追加します。
 */
final class MessageAppender implements Runnable
{

	private MainFrame parent;

	private StringBuffer	log;
	private Hashtable	seats;
	private Hashtable	iconCache;
	private JTextPane	chatPane;

	private String		kind;
	private String		speaker;
	private String		messageText;
	
	private Card2[] cards;

	/**
	 * Compared with 2 when cards are described; the plain constructor stores -1.
	 */
	private int operation;

	/**
	 * messageやerr_directなどの通常処理用コンストラクタです。
	 *  
	 * @param parent 親。
	 * @param log 書き込み先のログ。
	 * @param seats 発言者IDごとの座席情報。
	 * @param iconCache アイコンのキャッシュ。
	 * @param chatPane 書き込み先の表示欄。
	 * @param time 時刻。
	 * @param kind messageやerr_directなど。
	 * @param speaker 発言者のID。
	 * @param message 本文。
	 */
	MessageAppender(
			MainFrame parent,
			StringBuffer log,
			Hashtable seats,
			Hashtable iconCache,
			JTextPane chatPane,
			String time,
			String kind,
			String speaker,
			String message)
	{
		this.parent = parent;
		this.operation = -1;

		this.log = log;
		this.seats = seats;
		this.iconCache = iconCache;
		this.chatPane = chatPane;
		
		this.kind = kind;
		this.speaker = speaker;
		this.messageText = message;
		
		this.cards = null;

	}
	
	/**
	 * カード情報付きのメッセージ用コンストラクタです。
	 */
	MessageAppender(
			MainFrame parent,
			StringBuffer log,
			Hashtable seats,
			Hashtable iconCache,
			JTextPane chatPane,
			String time,
			String speaker,
			int operation,
			Card2[] cards,
			String message)
	{
		this.parent = parent;

		this.log = log;
		this.seats = seats;
		this.iconCache = iconCache;
		this.chatPane = chatPane;
		
		this.speaker = speaker;
		this.cards = cards;
		this.operation = operation;
		
		this.messageText = message;

		// Card messages always use kind "msg", so they are never handled as errors or notes.
		this.kind = "msg";
	}

	public final void run()
	{
		//自動スクロールさせる
		chatPane.setCaretPosition(chatPane.getDocument().getLength());
		
		String speakerName;
		Room seat = null;

		boolean drawIcon = false;
		ImageIcon displayIcon = null;

		// The ids server, localhost and admin get fixed labels and no icon; only admin is coloured
		// red.
		Color nameColor = Color.GRAY;

		//システムメッセージ
		if (speaker.equals("server")){
			speakerName = "*server*";
		}else if (speaker.equals("localhost")){
			speakerName = "*localhost*";
		}else if (speaker.equals("admin")){
			//管理者メッセージ
			speakerName = "*管理者通知*";
			nameColor = Color.RED;
		}else{
			// Seats are looked up by speaker id; a missing seat or one with an empty name shows
			// "unknown" in grey. The own-name check compares by identity with parent.mySeat, so it
			// must be the same object stored in seats.
			if ((seat
							= (Room) seats.get(this.speaker))
						!= null
						&& null != speaker && !ChatUtil.isNullOrEmpty(seat.name))
			{
				// Role 1 shows "GM" in green instead of the seat name.
				if (seat.role == 1){
					speakerName = "GM";
					nameColor = new Color(0,127,0); 
				}else{
					speakerName = seat.name;
					nameColor = Color.BLUE;
				}
				
				//自分の名前だけ赤
				if(seat == parent.mySeat) nameColor=Color.RED;
				
			}
			else
			{
				//名前が取れなかった場合
				speakerName = "unknown";
			}
			drawIcon = true;
		}
		
		if (this.kind.equals("err"))
		{
			// The text is looked up by the received code and passed on; nothing is written to the
			// pane or the log.
			this.messageText =
				"[error]"
					+ ChatUtil2.errorMessages.get(messageText);
			parent.showErrorFrom(messageText,speaker);
			return;
		}
		else
		{

			//ディフォルトアイコンの場合は表示しない。
			String iconUrl = "icon.gif";
			if (seat != null)
			{
				iconUrl = seat.icon;
			}

			// No seat, or a seat still using icon.gif, means no icon.
			if (iconUrl.equals("icon.gif"))
				drawIcon = false;
			
			if (drawIcon)
			{
				// Keyed by URL string, so speakers sharing an icon share one ImageIcon.
				if (iconCache.containsKey(iconUrl))
				{
					displayIcon =
						(ImageIcon) iconCache.get(iconUrl);
				}else{
					try{
						displayIcon =
							new ImageIcon(new URL(iconUrl));
					}catch(Exception e){
						e.printStackTrace();
					}
					// A URL that could not be read is not cached (Hashtable takes no null).
					if (displayIcon != null)
						iconCache.put(iconUrl, displayIcon);
				}
			}

			Color bodyColor = Color.BLACK;

			SimpleAttributeSet set = new SimpleAttributeSet();

			// Admin red takes priority over the kind; notes are grey, err_direct red, and other
			// kinds stay black.
			if (speaker.equals("admin")){
				bodyColor=Color.RED;
			}else if (kind.equals("note")){
				bodyColor=Color.GRAY;
			}else if (kind.equals("err")){
				bodyColor=Color.RED;
				messageText = "[error]" + ChatUtil2.errorMessages.get(messageText);
			}else if (kind.equals("err_direct")){
				bodyColor=Color.RED;
			}
			
			String titleString = speakerName + "：";
			
			boolean writeIconRequired = false;

			Document doc = chatPane.getDocument();

			try {

				if (drawIcon)
				{
					JLabel iconLabel = new JLabel(displayIcon);
					iconLabel.setVerticalAlignment(SwingConstants.BOTTOM);
					chatPane.insertComponent(iconLabel);
					writeIconRequired = true;

				}

				String cardText = "";
				String logCardText = "";

				// Each description goes to the pane as is and to the log with every line
				// tab-indented: "A\nB" gives pane "A\nB\n" and log "\tA\n\tB\n"; splitTokens drops
				// empty lines from the log copy only.
				if (cards != null)
				{
					for (int index = 0; index < cards.length; ++index)
					{
						String description = cards[index].describe(this.operation==2);
						cardText += description + "\n";

						String[] parts =
							ChatUtil.splitTokens(
								description,
								"\n");

						for (int line = 0; line < parts.length; ++line)
						{
							logCardText += "\t" + parts[line] + "\n";

						}

					}
				}
				// The newline after the icon puts the name on the line below it.
				if (writeIconRequired)
				{
					doc.insertString(doc.getLength(), "\n", set);
				}

				StyleConstants.setBold(set, true);
				StyleConstants.setForeground(set, nameColor);

				//名前の部分だけ一回書き出す
				doc.insertString(doc.getLength(), titleString, set);

				// The log gets the same name plus a space, without styling.
				log.append(titleString + " ");

				// The one attribute set is changed in place between inserts, so the name is bold
				// in nameColor and the body plain in bodyColor.
				StyleConstants.setBold(set, false);
				StyleConstants.setForeground(set, bodyColor);

				//本文
				if(!messageText.equals("@none")){
					// Skipped when the body is "@none", leaving only the name and any cards in
					// pane and log.
					doc.insertString(doc.getLength(), messageText, set);
					log.append(messageText);
				}

				if (cards != null)
				{
					StyleConstants.setForeground(set, Color.GRAY);
					doc.insertString(
						doc.getLength(),
						"\n",
						set);
					//カード情報も書き込む
					log.append("\n");
					doc.insertString(doc.getLength(), cardText, set);
					log.append(logCardText);
				}else{
					doc.insertString(doc.getLength(), "\n", set);
					log.append("\n");
				}
				// The separator has its own catch, so a failure there keeps the text already
				// written.
				try{
					chatPane.insertComponent(new JSeparator());
					doc.insertString(doc.getLength(), "\n", set);

				}catch (Exception e) {
					//弾いて無視
				}
				
			} catch (Exception e) {
				// Each log append follows its pane insert, so a failed insert stops this entry and
				// leaves that part out of the log too.
				e.printStackTrace();
			}
		}
	}
}
