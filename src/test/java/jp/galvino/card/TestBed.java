package jp.galvino.card;

import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Runs the lobby stand-in from stubs/ and clients in this JVM's working folder, and answers the
 * program's option panes: the next queued answer (an option index or an input text), else the
 * first option.
 */
final class TestBed {
  static final ConcurrentLinkedDeque<Object> answers = new ConcurrentLinkedDeque<>();
  static final List<String> dialogs = new CopyOnWriteArrayList<>();
  private static final java.util.Set<JOptionPane> shown = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
  static int lobbyPort;
  static int relayPort;
  private static Process lobby;
  private static PrintWriter lobbyInput;

  static {
    Thread t = new Thread(() -> {
      while (true) {
        sleep(100);
        SwingUtilities.invokeLater(TestBed::answerPanes);
      }
    });
    t.setDaemon(true);
    t.start();
  }

  private static void answerPanes() {
    for (Window w : Window.getWindows()) {
      if (!(w instanceof JDialog) || !w.isVisible()) {
        continue;
      }
      JOptionPane pane = find(w);
      if (pane == null || pane.getValue() != JOptionPane.UNINITIALIZED_VALUE) {
        continue;
      }
      // a pane resets its value once shown: answer it at the next look
      if (shown.add(pane)) {
        continue;
      }
      dialogs.add(String.valueOf(pane.getMessage()));
      Object a = answers.poll();
      if (a instanceof String) {
        pane.setInputValue(a);
        pane.setValue(JOptionPane.OK_OPTION);
      } else {
        int i = a == null ? 0 : (Integer) a;
        pane.setValue(pane.getOptions() != null ? pane.getOptions()[i] : Integer.valueOf(i));
      }
    }
  }

