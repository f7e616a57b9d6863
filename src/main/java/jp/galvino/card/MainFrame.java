/*
 * Runs the desktop client window of a networked card-game chat: a lobby view and a game view
 * swapped by a CardLayout, plus control, chat, GM memo, card detail and rule dialogs. buildWindow
 * must run first, since it creates the collections, reads config.ini and bundled resources, and
 * registers the widgets that later handlers fetch by key. Incoming lines pass through onLine and
 * dispatchMessage to the Swing event thread. Outgoing ones go through sendCommand, sendToActive
 * and sendTo: straight to the local ClientSession when this client hosts the game, otherwise over
 * mainConn. mySeat, hostedGame, seats and session hold shared state, and run() watches the link
 * after login.
 */
package jp.galvino.card;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public final class MainFrame extends JFrame implements ActionListener, Runnable, MessageListener {

   private static boolean loaded = false;
   Connection mainConn;                 //ホストとの接続
   ConnectionThread reconnector = null;     //クライアント切断時の再ログイン処理
   Connection hostConn;                //セッション作成時のロビーとの接続
   private Connection lobbyConn;               //LOBBYとの接続
   /**
    * Set by resumeSession just before it sends /resume. When it is true, onLoginResult keeps the
    * chat pane and logBuffer and then resets it, so only the first login after a resume skips the
    * log reset.
    */
   private boolean resumed = false;
   /**
    * Cards currently on the stage, refilled from the id list in onGameState. manipulateCards and
    * disposeCards read their marked flags to decide whether an action targets the stage instead of
    * a seat.
    */
   Vector stageCards;
   /**
    * Maps an icon key to its ImageIcon. loadResources keys bundled images by file name, while
    * onIconResult and onIconUrl key downloaded ones by their URL, so one table serves both kinds
    * of icon id.
    */
   Hashtable iconCache;
   /**
    * Text of the chat log, shared with MessageAppender and written out by saveLog. buildWindow
    * empties it, and onLoginResult empties it on every login that is not a resume.
    */
   private StringBuffer logBuffer;
   /**
    * Resume data with the keys host, sesid and selfid. onLoginResult writes it to ses.dat for
    * non-GM seats, loadSession reads it back at start, onRoomList matches its host against listed
    * rooms, and resumeSession sends sesid and selfid.
    */
   Hashtable session = new Hashtable();
   private String sessionName = "";
   /**
    * The seat of this client, or null while it is in the lobby. Its role selects the code paths,
    * with 1 used for the GM and 2 for a watcher.
    */
   Room mySeat;
   private String roomId = "";
   private String gmNick = "";
   RoomServer hostedGame = null; //GMとして起動したサーバ
   private ClientSession hostSession = null; //セッション作成時に生成される
   private String[] ownRoom = null;                    //前回接続したセッションの一覧データ
   /**
    * Name-to-component registry. makeButton stores each button under its action command and
    * makeField stores each text field under its config key, so lookups elsewhere must use exactly
    * those strings or they get null.
    */
   Hashtable widgets;
   /**
    * Seat id to Room for everyone in the session. onSeatList rebuilds it around mySeat,
    * onSeatReturn moves an entry to a new key, and resetToLobby empties it.
    */
   Hashtable seats;
   private JList roomList;
   /**
    * Room rows from the last onRoomList, each a String[] of at least 14 fields, kept in the same
    * order as the labels in roomList so a list index picks the matching row.
    */
   Vector roomRows;
   /**
    * Icon ids in the same order as the items of both icon combo boxes, so a combo's selected index
    * is used directly as an index here.
    */
   private Vector iconNames;
   /**
    * Whether the session uses text chat. It decides whether the chat dialog and message field are
    * shown and whether saveLog writes anything.
    */
   private boolean chatEnabled = true;
   private CardLayout cardLayout;
   JTextArea bulletinArea;
   JTextPane chatPane;
   String bulletinSnapshot = "";
   JTextField messageField;
   JPopupMenu popupMenu;
   private JDialog chatDialog;
   private JDialog bulletinDialog;
   BoardPanel cardView; //メインパネルに配置します
   BoardPanel2 buttonPanel; //操作パネルに配置します
   private JDialog controlDialog;
   private JDialog cardDialog;
   private JDialog ruleDialog;
   /**
    * 32 random digits made each time this client starts a server, sent as the last /r_make field.
    */
   private String ruleCode = "";
   private Hashtable config;
   /**
    * Deck lists grouped by ChatUtil.parseSections from the bundled deck resource.
    */
   static Hashtable deck;
   /**
    * Card id to Card2, filled by loadResources. onCardMessage drops ids missing here and
    * onCardPassMessage shows them as "unknown card".
    */
   static Hashtable cards;
   /**
    * Set by onGameState. In phase 1 the GM's card operations reach all active seats, and phase 2
    * enables undoing the stage clean.
    */
   int phase = 0;
   /**
    * Role-card stock count text from onGameState, shown as "---" until the first state arrives;
    * wasteText below holds the discard count the same way.
    */
   String stockText = "---";
   String wasteText = "---";
   private boolean viaRelay = false; //中継モードで接続しているか
   /**
    * Time of the last server sign of life, set by markActive and by onLoginResult. The client
    * branch of run() treats a gap of more than 20000 ms as a lost link.
    */
   private long lastPingTime = 0L;
   /**
    * The thread running run(). onLoginResult creates it once per login; setting it to null ends
    * the run() loop at its next check and lets reconnectSession create a ConnectionThread.
    */
   Thread pingThread;
   /**
    * Frame border sizes captured by the constructor; static so other classes can read them without
    * a frame reference.
    */
   public static Insets frameInsets;
   /**
    * Lobby information area created in buildLobbyPanel; appendLog writes to it and does nothing
    * while it is still null.
    */
   static JTextArea logArea;

   static Color[] colors = {Color.black, Color.gray, Color.blue, new Color(0x00, 0x7f, 0x00)};

   /**
    * Every title gets the same fixed suffix after the given text, so an empty argument leaves only
    * the suffix.
    */
   private void setWindowTitle(String opt){
      setTitle(opt + "   - MegalithDrive -");
   }
   public MainFrame() {
      super();
      logBuffer = new StringBuffer();
      setWindowTitle("");
      // AWT reports real insets only once the frame has a native peer, so the frame is shown
      // briefly to read them and hidden again; buildWindow shows it for good later.
      setVisible(true);
      frameInsets = getInsets();
      setVisible(false);
      addWindowListener(new WindowCloseListener(this));
   }

   /**
    * 接続の監視を行います
    */
   @Override
   public final void run() {
      // result records why the loop ended: -1 when pingThread was cleared elsewhere, 0 when the
      // client side stopped hearing the server, 1 when the GM side lost its lobby link. Only 0 and
      // 1 lead to reconnectSession.
      int result = -1;
      while (pingThread != null) {
         // now is taken before the 5 s sleep, so the gap is measured from when the ping went out.
         // Example: lastPingTime 1000 and now 22000 give 21000, more than 20000, so result becomes
         // 0 and the loop ends.
         long now = System.currentTimeMillis();
         if (hostedGame == null) {
            //PC側：pingを送り、応答が途絶えていないか確認する
            sendCommand("/ping");
            try {
               Thread.sleep(5000L);
            } catch (Exception e) {
            }
            if (now - lastPingTime <= 20000L) {
               continue;
            }
            result = 0;
         } else {
            //GM側：応答の途絶えたメンバーを切断する
            if (hostConn != null && hostConn.running) {
               // While the GM's lobby link runs, each non-GM member that is online but silent for
               // over 20000 ms is cut off: its connection is closed with reason 1, or it is marked
               // offline directly when it has none. The scan repeats every second.
               for (int i = 0; i < hostedGame.members.size(); i++) {
                  Room2 member = (Room2) hostedGame.members.elementAt(i);
                  if (member.role != 1 && member.online && now - member.lastUpdate > 20000L) {
                     if (member.client.connection != null) {
                        member.client.connection.close(1);
                     } else {
                        hostedGame.setOffline(member);
                     }
                  }
               }
               try {
                  Thread.sleep(1000L);
               } catch (Exception e) {
               }
               continue;
            }
            // Reached when hostConn is null or no longer running; the GM side then ends the
            // monitor and tries to restore the session.
            result = 1;
         }
         break;
      }
      // Cleared before the call so reconnectSession sees no monitor and may create a
      // ConnectionThread.
      pingThread = null;
      switch (result) {
         case 0:
         case 1:
            reconnectSession();
            break;
         default:
            break;
      }
   }

   /**
    * Builds every window and widget and must run before any other method here; it ends by loading
    * resume data and asking the lobby for the room list.
    */
   public final void buildWindow() {
      //各種情報の準備
      iconNames = new Vector();
      iconNames.addElement("icon.gif");
      roomRows = new Vector();
      widgets = new Hashtable();
      iconCache = new Hashtable();
      seats = new Hashtable();
      config = new Hashtable();
      stageCards = new Vector();

      // Config comes first because makeField reads default text from it, and resources next
      // because image buttons made by makeButton take their pictures from iconCache.
      loadConfig();
      loadResources();

      int xx = 0;
      int yy = 0;
      int ww = 600;
      int hh = 320;

      String winPos = "mainWinPos";

      String val;
      // mainWinPos holds "x,y,w,h" or "x,y": "10,20,600,400" sets the bounds and "10,20" only
      // moves the frame before packing. Any other count, or a number that fails to parse, falls
      // back to 0,0,320,600. The size chosen here is replaced by setSize and pack at the end of
      // buildWindow, so the stored position is what lasts.
      if( (val = (String) config.get(winPos)) != null ){
         String[] st = ChatUtil.splitTokens(val, ",");
         try{
            if( st.length == 4 ){
               xx = Integer.parseInt(st[0]);
               yy = Integer.parseInt(st[1]);
               ww = Integer.parseInt(st[2]);
               hh = Integer.parseInt(st[3]);
               setBounds(xx, yy, ww, hh);
            }else if( st.length == 2 ){
               xx = Integer.parseInt(st[0]);
               yy = Integer.parseInt(st[1]);
               setLocation(xx, yy);
               pack();
            }else{
               setBounds(0, 0, 320, 600);
            }
         }catch(Exception e){
            e.printStackTrace();
            setBounds(0, 0, 320, 600);
            pack();
         }
      }else{
         setBounds(0, 0, 320, 600);
      }

      //メインウィンドウの作成
      JMenuBar menuBar = new JMenuBar();
      this.setJMenuBar(menuBar);
      /**************************************************************************
       * 通常メニュー
       *************************************************************************/
      JMenu miGen = new JMenu("メニュー");
      JMenuItem item = null;
      //現在のログを保存
      item = new JMenuItem("現在のログを保存");
      item.addActionListener(this);
      item.setActionCommand("savelog");
      miGen.add(item);
      widgets.put("mi_savelog", item);
      // Session-only items start disabled; applyRoleView enables them after login and resetToLobby
      // disables them again.
      item.setEnabled(false);
      //セッションから退室する
      item = new JMenuItem("セッションから退室する");
      item.addActionListener(this);
      item.setActionCommand("disconnect");
      miGen.add(item);
      widgets.put("mi_disconnect", item);
      item.setEnabled(false);
      //接続のリセット
      item = new JMenuItem("接続をリセットする");
      item.addActionListener(this);
      item.setActionCommand("killconnect");
      widgets.put("mi_killconnect", item);
      item.setEnabled(false);
      miGen.add(item);
      
      //ウインドウを並べる
      miGen.add(new JSeparator());
      item = new JMenuItem("ウィンドウを並べる");
      item.addActionListener(this);
      item.setActionCommand("locatewindow");
      miGen.add(item);
      //終了
      item = new JMenuItem("プログラムの終了");
      item.addActionListener(this);
      item.setActionCommand("close");
      miGen.add(item);
      //バージョン情報
      item = new JMenuItem("バージョン情報");
      item.addActionListener(this);
      item.setActionCommand("version");
      miGen.add(item);
      menuBar.add(miGen);
      widgets.put("menu_gen", miGen);
      /**************************************************************************
       * GMメニュー
       *************************************************************************/
      JMenu miGm = new JMenu("GMメニュー");
      item = new JMenuItem("場の削除を取り消す");
      item.addActionListener(this);
      item.setActionCommand("st_undo");
      miGm.add(item);
      // Enabled only while onGameState reports phase 2.
      widgets.put("st_undo", item);
      item = new JMenuItem("ゲームの初期化");
      item.addActionListener(this);
      item.setActionCommand("st_init");
      miGm.add(item);
      //セッション名の変更
      miGm.add(new JSeparator());
      item = new JMenuItem("セッション名の変更");
      item.addActionListener(this);
      item.setActionCommand("topic");
      miGm.add(item);
      //プレイヤーの強制退出
      item = new JMenuItem("退出してもらう");
      item.addActionListener(this);
      item.setActionCommand("gm_kick");
      miGm.add(item);
      widgets.put("gm_kick", item);
      widgets.put("menu_gm", miGm);
      // The whole GM menu stays disabled until showGameButtons(true) runs for a GM login.
      miGm.setEnabled(false);
      menuBar.add(miGm);
      /**************************************************************************
       * ポップアップメニュー
       *************************************************************************/
      popupMenu = new JPopupMenu();
      JMenuItem popup = new JMenuItem("コピー");
      popup.addActionListener(this);
      popup.setActionCommand("pop_copy");
      popupMenu.add(popup);
      popup = new JMenuItem("切り取り");
      popup.addActionListener(this);
      popup.setActionCommand("pop_cut");
      widgets.put("pop_cut", popup);
      popupMenu.add(popup);
      popup = new JMenuItem("貼り付け");
      popup.addActionListener(this);
      popup.setActionCommand("pop_paste");
      widgets.put("pop_paste", popup);
      popupMenu.add(popup);
      popup = new JMenuItem("削除");
      popup.addActionListener(this);
      popup.setActionCommand("pop_del");
      widgets.put("pop_del", popup);

      /**************************************************************************
       * メインウィンドウの作成
       *************************************************************************/
      JPanel roomPanel = buildLobbyPanel();
      /******************
       * メインパネル
       ******************/
      JPanel mainPanel = new JPanel();
      GridBagLayout gbMain = new GridBagLayout();
      mainPanel.setLayout(gbMain);
      GridBagConstraints cgMain = new GridBagConstraints();
      cgMain.insets = new Insets(0, 0, 0, 0);
      //カードビュー
      cardView = new BoardPanel(this);
      // The board panel handles its own mouse and drag events.
      cardView.addMouseListener(cardView);
      cardView.addMouseMotionListener(cardView);
      int pw = 340;
      int ph = 500;
      sizeComponent(cardView, pw, ph, -1, -1);

      cgMain.weightx = 100;
      cgMain.weighty = 100;
      addToGrid(mainPanel, cardView, 0, 0, 5, 3, gbMain, cgMain,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER);

      /*******************************
       * 操作パネル
       ******************************/
      Font defaultFont = new Font("Serif", Font.PLAIN, 10);
      controlDialog = new JDialog(this, "操作パネル");
      controlDialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      controlDialog.setSize(400, 300);
      JPanel controlPanel = new JPanel();
      GridBagLayout gb = new GridBagLayout();
      controlDialog.setLayout(gb);
      controlPanel.setLayout(gb);
      GridBagConstraints cg = new GridBagConstraints();
      Container pane = controlDialog.getContentPane();
      //ボタンを配置します
      JButton drawButton = makeButton("btn_pl_draw.gif", "cd_draw", this, 80, 25, defaultFont, true);
      JButton returnButton = makeButton("btn_pl_return.gif", "cd_return", this, 80, 25, defaultFont, true);
      JButton transferButton = makeButton("btn_pl_stp.gif", "cd_transfer", this, 80, 25, defaultFont, true);
      JButton undoButton = makeButton("btn_gm_undo.gif", "cd_undo", this, 80, 25, defaultFont, true);
      JButton openButton = makeButton("btn_pl_open.gif", "cd_op", this, 80, 25, defaultFont, true);
      JButton tapButton = makeButton("btn_pl_tap.gif", "cd_tap", this, 80, 25, defaultFont, true);
      JButton closeButton = makeButton("btn_pl_close.gif", "cd_cl", this, 80, 25, defaultFont, true);
      JButton disposeButton = makeButton("btn_pl_dispose.gif", "cd_dispose", this, 80, 25, defaultFont, true);
      //初期状態では使用できないボタン
      returnButton.setEnabled(false);
      transferButton.setEnabled(false);
      openButton.setEnabled(false);
      closeButton.setEnabled(false);
      tapButton.setEnabled(false);
      disposeButton.setEnabled(false);
      //メッセージ入力フィールド
      messageField = makeField("message", "", 10);
      messageField.addMouseListener(new BoardMouseAdapter(this));
      messageField.addKeyListener(new InputKeyListener(this));
      messageField.setActionCommand("message_send");
      messageField.addActionListener(this);
      JLabel messageLabel = new JLabel("<html>カードを場に出す場合は発言が必要です。<br>(メッセージ欄に文字を入力してボタンを操作)");
      // icon_main was registered by buildLobbyPanel earlier in buildWindow, so it exists by now.
      JComboBox iconCombo = (JComboBox) widgets.get("icon_main");
      buttonPanel = new BoardPanel2(this);
      buttonPanel.openButton = (JButton) widgets.get("cd_op");
      buttonPanel.closeButton = (JButton) widgets.get("cd_cl");
      buttonPanel.tapButton = (JButton) widgets.get("cd_tap");
      buttonPanel.disposeButton = (JButton) widgets.get("cd_dispose");
      buttonPanel.transferButton = (JButton) widgets.get("cd_transfer");
      buttonPanel.returnButton = (JButton) widgets.get("cd_return");
      buttonPanel.drawButton = (JButton) widgets.get("cd_draw");
      // The array order is what setButtonsEnabled indexes; index 5 is drawButton, the index passed
      // after every card action.
      buttonPanel.buttons = new JButton[7];
      buttonPanel.buttons[0] = buttonPanel.openButton;
      buttonPanel.buttons[1] = buttonPanel.closeButton;
      buttonPanel.buttons[2] = buttonPanel.tapButton;
      buttonPanel.buttons[3] = buttonPanel.disposeButton;
      buttonPanel.buttons[4] = buttonPanel.returnButton;
      buttonPanel.buttons[5] = buttonPanel.drawButton;
      buttonPanel.buttons[6] = buttonPanel.transferButton;

      sizeComponent(buttonPanel, 254, 64, -1, -1);
      buttonPanel.addMouseListener(buttonPanel);
      buttonPanel.addMouseMotionListener(buttonPanel);
      buttonPanel.repaint();

      cg.weightx = 0;
      cg.weighty = 0;
      addToGrid(controlPanel, iconCombo, 0, 0, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.SOUTHWEST);
      // The label and the message field share grid cell (1,0); the label anchors to the top edge
      // and the field to the bottom, so they stack in one cell.
      addToGrid(controlPanel, messageLabel, 1, 0, 4, 1,
            gb, cg,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST);

      cg.weightx = 100;
      cg.weighty = 100;

      addToGrid(controlPanel, messageField, 1, 0, 4, 1,
            gb, cg,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTHWEST);

      widgets.put("chat_label", messageLabel);
      cg.weightx = 0;
      cg.weighty = 0;
      cg.weightx = 100;
      cg.weighty = 100;
      // The control dialog grid has 20 columns: the board panel spans columns 10 to 19 on row 0,
      // the control panel all 20 on row 1, and the buttons take one column each on row 2 from
      // column 10, with blank labels at 15 and 18 splitting them into groups.
      addToGrid(pane, buttonPanel, 10, 0, 10, 1,
            gb, cg,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER);

      cg.weightx = 100;
      cg.weighty = 100;
      addToGrid(pane, controlPanel, 0, 1, 20, 1,
            gb, cg,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTHEAST);
      cg.weightx = 0;
      cg.weighty = 0;

      addToGrid(pane, openButton, 10, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);
      addToGrid(pane, tapButton, 11, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);
      addToGrid(pane, closeButton, 12, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);
      addToGrid(pane, disposeButton, 13, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);
      addToGrid(pane, transferButton, 14, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);

      // Blank label separating the card buttons from the draw group.
      addToGrid(pane, new JLabel("　　　"), 15, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);
      
      addToGrid(pane, drawButton, 16, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);
      addToGrid(pane, returnButton, 17, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);
      
      addToGrid(pane, new JLabel("　　　"), 18, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);

      addToGrid(pane, undoButton, 19, 2, 1, 1,
            gb, cg,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);

      addToGrid(pane, new JSeparator(), 0, 3, 20, 1,
            gb, cg,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST);
      /*******************************
       * チャットダイアログ
       ******************************/
      chatDialog = new JDialog(this, "チャットログ");
      // The close box of each dialog does nothing; applyRoleView shows these dialogs and
      // resetToLobby hides them.
      chatDialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      chatDialog.setSize(640, 500);
      Container pane2 = chatDialog.getContentPane();
      GridBagLayout gb2 = new GridBagLayout();
      GridBagConstraints cg2 = new GridBagConstraints();
      chatDialog.setLayout(gb2);
      cg2.insets = new Insets(0, 0, 0, 0);
      chatPane = new JTextPane();
      chatPane.addMouseListener(new DialogMouseAdapter(this));
      chatPane.setEditable(false);
      chatPane.setText("");
      // Cleared together with the pane so a saved log matches what was displayed.
      logBuffer.setLength(0);
      JScrollPane jsp_c = new JScrollPane(chatPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      jsp_c.setPreferredSize(new Dimension(200, 300));
      cg2.weightx = 100;
      cg2.weighty = 100;
      addToGrid(pane2, jsp_c, 0, 0, 5, 5,
            gb2, cg2,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER);
      /*******************************
       * 連絡掲示板ダイアログ
       ******************************/
      bulletinDialog = new JDialog(this, "GMメモ");
      bulletinDialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      Rectangle rect = controlDialog.getBounds();
      // controlDialog only has its set 300 pixel height at this point; buildWindow resizes this
      // dialog again after controlDialog.pack.
      bulletinDialog.setSize(400, rect.height);
      Font defaultFont2 = new Font("Serif", Font.PLAIN, 10);
      GridBagLayout gb3 = new GridBagLayout();
      GridBagConstraints cg3 = new GridBagConstraints();
      bulletinDialog.setLayout(gb3);
      bulletinArea = new JTextArea(5, 5);

      bulletinArea.addMouseListener(new ButtonMouseAdapter(this));
      bulletinArea.addFocusListener(new InputFocusListener(this));

      bulletinArea.setLineWrap(true);
      // Default GM memo text; resetToLobby puts back the same text, so change both together.
      bulletinArea.setText(

            "【ＧＭメモ】\n" +
            "・ここの内容はＧＭが書き換え可能/全PCに公開。\n" +
            "・敵ゴーストの達成値（気・術・神）や、ゴーストウォールの構成は、このメモを使ってPCに公開しておくと便利です。\n" +
            "\n" +
            "【ＧＭはこれを覚えて！】\n" +
            "・ＧＭが鍵の形をした「ＬＯＣＫボタン」を押すと、全PCは新しく手札を出せなくなります。もう一度押すと解除。\n" +
            "・「ＬＯＣＫ」中に「ゴミ箱ボタン」を押すと、場のカードを全部捨て札にします。"
            );

      widgets.put("bulletin", bulletinArea);
      JScrollPane jsp_b = new JScrollPane(bulletinArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      sizeComponent(jsp_b, 300, 100, 300, 100);
      // Enabled only for the GM by onLoginResult; its command leads to sendBulletin.
      JButton bulletinButton = makeButton("GMメモ更新", "btn_bulletin", this, 100, 25, defaultFont2, false);
      widgets.put("btn_bulletin", bulletinButton);

      cg3.weighty = 0;
      Container pane3 = bulletinDialog.getContentPane();

      cg3.weightx = 100;
      cg3.weighty = 100;

      addToGrid(pane3, jsp_b, 0, 0, 5, 1,
            gb3, cg3,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER);

      /*******************************
       * カード詳細ダイアログ
       ******************************/
      cardDialog = new JDialog(this, "カード詳細");
      cardDialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      // Registered under "cdp_roll"; applyRoleView clears it with showCard(null) on each login.
      CardDetailPanel cdp = new CardDetailPanel(this, 0, cardDialog);
      widgets.put("cdp_roll", cdp);
      /*******************************
       * ルール操作ダイアログ
       ******************************/
      buildRuleDialog();


      /*******************************
       * フレームに配置
       ******************************/
      JPanel mainSheet = (JPanel) getContentPane();
      // Two cards: "conf" is the lobby panel shown at start and after resetToLobby, "main" is the
      // board shown by onLoginResult.
      cardLayout = new CardLayout();
      mainSheet.setLayout(cardLayout);
      mainSheet.add("main", mainPanel);
      mainSheet.add("conf", roomPanel);
      cardLayout.show(mainSheet, "conf");
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      setResizable(true);

      //サイズ調整
      setVisible(true);
      controlDialog.pack();
      controlDialog.setResizable(true);

      chatDialog.setAlwaysOnTop(false);
      rect = getBounds();
      chatDialog.setSize(640, rect.height);
      rect = controlDialog.getBounds();
      bulletinDialog.setSize(400, rect.height);
      bulletinDialog.setResizable(true);
      setSize(600, 600);
      pack();
      // The frame keeps the size pack gives it and cannot be resized afterwards.
      setResizable(false);
      // ses.dat is read before the room list is requested, so onRoomList can match the saved host
      // key and offer to resume.
      loadSession();
      requestRoomList();
   }

   /**
    * 終了時に呼び出すダイアログ
    */

   public final void confirmExit() {
      // Quits only after the user agrees.
      if (!confirm("プログラムの終了", "プログラムを終了しますか？")) {
         return;
      }
      if (mySeat != null) {
         // The GM path stops the hosted server through resetToLobby; a player or watcher sends
         // /logout on mainConn and closes it with reason 0.
         if (hostedGame != null || mySeat.role == 1) {
            resetToLobby();
            sendText("/r_close", false);
         } else if (mySeat.role == 0) {
            if (mainConn != null) {
               sendTo("cmd\t" + "/logout", mainConn);
            }
            mainConn.close(0);
         } else {
            if (mainConn != null) {
               sendTo("cmd\t" + "/logout", mainConn);
            }
            mainConn.close(0);
         }
      }
      // Settings are saved, the log too if saveLog's question is accepted, and ses.dat is removed
      // so the next start offers no resume.
      saveConfig();  //設定保存
      saveLog(); //ログ保存
      session.clear();
      deleteSession();
      System.exit(0);
	}

	final void leaveSession() {
		// Only allowed while seated, and only after the user agrees.
		if( mySeat == null ){
			showError("セッションに接続していません");
			return;
		}
		if ( !confirm("セッションの終了", "セッションから退室し、メニューに戻ります。\nよろしいですか？")) {
			return;
		}

		// saveLog asks its own question; clearing session and deleting ses.dat stops onRoomList
		// from offering this session again.
		saveLog();      //ログ保存
		saveConfig();
		session.clear();
		deleteSession();
		chatPane.setText("");
		sessionName = "";
		gmNick="";

		// GM path: resetToLobby stops the hosted server and clears mySeat. Player path: /logout is
		// sent first, then resetToLobby closes the link. The window title is reset only on the GM
		// path.
		if (hostedGame != null || mySeat.role == 1) {
			resetToLobby();
			setWindowTitle("");
		} else if (mySeat.role == 0) {
			if (mainConn != null) {
				sendTo("cmd\t/logout", mainConn);
			}
			resetToLobby();
			mySeat = null;
		} else {
			resetToLobby();
			mySeat = null;
		}

		System.gc();
		// Returns to the lobby list by opening a fresh lobby connection.
		requestRoomList();
		logLine("セッションを終了しました");
	}

   /*
    * リソースファイルからカードデータ・デッキリスト・アイコンを読み込みます
    */

   private void loadResources() {
      /**************************************************************************
       * カードデータの読み込み
       *************************************************************************/
      cards = new Hashtable();
      // Card records come from a classpath resource; lines starting with "//" or "#" are skipped
      // as comments.
      String data = ChatUtil.readStringResource(
            getClass().getResourceAsStream("/resources/carddata.au"), true, false);
      String[] cardLines = ChatUtil.splitTokens(data, "\n");
      for (int i = 0; i < cardLines.length; i++) {
         if (cardLines[i].startsWith("//") || cardLines[i].startsWith("#")) {
            continue;
         }
         // Each remaining line, stripped of whitespace, becomes a Card2. Lines that give no cardId
         // are dropped, and a repeated id replaces the earlier card.
         Card2 card = new Card2(ChatUtil.stripWhitespace(cardLines[i]));
         if (card.cardId != null) {
            cards.put(card.cardId, card);
         }
      }

      /**************************************************************************
       * デッキリストの読み込み
       *************************************************************************/
      data = ChatUtil.readStringResource(
            getClass().getResourceAsStream("/resources/deck.au"), true, false);
      String[] deckLines = ChatUtil.splitTokens(data, "\n");
      Vector ret = new Vector();
      for (int i = 0; i < deckLines.length; i++) {
         if (deckLines[i].startsWith("//") || deckLines[i].startsWith("#")) {
            continue;
         }
         ret.addElement(ChatUtil.stripWhitespace(deckLines[i]));
      }
      // Deck lines pass the same comment filter and are grouped by ChatUtil.parseSections.
      deck = ChatUtil.parseSections(ret);

      /**************************************************************************
       * アイコンの読み込み。
       *************************************************************************/
      //定義ファイルを読み込んでアイコンのファイル名をロード
      data = ChatUtil.readStringResource(
            getClass().getResourceAsStream("/resources/resource.au"), true, false);
      String[] iconLines = ChatUtil.splitTokens(data, "\n");
      Vector iconV = new Vector();
      Toolkit kit = getToolkit();
      for (int i = 0; i < iconLines.length; i++) {
         if (iconLines[i].startsWith("//") || iconLines[i].startsWith("#")) {
            continue;
         }
         //パス,ファイル名
         String[] parts = ChatUtil.splitTokens(iconLines[i], ",");
         if (parts.length < 2) {
            continue;
         }
         String name = "/resources/" + parts[0] + parts[1];
         int p = name.lastIndexOf(".");
         name = name.substring(0, p) + ".au";
         Image img = ChatUtil.loadImage(getClass().getResourceAsStream(name), kit);
         if (img != null) {
            iconCache.put(parts[1], new ImageIcon(img));
         }
      }
   }


   /**
    * プレイヤーとしてセッションに参加する場合に呼び出します
    */
   private void login(boolean isGuest) {
      // Login type 0 joins as a player and 2 as a watcher; joinRoom passes its watch flag in here.
      int type = 0;
      if (isGuest) {
         type = 2;
      }
      String name1 = ((JTextField) widgets.get("nick1")).getText();
      String name2 = ((JTextField) widgets.get("nick2")).getText();
      String nickName = null;
      // Both name parts join with "・" when both are given, so "A" and "B" give "A・B"; otherwise
      // they are concatenated, so "A" and "" give "A".
      if (!ChatUtil.isNullOrEmpty(name1) && !ChatUtil.isNullOrEmpty(name2)) {
         nickName = name1 + "・" + name2;
      } else {
         nickName = name1 + name2;
      }

      JComboBox combo = (JComboBox) widgets.get("icon");
      int p = combo.getSelectedIndex();
      // The combo index maps straight into iconNames because both were filled in the same order.
      String iconId = (String) iconNames.elementAt(p);

      String loginCommand = "/login" + "," + nickName + "," + type + "," + iconId;
      // The room comes from the list selection again, the same index joinRoom has just checked.
      p = roomList.getMinSelectionIndex();
      String[] room = (String[]) roomRows.elementAt(p);
      //パスワード取得
      if (!room[10].equals("@none")) {
         String pass = null;
         boolean done = false;
         while (!done) {
            pass = JOptionPane.showInputDialog(this, "セッション参加用パスワードを入力してください。\n(半角英数のみ)");
            if (!ChatUtil.isNullOrEmpty(pass)) {
               if (ChatUtil2.isAlphanumeric(pass)) {
                  done = true;
                  loginCommand += ("," + pass);
               } else {
                  JOptionPane.showMessageDialog(this, "パスワードは半角英数のみを使用してください。", "", JOptionPane.ERROR_MESSAGE);
               }
            } else {
               JOptionPane.showMessageDialog(this, "ログインを中止しました", "", JOptionPane.INFORMATION_MESSAGE);
               return;
            }
         }
      }
      // A 10000 ms timeout applies while logging in; onLoginResult restores Connection.timeout for
      // non-GM seats.
      mainConn.setTimeout(10000);
      // The room's host key from field 13 is stored so onLoginResult can carry it into the resume
      // data.
      session.put("host", room[13]);
      if (viaRelay) {
         //中継モードでは認証用の情報を付けて送信する
         String payload = "cmd\t" + loginCommand;
         // In relay mode the login is wrapped here with the room id and auth routing fields;
         // sendTo passes it on unchanged because mySeat is still null.
         payload = ChatUtil2.joinFields(payload, roomId, "dummyID", "hostclient", "auth");
         sendTo(payload, mainConn);
      } else {
         //サーバにログイン指示を出す
         sendCommand(loginCommand);
      }
   }

   /**
    * 設定ファイルを読み込みます
    */

   private void loadConfig() {
      // config.ini is read from the working directory.
      System.out.println("設定ファイルを読み込みます");
    
      File file = new File("./config.ini");
      try {
         BufferedReader r = new BufferedReader(
               new InputStreamReader(new FileInputStream(file)));
         String line = null;
         Vector lineV = new Vector();
         while ((line = r.readLine()) != null) {
            lineV.addElement(line);
         }
         r.close();
         // parseSections replaces the whole map, so keys absent from the file are absent
         // afterwards.
         config = ChatUtil.parseSections(lineV);
      }
      catch (Exception e) {
         System.out.println("設定ファイルが見つかりません。新規作成します");
         // A missing or unreadable file leaves the empty map from buildWindow with only the lobby
         // address and port filled in; saveConfig writes the file later.
         config.put("lobby_addr", "lobby.example");
         config.put("lobby_port", Integer.toString(51031));
      }
      // Only the exact value "on" sets ChatUtil2.forceProxyToLocalHost, which sends relay-mode joins
      // and resumes to the local proxy.
      String forceProxy = (String)config.get("forceProxyToLocalHost");
      if( !ChatUtil.isNullOrEmpty(forceProxy) && forceProxy.equals("on")){
         ChatUtil2.forceProxyToLocalHost = true;
      } else{
         ChatUtil2.forceProxyToLocalHost = false;
      }
   }


   private void saveConfig() {
      //コンポーネントが存在するものは取り出して書き出すのだ
      JTextField nick1Field = (JTextField) widgets.get("nick1");
      JTextField nick2Field = (JTextField) widgets.get("nick2");
      JTextField gmNickField = (JTextField) widgets.get("r_nick");
      JTextField roomNameField = (JTextField) widgets.get("r_name");
      JTextField portField = (JTextField) widgets.get("listen_port");
      JTextField capacityField = (JTextField) widgets.get("r_capacity");
      JTextField commentField = (JTextField) widgets.get("r_comment");
      String data = null;
      if (portField != null) {
         data = portField.getText();
         config.put("listen_port", data);
      }
      if (gmNickField != null) {
         data = gmNickField.getText();
         data = ChatUtil2.escape(data);
         config.put("r_nick", data);
      }
      if (roomNameField != null) {
         data = roomNameField.getText();
         data = ChatUtil2.escape(data);
         config.put("r_name", data);
      }
      if (capacityField != null) {
         data = capacityField.getText();
         config.put("r_capacity", data);
      }
      if (commentField != null) {
         data = commentField.getText();
         config.put("r_comment", data);
      }
      if (nick1Field != null) {
         data = nick1Field.getText();
         data = ChatUtil2.escape(data);
         config.put("nick1", data);
      }
      if (nick2Field != null) {
         data = nick2Field.getText();
         data = ChatUtil2.escape(data);
         config.put("nick2", data);
      }
      //ライン構築
      File file = new File("./config.ini");
      // Keys are written in a fixed order as "key=value" lines, "key=" for unset ones, followed by
      // mainWinPos in the four-number form buildWindow reads.
      String content = "";
      content += configLine("nick1");
      content += configLine("nick2");
      content += configLine("lobby_addr");
      content += configLine("lobby_port");
      content += configLine("r_nick");
      content += configLine("listen_port");
      content += configLine("r_name");
      content += configLine("r_capacity");
      content += configLine("r_comment");
      content += configLine("server_addr");
      content += configLine("server_port");
      content += configLine("forceProxyToLocalHost");

      Rectangle rect = getBounds();
      data = "mainWinPos=" + rect.x + "," + rect.y+ "," + rect.width+ "," + rect.height + "\n";
      content += data;
      try {
         PrintWriter pr = new PrintWriter(
               new BufferedWriter(new FileWriter(file)));
         // 書き込み処理
         pr.println(content);
         // println adds one more line break after the last line; a failed write is only printed.
         pr.close();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns "name=value\n", "name=\n" when the key has no value, and "" for an empty name.
    */
   private String configLine(String fname) {
      String result = "";
      if (ChatUtil.isNullOrEmpty(fname)) {
         return result;
      }
      result = fname + "=";
      Object val = config.get(fname);
      if (val != null) {
         result += val;
      }
      result += "\n";
      return result;
   }


   /**
    * セッション情報をファイルから読み込みます。
    * すでにメモリ中にデータが存在する場合は読み込みません。
    */
   private void loadSession(){
      //ファイルを読み込む
      if( !session.isEmpty() ){
       //すでにメモリ中にデータが存在するときは何もしない。
       return;
      }
      // Reads ses.dat lines and parses them into session; a missing file leaves session empty, and
      // the early return above keeps data already in memory.
      Vector data = new Vector();
      File file = new File("./ses.dat");
      try {
         BufferedReader r = new BufferedReader(
               new InputStreamReader(new FileInputStream(file)));
         String line;
         while ((line = r.readLine()) != null) {
            data.addElement(line);
         }
         session = ChatUtil.parseSections(data);

         r.close();
      }
      catch (Exception e) {
         return;
      }
   }
   /**
    * セッションデータを消す
    */
   private static void deleteSession(){
      // File.delete reports failure by returning false, so a missing ses.dat raises nothing here.
      File deleteFile = new File("./ses.dat");
      try {
         deleteFile.delete();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }
   /**
    * サーバから受け取ったメッセージを振り分けます。<br>
    * @param text String
    */
   private void dispatchMessage(String text, Connection conn) {
      // Messages are tab-separated as four fields: time, speaker, type, payload. Fewer than four
      // fields are dropped, and anything after the fourth is ignored.
      StringTokenizer st = new StringTokenizer(text, "\t");
      int tokens = st.countTokens();
      if (tokens < 4) {
         return;
      }

      String time = st.nextToken();
      String speaker = st.nextToken();
      String type = st.nextToken();
      String payload = st.nextToken();

      if (type.equals("cmd")) {
         // The flag passed on is true only when this client is the GM and the line came over
         // hostConn, its link to the lobby.
         boolean ok = mySeat != null && mySeat.role == 1 && conn != null && conn == hostConn;
         // Commands run later on the Swing event thread, as displayed messages do, so the reader
         // thread does not touch Swing components itself.
         SwingUtilities.invokeLater(new CommandTask(this, this, time, speaker, payload, ok));
         return;
      }

      //メッセージを表示します
      showMessage(time, type, speaker, payload);
   }

   /**
    * メッセージの表示。<br>
    * @param time String
    * @param type String
    * @param speaker String
    */
   private void showMessage(String time, String type, String speaker, String text) {
      //メッセージを表示します
      SwingUtilities.invokeLater(
            new MessageAppender(this, logBuffer, seats,
                  iconCache, chatPane, time, type, speaker, text));

   }

   /**
    * 指定されたホストに接続し、受信を開始します
    */

   private void openConnection(String host, int port) {
      // Replaces mainConn and starts its reader only after a successful connect; callers then poll
      // mainConn.running.
      mainConn = new Connection(this);
      if (mainConn.connect(host, port)) {
         mainConn.start();
      }
   }


   /**
    * The order is: stop the hosted server, tell the lobby to close the room and close that lobby
    * link, log out a relay client, then close with reason 0. Clearing pingThread ends the monitor.
    */
   private void resetToLobby() {
      if (hostedGame != null) {
         hostedGame.stop();
         hostedGame = null;
         // Sent while hostConn is still open, then hostConn is closed.
         sendText("/r_close", false);
         if (hostConn != null) {
            hostConn.close(0);
         }
      }
      if (mainConn != null) {
		// A relay client logs out explicitly before its link is closed.
		if( viaRelay ){
			sendTo("cmd\t" + "/logout", mainConn);
		}
         mainConn.close(0);
      }
      mySeat = null;
      viaRelay = false;
      pingThread = null;
      hostSession = null;
      // Same default memo text as buildWindow sets.
      bulletinArea.setText("【ＧＭメモ】\n" +
                                   "・ここの内容はＧＭが書き換え可能/全PCに公開。\n" +
                                   "・敵ゴーストの達成値（気・術・神）や、ゴーストウォールの構成は、このメモを使ってPCに公開しておくと便利です。\n" +
                                   "\n" +
                                   "【ＧＭはこれを覚えて！】\n" +
                                   "・ＧＭが鍵の形をした「ＬＯＣＫボタン」を押すと、全PCは新しく手札を出せなくなります。もう一度押すと解除。\n" +
                                   "・「ＬＯＣＫ」中に「ゴミ箱ボタン」を押すと、場のカードを全部捨て札にします。"
                                   );
      bulletinSnapshot = "";
      // Shows the lobby card again.
      cardLayout.show(getContentPane(), "conf");
      //不要なウィンドウとメニューを無効化
      controlDialog.hide();
      cardDialog.hide();
      chatDialog.hide();
      bulletinDialog.hide();

      // Session menus and the GM menu go back to disabled and the seat table is emptied.
      String[] menus = {"mi_savelog", "mi_disconnect"};
      for (int i = 0; i < menus.length; i++) {
         JMenuItem item = (JMenuItem) widgets.get(menus[i]);
         item.setEnabled(false);
      }
      JMenu m = (JMenu) widgets.get("menu_gm");
      m.setEnabled(false);
      seats.clear();
      JMenuItem item = (JMenuItem) widgets.get("mi_killconnect");
      item.setEnabled(false);
   }

   /**
    * Closes both links with reason 1. A ConnectionThread is created only when no monitor is
    * running and none exists yet. When the menu calls this during a live session, the monitor
    * stops hearing replies, ends after about 20 s and calls back here with pingThread cleared,
    * which then creates the thread.
    */
   private void reconnectSession(){
     this.repaint();
     if( mainConn != null ){
        mainConn.close(1);
     }
     if( hostConn != null ){
        hostConn.close(1);
     }
     if( pingThread == null && reconnector == null ){
        reconnector = new ConnectionThread(this);
     }
   }

   /**
    * 接続が切れたときに呼び出されます
    */
   @Override
   public final void onClosed(Connection conn, int reason) {
      // For a GM, closures matter only once the hosted server stops accepting; then the session is
      // dropped and the lobby returns. For others only mainConn is marked not running, which stops
      // sendTo and the wait loops in joinRoom and resumeSession.
      if (conn == null) {
         return;
      }
      if (hostedGame != null) {
         if (!hostedGame.accepting) {
            session.clear();
            deleteSession();
            resetToLobby();
            logLine("セッションから退室しました");
         }
         return;
      }
      if (conn == mainConn) {
         mainConn.running = false;
      }
   }

   /**
    * 受信したメッセージを処理します
    */
   @Override
   public final void onLine(String text, Connection conn) {
      // Any "#" in the line, even inside chat text, sends it down this path; such a line must
      // split into exactly five parts, and only the fifth is dispatched.
      if (text.indexOf("#") != -1) {
         String[] parts = ChatUtil.splitTokens(text, "#");
         if (parts.length != 5) {
            showError("invalid message receive?\n" + text);
            return;
         }
         dispatchMessage(parts[4], conn);
         return;
      }
      dispatchMessage(text, conn);
   }

   private void sendTo(String text, Connection conn) {
      if (conn == null) {
         return;
      }
      if (!conn.running) {
         return;
      }
      // Lines for mainConn are rerouted: a GM hands them to its local ClientSession without
      // touching the network, a relay client with a seat wraps them with room id, seat id and
      // "gen" routing, and others send them as is. Other connections always get the text
      // unchanged.
      if (conn == mainConn) {
         if (hostedGame == null) {
            if (viaRelay && mySeat != null) {
               //中継モードでは宛先情報を付けて送信する
               conn.sendLine(ChatUtil2.joinFields(text, roomId, mySeat.id, "hostclient", "gen"));
               return;
            }
            conn.sendLine(text);
            return;
         }
         hostSession.onLine(text, null);
         return;
      }
      conn.sendLine(text);
   }

   /**
    * Sends without relay wrapping; resumeSession uses it because it adds its own auth routing
    * fields.
    */
   private static void sendDirect(String text, Connection conn) {
      if (conn == null) {
         return;
      }
      if (!conn.running) {
         return;
      }
      conn.sendLine(text);
   }

   /**
    * Adds the command type field and leaves the route to sendToActive.
    */
   final void sendCommand(String command) {
      sendToActive("cmd\t" + command);
   }

   /**
    * GMの場合は自分のサーバへ、それ以外は接続中のホストへ送信します
    */
   private void sendToActive(String text) {
      // A GM's lines reach its own server through hostSession; mainConn plays no part for the GM.
      if (hostedGame == null) {
         sendTo(text, mainConn);
         return;
      }
      hostSession.onLine(text, null);
   }

   /**
    * A null conn closes the former lobbyConn and opens a fresh one, so every requestRoomList opens
    * a new lobby connection.
    */
   private boolean connectLobbyAt(Connection conn, String host, String port) {
      // Blocks the calling thread: up to 10 connect attempts 2000 ms apart, then up to 10
      // one-second checks for running, then one more second before the version check, about 31
      // seconds at worst.
      if (port == null) {
         showError("ロビーサーバのポート指定が不正です。config.iniの[lobby_port]の内容を確認してください。");
         return false;
      }
      boolean attempted = false;
      logLine("ロビーに接続します:[" + host + ":" + port + "]");
      if (conn == null) {
         if (lobbyConn != null) {
            lobbyConn.close(0);
         }
         lobbyConn = new Connection(this);
         conn = lobbyConn;
      }
      boolean success = false;
      //最大10回まで接続を試みる
      for (int i = 0; i < 10; i++) {
         try {
            attempted = true;
            success = conn.connect(host, Integer.parseInt(port));
         } catch (Exception e) {
            showError("ロビーサーバが見つかりません");
         }
         if (success) {
            break;
         }
         try {
            Thread.sleep(2000L);
         } catch (Exception e) {
         }
      }
      if (!success) {
         if (attempted) {
            // After failed attempts hostConn is set to null, whichever connection was being tried.
            hostConn = null;
         }
         conn.close(0);
         return false;
      }
      conn.start();
      boolean ready = false;
      for (int i = 0; i < 10; i++) {
         if (conn.running) {
            ready = true;
            break;
         }
         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
         }
      }
      if (!ready) {
         showError("ロビーサーバへ接続できませんでした");
         conn.close(0);
         return false;
      }
      try {
         Thread.sleep(1000L);
      } catch (Exception e) {
      }
      // Every new lobby connection announces the client version; onVersionCheck handles the reply.
      conn.sendLine("cmd\t/chkver,132");
      return true;
   }

   /**
    * Uses lobby_addr and lobby_port, which loadConfig fills from config.ini or its defaults.
    */
   private boolean connectLobby(Connection conn) {
      return connectLobbyAt(conn, (String) config.get("lobby_addr"), (String) config.get("lobby_port"));
   }

   /**
    * ロビーにメッセージを送信します。viaLobbyがtrueの場合は新しくロビーに接続します
    */
   private void sendText(String text, boolean viaLobby) {
      // Empty text is dropped. With viaLobby true a fresh lobby connection is opened for this one
      // send, closing the previous one; otherwise the text goes on hostConn.
      if (ChatUtil.isNullOrEmpty(text)) {
         return;
      }
      Connection conn;
      if (viaLobby) {
         if (!connectLobby(null)) {
            showError("ロビーサーバへ接続できませんでした(01)");
            return;
         }
         conn = lobbyConn;
      } else {
         conn = hostConn;
      }
      if (conn == null) {
         return;
      }
      if (!conn.running) {
         return;
      }
      String route = "";
      // A leading "/" marks a command; anything else is sent as chat.
      if (text.startsWith("/")) {
         route += ("cmd" + "\t");
      } else {
         route += ("msg" + "\t");
      }
      sendTo(route + text, conn);
   }

   /**
    * This needs mySeat. onSessionRename passes "", which empties the rule part of the title until
    * the next onGameInit.
    */
   private void updateTitle(String rule) {
      // Example: seat "Ann", session "S", rule "A/B" and GM "G" give "Ann : [S] <A/B> GM:G)"
      // before the fixed suffix.
      String title = "[" + sessionName + "] <" + rule + "> GM:" + gmNick + ")";
      setWindowTitle(mySeat.name + " : " + title);
   }

   /**
    * 選択された引き札を山札に戻します
    */
   private void returnDrawnCards() {
      // Marked drawn cards are unmarked and listed with a trailing bar, so cards 12 and 15 give
      // "/cd_ret_h,<seat id>,12|15|".
      String ids = "";
      for (int i = 0; i < mySeat.drawnCards.size(); i++) {
         Card card = (Card) mySeat.drawnCards.elementAt(i);
         if (card.marked) {
            card.marked = false;
            ids += card.cardId + "|";
         }
      }
      sendCommand("/cd_ret_h," + mySeat.id + "," + ids);
      buttonPanel.setButtonsEnabled(new int[]{5});
      ChatUtil2.clearMarks(mySeat.drawnCards);
      buttonPanel.repaint();
   }

   /**
    * 選択されたカードを操作します(0:閉じる 1:開く 2:タップ 4:開いた札を戻す)
    */
   private void manipulateCards(int operation) {
      // Not seated means nothing to do.
      if (mySeat == null) {
         return;
      }
      //場のカードが選択されている場合は手元に取る
      for (int i = 0; i < stageCards.size(); i++) {
         // Stage selection wins: if any stage card is marked, every marked stage card is sent with
         // "get" and the requested operation is ignored.
         Card card = (Card) stageCards.elementAt(i);
         if (card.marked) {
            String ids = "";
            for (int j = 0; j < stageCards.size(); j++) {
               Card stageCard = (Card) stageCards.elementAt(j);
               if (stageCard.marked) {
                  stageCard.marked = false;
                  ids += stageCard.cardId + "|";
               }
            }
            sendCommand("/pcd_manipulate," + mySeat.id + "," + "get" + "," + ids);
            buttonPanel.setButtonsEnabled(new int[]{5});
            ChatUtil2.clearMarks(mySeat.drawnCards);
            buttonPanel.repaint();
            return;
         }
      }
      Vector targets = new Vector();
      // Players act on their own seat. A GM acts on its own seat in phase 0, and in phase 1 also
      // on every other non-watcher seat that has marked cards; other phases and other roles do
      // nothing.
      if (mySeat.role == 0) {
         targets.addElement(mySeat);
      } else {
         if (mySeat.role != 1) {
            return;
         }
         if (phase == 1) {
            targets.addElement(mySeat);
            Enumeration enu = seats.elements();
            while (enu.hasMoreElements()) {
               Room seat = (Room) enu.nextElement();
               if (seat != mySeat && seat.role != 2 && ChatUtil2.hasMarked(seat)) {
                  targets.addElement(seat);
               }
            }
         } else {
            if (phase != 0) {
               return;
            }
            targets.addElement(mySeat);
         }
      }
      for (int i = 0; i < targets.size(); i++) {
         Room seat = (Room) targets.elementAt(i);
         Vector moved = new Vector();
         // Operation 1 moves marked hand cards to opened and 2 to tapped; 0 moves marked opened
         // and tapped cards back to hand, 4 only opened ones.
         if (operation == 1) {
            ChatUtil2.moveMarked(seat.handCards, seat.openedCards, moved);
         } else if (operation == 2) {
            ChatUtil2.moveMarked(seat.handCards, seat.tappedCards, moved);
         } else if (operation == 0) {
            ChatUtil2.moveMarked(seat.openedCards, seat.handCards, moved);
            ChatUtil2.moveMarked(seat.tappedCards, seat.handCards, moved);
         } else if (operation == 4) {
            ChatUtil2.moveMarked(seat.openedCards, seat.handCards, moved);
         }
         // A seat where nothing moved only has its drawn-card marks cleared.
         if (moved.isEmpty()) {
            ChatUtil2.clearMarks(seat.drawnCards);
            buttonPanel.repaint();
         } else {
            String command = "/cd_manipulate," + seat.id + "," + operation + ",";
            // The message field is read and cleared by the first seat that moved cards, so later
            // seats in the same action send "@none".
            String text = messageField.getText();
            messageField.setText("");
            String message = ChatUtil2.escape(text);
            if (ChatUtil.isNullOrEmpty(message)) {
               message = "@none";
            }
            command += message + ",";
            // Ids are joined without a trailing bar: opening cards 3 and 7 with text "hi" sends
            // "/cd_manipulate,<seat id>,1,hi,3|7".
            for (int j = 0; j < moved.size(); j++) {
               Card card = (Card) moved.elementAt(j);
               command += card.cardId;
               if (j != moved.size() - 1) {
                  command += "|";
               }
            }
            sendCommand(command);
         }
      }
      cardView.clearSelection();
      buttonPanel.setButtonsEnabled(new int[]{5});
   }

   /**
    * 選択されたカードを捨て札にします
    */
   private void disposeCards() {
      if (mySeat == null) {
         return;
      }
      Vector targets = new Vector();
      // Only a GM can discard stage cards. Marked stage cards send /stp_dispose; otherwise marked
      // drawn cards send /cd_dispose.
      if (mySeat.role == 1) {
         for (int i = 0; i < stageCards.size(); i++) {
            Card card = (Card) stageCards.elementAt(i);
            if (card.marked) {
               targets.addElement(card);
            }
         }
      }
      String suffix = "," + mySeat.id + ",";
      String command;
      if (targets.isEmpty()) {
         command = "/cd_dispose" + suffix;
         for (int i = 0; i < mySeat.drawnCards.size(); i++) {
            Card card = (Card) mySeat.drawnCards.elementAt(i);
            if (card.marked) {
               targets.addElement(card);
            }
         }
      } else {
         command = "/stp_dispose" + suffix;
      }
      // With nothing marked no command is sent.
      if (targets.isEmpty()) {
         buttonPanel.setButtonsEnabled(new int[]{5});
         return;
      }
      // Example: marked cards 4 and 9 give "/cd_dispose,<seat id>,4|9".
      for (int i = 0; i < targets.size(); i++) {
         Card card = (Card) targets.elementAt(i);
         command += card.cardId;
         if (i != targets.size() - 1) {
            command += "|";
         }
      }
      sendCommand(command);
      buttonPanel.setButtonsEnabled(new int[]{5});
   }

   /**
    * 選択された引き札をクライシス場に出します
    */
   private void transferCards() {
      // Acts only when seated with drawn cards; marked drawn cards are sent with "drop", each id
      // followed by a bar.
      if (mySeat != null && !mySeat.drawnCards.isEmpty()) {
         // The GM's cards cannot be dropped this way.
         if (mySeat.role == 1) {
            showError("リードカードはクライシス場に出せません");
            return;
         }
         String command = "/pcd_manipulate," + mySeat.id + "," + "drop" + ",";
         for (int i = 0; i < mySeat.drawnCards.size(); i++) {
            Card card = (Card) mySeat.drawnCards.elementAt(i);
            if (card.marked) {
               command += card.cardId + "|";
            }
         }
         sendCommand(command);
         ChatUtil2.clearMarks(mySeat.drawnCards);
         cardView.clearSelection();
         buttonPanel.setButtonsEnabled(new int[]{5});
         return;
      }
   }

   private void changeIcon() {
      JComboBox combo = (JComboBox) widgets.get("icon_main");
      int p = combo.getSelectedIndex();
      String iconId = (String) iconNames.elementAt(p);
      // Sends /set_icon only when the selection differs from the seat's icon, then repaints both
      // panels at once. onLoginResult calls this to push the chosen icon after login.
      if (mySeat.icon.equals(iconId)) {
         return;
      }
      mySeat.icon = iconId;
      sendCommand("/set_icon," + mySeat.id + "," + iconId);
      buttonPanel.paint(buttonPanel.getGraphics());
      cardView.paint(cardView.getGraphics());
   }

   /**
    * Each request opens a new lobby connection; the answer is handled by onRoomList.
    */
   final void requestRoomList() {
      sendText("/r_list", true);
   }

   private void saveLog() {
      // Nothing is saved for sessions without chat or when the user declines.
      if (!chatEnabled) {
         return;
      }
      if (!confirm("ログの保存", "ログを保存しますか？")) {
         return;
      }
      String log = logBuffer.toString();
      String dir = "./log";
      try {
         File folder = new File(dir);
         folder.mkdirs();
      } catch (Exception e) {
         e.printStackTrace();
      }
      // The file name is the escaped session name, "_" and the formatted current time, under
      // ./log.
      String fileName = ChatUtil2.escape(sessionName) + "_"
            + ChatUtil.formatTime(System.currentTimeMillis(), true, true) + ".txt";
      String path = dir + "/" + fileName;
      // StringTokenizer yields no empty tokens, so blank lines in the log are not written.
      StringTokenizer st = new StringTokenizer(log, "\n");
      try {
         File file = new File(path);
         PrintWriter pr = new PrintWriter(new BufferedWriter(new FileWriter(file)));
         while (st.hasMoreTokens()) {
            pr.println(st.nextElement());
         }
         pr.close();
         JOptionPane.showMessageDialog(this,
               "以下のファイルにログを保存しました。\n" + file.getAbsolutePath(),
               "保存成功", JOptionPane.INFORMATION_MESSAGE);
      } catch (Exception e) {
         JOptionPane.showMessageDialog(this, "ログの保存に失敗しました。", "保存失敗",
               JOptionPane.ERROR_MESSAGE);
         e.printStackTrace();
      }
   }

   /**
    * 一覧で選択されたセッションに接続し、ログインします
    */
   private void joinRoom(boolean watch) {
      int index = roomList.getMinSelectionIndex();
      if (index < 0) {
         showError("参加するセッションを選択してください。");
         return;
      }
      if (index >= roomRows.size()) {
         showError("セッションの選択肢が不正です:" + index + "/" + roomRows.size());
         return;
      }
      String[] room = (String[]) roomRows.elementAt(index);
      String host = room[1];
      String port = room[2];
      // Row fields: 0 id, 1 host, 2 port, 3 "f" for relay mode, 4 name, 5 GM, 6 and 7 the pair
      // shown as "(6/7)" in the list, 10 password or "@none", 11 chat flag, 13 host key.
      boolean relayMode = room[3].equals("f");
      boolean useChat = !room[11].equals("false");
      String name = room[4];
      String gm = room[5];
      // A room counts as full when fields 6 and 7 are equal strings; watchers skip this check.
      if (!watch && room[6].equals(room[7])) {
         showError("そのセッションはPC人数が定員に達しているため、参加はできません。");
         return;
      }
      String text = "セッション[" + name + "]";
      text += " (GM:" + gm + ")\n";
      if (!useChat) {
         text += "(チャット未使用)\n";
      }
      if (!confirm("接続", text + "\nに接続します。よろしいですか？")) {
         return;
      }
      viaRelay = relayMode;
      // With forceProxyToLocalHost on, relay rooms are reached through the local proxy on port
      // 30000 instead.
      if (viaRelay && ChatUtil2.forceProxyToLocalHost) {
         host = "127.0.0.1";
         port = "30000";
      }
      roomId = room[0];
      logLine("セッションに接続しています…");
      openConnection(host, Integer.parseInt(port));
      // Waits up to 30 seconds, checking once a second, before giving up.
      int wait = 30;
      while (!mainConn.running) {
         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
         }
         if (--wait <= 0) {
            break;
         }
      }
      if (mainConn != null && mainConn.running) {
         logLine("セッションに接続しました。ログインしています…");
         // The watch flag becomes the login type.
         login(watch);
         return;
      }
      showError("セッションに接続できませんでした。セッション一覧を更新してそのセッションが参加可能かどうか再度確認してください。");
   }

   /**
    * 前回接続したセッションに復帰します
    */
   final void resumeSession(String[] room) {
      String host = room[1];
      String port = room[2];
      boolean relayMode = room[3].equals("f");
      // Cleared so a later reconnectSession may create a new ConnectionThread.
      reconnector = null;
      viaRelay = relayMode;
      if (viaRelay && ChatUtil2.forceProxyToLocalHost) {
         host = "127.0.0.1";
         port = "30000";
      }
      roomId = room[0];
      logLine("セッションに接続しています…");
      openConnection(host, Integer.parseInt(port));
      int wait = 30;
      while (!mainConn.running) {
         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
         }
         if (--wait <= 0) {
            break;
         }
      }
      if (mainConn != null && mainConn.running) {
         logLine("セッションに接続しました。ログインしています…");
         // sesid comes from the resume data; the seat id comes from mySeat while it still exists,
         // else from the saved selfid.
         String sesid = (String) session.get("sesid");
         String seatId;
         if (mySeat != null) {
            seatId = mySeat.id;
         } else {
            seatId = (String) session.get("selfid");
         }
         String command = "cmd\t/resume," + sesid + "," + seatId;
         mainConn.setTimeout(10000);
         // In relay mode the resume gets auth routing fields here and goes through sendDirect, so
         // sendTo adds no second wrapping.
         if (viaRelay) {
            String payload = ChatUtil2.joinFields(command, roomId, "dummyID", "hostclient", "auth");
            sendDirect(payload, mainConn);
         } else {
            sendDirect(command, mainConn);
         }
         // Tells onLoginResult to keep the chat log.
         resumed = true;
         return;
      }
      showError("セッションに復帰できませんでした。GMがセッションを終了した可能性があります。");
   }

   private void showGameButtons(boolean gm) {
      // Every listed button is made visible for all roles; the flag only enables the GM menu.
      String[] names = {"cd_draw", "cd_return", "cd_undo", "cd_op", "cd_cl", "cd_tap", "cd_dispose"};
      for (int i = 0; i < names.length; i++) {
         JButton button = (JButton) widgets.get(names[i]);
         button.setVisible(true);
      }
      if (gm) {
         JMenu menu = (JMenu) widgets.get("menu_gm");
         menu.setEnabled(true);
      }
      repaint();
   }

   /**
    * 必要なパネルを表示します
    */
   private void applyRoleView() {
      //メニューを有効化
      String[] menus = {"mi_savelog", "mi_disconnect"};
      for (int i = 0; i < menus.length; i++) {
         JMenuItem item = (JMenuItem) widgets.get(menus[i]);
         // Index 0 is save log, enabled only with chat; disconnect is always enabled.
         if (i != 0 || chatEnabled) {
            item.setEnabled(true);
         }
      }
      // Dialogs are placed before they are shown.
      placeWindows();
      CardDetailPanel cdp = ((CardDetailPanel) widgets.get("cdp_roll"));
      cdp.showCard(null);
      cardDialog.show();
      controlDialog.show();
      bulletinDialog.show();
      // Watchers lose the control dialog but keep the memo.
      if (mySeat.role == 2) {
         //観戦モードはこれだけ。
         controlDialog.hide();
         bulletinDialog.show();
      }
      JLabel label = (JLabel) widgets.get("chat_label");
      if (chatEnabled) {
         chatDialog.show();
         messageField.setVisible(true);
         label.setText("<html>発言を入力してボタンを押すことで<br>札を出しながら発言できます。");
      } else {
         chatDialog.hide();
         messageField.setVisible(false);
         label.setText("<html>アイコンを選択できます。");
      }
   }

   /*
    * メニューからのイベントもイベントとして受け取ります
    */

   @Override
   public final void actionPerformed(ActionEvent evt) {
      // The first block handles lobby and menu commands that need no seat; the rest needs a seat
      // that is not a watcher.
      String stCommand = evt.getActionCommand();
      // Popup items act on the text component that opened the popup.
      if (stCommand.startsWith("pop_")) {
         JTextComponent invoker = (JTextComponent) popupMenu.getInvoker();
         if (stCommand.equals("pop_copy")) {
            invoker.copy();
         } else if (stCommand.equals("pop_cut")) {
            invoker.cut();
         } else if (stCommand.equals("pop_paste")) {
            invoker.paste();
         }
         return;
      } else {
         if (stCommand.equals("start_server")) {
            if (hostedGame != null) {
               showError("既にサーバが起動しています:" + hostedGame.port);
               return;
            }
            // validateFields(1) checks ports and capacity before any of them is parsed below.
            if (!validateFields(1)) {
               return;
            }
            //キャラ名、ポート番号、部屋名を指定され、OKボタンが押されたらサーバを構築して自身も接続
            JTextField nickField = ((JTextField) widgets.get("r_nick"));
            JTextField portField = ((JTextField) widgets.get("listen_port"));
            JTextField nameField = ((JTextField) widgets.get("r_name"));
            JTextField capacityField = ((JTextField) widgets.get("r_capacity"));
            JTextField passField = ((JTextField) widgets.get("r_pass"));
            chatEnabled = true;
            String port = portField.getText();
            String gmNick = nickField.getText();
            gmNick = ChatUtil2.escape(gmNick);
            String roomName = nameField.getText();
            roomName = ChatUtil2.escape(roomName);
            String capacity = capacityField.getText();
            String pass = passField.getText();
            // Names are checked after escaping, so the test applies to what is sent.
            if (ChatUtil.isNullOrEmpty(gmNick)) {
               showError("GMニックネームを入力してください。");
               return;
            }
            if (ChatUtil.isNullOrEmpty(roomName)) {
               showError("部屋名を入力してください。");
               return;
            }
            if (!ChatUtil.isNullOrEmpty(pass) && !ChatUtil2.isAlphanumeric(pass)) {
               showError("パスワードは半角英数のみを使用してください。");
               return;
            } else {
               // Rule choices come from the creation check boxes; rules[0] is the summary shown in
               // the confirmation and rules[1] the id string stored as cardSets.
               String[] rules = collectRules( (JCheckBox[]) widgets.get("ckb_rule") );
               String sets = rules[0];
               String setData = rules[1];

               String text = "以下の設定でセッションを作成してよろしいですか？\n\n";
               text += "GMニックネーム:" + gmNick + "\n";
               text += "セッション名　:" + roomName + "\n";
               text += "最大PC人数　　:" + capacity + "\n";
               if (ChatUtil.isNullOrEmpty(pass)) {
                  text += "パスワード　:なし" + "\n";
               } else {
                  text += "パスワード　:\n" + pass + "\n";
               }

               text += "使用ルール　　:\n" + sets + "\n";

               if (confirm("セッションの作成", text)) {
                  if (ChatUtil.isNullOrEmpty(pass)) {
                     pass = "@none";
                  }
                  if (hostedGame != null) {
                     return;
                  }
                  // A new rule code for every session, sent as the last /r_make field.
                  ruleCode = ChatUtil2.randomDigits(32);
                  hostedGame = new RoomServer(Integer.parseInt(port));

                  hostedGame.topic = roomName;
                  hostedGame.maxPlayers = Integer.parseInt(capacity);
                  hostedGame.roomPassword = pass;
                  hostedGame.useChat = chatEnabled;
                  hostedGame.cardSets = setData;
                  hostedGame.gameTitle = "";
                  hostedGame.start();
                  // hostSession is how sendToActive and sendTo reach the server this GM runs.
                  hostSession = new ClientSession(hostedGame, this);
                  //ローカルアドレスの各値の前に乱数を挟んでパスワードを作る
                  String localAddress = null;
                  try {
                     localAddress = InetAddress.getLocalHost().getHostAddress();
                  } catch (Exception uhe) {
                     // Without the local address the key is made from the loopback one.
                     localAddress = "127.0.0.1";
                  }
                  // The key puts four random digits before each dotted part of the local address,
                  // so a.b.c.d gives ####a####b####c####d; createRoom stores it in session as
                  // host.
                  StringTokenizer local = new StringTokenizer(localAddress, ".");
                  hostedGame.hostKey = ChatUtil2.randomDigits(4) + local.nextToken()
                        + ChatUtil2.randomDigits(4) + local.nextToken()
                        + ChatUtil2.randomDigits(4) + local.nextToken()
                        + ChatUtil2.randomDigits(4) + local.nextToken();
                  hostedGame.removeAllMembers(true, 0);
                  repaint();

                  // Window state and list-refusal values are 0; the lobby's reply arrives in
                  // onRoomCreated.
                  createRoom(port, roomName, gmNick, 0, Integer.parseInt(capacity), 0,
                        //そのセッションへのアクセスキー
                        pass,
                  //テキストチャットが使用可能か否か
                  chatEnabled);
               }
            }
         } else if (stCommand.equals("join")) {
            // Joining needs a name; watching uses type 2, which has no checks.
            if (!validateFields(0)) {
               return;
            }
            //セッション参加処理
            saveConfig();
            // Settings are saved before connecting, so typed names are kept even if the join
            // fails.
            joinRoom(false);
            return;
         } else if (stCommand.equals("watch")) {
            if (!validateFields(2)) {
               return;
            }
            saveConfig();
            joinRoom(true);
         } else if (stCommand.equals("get_icon")) {
            JTextField idField = (JTextField) widgets.get("tw_chrid");
            JTextField passwordField = (JTextField) widgets.get("tw_passwd");
            String charId = idField.getText();
            String password = passwordField.getText();
            if (ChatUtil.isNullOrEmpty(password) || ChatUtil.isNullOrEmpty(charId)) {
               showError("キャラクターIDおよびパスワードが未入力です。アイコンを使用しない場合は、アイコン取得ボタンを押す必要はありません。");
               return;
            } else {
               // Character id and password go to the lobby with the fixed tag "tw2" over a fresh
               // connection; the reply is handled by onIconResult.
               String command = "/icon_url" + "," + charId + "," + password + "," + "tw2";
               sendText(command, true);
               return;
            }
         } else if (stCommand.equals("getroomlist")) {
            requestRoomList();
            return;
         } else if (stCommand.equals("close_connection")) {
            // Does nothing.
            return;
         } else if (stCommand.equals("message_send")) {
            String text = messageField.getText();
            messageField.setText("");
            if (!ChatUtil.isNullOrEmpty(text)) {
               String route = "";
               if (text.startsWith("/")) {
                  route += ("cmd" + "\t");
               } else {
                  route += ("msg" + "\t");
               }
               // Only chat is escaped: escaping turns a command's "/" and "," into full-width
               // forms that the server cannot read.
               if (!text.startsWith("/")) {
                  text = ChatUtil2.escape(text);
               }
               route += (text);
               sendToActive(route);
            }
            return;
         } else if (stCommand.equals("disconnect")) {
            leaveSession();
            return;
         } else if (stCommand.equals("killconnect")) {
            // After confirmation the links are closed and the monitor or a ConnectionThread
            // restores the session.
            if( !confirm("接続のリセット",
                  "一度接続を切断し、セッションの復旧を試みます。よろしいですか？"))
               return;
            logLine("接続をリセットします。しばらくお待ち下さい。");
            reconnectSession();
            return;
         } else if (stCommand.equals("close")) {
            // While seated, closing only leaves the session; the program exits only from the
            // lobby.
            if (mySeat != null) {
               leaveSession();
            } else {
               confirmExit();
            }
            return;
         } else if (stCommand.equals("savelog")) {
            saveLog();
            return;
         } else if(stCommand.equals("locatewindow")){
            placeWindows();
            return;
         } else if (stCommand.equals("version")) {
            String text = "シルバーレインＲＰＧ専用チャットソフト『メガリスドライブ』\n" + "MegalithDrive\n";
            // Formats the version as its first digit, a dot and the remaining digits.
            String version = "132".substring(0, 1) + "." + "132".substring(1, "132".length()) + "-" + "200909301015";
            text += "Version " + version + "\n\n";
            JOptionPane.showMessageDialog(this,
                  text + "copyright (c) 2008 ExampleWorks\nhttp://srp.example/",
                  "バージョン情報", JOptionPane.INFORMATION_MESSAGE);
            return;
         }
      }

      /**************************************************************************
       * 操作パネル用のイベント処理
       *************************************************************************/
      // Everything below needs a seat that is not a watcher (role 2).
      if (mySeat == null || mySeat.role == 2) {
         return;
      }
      // Player actions from the control panel; each sends a command naming the own seat.
      if (stCommand.equals("cd_draw")) {
         sendCommand("/cd_draw," + mySeat.id);

      } else if (stCommand.equals("cd_return")) {
        returnDrawnCards();
      } else if (stCommand.equals("cd_op")) {
         manipulateCards(1);
      } else if (stCommand.equals("cd_tap")) {
         manipulateCards(2);
      } else if (stCommand.equals("cd_cl")) {
         manipulateCards(0);
      } else if (stCommand.equals("cd_undo")) {
         sendCommand("/cd_undo," + mySeat.id);
      } else if (stCommand.equals("cd_dispose")) {
// Stage or hand discard is decided inside disposeCards by role and marks.
disposeCards();
      } else if (stCommand.equals("cd_transfer")) {
         transferCards();
      } else if (stCommand.equals("change_icon")) {
         changeIcon();
      } else if (stCommand.equals("m_write")) {
         // The memo is escaped and its line breaks become "|" before it is stored and sent.
         JTextArea memo = (JTextArea) widgets.get("memo_pl");
         String data = memo.getText();
         data = ChatUtil2.escape(data);
         String line = ChatUtil.replaceDelimiter(data, "\n", "|");
         mySeat.memo = line;
         sendCommand("/memo," + mySeat.id + "," + mySeat.memo);
         return;
      } else if (mySeat.role != 1) {
         return;
      } else if (stCommand.equals("st_fix")) {
         sendCommand("/st_fix");
      } else if (stCommand.equals("st_unfix")) {
         sendCommand("/st_unfix");
      } else if (stCommand.equals("st_clean")) {
         // Stage clean asks first; the text warns that PCs can undo only up to this point and that
         // cards on the crisis field stay.
         if (!confirm("場の削除",
               "場に出された札を全て捨札にし、場の状態を確定します。よろしいですか？\n\n" +
               "PCはこの時点までしかアンドゥできなくなります。\n" +
               "また、この操作ではクライシス場のカードは削除されません。\n" +
               "(クライシス場のカードを削除するには、場をロックしてから[捨てる]ボタンで行ってください)")) {
            return;
         }
         sendCommand("/st_clean");
         return;
     } else if (stCommand.equals("st_undo")) {
         sendCommand("/st_undo");
         return;
     } else if(stCommand.equals("rule_set")){
         // The dialog boxes and the creation boxes both follow ChatUtil2.setIds, so the choice is
         // copied back by index. The ids go out with /st_init, and refreshRoom re-announces the
         // room to the lobby.
         JCheckBox[] boxs = (JCheckBox[]) widgets.get("ckb_rule");
         JCheckBox[] dialogBoxs = (JCheckBox[]) widgets.get("ckb_rule_dialog");
         String[] rules =  collectRules(dialogBoxs);
         for(int i = 0; i< dialogBoxs.length; i++){
            if(dialogBoxs[i].isSelected() ){
               boxs[i].setSelected(true);
            }else{
               boxs[i].setSelected(false);
            }
         }
         ruleDialog.dispose();
         sendCommand("/st_init" + "," + rules[1]);
         refreshRoom();
         return;
     } else if(stCommand.equals("rule_close")){
         ruleDialog.dispose();
         return;
     } else if (stCommand.equals("st_init")) {
         //ルール選択ダイアログに現在のルールを反映して表示

         String sets = hostedGame.cardSets;
         // The dialog boxes are cleared, then ticked from the current cardSets of the hosted game.
         JCheckBox[] rules = (JCheckBox[]) widgets.get("ckb_rule_dialog");
         for(int i = 0; i < rules.length; i++){
            rules[i].setSelected(false);
         }
         // cardSets is walked one character at a time, and each character is compared with
         // ChatUtil2.setIds, so this only matches one-character ids. The "/" separators that
         // collectRules puts between ids match nothing and are skipped; "A/B" is read as A, /, B.
         for(int i = 0; i < sets.length(); i++){
            String choice = sets.substring(i, i+1);
            for(int j = 0; j< ChatUtil2.setIds.length; j++){
                if( ChatUtil2.setIds[j].equals(choice)){
                   rules[j].setSelected(true);
                }
            }
         }

         // The dialog is modal, so this call returns only after OK or cancel disposes it.
         ruleDialog.show();
         return;
      } else if (stCommand.equals("st_shuffle")) {
         int choice = JOptionPane.showOptionDialog(this,
               "どれをシャッフルしますか？",
               "山札のシャッフル", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
               new String[]{"ロールカード", "リードカード", "キャンセル"},
               "キャンセル");
         // 0 reshuffles role cards and 1 lead cards, each after a second confirmation; cancel or
         // closing the dialog (-1) does nothing.
         switch (choice) {
            case 0:
               if (!confirm("ロールカード",
                     "ロールカードの捨札を山札に戻し、シャッフルします。よろしいですか？")) {
                  return;
               }
               sendCommand("/st_shuffle");
               return;
            case 1:
               if (!confirm("リードカード",
                     "リードカードの捨札を山札に戻し、シャッフルします。よろしいですか？")) {
                  return;
               }
               sendCommand("/st_shuffle_lc");
               break;
            default:
               break;
         }
         return;
      } else if (stCommand.equals("btn_bulletin")) {
         sendBulletin();
         return;
      } else if (stCommand.equals("cd_drawlc")) {
         sendCommand("/cd_drawlc");
      } else if (stCommand.equals("cd_rnd")) {
         sendCommand("/cd_rnd");
      } else if (stCommand.equals("gm_kick")) {
         // The target is the seat selected on the board; no selection or the GM's own seat is
         // refused.
         if (cardView.selectedSeat == null ||
             cardView.selectedSeat == mySeat
             ) {
            showError("PCの指定が正しくありません");
            return;
         }
         Room target = cardView.selectedSeat;

         if (!confirm("PCに退室してもらう",
                            target.name + " さんに退室してもらいますか？")) {
            return;
         }
         sendCommand("/kick," + mySeat.id + "," + target.id);

      }else if (stCommand.equals("topic")) {
         String input = JOptionPane.showInputDialog(this,
               "部屋タイトルを\n[" + sessionName + "]\nから変更します");
         if (ChatUtil.isNullOrEmpty(input)) {
            return;
         }
         // Blank input, or input that escaping leaves empty, sends nothing; the server's answer
         // arrives in onSessionRename.
         input = ChatUtil2.escape(input);
         if (ChatUtil.isNullOrEmpty(input)) {
            return;
         }
         sendCommand("/topic," + input);
      } 
   }

   /**
    * 入力フィールドの内容をチェックします
    */

   private boolean validateFields(int type) {
      // Type 0 is joining, 1 creating a server, 2 watching. The lookups expect all five fields to
      // be registered.
      JTextField nick1Field = (JTextField) widgets.get("nick1");
      JTextField nick2Field = (JTextField) widgets.get("nick2");
      JTextField portField = (JTextField) widgets.get("server_port");
      JTextField listenPort = (JTextField) widgets.get("listen_port");
      JTextField roomCapacity = (JTextField) widgets.get("r_capacity");

      String data = null;
      int i = 0;

      String nick1 = nick1Field.getText();
      String nick2 = nick2Field.getText();

      // Joining needs at least one name part.
      if (type == 0) {
         //ログイン
         //キャラ名が空なら入力を促して終了
         if (ChatUtil.isNullOrEmpty(nick1) && ChatUtil.isNullOrEmpty(nick2)) {
            showError("名前を入力してください。");
            return false;
         }
      }
      // Ports may be empty but must parse as integers when given; capacity must parse and lie
      // within 1 to 5, so "6" and "" are both rejected.
      if (type == 1) {
         //部屋作成時
         //各種オプションのバリデート
         data = portField.getText();
         if (!ChatUtil.isNullOrEmpty(data) ) {
            try {
               i = Integer.parseInt(data);
            }
            catch (Exception e) {
               showError("接続先ポート番号[" + data + "]は使用できません。");
               e.printStackTrace();
               return false;
            }
         }
         data = listenPort.getText();
         if (!ChatUtil.isNullOrEmpty(data)) {
            try {
               i = Integer.parseInt(data);
            }
            catch (Exception e) {
               showError("待ち受けポート番号[" + data + "]は使用できません。");
               e.printStackTrace();
               return false;
            }
         }
         //PC人数
         data = roomCapacity.getText();
         try {
            i = Integer.parseInt(data);
         }
         catch (Exception e) {
            showError("PC人数[" + data + "]の入力が不正です。1～5の半角数字を入力してください。");
            e.printStackTrace();
            return false;
         }
         if (i < 1 || i > 5) {
            showError("PC人数[" + data + "]の入力が不正です。1～5の半角数字を入力してください。");
            return false;
         }
      }
      return true;
   }

   /**
    * キャンセル可能な確認ダイアログを表示。
    * 肯定される = true<br>
    * 否定される = false<br>
    */
   private boolean confirm(String title, String body) {
      // Only Yes returns true; No or closing the dialog returns false.
      int p = JOptionPane.showConfirmDialog(this,
            body, title, JOptionPane.YES_NO_OPTION);
      if (p == JOptionPane.YES_OPTION) {
         return true;
      }
      return false;
   }

   
   /**
    * GMメモ欄の内容をサーバ上に記録する
    */

   final void sendBulletin() {
      // Reached only by a GM, since hostedGame is used directly. Carriage returns are dropped and
      // each line break becomes "@"; onBulletin turns "@" back into line breaks.
      JTextArea jta = (JTextArea) widgets.get("bulletin");
      String text = jta.getText();
      text = ChatUtil2.escape(text);
      text = ChatUtil2.replaceRegex(text,"\r", "");
      text = ChatUtil2.replaceRegex(text, "\n", "@");
      hostedGame.setBulletin(text);
   }
   
   /**
    * CheckBoxから選択されたルールセットの概要を返し、IDの文字列を返す
    * @param boxs CheckBox[]
    * @return String[] {概要,ID文字列}
    */
   private static String[] collectRules(JCheckBox[] boxs){
      // Index i of boxs must match ChatUtil2.setIds[i]. Ids of checked boxes are joined by "/", so
      // ids X and Y give "X/Y" once the last slash is cut; the summary has one indented name per
      // line.
      String[] res = new String[]{"",""};
      for(int i = 0; i< boxs.length; i++){
         if(boxs[i].isSelected() ){
            res[0] += ("　　" + (String) ChatUtil2.setNames.get(ChatUtil2.setIds[i]) + "\n");
            res[1] += (ChatUtil2.setIds[i] + "/");
         }
      }
      res[1] = res[1].substring(0, res[1].length() - 1);
      return res;
   }

   /**
    * ロビーに接続し、セッションの作成コマンドを発行する
    */

   final void createRoom(String port, String roomName, String gmNick,
                         int windowStat, int capacity, int refuseList, String pass, boolean useChat) {
      // The /r_make fields, in order, are: port, room name, GM nick, window state, capacity, 0,
      // "ini", password ("@none" when empty), chat flag, card sets, host key, rule code. The reply
      // arrives in onRoomCreated.
      session.clear(); //なにタイプだろうと、既存のデータは廃棄する
      // The GM's resume data holds only its host key and a fixed sesid, and onLoginResult deletes
      // ses.dat for a GM anyway.
      session.put("host", hostedGame.hostKey);
      session.put("sesid", "GMclient");
      String command = "/r_make" +
            "," + port +
            "," + roomName +
            "," + gmNick +
            "," + windowStat +
            "," + capacity +
            "," + 0 +
            "," + "ini" +
            "," + pass + //部屋にアクセスするためのパスワード @noneで省略
            "," + useChat +
            "," + hostedGame.cardSets +
            "," + hostedGame.hostKey +
            "," + ruleCode
            ;
      //ゲームを作成し、「作成」コマンドをロビーに発行する
      hostConn = new Connection(this);
      // hostConn is passed in, so connectLobbyAt connects it rather than replacing lobbyConn, and
      // /r_make is then sent on it. Failure undoes the hosted server through resetToLobby.
      boolean success = connectLobby(hostConn);
      if (!success) {
         session.clear();
         deleteSession();
         resetToLobby();
         showError("ロビーへの接続に失敗しました。セッションを作成できません。ネットワークの状態を確認して下さい。");
         return;
      }
      sendText(command, false);
   }

   /**
    * PCのメモ更新を反映する
    */
   final void setSeatNote(String[] st){
      // st[1] is the seat id and st[2] the memo; short messages and unknown seats are ignored.
      if( st.length < 3 ){
         return;
      }
      Room seat = (Room)seats.get(st[1]);
      if( seat == null ){
         return;
      }
      seat.memo = st[2];
   }
   final void markActive() {
      // run() measures silence from the time stored here.
      lastPingTime = System.currentTimeMillis();
   }
   
   final void onSessionRename(String[] st) {
      sessionName = st[1];
      // The GM also reports the new name to the lobby.
      if(mySeat.role == 1 ){
         sendText(hostedGame.buildRoomStatus(), false);
      }
      logLine("セッション名が[" + sessionName + "]に変更されました");
      updateTitle("");
   }
   /**
    * 切断された場合にロビーに戻る
    */
   final void onDisconnected(){
      // Resume data is discarded so this session is not offered again, then the list is refreshed.
      resetToLobby();
      session.clear();
      deleteSession();
      showError("切断されました");
      requestRoomList();
   }

   final void onIconResult(String[] st) {
      // "ng" in st[1] means the lobby refused the id or password.
      if (st[1].equals("ng")) {
         showError("アイコンを取得できませんでした。キャラクターID・パスワードの内容を確認して下さい。");
         return;
      }
      if (st.length < 5) {
         showError("アイコンを取得できませんでした。ロビーサーバとの接続に問題があります。");
         return;
      }
      JTextField t_nick1 = (JTextField) widgets.get("nick1");
      JTextField t_nick2 = (JTextField) widgets.get("nick2");
      JTextField t_rnick = (JTextField) widgets.get("r_nick");
      iconNames.removeAllElements();
      // st[2] "default" selects the bundled icon only. Otherwise st[2] up to the third-last field
      // are icon URLs, each downloaded once into iconCache; the last two fields are the two name
      // parts.
      if (st[2].equals("default")) {
         iconNames.addElement("icon.gif");
      } else {
         for (int j = 2; j < st.length - 2; j++) { //末尾の2つは名前
            //イメージ取得作業
            iconNames.addElement(st[j]);
            if (!iconCache.containsKey(st[j])) {
               try {
                  ImageIcon icon = new ImageIcon(new URL(st[j]));
                  iconCache.put(st[j], icon);
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }
      String names[] = new String[2];
      names[0] = st[st.length - 2];
      names[1] = st[st.length - 1];
      names[0] = ChatUtil2.escape(names[0]);
      names[1] = ChatUtil2.escape(names[1]);

      //名前をネームフィールドに反映する
      String name = null;
      // The name parts join as in login and fill both name fields and the GM name field.
      if (ChatUtil.isNullOrEmpty(names[0]) || ChatUtil.isNullOrEmpty(names[1])) {
         name = names[0] + names[1];
      } else {
         name = names[0] + "・" + names[1];
      }
      t_nick1.setText(names[0]);
      t_nick2.setText(names[1]);
      t_rnick.setText(name);

      JComboBox loginCombo = (JComboBox) widgets.get("icon");
      JComboBox mainCombo = (JComboBox) widgets.get("icon_main");
      Object obj = null;
      // The bundled icon is always added last, and both combos are refilled from iconNames so
      // their indices stay aligned with it.
      iconNames.addElement("icon.gif");
      loginCombo.removeAllItems();
      mainCombo.removeAllItems();
      for (int i = 0; i < iconNames.size(); i++) {
         obj = (iconNames.elementAt(i));
         ImageIcon icon = (ImageIcon) iconCache.get(obj);
         loginCombo.addItem(icon);
         mainCombo.addItem(icon);
      }
      cardView.repaint();
      buttonPanel.repaint();
      this.repaint();
   }
   /**
    * カードの操作通知を表示する
    */

   final void onCardMessage(String[] st, String time, String speaker) {
      //st[0] command
      //st[1] senderId
      //st[2] card list
      //st[3] msg
      if (st.length < 3) {
         //無視
         return;
      }
      // A notice without text is shown with its cards alone.
      String text = st.length > 3 ? st[3] : "@none";
      //本来メッセージには複数のカードがつくことがある
      String[] cardIds = ChatUtil.splitTokens(st[2], "|");
      // Unknown card ids are dropped; if none remain the notice is shown as plain chat with its
      // text.
      Vector known = new Vector();
      for (int i = 0; i < cardIds.length; i++) {
         Card2 card = (Card2) cards.get(cardIds[i]);
         if (card != null) {
            known.addElement(card);
         }
      }
      if (!known.isEmpty()) {
         // /open maps to 1, /tap 2, /stp_drop 3, /stp_get 4, anything else -1; MessageAppender
         // receives this with the cards.
         int operation = -1;
         if (st[0].equals("/open")) {
            operation = 1;
         } else if (st[0].equals("/tap")) {
            operation = 2;
         } else if (st[0].equals("/stp_drop")) {
            operation = 3;
         } else if (st[0].equals("/stp_get")) {
            operation = 4;
         }
         Card2[] cards = new Card2[known.size()];
         known.copyInto(cards);

         //カード情報とアクション情報のセットを渡す
         SwingUtilities.invokeLater(
               new MessageAppender(this, logBuffer, seats,
                     iconCache, chatPane,
                     time, st[1], operation, cards, text));
      } else {
         //通常のメッセージとして処理する
         SwingUtilities.invokeLater(
               new MessageAppender(this, logBuffer, seats,
                     iconCache, chatPane, time, "msg", speaker, text));
      }
   }

   /**
    * カードの受け渡し通知
    */
   final void onCardPassMessage(String[] st, String time, String speaker) {
      /*
       * st[0] command
       * st[1] senderId
       * st[2] receiverId
       * st[3] cards
       */
      if (st.length < 4) {
         return;
      }
      // st[3] holds the ids; each card is shown on its own line, "unknown card" for ids missing
      // from cards, and a missing seat shows as "[unknown]".
      String[] cardIds = ChatUtil.splitTokens(st[3], "|");
      String cardName = "";
      for (int i = 0; i < cardIds.length; i++) {
         Card2 card = (Card2) cards.get(cardIds[i]);

         if (card != null) {
            //カード情報を整形する
            cardName += "\n" + card.describe(false);
         }else{
            cardName += "\n" + "unknown card";
         }
      }
      Room giver = (Room) seats.get(st[1]);
      Room receiver = (Room) seats.get(st[2]);

      String name_from = null;
      String name_to = null;
      if (giver != null) {
         name_from = "[" + giver.name + "]";
      } else {
         name_from = "[unknown]";
      }
      if (receiver != null) {
         name_to = "[" + receiver.name + "]";
      } else {
         name_to = "[unknown]";
      }
      String data = name_from + "が" + name_to + "にカードを渡しました。" + cardName;

      showMessage(time, "note", speaker, data);

   }

   /**
    * ログイン結果を受け取り、セッション画面に切り替えます
    */
   final void onLoginResult(String[] st, String time, String speaker) {
      // Fields: st[1] seat id, st[2] name, st[3] an int passed to Room, st[4] icon, st[5] session
      // name, st[6] GM nick, st[7] chat flag, st[8] session id, st[9] rule ids. Fewer than 10
      // means refusal: mainConn closes with reason 1 and resume data is dropped.
      if (st.length < 10) {
         showError("ログインは許可されませんでした");
         mainConn.close(1);
         session.clear();
         deleteSession();
         resetToLobby();
         return;
      }
      chatEnabled = !st[7].equals("false");
      String rule = st[9];
      mySeat = new Room(st[1], st[2], Integer.parseInt(st[3]), st[4]);
      mySeat.own = true;
      mySeat.id = st[1];
      seats.put(mySeat.id, mySeat);
      sessionName = st[5];
      gmNick = st[6];
      mySeat.online = true;
      String sesid = st[8];
      // The host key saved by login or createRoom survives the clear.
      String host = (String) session.get("host");
      session.clear();
      session.put("selfid", mySeat.id);
      session.put("sesid", sesid);
      session.put("host", host);
      // Non-GM seats get the normal timeout back and ses.dat is written as three lines, sesid=,
      // selfid= and host=, which loadSession reads on the next start. The GM keeps no resume file.
      if (mySeat.role != 1) {
         mainConn.setTimeout(Connection.timeout);
         //復帰用にセッション情報を保存する
         File file = new File("./ses.dat");
         if (session.isEmpty()) {
            deleteSession();
         } else {
            String content = "sesid=";
            String value;
            if (!ChatUtil.isNullOrEmpty(value = (String) session.get("sesid"))) {
               content += value;
            }
            content += "\nselfid=";
            if (!ChatUtil.isNullOrEmpty(value = (String) session.get("selfid"))) {
               content += value;
            }
            content += "\nhost=";
            if (!ChatUtil.isNullOrEmpty(value = (String) session.get("host"))) {
               content += value;
            }
            content += "\n";
            try {
               PrintWriter pr = new PrintWriter(
                     new BufferedWriter(new FileWriter(file)));
               pr.println(content);
               pr.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      } else {
         session.clear();
         deleteSession();
      }
      // A fresh login clears the log; a resume keeps it.
      if (!resumed) {
         logBuffer.setLength(0);
         chatPane.setText("");
      }
      resumed = false;
      updateTitle(rule);
      stageCards.removeAllElements();
      // Relay sessions tell the user that responses are slower.
      if (viaRelay) {
         if (mySeat.role == 1) {
            showMessage(time, "note", speaker,
                  "セッション[" + sessionName
                  + "]を開始しました\n※使用ポート(" + hostedGame.port
                  + ")が開放されていないため、中継モードを使用します。(操作のレスポンスが若干低下します)");
         } else {
            showMessage(time, "note", speaker,
                  "[" + sessionName
                  + "]に接続しました\n※このセッションは中継モードを利用しているため、操作のレスポンスが若干低下します。");
         }
      } else if (mySeat.role == 1) {
         showMessage(time, "note", speaker, "セッション[" + sessionName + "]を開始しました");
      } else {
         showMessage(time, "note", speaker, "[" + sessionName + "]に接続しました");
      }
      // Switches from the lobby to the board card.
      cardLayout.show(getContentPane(), "main");
      repaint();
      JTextArea area = (JTextArea) widgets.get("bulletin");
      JButton button = (JButton) widgets.get("btn_bulletin");
      if (mySeat.role == 1) {
         showGameButtons(true);
         area.setEditable(true);
         button.setEnabled(true);
         applyRoleView();
      } else {
         area.setEditable(false);
         button.setEnabled(false);
         showGameButtons(false);
         applyRoleView();
      }
      // Sends the chosen icon if it differs from the one the seat got.
      changeIcon();
      // Reset before the monitor starts, so its first check does not see a stale time.
      lastPingTime = System.currentTimeMillis();
      // At most one monitor thread per client.
      if (pingThread == null) {
         pingThread = new Thread(this);
         pingThread.start();
      }
      JMenuItem item = (JMenuItem) widgets.get("mi_killconnect");
      item.setEnabled(true);
   }

   final void onSeatConnected(String[] st, String time, String speaker) {
      // An unknown id is reported under a fixed "name unknown" label.
      Room seat = (Room) seats.get(st[1]);
      String name = "*名称不明*";
      if (seat != null) {
         name = seat.name;
         seat.online = true;
      }
      showMessage(time, "note", speaker, "[" + name + "]が接続しました");
   }

   final void onSeatReturn(String[] st, String time, String speaker) {
      String newId = st[1];
      String oldId = st[2];
      // st[1] is the new id and st[2] the old one. The seat is looked up under the new id, so this
      // acts only when seats already holds that key, and then drops the old key.
      Room seat = (Room) seats.get(newId);
      if (seat != null) {
         seat.id = newId;
         try {
            seats.remove(oldId);
         } catch (Exception e) {
            e.printStackTrace();
         }
         seats.put(newId, seat);
         String name = seat.name;
         showMessage(time, "note", speaker, "[" + name + "]が復帰しました");
         seat.online = true;
      }
   }

   final void onGameInit(String[] st) {
      // Every seat's cards are cleared. st[1], when present, holds "/"-separated rule ids listed
      // by name, where an id missing from setNames prints as "null"; the title shows the raw id
      // string.
      Enumeration enu = seats.elements();
      while (enu.hasMoreElements()) {
         ((Room) enu.nextElement()).clearAll();
      }
      cardView.repaint();
      buttonPanel.repaint();
      repaint();
      if (st.length > 1) {
         String text = "以下のルールでゲームが初期化されました\n　　";
         String[] ids = ChatUtil.splitTokens(st[1], "/");
         for (int i = 0; i < ids.length; i++) {
            text += ChatUtil2.setNames.get(ids[i]) + "　";
         }
         logLine(text);
         updateTitle(st[1]);
      }
   }

   final void onBulletin(String[] st) {
      JTextArea area = (JTextArea) widgets.get("bulletin");
      // A message without text empties the memo.
      if (st.length < 2) {
         area.setText("");
         return;
      }
      String text = st[1];
      area.setText(ChatUtil2.replaceRegex(text, "@", "\n"));
   }

   final void refreshRoom() {
      // GM only: the room status goes to the lobby on hostConn.
      if (hostedGame == null) {
         return;
      }
      sendText(hostedGame.buildRoomStatus(), false);
   }

   /**
    * セッション作成結果を受け取る
    */
   final void onRoomCreated(String[] st) {
      // st[1] is the result: "ng" failed, with st[2] an error key looked up in
      // ChatUtil2.errorMessages; "fw" means relay, with st[3] host and st[4] port; anything else
      // succeeds. When st[2] exists it is stored as the room id first.
      if (st != null && st.length >= 2) {
         if (st.length > 2) {
            hostedGame.roomId = st[2];
            roomId = st[2];
         }
         if (st[1].equals("ng")) {
            if (st.length > 2) {
               String reason = (String) ChatUtil2.errorMessages.get(st[2]);
               showError("セッションの作成に失敗しました。\n" + reason);
               session.clear();
               deleteSession();
               resetToLobby();
               return;
            }
            showError("セッションの作成に失敗しました。\n不明なエラー(1)です。");
            session.clear();
            deleteSession();
            resetToLobby();
            return;
         }
         if (st[1].equals("fw")) {
            //中継サーバを経由する
            viaRelay = true;
            if (!hostedGame.connect(st[3], Integer.parseInt(st[4]))) {
               showError("中継サーバへの接続が失敗しました。\nセッションを作成することができません。");
               session.clear();
               deleteSession();
               resetToLobby();
               return;
            }
         }
         chatEnabled = true;
         hostedGame.useChat = true;
         // The GM joins its own server once; hostJoined blocks a second join on a repeated reply.
         if (!hostedGame.hostJoined) {
            JComboBox combo = (JComboBox) widgets.get("icon");
            int p = combo.getSelectedIndex();
            String iconId = (String) iconNames.elementAt(p);
            JTextField field = (JTextField) widgets.get("r_nick");
            String nick = ChatUtil2.escape(field.getText());
            hostedGame.joinAsHost(hostSession, nick, iconId);
         }
         hostedGame.hostJoined = true;
         saveConfig();
         repaint();
         hostedGame.broadcastNote("セッションの作成に成功しました");
         return;
      }
      showError("セッションの作成に失敗しました。\nロビーサーバの応答を正しく受け取れません。");
   }

   /**
    * セッション一覧を受け取り、表示する
    */
   final void onRoomList(String[] st) {
      JButton join = (JButton) widgets.get("bt_con");
      JButton watch = (JButton) widgets.get("bt_watch");
      // No rows: the list shows a notice and both join buttons are disabled.
      if (st.length < 2) {
         roomRows.removeAllElements();
         String[] empty = {"現在セッションはありません"};
         roomList.setListData(empty);
         join.setEnabled(false);
         watch.setEnabled(false);
         repaint();
         return;
      }
      roomRows.removeAllElements();
      Vector labels = new Vector();
      String lastHost = "";
      if (!session.isEmpty()) {
         lastHost = (String) session.get("host");
      }
      // Each st[i] is one room split on "|"; rows with fewer than 14 fields or a non-numeric id
      // are skipped.
      for (int i = 1; i < st.length; i++) {
         String[] row = ChatUtil.splitTokens(st[i], "|", true);
         if (row == null || row.length < 14) {
            continue;
         }
         try {
            Integer.parseInt(row[0]);
         } catch (NumberFormatException e) {
            continue;
         }
         //同じホストのセッションは新しいものだけを残す
         boolean older = false;
         // Rows with the same host key in field 13 keep only the highest id. Example: ids 5, 7, 3
         // from one host: 5 is added, 7 replaces it, 3 is skipped as older.
         for (int j = roomRows.size() - 1; j >= 0; j--) {
            String[] existing = (String[]) roomRows.elementAt(j);
            if (existing[13].equals(row[13])) {
               if (Integer.parseInt(existing[0]) > Integer.parseInt(row[0])) {
                  older = true;
                  break;
               }
               roomRows.removeElementAt(j);
            }
         }
         if (!older) {
            roomRows.addElement(row);
         }
      }
      ownRoom = null;
      for (int i = 0; i < roomRows.size(); i++) {
         String[] row = (String[]) roomRows.elementAt(i);
         // Label "[GM] (count/cap) <rule>name"; "<NC>" marks no chat and "<PW>" a password, added
         // last so it comes first, as in "<PW><NC>[G] (2/5) <X>Room".
         String label = "[" + row[5] + "] (" + row[6] + "/" + row[7] + ") <" + row[12] + ">" + row[4];
         if (row[11].equals("false")) {
            label = "<NC>" + label;
         }
         if (!row[10].equals("@none")) {
            label = "<PW>" + label;
         }
         // A row whose host key matches the saved resume data is remembered as ownRoom.
         if (lastHost != null && row[13].equals(lastHost)) {
            ownRoom = row;
         }
         labels.addElement(label);
      }
      String[] list = new String[labels.size()];
      labels.copyInto(list);
      roomList.setListData(list);
      join.setEnabled(true);
      watch.setEnabled(true);
      repaint();
      // Resume is offered only when no ConnectionThread is pending.
      if (ownRoom != null && reconnector == null) {
         if (!confirm("セッションへの復帰",
               "前回接続したセッションがあります。復帰しますか？")) {
            return;
         }
         resumeSession(ownRoom);
      }
   }

   /**
    * st[1] is the phase, st[2] and st[3] the role card stock and discard counts, st[6] the stage
    * cards. The stage clean can be undone only in phase 2.
    */
   final void onGameState(String[] st) {
      // Fields 4 and 5 are not read here.
      phase = Integer.parseInt(st[1]);
      stockText = st[2];
      wasteText = st[3];
      String stage = st[6];
      JMenuItem item = (JMenuItem) widgets.get("st_undo");
      if (phase == 2) {
         item.setEnabled(true);
      } else {
         item.setEnabled(false);
      }
      // The stage list is refilled from the id list in st[6].
      ChatUtil2.parseCardIds(stageCards, stage);
      cardView.repaint();
      buttonPanel.repaint();
   }

   final void onSeatUpdate(String[] st) {
      // st[2], st[3] and st[4] are the hand, opened and tapped id lists; st[5] "0" marks the seat
      // offline, anything else online.
      if (st.length < 6) {
         return;
      }
      Room seat = (Room) seats.get(st[1]);
      if (seat == null) {
         return;
      }
      seat.clearAll();
      Vector[] lists = {seat.handCards, seat.openedCards, seat.tappedCards};
      for (int i = 2; i < 5; i++) {
         ChatUtil2.parseCardIds(lists[i - 2], st[i]);
      }
      if (st[5].equals("0")) {
         seat.online = false;
      } else {
         seat.online = true;
      }
      // collectCards is given the card table only after all three id lists are filled.
      seat.collectCards(cards);
      buttonPanel.repaint();
      cardView.repaint();
   }

   final void onIconUrl(String[] st) {
      // st[2] is the icon URL; it is downloaded once and cached under the URL.
      Room seat = (Room) seats.get(st[1]);
      if (seat == null) {
         return;
      }
      seat.icon = st[2];
      if (!iconCache.containsKey(seat.icon)) {
         ImageIcon icon = null;
         try {
            icon = new ImageIcon(new URL(seat.icon));
         } catch (Exception e) {
            e.printStackTrace();
         }
         if (icon != null) {
            iconCache.put(seat.icon, icon);
         }
      }
      buttonPanel.repaint();
      cardView.repaint();
   }

   /**
    * 座席の一覧を受け取る
    */

   final void onSeatList(String[] st) {
      if (st.length < 2) {
         return;
      }
      // The seat table is rebuilt, but the own seat object is kept. Entries are
      // "id|name|kind|icon", and kind 1 marks the GM's seat. Every id, including the own seat,
      // goes to the card view in order.
      seats.clear();
      if (mySeat != null) {
         seats.put(mySeat.id, mySeat);
      }
      Vector seatKeys = new Vector();
      Room item = null;
      for (int i = 1; i < st.length; i++) {
         item = null;
         try {
            String key = null;
            String name = null;
            String icon = null;
            int kind = 0;
            StringTokenizer sb = new StringTokenizer(st[i], "|");
            //座席ID
             key = sb.nextToken();
            seatKeys.addElement(key);
            if(!seats.containsKey(key)){
               name = sb.nextToken();
               kind = Integer.parseInt(sb.nextToken());
               icon = sb.nextToken();
               item = new Room(key, name, kind, icon);
               if(kind == 1){
                 item.gm = true;
               }
            }
         }catch (Exception e) {
            e.printStackTrace();
            continue;
         }
         if (item != null && !seats.containsKey(item.id)) {
            seats.put(item.id, item);
         }
      }
      cardView.setSeatKeys(seatKeys);
   }

   /**
    * バージョンチェックの結果を受け取る<br>
    * 最新でない場合は接続を切ってロビーに戻る<br>
    * @param st String[]
    */

   final void onVersionCheck(String[] st) {
      // Anything but "ok" in st[1] closes mainConn, tells the user to update and returns to the
      // lobby; short replies are ignored.
      if (st.length < 2) {
         return;
      }
      if (st[1].equals("ok")) {
         return;
      }
      if (mainConn != null) {
         mainConn.close(1);
      }
      JOptionPane.showMessageDialog(this,
            "プログラムのバージョンが最新ではありません。公式サイトより、最新版のプログラムをダウンロードして下さい。\n",
            "", JOptionPane.ERROR_MESSAGE);
      session.clear();
      deleteSession();
      resetToLobby();
   }

   /**
    * 操作するPCの特殊状態を表すフラグの切り替え通知<br>
    * @param st String
    */

   final void onSeatFlag(String[] st) {
      if (st.length < 3) {
         return;
      }
      Room seat = (Room) seats.get(st[1]);
      if (seat == null) {
         return;
      }
      // st[2] "true" sets the typing flag; any other value clears it.
      seat.typing = st[2].equals("true") ? true : false;
      cardView.repaint();
   }
   
   /**
    * 管理者からの通知を全員に送信する<br>
    * @param st String[]
    */

   final void onAdminNote(String[] st) {
      if (st.length < 2) {
         return;
      }
      // Builds the four tab fields time, "admin", "note" and text that dispatchMessage expects,
      // and broadcasts them to the hosted game's members, so a running hostedGame is needed.
      String line = "";
      line += ChatUtil.formatTime(System.currentTimeMillis(), false);
      line += "\t";
      line += "admin";
      line += "\t";
      line += "note";
      line += "\t";
      line += st[1];
      hostedGame.broadcast(line);
   }

   /**
    * Nothing is written before buildLobbyPanel creates logArea, and errors while appending are
    * ignored.
    */
   private static void appendLog(String text, boolean nline) {
      if (ChatUtil.isNullOrEmpty(text)) {
         return;
      }
      try {
         if (logArea != null) {
            logArea.append(text + "\n");
         }
      }
      catch (Exception e) {
      }
   }

   private void showError(String message) {
      // Shown as "err_direct" from "localhost" and copied to the lobby log area.
      String type = "err_direct";
      showMessage(ChatUtil.formatTime(System.currentTimeMillis(), false), type, "localhost", message);
      //ログエリアに追加
      appendLog(message, true);
   }

   final void showErrorFrom(String message, String from) {
      // Like showError but with the given speaker.
      String type = "err_direct";
      showMessage(ChatUtil.formatTime(System.currentTimeMillis(), false), type, from, message);
      //ログエリアに追加
      appendLog(message, true);
   }

   final void logLine(String message) {
      try {
         // Local notices use type "note" and speaker "localhost".
         String type = "note";
         showMessage(ChatUtil.formatTime(System.currentTimeMillis(), false), type, "localhost", message);
         appendLog(message, true);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void placeWindows() {
      // The control dialog goes under the frame, chat and card detail both at the frame's top
      // right corner, and the memo to the right of the control dialog.
      Component comp = this;
      Rectangle rect = comp.getBounds();
      controlDialog.setLocation(rect.x, rect.y + rect.height);
      comp = chatDialog;
      comp.setLocation(rect.x + rect.width, rect.y);
      comp = cardDialog;
      comp.setLocation(rect.x + rect.width, rect.y);
      rect = controlDialog.getBounds();
      bulletinDialog.setLocation(rect.x + rect.width, rect.y);
   }





   /**************************************************************************
    * 以下、補助メソッド
    *************************************************************************/
   private JPanel buildLobbyPanel() {
      /**************************************************************************
       * ログイン・部屋の作成を選択するパネル
       *************************************************************************/
      Font defaultFont = new Font("Serif", Font.PLAIN, 10);

      // One GridBagLayout serves all these panels; it keeps constraints per component, so each
      // panel's components keep their own.
      JPanel lobbyPanel = new JPanel();
      JPanel oldRoomPanel = new JPanel();
      JPanel namePanel = new JPanel();
      JPanel newRoomPanel = new JPanel();
      JPanel directConnectPanel = new JPanel();
      JPanel pbwPanel = new JPanel();
      JTabbedPane tp = new JTabbedPane();
      GridBagLayout gb = new GridBagLayout();

      lobbyPanel.setLayout(gb);
      oldRoomPanel.setLayout(gb);
      namePanel.setLayout(gb);
      newRoomPanel.setLayout(gb);
      directConnectPanel.setLayout(gb);
      pbwPanel.setLayout(gb);
      GridBagConstraints e1CG = new GridBagConstraints();
      e1CG.insets = new Insets(1, 1, 1, 1);
      //ログインパネル
      //名前フィールドを配置
      JLabel lbNick1 = new JLabel("キャラ名");
      JLabel nameDot = new JLabel("・");
      // Name fields take their text from config when saved, else start empty.
      JTextField nick1 = makeField("nick1", "", 10);
      JTextField nick2 = makeField("nick2", "", 10);
      //部屋選択リストを配置
      JLabel lbRoomList = new JLabel("セッション一覧");
      JButton btnList = makeButton("一覧更新", "getroomlist", this, 80, 20, defaultFont, false);
      JButton joinButton = makeButton("参加する", "join", this, 80, 20, defaultFont, false);
      JButton watchButton = makeButton("観戦する", "watch", this, 80, 20, defaultFont, false);
      roomList = new JList();

      UserListRenderer renderer = new UserListRenderer(this, this);
      roomList.setCellRenderer(renderer);
      JScrollPane pane = new JScrollPane();
      pane.getViewport().setView(roomList);
      pane.setPreferredSize(new Dimension(100, 150));
      roomList.setListData(new String[]{"一覧を取得していません"});
      // Enabled once onRoomList has rows.
      joinButton.setEnabled(false);
      watchButton.setEnabled(false);
      widgets.put("bt_con", joinButton);
      widgets.put("bt_watch", watchButton);
      e1CG.weightx = 50;
      e1CG.weighty = 50;
      addToGrid(namePanel, nick1, 1, 4, 1, 1,
            gb, e1CG,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
      e1CG.weightx = 0;
      e1CG.weighty = 0;
      addToGrid(namePanel, nameDot, 3, 4, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      e1CG.weightx = 50;
      e1CG.weighty = 50;
      addToGrid(namePanel, nick2, 4, 4, 1, 1,
            gb, e1CG,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
      //入室
      //部屋一覧
      addToGrid(oldRoomPanel, lbRoomList, 0, 0, 10, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      e1CG.weightx = 100;
      addToGrid(oldRoomPanel, pane, 0, 1, 10, 3,
            gb, e1CG,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
      e1CG.weightx = 0;
      addToGrid(oldRoomPanel, lbNick1, 0, 4, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      e1CG.weightx = 100;
      e1CG.weighty = 100;
      addToGrid(oldRoomPanel, namePanel, 1, 4, 9, 1,
            gb, e1CG,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
      e1CG.weightx = 0;
      e1CG.weighty = 0;
      addToGrid(oldRoomPanel, btnList, 7, 5, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToGrid(oldRoomPanel, joinButton, 9, 5, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToGrid(oldRoomPanel, watchButton, 8, 5, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      //新規
      //ニックネーム 部屋名 ＰＣ上限人数 通信待ち受けポート
      JLabel lbNick = new JLabel("GMﾆｯｸﾈｰﾑ");
      JTextField nick = makeField("r_nick", "", 5);
      JLabel lbRoomName = new JLabel("部屋名/PC人数");
      JTextField tRoomName = makeField("r_name", "", 5);
      // Capacity defaults to 5 and the listen port to 30000 when config has no value.
      JTextField pcNum = makeField("r_capacity", "5", 1);
      JLabel lbPort = new JLabel("使用ポート");
      JTextField port = makeField("listen_port", "30000", 5);
      JLabel lbPass = new JLabel("<html>パスワード<br>(必要な場合)");
      JTextField pass = makeField("r_pass", "", 20);

      JButton startServer = makeButtonSimple("セッションを作成", "start_server", this);
      //チャットを有効にするか否か
      JLabel lbUseChat = new JLabel("チャット");
      JComboBox useChat = new JComboBox();
      useChat.addItem("使用する");
      useChat.addItem("使用しない");
      widgets.put("usechat", useChat);

      JLabel lbRule = new JLabel("使用ルール");
      //セットのチェックボックスをボックスに配置
      JPanel rulePanel = new JPanel();
      rulePanel.setLayout(gb);
      JCheckBox[] boxs = new JCheckBox[ChatUtil2.setIds.length];

      // Boxes fill two columns in ChatUtil2.setIds order: index i goes to column i%2, row i/2, so 5
      // lands in column 1, row 2.
      for(int i = 0; i< boxs.length; i++){
         boxs[i] = new JCheckBox((String) ChatUtil2.setNames.get(ChatUtil2.setIds[i]));
         if(ChatUtil2.setsOnByDefault[i]){
            boxs[i].setSelected(true);
         }else{
            boxs[i].setSelected(false);
         }
         addToGrid(rulePanel, boxs[i], i%2, i/2, 1, 1, gb, e1CG,
               GridBagConstraints.NONE, GridBagConstraints.WEST);
      }
      // The user cannot change the first rule box; it keeps whatever state the code gives it.
      boxs[0].setEnabled(false);
      widgets.put("ckb_rule", boxs);

      addToGrid(newRoomPanel, lbNick, 0, 0, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToGrid(newRoomPanel, nick, 1, 0, 2, 1,
            gb, e1CG,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
      addToGrid(newRoomPanel, lbRoomName, 0, 1, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToGrid(newRoomPanel, tRoomName, 1, 1, 1, 1,
            gb, e1CG,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
      addToGrid(newRoomPanel, pcNum, 2, 1, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(newRoomPanel, lbPass, 0, 2, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToGrid(newRoomPanel, pass, 1, 2, 1, 1,
            gb, e1CG,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST);

      addToGrid(newRoomPanel, lbRule, 0, 10, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToGrid(newRoomPanel, rulePanel, 1, 10, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);

      addToGrid(newRoomPanel, lbPort, 0, 15, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToGrid(newRoomPanel, port, 1, 15, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);

      addToGrid(newRoomPanel, startServer, 1, 20, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.SOUTHWEST);
            
      //inet parts
      JLabel lbAddr = new JLabel("接続先");
      JLabel lbPort2 = new JLabel("port");
      JTextField inetServerAddr = makeField("server_addr", "127.0.0.1", 20);
      JTextField inetServerPort = makeField("server_port", "30000", 5);
      JButton connectInet = makeButtonSimple("直接接続", "join_direct", this);
      addToGrid(directConnectPanel, lbAddr, 0, 0, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(directConnectPanel, inetServerAddr, 1, 0, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToGrid(directConnectPanel, lbPort2, 0, 1, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(directConnectPanel, inetServerPort, 1, 1, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);
      addToGrid(directConnectPanel, connectInet, 0, 2, 2, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.EAST);

      tp.addTab("PC参加をする", oldRoomPanel);
      tp.addTab("GMをする", newRoomPanel);
      //ログ表示エリア
      logArea = new LogArea(this);
      logArea.setText("");
      logArea.setEditable(false);
      logArea.setLineWrap(true);
      JScrollPane infArea = new JScrollPane();
      infArea.getViewport().setView(logArea);
      infArea.setPreferredSize(new Dimension(100, 20));
      //PBWパネル
      //キャラID
      //Pass
      //図柄
      JLabel lbTWAvailable = new JLabel("PBWキャラのアイコンを使用する");
      JLabel lbChrId = new JLabel("キャラクターID");
      JTextField chrId = makeField("tw_chrid", "", 5);
      JLabel lbPasswd = new JLabel("パスワード");
      JTextField passwd = makeField("tw_passwd", "", 5);
      JButton getIcon = makeButtonSimple("アイコン取得", "get_icon", this);
      JComboBox allIcons = new JComboBox();
      JComboBox allIcons2 = new JComboBox();      
      Object obj = null;
		// iconNames holds only the bundled icon at this point, so both combos start with one item.
		for (int i = 0; i < iconNames.size(); i++) {
			obj = (iconNames.elementAt(i));
			//名前を手に入れて、名前からアイコンを手に入れて設定する
			ImageIcon icon = (ImageIcon) iconCache.get(obj);
			allIcons.addItem(icon);
			allIcons2.addItem(icon);
		}
      allIcons.setPreferredSize(new Dimension(70, 60));
      allIcons2.setPreferredSize(new Dimension(70, 60));
		allIcons.setMinimumSize(new Dimension(70,60));
		allIcons2.setMinimumSize(new Dimension(70,60));
      // "icon" is the lobby combo used for login and room creation, "icon_main" the in-session one
      // that fires change_icon.
      widgets.put("icon", allIcons);
      widgets.put("icon_main", allIcons2);
      //イベントハンドラを配置する
      allIcons2.setActionCommand("change_icon");
      allIcons2.addActionListener(this);
      addToGrid(pbwPanel, lbTWAvailable, 0, 0, 2, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(pbwPanel, lbChrId, 0, 1, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(pbwPanel, chrId, 1, 1, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(pbwPanel, lbPasswd, 0, 2, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(pbwPanel, passwd, 1, 2, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(pbwPanel, allIcons, 0, 3, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(pbwPanel, getIcon, 1, 3, 1, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);


      addToGrid(lobbyPanel, tp, 0, 0, 5, 8,
            gb, e1CG,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
      addToGrid(lobbyPanel, pbwPanel, 0, 8, 5, 2,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);

      /********************************************
       * インフォメーション表示域：ログとしての利用も兼ねる
       **********************************************/
      addToGrid(lobbyPanel, new JSeparator(), 0, 10, 5, 1,
            gb, e1CG,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST);
      addToGrid(lobbyPanel, new JLabel("インフォメーション"), 0, 11, 2, 1,
            gb, e1CG,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      
      e1CG.weightx = 100;
      e1CG.weighty = 100;
      addToGrid(lobbyPanel, infArea, 0, 12, 5, 5,
            gb, e1CG,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER);

      return lobbyPanel;
   }
   private void buildRuleDialog(){
      // The dialog is modal, so show() in the st_init handler blocks until OK or cancel.
      ruleDialog = new JDialog(this, "ゲームの初期化", true);
      GridBagLayout gb3 = new GridBagLayout();
      GridBagConstraints cg3 = new GridBagConstraints();

      ruleDialog.setLayout(gb3);
      cg3.insets = new Insets(0, 0, 0, 0);
      //パネルを作成
      JPanel p = new JPanel();
      p.setLayout(gb3);
      // Same order as the creation boxes, which rule_set relies on to copy choices by index.
      JCheckBox[] boxs = new JCheckBox[ChatUtil2.setIds.length];
      for(int i = 0; i< boxs.length; i++){
         boxs[i] = new JCheckBox((String) ChatUtil2.setNames.get(ChatUtil2.setIds[i]));
         addToGrid(p, boxs[i], i%2, i/2, 1, 1, gb3, cg3,
               GridBagConstraints.NONE, GridBagConstraints.WEST);
         if(ChatUtil2.setsOnByDefault[i]){
            boxs[i].setSelected(true);
         }else{
            boxs[i].setSelected(false);
         }
      }
      boxs[0].setEnabled(false);

      JLabel label = new JLabel("<html>全ての札を山札に回収し、ゲームの初期化を行います。<br>使用するルールにチェックしてOKをクリックして下さい。</html>");
      addToGrid(ruleDialog, label, 0, 0, 1, 1, gb3, cg3,
            GridBagConstraints.NONE, GridBagConstraints.WEST);
      addToGrid(ruleDialog, p, 0, 1, 1, 1, gb3, cg3,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);
      JPanel jp = new JPanel();
      JButton okButton, cancelButton;
      okButton = new JButton("OK");cancelButton = new JButton("キャンセル");
      okButton.setActionCommand("rule_set");
      cancelButton.setActionCommand("rule_close");
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      jp.add(okButton);
      jp.add(cancelButton);
      addToGrid(ruleDialog, jp, 0, 2, 1, 1, gb3, cg3,
            GridBagConstraints.NONE, GridBagConstraints.CENTER);
      ruleDialog.pack();
      
      //イベントを処理できるように格納
      widgets.put("ckb_rule_dialog", boxs);
   }
   /*
    * コンポーネントに指定したサイズを与えます
    */

   private static void sizeComponent(Component obj, int pw, int ph, int mw, int mh) {
      // Preferred and minimum size are both pw by ph; a maximum is set only when mw is positive.
      obj.setPreferredSize(new Dimension(pw, ph));
      obj.setMinimumSize(new Dimension(pw, ph));
      if (mw > 0) {
         obj.setMaximumSize(new Dimension(mw, mh));
      }

   }

   /*
    * ボタンオブジェクトを作成します
    */

   private JButton makeButton(String text, String command, ActionListener listener,
         int w, int h, Font font, boolean type) {

      // With type true, text is an iconCache key and the button takes the image's size; otherwise
      // text is the label, sized only when w and h are positive. Either way the button is
      // registered under its command, so a later button with the same command replaces it in
      // widgets.
      JButton btn = null;
      if (type) { //画像ボタン
         ImageIcon ii = ((ImageIcon) iconCache.get(text));
         btn = new JButton(ii);
         int iix = ii.getImage().getWidth(null);
         int iiy = ii.getImage().getHeight(null);
         Dimension d = new Dimension(iix, iiy);
         btn.setPreferredSize(d);
         btn.setMaximumSize(d);
      } else { //テキストボタン
         btn = new JButton(text);
         if (w > 0 && h > 0) {
            btn.setPreferredSize(new Dimension(w, h));
         }
         if (font != null) {
            btn.setFont(font);
         }
      }
      btn.setActionCommand(command);
      btn.addActionListener(listener);
      widgets.put(command, btn);
      return btn;
   }

   /**
    * 文字列のみで構成されるボタンにするヘルパ・メソッド<br>
    */
   private JButton makeButtonSimple(String text, String command, ActionListener listener) {
      // A text button with default size and font.
      return makeButton(text, command, listener, -1, -1, null, false);
   }
   /*
    * 入力フィールドを作成し、
    * 名前をキーに保持のうえ参照できるようにします
    */

   private JTextField makeField(String field, String val, int l) {
      // A saved config value under the same key wins over the given default, so values written by
      // saveConfig come back on the next start.
      String defaultText = null;
      if (ChatUtil.isNullOrEmpty( (String) config.get(field))) {
         defaultText = val;
      } else {
         defaultText = (String) config.get(field);
      }
      JTextField tf = new JTextField(defaultText, l);
      widgets.put(field, tf);
      return tf;
   }

   /*
    * gridBagLayoutを使った画面生成のためのヘルパメソッドです
    */

   private static void addToGrid(Container panel, Component com, int x,
         int y, int w, int h,
         GridBagLayout gb, GridBagConstraints gc, int fill, int anchor) {
      // The constraints object is changed in place and GridBagLayout copies it in setConstraints,
      // so callers reuse one object; weights and insets set by a caller carry into later calls
      // until changed.
      gc.fill = fill;
      gc.anchor = anchor;
      gc.gridx = x;
      gc.gridy = y;
      gc.gridwidth = w;
      gc.gridheight = h;
      gb.setConstraints(com, gc);
      panel.add(com);

   }

   /**
    * ポップアップメニューを表示します。編集できない欄では切り取り・貼り付け・削除を無効にします
    */
   static void showPopup(MainFrame frame, MouseEvent event) {
      // The chat pane is read-only, and so is the memo unless the user is the GM; any other source
      // gets all edit items enabled.
      if (event.isPopupTrigger()) {
         if (event.getSource() == frame.chatPane) {
            ((JMenuItem) frame.widgets.get("pop_cut")).setEnabled(false);
            ((JMenuItem) frame.widgets.get("pop_paste")).setEnabled(false);
            ((JMenuItem) frame.widgets.get("pop_del")).setEnabled(false);
         } else if (event.getSource() == frame.bulletinArea && (frame.mySeat == null || frame.mySeat.role != 1)) {
            ((JMenuItem) frame.widgets.get("pop_cut")).setEnabled(false);
            ((JMenuItem) frame.widgets.get("pop_paste")).setEnabled(false);
            ((JMenuItem) frame.widgets.get("pop_del")).setEnabled(false);
         } else {
            ((JMenuItem) frame.widgets.get("pop_cut")).setEnabled(true);
            ((JMenuItem) frame.widgets.get("pop_paste")).setEnabled(true);
            ((JMenuItem) frame.widgets.get("pop_del")).setEnabled(true);
         }
         frame.popupMenu.show(event.getComponent(), event.getX(), event.getY());
      }
   }
}
