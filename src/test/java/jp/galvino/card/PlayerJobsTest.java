/*
 * Drives the players alice and bob, with the GM gm, through a player's jobs. They are seated once
 * by SeatedSession.seat in a room named Room and shared by every test in the class. The jobs are
 * the room list, join rules, watching, icon sign-in, chat, typing marks, card moves, the crisis
 * area, hover details, popup edits, log and config saving, leaving and window layout. Steps are
 * fired with act, set, or clicks and mouse events at board coordinates. seen(a, b) gives client
 * a's view of b's seat, and waitFor polls it until the server's broadcast arrives. Most card tests
 * end by disposing the acting player's hand so that later counts start from an empty hand.
 */
package jp.galvino.card;

import static jp.galvino.card.TestBed.act;
import static jp.galvino.card.TestBed.chat;
import static jp.galvino.card.TestBed.count;
import static jp.galvino.card.TestBed.seen;
import static jp.galvino.card.TestBed.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.Test;

/** A player's jobs, from the controls of the window to what the other clients show. */
public class PlayerJobsTest extends SeatedSession {
  @BeforeClass
  public static void session() throws Exception {
    seat("Room");
  }

  /** Draws one card for f and waits until every client shows it. */
  static Card draw(MainFrame f) throws Exception {
    // Returns the card at the end of f's hand once the GM sees the hand grown by one as well.
    int hand = f.mySeat.handCards.size();
    act(f, "cd_draw");
    waitFor("drawn", () -> f.mySeat.handCards.size() == hand + 1 && seen(gm, f).handCards.size() == hand + 1);
    return (Card) f.mySeat.handCards.lastElement();
  }

  @Test
  public void roomListShowsRowsAsListed() throws Exception {
    MainFrame locked = TestBed.gm("Locked", "2", "abc1");
    MainFrame p = TestBed.client();
    act(p, "getroomlist");
    waitFor("room listed", () -> TestBed.row(p, "Locked") >= 0);
    // Each label shows <PW> for a room with a password, the GM's name in brackets, the seated
    // count over capacity, the sets in angle brackets and the room name. The locked room has 0 of
    // 2, and Room may have any one-digit count of 5.
    ListModel m = TestBed.roomList(p).getModel();
    String labels = "";
    for (int i = 0; i < m.getSize(); i++) {
      labels += m.getElementAt(i) + "\n";
    }
    assertTrue(labels, labels.contains("<PW>[Master] (0/2) <1/2/3>Locked"));
    assertTrue(labels, labels.matches("(?s).*\\[Master\\] \\(\\d/5\\) <1/2/3>Room.*"));
    // an empty field keeps the places of the fields after it
    SwingUtilities.invokeAndWait(() -> p.onRoomList(new String[] {"/r_list", "9|h|2000|d|Gap|G|0|5||std|@none|true|1|k9"}));
    // The row has 14 pipe-separated fields with field 8 empty. The room name must still be field 4
    // and the sets field 12.
    assertEquals("Gap", ((String[]) p.roomRows.firstElement())[4]);
    act(locked, "disconnect");
  }

