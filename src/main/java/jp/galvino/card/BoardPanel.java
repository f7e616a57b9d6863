/*
 * Draws the card table: one 64 px seat row for each key in seatKeys, showing icon, name, visible
 * table cards and hand count, plus a vertical stack of stage cards on the right and GM buttons at
 * the bottom. The hit tests in seatAt, cardInSeat and cardAt repeat the drawing arithmetic, so
 * paint and the tests must change together: rows are drawn 30 px down, and the mouse handlers undo
 * that by subtracting 30 from y. Mouse moves set the shared frame.buttonPanel.hoverCard and the
 * detail panel. Releases toggle card marks, pick the selected seat and choose which buttons are
 * enabled.
 */
package jp.galvino.card;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public final class BoardPanel extends JPanel implements MouseListener , MouseMotionListener
{

/**
 * Half-transparent overlay for marks, selection and the dimmed delete button; each use switches
 * back to opaque afterwards so later drawing is not faded.
 */
private AlphaComposite translucent = AlphaComposite.getInstance(AlphaComposite.SRC_OVER , 0.50F);
private AlphaComposite opaque      = AlphaComposite.getInstance(AlphaComposite.SRC_OVER ,1.00F);
private MainFrame frame;

/**
 * The y of -16 meets screen y 14 both ways: drawCardRow adds 30 when drawing, and the mouse
 * handlers subtract 30 before cardAt subtracts -16. Width and height also bound the box that
 * seatAt reports as -1.
 */
private static int layout[] =
{ 305 , -16 , 100 , 800 , 10      //cards x,y,w,h; yspace
};

/**
 * Seat keys in display order; row i is drawn at y = 64*i + 30, and the first key's seat must have
 * a tableCards list or paint stops after the background.
 */
private Vector seatKeys;
/**
 * Seat whose icon was last clicked; drawSeat tints it yellow, compared by identity.
 */
Room selectedSeat;

public BoardPanel(MainFrame frame)
{
	this.frame = frame;
}

/**
 * Paints everything from the frame's shared state on each call, so any state change only needs a
 * repaint.
 */
public final void paint(Graphics g)
{
	Graphics2D g2d = (Graphics2D)g;

	//クリアする
	switch(this.frame.phase)
	{
		case 1: g2d.setColor(new Color(127,0,0)); break;
		case 2: g2d.setColor(new Color( 64,0,0)); break;
		default:g2d.setColor(new Color(  0,0,0)); break;
	}
	g2d.fillRect( 0 , 0 , 400 , 800 );

	// Nothing beyond the background is drawn until seat keys exist and the first seat has a
	// tableCards list.
	if( seatKeys == null || seatKeys.isEmpty() )
	{
		return;
	}

	String masterKey = (String) seatKeys.firstElement();
	if( masterKey == null )
	{
		return;
	}


	Room master = (Room) frame.seats.get( masterKey );
	if( master == null  ||  master.tableCards == null )
	{
		return;
	}
	//選択された順番で描画
	ChatUtil.drawOutlinedText( g2d, "ロールカード　山札/捨札：" + frame.stockText + "/" + frame.wasteText, 15 , 12 ,
		Color.WHITE , Color.GRAY , false , -1 , -1 , -1 , -1 );

	int totalScore = 0;
	// Only role-0 seats add to the sum, since drawSeat returns 0 for every other role.
	for( int i = 0 ; i < seatKeys.size() ; i++ )
	{
		String seatKey = (String) seatKeys.elementAt( i );
		Room seat = (Room) frame.seats.get( seatKey );
		if( seat != null )
		{
			totalScore  += drawSeat( g2d , seat , i , 30 );
		}
	}
	drawCardRow( g2d , layout[0] , layout[1]);

	//カードパワー合計

	String scoreMessage = "カードパワー合計：" + totalScore;

	// The score line sits 5 px above the bottom of the current bounds, so it follows resizing.
	Rectangle vr = this.getBounds();
	Dimension sz = new Dimension( vr.width , vr.height );
	ChatUtil.drawOutlinedText( g2d,	scoreMessage , 0 , sz.height-5 ,
			Color.WHITE , Color.GRAY , false , -1 , -1 , -1 , -1 );

	//ＧＭボタン
	if( frame.mySeat != null  &&  frame.mySeat.role == 1 )
	{

		ImageIcon icon = null;

		//シャッフルボタン
		icon = (ImageIcon) (frame.iconCache.get("btn_gm_shuffle.gif"));
		g2d.drawImage( icon.getImage() , sz.width - 96 , sz.height - 32 , 30 ,30, null );

		//施錠ボタン

		if( frame.phase == 1   ||  frame.phase == 2 )
		{
			icon = (ImageIcon) (frame.iconCache.get("btn_gm_lock.gif"));
		}
		else
		{
			icon = (ImageIcon) (frame.iconCache.get("btn_gm_unlock.gif"));

		}
		// Phases 1 and 2 show the lock icon and others the unlock icon; a click sends the matching
		// unfix or fix command.
		g2d.drawImage( icon.getImage() , sz.width - 64 , sz.height - 32 , 30 ,30, null );

		//終了ボタン
		icon = (ImageIcon) (frame.iconCache.get("btn_gm_delete.gif"));
		g2d.drawImage( icon.getImage() , sz.width - 32 , sz.height - 32 , 30 ,30, null );

		// Outside phase 1 the delete button is covered with 50% black, matching mouseReleased,
		// which ignores clicks on it then.
		if( frame.phase != 1 )
		{
			g2d.setComposite(this.translucent);
			g2d.setColor(Color.BLACK);
			g2d.fillRect( sz.width - 32 , sz.height - 32 , 30 ,30);
			g2d.setComposite(this.opaque);
		}
	}
}


public final void setSeatKeys( Vector seatKeys )
{
	this.seatKeys = seatKeys;
}

/**
 * Draws the stage cards 30 px below y, each 10 px below the last so later cards overlap earlier
 * ones, then the CR total of stats[1] above them. Example: with y of -16, card 3 is drawn at 14 +
 * 30 = 44.
 */
private void drawCardRow( Graphics2D g ,  int x , int y )
{
	y += 30;
	int totalPower = 0;
	g.setColor( new Color(32,32,32) );
	g.fillRect( x-5 , y , layout[2] , layout[3] );

	for( int i = 0 ; i < frame.stageCards.size() ; i++ )
	{
		Card card = (Card)frame.stageCards.elementAt( i );
		if( card == null )
		{
			continue;
		}
		Card2 card2 = (Card2)MainFrame.cards.get( card.cardId );
		if( card2 == null )
		{
			continue;
		}
		int yofs = i * this.layout [4];
		String iconKey = card2.imageNames[1];
		ImageIcon icon = (ImageIcon) frame.iconCache.get(iconKey);
		Image image = null;
		if( icon != null )
		{
			image = icon.getImage();
		}
		// A missing image becomes a red 23x40 outline, the card size the hit tests assume.
		if( image == null )
		{
			g.setColor( Color.RED );
			g.drawRect( x , y + yofs , 23 , 40 );
		}
		else
		{
			g.drawImage( image , x , y+yofs , null );
		}
		if( card.marked )
		{
			g.setComposite(this.translucent);
			g.setColor(Color.YELLOW);
			g.fillRect( x , y + yofs , 23 , 40 );
			g.setComposite(this.opaque);

		}
		if(card == frame.buttonPanel.hoverCard)
		{
			g.setColor(Color.GREEN);
			g.drawRect( x , y + yofs  , 23 , 40 );
		}
		// Power counts every card with a known definition, marked or not.
		totalPower += card2.stats[1];
	}

	String ss = ""+totalPower;
	// Left-pads to three characters, so 7 becomes "  7"; longer totals are not cut.
	while( ss.length() < 3 )
	{
		ss = " " + ss;
	}
	ChatUtil.drawOutlinedText( g,	"CR:" + ss , x-12 , y-2 ,
			Color.WHITE , Color.GRAY , false , -1 , -1 , -1 , -1 );
}



/**
 * Draws one 64 px seat row at 64*seatNo + offsetY and returns the summed stats[1] of its open
 * cards, or 0 for any role other than 0.
 */
private int drawSeat( Graphics2D g , Room seat , int seatNo , int offsetY )
{
	if( seat == null )
	{
		return 0;
	}
	if( seatNo < 0 )
	{
		return 0;
	}

	int y = ( seatNo << 6 );

	ImageIcon icon = (ImageIcon) frame.iconCache.get( seat.icon );
	Image image = null;
	// Unknown icon keys fall back to icon.gif.
	if( icon == null )
	{
		icon = (ImageIcon) frame.iconCache.get("icon.gif");
	}
	if( (image = icon.getImage()) != null )
	{
		g.drawImage( image , 1 , y + 1 + 12 + offsetY , null );
	}
	else
	{
		g.setColor( Color.WHITE );
		g.fillRect( 1 , y + 1 + 12  + offsetY , 50 , 50 );
	}
	if(seat == selectedSeat)
	{
		g.setComposite(this.translucent);
		g.setColor(Color.YELLOW);
		g.fillRect( 1 , y + 1 + 12  + offsetY , 50 , 50);
		g.setComposite(this.opaque);
	}
	if( seat.typing )
	{
		ImageIcon iiw = (ImageIcon) frame.iconCache.get("input.gif");
		g.drawImage( iiw.getImage() ,  35 , y + 1 + 12  + offsetY, null);
	}

	//名前と状態
	String title = seat.name;
	Color outlineColor = Color.BLUE;
	Color textColor = Color.WHITE;
	// Outline colour is green for the gm flag and red for the own seat when online, blue
	// otherwise, and grey with a suffix when offline.
	if( seat.online )
	{
		if(seat.gm) outlineColor = Color.GREEN;
		else if( seat.own ) outlineColor = Color.RED;
	}
	else
	{
		title += "(オフライン)";
		outlineColor = Color.GRAY;
	}
	// Role 1 replaces the whole title, so its offline suffix is not shown.
	if( seat.role == 1 )
	{
		title = "GM(" + seat.name + ")";
	}
	ChatUtil.drawOutlinedText( g,	title , 1 , y +   12  + offsetY ,textColor , outlineColor , false , -1 , -1 , -1 , -1 );

	//カード表示
	int totalScore = 0;

	// Spacing comes from the full list size, including cards skipped below, while z counts only
	// drawn cards, so drawn cards pack left without gaps.
	int spc = spacingFor( seat.tableCards.size() );
	int z = -1;
	for( int qq = 0 ; qq < seat.tableCards.size() ; ++qq  )
	{
		Card card = (Card) seat.tableCards.elementAt(qq);
		if( card == null )
		{
			continue;
		}

		Card2 card2 = (Card2) MainFrame.cards.get( card.cardId );
		if( card2 == null )
		{
			continue;
		}

		// State 0 cards are not drawn and take no slot; cardInSeat skips the same cards when
		// counting.
		if( card.state == 0 )
		{
			continue;
		}

		int xOfs = 52;
		++z;
		// Fixed-point step: with spacing 280000 the third drawn card (z = 2) lands at 52 + 56 =
		// 108.
		xOfs += (spc * z) / 10000;

		String iconKey = card2.imageNames[1];

		// Tapped cards show the shared tap image and add nothing to the score; only open cards
		// count.
		if( card.state == 2 )
		{
			iconKey = "c_tap.gif";
		}
		else
		{
			try
			{
				totalScore += card2.stats[1];
			}
			catch( Exception ex )
			{
			}
		}

		icon = (ImageIcon)frame.iconCache.get(iconKey);
		image = null;
		if( icon != null )
		{
			image = icon.getImage();
		}
		if( image == null )
		{
			g.setColor( Color.RED );
			g.drawRect( xOfs , y + 24 + offsetY , 23 , 40 );
		}
		else
		{
			g.drawImage( image , xOfs , y + 24 + offsetY , null );
		}
		if( card.marked )
		{
			g.setComposite(this.translucent);
			g.setColor(Color.YELLOW);
			g.fillRect( xOfs , y + 24  + offsetY, 23 , 40);
			g.setComposite(this.opaque);
		}
		if(card  == frame.buttonPanel.hoverCard)
		{
			g.setColor(Color.GREEN);
			g.drawRect( xOfs , y + 24  + offsetY , 23 , 40 );
		}
	}

	//手札枚数

	if( seat.role == 0 )
	{
		int hc = seat.handCards.size();
		String hcs = "手札数：" + hc ;
		// More than five hand cards switch the text to orange on red.
		if( hc > 5 )
		{
			ChatUtil.drawOutlinedText( g,hcs , 52 , y+ 24  + offsetY , Color.ORANGE , Color.RED , false , -1 , -1 , -1 , -1 );
		}
		else
		{
			ChatUtil.drawOutlinedText( g,hcs , 52 , y+ 24  + offsetY , Color.WHITE , Color.GRAY , false , -1 , -1 , -1 , -1 );
		}
	}

	if( seat.role != 0 )
	{
		return 0;
	}
	else
	{
		return totalScore;
	}
}


/**
 * Hands the stage card list to ChatUtil2.clearMarks.
 */
private void resetBoard()
{
	ChatUtil2.clearMarks( frame.stageCards );
}

/**
 * Hands each non-null seat's drawnCards to ChatUtil2.clearMarks, skipping role-2 seats.
 */
private void resetSeats()
{
	Enumeration seatList = frame.seats.elements();
	while( seatList.hasMoreElements() )
	{
		Room seat = (Room)seatList.nextElement();
		if( seat == null )
		{
			continue;
		}
		if( seat.role == 2 )
		{
			continue;
		}

		ChatUtil2.clearMarks( seat.drawnCards );

	}

}

void clearSelection()
{
	selectedSeat = null;
}

/**
 * Takes a y already 30 less than the screen y. Scanning from the last card down picks the card
 * drawn on top where cards overlap. Example: screen y 60 becomes 46; with five or more cards, card
 * 4 (40 to 79) wins over card 3.
 */
private Card cardAt( int x , int y )
{
	x -= layout[0];
	y -= layout[1];

	int n = frame.stageCards.size();
	for( int i = n-1 ; i >= 0 ; i-- )
	{
		//左右
		int z = layout[4] * i;
		// The x test does not depend on i, so a point outside the 23 px column misses every card.
		if( x < 0 )
		{
			continue;
		}
		if( x >= 23 )
		{
			continue;
		}

		//上下
		if( y < z )
		{
			continue;
		}
		if( y >= z + 40 )
		{
			continue;
		}
		return (Card)frame.stageCards.elementAt(i);
	}
	return null;
}

/**
 * Maps an x in a seat row to the drawn card under it; y is not checked. The first loop finds the
 * highest slot whose 23 px span covers x in drawSeat's fixed point, so the top card wins; the
 * second counts only drawn cards to return the k-th. Example: spacing 280000 and screen x 100 give
 * 480000, inside slot 1 (280000 to 509999). A slot past the drawn cards gives null.
 */
private Card cardInSeat( Room seat , int x )
{
	x -= 52;
	if( seat == null )
	{
		return null;
	}

	int spc = spacingFor( seat.tableCards.size() );

	//どのカードか？
	int k = -1;
	for( int i = seat.tableCards.size() -1; i >= 0 ; i-- )
	{
		int xc = spc * i;
		if( x * 10000 < xc )
		{
			continue;
		}
		if( x * 10000  >= xc + 230000 )
		{
			continue;
		}
		k = i;
		break;
	}
	if( k == -1 )
	{
		return null;
	}


	//k 番目のカードを返す
	int n = 0;
	for( int qq = 0 ; qq < seat.tableCards.size() ; ++qq  )
	{
		Card card = (Card)seat.tableCards.elementAt(qq);
		if( card == null )
		{
			continue;
		}

		Card2 card2 = (Card2) MainFrame.cards.get( card.cardId );
		if( card2 == null )
		{
			continue;
		}
		if( card.state == 0 )
		{
			continue;
		}
		if( n == k )
		{
			return card;
		}
		n++;
	}

	return null;
}

/**
 * Returns -1 for the card row or for points outside the seat rows. Returns -2 when there are no
 * hand keys or no row matches, and otherwise the row index. Rows are 64 px tall, as drawSeat
 * draws them.
 */
private int seatAt( int x , int y )
{
	// The card row box has inclusive edges: x 305 to 405 and y -16 to 784 all give -1.
	if( x >= layout[0] )
	{
		if( x <= layout[0] + layout[2] )
		{
			if( y >= layout[1] )
			{
				if( y <= layout[1] + layout[3] )
				{
					return -1;
				}
			}
		}
	}
	if( seatKeys == null )
	{
		return -2;
	}
	int n = seatKeys.size();
	// y is already shifted by 30, so row i covers screen y 64*i+30 to 64*i+93, where drawSeat
	// draws it.
	if( y < 0 )
	{
		return -1;
	}
	if( y > n * 64 )
	{
		return -1;
	}
	for( int i = 0 ; i < n ; i++ )
	{
		if( y >= (i * 64) )
		{
			if( y < (64*(i+1)) )
			{
				return i;
			}
		}
	}
	return -2;
}

//カード間隔（10000倍の値）
private static int spacingFor( int size )
{
	if( size <= 8 )
	{
		return 2800000/10;
	}
	else
	{
		return 2240000/size;
	}
}

// マウスカーソルが移動したとき
public final void mouseMoved(MouseEvent e)
{
	// 各プレイヤーの座席上・登録カード
	int x = e.getX();
	int y = e.getY();


	// With no seats there is nothing to hover.
	if(frame.seats.size() < 1 )
	{
		return;
	}

	// Removes the 30 px offset paint passes to drawSeat, putting y in the coordinates seatAt and
	// cardAt expect.
	y -= 30;

	int seatNo = seatAt(x,y);

	if( seatNo >= 0 )
	{
		// seatKeys is non-null here, because seatAt only returns 0 or more after checking it.
		String seatKey = (String) seatKeys.elementAt( seatNo );
		Room seat = (Room) frame.seats.get( seatKey );
		Card crd = cardInSeat( seat , x );
		// The detail panel and the repaint change only when the hovered card changes.
		if( crd != frame.buttonPanel.hoverCard )
		{
			frame.buttonPanel.hoverCard = crd;

			CardDetailPanel cdp = (CardDetailPanel)frame.widgets.get("cdp_roll");
			if( crd != null )
			{
				cdp.showCard( (Card2)MainFrame.cards.get( crd.cardId ) );
			}
			else
			{
				cdp.showCard( null );
			}
			repaint();
		}
		return;
	}

	// Outside seat rows, including -2, the stage stack is tested; a miss clears hover and the
	// detail panel, and the panel repaints either way.
	Card card = cardAt( x , y );

	CardDetailPanel cdp = (CardDetailPanel)frame.widgets.get("cdp_roll");
	if( card != null )
	{
		if( frame.buttonPanel.hoverCard != card )
		{
			frame.buttonPanel.hoverCard = card;
			cdp.showCard( (Card2)MainFrame.cards.get( card.cardId ) );
		}
	}
	else
	{
		frame.buttonPanel.hoverCard = null;
		cdp.showCard( null );
	}
	repaint();
}

public final void mouseDragged(MouseEvent e)
{


}

// マウスが押されたとき
public final void mousePressed(MouseEvent e)
{
}

// マウスが離された
public final void mouseReleased(MouseEvent e)
{
	Card card;

	// 各プレイヤーの座席上・登録カード
	int x = e.getX();
	int y = e.getY();
	// The buttons are tested against the size paint draws them from.
	Dimension sz = getSize();


	//ＧＭボタン
	int buttonX = sz.width - 96;
	int buttonY = sz.height - 32;
	if( frame.mySeat != null  &&  frame.mySeat.role == 1 )
	{
		if( x >= buttonX  && x <= buttonX + 30 )
		{
			if( y >= buttonY  && y <= buttonY + 30 )
			{
				ActionEvent ae = new ActionEvent( this , 0 , "st_shuffle" );
				frame.actionPerformed(ae);
				return;
			}
		}
		buttonX += 32;
		if( x >= buttonX  && x <= buttonX + 30 )
		{
			if( y >= buttonY  && y <= buttonY + 30 )
			{
				if( frame.phase == 1   ||  frame.phase == 2 )
				{
					frame.sendCommand( "/st_unfix" );
				}
				else
				{
					frame.sendCommand( "/st_fix" );
				}
				return;
			}
		}
		buttonX += 32;
		if( x >= buttonX  && x <= buttonX + 30 )
		{
			if( y >= buttonY  && y <= buttonY + 30 )
			{
				// Delete acts only in phase 1, the one phase in which paint leaves it undimmed.
				if( frame.phase == 1 )
				{
					ActionEvent ae = new ActionEvent( this , 0 , "st_clean" );
					frame.actionPerformed(ae);
				}
				return;
			}
		}
	}

	// From here coordinates match seatAt and cardAt, as in mouseMoved.
	y -= 30;

	int seatNo = seatAt( x , y );

	//カードを選択
	if( seatNo >= 0 )
	{
		String seatKey = (String) seatKeys.elementAt( seatNo );
		Room seat = (Room) frame.seats.get( seatKey );
		card = cardInSeat( seat , x );
		if( card == null )
		{
			// A miss left of x 50 falls on the 50 px icon and selects the seat; elsewhere in the
			// row it clears seat marks and selection and enables only button 5.
			if( x < 50 )
			{
				selectedSeat = seat;
				repaint();
			}
			else
			{
				resetSeats();
				frame.buttonPanel.setButtonsEnabled( new int[]{5} );
				clearSelection();
				repaint();
				frame.cardView.repaint();
			}
		}
		else
		{
			// Role 2, like a client with no own seat, cannot mark. Cards on other seats are toggled
			// only by a non-0 role in phase 1; any other click there clears board marks and stops.
			if( frame.mySeat != null  &&  frame.mySeat.role != 2 )
			{
				if( seat != frame.mySeat )
				{
					if( frame.mySeat.role != 0  &&  frame.phase == 1 )
					{
						//マーク
						card.marked = !card.marked;
					}
					else
					{
						resetBoard();
						return;
					}
				}
				else
				{
					card.marked = !card.marked;
				}
				// The button set depends on whether any seat still holds a marked card after the
				// toggle; role 1 gets the same set without 6.
				if( ChatUtil2.anyMarked( frame.seats ) )
				{
					if( frame.mySeat.role == 1 )
					{
						frame.buttonPanel.setButtonsEnabled( new int[]{ 0, 2, 1, 3, 5, 4 } );
					}
					else
					{
						frame.buttonPanel.setButtonsEnabled( new int[]{ 0, 2, 1, 3, 5, 4, 6 } );
					}
				}
				else
				{
					frame.buttonPanel.setButtonsEnabled( new int[]{5} );
				}
				repaint();
				frame.cardView.repaint();
			}
		}

		// Stage marks are cleared after every click in a seat row, even when nothing was toggled.
		resetBoard();
		return;
	}


	// Card row or outside the rows: a GM toggles stage marks only in phase 1, while others,
	// including a client with no seat, toggle in any phase. A hit clears seat marks; a miss clears
	// both.
	if( seatNo == -1 )
	{
		clearSelection();

		if( frame.mySeat != null  &&  frame.mySeat.role == 1 )
		{
			if( frame.phase == 1 )
			{
				card = cardAt( x , y );
				if( card != null )
				{
					card.marked = !card.marked;

					frame.buttonPanel.setButtonsEnabled( new int[]{3} );
					resetSeats();
				}
				else
				{
					frame.buttonPanel.setButtonsEnabled( new int[]{5} );
					resetSeats();
					resetBoard();
				}

			}
			else
			{
				frame.buttonPanel.setButtonsEnabled( new int[]{5} );
				resetSeats();
				resetBoard();
			}
		}
		else
		{
			card = cardAt( x , y );
			if( card != null )
			{
				//マーク
				card.marked = !card.marked;
				frame.buttonPanel.setButtonsEnabled( new int[]{1} );
				resetSeats();
			}
			else
			{
				frame.buttonPanel.setButtonsEnabled( new int[]{5} );
				resetSeats();
				resetBoard();
			}
		}
		frame.cardView.repaint();
	}
	else
	{
		resetSeats();
		resetBoard();
		clearSelection();
		frame.buttonPanel.setButtonsEnabled( new int[]{5} );
		frame.cardView.repaint();
		repaint();
	}

	repaint();
}

// クリックされたとき
public final void mouseClicked(MouseEvent e)
{
}

// ポインタが領域に入ったとき
public final void mouseEntered(MouseEvent e)
{
}

// ポインタが領域から出たとき
public final void mouseExited(MouseEvent e)
{
}
}
