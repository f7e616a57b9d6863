package jp.galvino.card;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ButtonMouseAdapter extends MouseAdapter {
  private MainFrame frame;

  ButtonMouseAdapter(MainFrame frame) {
    this.frame = frame;
  }

  /**
   * Both press and release reach MainFrame.handle, which must tell them apart.
   */
  public final void mousePressed(MouseEvent e) {
    this.frame.handle(e);
  }

  public final void mouseReleased(MouseEvent e) {
    this.frame.handle(e);
  }
}