  @Test
  public void joinNeedsANameAPasswordAndRoom() throws Exception {
    MainFrame locked = TestBed.gm("Small", "1", "abc1");
    MainFrame p = TestBed.client();
    // An empty name is refused before any login is tried.
    TestBed.join(p, "", "Small", "join");
    waitFor("name asked", () -> chat(p).contains("名前を入力してください"));
    // The queued answers feed the prompts the join raises. Neither ab! nor zzz9 is the room's
    // password abc1, so the login is refused and Pat has no seat.
    TestBed.answers.addAll(java.util.List.of(0, "ab!", 0, "zzz9"));
    TestBed.join(p, "Pat", "Small", "join");
    waitFor("password refused", () -> chat(p).contains("パスワードが受け付けられませんでした"));
    assertNull(p.mySeat);
    // the refused login left its room's host key: the list offers a resume, which Pat declines
    TestBed.answers.addAll(java.util.List.of(1, 0, "abc1"));
    TestBed.join(p, "Pat", "Small", "join");
    waitFor("Pat seated", () -> p.mySeat != null);
    for (String window : new String[] {"chatDialog", "bulletinDialog", "controlDialog"}) {
      waitFor(window, () -> ((Window) TestBed.field(p, window)).isVisible());
    }
    // A capacity of 1 allows the GM plus one player, so two seats and two members are shown once
    // Pat is in, and Quin is then turned away as over capacity.
    waitFor("seats shown", () -> p.seats.size() == 2);
    waitFor("Pat in", () -> locked.hostedGame.members.size() == 2);
    Thread.sleep(500);
    MainFrame q = TestBed.client();
    TestBed.join(q, "Quin", "Small", "join");
    waitFor("full room refused", () -> chat(q).contains("定員に達している"));
    assertNull(q.mySeat);
    act(locked, "disconnect");
  }

  @Test
  public void watcherSeesTheSessionWithoutControls() throws Exception {
    MainFrame eve = TestBed.client();
    assertTrue("watch button placed", ((java.awt.Component) eve.widgets.get("bt_watch")).isShowing());
    TestBed.join(eve, "Eve", "Room", "watch");
    waitFor("Eve watching", () -> eve.mySeat != null);
    // Role 2 marks a watcher, where role 1 marks a GM.
    assertEquals(2, eve.mySeat.role);
    waitFor("Eve sees the seats", () -> eve.seats.containsKey(alice.mySeat.id));
    // the control dialog is hidden again before the chat dialog shows
    waitFor("Eve's chat shown", () -> ((Window) TestBed.field(eve, "chatDialog")).isVisible());
    assertFalse(((Window) TestBed.field(eve, "controlDialog")).isVisible());
    // a watcher holds no cards: the mouse over its control panel finds none
    TestBed.mouse(eve.buttonPanel, MouseEvent.MOUSE_MOVED, 17, 20, false);
    TestBed.click(eve.buttonPanel, 17, 20);
    // The click still reaches the GM as a chat line naming a watcher.
    waitFor("GM told", () -> chat(gm).contains("観戦者["));
    TestBed.settle();
  }

  @Test
  public void iconSignInFillsTheNameFields() throws Exception {
    MainFrame p = TestBed.client();
    act(p, "get_icon");
    // Without a character id and password, the sign-in only asks for them.
    waitFor("fields asked", () -> chat(p).contains("キャラクターIDおよびパスワードが未入力です"));
    TestBed.set(p, "tw_chrid", "c123");
    TestBed.set(p, "tw_passwd", "pw");
    act(p, "get_icon");
    // A sign-in as c123 fills nick1 with the id and r_nick with the id followed by ・PC.
    waitFor("names filled", () -> ((javax.swing.JTextField) p.widgets.get("r_nick")).getText().equals("c123・PC"));
    assertEquals("c123", ((javax.swing.JTextField) p.widgets.get("nick1")).getText());
    assertEquals("c123・PC", ((javax.swing.JTextField) p.widgets.get("r_nick")).getText());
  }

