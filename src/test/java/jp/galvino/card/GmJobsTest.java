/*
 * Drives a GM window and two seated players, gm, alice and bob, through the GM's jobs. They are
 * seated once in the room Hall by SeatedSession.seat and shared by every test in the class. The
 * jobs are creating a session, choosing rule sets, drawing and moving lead cards, locking,
 * shuffling, cleaning with undo, memo, rename, kick, notices and leaving. Each step is fired with
 * act, set or a click at board coordinates, and every result is awaited with waitFor on the
 * clients that must show it, since changes arrive from the GM's RoomServer asynchronously. Tests
 * that change the phase put it back to 0 at their end, and card counts are measured from what
 * earlier tests left.
 */
package jp.galvino.card;

import static jp.galvino.card.TestBed.act;
import static jp.galvino.card.TestBed.chat;
import static jp.galvino.card.TestBed.count;
import static jp.galvino.card.TestBed.seen;
import static jp.galvino.card.TestBed.set;
import static jp.galvino.card.TestBed.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.FocusEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** A GM's jobs, from its controls through its own RoomServer to what every client shows. */
public class GmJobsTest extends SeatedSession {
  @BeforeClass
  public static void session() throws Exception {
    seat("Hall");
  }

  /** Clicks the board of f at the seat of who, x px from its left, in its card row. */
  static void clickSeat(MainFrame f, MainFrame who, int x) throws Exception {
    // seatKeys holds seat ids in board order, and each seat takes a 64 px band below a 30 px top
    // margin. The extra 24 + 20 lands inside the band's card row. For row 1 the click is at y 138,
    // and callers pass x = 52 + 28 * i + 5 for card i.
    int row = ((Vector) TestBed.field(f.cardView, "seatKeys")).indexOf(who.mySeat.id);
    TestBed.click(f.cardView, x, 30 + 64 * row + 24 + 20);
  }

  /** Clicks one of the GM's three buttons where the board draws them, at its bottom right: 0 shuffle, 1 lock, 2 clean. */
  static void clickGmButton(int i) throws Exception {
    // The three buttons are 32 px squares in the last 96 px of the width and the last 32 px of the
    // height, and + 5 lands just inside one. On an 800 px wide board, button 2 is hit at x 773.
    TestBed.click(gm.cardView, gm.cardView.getWidth() - 96 + 32 * i + 5, gm.cardView.getHeight() - 32 + 5);
  }

  /**
   * Draws one card for f, then marks it in the hand and opens it. It returns only when both the
   * GM's view and f's own board show one more opened card, then settles.
   */
  static void drawAndOpen(MainFrame f) throws Exception {
    int hand = f.mySeat.handCards.size();
    act(f, "cd_draw");
    waitFor("drawn", () -> f.mySeat.handCards.size() == hand + 1);
    int side = f.mySeat.openedCards.size();
    TestBed.clickHand(f, hand);
    act(f, "cd_op");
    waitFor("opened", () -> seen(gm, f).openedCards.size() == side + 1 && f.mySeat.openedCards.size() == side + 1);
    TestBed.settle();
  }

  /**
   * The same button moves the table between phases, so callers name the phase they expect next. It
   * waits until the GM and both players report that phase.
   */
  static void lock(int phase) throws Exception {
    clickGmButton(1);
    waitFor("phase " + phase, () -> gm.phase == phase && alice.phase == phase && bob.phase == phase);
  }

  @Test
  public void createSessionRefusesBadInputAndListsAGoodOne() throws Exception {
    MainFrame g = TestBed.client();
    // Each row gives a widget, a bad value for it and the chat message it must cause. A capacity
    // of 6 or a non-number is refused, while 5 is accepted.
    String[][] bad = {
        {"r_nick", "", "GMニックネームを入力してください。"},
        {"r_name", "", "部屋名を入力してください。"},
        {"r_capacity", "6", "PC人数[6]の入力が不正です"},
        {"r_capacity", "x", "PC人数[x]の入力が不正です"},
        {"listen_port", "ab", "待ち受けポート番号[ab]は使用できません。"},
        {"server_port", "zz", "接続先ポート番号[zz]は使用できません。"},
        {"r_pass", "a-b", "パスワードは半角英数のみを使用してください。"}};
    // Every field is first reset to a valid value and only then is one field spoiled, so each
    // message comes from that field alone. hostedGame must stay null after each refusal.
    for (String[] b : bad) {
      set(g, "r_nick", "G2");
      set(g, "r_name", "Second");
      set(g, "r_capacity", "5");
      set(g, "listen_port", "" + TestBed.freePort());
      set(g, "server_port", "30000");
      set(g, "r_pass", "");
      set(g, b[0], b[1]);
      act(g, "start_server");
      waitFor(b[2], () -> chat(g).contains(b[2]));
      assertNull(g.hostedGame);
    }
    set(g, "r_pass", "");
    act(g, "start_server");
    waitFor("G2 seated", () -> g.mySeat != null && g.mySeat.role == 1);
    MainFrame p = TestBed.client();
    waitFor("listed", () -> TestBed.row(p, "Second") >= 0);
    // In a lobby row, field 5 is the GM's nick and field 12 the card sets, which are 1/2/3 when no
    // rule set was chosen.
    String[] row = (String[]) p.roomRows.elementAt(TestBed.row(p, "Second"));
    assertEquals("G2", row[5]);
    assertEquals("1/2/3", row[12]);
    act(g, "disconnect");
  }

