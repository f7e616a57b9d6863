package jp.galvino.card;

import java.util.Vector;

/**
 * A room with mode 2 gets no card vectors. Code that reads them must check the mode first.
 */
public final class Room extends Room2 {
	boolean open = false;
	boolean closed = false;

	public Room( final String addr, final String name, final int mode, final String module ) {
		this.remoteName = addr;
		this.roomName = name;
		this.mode = mode;
		roomTitle = module;
		if ( this.mode != 2 ) {
			this.mainCards = new Vector();
			this.sideCards = new Vector();
			this.extraCards = new Vector();
			this.selectedCards = new Vector();
			this.changedCards = new Vector();
		}
	}
}