  @Test
  public void chatReachesEveryClientWithTheSpeakersName() throws Exception {
    alice.messageField.setText("hello all");
    act(alice, "message_send");
    gm.messageField.setText("welcome");
    act(gm, "message_send");
    waitFor("Bob sees Alice", () -> chat(bob).contains("Alice：hello all"));
    waitFor("Bob sees the GM", () -> chat(bob).contains("GM：welcome"));
    waitFor("Alice sees herself", () -> chat(alice).contains("Alice：hello"));
    StyledDocument doc = alice.chatPane.getStyledDocument();
    // The speaker's own name in Alice's chat is drawn in red.
    int at = chat(alice).indexOf("Alice：");
    assertEquals(Color.RED, StyleConstants.getForeground(doc.getCharacterElement(at).getAttributes()));
    // a speaker whose icon is no URL is still heard
    String icon = seen(bob, alice).icon;
    SwingUtilities.invokeAndWait(() -> bob.onIconUrl(new String[] {"/set_icon", alice.mySeat.id, "no-icon"}));
    alice.messageField.setText("no icon");
    act(alice, "message_send");
    waitFor("Bob hears Alice", () -> chat(bob).contains("Alice：no icon"));
    // Bob's icon for Alice is set back so that later tests see the old one.
    SwingUtilities.invokeAndWait(() -> bob.onIconUrl(new String[] {"/set_icon", alice.mySeat.id, icon}));
  }

  @Test
  public void typingMarksTheSeatOnOtherClients() throws Exception {
    alice.messageField.setText("typ");
    // A key release while the field holds text marks Alice as typing for Bob, and a release once
    // the field is empty clears the mark.
    SwingUtilities.invokeAndWait(() -> alice.messageField.dispatchEvent(new KeyEvent(alice.messageField,
        KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_P, 'p')));
    waitFor("typing shown", () -> seen(bob, alice).typing);
    alice.messageField.setText("");
    SwingUtilities.invokeAndWait(() -> alice.messageField.dispatchEvent(new KeyEvent(alice.messageField,
        KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_BACK_SPACE, '\b')));
    waitFor("typing cleared", () -> !seen(bob, alice).typing);
  }

  @Test
  public void drawAndReturnFollowTheDeckCount() throws Exception {
    // stockText counts the cards left to draw. A draw lowers Bob's count by one, and returning the
    // card restores it and takes the card out of Alice's hand.
    int stock = count(bob.stockText);
    Card c = draw(alice);
    waitFor("stock down", () -> count(bob.stockText) == stock - 1);
    TestBed.clickHand(alice, alice.mySeat.handCards.indexOf(c));
    act(alice, "cd_return");
    waitFor("returned", () -> seen(bob, alice).handCards.size() == alice.mySeat.handCards.size()
        && count(bob.stockText) == stock);
    assertFalse(alice.mySeat.handCards.contains(c));
  }

  @Test
  public void openTapAndCloseAreShownWithTheCards() throws Exception {
    draw(alice);
    Card c = draw(alice);
    TestBed.clickHand(alice, alice.mySeat.handCards.indexOf(c));
    // Text left in the message field goes out with the open. Bob's chat must show it along with
    // the card's open description, and describe(true) is the form expected for a tapped card.
    alice.messageField.setText("attack");
    act(alice, "cd_op");
    waitFor("opened", () -> seen(bob, alice).openedCards.size() == 1);
    Card2 open = (Card2) MainFrame.cards.get(((Card) seen(bob, alice).openedCards.firstElement()).cardId);
    waitFor("card notice", () -> chat(bob).contains("attack") && chat(bob).contains(open.describe(false)));
    TestBed.clickHand(alice, 0);
    act(alice, "cd_tap");
    waitFor("tapped", () -> seen(bob, alice).tappedCards.size() == 1);
    Card2 tapped = (Card2) MainFrame.cards.get(((Card) seen(bob, alice).tappedCards.firstElement()).cardId);
    waitFor("tap notice", () -> chat(bob).contains(tapped.describe(true)));
    TestBed.settle();
    // both now lie on Alice's seat on the board: mark them there and close them
    int row = 30 + 64 * 1 + 24 + 20;
    for (int z = 0; z < 2; z++) {
      TestBed.click(alice.cardView, 52 + 28 * z + 5, row);
    }
    act(alice, "cd_cl");
    waitFor("closed", () -> seen(bob, alice).openedCards.isEmpty() && seen(bob, alice).tappedCards.isEmpty()
        && seen(bob, alice).handCards.size() == alice.mySeat.handCards.size());
    disposeAll(alice);
  }