  @Test
  public void gameInitDealsTheChosenRuleSets() throws Exception {
    JDialog dialog = (JDialog) TestBed.field(gm, "ruleDialog");
    // st_init is fired on its own thread so that the test can go on to answer the rule dialog
    // while that call is pending. The box is ticked and rule_set fired together on the event
    // thread, and open.join(5000) then waits for the first call to return.
    Thread open = new Thread(() -> act(gm, "st_init"));
    open.start();
    waitFor("rule dialog", dialog::isVisible);
    JCheckBox[] boxes = (JCheckBox[]) gm.widgets.get("ckb_rule_dialog");
    // Boxes 0 to 2 are ticked from the start and box 3 is not, which matches the default 1/2/3.
    assertTrue(boxes[0].isSelected() && boxes[1].isSelected() && boxes[2].isSelected());
    assertFalse(boxes[3].isSelected());
    SwingUtilities.invokeAndWait(() -> {
      boxes[3].setSelected(true);
      act(gm, "rule_set");
    });
    open.join(5000);
    for (MainFrame f : List.of(gm, alice, bob)) {
      waitFor("rules logged", () -> chat(f).contains("[4]エンドレスデイズ"));
    }
    assertEquals("1/2/3/4", gm.hostedGame.cardSets);
    MainFrame p = TestBed.client();
    waitFor("lobby row follows", () -> TestBed.row(p, "Hall") >= 0
        && ((String[]) p.roomRows.elementAt(TestBed.row(p, "Hall")))[12].equals("1/2/3/4"));
  }

  @Test
  public void gmDrawsLeadCardsAndOperatesThem() throws Exception {
    int hand = gm.mySeat.handCards.size();
    act(gm, "cd_draw");
    waitFor("lead drawn", () -> gm.mySeat.handCards.size() == hand + 1 && seen(alice, gm).handCards.size() == hand + 1);
    // The GM's draw yields a lead card, whose id starts with L.
    assertTrue(((Card) gm.mySeat.handCards.lastElement()).cardId.startsWith("L"));
    int side = gm.mySeat.openedCards.size();
    TestBed.clickHand(gm, hand);
    act(gm, "cd_op");
    waitFor("opened", () -> seen(alice, gm).openedCards.size() == side + 1 && gm.mySeat.openedCards.size() == side + 1);
    act(gm, "cd_undo");
    waitFor("undone", () -> seen(alice, gm).openedCards.size() == side && gm.mySeat.handCards.size() == hand + 1);
    // settle lets the undo reach every board before the hand is clicked again.
    TestBed.settle();
    TestBed.clickHand(gm, hand);
    act(gm, "cd_op");
    waitFor("opened again", () -> seen(alice, gm).openedCards.size() == side + 1);
    TestBed.settle();
    // The card just opened sits at index side of the GM's opened cards, so x = 52 + 28 * side + 5
    // hits it in the GM's own row.
    clickSeat(gm, gm, 52 + 28 * side + 5);
    act(gm, "cd_cl");
    waitFor("closed", () -> seen(alice, gm).openedCards.size() == side && gm.mySeat.handCards.size() == hand + 1);
    TestBed.settle();
    TestBed.clickHand(gm, hand);
    act(gm, "cd_dispose");
    waitFor("disposed", () -> seen(alice, gm).handCards.size() == hand && gm.mySeat.handCards.size() == hand);
  }

  @Test
  public void lockButtonLocksAndUnlocksTheTable() throws Exception {
    lock(1);
    int hand = alice.mySeat.handCards.size();
    act(alice, "cd_draw");
    // While the table is locked in phase 1, a player's draw is refused with a chat message and the
    // hand size stays the same.
    waitFor("refused", () -> chat(alice).contains("カード操作は禁止されています"));
    assertEquals(hand, alice.mySeat.handCards.size());
    lock(0);
  }

