package jp.galvino.card;

import static jp.galvino.card.TestBed.act;
import static jp.galvino.card.TestBed.seen;
import static jp.galvino.card.TestBed.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Resetting a connection and resuming a seat, on a session made through the lobby stand-in. */
public class ReconnectTest {
  static MainFrame gm;
  static MainFrame alice;

  @BeforeClass
  public static void session() throws Exception {
    TestBed.startLobby();
    gm = TestBed.gm("Hall", "5", "");
    alice = TestBed.player("Alice", "Hall");
  }

  @AfterClass
  public static void stop() {
    TestBed.stopLobby();
  }

  /** The seat that the GM's server holds for the player named name. */
  static Room2 member(String name) {
    for (Object o : gm.hostedGame.members) {
      if (((Room2) o).name.equals(name)) {
        return (Room2) o;
      }
    }
    return null;
  }

  static String draw(MainFrame f) throws Exception {
    int hand = f.mySeat.handCards.size();
    act(f, "cd_draw");
    waitFor("drawn", () -> f.mySeat.handCards.size() == hand + 1);
    return ((Card) f.mySeat.handCards.lastElement()).cardId;
  }

  /** Waits until the player named name is seated again under a new id, online, holding card. */
  static void resumed(MainFrame f, String name, String oldId, String card) throws Exception {
    waitFor(name + " resumed", 90, () -> f.mySeat != null && !f.mySeat.id.equals(oldId)
        && member(name) != null && member(name).online && member(name).id.equals(f.mySeat.id));
    waitFor("cards back", () -> ChatUtil2.matchAndMark(new String[] {card}, f.mySeat.handCards)
        && seen(gm, f).online);
  }

  @Test
  public void playerResetResumesTheSeat() throws Exception {
    String card = draw(alice);
    String oldId = alice.mySeat.id;
    act(alice, "killconnect");
    resumed(alice, "Alice", oldId, card);
  }

  @Test
  public void gmResetRebuildsTheSessionAndPlayersResume() throws Exception {
    String card = draw(alice);
    String oldId = alice.mySeat.id;
    String key = gm.hostedGame.hostKey;
    act(gm, "killconnect");
    resumed(alice, "Alice", oldId, card);
    assertNotNull(gm.mySeat);
    MainFrame p = TestBed.client();
    waitFor("listed again", () -> TestBed.row(p, "Hall") >= 0);
    assertEquals(key, ((String[]) p.roomRows.elementAt(TestBed.row(p, "Hall")))[13]);
  }

  @Test
  public void restartOffersToResumeTheSavedSession() throws Exception {
    MainFrame rita = TestBed.player("Rita", "Hall");
    String card = draw(rita);
    String oldId = rita.mySeat.id;
    // the program dies while seated: its monitor and its link go without a logout
    rita.pingThread = null;
    rita.mySeat = null;
    rita.mainConn.close(1);
    waitFor("offline", () -> !member("Rita").online);
    TestBed.dialogs.clear();
    MainFrame again = new MainFrame();
    again.buildWindow();
    resumed(again, "Rita", oldId, card);
    assertTrue(TestBed.dialogs.toString().contains("前回接続したセッションがあります"));
  }
}
