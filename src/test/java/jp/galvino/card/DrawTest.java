/*
 * Drives the room server directly over loopback with a bare Connection instead of a client window.
 * One test logs in as Alice and draws a role card. One puts a seat's opened card back into a pile.
 * One stops and restarts a server and logs in again. The lobby is started once for the whole class
 * and stopped after it, while each test makes its own GM or server. Replies come from a
 * TestBed.Lines sink, and next picks out the line that holds a given command text.
 */
package jp.galvino.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A player logs in to a GM's RoomServer over loopback and draws a role card; the server's piles. */
public class DrawTest {
  @BeforeClass
  public static void lobby() throws Exception {
    TestBed.startLobby();
  }

  @AfterClass
  public static void stop() {
    TestBed.stopLobby();
  }

  @Test
  public void playerLogsInAndDrawsARoleCard() throws Exception {
    MainFrame gm = TestBed.gm("Room", "5", "");
    TestBed.Lines lines = new TestBed.Lines();
    Connection conn = new Connection(lines);
    assertTrue(conn.connect("localhost", gm.hostedGame.port));
    conn.start();
    conn.sendLine("cmd\t/login,Alice,0,icon.gif");
    // The reply is tab-separated and its field 3 is a CSV list. Field 2 of that list must be the
    // nick, and field 1 is then used as the seat to draw for and to match in the stat reply.
    String[] login = ChatUtil2.splitCsv(lines.next("/allowlogin").split("\t")[3]);
    assertEquals("Alice", login[2]);
    conn.sendLine("cmd\t/cd_draw," + login[1]);
    // Only the /cd_stat line for this seat with the R marker is taken, and field 2 of its CSV part
    // is the id of the card just drawn.
    String[] stat = ChatUtil2.splitCsv(lines.next("/cd_stat," + login[1] + ",R").split("\t")[3]);
    boolean role = false;
    // cardSets is slash-separated, such as 1/2/3. For each set, the deck maps "role" to a Vector
    // whose first string lists that set's role cards. The card passes if any dealt set's list
    // contains its id.
    for (String set : gm.hostedGame.cardSets.split("/")) {
      Vector roles = (Vector) ((Hashtable) MainFrame.deck.get(set)).get("role");
      role |= ((String) roles.firstElement()).contains(stat[2]);
    }
    assertTrue(stat[2] + " is a role card of the dealt sets", role);
    assertTrue(MainFrame.cards.get(stat[2]) instanceof Card2);
    conn.close(0);
  }

  @Test
  public void aSeatsCardsPutBackCanLandLast() {
    boolean last = false;
    // One shuffle may put the card anywhere, so the loop only requires that the last place is
    // reachable, trying up to 64 fresh seats until the put-back card ends the pile once.
    for (int i = 0; i < 64 && !last; i++) {
      Room seat = new Room("s", "S", 0, "icon.gif");
      seat.openedCards.addElement(new Card("back"));
      Vector pile = new Vector(java.util.List.of(new Card("pile")));
      seat.shuffleInto(pile, true);
      last = ((Card) pile.lastElement()).cardId.equals("back");
    }
    assertTrue(last);
  }

  @Test
  public void aServerStartedAgainTakesALogin() throws Exception {
    RoomServer server = new RoomServer(TestBed.freePort());
    server.start();
    Connection probe = new Connection(new TestBed.Lines());
    // The probe connect is retried through waitFor until it is accepted, so the stop below acts on
    // a server that really listened.
    TestBed.waitFor("listening", () -> probe.connect("localhost", server.port));
    probe.close(0);
    server.stop();
    // settle runs between stop and the second start on the same port, and the second connect is
    // again retried until the restarted server accepts.
    TestBed.settle();
    server.start();
    TestBed.Lines lines = new TestBed.Lines();
    Connection conn = new Connection(lines);
    TestBed.waitFor("listening again", () -> conn.connect("localhost", server.port));
    conn.start();
    conn.sendLine("cmd\t/login,Alice,0,icon.gif");
    lines.next("/allowlogin");
    conn.close(0);
    server.stop();
  }
}
