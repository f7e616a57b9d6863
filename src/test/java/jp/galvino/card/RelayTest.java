package jp.galvino.card;

import static jp.galvino.card.TestBed.act;
import static jp.galvino.card.TestBed.chat;
import static jp.galvino.card.TestBed.seen;
import static jp.galvino.card.TestBed.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A session whose GM's port counts as closed: everything goes through the stand-in's relay. */
public class RelayTest {
  static MainFrame gm;
  static MainFrame alice;

  @BeforeClass
  public static void session() throws Exception {
    TestBed.startLobby("", "--relay");
    gm = TestBed.gm("Far", "5", "");
    alice = TestBed.player("Alice", "Far");
  }

  @AfterClass
  public static void stop() {
    TestBed.stopLobby();
  }

  @Test
  public void playerJoinsChatsDrawsAndOpensThroughTheRelay() throws Exception {
    assertNotNull(gm.hostedGame.upstream);
    String[] row = (String[]) alice.roomRows.elementAt(TestBed.row(alice, "Far"));
    // A relayed row carries "f" in place of "d", and its port column holds the relay's port
    // instead of the GM's listen port.
    assertEquals("f", row[3]);
    assertEquals("" + TestBed.relayPort, row[2]);
    assertTrue(alice.mySeat.id.startsWith("relay"));
    alice.messageField.setText("over the relay");
    act(alice, "message_send");
    waitFor("GM hears", () -> chat(gm).contains("Alice：over the relay"));
    act(alice, "cd_draw");
    waitFor("drawn", () -> alice.mySeat.handCards.size() == 1);
    TestBed.clickHand(alice, 0);
    act(alice, "cd_op");
    waitFor("opened on the GM's board", () -> seen(gm, alice).openedCards.size() == 1);
  }

  @Test
  public void kickAndDropReachTheOtherSide() throws Exception {
    MainFrame kim = TestBed.player("Kim", "Far");
    String id = kim.mySeat.id;
    waitFor("GM sees Kim", () -> gm.seats.containsKey(id));
    int row = ((Vector) TestBed.field(gm.cardView, "seatKeys")).indexOf(id);
    // Seat rows are 72 pixels tall from y=30, and the click lands 20 pixels into the row, so row 1
    // gives y=122.
    TestBed.click(gm.cardView, 10, 30 + 72 * row + 20);
    act(gm, "gm_kick");
    waitFor("Kim back in the lobby", () -> kim.mySeat == null && !kim.mainConn.running);
    MainFrame dan = TestBed.player("Dan", "Far");
    String danId = dan.mySeat.id;
    waitFor("GM sees Dan", () -> gm.seats.containsKey(danId));
    dan.pingThread = null;
    dan.mainConn.close(1);
    waitFor("Dan offline", () -> !((Room) gm.seats.get(danId)).online && chat(alice).contains("[Dan]がオフラインになりました"));
  }
}
