package jp.galvino.card;

import java.util.Hashtable;
import java.util.Vector;

// 部屋構造体
public class Room2 {
  /**
   * Room state for one seat; mode 2 keeps only pendingCards, so updateSelection, clearAll and
   * shuffleInto must not be called for it.
   */
  public long lastUpdate = 0;
  ClientSession connection = null;    // 通信担当
  String remoteName;
  public int selectedIndex = -1;

  boolean busy = false;    // ビジー状態
  boolean connected = false;    // コネクティッド状態
  String roomName;
  String roomTitle;    // 部屋のタイトル
  int mode = 0;    // 2のときカード用Vectorを持たない
  Vector mainCards;
  Vector sideCards;
  Vector extraCards;
  Vector selectedCards;    // 選択状態更新時に集めたmain以外のカード
  Vector changedCards;    // 選択状態更新時に集めたカード
  Vector pendingCards;
  String statusText = "";       // 表示用
  String lastMessage = "";       // 表示用
  boolean dirty = false;

  public Room2() {

  }

  // 部屋コンストラクタ
  public Room2(ClientSession p_connection, int p_mode, String p_roomName, String p_roomTitle) {
    // p_connection must not be null, because its name is read here.
    this.connection = p_connection;
    this.remoteName = p_connection.name;
    this.mode = p_mode;
    this.roomName = p_roomName;
    this.roomTitle = p_roomTitle;
    this.pendingCards = new Vector();
    if (p_mode != 2) {
      this.mainCards = new Vector();
      this.sideCards = new Vector();
      this.extraCards = new Vector();
      this.selectedCards = new Vector();
      this.changedCards = new Vector();
    }
  }

  public final void send(String command2) {
    // Commands are dropped silently until the room is connected and has a session.
    if (!this.connected) return;
    if (this.connection == null) return;
    this.connection.send(command2);
  }

  final void sendError(String message) {
    if (!this.connected) return;
    if (this.connection == null) return;
    this.send(ChatUtil2.formatLogLine(message, "err"));
  }

  // テーブルに含まれるカードを集め直し、各カードの状態をリセットする
  final void updateSelection(Hashtable table) {
    // The Vector index becomes the card state: main 0, side 1, extra 2. changedCards gets every
    // card whose cardId is a key of table, and selectedCards gets the same cards except main ones.
    Vector[] vectors = {this.mainCards, this.sideCards, this.extraCards};

    this.selectedCards.removeAllElements();
    this.changedCards.removeAllElements();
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
        this.changedCards.addElement(card);
        if (i == 0) continue;
        this.selectedCards.addElement(card);
      }
    }
  }

  final void clearAll() {
    this.mainCards.removeAllElements();
    this.sideCards.removeAllElements();
    this.extraCards.removeAllElements();
    this.selectedCards.removeAllElements();
    this.changedCards.removeAllElements();
  }

  //カード全回収後シャッフル
  final void shuffleInto(Vector cards, boolean b_revealMain) {
    Vector[] yards = {this.mainCards, this.sideCards, this.extraCards};

    for (int i = 0; i < yards.length; i++) {
      // b_revealMainのときmainのカードは戻さない
      if (i == 0 && b_revealMain) continue;

      // 各カードを渡されたVectorのランダムな位置に挿入
      for (int j = 0; j < yards[i].size(); j++) {
        // The index is 0..size of cards, so a card can also land after the last one. With
        // b_revealMain the main cards are neither inserted nor cleared.
        cards.insertElementAt(yards[i].elementAt(j), (int)(Math.random() * (cards.size() + 1)));
      }
    }
    if (!b_revealMain) {
      this.mainCards.removeAllElements();
    }
    this.sideCards.removeAllElements();
    this.extraCards.removeAllElements();
    this.selectedCards.removeAllElements();
    this.changedCards.removeAllElements();
  }

  // 部屋全体からIDで引いて取り除く（既定はextra, side, mainの順、各Vectorの後ろから検索）
  final Card removeCard(String cardId, Vector[] vectors) {
    // A null array selects the default search order extra, side, main.
    if (vectors == null) {
      vectors = new Vector[]{
              this.extraCards, this.sideCards, this.mainCards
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
  static Vector flatten (Vector[] yards) {
    // Order follows the array, then each Vector; the card objects are shared with the sources.
    Vector collector = new Vector();
    for (int i = 0; i < yards.length; i++) {
      for (int j = 0; j < yards[i].size(); j++) {
        collector.addElement(yards[i].elementAt(j));
      }
    }
    return collector;
  }

}
