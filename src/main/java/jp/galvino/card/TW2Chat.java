/*
 * Entry point: creates the MainFrame and calls its buildWindow method.
 */
package jp.galvino.card;

public class TW2Chat
{
	/** メインメソッド。*/
	public static void main(String args[])
	{
		MainFrame dlg = new MainFrame();
		dlg.buildWindow();
	}
}
