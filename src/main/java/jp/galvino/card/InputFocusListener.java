/*
 * Turns the bulletin area yellow while a role 1 seat edits it, and on focus loss sends the
 * bulletin only if the text changed since focus was gained.
 */
package jp.galvino.card;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class InputFocusListener extends FocusAdapter {
  private MainFrame frame;

  InputFocusListener(MainFrame frame) {
    this.frame = frame;
  }

  public final void focusGained(FocusEvent e) {
    // Only role 1 seats edit the bulletin.
    if (this.frame.mySeat == null || this.frame.mySeat.role != 1) {
      return;
    }
    // 編集中は黄色背景
    this.frame.bulletinArea.setForeground(Color.BLACK);
    this.frame.bulletinArea.setBackground(Color.YELLOW);
    // Snapshot that focusLost compares against to detect edits.
    this.frame.bulletinSnapshot = this.frame.bulletinArea.getText();
  }

  public final void focusLost(FocusEvent e) {
    if (this.frame.mySeat == null || this.frame.mySeat.role != 1) {
      return;
    }
    // 編集終了で白背景、変更があれば送信
    this.frame.bulletinArea.setForeground(Color.BLACK);
    this.frame.bulletinArea.setBackground(Color.WHITE);
    // The snapshot is updated before sending, so a later focus loss without edits sends nothing.
    if (!this.frame.bulletinArea.getText().equals(this.frame.bulletinSnapshot)) {
      this.frame.bulletinSnapshot = this.frame.bulletinArea.getText();
      this.frame.sendBulletin();
    }
  }

}