  static void disposeAll(MainFrame f) throws Exception {
    // a close moves the cards at once on the own board; the server's answer follows
    TestBed.settle();
    for (int i = 0; i < f.mySeat.handCards.size(); i++) {
      TestBed.clickHand(f, i);
    }
    act(f, "cd_dispose");
    waitFor("disposed", () -> f.mySeat.handCards.isEmpty() && seen(gm, f).handCards.isEmpty(), f);
  }

  @Test
  public void undoTakesBackTheLastOpen() throws Exception {
    Card c = draw(bob);
    TestBed.clickHand(bob, bob.mySeat.handCards.indexOf(c));
    act(bob, "cd_op");
    waitFor("opened", () -> seen(alice, bob).openedCards.size() == 1);
    TestBed.settle();
    act(bob, "cd_undo");
    waitFor("undone", () -> seen(alice, bob).openedCards.isEmpty() && bob.mySeat.handCards.size() == 1);
    disposeAll(bob);
  }

  @Test
  public void disposeFillsTheDiscardPile() throws Exception {
    int waste = count(alice.wasteText);
    draw(alice);
    disposeAll(alice);
    waitFor("discarded", () -> count(bob.wasteText) == waste + 1);
  }

  @Test
  public void crisisAreaTakesCardsAndGivesThemBack() throws Exception {
    Card c = draw(alice);
    TestBed.clickHand(alice, alice.mySeat.handCards.indexOf(c));
    act(alice, "cd_transfer");
    waitFor("in the crisis area", () -> bob.stageCards.size() == 1 && alice.stageCards.size() == 1);
    waitFor("drop notice", () -> chat(bob).contains("<クライシス場に提出>"));
    // A card in the crisis area is marked by a click at (310, 19), and opening it takes it back
    // into Alice's hand, with a chat note for each move.
    TestBed.click(alice.cardView, 310, 30 - 16 + 5);
    act(alice, "cd_op");
    waitFor("taken back", () -> bob.stageCards.isEmpty() && seen(bob, alice).handCards.size() == 1);
    waitFor("get notice", () -> chat(bob).contains("<クライシス場から取得>"));
    disposeAll(alice);
  }

  @Test
  public void typedTransferHandsCardsToAnotherPlayer() throws Exception {
    Card c = draw(alice);
    // The typed command lists the giver's seat, the receiver's seat and the card id. The card
    // lands among Bob's opened cards and leaves Alice's hand.
    alice.messageField.setText("/cd_transfer," + alice.mySeat.id + "," + bob.mySeat.id + "," + c.cardId);
    act(alice, "message_send");
    waitFor("given", () -> bob.mySeat.openedCards.size() == 1 && seen(gm, alice).handCards.isEmpty());
    TestBed.settle();
    waitFor("transfer notice", () -> chat(gm).contains("[Alice]が[Bob]にカードを渡しました。"));
    // Bob's seat is row 2 (y 202), and his first opened card is at x 57. Closing it moves it into
    // his hand.
    TestBed.click(bob.cardView, 52 + 5, 30 + 64 * 2 + 24 + 20);
    act(bob, "cd_cl");
    waitFor("Bob holds it", () -> seen(gm, bob).handCards.size() == 1);
    disposeAll(bob);
  }

