/*
 * Handles a window close request by leaving the session when the frame has a seat, and otherwise
 * by asking the frame to confirm exit.
 */
package jp.galvino.card;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// ウィンドウリスナー
final class WindowCloseListener extends WindowAdapter {
  MainFrame frame;

  WindowCloseListener( final MainFrame frame) {
    this.frame = frame;
  }

  public final void windowClosing( WindowEvent e) {
    if( this.frame.mySeat != null) {
      this.frame.leaveSession();
    } else {
      this.frame.confirmExit();
    }
  }
}
