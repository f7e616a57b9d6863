/*
 * Log text area; each append moves MainFrame.logArea's caret to the document end.
 */
package jp.galvino.card;

import javax.swing.JTextArea;

final class LogArea extends JTextArea
{

LogArea( MainFrame game )
{
	super();
}

public final void append( String s )
{
	super.append( s );
	MainFrame.logArea.setCaretPosition(MainFrame.logArea.getDocument().getLength());
}

}