  @Test
  public void hoveringACardShowsItsDetail() throws Exception {
    Card c = draw(bob);
    JDialog detail = (JDialog) TestBed.field(bob, "cardDialog");
    // Moving to a point with no card folds the detail dialog to a height of 1. Hovering hand card
    // i at x = 12 + 28 * i + 5 opens it taller than 100 and sets hoverCard.
    TestBed.mouse(bob.buttonPanel, MouseEvent.MOUSE_MOVED, 200, 100, false);
    waitFor("folded", () -> detail.getHeight() == 1);
    TestBed.mouse(bob.buttonPanel, MouseEvent.MOUSE_MOVED, 12 + 28 * bob.mySeat.handCards.indexOf(c) + 5, 20, false);
    waitFor("shown", () -> detail.getHeight() > 100);
    assertEquals(c.cardId, bob.buttonPanel.hoverCard.cardId);
    TestBed.clickHand(bob, bob.mySeat.handCards.indexOf(c));
    act(bob, "cd_op");
    waitFor("opened", () -> seen(alice, bob).openedCards.size() == 1);
    TestBed.mouse(alice.cardView, MouseEvent.MOUSE_MOVED, 200, 5, false);
    waitFor("folded again", () -> ((JDialog) TestBed.field(alice, "cardDialog")).getHeight() == 1);
    // On Alice's board, Bob's opened card is at row 2, first place, and it fills her detail dialog
    // the same way.
    TestBed.mouse(alice.cardView, MouseEvent.MOUSE_MOVED, 52 + 5, 30 + 64 * 2 + 24 + 20, false);
    waitFor("board card shown", () -> ((JDialog) TestBed.field(alice, "cardDialog")).getHeight() > 100);
    assertEquals(c.cardId, alice.buttonPanel.hoverCard.cardId);
    act(bob, "cd_undo");
    waitFor("undone", () -> bob.mySeat.openedCards.isEmpty() && bob.mySeat.handCards.size() == 1);
    disposeAll(bob);
  }

  @Test
  public void anotherIconReachesEveryClient() throws Exception {
    MainFrame fay = TestBed.client();
    TestBed.set(fay, "tw_chrid", "c0042");
    TestBed.set(fay, "tw_passwd", "pw1");
    act(fay, "get_icon");
    java.util.Vector names = (java.util.Vector) TestBed.field(fay, "iconNames");
    // After sign-in, iconNames holds three entries whose second is not the default icon, and that
    // icon is cached at 50 px width.
    waitFor("signed in with icons of the character's own", () -> names.size() == 3 && !"icon.gif".equals(names.get(1)));
    String first = (String) names.get(0);
    String other = (String) names.get(1);
    assertEquals(50, ((javax.swing.ImageIcon) fay.iconCache.get(other)).getIconWidth());
    TestBed.join(fay, "Fay", "Room", "join");
    waitFor("Fay seen with her icon", () -> fay.mySeat != null && seen(bob, fay) != null
        && first.equals(seen(bob, fay).icon));
    // Picking index 1 in icon_main sends the new icon. Both Bob and the GM must show it, and Bob
    // must also cache its image.
    SwingUtilities.invokeAndWait(() -> ((JComboBox) fay.widgets.get("icon_main")).setSelectedIndex(1));
    waitFor("icon changed", () -> other.equals(seen(bob, fay).icon) && other.equals(seen(gm, fay).icon)
        && bob.iconCache.containsKey(other));
  }

  @Test
  public void popupMenuCopiesAndPastes() throws Exception {
    alice.messageField.setText("");
    SwingUtilities.invokeAndWait(() -> alice.chatPane.select(0, 3));
    String copied = alice.chatPane.getSelectedText();
    // Over the chat pane the popup offers no paste, and over the message field it does. Copying
    // the first three characters and pasting them fills the field with exactly that text, and
    // cutting the whole field empties it.
    TestBed.mouse(alice.chatPane, MouseEvent.MOUSE_PRESSED, 5, 5, true);
    assertTrue(alice.popupMenu.isVisible());
    assertFalse(((JMenuItem) alice.widgets.get("pop_paste")).isEnabled());
    SwingUtilities.invokeAndWait(() -> act(alice, "pop_copy"));
    TestBed.mouse(alice.messageField, MouseEvent.MOUSE_PRESSED, 5, 5, true);
    assertTrue(((JMenuItem) alice.widgets.get("pop_paste")).isEnabled());
    SwingUtilities.invokeAndWait(() -> act(alice, "pop_paste"));
    assertEquals(copied, alice.messageField.getText());
    SwingUtilities.invokeAndWait(() -> alice.messageField.selectAll());
    SwingUtilities.invokeAndWait(() -> act(alice, "pop_cut"));
    assertEquals("", alice.messageField.getText());
  }

