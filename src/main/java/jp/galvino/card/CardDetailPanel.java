/*
 * Shows one card's large image in its own dialog, or hint text when no card is set. showCard
 * switches the dialog between a full size and a collapsed size that is 1 pixel high, both fixed in
 * the constructor, and paint draws the card most recently given.
 */
package jp.galvino.card;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;

public final class CardDetailPanel extends JPanel {
  private MainFrame frame;
  private Card2 card = null;
  private JDialog dialog = null;
  private int displayMode = 0; // 1: リードカード表示
  private Dimension fullSize = null;
  private Dimension collapsedSize = null;

  public CardDetailPanel(MainFrame frame, int mode, JDialog dialog) {
    this.frame = frame;

    this.displayMode = mode;
    this.dialog = dialog;
    // The panel is added before the dialog's preferred size is read, so fullSize takes the 280x480
    // panel into account.
    this.dialog.add( this);
    this.setPreferredSize( new Dimension( 280, 480));
    this.fullSize = this.dialog.getPreferredSize();
    this.dialog.setSize( this.fullSize);
    // Collapsing keeps the width and shrinks the height to 1.
    this.collapsedSize = new Dimension( this.fullSize.width, 1);
    this.dialog.setResizable( false);
  }

  // カードを表示する（nullなら畳む）。ダイアログは常に最前面
  final void showCard(Card2 p_card) {
    // Every call sets the dialog always on top, whether it is showing a card or collapsing.
    this.dialog.setAlwaysOnTop(true);
    this.card = p_card;
    if( p_card != null) {
      // 開く
      if( this.dialog != null) {
        this.dialog.setSize( this.fullSize);
        this.setSize( this.fullSize);
        this.dialog.pack();
      } else {
        this.repaint();
      }
      this.setVisible(true);
    } else {
      // 閉じる = 高さ1に畳む
      if( this.dialog != null) {
        this.setSize( this.collapsedSize);
        this.dialog.setSize( this.collapsedSize);
        this.dialog.repaint();
      }
    }
  }

  public final void paint(Graphics g) {
    g.setColor( Color.BLACK);
    // Paints a black 280x480 area with a blue outline. The image named by imageNames[0] is drawn
    // only if iconCache holds it; otherwise mode 1 shows a lead-card label and other modes show a
    // hover hint.
    g.fillRect( 0, 0, 280, 480);
    g.setColor( Color.blue);
    g.drawRect( 0, 0, 280, 480);
    //カード画像があればドローする なければ案内文を表示
    if(
        this.card != null
        && this.frame.iconCache.containsKey( this.card.imageNames[0])
    ) {
      g.drawImage( ((ImageIcon) this.frame.iconCache.get( this.card.imageNames[0])).getImage(), 0, 0, null);
    } else {
      if( this.displayMode == 1) {
        ChatUtil.drawOutlinedText( g, "リードカード", 10, 22, Color.WHITE, Color.GRAY, false, -1, -1, -1, -1);
      } else {
        ChatUtil.drawOutlinedText( g, "カーソルを合わせた札が", 10, 22, Color.WHITE, Color.GRAY, false, -1, -1, -1, -1);
        ChatUtil.drawOutlinedText( g, "詳細表示されます。", 10, 34, Color.WHITE, Color.GRAY, false, -1, -1, -1, -1);
      }
    }
  }
}
