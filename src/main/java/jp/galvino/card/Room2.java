package jp.galvino.card;

import java.util.Hashtable;
import java.util.Vector;

// 部屋構造体
public class Room2 {
  /**
   * Room state for one seat; role 2 keeps only undoRecords, so collectCards, clearAll and
   * shuffleInto must not be called for it.
   */
  public long lastUpdate = 0;
  ClientSession client = null;    // 通信担当
  String id;
  public int logCursor = -1;

  boolean typing = false;    // 入力中状態
  boolean connected = false;    // コネクティッド状態
  String name;
  String icon;    // アイコン
  int role = 0;    // 2のときカード用Vectorを持たない
  Vector handCards;
  Vector openedCards;
  Vector tappedCards;
  Vector tableCards;    // 選択状態更新時に集めたmain以外のカード
  Vector drawnCards;    // 選択状態更新時に集めたカード
  Vector undoRecords;
  String memo = "";       // 表示用
  String sessionId = "";       // 復帰用
  boolean online = false;

  public Room2() {

  }

  // 部屋コンストラクタ
  public Room2(ClientSession p_client, int p_role, String p_name, String p_icon) {
    // p_client must not be null, because its name is read here.
    this.client = p_client;
    this.id = p_client.name;
    this.role = p_role;
    this.name = p_name;
    this.icon = p_icon;
    this.undoRecords = new Vector();
    if (p_role != 2) {
      this.handCards = new Vector();
      this.openedCards = new Vector();
      this.tappedCards = new Vector();
      this.tableCards = new Vector();
      this.drawnCards = new Vector();
    }
  }

  public final void send(String command) {
    // Commands are dropped silently until the room is connected and has a session.
    if (!this.connected) return;
    if (this.client == null) return;
    this.client.send(command);
  }

  final void sendError(String message) {
    if (!this.connected) return;
    if (this.client == null) return;
    this.send(ChatUtil2.formatLogLine(message, "err"));
  }

  // テーブルに含まれるカードを集め直し、各カードの状態をリセットする
  final void collectCards(Hashtable table) {
    // The Vector index becomes the card state: hand 0, opened 1, tapped 2. drawnCards gets every
    // card whose cardId is a key of table, and tableCards gets the same cards except hand ones.
    Vector[] vectors = {this.handCards, this.openedCards, this.tappedCards};

    this.tableCards.removeAllElements();
    this.drawnCards.removeAllElements();
    for (int i = 0; i < vectors.length; i++) {
      for (int j = 0; j < vectors[i].size(); j++) {
        final Card card = (Card) vectors[i].elementAt(j);
        card.marked = false;
        switch (i) {
        case 0:
          card.state = 0;
          break;
        case 1:
          card.state = 1;
          break;
        case 2:
          card.state = 2;
          break;
        }
        if (card == null) continue;
        if (card != null && !table.containsKey(card.cardId)) continue;
        if (vectors[i].elementAt(j) == null) continue;
        this.drawnCards.addElement(card);
        if (i == 0) continue;
        this.tableCards.addElement(card);
      }
    }
  }

  final void clearAll() {
    this.handCards.removeAllElements();
    this.openedCards.removeAllElements();
    this.tappedCards.removeAllElements();
    this.tableCards.removeAllElements();
    this.drawnCards.removeAllElements();
  }

  //カード全回収後シャッフル
  final void shuffleInto(Vector cards, boolean b_keepHand) {
    Vector[] vectors = {this.handCards, this.openedCards, this.tappedCards};

    for (int i = 0; i < vectors.length; i++) {
      // b_keepHandのとき手札は戻さない
      if (i == 0 && b_keepHand) continue;

      // 各カードを渡されたVectorのランダムな位置に挿入
      for (int j = 0; j < vectors[i].size(); j++) {
        // The index is 0..size of cards, so a card can also land after the last one. With
        // b_keepHand the hand cards are neither inserted nor cleared.
        cards.insertElementAt(vectors[i].elementAt(j), (int)(Math.random() * (cards.size() + 1)));
      }
    }
    if (!b_keepHand) {
      this.handCards.removeAllElements();
    }
    this.openedCards.removeAllElements();
    this.tappedCards.removeAllElements();
    this.tableCards.removeAllElements();
    this.drawnCards.removeAllElements();
  }

  // 部屋全体からIDで引いて取り除く（既定はtapped, opened, handの順、各Vectorの後ろから検索）
  final Card removeCard(String cardId, Vector[] vectors) {
    // A null array selects the default search order tapped, opened, hand.
    if (vectors == null) {
      vectors = new Vector[]{
              this.tappedCards, this.openedCards, this.handCards
      };
    }
    for(int i = 0; i < vectors.length; i++) {
      // Scanning from the end removes the most recently added copy of a repeated ID. Only one card
      // is removed, and null means no match.
      for (int j = vectors[i].size() - 1; j >= 0; j--) {
        final Card card = (Card) vectors[i].elementAt(j);
        if (!card.cardId.equals(cardId)) continue;
        vectors[i].removeElementAt(j);
        return card;
      }
    }
    return null;
  }

  // 複数のVectorの中身を1つの新しいVectorに連結
  static Vector flatten (Vector[] vectors) {
    // Order follows the array, then each Vector; the card objects are shared with the sources.
    Vector collector = new Vector();
    for (int i = 0; i < vectors.length; i++) {
      for (int j = 0; j < vectors[i].size(); j++) {
        collector.addElement(vectors[i].elementAt(j));
      }
    }
    return collector;
  }

}
