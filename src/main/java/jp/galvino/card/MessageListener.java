/*
 * Callbacks a Connection makes: one per received line, one when closed.
 */
package jp.galvino.card;

public interface MessageListener {
	void onLine( String line, Connection conn );

	void onClosed( Connection conn, int error );
}
