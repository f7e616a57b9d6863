package jp.galvino.card;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

// メッセージ入力欄のKeyListener（入力中通知）
final class InputKeyListener implements KeyListener {
  private MainFrame frame;

  InputKeyListener(MainFrame frame) {
    this.frame = frame;
  }
  // イベント処理: キーイベントの処理
  public final void keyTyped(KeyEvent e) {
  }
  public final void keyPressed(KeyEvent e) {
  }
  /**
   * This runs on release, so getText already includes the key just typed. The typing flag makes it
   * send only on a change: one /inputmes,id,true or false per start or stop of typing.
   */
  public final void keyReleased(KeyEvent e) {
    if (this.frame.mySeat != null) {

      // 入力中通知
      if (ChatUtil.isNullOrEmpty(this.frame.messageField.getText())) {
        if (this.frame.mySeat.typing) {
          // 入力欄が空になったので入力中状態を解除
          this.frame.mySeat.typing = false;
          this.frame.cardView.repaint();
          this.frame.sendCommand("/inputmes," + this.frame.mySeat.id + ",false");
        }
      } else if (!this.frame.mySeat.typing) {
        // 入力が始まったので通知
        this.frame.mySeat.typing = true;
        this.frame.cardView.repaint();
        this.frame.sendCommand("/inputmes," + this.frame.mySeat.id + ",true");
      }
    }
  }
}
