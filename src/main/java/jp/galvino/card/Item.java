package jp.galvino.card;

/**
 * This is a plain data holder; type starts at 0 and timeText at null.
 */
final class Item {
  String sender;
  int type = 0;
  long time;
  String timeText = null;
  String text;
  String line;

  public Item() {

  }
}
