/*
 * Shared static helpers for the card chat code: lookup tables built once in the static
 * initializer, text escaping and splitting, and conversion between Vectors of Card and "|"-joined
 * id strings. Marks on cards tie several methods together: matchAndMark checks ids against cards'
 * marked flags, moveMarked transfers the marked cards, and hasMarked and anyMarked look for
 * leftover marks. Each of these methods therefore leaves or expects marks in a known state.
 * joinCardIds and parseCardIds are inverses, and buildStatLine joins three such lists into one
 * comma-separated line.
 */
package jp.galvino.card;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatUtil2 {
	static boolean forceProxyToLocalHost = false;
	static Hashtable errorMessages;
	/**
	 * Maps regex patterns to full-width replacements; only escape reads it.
	 */
	private static Hashtable escapeMap;
	static Hashtable setNames;
	/**
	 * Parallel to setsOnByDefault: index i of one pairs with index i of the other, so "4" is the
	 * only id that is off by default. Both arrays must keep the same length.
	 */
	static final String[] setIds = new String[] { "1", "2", "3", "4" };
	static final boolean[] setsOnByDefault = new boolean[] { true, true, true, false };
	/**
	 * Seeded from the clock when the class loads; only randomDigits uses it.
	 */
	private static Random rng;

	static {
		setNames = new Hashtable();
		setNames.put("1", "[1]基本セット");
		setNames.put("2", "[2]人狼vs吸血鬼");
		setNames.put("3", "[3]メガリスクライシス");
		setNames.put("4", "[4]エンドレスデイズ");
		setNames.put("5", "[5]サプリ5");
		setNames.put("6", "[6]サプリメント5");
		setNames.put("7", "[7]サプリメント6");

		errorMessages = new Hashtable();
		ChatUtil2.errorMessages
				.put(
						"497",
						"既に募集人数に達しているためログインできませんでした。\n観戦するか、別のセッションに参加してください。");
		ChatUtil2.errorMessages.put("496", "ログイン失敗:パスワードが受け付けられませんでした");
		ChatUtil2.errorMessages.put("499", "ログイン失敗:LF");
		ChatUtil2.errorMessages.put("498", "ログイン失敗:NE");
		ChatUtil2.errorMessages
				.put("495", "ログイン失敗:前回接続した部屋に接続できませんでした");
		ChatUtil2.errorMessages.put("400", "無効なメッセージです");
		ChatUtil2.errorMessages.put("401", "無効なコマンドです");
		ChatUtil2.errorMessages.put("500", "ルールセットが無効です");
		ChatUtil2.errorMessages.put("501", "カード操作は禁止されています");
		ChatUtil2.errorMessages.put("502", "山札にカードが残っていません");
		ChatUtil2.errorMessages.put("510", "操作が受け付けられませんでした");
		ChatUtil2.errorMessages.put("520", "操作を元に戻すことができませんでした");
		ChatUtil2.errorMessages.put("521", "場の操作を元に戻すことができませんでした");
		ChatUtil2.errorMessages.put("599", "カードデータの同期が取れませんでした");
		ChatUtil2.errorMessages.put("1001", "LB:無効なメッセージです");
		ChatUtil2.errorMessages.put("1002", "LB:無効なクライアントです");
		ChatUtil2.errorMessages.put("1003", "LB:無効な接続です");
		ChatUtil2.errorMessages.put("1004", "LB:無効なコマンドです");
		ChatUtil2.errorMessages.put("1005", "LB:実行権限がありません");
		ChatUtil2.errorMessages.put("1201", "LB:ポートが不正です");
		ChatUtil2.errorMessages
				.put(
						"1202",
						"LB:既にIPアドレスおよびポートが同一のセッションがあります。ポート番号を変更して下さい。");
		ChatUtil2.errorMessages.put("1203", "LB:");
		ChatUtil2.errorMessages
				.put("1204", "LB:サーバエラー(1204)　しばらく時間をおいて再度接続して下さい");

		ChatUtil2.errorMessages.put("2000", "<クライシス場に提出>");
		ChatUtil2.errorMessages.put("2001", "<クライシス場から取得>");

		ChatUtil2.escapeMap = new Hashtable();
		ChatUtil2.escapeMap.put("<", "＜");
		ChatUtil2.escapeMap.put(">", "＞");
		ChatUtil2.escapeMap.put("\"", "”");
		ChatUtil2.escapeMap.put(":", "：");
		ChatUtil2.escapeMap.put(";", "；");
		ChatUtil2.escapeMap.put(",", "，");
		ChatUtil2.escapeMap.put("#", "＃");
		ChatUtil2.escapeMap.put("@", "＠");
		ChatUtil2.escapeMap.put("\t", "　　"); // 2つ
		ChatUtil2.escapeMap.put("\\\\", "￥");
		ChatUtil2.escapeMap.put("\\|", "｜");
		ChatUtil2.escapeMap.put("\\?", "？");
		ChatUtil2.escapeMap.put("\\*", "＊");
		ChatUtil2.escapeMap.put("/", "／");

		ChatUtil2.rng = new Random();
		ChatUtil2.rng.setSeed(System.currentTimeMillis());
	}

	/**
	 * Applies each pattern in turn across the whole string, e.g. "a<b:c" becomes "a＜b：c", and a
	 * tab becomes two full-width spaces. Hashtable enumeration order is unspecified, but no
	 * replacement value contains a character that another key matches, so the result does not
	 * depend on that order. Each pattern is recompiled on every call.
	 */
	static String escape(String str) {
		String key;
		String value;
		Pattern pattern;
		Matcher matcher;
		for (final Enumeration e = ChatUtil2.escapeMap.keys(); e
				.hasMoreElements();) {
			key = (String) e.nextElement();
			value = (String) ChatUtil2.escapeMap.get(key);
			pattern = Pattern.compile(key);
			matcher = pattern.matcher(str);
			str = matcher.replaceAll(value);
		}
		return str;
	}

	/**
	 * The "+" makes the empty string return false, and only ASCII letters and digits pass, so
	 * full-width digits fail.
	 */
	static boolean isAlphanumeric(final String str) {
		return str.matches("[0-9a-zA-Z]+");
	}

	/**
	 * repl goes through Matcher.replaceAll, so a "$1" or a backslash in it is read as a group
	 * reference or an escape rather than as literal text.
	 */
	static String replaceRegex(final String target, final String regex,
			final String repl) {
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(target);
		return matcher.replaceAll(repl);
	}

	// 各項目を # 区切りで連結する（先頭の引数は末尾に置く）
	static String joinFields(final String body, final String roomId,
			final String from, final String to, final String kind) {
		// For example, ("hi", "r1", "a", "b", "gen") gives "r1#a#b#gen#hi".
		return roomId + "#" + from + "#" + to + "#" + kind + "#" + body;
	}

	/**
	 * StringTokenizer drops empty tokens, so "a,,b" gives {"a","b"}, and "" or "," gives an empty
	 * array. The array is sized from countTokens before any token is read.
	 */
	static String[] splitCsv(final String csv) {
		final StringTokenizer st = new StringTokenizer(csv, ",");
		final String[] r = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			r[i] = st.nextToken();
			i++;
		}
		return r;
	}

	static String formatLogLine(final String text, final String type) {
		final String timeStr = ChatUtil.formatTime(System.currentTimeMillis(),
				false);
		// Fields are tab-separated: time, the fixed word "server", type, then text;
		// ClientSession.sendError, for example, passes type "err".
		return timeStr + "\t" + "server" + "\t" + type + "\t" + text;
	}

	/**
	 * An empty Vector gives "empty". Otherwise the card ids are joined with "|", as in "c1|c2".
	 * parseCardIds reads this format back. Every element must be a Card.
	 */
	static String joinCardIds(final Vector cards) {
		String str = "";
		if (cards.isEmpty()) {
			str = "empty";
		} else {
			for (int i = 0; i < cards.size(); i++) {
				final Card card = (Card) cards.elementAt(i);
				str += card.cardId;
				if (i != cards.size() - 1) {
					str += "|";
				}
			}
		}
		return str;
	}

	/**
	 * Produces "/cd_stat,id,hand,opened,tapped,flag", or starts at hand when withId is
	 * false. flag is "1" when online. A Room built with role 2 has null vectors and cannot be
	 * passed here.
	 */
	static String buildStatLine(final Room2 seat, final boolean withId) {
		String str = "";

		if (withId) {
			str += "/cd_stat," + seat.id + ",";
		}

		str += ChatUtil2.joinCardIds(seat.handCards) + ",";
		str += ChatUtil2.joinCardIds(seat.openedCards) + ",";
		str += ChatUtil2.joinCardIds(seat.tappedCards) + ",";
		if (seat.online == false) {
			str += "0";
		} else {
			str += "1";
		}
		return str;
	}

	/**
	 * Walks backwards so removals do not shift indices that are still to be visited. Inserting at
	 * 0 keeps the original order: [A*,B,C*] gives A,C. The same Card objects are added to both
	 * Vectors, so they share one marked flag.
	 */
	static void moveMarked(final Vector from, final Vector to,
			final Vector moved) {
		// 印の付いたカードを全てtoとmovedに移し変える
		final Vector temp = new Vector();
		// 移動するカードを後ろからすべて取得
		for (int i = from.size() - 1; i >= 0; i--) {
			final Card card = (Card) from.elementAt(i);
			if (card.marked == true) {
				card.marked = false;
				from.removeElementAt(i);
				temp.insertElementAt(card, 0); // 最後に頭のカードからとりだして入れているので、配列の先頭に入れる
			}
		}
		// 移動する
		for (int i = 0; i < temp.size(); i++) {
			to.addElement(temp.elementAt(i));
			moved.addElement(temp.elementAt(i));
		}
		// 移動した
		ChatUtil2.clearMarks(to);
		temp.removeAllElements();
	}

	static void clearMarks(final Vector cards) {
		for (int i = 0; i < cards.size(); i++) {
			final Card card = (Card) cards.elementAt(i);
			card.marked = false;
		}
	}

	/**
	 * Succeeds only if every id matches a different card. A card that already matched is marked
	 * and skipped, so {"x","x"} needs two cards with id x. Empty cardIds returns true. Marks are
	 * cleared on both outcomes.
	 */
	static boolean matchAndMark(final String[] cardIds, final Vector cards) {
		// 一致したカードに印を付けていく
		ChatUtil2.clearMarks(cards);

		for (int i = 0; i < cardIds.length; i++) {
			boolean match = false;

			for (int j = 0; j < cards.size(); j++) {
				final Card card = (Card) cards.elementAt(j);
				if (card.marked == false) {
					if (card.cardId.equals(cardIds[i])) {
						match = true;
						card.marked = true;
						break;
					}
				}
			}

			if (match == false) {
				ChatUtil2.clearMarks(cards);

				return false;
			}
		}

		// つけたのでとる
		ChatUtil2.clearMarks(cards);

		return true;
	}

	// 拾ってきた文字列からカードをプールする
	static void parseCardIds(final Vector cards, final String joined) {
		// Clears the Vector first, so its previous cards are replaced rather than appended to.
		// Each id becomes a new Card, so earlier Card objects and their marks are not reused.
		cards.removeAllElements();
		if (joined.equals("empty")) {
			// 空だった
		} else {
			final String[] ids = ChatUtil.splitTokens(joined, "|");
			for (int i = 0; i < ids.length; i++) {
				final Card card = new Card(ids[i]);
				cards.addElement(card);
			}
		}
	}

	/**
	 * Every value must be a Room. An empty table returns false, and the first seat with a marked
	 * drawn card ends the search.
	 */
	static boolean anyMarked(final Hashtable seats) {
		for (final Enumeration e = seats.elements(); e.hasMoreElements();) {
			final Room seat = (Room) e.nextElement();
			if (ChatUtil2.hasMarked(seat)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rooms with role 2 have no drawnCards vector, so they must return before the loop.
	 */
	static boolean hasMarked(final Room seat) {
		// Only drawnCards is examined; marks on hand, opened, tapped or table cards do not count.
		if (seat == null) {
			return false;
		}
		if (seat.role == 2) {
			return false;
		}
		for (int i = 0; i < seat.drawnCards.size(); i++) {
			final Card card = (Card) seat.drawnCards.elementAt(i);
			if (card.marked) {
				return true;
			}
		}
		return false;
	}

	static String randomDigits(final int length) {
		String key = "";
		for (int i = 0; i < length; i++) {
			// nextDouble is in [0,1), so each step gives a digit from 0 to 9; for example, 0.73
			// becomes 7. A length of 0 or less returns "". The result may start with 0, so it has
			// to be kept as text, not as a number.
			key = key + (int) (ChatUtil2.rng.nextDouble() * 10);
		}
		return key;
	}
}
