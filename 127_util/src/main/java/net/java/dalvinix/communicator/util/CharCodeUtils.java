/*
 * Selects a CharControl strategy by locale or encoding name, then uses it to measure, validate and
 * convert strings. CharControl.isValidString accepts a fixed set of ASCII characters itself and
 * hands every other character to the subclass's isValidMBChar. getByteLength encodes with the
 * subclass's getCharCode. getCharForTabCheck takes the first char of getCheckString: SJIS routes
 * it through toFullChar, ASCII through toHalfChar, and Hangul replaces the whole step with the
 * syllable's initial consonant. Each factory call returns a new instance, and no strategy keeps
 * mutable state.
 */
package net.java.dalvinix.communicator.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * マルチバイト文字コード関連ユーティリティ
 */
public class CharCodeUtils {

	/**
	 * Shared with the nested classes; getByteLength logs unsupported-encoding failures here.
	 */
	protected static final Logger logger =
        Logger.getLogger(CharCodeUtils.class);

	/**
	 * char code受け入れ
	 * @param locale
	 * @return
	 */
	public static CharControl getCharControl(Locale locale){

		// Locale.equals compares language and country, so only a bare "ja" locale matches;
		// Locale.JAPAN (ja_JP) is not equal and falls through to ASCII.
		if(Locale.JAPANESE.equals(locale)){
			return new SJISUtils();
		}else if(Locale.KOREAN.equals(locale)){
			return new HangulUtils();
		}
		// Any other locale, including null, gets the ASCII strategy.
		return new ASCIIUtils();
	}

	/**
	 * 文字コードから、マルチバイド対応クラス取得
	 * @param code
	 * @return
	 */
	public static CharControl getCharControlFromCode(String code){
		// The match is exact and case-sensitive, so "Shift_JIS", "sjis" or null fall through to
		// ASCII.
		if("SJIS".equals(code)) {
		    return new SJISUtils();
		}else if("EUC-KR".equals(code) || "EUC-KO".equals(code)) {
		    // Both names give the same class, which always encodes with "EUC-KR".
		    return new HangulUtils();
		}

		// マルチバイト文字に未対応なのでASCIIを使う
        return new ASCIIUtils();
	}

	/**
	 * マルチバイト言語対応抽象クラス
	 */
	public static abstract class CharControl {

		/**
		 * 文字コード取得<br>
		 * 実装クラスごとに必要な文字コードを返すようにする
		 * @return
		 */
		public abstract String getCharCode();

		/**
		 * String型文字列のbyteサイズを取得
		 * @param data
		 * @return
		 */
		public int getByteLength(String data){
			try {
				// Counts bytes in the subclass's encoding, so the same text can measure
				// differently per strategy: a hiragana char is 2 bytes in SJIS and 3 in UTF-8.
				// Null data throws NullPointerException.
				return data.getBytes(this.getCharCode()).length;
			}catch(UnsupportedEncodingException ex){
				logger.error(ex);
			}
			// An unsupported charset yields -1 instead of an exception, so a length limit check
			// sees a value below any maximum.
			return -1;
		}

		/**
		 * 不正な文字が含まれていないか<br>
		 * 改行コードを受け入れ＝＞falseとする
		 * @param data
		 * @return
		 */
		public boolean isValidString(String data){
			// '\n' is not exempted here, so it goes to isValidMBChar, which rejects it in all
			// three shown subclasses.
			return isValidString(data, false);
		}

