/*
 * Static helpers for a chat client: reading a whole stream into bytes and then into unscrambled
 * text or an image, formatting timestamps, splitting and cleaning strings, drawing outlined text,
 * and parsing a list of text lines into nested Hashtables of key=value pairs and <name>...</name>
 * sections. readAll feeds both resource readers. The section parser works in layers:
 * parseSectionBlocks cuts sections out, classifyFormat decides whether a block holds only pairs or
 * also sections, parseKeyValues turns pairs into a table, and parseSections merges these and
 * recurses into nested sections. Failures are reported through log, which prints only while the
 * "Lib" flag set at class load is present.
 */
package jp.galvino.card;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * チャット用のユーティリティークラスです。
 */
public final class ChatUtil
{

	private static Hashtable sectionCache = new Hashtable();

	/**
	 * Holds the "Lib" key that log() requires before it prints anything; without that key every
	 * log line is silenced.
	 */
	private static Hashtable libFlags = new Hashtable();
	// ログ種別ごとの出力可否（添字はlogPrefixesと対応）
	private static boolean[] logEnabled = {true, true, true, true, true, true, true};

	/**
	 * Runs once when the class loads, so the flag is in place before any method can call log().
	 */
	static
	{
		libFlags.clear();
		libFlags.put("Lib", "1");
		sectionCache.clear();
	}

	/** ログ種別ごとのプレフィックスです */
	private static String logPrefixes[] =
		{ "[> ", "<warning> ", "<error> ", "* ", "FATAL: ", ": ", ">>> " };

	/**
	 * Returns all remaining bytes of the stream, reading up to 100000 bytes per call until read()
	 * reports end of stream; returns null for a null stream or when a read fails.
	 */
	private static byte[] readAll(InputStream in, boolean closeOnEnd)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte container[] = new byte[100000];

		if (in == null)
		{
			return null;
		}

		boolean failed = false;
		try
		{
			int read;
			while ((read = in.read(container)) != -1)
			{
				out.write(container, 0, read);
			}
		}
		catch (IOException ex)
		{
			failed = true;
		}

		// Closing happens after the loop whether or not it failed, so the caller never closes the
		// stream itself; errors from either close are swallowed and do not change the result.
		try
		{
			in.close();
		}
		catch (IOException | NullPointerException ex)
		{
		}
		try
		{
			out.close();
		}
		catch (IOException ex)
		{
		}

