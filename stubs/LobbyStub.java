/*
 * Stand-in for the lobby server, which is outside code that can't be had here. It is written from
 * the client's callers (MainFrame, RoomServer, ClientSession, CommandTask): room list, room
 * creation, version check, a stand-in icon sign-in and the relay for GMs behind closed ports.
 * The character site behind /icon_url is a sign-in service: for a non-empty id and password this
 * answers the placeholder icons stubs/face_red.gif and stubs/face_green.gif, as file: URLs from the
 * start folder, and two name parts; nothing is checked.
 *
 * Start: java stubs/LobbyStub.java [lobbyPort=51031] [relayPort=30001] [version=132] [--relay]
 * --relay treats every GM's port as closed, so each room goes through the relay.
 * A line typed on standard input goes to every GM as an admin notice (/broadcast), its commas
 * made full-width as the client escapes its own text, so that the notice arrives whole.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LobbyStub {
  static final Map<Link, Room> rooms = new ConcurrentHashMap<>();
  static final Map<String, Link> relayHosts = new ConcurrentHashMap<>();
  static final Map<String, Link> relayPlayers = new ConcurrentHashMap<>();
  static final AtomicInteger ids = new AtomicInteger();
  static int relayPort = 30001;
  static int version = 132;
  static boolean allClosed = false;

  /** One listed room: fields as /r_make and /r_stat give them. */
  static final class Room {
    int id;
    String host, port, name, gm, players = "0", limit, watchers = "0", state = "ini";
    String pass, chat, sets, hostKey;
    boolean relayed;

    String row() {
      String mark = pass.equals("@none") ? "@none" : "PW";
      return String.join("|", "" + id, host, port, relayed ? "f" : "d", name, gm, players, limit,
          watchers, state, mark, chat, sets, hostKey);
    }
  }

  /** One line-based UTF-8 link, lobby or relay. */
  static final class Link {
    final Socket socket;
    final PrintWriter out;
    String relayId;
    String relayRoom;

    Link(Socket socket) throws Exception {
      this.socket = socket;
      out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"), true);
    }

    synchronized void send(String line) {
      out.println(line);
    }

    void reply(String command) {
      send(new SimpleDateFormat("HH:mm:ss").format(new Date()) + "\tserver\tcmd\t" + command);
    }

    void close() {
      try {
        socket.close();
      } catch (Exception e) {
      }
    }
  }

  public static void main(String[] args) throws Exception {
    int lobbyPort = 51031;
    int n = 0;
    for (String a : args) {
      if (a.equals("--relay")) {
        allClosed = true;
      } else if (n == 0) {
        lobbyPort = Integer.parseInt(a);
        n++;
      } else if (n == 1) {
        relayPort = Integer.parseInt(a);
        n++;
      } else {
        version = Integer.parseInt(a);
      }
    }
    ServerSocket lobby = new ServerSocket(lobbyPort);
    ServerSocket relay = new ServerSocket(relayPort);
    System.out.println("lobby on " + lobbyPort + ", relay on " + relayPort + ", version " + version
        + (allClosed ? ", every GM port treated as closed" : ""));
    accept(lobby, false);
    accept(relay, true);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF8"));
    for (String line; (line = in.readLine()) != null;) {
      if (!line.isEmpty()) {
        for (Link gm : rooms.keySet()) {
          gm.reply("/broadcast," + line.replace(",", "\uff0c"));
        }
      }
    }
    Thread.currentThread().join();
  }

  static void accept(ServerSocket server, boolean relay) {
    new Thread(() -> {
      while (true) {
        try {
          Socket s = server.accept();
          Link link = new Link(s);
          new Thread(() -> serve(link, relay)).start();
        } catch (Exception e) {
          return;
        }
      }
    }).start();
  }

  static void serve(Link link, boolean relay) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(link.socket.getInputStream(), "UTF8"));
      for (String line; (line = in.readLine()) != null;) {
        if (relay) {
          onRelayLine(link, line);
        } else {
          int tab = line.indexOf('\t');
          onLobbyCommand(link, tab < 0 ? line : line.substring(tab + 1));
        }
      }
    } catch (Exception e) {
    }
    link.close();
    if (relay) {
      onRelayClosed(link);
    } else {
      rooms.remove(link);
    }
  }

  static void onLobbyCommand(Link link, String command) {
    String[] f = command.split(",", -1);
    switch (f[0]) {
      case "/chkver":
        link.reply("/chkver," + (f.length > 1 && f[1].matches("\\d+") && Integer.parseInt(f[1]) >= version ? "ok" : "old"));
        break;
      case "/r_list":
        StringBuilder list = new StringBuilder("/r_list");
        for (Room r : rooms.values()) {
          list.append(',').append(r.row());
        }
        link.reply(list.toString());
        break;
      case "/r_make":
        makeRoom(link, f);
        break;
      case "/r_stat":
        Room r = rooms.get(link);
        if (r != null && f.length >= 11) {
          r.name = f[1];
          r.gm = f[2];
          r.players = f[3];
          r.limit = f[4];
          r.watchers = f[5];
          r.state = f[6];
          r.pass = f[7];
          r.chat = f[8];
          r.sets = f[9];
          r.hostKey = f[10];
        }
        break;
      case "/r_close":
        rooms.remove(link);
        break;
      case "/icon_url":
        if (f.length >= 3 && !f[1].isEmpty() && !f[2].isEmpty()) {
          link.reply("/icon_url,ok," + face("red") + "," + face("green") + "," + f[1] + ",PC");
        } else {
          link.reply("/icon_url,ng");
        }
        break;
      default:
        link.reply("/error,1004");
    }
  }

  static String face(String colour) {
    return new java.io.File("stubs/face_" + colour + ".gif").getAbsoluteFile().toURI().toString();
  }

  static void makeRoom(Link link, String[] f) {
    if (f.length < 13 || !f[1].matches("\\d{1,5}") || Integer.parseInt(f[1]) <= 1024
        || Integer.parseInt(f[1]) > 65535) {
      link.reply("/r_make,ng,1201");
      return;
    }
    String host = link.socket.getInetAddress().getHostAddress();
    for (Room other : rooms.values()) {
      if (!other.relayed && other.host.equals(host) && other.port.equals(f[1])) {
        link.reply("/r_make,ng,1202");
        return;
      }
    }
    Room r = new Room();
    r.id = ids.incrementAndGet();
    r.host = host;
    r.port = f[1];
    r.name = f[2];
    r.gm = f[3];
    r.limit = f[5];
    r.pass = f[8];
    r.chat = f[9];
    r.sets = f[10];
    r.hostKey = f[11];
    r.relayed = allClosed || !reachable(host, Integer.parseInt(f[1]));
    if (r.relayed) {
      r.host = link.socket.getLocalAddress().getHostAddress();
      r.port = "" + relayPort;
      link.reply("/r_make,fw," + r.id + "," + r.host + "," + relayPort);
    } else {
      link.reply("/r_make,ok," + r.id);
    }
    rooms.put(link, r);
  }

  static boolean reachable(String host, int port) {
    try (Socket probe = new Socket()) {
      probe.connect(new InetSocketAddress(host, port), 2000);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Relay lines are room#sender#name#type#body. */
  static void onRelayLine(Link link, String line) {
    String[] p = line.split("#", 5);
    if (p.length < 5) {
      return;
    }
    String room = p[0];
    if (p[1].equals("hostclient")) {
      if (p[4].startsWith("%createroom")) {
        link.relayRoom = room;
        relayHosts.put(room, link);
      } else if (p[2].equals("proxy")) {
        if (p[4].startsWith("%kick,")) {
          Link player = relayPlayers.get(p[4].substring(6));
          if (player != null) {
            player.close();
          }
        }
      } else if (p[2].equals("room")) {
        for (Link player : relayPlayers.values()) {
          if (room.equals(player.relayRoom)) {
            player.send(line);
          }
        }
      } else {
        Link player = relayPlayers.get(p[2]);
        if (player != null) {
          player.send(line);
        }
      }
      return;
    }
    if (link.relayId == null) {
      link.relayId = "relay" + ids.incrementAndGet();
      link.relayRoom = room;
      relayPlayers.put(link.relayId, link);
    }
    Link gm = relayHosts.get(link.relayRoom);
    if (gm != null) {
      gm.send(String.join("#", link.relayRoom, link.relayId, p[2], p[3], p[4]));
    }
  }

  static void onRelayClosed(Link link) {
    if (link.relayId != null) {
      relayPlayers.remove(link.relayId);
      Link gm = relayHosts.get(link.relayRoom);
      if (gm != null) {
        gm.send(link.relayRoom + "#proxy#hostclient#gen#%disconnect," + link.relayId);
      }
    } else if (link.relayRoom != null) {
      relayHosts.remove(link.relayRoom, link);
    }
  }
}
