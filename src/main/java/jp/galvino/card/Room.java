package jp.galvino.card;

import java.util.Vector;

/**
 * A room with role 2 gets no card vectors. Code that reads them must check the role first.
 */
public final class Room extends Room2 {
	boolean own = false;
	boolean gm = false;

	public Room( final String id, final String name, final int role, final String icon ) {
		this.id = id;
		this.name = name;
		this.role = role;
		this.icon = icon;
		if ( this.role != 2 ) {
			this.handCards = new Vector();
			this.openedCards = new Vector();
			this.tappedCards = new Vector();
			this.tableCards = new Vector();
			this.drawnCards = new Vector();
		}
	}
}
