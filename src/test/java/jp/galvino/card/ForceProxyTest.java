/*
 * Checks the forceProxyToLocalHost=on setting. The lobby is started with that line and a --relay
 * argument, and a TestBed stub is started on a free port with 30000, then destroyed after the
 * class. The one test opens a GM and a player on the room Near. It then reads the port of the GM's
 * upstream link and of the player's main connection, and both must be 30000. A chat line from the
 * player must still reach the GM.
 */
package jp.galvino.card;

import static jp.galvino.card.TestBed.act;
import static jp.galvino.card.TestBed.chat;
import static jp.galvino.card.TestBed.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** forceProxyToLocalHost=on: relay links go to the relay on this machine at port 30000. */
public class ForceProxyTest {
  static Process local;

  @BeforeClass
  public static void lobbies() throws Exception {
    TestBed.startLobby("forceProxyToLocalHost=on\n", "--relay");
    local = TestBed.stub(TestBed.freePort(), 30000);
  }

  @AfterClass
  public static void stop() {
    TestBed.stopLobby();
    local.destroy();
  }

  @Test
  public void gmAndPlayerUseTheLocalRelay() throws Exception {
    MainFrame gm = TestBed.gm("Near", "5", "");
    MainFrame alice = TestBed.player("Alice", "Near");
    // TestBed.field reads the named field of the object, here the port each link was opened to.
    assertEquals(30000, TestBed.field(gm.hostedGame.upstream, "port"));
    assertEquals(30000, TestBed.field(alice.mainConn, "port"));
    alice.messageField.setText("via this machine");
    act(alice, "message_send");
    waitFor("GM hears", () -> chat(gm).contains("Alice：via this machine"));
  }
}
