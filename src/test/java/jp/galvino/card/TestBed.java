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

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Starts the lobby stand-in and points ./config.ini at it. */
  static void startLobby(String... options) throws Exception {
    lobbyPort = freePort();
    relayPort = freePort();
    List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        new File(System.getProperty("basedir", "../.."), "stubs/LobbyStub.java").getPath(),
        "" + lobbyPort, "" + relayPort));
    cmd.addAll(List.of(options));
    lobby = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    lobbyInput = new PrintWriter(lobby.getOutputStream(), true);
    BufferedReader out = new BufferedReader(new InputStreamReader(lobby.getInputStream()));
    String first = out.readLine();
    if (first == null || !first.startsWith("lobby on")) {
      fail("lobby stand-in did not start: " + first);
    }
    Files.write(new File("config.ini").toPath(),
        ("lobby_addr=localhost\nlobby_port=" + lobbyPort + "\n").getBytes("UTF8"));
    new File("ses.dat").delete();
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

  /** A GM with a session "Room" of capacity 5 on a free port, seated. */
  static MainFrame gm(String pass) throws Exception {
    MainFrame gm = client();
    set(gm, "r_nick", "Master");
    set(gm, "r_name", "Room");
    set(gm, "r_capacity", "5");
    set(gm, "listen_port", "" + freePort());
    set(gm, "r_pass", pass);
    act(gm, "start_server");
    waitFor("GM seated", () -> gm.mySeat != null);
    return gm;
  }

  /** A player named name that joins the first listed room. */
  static MainFrame player(String name) throws Exception {
    MainFrame p = client();
    join(p, name, "join");
    return p;
  }

  static void join(MainFrame p, String name, String how) throws Exception {
    set(p, "nick1", name);
    act(p, "getroomlist");
    waitFor("room listed", () -> !p.roomRows.isEmpty());
    SwingUtilities.invokeAndWait(() -> {
      try {
        java.lang.reflect.Field f = MainFrame.class.getDeclaredField("roomList");
        f.setAccessible(true);
        ((javax.swing.JList) f.get(p)).setSelectedIndex(0);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    act(p, how);
    waitFor(name + " seated", () -> p.mySeat != null);
  }

  static void waitFor(String what, BooleanSupplier cond) throws Exception {
    for (int i = 0; i < 300; i++) {
      if (cond.getAsBoolean()) {
        return;
      }
      Thread.sleep(100);
    }
    fail("timed out waiting: " + what);
  }

  static String chat(MainFrame f) throws Exception {
    String[] t = new String[1];
    SwingUtilities.invokeAndWait(() -> t[0] = f.chatPane.getText());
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
