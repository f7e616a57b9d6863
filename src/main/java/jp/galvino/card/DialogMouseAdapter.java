/*
 * Passes each mouse press and release, together with the frame given at construction, to
 * MainFrame.showPopup and ignores all other mouse events.
 */
package jp.galvino.card;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DialogMouseAdapter extends MouseAdapter {
  private MainFrame frame;

  DialogMouseAdapter(MainFrame frame) {
    this.frame = frame;
  }

  public final void mousePressed(MouseEvent e) {
    MainFrame.showPopup(this.frame, e);
  }

  public final void mouseReleased(MouseEvent e) {
    MainFrame.showPopup(this.frame, e);
  }
}
