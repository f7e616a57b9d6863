package jp.galvino.card;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for the chat and card protocol. The tables are filled once in the static block
 * below.
 */
public final class ChatUtil2 {
	static boolean ready = false;
	static Hashtable errorMessages;
	private static Hashtable escapeMap;
	static Hashtable setNames;
	static final String[] ids = new String[] { "1", "2", "3", "4" };
	static final boolean[] flags = new boolean[] { true, true, true, false };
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

		// Keys are regular expressions, so the backslash, "|", "?" and "*" keys are escaped. No
		// value contains any key, so the unordered Hashtable walk gives the same result every
		// time.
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
		// The Java literal "\\\\" is the regex \\, which matches one backslash.
		ChatUtil2.escapeMap.put("\\\\", "￥");
		ChatUtil2.escapeMap.put("\\|", "｜");
		ChatUtil2.escapeMap.put("\\?", "？");
		ChatUtil2.escapeMap.put("\\*", "＊");
		ChatUtil2.escapeMap.put("/", "／");

		ChatUtil2.rng = new Random();
		ChatUtil2.rng.setSeed(System.currentTimeMillis());
	}

	/**
	 * Replaces each ASCII separator with its full-width form, for example "a#b,c" becomes "a＃b，c".
	 * This keeps user text from splitting fields joined with "#", "," or "|". A tab becomes two
	 * full-width spaces. A null str throws.
	 */
	static String escape(String str) {
		String key;
		String value;
		Pattern patter;
		Matcher matcher;
		for (final Enumeration e = ChatUtil2.escapeMap.keys(); e
				.hasMoreElements();) {
			key = (String) e.nextElement();
			value = (String) ChatUtil2.escapeMap.get(key);
			patter = Pattern.compile(key);
			matcher = patter.matcher(str);
			str = matcher.replaceAll(value);
		}
		return str;
	}

	/**
	 * Needs at least one character, so "" returns false.
	 */
	static boolean isAlphanumeric(final String str) {
		return str.matches("[0-9a-zA-Z]+");
	}

	/**
	 * repl is a Matcher replacement string, so "$" and "\" in it are treated specially.
	 */
	static String replaceRegex(final String target, final String regex,
			final String repl) {
		String string = null;
		final Pattern patter = Pattern.compile(regex);
		final Matcher matcher = patter.matcher(target);
		string = matcher.replaceAll(repl);
		return string;
	}

	// 各項目を # 区切りで連結する（先頭の引数は末尾に置く）
	static String joinFields(final String com, final String text,
			final String addr, final String name, final String url) {
		String str;
		str = text + "#" + addr + "#" + name + "#" + url + "#" + com;
		return str;
	}

	/**
	 * StringTokenizer skips empty fields. "a,,b" gives {"a","b"}, and "" gives an empty array.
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

	/**
	 * The result is "time<TAB>server<TAB>type<TAB>text".
	 */
	static String formatLogLine(final String text, final String type) {
		final String timeStr = ChatUtil.formatTime(System.currentTimeMillis(),
				false);
		final String str = timeStr + "\t" + "server" + "\t" + type + "\t"
				+ text;
		return str;
	}

	/**
	 * An empty Vector gives "empty". Otherwise the card ids are joined with "|", as in "c1|c2".
	 * parseMembers reads this format back. Every element must be a Card.
	 */
	static String joinNames(final Vector members) {
		String str = "";
		if (members.isEmpty()) {
			str = "empty";
		} else {
			for (int i = 0; i < members.size(); i++) {
				final Card card = (Card) members.elementAt(i);
				str += card.cardId;
				if (i != members.size() - 1) {
					str += "|";
				}
			}
		}
		return str;
	}

	/**
	 * Produces "/cd_stat,remote,main,side,extra,flag", or starts at main when hasRemoteName is
	 * false. flag is "1" when dirty. A Room built with mode 2 has null vectors and cannot be
	 * passed here.
	 */
	static String buildStatLine(final Room2 room, final boolean hasRemoteName) {
		String str = "";

		if (hasRemoteName) {
			str += "/cd_stat," + room.remoteName + ",";
		}

		str += ChatUtil2.joinNames(room.mainCards) + ",";
		str += ChatUtil2.joinNames(room.sideCards) + ",";
		str += ChatUtil2.joinNames(room.extraCards) + ",";
		if (room.dirty == false) {
			str += "0";
		} else {
			str += "1";
		}
		return str;
	}

	/**
	 * Walks backwards so removals do not shift indices that are still to be visited. Inserting at
	 * 0 keeps the original order: [A*,B,C*] gives A,C. The same Card objects are added to both
	 * threads, so they share one marked flag.
	 */
	static void moveMarked(final Vector markVec, final Vector thread1,
			final Vector thread2) {
		// 分に入っているカードを全て本スレ、サブスレに移し変える
		final Vector temp = new Vector();
		// 移動するカードを後ろからすべて取得
		for (int i = markVec.size() - 1; i >= 0; i--) {
			final Card cardc = (Card) markVec.elementAt(i);
			if (cardc.marked == true) {
				cardc.marked = false;
				markVec.removeElementAt(i);
				temp.insertElementAt(cardc, 0); // 最後に頭のカードからとりだして入れているので、配列の先頭に入れる
			}
		}
		// 移動する
		for (int i = 0; i < temp.size(); i++) {
			thread1.addElement(temp.elementAt(i));
			thread2.addElement(temp.elementAt(i));
		}
		// 移動した
		ChatUtil2.clearMarks(thread1);
		temp.removeAllElements();
	}

	static void clearMarks(final Vector threadC) {
		for (int i = 0; i < threadC.size(); i++) {
			final Card cardx = (Card) threadC.elementAt(i);
			cardx.marked = false;
		}
	}

	/**
	 * Succeeds only if every id matches a different card. A card that already matched is marked
	 * and skipped, so {"x","x"} needs two cards with id x. Empty params returns true. Marks are
	 * cleared on both outcomes.
	 */
	static boolean matchAndMark(final String[] params, final Vector threadC) {
		// 本スレッドにマークとして入れる
		ChatUtil2.clearMarks(threadC);

		for (int i = 0; i < params.length; i++) {
			boolean match = false;

			for (int j = 0; j < threadC.size(); j++) {
				final Card cardc = (Card) threadC.elementAt(j);
				if (cardc.marked == false) {
					if (cardc.cardId.equals(params[i])) {
						match = true;
						cardc.marked = true;
						break;
					}
				}
			}

			if (match == false) {
				ChatUtil2.clearMarks(threadC);

				return false;
			}
		}

		// つけたのでとる
		ChatUtil2.clearMarks(threadC);

		return true;
	}

	// 拾ってきた文字列からカードをプールする
	static void parseMembers(final Vector poolSpace, final String addrString) {
		poolSpace.removeAllElements();
		if (addrString.equals("empty")) {
			// 空だった
		} else {
			final String[] members = ChatUtil.splitTokens(addrString, "|");
			for (int i = 0; i < members.length; i++) {
				final Card cardi = new Card(members[i]);
				poolSpace.addElement(cardi);
			}
		}
	}

	static boolean anyMarked(final Hashtable rooms) {
		for (final Enumeration e = rooms.elements(); e.hasMoreElements();) {
			final Room room = (Room) e.nextElement();
			if (ChatUtil2.hasMarked(room)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rooms with mode 2 have no changedCards vector, so they must return before the loop.
	 */
	static boolean hasMarked(final Room room) {
		if (room == null) {
			return false;
		}
		if (room.mode == 2) {
			return false;
		}
		for (int i = 0; i < room.changedCards.size(); i++) {
			final Card cardi = (Card) room.changedCards.elementAt(i);
			if (cardi.marked) {
				return true;
			}
		}
		return false;
	}

	/**
	 * nextDouble is in [0,1), so each step adds one digit from 0 to 9. Leading zeros are kept, as
	 * in "0472". Length 0 gives "".
	 */
	static String randomDigits(final int length) {
		String key = "";
		for (int i = 0; i < length; i++) {
			key = key + (int) (ChatUtil2.rng.nextDouble() * 10) + "";
		}
		return key;
	}
}
