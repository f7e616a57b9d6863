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
	private Hashtable	users;
	private Hashtable	iconCache;
	private JTextPane	talklog;

	private String		kind;
	private String		target;
	private String		messageText;
	
	private Card2[] cards;

	private int mode;

	/**
	 * messageやerr_directなどの通常処理用コンストラクタです。
	 *  
	 * @param parent 親。
	 * @param log 書き込み先のログ。
	 * @param users 発言者IDごとの座席情報。
	 * @param iconcache アイコンのキャッシュ。
	 * @param PaneToWrite 書き込み先の表示欄。
	 * @param kind messageやerr_directなど。
	 * @param target 発言者のID。
	 * @param message 本文。
	 */
	MessageAppender(
			MainFrame parent,
			StringBuffer log,
			Hashtable users,
			Hashtable iconcache,
			JTextPane PaneToWrite,
			String name_string,
			String kind,
			String target,
			String message)
	{
		this.parent = parent;
		this.mode = -1;

		this.log = log;
		this.users = users;
		this.iconCache = iconcache;
		this.talklog = PaneToWrite;
		
		this.kind = kind;
		this.target = target;
		this.messageText = message;
		
		this.cards = null;

	}
	
	/**
	 * カード情報付きのメッセージ用コンストラクタです。
	 */
	MessageAppender(
			MainFrame parent,
			StringBuffer log,
			Hashtable users,
			Hashtable iconcache,
			JTextPane PaneToWrite,
			String name_string,
			String target,
			int mode,
			Card2[] cards,
			String message)
	{
		this.parent = parent;
		this.mode = -1;

		this.log = log;
		this.users = users;
		this.iconCache = iconcache;
		this.talklog = PaneToWrite;
		
		this.target = target;
		this.cards = cards;
		this.mode = mode;
		
		this.messageText = message;

		this.kind = "msg";
	}

	public final void run()
	{
		//自動スクロールさせる
		talklog.setCaretPosition(talklog.getDocument().getLength());
		
		String messageSource;
		Room theMember = null;
		
		String name_string = "";

		boolean pre_drawIcon = false;
		ImageIcon displayIcon = null;

		Color forname = Color.GRAY;

		//システムメッセージ
		if (target.equals("server")){
			messageSource = "*server*";
		}else if (target.equals("localhost")){
			messageSource = "*localhost*";
		}else if (target.equals("admin")){
			//管理者メッセージ
			messageSource = "*管理者通知*";
			forname = Color.RED;
		}else{
			if ((theMember
							= (Room) users.get(this.target))
						!= null
						&& null != target && !ChatUtil.isNullOrEmpty(theMember.roomName))
			{
				if (theMember.mode == 1){
					messageSource = "GM";
					forname = new Color(0,127,0); 
				}else{
					messageSource = theMember.roomName;
					forname = Color.BLUE;
				}
				
				//自分の名前だけ赤
				if(theMember == parent.mySeat) forname=Color.RED;
				
			}
			else
			{
				//名前が取れなかった場合
				messageSource = "unknown";
			}
			pre_drawIcon = true;
		}
		
		if (this.kind.equals("err"))
		{
			this.messageText =
				"[error]"
					+ ChatUtil2.errorMessages.get(messageText);
			parent.showErrorFrom(messageText,target);
			return;
		}
		else
		{

			//ディフォルトアイコンの場合は表示しない。
			String desiredIconURL = "icon.gif";
			if (theMember != null)
			{
				desiredIconURL = theMember.roomTitle;
			}

			if (desiredIconURL.equals("icon.gif"))
				pre_drawIcon = false;
			
			if (pre_drawIcon)
			{
				if (iconCache.containsKey(desiredIconURL))
				{
					displayIcon =
						(ImageIcon) iconCache.get(desiredIconURL);
				}else{
					try{
						displayIcon =
							new ImageIcon(new URL(desiredIconURL));
					}catch(Exception e){
						e.printStackTrace();
					}
					// A URL that could not be read is not cached (Hashtable takes no null).
					if (displayIcon != null)
						iconCache.put(desiredIconURL, displayIcon);
				}
			}

			Color forbody = Color.BLACK;

			SimpleAttributeSet set = new SimpleAttributeSet();

			if (target.equals("admin")){
				forbody=Color.RED;
			}else if (kind.equals("note")){
				forbody=Color.GRAY;
			}else if (kind.equals("err")){
				forbody=Color.RED;
				messageText = "[error]" + ChatUtil2.errorMessages.get(messageText);
			}else if (kind.equals("err_direct")){
				forbody=Color.RED;
			}
			
			String titleString = messageSource + "：";
			
			boolean writeIconRequired = false;

			Document doc = talklog.getDocument();

			try {

				if (pre_drawIcon)
				{
					JLabel iconLable = new JLabel(displayIcon);
					iconLable.setVerticalAlignment(SwingConstants.BOTTOM);
					talklog.insertComponent(iconLable);
					writeIconRequired = true;

				}

				String lsBuffer = "";
				String analyzeBuffer = "";

				if (cards != null)
				{
					for (int index = 0; index < cards.length; ++index)
					{
						String description = cards[index].describe(this.mode==2);
						lsBuffer += description + "\n";

						String[] parts =
							ChatUtil.splitTokens(
								description,
								"\n");

						for (int ijk = 0; ijk < parts.length; ++ijk)
						{
							analyzeBuffer += "\t" + parts[ijk] + "\n";

						}

					}
				}
				if (writeIconRequired)
				{
					doc.insertString(doc.getLength(), "\n", set);
				}

				StyleConstants.setBold(set, true);
				StyleConstants.setForeground(set, forname);

				//名前の部分だけ一回書き出す
				doc.insertString(doc.getLength(), titleString, set);

				log.append(titleString + " ");

				StyleConstants.setBold(set, false);
				StyleConstants.setForeground(set, forbody);

				//本文
				if(!messageText.equals("@none")){
					doc.insertString(doc.getLength(), messageText, set);
					log.append(messageText);
				}

				if (cards != null)
				{
					StyleConstants.setForeground(set, Color.GRAY);
					doc.insertString(
						doc.getLength(),
						"\n" + name_string,
						set);
					//カード情報も書き込む
					log.append("\n");
					doc.insertString(doc.getLength(), lsBuffer, set);
					log.append(analyzeBuffer);
				}else{
					doc.insertString(doc.getLength(), "\n", set);
					log.append("\n");
				}
				try{
					talklog.insertComponent(new JSeparator());
					doc.insertString(doc.getLength(), "\n", set);

				}catch (Exception e) {
					//弾いて無視
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