  private static JOptionPane find(java.awt.Container c) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof JOptionPane) {
        return (JOptionPane) k;
      }
      if (k instanceof java.awt.Container) {
        JOptionPane p = find((java.awt.Container) k);
        if (p != null) {
          return p;
        }
      }
    }
    return null;
  }

  /** A deck count as /st_stat pads it, e.g. " 12". */
  static int count(String padded) {
    return Integer.parseInt(padded.trim());
  }

  /** The seat of who as the client by shows it. */
  static Room seen(MainFrame by, MainFrame who) {
    return (Room) by.seats.get(who.mySeat.id);
  }

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Starts the lobby stand-in and points ./config.ini at it, with the extra settings given. */
  static void startLobby(String config, String... options) throws Exception {
    lobbyPort = freePort();
    relayPort = freePort();
    lobby = stub(lobbyPort, relayPort, options);
    lobbyInput = new PrintWriter(lobby.getOutputStream(), true);
    Files.write(new File("config.ini").toPath(),
        ("lobby_addr=localhost\nlobby_port=" + lobbyPort + "\n" + config).getBytes("UTF8"));
    new File("ses.dat").delete();
  }

  static void startLobby() throws Exception {
    startLobby("");
  }

  /** A stand-in started as the README says, once it listens. */
  static Process stub(int lobbyPort, int relayPort, String... options) throws Exception {
    List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "stubs/LobbyStub.java", "" + lobbyPort, "" + relayPort));
    cmd.addAll(List.of(options));
    // started from the project's root, as the README starts it
    Process p = new ProcessBuilder(cmd).directory(new File(System.getProperty("basedir", "../.."))).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String first = out.readLine();
    if (first == null || !first.startsWith("lobby on")) {
      fail("lobby stand-in did not start: " + first);
    }
    new Thread(() -> {
      try {
        while (out.readLine() != null) {
        }
      } catch (Exception e) {
      }
    }).start();
    return p;
  }

  static void stopLobby() {
    if (lobby != null) {
      lobby.destroy();
    }
  }

  /** An admin notice typed on the stand-in's standard input. */
  static void typeOnLobby(String line) {
    lobbyInput.println(line);
  }

  /** A client as TW2Chat.main starts it. */
  static MainFrame client() {
    new File("ses.dat").delete();
    MainFrame f = new MainFrame();
    f.buildWindow();
    return f;
  }

  static void set(MainFrame f, String field, String text) {
    ((JTextField) f.widgets.get(field)).setText(text);
  }

  static void act(MainFrame f, String command) {
    f.actionPerformed(new ActionEvent(f, ActionEvent.ACTION_PERFORMED, command));
  }

  /** A GM with a session named room of the given capacity and password on a free port, seated. */
  static MainFrame gm(String room, String capacity, String pass) throws Exception {
    MainFrame gm = client();
    set(gm, "r_nick", "Master");
    set(gm, "r_name", room);
    set(gm, "r_capacity", capacity);
    set(gm, "listen_port", "" + freePort());
    set(gm, "r_pass", pass);
    act(gm, "start_server");
    waitFor("GM seated", () -> gm.mySeat != null, gm);
    return gm;
  }

  /** A new client that joins the room named room as name. */
  static MainFrame player(String name, String room) throws Exception {
    MainFrame p = client();
    join(p, name, room, "join");
    waitFor(name + " seated", () -> p.mySeat != null, p);
    settle();
    return p;
  }

  /** Lists the rooms, selects the one named room and presses the button of command how. */
  static void join(MainFrame p, String name, String room, String how) throws Exception {
    set(p, "nick1", name);
    set(p, "nick2", "");
    act(p, "getroomlist");
    sleep(500);
    waitFor("room listed", () -> row(p, room) >= 0);
    SwingUtilities.invokeAndWait(() -> roomList(p).setSelectedIndex(row(p, room)));
    act(p, how);
  }

  static int row(MainFrame p, String room) {
    for (int i = 0; i < p.roomRows.size(); i++) {
      if (((String[]) p.roomRows.elementAt(i))[4].equals(room)) {
        return i;
      }
    }
    return -1;
  }

  static javax.swing.JList roomList(MainFrame p) {
    return (javax.swing.JList) field(p, "roomList");
  }

  /** A private field of the program, read as the window shows it. */
  static Object field(Object o, String name) {
    try {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** A mouse event of the given id at x,y, dispatched to c on the event thread. */
  static void mouse(java.awt.Component c, int id, int x, int y, boolean popup) throws Exception {
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, id,
        System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON1_MASK, x, y, 1, popup,
        popup ? java.awt.event.MouseEvent.BUTTON3 : java.awt.event.MouseEvent.BUTTON1)));
  }

  static void click(java.awt.Component c, int x, int y) throws Exception {
    mouse(c, java.awt.event.MouseEvent.MOUSE_RELEASED, x, y, false);
  }

  /** Clicks hand card i in the control panel's own-hand board. */
  static void clickHand(MainFrame f, int i) throws Exception {
    click(f.buttonPanel, 12 + 28 * i + 5, 20);
  }

  /** As waitFor, telling what f's chat log and the answered panes said when it times out. */
  static void waitFor(String what, BooleanSupplier cond, MainFrame f) throws Exception {
    try {
      waitFor(what, cond);
    } catch (AssertionError e) {
      throw new AssertionError(what + "\n" + chat(f) + "\n" + dialogs, e);
    }
  }

  /** Lets the lines that a server sends after its answer arrive. */
  static void settle() {
    sleep(500);
  }

  static void waitFor(String what, BooleanSupplier cond) throws Exception {
    waitFor(what, 30, cond);
  }

  static void waitFor(String what, int seconds, BooleanSupplier cond) throws Exception {
    for (int i = 0; i < seconds * 10; i++) {
      if (cond.getAsBoolean()) {
        return;
      }
      Thread.sleep(100);
    }
    fail("timed out waiting: " + what);
  }

  static String chat(MainFrame f) {
    String[] t = new String[1];
    try {
      SwingUtilities.invokeAndWait(() -> t[0] = f.chatPane.getText());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return t[0];
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Lines a raw Connection receives. */
  static final class Lines implements MessageListener {
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public void onLine(String line, Connection conn) {
      lines.add(line);
    }

    public void onClosed(Connection conn, int error) {
    }

    String next(String containing) throws Exception {
      for (String l; (l = lines.poll(10, java.util.concurrent.TimeUnit.SECONDS)) != null;) {
        if (l.contains(containing)) {
          return l;
        }
      }
      fail("no line with " + containing);
      return null;
    }
  }
}