		/**
		 * 不正な文字が含まれていないか<br>
		 * @param data
		 * @param isTarget 改行コードを受け入れる
		 * @return
		 */
		public boolean isValidString(String data, boolean isTarget){
			// Matches one ASCII character: whitespace but a newline, digits, letters or one of the listed
			// symbols. Any other character is passed to isValidMBChar, so each subclass decides
			// what non-ASCII input is allowed.
			Pattern p = Pattern.compile("[ \\t\\x0B\\f\\r\\da-zA-Z!#\\$%&'\\(\\)\\*\\+\\-\\./:;<=>\\?@\\[\\]\\\\\\^_{\\|}~]");
			// Empty input skips the loop and is valid; null throws NullPointerException.
			int len = data.length();
			for(int i = 0; i < len; i++){
				// Works on one UTF-16 unit at a time, so a surrogate pair is checked as two
				// separate halves.
				String c = data.substring(i, i+1);
				// The pattern leaves out '"', ',' and '`', so those reach isValidMBChar too. SJIS
				// rejects them because they encode to one byte, and the other two strategies
				// reject them outright.
				if(!p.matcher(c).matches() && (!(isTarget && c.equals("\n")))){
					// SJIS, EUC-KR文字列判定
					if(! isValidMBChar(data.charAt(i))){
						// The first rejected character ends the scan.
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * マルチバイト文字文字コードが適正範囲内か<br>
		 * 有効文字の定義は利用側にて行ってください。<br>
		 * @param chr
		 * @return
		 */
		public abstract boolean isValidMBChar(char chr);

		/**
		 * 片仮名用の追加基準<br>
		 * @param chr
		 * @return デフォルトはtrue
		 */
		public boolean isValidKanaChar(char chr){
			// The base accepts every char; only SJIS narrows this.
			return true;
		}

		/**
		 * チェック対象文字列の先頭文字を抜き出す
		 * @param data
		 * @return
		 */
		public char getCharForTabCheck(String data){
			// Null or empty input gives char 0 instead of throwing.
			if(data != null && data.length() > 0){
				String rtn = getCheckString(data);
				// Reads the converted string, not the input; toFullChar can merge pairs, so "ｶﾞ"
				// yields 'ガ' here.
				return rtn.charAt(0);
			}
			return (char)0;
		}

		/**
		 * tabのチェック対象文字列を取得する<br>
		 */
		public String getCheckString(String data){
			// Base identity; subclasses override it to normalise width before the first char is
			// taken.
			return data;
		}

		/**
		 * Identity in the base; SJIS and ASCII override it.
		 */
		public String toHalfChar(String data){
			return data;
		}

		/**
		 * Identity in the base; only SJIS overrides it.
		 */
		public String toFullChar(String data){
			return data;
		}
	}

	/**
	 * SJIS
	 */
	private static class SJISUtils extends CharControl{

		/**
		 * Used by both getByteLength and isValidMBChar.
		 */
		private static final String charCode = "SJIS";

		@Override
		public String getCharCode() {
			return charCode;
		}

		/*
		 * (非 Javadoc)
		 * @see net.java.dalvinix.communicator.util.CharCodeUtils.CharControl#getCheckString(java.lang.String)
		 */
		@Override
		public String getCheckString(String data){
			// Converting to full width first makes 'ｱ' and 'ア' yield the same tab character.
			return toFullChar(data);
		}

		/*
		 * (非 Javadoc)
		 * @see net.java.dalvinix.communicator.util.CharCodeUtils.CharControl#isValidMBChar(char)
		 */
		@Override
		public boolean isValidMBChar(char chr) {
			String s;
			try {
				s = String.valueOf(chr);
				// Unmappable chars are encoded as the charset's replacement bytes instead of
				// throwing.
				byte[] sjis = s.getBytes(charCode);
				int s_len = sjis.length;

				// Only two-byte codes can pass; ASCII and single-byte half-width katakana fail
				// here.
				if(s_len != 2){
					return false;
				}

				// front and tail end up as the unsigned first and second bytes. Example: 'あ'
				// encodes as 0x82 0xA0, giving "82a0", so front is 0x82 and tail is 0xA0, both in
				// range.
				StringBuilder sb = new StringBuilder(2 * s_len);
				for(int j = 0; j < s_len; j++){
					int bt = sjis[j] & 0xff;
					// Pads to two hex digits so substring(0, 2) splits exactly at the byte
					// boundary; 0x0A becomes "0a".
					if(bt < 0x10){
						sb.append("0");
					}
					sb.append(Integer.toHexString(bt));
				}

				String codeStr = sb.toString();
				int front = Integer.decode("0x" + codeStr.substring(0, 2));
				int tail = Integer.decode("0x" + codeStr.substring(2));
			     // 0x81-0x9F or 0xE0-0xFC の範囲内かチェック
			    if(( front >= 0x81 && front <= 0x9F) || (front >= 0xE0 && front <= 0xFC)){
			    	// 0x40-0x7E or 0x80-0xFC の範囲内かチェック
			    	if((tail >= 0x40 && tail <= 0x7E) || ( tail >= 0x80 && tail <= 0xFC)){
					 return true;
			    	}
			    }
			}catch(Exception ex){
			}
			// Any exception is swallowed and counts as invalid.
			return false;
		}

		/*
		 * (非 Javadoc)
		 * @see net.java.dalvinix.communicator.util.CharCodeUtils.CharControl#isValidKanaChar(char)
		 */
		@Override
		public boolean isValidKanaChar(char chr){
			// Example: hiragana 'あ' (U+3042) lies outside every range and is rejected, while 'ア'
			// (U+30A2) passes.
			if(	(chr >= '\u30A1' && chr <= '\u30F6') || // 全角カタカナ
				chr == '\u30FC' || // 全角長音記号
				chr == '\u3000' || // 全角スペース
				(chr >= '\uFF10' && chr <= '\uFF19') || // 全角数字
				(chr >= '\uFF41' && chr <= '\uFF5A') || // 全角英字小文字
				(chr >= '\uFF21' && chr <= '\uFF3A') ){ // 全角英字大文字
				return true;
			}
			return false;
		}

		//以下、変換系メソッド
		/**
		 * 半角文字を全角文字に変換する
		 * @param str String 変換する文字列
		 * @return String 変換された文字列
		 */
		public String toFullChar(String str) {
			// Null passes through unchanged.
			if (str == null) {
		      return null;
		    }
		    StringBuilder buf = new StringBuilder();
		    int len = str.length();
		    for (int i = 0; i < len; i++) {
		      char c = str.charAt(i);
		      if (c >= '0' && c <= '9') {
		        // Offset mapping: '5' becomes U+FF10 + 5 = U+FF15.
		        c = (char) (c - '0' + '\uFF10');
		      } else if (c == '-') {
		        // Maps to the katakana prolonged sound mark rather than a full-width hyphen;
		        // toHalfChar maps it back to '-'.
		        c = '\u30FC';
		      } else if (c == ' ') {
		        c = '\u3000';
		      } else if (c >= 'A' && c <= 'Z') {
		        c = (char) (c - 'A' + '\uFF21');
		      } else if (c >= 'a' && c <= 'z') {
		        c = (char) (c - 'a' + '\uFF41');
		      } else if (c >= '\uFF66' && c <= '\uFF9F') {
		        //'ワ'
		        if (c == '\uFF9C') {
		          c = '\u30EF';
		        } else if (c == '\uFF66') {
		          //'ヲ'
		          c = '\u30F2';
		        } else if (c == '\uFF9D') {
		          //ン'
		          c = '\u30F3';
		        } else if (c == '\uFF6F') {
		          //ッ'
		          c = '\u30C3';
		        } else if (c == '\uFF70') {
		          //ー'
		          c = '\u30FC';
		        } else if (c >= '\uFF85' && c <= '\uFF89') {
		          //ナ->ノ
		          c = (char) (c - '\uFF85' + '\u30CA');
		        } else if (c >= '\uFF8F' && c <= '\uFF93') {
		          //マ->モ
		          c = (char) (c - '\uFF8F' + '\u30DE');
		        } else if (c >= '\uFF97' && c <= '\uFF9B') {
		          //ラ->ロ
		          c = (char) (c - '\uFF97' + '\u30E9');
		        } else if (c >= '\uFF67' && c <= '\uFF6B') {
		          //ァ->オ(奇数)
		          c = (char) ( (c - '\uFF67')*2 + '\u30A1');
		        } else if (c >= '\uFF71' && c <= '\uFF75') {
		          //ア->オ(偶数)
		          c = (char) ( (c - '\uFF71')*2 + '\u30A2');
		          //ヴ
		          if (c == '\u30A6'){
		        	  // Guards the look-ahead at the end of the string.
		        	  if (i < str.length() - 1) {
		        		  char c2 = str.charAt(i + 1);
		        		  if (c2 == '\uFF9E') {
		        	          c = '\u30F4';
		        	          // Skips the consumed voiced mark so it is not emitted as a separate
		        	          // '゛'.
		        	          i++;
		        		  }
		        	  }
		          }
		        } else if (c >= '\uFF6C' && c <= '\uFF6E') {
		          //ャ->ョ(奇数)
		          c = (char) ( (c - '\uFF6C')*2 + '\u30E3');
		        } else if (c >= '\uFF94' && c <= '\uFF96') {
		          //ヤ->ヨ
		          c = (char) ( (c - '\uFF94')*2 + '\u30E4');
		        } else if (c == '\uFF9E') {
		          //'゛'
		          c = '\u309B';
		        } else if (c == '\uFF9F') {
		          //'゜'
		          c = '\u309C';
		        } else {
		        	//カ行・タ行・ハ行
		        	if (c >= '\uFF76' && c <= '\uFF81') {
		        		// The full-width block puts a voiced form after each base kana, so the
		        		// index is doubled: 'ｷ' U+FF77 gives U+30AB + 2 = U+30AD 'キ'.
		        		c = (char) ( (c - '\uFF76')*2 + '\u30AB');
		        	} else if (c >= '\uFF82' && c <= '\uFF84') {
		        		// Starts after 'ッ', which was handled above: 'ﾃ' U+FF83 gives U+30C4 + 2 =
		        		// U+30C6.
		        		c = (char) ( (c - '\uFF82')*2 + '\u30C4');
		        	} else {

			        	// Only U+FF8A–U+FF8E reach here. Each has plain, voiced and semi-voiced
			        	// forms, so the step is 3: 'ﾌ' U+FF8C gives 2*3 + U+30CF = U+30D5.
			        	c = (char) ( (c - '\uFF8A')*3 + '\u30CF'); //変換演算
		        	}

		        	// 後続の濁点・半濁点を結合する
		        	if (i < str.length() - 1) {
		        		// A following 'ﾞ' adds 1, so 'ｶﾞ' gives U+30AB + 1 = U+30AC 'ガ'.
		        		char c2 = str.charAt(i + 1);
		        		if (c2 == '\uFF9E') {
		        			//"゛"の場合
		        			c++;
		        			// Consumes the mark so the output has one char for the pair.
		        			i++;
		        		} else if (c2 == '\uFF9F' && c >= '\u30CF' && c <= '\u30DB') {
		        			//"゜"の場合
		        			c+=2;
		        			// Semi-voiced marks combine only for results in U+30CF–U+30DB: 'ﾊﾟ'
		        			// gives U+30D1.
		        			i++;
		        		}
		        	}
		        }
		      }
		      // One append per iteration, so each merged pair shortens the output by one.
		      buf.append(c);
		    }
		    return buf.toString();
		}

		/**
		 * 全角文字を半角文字に変換する
		 * @param str String 変換する文字列
		 * @return String 変換された文字列
		 */
		public String toHalfChar(String str) {
			// Index 0 is the voiced mark and index 1 the semi-voiced mark; the ハ行 branch picks one
			// with m-1.
			final char KANA_SYMBOL[] = {'\uFF9E', '\uFF9F'};
		    if (str == null) {
		      return null;
		    }
		    StringBuilder buf = new StringBuilder();
		    int len = str.length();
		    for (int i = 0; i < len; i++) {
		      char c = str.charAt(i);
		      // 数字を半角へ
		      if (c >= '\uFF10' && c <= '\uFF19') {
		        // '５' becomes '5' by offset.
		        c = (char) (c - '\uFF10' + '0');
		      } else if (c == '\u30FC') {
		        c = '-';
		      } else if (c == '\u3000') {
		        c = ' ';
		      } else if (c >= '\uFF21' && c <= '\uFF3A') {
		        c = (char) (c - '\uFF21' + 'A');
		      } else if (c >= '\uFF41' && c <= '\uFF5A') {
		        c = (char) (c - '\uFF41' + 'a');
		      } else if (c >= '\u30A1' && c <= '\u30F6') {
		        if (c == '\u30EE' || c == '\u30EF') {
		          //'ヮ'と'ワ'
		          c = '\uFF9C' ;
		        } else if (c == '\u30F2') {
		          //'ヲ'
		          c = '\uFF66';
		        } else if (c == '\u30F3') {
		          //'ン'
		          c = '\uFF9D';
		        } else if (c == '\u30C3') {
		          //'ッ'
		          c = '\uFF6F';
		        } else if (c == '\u30F5') {
		          //'ヵ'
		          c = '\uFF76';
		        } else if (c == '\u30F6') {
		          //'ヶ'
		          c = '\uFF79';
		        } else if (c == '\u30F4') {
		          //'ヴ
		          buf.append('\uFF73');
		          // 'ヴ' expands to two chars, 'ｳ' appended first and then the voiced mark.
		          c = KANA_SYMBOL[0];
		        } else if (c >= '\u30CA' && c <= '\u30CE') {
		          //'ナ'->'ノ'
		          c = (char) (c - '\u30CA' + '\uFF85');
		        } else if (c >= '\u30DE' && c <= '\u30E2') {
		          //'マ'->'モ'
		          c = (char) (c - '\u30DE' + '\uFF8F');
		        } else if (c >= '\u30E9' && c <= '\u30ED') {
		          //'ラ'->'ロ'
		          c = (char) (c - '\u30E9' + '\uFF97');
		        } else if (c >= '\u30A1' && c <= '\u30AA') {
		          //'ァ'->'オ'
		          if (c % 2 == 1) {
		            //奇数番号
		            c = (char) ( (c - '\u30A1') / 2 + '\uFF67');
		          } else {
		            //偶数番号
		            c = (char) ( (c - '\u30A2') / 2 + '\uFF71');
		          }
		        } else if (c >= '\u30E3' && c <= '\u30E8') {
		          //'ャ'->'ヨ'
		          if (c % 2 == 1) {
		            //奇数番号
		            c = (char) ( (c - '\u30E3') / 2 + '\uFF6C');
		          } else {
		            //偶数番号
		            c = (char) ( (c - '\u30E4') / 2 + '\uFF94');
		          }
		        } else {
		          // カ行・タ行・ハ行
		          if (c >= '\u30AB' && c <= '\u30C2') {
		            //濁音の場合は清音の後に濁点記号を付ける
		            if (c % 2 == 0) {
		              // Even code points in this range are voiced: 'ガ' U+30AC gives (1)/2 + U+FF76
		              // = 'ｶ', followed by 'ﾞ'.
		              buf.append( (char) ( (c - '\u30AB') / 2 + '\uFF76'));
		              c = KANA_SYMBOL[0];
		            } else {
		              c = (char) ( (c - '\u30AB') / 2 + '\uFF76');
		            }
		          } else if (c >= '\u30C4' && c <= '\u30C9') {
		            //同上
		            if (c % 2 == 1) {
		              // Here the odd code points are voiced: 'ヅ' U+30C5 gives (1)/2 + U+FF82 =
		              // U+FF82, followed by 'ﾞ'.
		              buf.append( (char) ( (c - '\u30C4') / 2 + '\uFF82'));
		              c = KANA_SYMBOL[0];
		            } else {
		              c = (char) ( (c - '\u30C4') / 2 + '\uFF82');
		            }
		          } else {
		        	  // m is 0 for the plain form, 1 for voiced and 2 for semi-voiced: 'パ' U+30D1
		        	  // gives m = 2, base U+FF8A, then 'ﾟ'.
		        	  int m = (c - '\u30CF') % 3;
		        	  if (m == 0) {
		              c = (char) ( (c - '\u30CF') / 3 + '\uFF8A');
		            } else {
		              //濁音・半濁音が付くのでテンプレート部分コピー
		              buf.append( (char) ( (c - '\u30CF') / 3 + '\uFF8A'));
		              c = KANA_SYMBOL[m-1];
		            }
		          }
		        }
		      }
		      // Voiced and semi-voiced input produces two output chars: the base appended earlier
		      // and this mark.
		      buf.append(c);
		    }
		    return buf.toString();
		}

	}

	/**
	 * hangul
	 */
	private static class HangulUtils extends CharControl{

		/**
		 * Used by getByteLength only; isValidMBChar checks code point ranges instead of encoding.
		 */
		private static final String charCode = "EUC-KR";

		/**
		 * 初声記号一覧
		 */
		private static final int[] INITIAL_SOUND_UNICODE = {
			0x3131, 0x3132, 0x3134, 0x3137, 0x3138,
			0x3139, 0x3141, 0x3142, 0x3143, 0x3145,
			0x3146, 0x3147, 0x3148, 0x3149, 0x314a,
			0x314b, 0x314c, 0x314d, 0x314e
		};

		// ハングル音節のUnicode範囲と初声1つあたりの文字数
		public static final int HANGUL_BEGIN_UNICODE = 0xAC00;
		/**
		 * Last precomposed Hangul syllable.
		 */
		public static final int HANGUL_END_UNICODE = 0xD7A3;
		/**
		 * 21 * 28 = 588 syllables share each initial consonant.
		 */
		public static final int HANGUL_BASE_UNIT =
			0x0015 /* 中声 */ * 0x001c /* 終声 */;

		/**
		 * ハングルから初声取得<br>
		 * @param data
		 * @return
		 */
		public static char getHangulInitialSound(String data){
			// Null or empty gives char 0.
			if(data != null && data.length() > 0){
				int code = data.charAt(0);
				if(code >= HANGUL_BEGIN_UNICODE && code <= HANGUL_END_UNICODE){
					// Example: U+B098 minus U+AC00 is 1176, and 1176 / 588 = 2, so the table entry
					// at index 2 (0x3134) is returned.
					int consonant_index =
						(code - HANGUL_BEGIN_UNICODE) / HANGUL_BASE_UNIT;
					return (char)INITIAL_SOUND_UNICODE[consonant_index];
				}else{
					// Non-syllables, such as Latin letters, come back unchanged.
					return (char)code;
				}
			}
			return (char)0;
		}
		@Override
		public String getCharCode() {
			return charCode;
		}

		/*
		 * (非 Javadoc)
		 * @see net.java.dalvinix.communicator.util.CharCodeUtils.CharControl#isValidMBChar(char)
		 */
		@Override
		public boolean isValidMBChar(char chr) {
			// スペース, 가 ~ 힣
			return (chr == ' ' || (chr >= '\uAC00' && chr <= '\uD7A3'));
		}

		/* (非 Javadoc)
		 * @see net.java.dalvinix.communicator.util.CharCodeUtils.CharControl#getCharForTabCheck(java.lang.String)
		 */
		@Override
		public char getCharForTabCheck(String data){
			// Bypasses getCheckString, so no width conversion happens before the initial is taken.
			if(data != null && data.length() > 0){
				return getHangulInitialSound(data);
			}
			return (char)0;
		}
	}

	/**
	 * ascii
	 */
	private static class ASCIIUtils extends CharControl{

		/**
		 * Byte lengths are measured in UTF-8, so any non-ASCII char counts as 2 to 4 bytes.
		 */
		private static final String charCode = "UTF-8";

		@Override
		public String getCharCode() {
			return charCode;
		}

		/*
		 *  (非 Javadoc)
		 * @see net.java.dalvinix.communicator.util.CharCodeUtils.CharControl#isValidMBChar(char)
		 */
		@Override
		public boolean isValidMBChar(char chr) {
			// Everything outside the pattern is rejected, so isValidString accepts only the listed
			// ASCII set.
			return false;
		}

		/*
		 * (非 Javadoc)
		 * @see net.java.dalvinix.communicator.util.CharCodeUtils.CharControl#getCheckString(java.lang.String)
		 */
		@Override
		public String getCheckString(String data){
			// Normalises full-width digits and letters, so '１' and '1' give the same tab
			// character.
			return toHalfChar(data);
		}

		/**
		 * Converts only digits, letters, the prolonged mark and the ideographic space; katakana is
		 * left unchanged.
		 */
		public String toHalfChar(String str) {
			if (str == null) {
		      return null;
		    }
		    StringBuilder buf = new StringBuilder();
		    int len = str.length();
		    for (int i = 0; i < len; i++) {
		      char c = str.charAt(i);
		      if (c >= '\uFF10' && c <= '\uFF19') {
		        c = (char) (c - '\uFF10' + '0');
		      } else if (c == '\u30FC') {
		        c = '-';
		      } else if (c == '\u3000') {
		        c = ' ';
		      } else if (c >= '\uFF21' && c <= '\uFF3A') {
		        c = (char) (c - '\uFF21' + 'A');
		      } else if (c >= '\uFF41' && c <= '\uFF5A') {
		        c = (char) (c - '\uFF41' + 'a');
		      }
		      // Always one output char per input char, so the length is preserved.
		      buf.append(c);
		    }
		    return buf.toString();
		}
	}
}