		// Bytes cut short by a read error are not handed on as if complete.
		return failed ? null : out.toByteArray();
	}

	/**
	 * Turns the stream into text by undoing the byte reversal and XOR described below, decoding as
	 * UTF-8 and dropping carriage returns; returns null after logging for a null stream, an
	 * unreadable stream or any exception while decoding.
	 */
	static String readStringResource(
		InputStream in,
		boolean utf,
		boolean encrypted)
	{
		if (null == in)
		{
			log("getStringResource():null stream");
			return null;
		}
		else
		{

			byte b[] = null;
			String strBuf;

			try
			{
				// readAll has already closed the stream, so returning here leaves nothing open.
				if ((b = readAll(in, true)) == null)
				{
					log("getStringResource():cannot read resource");
					return null;
				}

				byte temp[] = b;
				int nLen = temp.length;
				byte bBuf[] = new byte[nLen];
				byte dst[] = new byte[nLen];
				for (int index = 0, nHalf = nLen / 2; index < nHalf; ++index)
				{
					dst[index << 1] = bBuf[index << 1];
					dst[(index << 1) + 1] =
						bBuf[((nHalf << 1) - ((index << 1) + 1))];
				}
				// 逆順に並べ替えてから0x3fでXORする
				for (int index = 0; index < nLen; ++index)
				{
					// Index i takes the byte at nLen-1-i, so bytes x,y,z become z,y,x.
					bBuf[index] = temp[nLen - index - 1];
				}
				for (int index = 0; index < nLen; ++index)
				{
					bBuf[index] ^= 0x3f;
				}

				// Decoding comes only after both passes, since a multi-byte UTF-8 character is
				// valid only once its bytes are back in order and unmasked.
				strBuf = new String(bBuf, "UTF8");
			}
			catch (Exception e)
			{
				log("getStringResource():exception Occured");
				e.printStackTrace();
				return null;
			}
			// With \r as the only delimiter, joining the tokens back together removes every
			// carriage return and keeps everything else, so "a\r\nb" becomes "a\nb".
			StringTokenizer st = new StringTokenizer(strBuf, "\r");
			StringBuffer sb = new StringBuffer();
			while (st.hasMoreTokens())
			{
				sb.append(st.nextToken());
			}
			return sb.toString();
		}
	}

	/**
	 * 独自ヘッダの画像を読み込みます。
	 * 「G2SNK」で始まるデータはGIF89aの、「J2SNK」で始まるデータはJPEG(JFIF)のヘッダに書き戻してから読み込みます。
	 * 
	 * @param in 画像データを示すStream。
	 * @param toolkit 画像の生成に使うToolkit。
	 * @return 読み込んだImage
	 */
	public static Image loadImage(InputStream in, Toolkit toolkit)
	{

		// The null-stream check comes first, then the read; data shorter than 10 bytes is rejected
		// so that the header rewrites, which write up to index 9, stay inside the array.
		byte buffer[];
		if (null == in)
		{
			log("LoadSNK():cannot get stream.");
			return null;
		}
		else if ((buffer = readAll(in, true)) == null || buffer.length < 10)
		{
			log("cannot get Image.");
			return null;
		}
		else if (
			buffer[0] == 0x47
				&& buffer[1] == 0x32
				&& buffer[2] == 0x53
				&& buffer[3] == 0x4e
				&& buffer[4] == 0x4b)
		{
			// Only five bytes were compared, but six are overwritten; the rewrite is done in place
			// on the array just read and the rest of the data is left as it is.
			buffer[0] = 71;
			buffer[1] = 73;
			buffer[2] = 70;
			buffer[3] = 56;
			buffer[4] = 57;
			buffer[5] = 97;
		}
		else if (
			buffer[0] == 0x4a
				&& buffer[1] == 0x32
				&& buffer[2] == 0x53
				&& buffer[3] == 0x4e
				&& buffer[4] == 0x4b)
		{
			// This header is longer, so ten bytes are replaced; bytes from index 10 on are
			// untouched.
			buffer[0] = (byte) 0xff;
			buffer[1] = (byte) 0xd8;
			buffer[2] = (byte) 0xff;
			buffer[3] = (byte) 0xe0;
			buffer[4] = 0x00;
			buffer[5] = 0x10;
			buffer[6] = 0x4a;
			buffer[7] = 0x46;
			buffer[8] = 0x49;
			buffer[9] = 0x46;
		}

		// Data matching neither signature is passed on unchanged, so ordinary image bytes load as
		// well.
		return toolkit.createImage(buffer);
	}

	/**
	 * 文字列が欠損または長さが無いか表します。
	 * 
	 * @param str 文字列。
	 * @return 上記に該当する場合はtrue。
	 */
	public static boolean isNullOrEmpty(String str)
	{
		// Only the empty string counts as empty; a string of spaces returns false.
		if (null == str || str.equals(""))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * エラーログを出力します。
	 * 
	 * @param str ログメッセージ。
	 */
	private static void log(String str)
	{
		// The type is fixed at 2, so every message gets the "<error> " prefix and depends on
		// logEnabled[2].
		int type = 2;

		// The length check guards the index into logEnabled; logPrefixes has the same seven
		// entries.
		if (type < logEnabled.length
			&& logEnabled[type]
			&& libFlags.containsKey("Lib"))
		{
			System.out.println(logPrefixes[type] + str);
		}
	}

	/**
	 * ミリ秒からタイムスタンプを構築します。
	 *  
	 * @param time ミリ秒。
	 * @return タイムスタンプ。
	 */
	public static String formatTime(long time){ return formatTime(time,true,false); }

	/**
	 * ミリ秒からタイムスタンプを構築します。
	 *  
	 * @param time ミリ秒。
	 * @param mDate 年月日を含むか。
	 * @return タイムスタンプ。
	 */
	public static String formatTime(long time, boolean mDate){ return formatTime(time,mDate,false); }
	
	/**
	 * ミリ秒からタイムスタンプを構築します。
	 *  
	 * @param time ミリ秒。
	 * @param mDate 年月日を含むか。
	 * @param isFileName ファイル名として使うか。
	 * @return タイムスタンプ。
	 */
	public static String formatTime(long time, boolean mDate, boolean isFileName)
	{
		// Calendar.getInstance uses the JVM's default time zone, so the same milliseconds can
		// format differently on machines set to different zones.
		Calendar cal;
		cal = Calendar.getInstance();
		cal.setTime(new Date(time));

		int year, month, date, hour, minute, second, mSecond;

		year = cal.get(Calendar.YEAR);
		// Calendar months count from 0, hence the +1.
		month = cal.get(Calendar.MONTH) + 1;
		date = cal.get(Calendar.DATE);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		mSecond = cal.get(Calendar.MILLISECOND);

		String sHour = Integer.toString(hour);
		String sMinute = Integer.toString(minute);
		String sSecond = Integer.toString(second);
		String sMsec = Integer.toString(mSecond);

		// Each loop prepends zeros up to the width: hour 9 becomes "09", 45 milliseconds becomes
		// "045".
		while (sHour.length() < 2)
		{
			sHour = "0" + sHour;
		}

		while (sMinute.length() < 2)
		{
			sMinute = "0" + sMinute;
		}

		while (sSecond.length() < 2)
		{
			sSecond = "0" + sSecond;
		}

		while (sMsec.length() < 3)
		{
			sMsec = "0" + sMsec;
		}

		// Example for month 3, day 5, 09:07:02.045: the display form is "<year>/3/5 09:07:02:045"
		// with month and day unpadded and milliseconds after a colon, while the file-name form is
		// "<year>0305_090702", padded and without milliseconds.
		if (mDate)
		{
			if(isFileName)
				return "" + year + (month < 10 ? "0" : "") + month + (date < 10 ? "0" : "") + date + "_" + sHour + "" + sMinute + "" + sSecond;
			else
				return "" + year + "/" + month + "/" + date + " " + sHour + ":" + sMinute + ":" + sSecond + ":" + sMsec;
		}
		else
		{
			// Without the date: "090702" for file names, "09:07:02" otherwise.
			if(isFileName)
				return "" + sHour + sMinute + sSecond;
			else
				return "" + sHour + ":" + sMinute + ":" + sSecond;
		}

	}

	/**
	 * 区切り文字で文字列を配列に分割します。
	 *  
	 * @param source 検索する文字列
	 * @param delim 区切り文字列
	 * @return 分解された文字列配列。
	 */
	public static String[] splitTokens(String source, String delim){ return splitTokens(source,delim,false); }

	/**
	 * 区切り文字で文字列を配列に分割します。
	 *  
	 * @param source 検索する文字列
	 * @param delim 区切り文字列
	 * @param interpretDoubleDelim 区切り文字が連続した場合に、間に全角空白の要素を挟むか。
	 * @return 分解された文字列配列。
	 */
	public static String[] splitTokens(String source, String delim, boolean interpretDoubleDelim)
	{
		if(interpretDoubleDelim)
		{
			String dd = delim + delim;
			String ds = delim + "\u3000" + delim;
			
			if(source.indexOf(dd) != -1)
			{
				// StringTokenizer would take dd as a set of single characters, so the pair is
				// replaced as a whole.
				source = source.replace(dd, ds);
			}
		}
		
		StringTokenizer st = new StringTokenizer(source, delim);
		
		// countTokens sizes the array exactly; input made only of delimiters gives an empty array.
		String[] dst = new String[st.countTokens()];
		
		int cur = 0;
		while(st.hasMoreTokens())
		{
			dst[cur] = st.nextToken();
			++cur;
		}
		
		return dst;
	}

	/**
	 * 区切り文字を別の文字列に置きかえます。
	 *  
	 * @param str 文字列。
	 * @param delim 削除する文字列。
	 * @param replacement 置き換え文字列。
	 * @return 置き換え後の文字列。
	 */
	public static String replaceDelimiter(String str, String delim, String replacement)
	{
		
		// Delimiter characters act one by one and runs collapse: ",a,,b," with "," and ";" gives
		// "a;b", since empty fields and leading or trailing delimiters produce no tokens.
		StringTokenizer st = new StringTokenizer(str,delim);
		String buffer = "";
		while(st.hasMoreTokens())
		{
			buffer = buffer + st.nextToken();
			// The replacement goes only between tokens, never after the last one.
			if(st.hasMoreTokens())
				buffer = buffer+replacement;
		}

		return buffer;
	}

	/**
	 * 半角空白とタブを削除した文字列を返します。
	 * 10000文字を超える場合はそのまま返します。
	 *  
	 * @param text 削除する文字列。
	 * @return 削除後の文字列。
	 */
	public static String stripWhitespace(String text)
	{

		if (text.length() > 10000)
		{
			return text;
		}

		// Each pass cuts out the first space and rebuilds the string, so the work grows with the
		// number of spaces times the length. Only ASCII space and tab are removed: "a b\tc"
		// becomes "abc", while full-width spaces stay.
		while (text.indexOf(" ") != -1)
		{
			text =
				text.substring(0, text.indexOf(" "))
					+ text.substring(text.indexOf(" ") + 1, text.length());
		}

		while (text.indexOf("\t") != -1)
		{
			text =
				text.substring(0, text.indexOf("\t"))
					+ text.substring(text.indexOf("\t") + 1, text.length());
		}

		return text;
	}

	/**
	 * 指定された文字列をアウトライン化して描画します。
	 * 
	 * @param g 描画に使うGraphics。
	 * @param text 描画する文字列。
	 * @param x 描画位置のＸ座標。
	 * @param y 描画位置のＹ座標。
	 * @param foreground 文字の描画色。
	 * @param outline アウトラインの色。
	 */
	public static void drawOutlinedText(
		Graphics g,
		String text,
		int x,
		int y,
		Color foreground,
		Color outline,
		boolean makeFragTarget,
		int argX1,
		int argX2,
		int argY1,
		int argY2)
	{
		// Nothing is drawn for null or empty text or a null foreground; a null outline only skips
		// the outline.
		if (isNullOrEmpty(text)
			|| null == foreground)
		{
			return;
		}

		// Drawing the text shifted one pixel up, down, left and right gives a one-pixel border;
		// the foreground pass must come after it so it covers the centre.
		if (null != outline)
		{
			g.setColor(outline);
			g.drawString(text, x, y - 1);
			g.drawString(text, x, y + 1);
			g.drawString(text, x - 1, y);
			g.drawString(text, x + 1, y);
		}
		// The Graphics is left with the foreground colour set when the method returns.
		g.setColor(foreground);
		g.drawString(text, x, y);

	}

	/**
	 * 行文字列の列を解析してセクション構造を読み取ります。
	 *  
	 * @param src 解析対象のデータ。
	 * @return 変換されたハッシュを返します。変換に失敗した場合はnullを返します。
	 */

	public static Hashtable parseSections(Vector src)
	{
		if (null == src || src.equals(""))
		{
			return null;
		}

		// 1段階目の解析。セクション部分のみを切り出す
		Hashtable section_analized = null;

		// parseSectionBlocks maps each section name to its Vector of lines and adds the
		// out_of_section lines and the need_more_analize marker; null or empty means there was
		// nothing to parse.
		if ((section_analized = parseSectionBlocks(src)) == null
			|| section_analized.isEmpty())
		{
			return null;
		}

		// さらなる解析が必要か？
		boolean needMoreAnalize =
			section_analized.containsKey("need_more_analize");
		// The marker is removed before entries are counted, so it is neither mistaken for a
		// section nor merged as a pair.
		section_analized.remove("need_more_analize");

		// One entry means either only outside lines, or one section and no outside lines; only the
		// first case needs merging here.
		if (section_analized.size() == 1)
		{
			// セクション外の記述のみの場合
			if (section_analized.containsKey("out_of_section"))
			{
				Vector in;
				in = (Vector) section_analized.get("out_of_section");

				switch (classifyFormat(in))
				{
				// Case 2 falls through to case 1, so outside lines with or without section tags
				// are merged the same way: each key=value line becomes a top-level String entry
				// beside the section entries.
				case 2 :
					//セクション表記が混じっている
				case 1 :
					//単なるKey＝Valueの表記
					section_analized.remove("out_of_section");
					Enumeration keys;

					Hashtable sp_pairs;
					sp_pairs = parseKeyValues(in);
					sp_pairs.remove("out_of_section");
					keys = sp_pairs.keys();

					while (keys.hasMoreElements())
					{
						String key;
						String value;

						key = (String) keys.nextElement();

						if (!isNullOrEmpty(
							value = (String) sp_pairs.get(key)))
						{
							section_analized.put(key, value);
						}

					}
					break;
				// Outside lines with no pairs and no sections leave nothing usable, so the whole
				// parse returns null.
				default :
					{
						section_analized.remove("out_of_section");
						return null;
					}
				}

			}
		}
		else if (section_analized.size() == 0)
		{
			// Reached only when the input held an opening tag that never closed and no outside
			// lines, so the marker was the sole entry; the final size check then returns null.
			log("セクション解釈に失敗しました:splitSectionKey()の結果サイズが0");
		}
		else if (section_analized.containsKey("out_of_section"))
		{
			// With sections present, outside lines are merged the same way, but outside lines
			// without pairs are dropped instead of failing the parse.
			Vector in;
			in = (Vector) section_analized.get("out_of_section");

			switch (classifyFormat(in))
			{
			case 2 :
				//セクション表記が混じっている

			case 1 :
				//単なるKey＝Valueの表記
				section_analized.remove("out_of_section");
				Hashtable sp_pairs;
				sp_pairs = parseKeyValues(in);
				sp_pairs.remove("out_of_section");
				Enumeration keys;
				keys = sp_pairs.keys();

				while (keys.hasMoreElements())
				{
					String key;
					String value;

					key = (String) keys.nextElement();

					if (!isNullOrEmpty(
						value = (String) sp_pairs.get(key)))
					{
						section_analized.put(key, value);
					}

				}
				break;
			default :
				{
					section_analized.remove("out_of_section");
				}
			}
		}

		// セクションとして入れられたものを必要に応じて再帰解析する
		if (needMoreAnalize)
		{
			// Values are still Vectors of raw lines here, except the merged pairs, which are
			// Strings.
			Enumeration e_keys;
			e_keys = section_analized.keys();
			while (e_keys.hasMoreElements())
			{
				Vector sp_section;
				String sectionID = (String) e_keys.nextElement();
				// The cast throws for merged String values; catching it turns them into null so
				// they are skipped.
				try
				{
					sp_section =
						(Vector) section_analized.get(sectionID);
				}
				catch (Exception e)
				{
					sp_section = null;
				}
				if (sp_section == null)
					continue;

				// Pair-only sections become a Hashtable, sections holding tags are parsed
				// recursively so nesting depth follows the input, and sections with neither stay
				// as their Vector of lines.
				switch (classifyFormat(sp_section))
				{
				case 1 :
					{
						//単なるKey＝Valueの表記
						Hashtable sps = parseKeyValues(sp_section);
						section_analized.remove(sectionID);
						section_analized.put(sectionID, sps);
						break;
					}
				case 2 :
					//セクション表記が混じっている
					{
						Hashtable sps = parseSections(sp_section);
						section_analized.remove(sectionID);
						section_analized.put(sectionID, sps);
						break;
					}
				default :
					//内容無し
					break;
				}
			} // while
		} // if(needMoreAnalize)

		if (section_analized.size() == 0)
		{
			log("セクション解釈に失敗しました:解釈結果のセクション数が0");
			return null;
		}
		// Example: lines "name=foo", "<opt>", "a=1", "</opt>" give {name=foo, opt={a=1}}: name=foo
		// is merged from the outside lines and opt is re-parsed as pairs.
		return section_analized;
	}

	// ------------------------------------------------------------

	/**
	 * 行文字列の列から、key=value形式の行のみを抜き出します。 key-value形式を持たない行は無視します。
	 * @param src 解析元となる文字列列Vector。
	 * @return 変換されたハッシュを返します。srcがnullまたは空の場合はnullを返します。
	 */
	private static Hashtable parseKeyValues(Vector src)
	{
		if (null == src || src.isEmpty())
		{
			return null;
		}
		else
		{
			Hashtable pairs = new Hashtable();
			String key, value;
			Vector missed = new Vector();

			for (int current = 0; current < src.size(); current++)
			{
				String readWork = (String) src.elementAt(current);
				StringTokenizer st;

				// StringTokenizer skips empty pieces, so "a==b" still counts as two and stores a
				// to b, while "a=b=c" (three) and "=b" (one) are skipped; section tags and comment
				// lines fall out here too unless they hold exactly one "=".
				if ((st = new StringTokenizer(readWork, "=")).countTokens() != 2)
				{
					//ふたつかどうかチェック
					missed.addElement(readWork);
				}
				else
				{
					// Both tokens are always non-empty here, since StringTokenizer never returns
					// empty tokens.
					if ((key = st.nextToken()).length() > 0
						&& (value = st.nextToken()).length() > 0)
					{
						// A repeated key keeps the value from its last line.
						pairs.put(key, value);
					}
				}
			}
			return pairs;
		}
	}

	// ------------------------------------------------------------

	/**
	 * 行文字列の列を解析し、見つかった全てのセクションをHashtableに展開します。 セクション外の行はまとめてキー out_of_section に格納します。
	 * セクションが見つかった場合はキー need_more_analize を追加します。
	 *  
	 * @param src 解析元となる文字列Vector。
	 * @return 変換されたHashtableを返します。srcがnullまたは空の場合はnullを返します。
	 */
	private static Hashtable parseSectionBlocks(Vector src)
	{
		if (null == src || src.isEmpty())
		{
			return null;
		}
		else
		{
			Hashtable sections;
			sections = new Hashtable();
			boolean needMoreAnalize;
			String sectionKey;
			Vector section;
			Vector out_of_section = new Vector();
			String readWork;

			int pos;
			sectionKey = null;
			section = null;
			needMoreAnalize = false;

			// A one-pass state machine: a null sectionKey means outside any section, an opening
			// tag switches inside, and only the exact closing tag switches back.
			for (pos = 0; pos < src.size(); pos++)
			{
				readWork = (String) src.elementAt(pos);

				// Comment lines are skipped only inside a section; outside, they go to
				// out_of_section like any other line.
				if (null != sectionKey)
				{
					if (readWork.startsWith("#")
					|| readWork.startsWith("//")) //コメント行は無視する
					{

					}
					else
					{
						// Nested tags are not tracked: an inner "<b>" line is kept as a plain line
						// of the outer section, which the recursion in parseSections later splits.
						if (readWork.equals("</" + sectionKey + ">"))
						{
							// A later section with the same name replaces the earlier one.
							sections.put(sectionKey, section);
							sectionKey = null;
							section = null;
						}
						else
							section.addElement(readWork);
					}
					continue;
				} //if (null!=sectionKey)
				else
				{
					if (readWork.startsWith("<"))
					{
						if (readWork.startsWith("</")
						|| !readWork.endsWith(">"))
						{
							continue;
							// 記述ミス。無視する
						}
						else
						{
							// The key is everything between the brackets, untrimmed, so "<opt>"
							// gives "opt" and the closing line must be exactly "</opt>".
							sectionKey =
								readWork.substring(1, readWork.length() - 1);
							section = new Vector();
							// The marker is set as soon as a section opens, even if it never
							// closes; lines after an unclosed tag are collected but never stored.
							needMoreAnalize = true;
						}
					} //if(読込文字列がセクション開始マーカ)
					else
						out_of_section.addElement(readWork);
				}

			} // for
			// out_of_section is stored only when non-empty, so input made entirely of sections has
			// no such key.
			if (!out_of_section.isEmpty())
			{
				sections.put("out_of_section", out_of_section);
			}
			if (needMoreAnalize)
				sections.put("need_more_analize", "true");

			return sections;
		} // else
	} // func

	// ------------------------------------------------------------
	/**
	 * 行文字列の列の書式を判定します。
	 *  
	 * @param src 解析元となる文字列Vector。
	 * @return 内容が無い場合は0、key=value形式のみの場合は1、セクションを含む場合は2が返ります。
	 */
	private static int classifyFormat(Vector src)
	{

		if (null == src || src.isEmpty())
		{
			return 0;
		}
		else
		{
			Hashtable sp_pairs;
			Hashtable sp_sections;

			// Both parsers run over the whole list, so pairs inside sections are counted too.
			sp_pairs = parseKeyValues(src);
			sp_sections = parseSectionBlocks(src);

			// Removing out_of_section leaves the need_more_analize marker in the section count, so
			// any opened section counts at least one (one closed section counts two).
			sp_pairs.remove("out_of_section");
			sp_sections.remove("out_of_section");
			int keyValueCnt = sp_pairs.size();
			int sectionCnt = sp_sections.size();

			// The result is 1 only when there are pairs and no section tag at all; every case with
			// a section, closed or not, gives 2. Example: "a=1","b=2" gives 1; "<s>","a=1","</s>"
			// gives 2.
			if (keyValueCnt == 0 && sectionCnt == 0)
			{
				return 0;
			}
			else if (keyValueCnt > sectionCnt)
			{
				if (sectionCnt == 0)
					return 1;
				else
					return 2;
			}
			else if (keyValueCnt < sectionCnt)
			{
				if (keyValueCnt == 0)
					return 2;
				else
					return 2;
			}
			else { return 2; }

		}
	}

}
