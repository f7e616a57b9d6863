/*
 * Hosts one card-game room: members join, get roles, chat, and move cards between their own lists
 * and five shared zones. Clients either connect directly to a listening socket (start, run) or
 * arrive as lines relayed through one upstream Connection (connect, onLine). Every client request
 * ends in handleMessage. An unknown session must first log in or resume, commands are dispatched
 * by their first CSV field, and any other message goes into a short chat log. State shared by all
 * handlers is the members list, the zone map, the stage phase, the stage undo stack and each
 * member's undo records; most changes finish by broadcasting member and stage status lines.
 */
package jp.galvino.card;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public final class RoomServer implements Runnable, MessageListener
{
  /**
   * Set by connect() and cleared by stop(). When true, broadcasts, logins, kicks and removals also
   * write control or room lines to upstream instead of only sending to local sessions.
   */
  private boolean relayed = false;
  /**
   * Relay link used when relayed is set; start() clears it, so a null value means direct socket
   * mode.
   */
  Connection upstream = null;
  private ServerSocket serverSocket;
  private Thread serverThread;
  /**
   * Room2 entries in join order. The first element receives every /r_stat notice and, in relay
   * mode, the local copy of each broadcast.
   */
  Vector members;
  /**
   * Comma-separated "id|name|role|icon" entries for non-spectators, rebuilt by updateMemberList
   * and sent in /memberlist lines; it is null until the first rebuild.
   */
  private String memberListText;
  int port = 30000;
  /**
   * Loop condition of run(). Because accept() blocks, clearing it alone does not end the loop; the
   * server socket must also be closed.
   */
  public boolean accepting = true;
  public boolean hostJoined = false;
  String topic = "defaultROOM";
  String roomId = "roomid";
  /**
   * Sent as the last field of buildRoomStatus; nothing in this class assigns it.
   */
  String hostKey = null;
  /**
   * Holds at most ten chat Items; handleMessage drops the oldest once an eleventh is added.
   */
  private Vector chatLog = null;
  /**
   * Absolute position of chatLog element 0, raised by one for each dropped item, so offset plus
   * size is the absolute tail that logCursor values are compared against.
   */
  private int chatLogOffset = 0;
  /**
   * Stage snapshots from captureSnapshot, pushed by cleanStage and disposeStageCards and trimmed
   * to the newest five; /st_undo pops them.
   */
  private Vector undoStack;
  int maxPlayers = 6;
  String gameTitle = "シルバーレイン";
  String roomPassword = "@none";
  boolean useChat = true;
  /**
   * Slash-separated card set ids, such as "1/2", checked against ChatUtil2.setNames by initStage.
   */
  String cardSets = "1";
  /**
   * Maps every zoneNames entry to a Vector of Card; restoreSnapshot, captureSnapshot and
   * sendStageStatus depend on that order.
   */
  private Hashtable zones;
  /**
   * Text given to every member on login or resume and replaced by setBulletin.
   */
  private String bulletin = "";
  /**
   * Stage phase read by canAct: 0 lets players and host move cards, 1 only the host, 2 nobody.
   * /st_fix sets 1, cleanStage and disposeStageCards set 2, and /st_unfix and initStage set 0.
   */
  private int phase = 0;
  /**
   * Index 0 is the role stock, 1 its waste, 2 the lead stock, 3 its waste and 4 the shared pool;
   * loadCardSet fills 0 from "role" entries and 2 from "lead" entries.
   */
  private static String[] zoneNames = { "stock", "waste", "sp_stock", "sp_waste", "st_pool" };

  /**
   * Creates the five zones up front, so the zone lookups made by stop() and the card handlers find
   * a Vector before any stage is initialised.
   */
  public RoomServer(int port) {
    this.port = port;
    this.members = new Vector();

    this.chatLog = new Vector();
    this.undoStack = new Vector();
    this.zones = new Hashtable();
    this.zones.put(zoneNames[0], new Vector());
    this.zones.put(zoneNames[1], new Vector());
    this.zones.put(zoneNames[2], new Vector());
    this.zones.put(zoneNames[3], new Vector());
    this.zones.put(zoneNames[4], new Vector());
  }

  /**
   * Clears the room of everyone except the role-1 member. With closeCode 0 each member is removed
   * through removeMember; with any other code only its connection is closed and it stays listed.
   * If several members have role 1, the last one seen is the one removed at the end.
   */
  final void removeAllMembers(boolean removeHost, int closeCode) {
    Room2 admin = null;
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 m = (Room2)this.members.elementAt(idx);
      if (m.role == 1) {
        admin = m;
        continue;
      }

      m.online = false;
      if (closeCode == 0) {
        // removeMember shrinks the Vector, so the index steps back to avoid skipping the member
        // that moves into this slot.
        removeMember(m);
        // removeMember takes the member out of the list
        idx--;
      } else {
        try {
          m.client.connection.close(closeCode);
        } catch (Exception ex) {
        }
      }

    }

    // The upstream link is closed even when the host stays, which ends relay traffic for the
    // remaining members as well.
    if (this.upstream != null) {
      this.upstream.close(0);
    }

    // removeMember returns at once for null, so removeHost does nothing when no role-1 member
    // exists.
    if (removeHost) {
      removeMember(admin);
    } else {
      updateMemberList();
    }
  }

  /**
   * Switches to direct mode: run() goes to a new thread that owns the listening socket until
   * stop() or connect() closes it.
   */
  public final void start() {
    this.upstream = null;
    this.accepting = true;
    this.serverThread = new Thread(this);
    this.serverThread.start();
  }

  /**
   * Switches to relay mode. The local listener is stopped first (closing the socket makes the
   * blocked accept() throw, so run() leaves its loop), then upstream is opened and announces the
   * room with a %createroom line addressed from "hostclient" to "proxy". The return value only
   * reports whether the socket connect succeeded.
   */
  public final boolean connect(String host, int port)
  {
    try {
      if (this.serverThread != null) {
        this.serverThread.interrupt();
      }
      if (this.serverSocket != null) {
        this.serverSocket.close();
        this.serverSocket = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.serverThread = null;
    this.accepting = true;
    this.relayed = true;

    // When this global switch is on, the given address is ignored and the relay is reached on the
    // local machine at port 30000.
    if (ChatUtil2.forceProxyToLocalHost) {
      host = "127.0.0.1";
      port = 30000;
    }
    this.upstream = new Connection(this);
    boolean ok = this.upstream.connect(host, port);
    String cmd = "%createroom," + this.roomId;
    this.upstream.start();
    // Relay lines are built from the body, the room id, the sender, the receiver and a kind, the
    // same field order that onLine splits on "#".
    this.upstream.sendLine(ChatUtil2.joinFields(cmd, this.roomId, "hostclient", "proxy", "auth"));
    return ok;
  }

  @Override
  public final void run()
  {
    this.serverSocket = null;
    try {
      // Binding can fail with an IOException, which drops straight to the cleanup below without
      // accepting anyone.
      this.serverSocket = new ServerSocket(this.port);

      while (this.accepting) {
        // Each accepted socket becomes a ClientSession bound to this room; only sessions reporting
        // connected get their reader started.
        Socket s = this.serverSocket.accept();
        ClientSession client = new ClientSession(this, s);
        // A short 30-second timeout covers the login; addMember later replaces it with
        // Connection.timeout for non-host members.
        client.connection.setTimeout(30000);
        if (client.connected)
          client.connection.start();
      }
    }
    catch (IOException ex)
    {
    }

    // Reached only after accept() or the bind has thrown, for example when stop() or connect()
    // closed the socket.
    try {
      if (this.serverSocket != null) {
        this.serverSocket.close();
        this.serverSocket = null;
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Tears down in a set order: flags first, then every member including the host is removed while
   * upstream is still open so the kick lines go out, then the transport is closed, and finally
   * room state is reset. Topic, room id, chat log, undo stack and zone contents are reset;
   * password, player limit, card sets, bulletin and phase are left as they were.
   */
  final void stop() {
    this.accepting = false;
    this.hostJoined = false;
    removeAllMembers(true, 0);
    // With no upstream the server runs in direct mode, so the thread is interrupted and the socket
    // closed to break the blocking accept().
    if (this.upstream == null) {
      try { if (this.serverThread != null) this.serverThread.interrupt();  } catch (Exception e) { e.printStackTrace();
      }try
      {
        if (this.serverSocket != null) {
          this.serverSocket.close();
          this.serverSocket = null;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      this.serverThread = null;
    } else {
      if (this.upstream != null) {
        this.upstream.close(0);
      }
      this.upstream = null;
      this.serverSocket = null;
      this.serverThread = null;
    }
    // Also drops any members that removeAllMembers kept in the list.
    this.members.removeAllElements();
    this.topic = "defaultROOM";
    this.roomId = "roomid";
    this.chatLog.removeAllElements();
    this.undoStack.removeAllElements();
    // The zones are emptied, not dropped, so that a started server can look them up again.
    for (int idx = 0; idx < zoneNames.length; idx++) {
      ((Vector)this.zones.get(zoneNames[idx])).removeAllElements();
    }
    this.relayed = false;
    System.gc();
  }

  /**
   * Handles one relayed line of the form "room#sender#x#kind#body"; field 2 is not read. Lines
   * with fewer than five fields or for another room are ignored. Lines from "proxy" are control
   * commands; lines from a known member id go to that member's ClientSession; an unknown sender is
   * admitted only with kind "auth", and any other kind is answered with a %kick for that sender.
   */
  @Override
  public final void onLine(String line, Connection connection) {
    String[] route = ChatUtil.splitTokens(line, "#");
    if (route.length < 5) {
      return;
    }
    String target = route[0];
    String sender = route[1];
    String msgType = route[3];
    String body = route[4];
    if (!target.equals(this.roomId)) {
      return;
    }
    if (sender.equals("proxy")) {
      String[] controlArgs = ChatUtil.splitTokens(body, ",");
      // "%disconnect,<id>" marks the member with that id offline but keeps its entry so it can
      // resume.
      if (controlArgs[0].equals("%disconnect"))
      {
        Room2 found = null;
        for (int idx = 0; idx < this.members.size(); idx++) {
          Room2 row = (Room2)this.members.elementAt(idx);
          if (row.id.equals(controlArgs[1])) {
            found = row;
            break;
          }
        }
        if (found != null)
          setOffline(found);
      }
    }
    else
    {
      Room2 resident = null;
      for (int idx = 0; idx < this.members.size(); idx++) {
        Room2 member = (Room2)this.members.elementAt(idx);
        if (member.id.equals(sender)) {
          resident = member;
          break;
        }
      }
      if (resident != null) {
        resident.client.onLine(body, connection);
        return;
      }

      if (!msgType.equals("auth")) {
        this.upstream.sendLine(ChatUtil2.joinFields("%kick," + sender, this.roomId, "hostclient", "proxy", "gen"));

        return;
      }
      // A relayed guest gets a ClientSession with no socket of its own; its first body line then
      // goes through the normal login path in handleMessage.
      ClientSession guest = new ClientSession(this, this.roomId, sender);
      guest.onLine(body, connection);
    }
  }

  @Override
  public final void onClosed(Connection conn, int statusCode) {
  }

  /**
   * Matches by session object identity and returns null when the session has no Room2, which
   * handleMessage treats as not yet logged in.
   */
  private Room2 findMember(ClientSession client) {
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 item = (Room2)this.members.elementAt(idx);
      if (item.client == client)
        return item;
    }
    return null;
  }

  /**
   * Starts the member's log cursor at the current absolute chat tail, so it is only sent messages
   * that arrive after it joins. The identity check lets handleResume call this again for a member
   * already in the list without adding it twice.
   */
  private void addMember(Room2 member) {
    int cursor = this.chatLogOffset + this.chatLog.size();
    member.logCursor = cursor;
    member.connected = true;
    member.client.connected = true;
    // The host keeps its existing timeout and may have no connection; the others get the room-wide
    // Connection.timeout.
    if ((member.role != 1) && (member.client.connection != null)) {
      member.client.connection.setTimeout(Connection.timeout);
    }
    boolean exists = false;
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 item = (Room2)this.members.elementAt(idx);
      if (item == member) {
        exists = true;
        break;
      }
    }
    if (!exists) {
      this.members.addElement(member);
    }
    member.lastUpdate = System.currentTimeMillis();
    updateMemberList();

    // The member list cannot be empty here, because the member was just added or already present.
    Room2 admin = (Room2)this.members.firstElement();
    admin.send(ChatUtil2.formatLogLine("/r_stat", "cmd"));
  }

  /**
   * Admits the room owner. An empty name or icon sends 499 and closes the connection. The session
   * name is fixed to "hostclient", the sender name that relay lines from this room use. The host
   * is added with role 1 and then a stage is dealt with "/st_init" alone, so initStage falls back
   * to the current cardSets.
   */
  final void joinAsHost(ClientSession client, String userName, String icon)
  {
    if ((ChatUtil.isNullOrEmpty(userName)) || (ChatUtil.isNullOrEmpty(icon))) {
      client.sendError("499");

      client.connection.close(1);
      return;
    }
    client.name = "hostclient";
    Room2 host = new Room2(client, 1, userName, icon);
    // The host's /allowlogin carries "GM_Client" where players get their session id, so no session
    // id is issued to it here.
    client.send(ChatUtil2.formatLogLine("/allowlogin," + client.name + "," + host.name + "," + host.role + "," + host.icon + "," + this.topic + "," + host.name + "," + this.useChat + "," + "GM_Client" + "," + this.cardSets, "cmd"));

    addMember(host);
    host.online = true;
    // Rebuilt again after online is set, so the member and status broadcasts reflect the host as
    // online.
    updateMemberList();

    initStage(host, new String[] { "/st_init" });
  }

  private void handleLogin(ClientSession client, String[] parts) {
    if ((parts == null) || (parts.length < 4)) {
      client.sendError("499");

      client.connection.close(1);
      return;
    }
    if (!parts[0].equals("/login"))
    {
      client.sendError("499");

      client.connection.close(1);
      return;
    }
    if ((!this.roomPassword.equals("@none")) && ((parts.length < 5) || (!parts[4].equals(this.roomPassword)))) {
      client.sendError("496");

      client.connection.close(1);
      return;
    }

    String hostName = "unknown";
    boolean accepted = true;
    int role = -1;
    try {
      role = Integer.parseInt(parts[2]);
    }
    catch (Exception e)
    {
    }

    switch (role)
    {
    case 0:
      int activePlayers = 0;
      // For example, with maxPlayers 6 and six role-0 members already present, a seventh player is
      // refused with 499.
      for (int idx = 0; idx < this.members.size(); idx++) {
        Room2 member = (Room2)this.members.elementAt(idx);
        if (member.role == 0) { activePlayers++;
        } else if (member.role == 1)
          hostName = member.name;
      }
      if (activePlayers >= this.maxPlayers) {
        client.sendError("499");

        client.connection.close(1);
        return;
      }
      break;
    case 2:
      break;
    default:
      accepted = false;
    }

    if (!accepted) {
      client.sendError("401");
      client.sendError("498");

      client.connection.close(1);
      return;
    }

    if (this.relayed) {
      // In relay mode the relay is told to accept further traffic from this sender.
      this.upstream.sendLine(ChatUtil2.joinFields("%authorize," + client.name, this.roomId, "hostclient", "proxy", "auth"));
    }

    Room2 member = new Room2(client, role, parts[1], parts[3]);
    addMember(member);
    member.online = true;

    // A fresh 16-digit session id is what a later /resume must present.
    member.sessionId = ChatUtil2.randomDigits(16);
    client.send(ChatUtil2.formatLogLine("/allowlogin," + client.name + "," + member.name + "," + member.role + "," + member.icon + "," + this.topic + "," + hostName + "," + this.useChat + "," + member.sessionId + "," + this.cardSets, "cmd"));

    // Players are announced with a /login line carrying their id; spectators only get a note.
    if (role == 0) {
      broadcast(ChatUtil2.formatLogLine("/login," + member.id + "," + member.name + "," + member.role + "," + member.icon, "cmd"));
    }
    else if (role == 2) {
      broadcastNote("観戦者[" + member.client.address + "]が接続しました");
    }

    // After the announcement the newcomer gets the full member list, every member's status, the
    // stage and the bulletin, in that order.
    member.send(ChatUtil2.formatLogLine("/memberlist," + this.memberListText, "cmd"));

    refreshMemberStates();

    sendStageStatus();

    sendBulletin(member);
  }

  /**
   * Expects "/resume,sessionId". The member holding that session id is rebound to the new client:
   * the old session is closed if still connected, the member's id becomes the new client's name,
   * and a new session id replaces the used one. The /resume broadcast carries the new and old ids
   * so others can relabel the member.
   */
  private void handleResume(ClientSession client, String[] parts) {
    if ((parts == null) || (parts.length < 3)) {
      client.sendError("495");

      client.connection.close(1);
      return;
    }
    if (!parts[0].equals("/resume"))
    {
      client.sendError("499");

      client.connection.close(1);
      return;
    }

    Room2 member = null;
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 item = (Room2)this.members.elementAt(idx);
      if (item.sessionId.equals(parts[1])) {
        member = item;
        break;
      }
    }
    if (member == null) {
      client.sendError("495");

      client.connection.close(1);
      return;
    }

    String oldId = member.id;

    try {
      if (member.client.connected) {
        member.client.onClosed(member.client.connection, 0);
      }
    }
    catch (Exception ex)
    {
    }
    member.client = client;
    // The id changes on every resume, so every later lookup by id uses the new client name.
    member.id = client.name;
    member.online = true;

    if (this.relayed) {
      this.upstream.sendLine(ChatUtil2.joinFields("%authorize," + client.name, this.roomId, "hostclient", "proxy", "auth"));
    }
    // addMember resets the log cursor to the current tail, so chat sent while the member was away
    // is not replayed.
    addMember(member);

    member.sessionId = ChatUtil2.randomDigits(16);
    String hostName = "unknown";
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 item = (Room2)this.members.elementAt(idx);
      if (item.role == 1) {
        hostName = item.name;
        break;
      }
    }
    client.send(ChatUtil2.formatLogLine("/allowlogin," + client.name + "," + member.name + "," + member.role + "," + member.icon + "," + this.topic + "," + hostName + "," + this.useChat + "," + member.sessionId + "," + this.cardSets, "cmd"));

    broadcast(ChatUtil2.formatLogLine("/resume," + member.id + "," + oldId, "cmd"));

    member.send(ChatUtil2.formatLogLine("/memberlist," + this.memberListText, "cmd"));

    refreshMemberStates();

    sendStageStatus();

    sendBulletin(member);
  }

  /**
   * A dropped connection only marks the member offline; cards and list entry stay for a later
   * /resume.
   */
  final void disconnectSession(ClientSession client) {
    Room2 member = findMember(client);
    setOffline(member);
  }

  /**
   * Takes a member out of the room for good. Its hand, opened and tapped cards are appended to the
   * role stock and then all of its card lists are emptied by clearAll; table and drawn cards only
   * count toward deciding whether any cards are held.
   */
  private void removeMember(Room2 member) {
    if (member == null) {
      return;
    }

    Vector[] decks = { member.handCards, member.openedCards, member.tappedCards, member.tableCards, member.drawnCards };
    boolean hasCards = false;
    for (int idx = 0; idx < decks.length; idx++) {
      if ((decks[idx] != null) && (!decks[idx].isEmpty())) {
        hasCards = true;
        break;
      }

    }

    if (hasCards)
    {
      Vector stock = (Vector)this.zones.get(zoneNames[0]);
      for (int i = 0; i < member.handCards.size(); i++) {
        // Inserting at stock.size() appends, so the returned cards go to the bottom of the stock
        // in their current order.
        stock.insertElementAt(member.handCards.elementAt(i), stock.size());
      }
      for (int i = 0; i < member.openedCards.size(); i++) {
        stock.insertElementAt(member.openedCards.elementAt(i), stock.size());
      }
      for (int i = 0; i < member.tappedCards.size(); i++) {
        stock.insertElementAt(member.tappedCards.elementAt(i), stock.size());
      }

      member.clearAll();
    }

    // The /disconnect line is sent while the member is still marked connected.
    member.send(ChatUtil2.formatLogLine("/disconnect", "cmd"));

    member.connected = false;
    member.client.connected = false;
    this.members.removeElement(member);
    updateMemberList();
    if (this.relayed) {
      this.upstream.sendLine(ChatUtil2.joinFields("%kick," + member.id, this.roomId, "hostclient", "proxy", "gen"));
    }

    // With nobody left there is no first member to notify and nothing to broadcast.
    if (this.members.isEmpty()) {
      return;
    }

    Room2 admin = (Room2)this.members.firstElement();
    admin.send(ChatUtil2.formatLogLine("/r_stat", "cmd"));
    if (member.role != 2)
      broadcastNote("[" + member.name + "]が退室しました");
  }

  /**
   * Marks a member offline without removing it. The online check makes a second call a no-op, so
   * no duplicate note or kick is sent.
   */
  final void setOffline(Room2 member)
  {
    if (member == null) {
      return;
    }
    if (!member.online) {
      return;
    }

    member.online = false;
    member.client.connected = false;
    updateMemberList();

    // The member itself is still in the list, so the list is not empty here.
    Room2 admin = (Room2)this.members.firstElement();
    admin.send(ChatUtil2.formatLogLine("/r_stat", "cmd"));
    if (this.relayed) {
      this.upstream.sendLine(ChatUtil2.joinFields("%kick," + member.id, this.roomId, "hostclient", "proxy", "gen"));
    }

    if (member.role != 2)
      broadcastNote("[" + member.name + "]がオフラインになりました");
  }

  /**
   * Sends a server note line "time<TAB>server<TAB>note<TAB>text". In relay mode one "room" line
   * goes upstream when there is more than one member, and the first member is sent the line
   * directly; otherwise each member whose entry and session are both connected gets it.
   */
  public final void broadcastNote(String noteText)
  {
    String text = ChatUtil.formatTime(System.currentTimeMillis(), false) + "\t" + "server" + "\t" + "note" + "\t" + noteText;

    if (this.relayed) {
      if (this.members.size() > 1) {
        this.upstream.sendLine(ChatUtil2.joinFields(text, this.roomId, "hostclient", "room", "gen"));
      }
      Room2 admin = (Room2)this.members.firstElement();
      admin.send(text);
    } else {
      for (int idx = 0; idx < this.members.size(); idx++) {
        Room2 member = (Room2)this.members.elementAt(idx);
        if ((member.connected) && (member.client.connected))
          member.send(text);
      }
    }
  }

  /**
   * Same delivery rule as broadcastNote for an already formatted line.
   */
  public final void broadcast(String text) {
    if (this.relayed) {
      if (this.members.size() > 1) {
        this.upstream.sendLine(ChatUtil2.joinFields(text, this.roomId, "hostclient", "room", "gen"));
      }
      Room2 admin = (Room2)this.members.firstElement();
      admin.send(text);
    } else {
      for (int idx = 0; idx < this.members.size(); idx++) {
        Room2 member = (Room2)this.members.elementAt(idx);
        if ((member.connected) && (member.client.connected))
          member.send(text);
      }
    }
  }

  /**
   * Broadcasts the status of every member; sendStatus skips spectators.
   */
  private void refreshMemberStates() {
    for (int idx = 0; idx < this.members.size(); idx++)
      sendStatus((Room2)this.members.elementAt(idx));
  }

  /**
   * Entry point for every client message. A session without a member can only resume or log in.
   * Type 1 messages are commands: the first CSV field picks the handler, commands open to all come
   * first, spectators are stopped after /logout, host-only commands come last, and anything
   * unmatched gets 401. Every other type is treated as chat.
   */
  public final void handleMessage(ClientSession client, Item message)
  {
    Room2 member = findMember(client);
    if (member == null) {
      if (message.text.startsWith("/resume"))
      {
        handleResume(client, ChatUtil2.splitCsv(message.text));
        return;
      }

      handleLogin(client, ChatUtil2.splitCsv(message.text));
      return;
    }

    switch (message.type)
    {
    case 1:
      String[] args = ChatUtil2.splitCsv(message.text);
      if (ChatUtil.isNullOrEmpty(args[0])) {
        member.sendError("401");
        return;
      }
      if (args[0].equals("/ping"))
      {
        member.lastUpdate = System.currentTimeMillis();
        member.send(ChatUtil2.formatLogLine("/pong", "cmd"));
        return;
      }

      // This check comes before the spectator check, so any logged-in member can send a note to
      // the whole room.
      if (args[0].equals("/broadcast"))
      {
        if (args.length < 2) {
          member.sendError("400");
          return;
        }
        broadcast(ChatUtil.formatTime(System.currentTimeMillis(), false) + "\t" + "admin" + "\t" + "note" + "\t" + args[1]);
        return;
      }

      if (args[0].equals("/getmemberlist"))
      {
        member.send(ChatUtil2.formatLogLine("/memberlist," + this.memberListText, "cmd"));
        return;
      }

      if (args[0].equals("/login"))
      {
        handleLogin(member.client, args);
        return;
      }

      if (args[0].equals("/logout"))
      {
        removeMember(member);
        return;
      }

      if (member == null) return;

      // Role 2 members can only use the commands above this point.
      if (member.role == 2) {
        return;
      }

      if (args[0].equals("/whisp"))
      {
    	return;
      }

      if (args[0].equals("/memo"))
      {
        if (args.length < 3) {
          member.sendError("400");
          return;
        }
        member.memo = args[2];
        broadcast(ChatUtil2.formatLogLine("/memo," + member.id + "," + member.memo, "cmd"));

        return;
      }

      if (args[0].equals("/inputmes"))
      {
        if (args.length < 3) {
          member.sendError("400");
          return;
        }
        setInputMessage(member, args);
        return;
      }

      // With more than two fields args[1] names the owner; drawCard still refuses any owner other
      // than the caller.
      if (args[0].equals("/cd_draw"))
      {
        if (args.length > 2)
          drawCard(member, args[1]);
        else {
          drawCard(member, member.id);
        }
        return;
      }
      if (args[0].equals("/cd_dispose"))
      {
        returnCards(member, args, true);
        return;
      }
      if (args[0].equals("/pcd_manipulate"))
      {
        handleStagePick(member, args);
        return;
      }
      if (args[0].equals("/cd_ret_h"))
      {
        returnCards(member, args, false);
        return;
      }
      if (args[0].equals("/cd_manipulate"))
      {
        handleStagePlace(member, args);
        return;
      }
      if (args[0].equals("/cd_transfer"))
      {
        handleTransfer(member, args);
        return;
      }
      if (args[0].equals("/cd_undo"))
      {
        if (!canAct(member)) {
          member.sendError("501");
          return;
        }

        // undoLastAction does not pop the record itself; it is removed here only on success. On
        // failure the whole history is dropped, because later records would no longer match the
        // cards.
        if (undoLastAction(member)) {
          member.undoRecords.removeElementAt(member.undoRecords.size() - 1);
          member.collectCards(MainFrame.cards);

          sendStatus(member);
        } else {
          member.undoRecords.removeAllElements();
          member.collectCards(MainFrame.cards);

          member.sendError("520");
          sendStatus(member);
        }
        sendStageStatus();
        return;
      }
      if (args[0].equals("/set_icon"))
      {
        if (args.length >= 3) {
          member.icon = args[2];
          if (member.role != 2) {
            broadcast(ChatUtil2.formatLogLine("/set_icon," + member.id + "," + member.icon, "cmd"));
          }
        }

        return;
      }

      if (args[0].equals("/resume"))
      {
        handleResume(member.client, args);
        return;
      }

      // Host-only stage commands; a role-1 member reaches them only after the shared commands
      // above have not matched.
      if (member.role == 1) {
        if (args[0].equals("/st_fix"))
        {
          this.phase = 1;
          sendStageStatus();
          return;
        }
        if (args[0].equals("/st_unfix"))
        {
          // Stage snapshots are discarded when the stage is reopened from phase 2.
          if (this.phase == 2) {
            this.undoStack.removeAllElements();
          }
          this.phase = 0;
          sendStageStatus();
          return;
        }
        if (args[0].equals("/st_clean"))
        {
          cleanStage();
          return;
        }
        if (args[0].equals("/stp_dispose"))
        {
          disposeStageCards(args);
          return;
        }
        if (args[0].equals("/st_undo"))
        {
          // The phase returns to 1 before restoring. With an empty undo stack nothing else happens
          // and no status is sent. A snapshot naming a member no longer present fails the restore,
          // which empties the whole stack and reports 521.
          this.phase = 1;
          if (!this.undoStack.isEmpty()) {
            String[] snapshot = (String[])this.undoStack.lastElement();

            boolean ok = restoreSnapshot(snapshot);
            if (ok)
              this.undoStack.removeElementAt(this.undoStack.size() - 1);
            else {
              this.undoStack.removeAllElements();
            }
            if (ok) {
              sendStageStatus();
              return;
            }
            member.sendError("521");

            sendStageStatus();
          }
          return;
        }

        if (args[0].equals("/st_shuffle"))
        {
          // Puts the role waste back into the role stock and shuffles it.
          shuffleInto((Vector)this.zones.get(zoneNames[0]), (Vector)this.zones.get(zoneNames[1]));

          broadcast(ChatUtil2.formatLogLine("ロールカードがシャッフルされました", "msg"));

          sendStageStatus();
          return;
        }
        if (args[0].equals("/st_shuffle_lc"))
        {
          // Same for the lead stock and its waste.
          shuffleInto((Vector)this.zones.get(zoneNames[2]), (Vector)this.zones.get(zoneNames[3]));

          broadcast(ChatUtil2.formatLogLine("リードカードがシャッフルされました", "msg"));

          sendStageStatus();
          return;
        }
        if (args[0].equals("/st_init"))
        {
          initStage(member, args);
          return;
        }
        if (args[0].equals("/cd_rnd"))
        {
          // The host's cards are first passed into the lead waste through Room2.shuffleInto, then
          // the waste is merged back into the lead stock and shuffled before the top card is
          // opened.
          member.shuffleInto((Vector)this.zones.get(zoneNames[3]), false);

          shuffleInto((Vector)this.zones.get(zoneNames[2]), (Vector)this.zones.get(zoneNames[3]));
          Vector zone = (Vector)this.zones.get(zoneNames[2]);
          // With no lead card left anywhere there is nothing to open.
          if (zone.isEmpty()) {
            return;
          }
          Card card = (Card)zone.elementAt(0);
          zone.removeElement(card);
          member.openedCards.addElement(card);
          // This open is not recorded, so the host's earlier undo records are dropped.
          member.undoRecords.removeAllElements();

          member.collectCards(MainFrame.cards);
          sendStatus(member);
          sendStageStatus();
          sendCardAction(member, new String[] { card.cardId }, "open", "ランダムナンバー");
          return;
        }
        if (args[0].equals("/kick"))
        {
          handleKick(member, args);
          return;
        }
        if (args[0].equals("/topic"))
        {
          if (args.length < 2) {
            member.sendError("401");
            return;
          }
          this.topic = args[1];
          broadcast(ChatUtil2.formatLogLine("/topic_change," + this.topic, "cmd"));
          return;
        }
      }
      member.sendError("401");

      return;
    }

    // Chat path: the item is stamped and appended, the log is cut to ten with the offset raised,
    // then each connected member whose cursor is behind the tail is sent the missing items.
    // Example: offset 3 and size 10 give tail 13; a member at cursor 11 is sent items at positions
    // 8 and 9, and its cursor becomes 13.
    message.time = System.currentTimeMillis();
    message.timeText = ChatUtil.formatTime(message.time, false);
    message.sender = member.client.name;
    this.chatLog.addElement(message);
    if (this.chatLog.size() > 10) {
      this.chatLog.removeElementAt(0);
      this.chatLogOffset += 1;
    }

    int tail = this.chatLogOffset + this.chatLog.size();
    for (int idx = 0; idx < this.members.size(); idx++)
    {
      Room2 recipient = (Room2)this.members.elementAt(idx);
      if ((recipient.connected) && (recipient.logCursor != tail))
      {
        for (int scan = recipient.logCursor; scan < tail; scan++) {
          Item item = (Item)this.chatLog.elementAt(scan - this.chatLogOffset);
          // The tab-separated display line is built once per item and cached in item.line, so
          // later recipients reuse it.
          if (ChatUtil.isNullOrEmpty(item.line))
          {
            item.line = (item.timeText + "\t" + item.sender + "\t");
            switch (item.type) {
            case 1:
              item.line += "cmd\t";
              break;
            case 2:
              item.line += "note\t";
              break;
            case 3:
              item.line += "err\t";
              break;
            default:
              item.line += "msg\t";
            }

            item.line += item.text;
          }
          recipient.send(item.line);
        }
        recipient.logCursor = tail;
      }
    }
  }

  /**
   * Rebuilds the non-spectator list as entries like "u1|name1|0|i1,u2|name2|1|i2" and then
   * broadcasts the list, every member's status and the stage status, so any join or leave
   * refreshes all clients.
   */
  private void updateMemberList() {
    this.memberListText = "";
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 member = (Room2)this.members.elementAt(idx);
      if (member.role != 2) {
        if (this.memberListText.length() > 0)
          this.memberListText += ",";
        this.memberListText += member.id + "|" + member.name + "|" + member.role + "|" + member.icon;
      }
    }
    broadcast(ChatUtil2.formatLogLine("/memberlist," + this.memberListText, "cmd"));

    refreshMemberStates();
    sendStageStatus();
  }

  /**
   * Moves cards between a member and the shared pool. Expects
   * "/pcd_manipulate,ownerId,get|drop,id1|id2". "get" takes pool cards into the owner's hand; any
   * other value puts cards from the owner's opened, tapped or hand lists into the pool. Only the
   * host may act for another member.
   */
  private void handleStagePick(Room2 member, String[] args) {
    if (args.length < 4) {
      member.sendError("400");
      return;
    }
    if (!canAct(member)) {
      member.sendError("501");
      return;
    }
    if (!args[1].equals(member.id) && member.role != 1) {
      member.sendError("510");
      return;
    }
    Room2 owner = null;
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 item = (Room2)this.members.elementAt(idx);
      if (item.id.equals(args[1])) {
        owner = item;
        break;
      }
    }
    if (owner == null) {
      member.sendError("510");
      return;
    }
    String[] cardIds = ChatUtil.splitTokens(args[3], "|");
    Vector target;
    Vector[] sources;
    String action;
    if (args[2].equals("get")) {
      target = owner.handCards;
      sources = new Vector[] { (Vector)this.zones.get(zoneNames[4]) };
      action = "stp_get";
    } else {
      target = (Vector)this.zones.get(zoneNames[4]);
      sources = new Vector[] { owner.openedCards, owner.tappedCards, owner.handCards };
      action = "stp_drop";
    }
    // Every id is checked against the source lists before anything moves, so a bad id leaves all
    // cards in place.
    if (!ChatUtil2.matchAndMark(cardIds, Room2.flatten(sources))) {
      if (args[2].equals("get")) {
        member.sendError("510");
        return;
      }
      owner.undoRecords.removeAllElements();
      owner.sendError("599");
      sendStatus(owner);
      return;
    }
    // undo history entry
    String record = action + "," + args[3];
    for (int idx = 0; idx < cardIds.length; idx++) {
      Card card = owner.removeCard(cardIds[idx], sources);
      // A card missing mid-loop leaves the earlier cards already moved; the history is dropped
      // because it no longer matches.
      if (card == null) {
        owner.undoRecords.removeAllElements();
        owner.sendError("599");
        sendStatus(owner);
        return;
      }
      target.addElement(card);
    }
    owner.undoRecords.addElement(record);
    if (args[2].equals("get")) {
      sendCardAction(owner, cardIds, "stp_get", (String)ChatUtil2.errorMessages.get("2001"));
    } else {
      sendCardAction(owner, cardIds, "stp_drop", (String)ChatUtil2.errorMessages.get("2000"));
    }
    sendStageStatus();
    sendStatus(owner);
  }

  /**
   * Moves cards within one owner's lists. Expects "/cd_manipulate,ownerId,placement,text,id1|id2":
   * placement 1 opens cards from hand, 2 taps them from hand, 0 takes opened or tapped cards back
   * into hand, and any other number is refused with 400. The text field is shown with the open or
   * tap announcement.
   */
  private void handleStagePlace(Room2 member, String[] args) {
    if (args.length < 5) {
      member.sendError("400");
      return;
    }
    if (!canAct(member)) {
      member.sendError("501");
      return;
    }
    if (!args[1].equals(member.id) && member.role != 1) {
      member.sendError("510");
      return;
    }
    Room2 owner = null;
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 item = (Room2)this.members.elementAt(idx);
      if (item.id.equals(args[1])) {
        owner = item;
        break;
      }
    }
    if (owner == null) {
      member.sendError("510");
      return;
    }
    int placement;
    try {
      placement = Integer.parseInt(args[2]);
    } catch (NumberFormatException e) {
      member.sendError("400");
      return;
    }
    String[] cardIds = ChatUtil.splitTokens(args[4], "|");
    Vector target;
    Vector[] sources;
    String action;
    if (placement == 1) {
      target = owner.openedCards;
      sources = new Vector[] { owner.handCards };
      action = "open";
    } else if (placement == 2) {
      target = owner.tappedCards;
      sources = new Vector[] { owner.handCards };
      action = "tap";
    } else {
      if (placement != 0) {
        owner.sendError("400");
        return;
      }
      target = owner.handCards;
      sources = new Vector[] { owner.openedCards, owner.tappedCards };
      action = "close";
    }
    if (!ChatUtil2.matchAndMark(cardIds, Room2.flatten(sources))) {
      owner.undoRecords.removeAllElements();
      owner.sendError("599");
      sendStatus(owner);
      return;
    }
    // undo history entry keeps the card layout from before the move
    String record = action + "," + ChatUtil2.buildStatLine(owner, false);
    for (int idx = 0; idx < cardIds.length; idx++) {
      Card card = owner.removeCard(cardIds[idx], sources);
      if (card == null) {
        owner.undoRecords.removeAllElements();
        owner.sendError("599");
        sendStatus(owner);
        return;
      }
      target.addElement(card);
    }
    owner.undoRecords.addElement(record);
    // Taking cards back into hand is not announced; open and tap are, and they also clear the
    // owner's typing flag.
    if (placement != 0) {
      String shownAction = "";
      if (placement == 1) {
        shownAction = "open";
      } else if (placement == 2) {
        shownAction = "tap";
      }
      sendCardAction(owner, cardIds, shownAction, args[3]);
      setInputMessage(owner, new String[] { "", "", "false" });
    }
    sendStageStatus();
    sendStatus(owner);
  }

  /**
   * Gives cards from the caller's own hand, opened or tapped lists to another member's opened
   * list. Expects "/cd_transfer,ownId,receiverId,id1|id2". Even the host may only give its own
   * cards, and neither side may have role 1.
   */
  private void handleTransfer(Room2 member, String[] args) {
    if (args.length < 4) {
      member.sendError("400");
      return;
    }
    if (!canAct(member)) {
      member.sendError("501");
      return;
    }
    if (!args[1].equals(member.id)) {
      member.sendError("510");
      return;
    }
    Room2 giver = null;
    Room2 receiver = null;
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 item = (Room2)this.members.elementAt(idx);
      if (item.id.equals(args[1])) {
        giver = item;
      }
      if (item.id.equals(args[2])) {
        receiver = item;
      }
    }
    if (giver == null) {
      member.sendError("510");
      return;
    }
    if (receiver == null) {
      member.sendError("510");
      return;
    }
    if (giver.role == 1) {
      member.sendError("510");
      return;
    }
    if (receiver.role == 1) {
      member.sendError("510");
      return;
    }
    String[] cardIds = ChatUtil.splitTokens(args[3], "|");
    Vector[] sources = { giver.handCards, giver.openedCards, giver.tappedCards };
    Vector target = receiver.openedCards;
    if (!ChatUtil2.matchAndMark(cardIds, Room2.flatten(sources))) {
      giver.undoRecords.removeAllElements();
      giver.sendError("599");
      sendStatus(giver);
      return;
    }
    for (int idx = 0; idx < cardIds.length; idx++) {
      Card card = giver.removeCard(cardIds[idx], sources);
      if (card == null) {
        giver.undoRecords.removeAllElements();
        giver.sendError("599");
        sendStatus(giver);
        return;
      }
      target.addElement(card);
    }
    // Transfers are not recorded, and earlier records on either side no longer match their cards,
    // so both histories are cleared.
    giver.undoRecords.removeAllElements();
    receiver.undoRecords.removeAllElements();
    giver.collectCards(MainFrame.cards);
    receiver.collectCards(MainFrame.cards);
    String notice = ChatUtil2.formatLogLine("/transfer," + giver.id + "," + receiver.id + "," + args[3], "cmd");
    sendStageStatus();
    sendStatus(giver);
    sendStatus(receiver);
    broadcast(notice);
  }

  /**
   * Broadcasts "/action,memberId,id1|id2,text", joining the ids with "|" and no trailing
   * separator.
   */
  private void sendCardAction(Room2 member, String[] cardIds, String action, String text) {
    String joined = "";
    for (int idx = 0; idx < cardIds.length; idx++) {
      joined += cardIds[idx];
      if (idx != cardIds.length - 1)
        joined += "|";
    }
    broadcast(ChatUtil2.formatLogLine("/" + action + "," + member.id + "," + joined + "," + text, "cmd"));
  }

  /**
   * Ends a round while the stage is fixed (phase 1). A snapshot is pushed first so /st_undo can
   * restore it. Every player's cards go through Room2.shuffleInto toward the role waste, and the
   * first role-1 member's toward the lead waste; then phase becomes 2 and the stack is trimmed to
   * five.
   */
  private void cleanStage() {
    if (this.phase != 1) {
      return;
    }
    this.undoStack.addElement(captureSnapshot());
    Vector waste = (Vector)this.zones.get(zoneNames[1]);
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 member = (Room2)this.members.elementAt(idx);
      if (member.role == 0) {
        member.shuffleInto(waste, true);
        sendStatus(member);
        member.undoRecords.removeAllElements();
        member.collectCards(MainFrame.cards);
      }
    }
    Vector spWaste = (Vector)this.zones.get(zoneNames[3]);
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 member = (Room2)this.members.elementAt(idx);
      if (member.role != 1) {
        continue;
      }
      member.shuffleInto(spWaste, true);
      sendStatus(member);
      member.undoRecords.removeAllElements();
      member.collectCards(MainFrame.cards);
      break;
    }
    this.phase = 2;
    sendStageStatus();
    if (this.undoStack.size() > 5) {
      this.undoStack.removeElementAt(0);
    }
  }

  /**
   * Sends listed pool cards to the role waste while the stage is fixed. Expects ids in args[2]
   * separated by "|". Each id moves the first matching pool card, and ids not in the pool are
   * skipped without error. The snapshot is taken before any move, and the phase becomes 2 even if
   * nothing matched.
   */
  private void disposeStageCards(String[] args) {
    if (this.phase != 1) {
      return;
    }
    if (args.length < 3 || args[2].length() < 1) {
      return;
    }
    this.undoStack.addElement(captureSnapshot());
    Vector waste = (Vector)this.zones.get(zoneNames[1]);
    Vector pool = (Vector)this.zones.get(zoneNames[4]);
    String[] cardIds = ChatUtil.splitTokens(args[2], "|");
    for (int idx = 0; idx < cardIds.length; idx++) {
      for (int pos = 0; pos < pool.size(); pos++) {
        Card card = (Card)pool.elementAt(pos);
        if (card.cardId.equals(cardIds[idx])) {
          waste.addElement(card);
          pool.removeElement(card);
          break;
        }
      }
    }
    this.phase = 2;
    sendStageStatus();
    if (this.undoStack.size() > 5) {
      this.undoStack.removeElementAt(0);
    }
  }

  // first line holds the shared zones, then one line per non-spectator member
  private String[] captureSnapshot() {
    // The stage line reads "stage,stock,waste,sp_stock,sp_waste,pool", each zone joined by
    // ChatUtil2.joinCardIds in zoneNames order, which restoreSnapshot reads back as fields 1 to 5;
    // member lines are "id," plus the member's stat line.
    Vector lines = new Vector();
    String stageLine = "stage,";
    for (int idx = 0; idx < zoneNames.length; idx++) {
      Vector zone = (Vector)this.zones.get(zoneNames[idx]);
      stageLine += ChatUtil2.joinCardIds(zone);
      if (idx != zoneNames.length - 1)
        stageLine += ",";
    }
    lines.addElement(stageLine);
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 member = (Room2)this.members.elementAt(idx);
      String prefix = member.id + ",";
      if (member.role != 2) {
        lines.addElement(prefix + ChatUtil2.buildStatLine(member, false));
      }
    }
    String[] snapshot = new String[lines.size()];
    lines.copyInto(snapshot);
    return snapshot;
  }

  /**
   * Restores a snapshot from captureSnapshot. All member lines are checked first: if any id is no
   * longer a non-spectator member, it returns false before anything changes. Then the zones are
   * rebuilt from stage fields 1 to 5, and each member line's fields 1 to 3 are parsed into that
   * member's hand, opened and tapped lists. Stage and member statuses are broadcast afterward.
   */
  private boolean restoreSnapshot(String[] snapshot) {
    for (int line = 1; line < snapshot.length; line++) {
      String[] fields = ChatUtil.splitTokens(snapshot[line], ",");
      boolean present = false;
      for (int idx = 0; idx < this.members.size(); idx++) {
        Room2 member = (Room2)this.members.elementAt(idx);
        if (member.role != 2 && member.id.equals(fields[0])) {
          present = true;
          break;
        }
      }
      if (!present) {
        return false;
      }
    }
    String[] stageParts = ChatUtil.splitTokens(snapshot[0], ",");
    for (int zone = 0; zone < zoneNames.length; zone++) {
      ((Vector)this.zones.get(zoneNames[zone])).removeAllElements();
      for (int part = 1; part < 6; part++) {
        ChatUtil2.parseCardIds((Vector)this.zones.get(zoneNames[part - 1]), stageParts[part]);
      }
    }
    for (int line = 1; line < snapshot.length; line++) {
      String[] fields = ChatUtil.splitTokens(snapshot[line], ",");
      Room2 owner = null;
      for (int idx = 0; idx < this.members.size(); idx++) {
        Room2 member = (Room2)this.members.elementAt(idx);
        if (member.role != 2 && member.id.equals(fields[0])) {
          owner = member;
          break;
        }
      }
      Vector[] decks;
      if (owner != null) {
        decks = new Vector[] { owner.handCards, owner.openedCards, owner.tappedCards };
      } else {
        Vector stock = (Vector)this.zones.get(zoneNames[0]);
        decks = new Vector[] { stock, stock, stock };
      }
      for (int deck = 0; deck < decks.length; deck++) {
        ChatUtil2.parseCardIds(decks[deck], fields[deck + 1]);
      }
    }
    sendStageStatus();
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 member = (Room2)this.members.elementAt(idx);
      if (member.role != 2) {
        sendStatus(member);
      }
    }
    return true;
  }

  /**
   * Permission table: role 0 only in phase 0, role 1 in phases 0 and 1, any other role never.
   */
  private boolean canAct(Room2 member) {
    switch (member.role) {
    case 0:
      if (this.phase == 0) {
        return true;
      }
      return false;
    case 1:
      if (this.phase != 2) {
        return true;
      }
      return false;
    default:
      return false;
    }
  }

  /**
   * Draws the top card (index 0) of the caller's stock: the role stock for players and the lead
   * stock for the host. The draw is recorded as "draw,id" for /cd_undo; an empty stock sends 502.
   */
  private void drawCard(Room2 member, String ownerName) {
    if (!canAct(member)) {
      member.sendError("501");
      return;
    }
    if (!ownerName.equals(member.id)) {
      member.sendError("510");
      return;
    }
    if (member.role == 2) {
      return;
    }
    Vector deck = null;
    if (member.role == 0) {
      deck = (Vector)this.zones.get(zoneNames[0]);
    } else if (member.role == 1) {
      deck = (Vector)this.zones.get(zoneNames[2]);
    }
    if (deck != null && !deck.isEmpty()) {
      Card card = (Card)deck.elementAt(0);
      deck.removeElement(card);
      member.handCards.addElement(card);
      String record = "draw," + card.cardId;
      member.undoRecords.addElement(record);
      member.collectCards(MainFrame.cards);
      sendStatus(member);
      sendStageStatus();
      return;
    }
    member.sendError("502");
  }

  /**
   * Gives the listed cards back from the caller's drawn cards. With dispose they go to the waste
   * (role waste for players, lead waste for the host); otherwise back to the matching stock, which
   * is then reshuffled. The host may name another member's id in args[1], but the cards are still
   * taken from the caller's own drawn list.
   */
  private void returnCards(Room2 member, String[] args, boolean dispose) {
    if (!canAct(member)) {
      member.sendError("501");
      return;
    }
    if (args.length < 3) {
      return;
    }
    if (member.role != 1 && !args[1].equals(member.id)) {
      member.sendError("510");
      return;
    }
    Vector target = null;
    if (dispose) {
      if (member.role == 0) {
        target = (Vector)this.zones.get(zoneNames[1]);
      } else if (member.role == 1) {
        target = (Vector)this.zones.get(zoneNames[3]);
      }
    } else if (member.role == 0) {
      target = (Vector)this.zones.get(zoneNames[0]);
    } else if (member.role == 1) {
      target = (Vector)this.zones.get(zoneNames[2]);
    }
    String[] cardIds = ChatUtil.splitTokens(args[2], "|");
    if (!ChatUtil2.matchAndMark(cardIds, member.drawnCards)) {
      member.undoRecords.removeAllElements();
      member.sendError("599");
      sendStatus(member);
      return;
    }
    // Recorded as "return,id1,id2" or "dispose,id1,id2"; undoLastAction uses the first field to
    // choose the zone to pull the cards from.
    String record = "return";
    if (dispose) {
      record = "dispose";
    }
    for (int idx = 0; idx < cardIds.length; idx++) {
      Card card = member.removeCard(cardIds[idx], null);
      if (card == null) {
        member.collectCards(MainFrame.cards);
        member.undoRecords.removeAllElements();
        member.sendError("599");
        sendStatus(member);
        return;
      }
      target.addElement(card);
      record += "," + card.cardId;
    }
    member.undoRecords.addElement(record);
    if (!dispose) {
      shuffleInto(target, null);
    }
    member.collectCards(MainFrame.cards);
    sendStatus(member);
    sendStageStatus();
  }

  /**
   * Reverses the newest record without popping it; the caller pops only on true. Records that are
   * empty or have fewer than two fields fail. The first field selects the reversal, and any
   * unknown kind returns false.
   */
  private boolean undoLastAction(Room2 member) {
    if (member.undoRecords.isEmpty()) {
      return false;
    }
    String record = (String)member.undoRecords.lastElement();
    if (ChatUtil.isNullOrEmpty(record)) {
      return false;
    }
    String[] fields = ChatUtil.splitTokens(record, ",");
    if (fields.length < 2) {
      return false;
    }
    String[] cardIds = new String[fields.length - 1];
    for (int idx = 0; idx < cardIds.length; idx++) {
      cardIds[idx] = fields[idx + 1];
    }
    if (fields[0].equals("draw")) {
      Vector deck = null;
      if (member.role == 0) {
        deck = (Vector)this.zones.get(zoneNames[0]);
      } else if (member.role == 1) {
        deck = (Vector)this.zones.get(zoneNames[2]);
      }
      Card card = member.removeCard(fields[1], null);
      if (card == null) {
        return false;
      }
      // The card goes back at a random index from 0 to size minus 1; for a stock of 10 that is one
      // of positions 0 to 9, and with an empty stock it is 0.
      deck.insertElementAt(card, (int)(Math.random() * deck.size()));
      return true;
    }
    if (!fields[0].equals("stp_get") && !fields[0].equals("stp_drop")) {
      if (!fields[0].equals("return") && !fields[0].equals("dispose")) {
        if (!fields[0].equals("open") && !fields[0].equals("close") && !fields[0].equals("tap")) {
          return false;
        }
        // open, close and tap records hold the full earlier layout, so the lists are emptied and
        // refilled rather than moving single cards.
        member.clearAll();
        Vector[] decks = { member.handCards, member.openedCards, member.tappedCards };
        for (int idx = 0; idx < decks.length; idx++) {
          ChatUtil2.parseCardIds(decks[idx], fields[idx + 1]);
        }
        return true;
      }
      Vector zone = null;
      if (fields[0].equals("return")) {
        if (member.role == 0) {
          zone = (Vector)this.zones.get(zoneNames[0]);
        } else if (member.role == 1) {
          zone = (Vector)this.zones.get(zoneNames[2]);
        }
      } else if (member.role == 0) {
        zone = (Vector)this.zones.get(zoneNames[1]);
      } else if (member.role == 1) {
        zone = (Vector)this.zones.get(zoneNames[3]);
      }
      // All ids must still be in the zone before any card moves. The search runs from the end of
      // the zone so the copies added last are taken back first, and they go into the hand.
      if (!ChatUtil2.matchAndMark(cardIds, zone)) {
        return false;
      }
      for (int idx = 1; idx < fields.length; idx++) {
        boolean found = false;
        for (int pos = zone.size() - 1; pos >= 0; pos--) {
          Card card = (Card)zone.elementAt(pos);
          if (card.cardId.equals(fields[idx])) {
            zone.removeElementAt(pos);
            member.handCards.addElement(card);
            found = true;
            break;
          }
        }
        if (!found) {
          return false;
        }
      }
      return true;
    }
    // Pool records keep their ids in field 1 joined by "|"; the move runs opposite to the original
    // and is announced as the opposite action.
    String[] poolIds = ChatUtil.splitTokens(fields[1], "|");
    boolean wasDrop = fields[0].equals("stp_drop");
    Vector from;
    Vector to;
    if (wasDrop) {
      from = (Vector)this.zones.get(zoneNames[4]);
      to = member.handCards;
    } else {
      from = member.handCards;
      to = (Vector)this.zones.get(zoneNames[4]);
    }
    if (!ChatUtil2.matchAndMark(poolIds, from)) {
      return false;
    }
    for (int idx = 0; idx < poolIds.length; idx++) {
      for (int pos = from.size() - 1; pos >= 0; pos--) {
        Card card = (Card)from.elementAt(pos);
        if (card.cardId.equals(poolIds[idx])) {
          from.removeElement(card);
          to.addElement(card);
          break;
        }
      }
    }
    if (wasDrop) {
      sendCardAction(member, poolIds, "stp_get", (String)ChatUtil2.errorMessages.get("2001"));
    } else {
      sendCardAction(member, poolIds, "stp_drop", (String)ChatUtil2.errorMessages.get("2000"));
    }
    return true;
  }

  /**
   * Deals a new stage. The set list comes from args[1] or, if absent, the current cardSets; an
   * empty list becomes "1", and one unknown id makes the selection fall back to "1". All members'
   * cards and all zones are cleared before the sets are loaded into the role and lead stocks, both
   * stocks are shuffled, and phase returns to 0.
   */
  private void initStage(Room2 member, String[] args) {
    String sets;
    if (args.length < 2) {
      sets = this.cardSets;
    } else {
      sets = args[1];
    }
    if (sets.length() < 1) {
      sets = "1";
    }
    boolean valid = true;
    String[] setIds = ChatUtil.splitTokens(sets, "/");
    for (int idx = 0; idx < setIds.length; idx++) {
      if (!ChatUtil2.setNames.containsKey(setIds[idx])) {
        valid = false;
        break;
      }
    }
    if (!valid) {
      sets = "1";
    }
    this.cardSets = sets;
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 item = (Room2)this.members.elementAt(idx);
      item.clearAll();
    }
    for (int idx = 0; idx < zoneNames.length; idx++) {
      Vector zone = (Vector)this.zones.get(zoneNames[idx]);
      if (zone == null) {
        Vector created = new Vector();
        this.zones.put(zoneNames[idx], created);
      } else {
        zone.removeAllElements();
      }
    }
    for (int idx = 0; idx < setIds.length; idx++) {
      // A set missing from MainFrame.deck stops with 500, leaving the stocks partly loaded and the
      // phase and stage broadcast unchanged.
      if (!loadCardSet(setIds[idx], (Vector)this.zones.get(zoneNames[0]), (Vector)this.zones.get(zoneNames[2]))) {
        member.sendError("500");
        return;
      }
    }
    shuffleInto((Vector)this.zones.get(zoneNames[0]), (Vector)this.zones.get(zoneNames[1]));
    shuffleInto((Vector)this.zones.get(zoneNames[2]), (Vector)this.zones.get(zoneNames[3]));
    this.phase = 0;
    sendStageStatus();
    broadcast(ChatUtil2.formatLogLine("/initialize," + this.cardSets, "cmd"));
  }

  // "rm_" entries take cards added by earlier sets back out of the deck
  private static boolean loadCardSet(String setId, Vector roleDeck, Vector leadDeck) {
    // Reads the set's lists in the order rm_role, rm_lead, role, lead; indexes 0 and 2 go to the
    // role deck, 1 and 3 to the lead deck. Each entry holds comma-separated card ids, and ids
    // absent from MainFrame.cards are skipped. With sets "1/2", an id in set 2's rm_role removes
    // one copy added by set 1 before set 2's own role cards are added.
    Hashtable table = (Hashtable)MainFrame.deck.get(setId);
    if (table == null) {
      return false;
    }
    String[] keys = { "rm_role", "rm_lead", "role", "lead" };
    for (int index = 0; index < keys.length; index++) {
      Vector entries = (Vector)table.get(keys[index]);
      Vector target;
      if (index != 0 && index != 2) {
        target = leadDeck;
      } else {
        target = roleDeck;
      }
      if (entries != null) {
        for (int entry = 0; entry < entries.size(); entry++) {
          String[] ids = ChatUtil.splitTokens((String)entries.elementAt(entry), ",");
          for (int k = 0; k < ids.length; k++) {
            if (MainFrame.cards.containsKey(ids[k])) {
              if (index < 2) {
                // A removal takes only the first matching card, so an id listed twice removes two
                // copies.
                for (int pos = 0; pos < target.size(); pos++) {
                  Card card = (Card)target.elementAt(pos);
                  if (card.cardId.equals(ids[k])) {
                    target.removeElement(card);
                    break;
                  }
                }
                continue;
              }
              target.addElement(new Card(ids[k]));
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Appends the discard pile to the deck in its order (a null discard skips this step), then
   * rebuilds the deck by repeatedly taking a random card from a copy, resetting each card's state
   * to 0. An empty deck stays empty.
   */
  private static void shuffleInto(Vector deck, Vector discard) {
    if (discard != null) {
      while (!discard.isEmpty()) {
        deck.addElement(discard.firstElement());
        discard.removeElementAt(0);
      }
    }
    try {
      Vector remaining = (Vector)deck.clone();
      deck.removeAllElements();
      while (!remaining.isEmpty()) {
        int pick = (int)(Math.random() * remaining.size());
        Card card = (Card)remaining.elementAt(pick);
        card.state = 0;
        deck.addElement(card);
        remaining.removeElementAt(pick);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sets the typing flag from args[2]: only "true" turns it on and any other value turns it off;
   * spectators are ignored.
   */
  private void setInputMessage(Room2 member, String[] args)
  {
    if (member.role == 2) return;
    if (args[2].equals("true"))
      member.typing = true;
    else
      member.typing = false;
    broadcast(ChatUtil2.formatLogLine("/inputmes," + member.id + "," + member.typing, "cmd"));
  }

  /**
   * Stores the bulletin for later joiners, sends it to the room and adds a server note.
   */
  final void setBulletin(String bulletinText)
  {
    this.bulletin = bulletinText;
    broadcast(ChatUtil2.formatLogLine("/bulletin," + bulletinText, "cmd"));

    broadcastNote("GMメモが更新されました");
  }

  private void sendBulletin(Room2 member)
  {
    member.send(ChatUtil2.formatLogLine("/bulletin," + this.bulletin, "cmd"));
  }

  /**
   * Broadcasts buildStatLine(member, true) for a non-spectator; the undo records and snapshots use
   * the false form of the same line instead.
   */
  private void sendStatus(Room2 member) {
    if (member.role == 2) return;
    broadcast(ChatUtil2.formatLogLine(ChatUtil2.buildStatLine(member, true), "cmd"));
  }

  /**
   * Broadcasts "/st_stat,phase,stock,waste,sp_stock,sp_waste,pool". The four counts are
   * left-padded with spaces to three characters, so 7 becomes "  7" while counts above 999 stay
   * longer; pool ids are joined by "|", or "empty" when the pool holds no cards.
   */
  private void sendStageStatus()
  {
    Vector stock = (Vector)this.zones.get(zoneNames[0]);
    Vector waste = (Vector)this.zones.get(zoneNames[1]);
    Vector spStock = (Vector)this.zones.get(zoneNames[2]);
    Vector spWaste = (Vector)this.zones.get(zoneNames[3]);
    Vector pool = (Vector)this.zones.get(zoneNames[4]);
    String stockText = "" + stock.size();
    String wasteText = "" + waste.size();
    String spStockText = "" + spStock.size();
    String spWasteText = "" + spWaste.size();

    String poolText = "";
    for (int idx = 0; idx < pool.size(); idx++) {
      Card card = (Card)pool.elementAt(idx);
      poolText += card.cardId;

      if (idx != pool.size() - 1)
        poolText += "|";
    }
    if (poolText.length() == 0) {
      poolText = "empty";
    }

    while (stockText.length() < 3) {
      stockText = " " + stockText;
    }
    while (wasteText.length() < 3) {
      wasteText = " " + wasteText;
    }
    while (spStockText.length() < 3) {
      spStockText = " " + spStockText;
    }
    while (spWasteText.length() < 3) {
      spWasteText = " " + spWasteText;
    }
    broadcast(ChatUtil2.formatLogLine("/st_stat," + this.phase + "," + stockText + "," + wasteText + "," + spStockText + "," + spWasteText + "," + poolText, "cmd"));
  }

  /**
   * Expects "/kick,ownId,targetId" from a role-1 member naming itself. If several members share
   * the target id, the last one wins. An unknown target sends 401.
   */
  private void handleKick(Room2 admin, String[] args)
  {
    if (args.length < 3) {
      admin.sendError("401");

      return;
    }
    if (!args[1].equals(admin.id)) {
      admin.sendError("401");

      return;
    }
    if (admin.role != 1) {
      admin.sendError("401");

      return;
    }
    Room2 target = null;
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 member = (Room2)this.members.elementAt(idx);
      if (member.id.equals(args[2])) {
        target = member;
      }
    }
    if (target == null) {
      admin.sendError("401");

      return;
    }

    target.send(ChatUtil2.formatLogLine("/disconnect", "cmd"));

    removeMember(target);
  }

  /**
   * Builds the room summary
   * "/r_stat,topic,host,players,max,spectators,std,password,chat,sets,hostKey". Players are role 0
   * and spectators role 2; the host name comes from the last role-1 member, or from the first
   * member when no role-1 member exists.
   */
  final String buildRoomStatus()
  {
    int[] counts = new int[2];
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 member = (Room2)this.members.elementAt(idx);
      if (member.role == 2) { counts[1] += 1;
      } else if (member.role == 0)
        counts[0] += 1;
    }
    Room2 admin = null;
    for (int idx = 0; idx < this.members.size(); idx++) {
      Room2 member = (Room2)this.members.elementAt(idx);
      if (member.role == 1) {
        admin = member;
      }
    }
    if (admin == null)
    {
      admin = (Room2)this.members.elementAt(0);
    }

    return "/r_stat," + this.topic + "," + admin.name + "," + counts[0] + "," + this.maxPlayers + "," + counts[1] + "," + "std" + "," + this.roomPassword + "," + this.useChat + "," + this.cardSets + "," + this.hostKey;
  }
}
