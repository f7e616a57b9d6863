/*
 * Paints the player's own hand as a row of overlapping card images and lets the mouse hover over
 * and mark those cards. paint fills the background and calls drawCards, while mouseMoved and
 * mouseReleased call cardAt, which uses the same spacingFor as drawCards so that hit tests line up
 * with the drawn positions. Hovering pushes the card's Card2 into the detail panel. Marking
 * toggles Card.marked and changes which action buttons are enabled through setButtonsEnabled. The
 * frame's mySeat, phase, cards and iconCache are read as shared state, and buttons must be filled
 * in before the first click.
 */
package jp.galvino.card;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

// 自分のカードを並べるボード
public final class BoardPanel2 extends JPanel implements MouseListener, MouseMotionListener {
  MainFrame frame;
  /**
   * Card under the pointer, outlined in green; mouseMoved and mouseReleased set it, and drawCards
   * compares it by identity.
   */
  Card hoverCard = null;
  /**
   * Half-transparent composite for the yellow overlay on marked cards.
   */
  private AlphaComposite dimComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
  private AlphaComposite fullComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);

  JButton openButton;
  JButton tapButton;
  JButton returnButton;
  JButton disposeButton;
  JButton closeButton;
  JButton drawButton;
  JButton transferButton;
  JButton[] buttons;

  public BoardPanel2(MainFrame frame) {
    this.frame = frame;
  }

  public final void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;

    // Role 2 seats have no card Vectors, so nothing is painted.
    if (this.frame.mySeat == null || (this.frame.mySeat.role == 2))
      return;
    // Phases 1 and 2 get a dark red background, and every other phase gets black.
    switch (this.frame.phase) {
    case 1:
    case 2:
      g2.setColor(new Color(0x7f, 0, 0));
      break;
    default:
      g2.setColor(Color.BLACK);
    }
    g2.fillRect(0, 0, 400, 200);
    this.drawCards(g2);
  }

  private void drawCards(Graphics2D g) {
    FontMetrics fontMetrics = g.getFontMetrics();
    int w = fontMetrics.stringWidth("■");
    int y1 = 12;
    int x1 = 12;
    int indent = this.frame.mySeat.handCards.size();
    // Spacing in 1/10000 px units, so the row shrinks smoothly when the hand grows.
    int n = spacingFor(indent);
    // 枚数に応じて間隔を変える
    for (int i = 0; i < this.frame.mySeat.handCards.size(); i++) {
      final Card card = (Card) this.frame.mySeat.handCards.elementAt(i);
      if (card == null) {continue;}
      final Card2 card2 = (Card2) this.frame.cards.get(card.cardId);
      if (card2 == null) continue;
      // Pixel offset of card i, e.g. with spacing 280000 and i = 3 it is 280000 * 3 / 10000 = 84
      // px.
      int x2 = n * i / 10000;
      String imageName = card2.imageNames[1];
      if (card.state == 2) {
        imageName = "c_tap.gif";
      }
      // Only state 0 cards are drawn. A missing image falls back to c_blank.gif, and if neither
      // icon is cached a 23x23 red outline marks the slot.
      if (card.state == 0) {
        g.setComposite(this.fullComposite);
        Image image = null;
        ImageIcon icon = (ImageIcon) this.frame.iconCache.get(imageName);
        if (icon == null) {
          icon = (ImageIcon) this.frame.iconCache.get("c_blank.gif");
        }
        if (icon != null) {
          image = icon.getImage();
        }
        if (image == null) {
          g.setColor(Color.RED);
          g.drawRect(x1 + x2, y1, 23, 23);
        } else {
          g.drawImage(image, x1 + x2, y1, null);
        }
        g.setComposite(this.fullComposite);
        // Marked cards get a half-transparent yellow 23x40 overlay.
        if (card.marked) {
          g.setComposite(this.dimComposite);
          g.setColor(Color.YELLOW);
          g.fillRect(x1 + x2, y1, 23, 40);
        }
        if (card == this.hoverCard) {
          g.setColor(Color.GREEN);
          g.drawRect(x1 + x2, y1, 23, 40);
        }
      }
    }
  }

  /**
   * Disables every button, then enables the listed indexes; indexes outside 0 to buttons.length -
   * 1 are skipped, so an empty array leaves all of them disabled.
   */
  final void setButtonsEnabled(int[] n) {
    for (int i = 0; i < this.buttons.length; i++) {
      this.buttons[i].setEnabled(false);
    }
    for (int j = 0; j < n.length; j++) {
      if (n[j] >= this.buttons.length)
        continue;
      if (n[j] < 0)
        continue;
      this.buttons[n[j]].setEnabled(true);
    }
  }

  /**
   * x and y are relative to the first card's origin, so callers subtract the 12 px margin, and
   * only y from 0 to 40 can hit. The search runs from the last card down, so it picks the topmost
   * of overlapping cards because later cards are drawn over earlier ones. A miss returns null, and
   * a card in any state can be hit.
   */
  private Card cardAt(Room seat, int x, int y) {
    int i = 0;
    int count;
    int top;
    int height;
    Vector cards = seat.handCards;
    int hit = -1;
    count = cards.size();
    top = 0;
    int x1 = 0;
    height = 40;
    if (y < top || y > top + height) {
      return null;
    }
    int n = spacingFor(count);
    i = count - 1;
    while (i >= 0) {
      int x2 = n * i / 10000;
      if (x >= x1 + x2 && x < x1 + x2 + 23) {
        hit = i;
        break;
      }
      i--;
    }
    if (hit == -1) {
      return null;
    }
    return (Card) cards.elementAt(hit);
  }

  // カード間隔（1/10000px単位）
  private static int spacingFor(int n) { // 手札の枚数
    // Up to 10 cards sit 28 px apart. Beyond that the row stays about 280 px wide, e.g. 14 cards
    // get 2800000 / 14 = 200000, which is 20 px.
    if (n > 10) {
      return 2800000 / n;
    } else {
      return 280000;
    }
  }

  public final void mouseClicked(MouseEvent e) {
  }

  public final void mouseDragged(MouseEvent e) {
  }

  public final void mouseEntered(MouseEvent e) {
  }

  public final void mouseExited(MouseEvent e) {
  }

  public final void mouseMoved(MouseEvent e) {
    // Like paint, nothing to do without an own seat or for role 2 seats, which have no card Vectors.
    if (this.frame.mySeat == null || (this.frame.mySeat.role == 2))
      return;
    final int x = e.getX(), y = e.getY();
    Card card = this.cardAt(this.frame.mySeat, x - 12, y - 12);
    // Over a card not in state 0 the current hover is kept.
    if (card != null && card.state != 0) {
      return;
    }
    // Only a change of hover updates the detail panel and repaints.
    if (card == this.hoverCard) {
      return;
    }
    this.hoverCard = card;
    // cdp_roll is the detail panel looked up by key in the frame's widgets.
    final CardDetailPanel cdp = ((CardDetailPanel) this.frame.widgets.get("cdp_roll"));
    if(card != null) {
      cdp.showCard( (Card2) this.frame.cards.get( card.cardId));
    } else {
      cdp.showCard( null);
    }
    this.repaint();
  }

  public final void mousePressed(MouseEvent e) {
  }

  public final void mouseReleased(MouseEvent e) {
    if (this.frame.mySeat == null || (this.frame.mySeat.role == 2))
      return;
    final int x = e.getX(), y = e.getY();
    Card card = this.cardAt(this.frame.mySeat, x - 12, y - 12);
    // Clicks on cards not in state 0 do nothing.
    if (card == null || card.state == 0) {
      // A click on empty space drops the hover and the marks in drawnCards; when no marks are
      // left, only button 5 stays enabled.
      if( card == null) {
        this.hoverCard = null;
        ChatUtil2.clearMarks( this.frame.mySeat.drawnCards);
        if( !ChatUtil2.hasMarked( this.frame.mySeat)) {
          this.setButtonsEnabled( new int[]{ 5});
        }
        this.frame.cardView.repaint();
        this.repaint();
        return;
      }

      this.hoverCard = card;

      // A second click on a marked card unmarks it, and button 5 alone stays enabled once no marks
      // remain.
      if (card.marked) {
        // マーク解除
        card.marked = false;
        if( !ChatUtil2.hasMarked( this.frame.mySeat)) {
          this.setButtonsEnabled( new int[]{ 5});
        }
        this.frame.cardView.repaint();
        this.repaint();
        return;
      }

      // Role 1 enables buttons 0 to 5, and other roles in phase 0 also get button 6. In any other
      // case the click only moves the hover.
      if (this.frame.mySeat.role == 1) {
        if (!card.marked) {
          card.marked = true;
          this.setButtonsEnabled(
              new int[]{ 0, 2, 1, 3, 5, 4});
        } else {
          card.marked = false;
          if( !ChatUtil2.hasMarked( this.frame.mySeat)) {
            this.setButtonsEnabled( new int[]{ 5});
          }
        }
      } else if (this.frame.phase == 0) {
        if (!card.marked) {
          card.marked = true;
          this.setButtonsEnabled(
              new int[]{ 0, 2, 1, 3, 5, 4, 6});
        } else {
          card.marked = false;
          if( !ChatUtil2.hasMarked( this.frame.mySeat)) {
            this.setButtonsEnabled( new int[]{ 5});
          }
        }
      }
      // Marks show both here and on the frame's cardView, so both are repainted.
      this.frame.cardView.repaint();
      this.repaint();
    }
  }
}
