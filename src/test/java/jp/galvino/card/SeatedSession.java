package jp.galvino.card;

import static jp.galvino.card.TestBed.waitFor;

import org.junit.AfterClass;

/** The lobby stand-in, a GM's session and Alice and Bob seated in it, for one test class. */
abstract class SeatedSession {
  static MainFrame gm;
  static MainFrame alice;
  static MainFrame bob;

  static void seat(String room) throws Exception {
    TestBed.startLobby();
    gm = TestBed.gm(room, "5", "");
    alice = TestBed.player("Alice", room);
    bob = TestBed.player("Bob", room);
    waitFor("Bob seen by Alice", () -> alice.seats.size() == 3);
  }

  @AfterClass
  public static void stop() {
    TestBed.stopLobby();
  }
}
