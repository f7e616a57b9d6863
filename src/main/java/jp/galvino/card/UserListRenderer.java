/*
 * Renders every list row with one shared JLabel recoloured on each call: selected rows are white
 * on blue, others take a foreground from MainFrame.colors chosen by the String[] row stored at the
 * same index in parent.roomRows.
 */
package jp.galvino.card;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * リストの各行を、対応する行データに応じた色で表示します。
 */
final class UserListRenderer implements ListCellRenderer
{
	private MainFrame parent = null;
	
	public UserListRenderer(MainFrame child,MainFrame parent)
	{
		super();
		// The label field initializer runs before this body, so label already exists; opacity is
		// needed for the background colour to be painted.
		label.setOpaque(true);
		this.parent = parent;
	}

	private JLabel label = new JLabel();

	public final java.awt.Component getListCellRendererComponent(
		JList list,
		Object value,
		int index,
		boolean selected,
		boolean hasFocus)
	{
		if (selected) {
			label.setText(value.toString());
			label.setBackground(Color.blue);
			label.setForeground(Color.white);
		} else {
			label.setText(value.toString());
			
			//行データが取れない場合は既定の色にする
			String[] roomTokens = null;
			// A missing row or an element that is not a String[] throws here, is caught, and falls
			// back to colors[0].
			try{ roomTokens = (String[])parent.roomRows.elementAt(index); }
			catch(Exception e){}
			// Fields 6 and 7 equal selects colors[1]; otherwise field 3 equal to "f" selects
			// colors[3], and anything else colors[2].
			if (roomTokens == null) {
				label.setBackground(Color.white);
				label.setForeground(MainFrame.colors[0]);
			}else if (roomTokens[6].equals(roomTokens[7])) {
				label.setBackground(Color.white);
				label.setForeground(MainFrame.colors[1]);
			}else if(roomTokens[3].equals("f")){
				label.setBackground(Color.white);
				label.setForeground(MainFrame.colors[3]);
			}else{
				label.setBackground(Color.white);
				label.setForeground(MainFrame.colors[2]);

			}
		}

		return label;
	}

}
