/*
 * Sends each mouse press and release to MainFrame.showPopup with the frame given at construction;
 * other mouse events use the empty MouseAdapter defaults.
 */
package jp.galvino.card;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ButtonMouseAdapter extends MouseAdapter {
  private MainFrame frame;

  ButtonMouseAdapter(MainFrame frame) {
    this.frame = frame;
  }

  public final void mousePressed(MouseEvent e) {
    MainFrame.showPopup(this.frame, e);
  }

  public final void mouseReleased(MouseEvent e) {
    MainFrame.showPopup(this.frame, e);
  }
}
