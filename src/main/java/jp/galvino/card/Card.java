package jp.galvino.card;

/**
 * カード情報
 *
 */
public final class Card
{
  /**
   * カードID
   */
  public String cardId;

  /**
   * カードの状態
   * 0:ない　1:オープン　2:タップ
   */
  public int state = 0;

  /**
   * Toggled by BoardPanel clicks and cleared through ChatUtil2.clearMarks.
   */
  boolean marked = false;

  public Card(String cardId)
  {
  	this.cardId = cardId;
  	this.state = 0;
  }
}