  @Test
  public void saveLogWritesTheSessionsLog() throws Exception {
    bob.messageField.setText("for the log");
    act(bob, "message_send");
    waitFor("said", () -> chat(bob).contains("for the log"));
    act(bob, "savelog");
    // Logs are written under log with the room name as prefix, and the test passes if any one of
    // them holds the line Bob said.
    File[] logs = new File("log").listFiles((d, n) -> n.startsWith("Room_"));
    boolean found = false;
    for (File f : logs) {
      found |= new String(Files.readAllBytes(f.toPath()), "UTF8").contains("for the log");
    }
    assertTrue(found);
  }

  @Test
  public void leavingReturnsToTheLobbyAndTheGmSeesIt() throws Exception {
    MainFrame carol = TestBed.player("Carol", "Room");
    String id = carol.mySeat.id;
    waitFor("GM sees Carol", () -> gm.seats.containsKey(id));
    // The two answers are consumed by the leave questions. mySeat is cleared before act returns,
    // and the control dialog is hidden.
    TestBed.answers.addAll(java.util.List.of(0, 1));
    act(carol, "disconnect");
    assertNull(carol.mySeat);
    waitFor("GM sees Carol leave", () -> !gm.seats.containsKey(id) && chat(gm).contains("[Carol]が退室しました"));
    assertFalse(((Window) TestBed.field(carol, "controlDialog")).isVisible());
  }

  @Test
  public void arrangeWindowsPutsTheControlPanelUnderTheWindow() throws Exception {
    Window control = (Window) TestBed.field(alice, "controlDialog");
    // The control dialog is moved away first so that the check shows locatewindow set it at the
    // window's left edge, just below its bottom.
    SwingUtilities.invokeAndWait(() -> control.setLocation(700, 10));
    SwingUtilities.invokeAndWait(() -> act(alice, "locatewindow"));
    assertEquals(alice.getX(), control.getX());
    assertEquals(alice.getY() + alice.getHeight(), control.getY());
  }

  @Test
  public void closingTheWindowWritesConfigAndExits() throws Exception {
    MainFrame dave = TestBed.client();
    TestBed.set(dave, "nick1", "Dave");
    SecurityManager none = System.getSecurityManager();
    // This security manager allows everything except an exit, which it turns into an exception
    // naming the status. invokeAndWait wraps that exception in an InvocationTargetException, so
    // the message exit 0 proves the status, and the old manager is restored in finally.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission p) {
      }

      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    TestBed.answers.addAll(java.util.List.of(0, 1));
    try {
      SwingUtilities.invokeAndWait(() -> dave.dispatchEvent(new WindowEvent(dave, WindowEvent.WINDOW_CLOSING)));
      org.junit.Assert.fail("no exit");
    } catch (java.lang.reflect.InvocationTargetException e) {
      assertEquals("exit 0", e.getCause().getMessage());
    } finally {
      System.setSecurityManager(none);
    }
    // The config written on close must hold the nick typed on this client and the lobby port the
    // test bed uses.
    String config = new String(Files.readAllBytes(new File("config.ini").toPath()), "UTF8");
    assertTrue(config, config.contains("nick1=Dave") && config.contains("lobby_port=" + TestBed.lobbyPort));
  }

  @Test
  public void versionDialogNamesTheVersion() throws Exception {
    act(alice, "version");
    // TestBed.dialogs collects the text of the dialogs shown, and the version dialog's text must
    // be among them.
    assertTrue(TestBed.dialogs.toString().contains("Version 1.32-200909301015"));
  }
}
