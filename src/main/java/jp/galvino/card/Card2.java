/*
 * Parses one comma-separated card line into an id, two image names, two numeric stats and text
 * details, and builds a short label for the card.
 */
package jp.galvino.card;

// カード本体
public final class Card2 {
  private int kind = 0;    // 0: 15項目, 1: 14項目
  public String cardId;
  public int[] stats;
  private String[] details;
  public String[] imageNames;    // 画像名（0: 詳細表示用, 1: ボード用）
  private String displayText = null;

  public Card2(String cardLine) {
    // Tokens 3 and 5 become the stats. A 15-token line keeps 10 details as kind 0, and a 14-token
    // line keeps 9 as kind 1.
    String[] parts = ChatUtil.splitTokens(cardLine, ",");

    try {
      // common part
      this.cardId = parts[0];
      this.imageNames = new String[]{parts[1], parts[2]};
      this.stats = new int[]{Integer.parseInt(parts[3]), Integer.parseInt(parts[5])};
      if (parts.length == 15) {
        this.kind = 0;
        this.details = new String[]{
                parts[4], parts[6], parts[7], parts[8], parts[9], parts[10], parts[11], parts[12], parts[13], parts[14]
        };
      } else if (parts.length == 14) {
        this.kind = 1;
        this.details = new String[]{
                parts[4], parts[6], parts[7], parts[8], parts[9], parts[10], parts[11], parts[12], parts[13]
        };
      }
    } catch (Exception exception) {
      // A line that is too short or has a non-numeric stat leaves cardId null.
      exception.printStackTrace();
      this.cardId = null;
    }
  }

  /**
   * Kind 0 labels use details[5] when p_extra is set, and otherwise details[0] followed by
   * stats[1]; e.g. stats[0] = 12 ends the label with (No.12). The result is also kept in
   * displayText.
   */
  final String describe(boolean p_extra) {
    if (this.kind == 0) {
      if(p_extra) {
        this.displayText =
            "【E】" +
            this.details[5] + "\u3000" + "(No." + this.stats[0] + ")";
      } else {
        this.displayText =
            "【P】" +
            this.details[0] + this.stats[1] + "\u3000" + "(No." + this.stats[0] + ")";
      }
      return this.displayText;
    } else {
      this.displayText =
              "【リ】(No." + this.stats[0] + ")";
      return this.displayText;
    }
  }
}
