package jp.galvino.card;

/**
 * This is a plain data holder; quantity starts at 0 and note at null.
 */
final class Item {
  String title;
  int quantity = 0;
  long size;
  String note = null;
  String url;
  String kind;

  public Item() {

  }
}