  @Test
  public void shuffleButtonShufflesRoleOrLeadCards() throws Exception {
    // The shuffle button takes its choices from TestBed.answers. A first answer of 0 shuffles the
    // role cards and 1 the lead cards, as the two chat messages checked show.
    TestBed.answers.addAll(List.of(0, 0));
    clickGmButton(0);
    waitFor("roles shuffled", () -> chat(bob).contains("ロールカードがシャッフルされました"));
    TestBed.answers.addAll(List.of(1, 0));
    clickGmButton(0);
    waitFor("leads shuffled", () -> chat(bob).contains("リードカードがシャッフルされました"));
  }

  @Test
  public void cleanSendsTheTableToTheDiscardsAndUndoBringsItBack() throws Exception {
    drawAndOpen(alice);
    int open = alice.mySeat.openedCards.size();
    int waste = count(bob.wasteText);
    // Cleaning is done on a locked table. It sends every opened card to the discards, so the
    // discard count grows by exactly open, and it moves the GM to phase 2. Undo then gives phase 1
    // and the cards back.
    lock(1);
    clickGmButton(2);
    waitFor("cleaned", () -> gm.phase == 2 && seen(bob, alice).openedCards.isEmpty()
        && count(bob.wasteText) == waste + open);
    JMenuItem undo = (JMenuItem) gm.widgets.get("st_undo");
    assertTrue(undo.isEnabled());
    act(gm, "st_undo");
    waitFor("table back", () -> gm.phase == 1 && seen(bob, alice).openedCards.size() == open);
    // two cleans, the GM locking again between them by a typed command: undo takes back the later
    clickGmButton(2);
    waitFor("cleaned again", () -> gm.phase == 2 && seen(bob, alice).openedCards.isEmpty());
    // Typing /st_fix locks the table again to phase 1 without the lock button.
    gm.messageField.setText("/st_fix");
    act(gm, "message_send");
    waitFor("locked again", () -> gm.phase == 1);
    clickGmButton(2);
    waitFor("cleaned twice", () -> gm.phase == 2);
    act(gm, "st_undo");
    waitFor("undone", () -> gm.phase == 1);
    TestBed.settle();
    // The third clean found an empty table, and undo took back only that one, so Alice's opened
    // cards stay gone.
    assertTrue(seen(bob, alice).openedCards.isEmpty());
    lock(0);
  }

  @Test
  public void lockedGmOperatesSeatsAndTheCrisisArea() throws Exception {
    drawAndOpen(alice);
    int open = alice.mySeat.openedCards.size();
    act(bob, "cd_draw");
    waitFor("Bob drew", () -> !bob.mySeat.handCards.isEmpty());
    TestBed.clickHand(bob, 0);
    act(bob, "cd_transfer");
    // stageCards holds the crisis area, and Bob's transfer of a hand card puts exactly one card
    // there.
    waitFor("in the crisis area", () -> gm.stageCards.size() == 1);
    int waste = count(bob.wasteText);
    lock(1);
    // Once the table is locked, the GM may close another player's card. Here x 57 hits Alice's
    // first opened card in her row.
    clickSeat(gm, alice, 52 + 5);
    act(gm, "cd_cl");
    waitFor("Alice's card closed", () -> alice.mySeat.openedCards.size() == open - 1 && seen(bob, alice).openedCards.size() == open - 1);
    // The crisis area is drawn above the seats, and the point (310, 19) falls inside it.
    // Discarding its card empties it on Bob's view, adds one to his discard count and leaves the
    // GM in phase 2.
    TestBed.click(gm.cardView, 310, 30 - 16 + 5);
    act(gm, "cd_dispose");
    waitFor("crisis card discarded", () -> bob.stageCards.isEmpty()
        && count(bob.wasteText) == waste + 1 && gm.phase == 2);
    lock(0);
  }

  @Test
  public void typedRandomOpensALeadCard() throws Exception {
    gm.messageField.setText("/cd_rnd");
    act(gm, "message_send");
    // Typing /cd_rnd makes a random-number announcement and opens one card on the GM's seat.
    waitFor("announced", () -> chat(alice).contains("ランダムナンバー") && seen(alice, gm).openedCards.size() == 1);
  }

  @Test
  public void memoEditReachesEveryClient() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // The memo edit is sent around a focus gain and loss pair, which is dispatched on the event
      // thread. Both players must then show the exact new text and Bob a chat note.
      gm.bulletinArea.dispatchEvent(new FocusEvent(gm.bulletinArea, FocusEvent.FOCUS_GAINED));
      gm.bulletinArea.setText("Foe\nGhost 12");
      gm.bulletinArea.dispatchEvent(new FocusEvent(gm.bulletinArea, FocusEvent.FOCUS_LOST));
    });
    waitFor("memo shown", () -> alice.bulletinArea.getText().equals("Foe\nGhost 12")
        && bob.bulletinArea.getText().equals("Foe\nGhost 12"));
    waitFor("memo note", () -> chat(bob).contains("GMメモが更新されました"));
  }

  @Test
  public void renameChangesTitlesAndTheLobbyRow() throws Exception {
    // The new name is taken from TestBed.answers. It must reach the window titles and the lobby
    // row, and a second rename restores Hall for later tests.
    TestBed.answers.add("Renamed");
    act(gm, "topic");
    waitFor("titles", () -> alice.getTitle().contains("[Renamed]") && bob.getTitle().contains("[Renamed]"));
    MainFrame p = TestBed.client();
    waitFor("lobby row", () -> TestBed.row(p, "Renamed") >= 0);
    TestBed.answers.add("Hall");
    act(gm, "topic");
    waitFor("named back", () -> alice.getTitle().contains("[Hall]"));
  }

  @Test
  public void kickNeedsASeatAndSendsThatPlayerToTheLobby() throws Exception {
    // Extra players are seated until there are five seats, so Kim takes the sixth seat, row 5 on
    // the board.
    while (gm.seats.size() < 5) {
      TestBed.player("Extra" + gm.seats.size(), "Hall");
    }
    MainFrame kim = TestBed.player("Kim", "Hall");
    String id = kim.mySeat.id;
    waitFor("GM sees Kim", () -> gm.seats.size() == 6 && gm.seats.containsKey(id));
    // With no seat selected, the kick asks for a seat in chat and kicks nobody.
    SwingUtilities.invokeAndWait(() -> gm.cardView.clearSelection());
    act(gm, "gm_kick");
    waitFor("seat asked", () -> chat(gm).contains("PCの指定が正しくありません"));
    int row = ((Vector) TestBed.field(gm.cardView, "seatKeys")).indexOf(id);
    assertEquals(5, row);
    // the top of the sixth seat's icon, as drawn
    TestBed.click(gm.cardView, 10, 30 + 64 * row + 14);
    assertEquals(id, gm.cardView.selectedSeat.id);
    act(gm, "gm_kick");
    waitFor("Kim back in the lobby", () -> kim.mySeat == null);
    waitFor("others see Kim leave", () -> !alice.seats.containsKey(id) && chat(alice).contains("[Kim]が退室しました"));
  }

  @Test
  public void adminNoticeFromTheLobbyReachesEveryClient() throws Exception {
    // The notice typed on the lobby reaches every client as an admin notice, and its ASCII commas
    // arrive as full-width ones.
    TestBed.typeOnLobby("restart at 5, back at 6");
    for (MainFrame f : List.of(gm, alice, bob)) {
      waitFor("notice", () -> chat(f).contains("*管理者通知*：restart at 5， back at 6"));
    }
  }

  @Test
  public void idlePlayerIsMarkedOffline() throws Exception {
    MainFrame ida = TestBed.player("Ida", "Hall");
    String id = ida.mySeat.id;
    waitFor("Alice sees Ida", () -> alice.seats.containsKey(id));
    // With pingThread cleared and Ida's lastUpdate on the server pushed 30 000 ms back, the waits
    // below expect her seat to show as offline on the other boards and a chat note for Bob.
    ida.pingThread = null;
    Thread.sleep(5500);
    for (Object o : gm.hostedGame.members) {
      Room2 m = (Room2) o;
      if (m.id.equals(id)) {
        m.lastUpdate -= 30000;
      }
    }
    waitFor("offline on every board", () -> !((Room) alice.seats.get(id)).online && !((Room) gm.seats.get(id)).online);
    waitFor("offline note", () -> chat(bob).contains("[Ida]がオフラインになりました"));
  }

  @Test
  public void gmLeavingStopsTheSession() throws Exception {
    MainFrame g = TestBed.gm("Brief", "2", "");
    MainFrame lee = TestBed.player("Lee", "Brief");
    // The two answers are consumed by the questions that disconnect asks. hostedGame is already
    // null when act returns.
    TestBed.answers.addAll(List.of(0, 1));
    act(g, "disconnect");
    assertNull(g.hostedGame);
    waitFor("Lee back in the lobby", () -> lee.mySeat == null);
    MainFrame p = TestBed.client();
    // The half-second pause lets the fresh client's list fill. The Hall row proves the list is
    // loaded, so the missing Brief row means the session really left the lobby.
    Thread.sleep(500);
    assertTrue(TestBed.row(p, "Hall") >= 0);
    assertEquals(-1, TestBed.row(p, "Brief"));
  }
}
