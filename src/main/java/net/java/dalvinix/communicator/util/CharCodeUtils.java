package net.java.dalvinix.communicator.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Common operations for a specific character code.
 *
 */
public class CharCodeUtils
{
    protected static final Logger logger = Logger.getLogger(CharCodeUtils.class);

    /**
     * Gets the object relates to a character control according to the given Locale.
     *
     * @param locale Locale object
     * @return the instance relayed to the given Locale.
     */
    public static CharControl getCharControl(Locale locale) {
        // Locale.equals compares language, country and variant, so ja_JP or ko_KR fall through to
        // ASCII. A new instance is returned on every call.
        return (Locale.JAPANESE.equals(locale))
            ? new CharCodeUtils.SJISUtils() :
              (Locale.KOREAN.equals(locale)) ? new CharCodeUtils.HangulUtils()
                : new CharCodeUtils.ASCIIUtils();
    }


    /**
     * Gets the object relates to a character control according to the given Character code.
     *
     * @param charCode Character code string
     * @return the instance relayed to the given Character code.
     */
    public static CharControl getCharControlFromCode(String charCode) {
        // The match is exact and case-sensitive; null or any other name gives the ASCII control.
        return ("SJIS".equals(charCode)) ?
            new CharCodeUtils.SJISUtils() :
                ("EUC-KR".equals(charCode) || "EUC-KO".equals(charCode)) ? new CharCodeUtils.HangulUtils()
                    : new CharCodeUtils.ASCIIUtils();
    }



    //  Inner classes for each character code
    //-------------------------------------------------------------------

    /**
     * Abstract class for each character code.
     * Each character code class extend from this and
     * override methods shown below.
     */
    public static abstract class CharControl
    {
        /**
         * Gets the character code string.
         *
         * @return character code string
         */
        public abstract String getCharCode();


        /**
         * Gets byte length of the specified string.
         * @param str the string that you want to get byte length
         * @return the byte length
         */
        public int getByteLength(String str) {
            // Returns -1 instead of throwing when the charset is unsupported or str is null, so
            // callers must check for it.
            try {
                return str.getBytes(getCharCode()).length;
            } catch (Exception ex) {
                logger.error("getByteLength() error: " + ex);
                return -1;
            }
        }

        /**
         * Determines whether the specified string is valid within this character code or not.
         * Note: "\n" is not valid string.
         *
         * @param str the string that you want to check
         * @return true if the specified string is valid within this character code
         */
        public boolean isValidString(String str) {
            return isValidString(str, false);
        }


        /**
         * Determines whether the specified string is valid within this character code or not.
         * If you set allowNewLine true, "\n" will treat as valid string.
         *
         * @param str the string that you want to check
         * @param allowedNewLine set true, if you need "\n"
         * @return true if the specified string is valid within this character code
         */
        public boolean isValidString(String str, boolean allowedNewLine) {

            Pattern validRegexp
                = Pattern.compile("[ \\t\\x0B\\f\\r\\da-zA-Z!#\\$%&'\\(\\)\\*\\+\\-\\./:;<=>\\?@\\[\\]\\\\\\^_{\\|}~]");

            int len = str.length();
            for (int i=0; i<len; i++) {

                // Each UTF-16 unit is tested alone, so a surrogate pair is judged by its halves;
                // anything outside the pattern goes to the subclass's isValidMBChar.
                String c = str.substring(i, i+1);
                if (validRegexp.matcher(c).matches()) {
                    continue;
                }

                if (allowedNewLine && c.equals("\n")) {
                    continue;
                }

                if (!isValidMBChar(str.charAt(i))) {
                    return false;
                }
            }

            return true;
        }


        /**
         *  Determines whether the specified character is valid within this character code or not.
         * @param c    The target character.
         * @return    true if the specified character is valid within this character code.
         */
        abstract protected boolean isValidMBChar(char c);

       /**
        * Gets the first character of sort key string used in the contact list.
        *
        * @param sortKey  The contact name string.
        * @return  The first chara of sort key string.
        */
        public char getSortKeyChar(String sortKey) {

            sortKey = getValidSortKey(sortKey);

            // Gives char 0 when the converted key is null or empty, e.g. for a null sortKey.
            return (sortKey != null && !sortKey.isEmpty()) ? sortKey.charAt(0) : 0;
        }


        /**
         * Determines whether the specified string is valid as 'kana' or not.
         * Actually, only SJIS code overrides this method.
         *
         * @param kana  The string that you want to check.
         * @return true if the specified string is valid within 'kana' reading.
         */
        public boolean isValidKana(String kana) {
            return true;

        }

        /**
         * Gets a valid kana string from the specified string.
         * Actually, only SJIS code overrides this method.
         *
         * @param kana  the kana string that you want to get valid kana string
            * @return a kana String
         */
        public String getValidKana(String kana) {
            return null;
        }

        /**
         * Determines whether a character is allowed in a kana reading.
         * Actually, only SJIS code overrides this method.
         *
         * @param c the character
         * @return true if it is allowed
         */
        public boolean isValidKanaChar(char c) {
            return true;
        }

        /**
         * Gets the form of a string that the contact list's search tabs are checked against.
         * Actually, only SJIS code overrides this method.
         *
         * @param str the string
         * @return the string to check
         */
        public String getCheckString(String str) {
            return str;
        }

        /**
         * Gets the character a string is put under in the contact list's search tabs.
         *
         * @param str the string
         * @return the first character of its check string, or 0 for null or empty
         */
        public char getCharForTabCheck(String str) {
            if (str != null && str.length() > 0) {
                return getCheckString(str).charAt(0);
            }
            return (char)0;
        }

        /**
         * Modifies search string for get search result.
         *
         * @param str String you want to change.
         * @return changed string.
         */
        public String getSearchString(String str) {
            // Width folding runs before lower-casing, so full-width letters also end up as
            // lower-case ASCII; null stays null.
            str = toHalfChar(str);
            if (str != null) str = str.toLowerCase();
            return str;
        }

        /**
         * Converts the specified string to half char.
         *
         * @param str String you want to change.
         * @return changed string.
         */
        public String toHalfChar(String str) {

            // Half-width voiced and semi-voiced marks, appended after a base kana to spell the
            // voiced forms.
            char[] marks = {(char)0xFF9E, (char)0xFF9F};

            if (str == null) {
                return null;
            }

            StringBuilder buf = new StringBuilder();
            int len = str.length();
            for (int i=0; i<len; i++) {

                char c = str.charAt(i);

                // These width folds run for every subclass and yield ASCII, which the katakana
                // step below never matches.
                if (c >= 0xFF10 && c <= 0xFF19) { // #
                    c = (char)(c - 0xFF10 + 0x30);
                } else if (c == 0x30FC) { // ー
                    c = (char)(0x2D);
                } else if (c == 0x3000) { // space
                    c = (char)(0x20);
                } else if (c >= 0xFF21 && c <= 0xFF3A) { // A-Z
                    c = (char)(c - 0xFF21 + 0x41);
                } else if (c >= 0xFF41 && c <= 0xFF5A) { // a-z
                    c = (char)(c - 0xFF41 + 0x61);
                }

                // Only an SJIS control narrows katakana; the ASCII and Hangul controls keep it as
                // is. The range ァ..ヶ is 0x30A1..0x30F6.
                if ((this instanceof CharCodeUtils.SJISUtils) && c >= 'ァ' && c <= 'ヶ') {

                    // Small and large wa both map to the one half-width ﾜ, so this step cannot be
                    // undone exactly.
                    if (c == 'ヮ' || c == 'ワ') {
                        c = (char)0xFF9C;
                    }  else if (c == 'ヲ') {
                        c = (char)0xFF66;
                    } else if (c == 'ン') {
                        c = (char)0xFF9D;
                    } else if (c == 'ッ') {
                        c = (char)0xFF6F;
                    } else if (c == 'ヵ') {
                         c = (char)0xFF76;
                    } else if (c == 'ヶ') {
                         c = (char)0xFF79;
                    } else if (c == 'ヴ') {
                         // One full-width kana becomes two half-width chars, ｳ and then the voiced
                         // mark, so the output can be longer than the input.
                         buf.append((char)0xFF73);
                         c = marks[0];
                    } else if (c>= 'ナ' && c<= 'ノ'){
                        c = (char)(c - 0x30CA + 0xFF85);
                    } else if (c>= 'マ' && c<= 'モ'){
                        c = (char)(c - 0x30DE + 0xFF8F);

                    } else if (c>= 'ラ' && c<= 'ロ'){
                        c = (char)(c - 0x30E9 + 0xFF97);

                    } else if (c>= 'ァ' && c<= 'オ'){
                        // Small vowels have odd code points and large ones even, e.g. ァ 0x30A1
                        // gives 0xFF67 and ア 0x30A2 gives 0xFF71.
                        if (c%2 == 1) {
                            c = (char)((c - 0x30A1)/2 + 0xFF67);
                        } else {
                            c = (char)((c - 0x30A2)/2 + 0xFF71);
                        }

                   } else if (c>= 'ャ' && c<= 'ョ'){
                       // Small and large ya, yu, yo alternate the same way, e.g. ヤ 0x30E4 gives
                       // 0xFF94.
                       if (c%2 == 1) {
                           c = (char)((c - 0x30E3)/2 + 0xFF6C);
                       } else {
                           c = (char)((c - 0x30E4)/2 + 0xFF94);
                       }

                   } else if (c>= 'カ' && c<= 'ヂ'){
                       // In this run the plain kana is odd and its voiced form follows at the even
                       // point; a voiced form becomes the base half-width kana plus marks[0], e.g.
                       // ガ 0x30AC gives 0xFF76, 0xFF9E.
                       if (c%2 == 0) {
                            buf.append((char)((c - 0x30AB)/2 + 0xFF76));
                            c = marks[0];
                       } else {
                            c = (char)((c - 0x30AB)/2 + 0xFF76);
                       }
                   } else if (c>= 'ツ' && c<= 'ド'){
                       // From ツ the parity flips and plain forms are even, so ヅ 0x30C5 gives
                       // 0xFF82 plus marks[0].
                       if (c%2 == 1) {
                            buf.append((char)((c - 0x30C4)/2 + 0xFF82));
                            c = marks[0];
                       } else {
                            c = (char)((c - 0x30C4)/2 + 0xFF82);
                       }
                   } else {
                       // Here c is in the ハ row, stored in triples of plain, voiced and
                       // semi-voiced forms from 0x30CF; the remainder picks the mark, e.g. パ
                       // 0x30D1 gives 2/3 = 0, so 0xFF8A followed by marks[1].
                       if ((c - 0x30CF)%3 == 0) {
                            c = (char)((c - 0x30CF)/3 + 0xFF8A);
                       } else {
                            buf.append((char)((c - 0x30CF)/3 + 0xFF8A));
                            c = marks[(c - 0x30CF)%3 - 1];
                       }
                   }
                }
                buf.append(c);
            }

            return buf.toString();
        }

        /**
         * Get valid string which is valid with the specified character code.
         * If you set wrong character, the string will be returned after converted to valid.
         * Otherwise, the input string will be returned.
         * @param str String you want to check validity.
         * @return Valid String.
         */
        public abstract String getValidString(String str);


        /**
         * Get valid string which can be used as SortKey string.
         * If the input string can be used as a SortKey string, it will be
         * returned without conversion.
         *
         * @param sortKey  String you are checking.
         * @return a SortKey string converted from input string.
         */
        public abstract String getValidSortKey(String sortKey);
    }

    /**
     * Japanese character code utility class
     */
    private static class SJISUtils extends CharControl
    {
        private static String CHAR_CODE = "SJIS";

        public String getCharCode() {
            return CHAR_CODE;
        }

        public String getValidString(String str) {
            return toFullChar(str, false);
        }

        @Override
        public String getCheckString(String str) {
            return toFullChar(str, false);
        }

        public String getValidSortKey(String sortKey) {
            // Sort keys additionally map hiragana to katakana; valid strings from getValidString
            // keep their hiragana.
            return toFullChar(sortKey, true);
        }

        public boolean isValidKana(String str) {

            // Null or empty counts as valid kana.
            if (str == null || str.isEmpty()) return true;

            for (int i=0; i<str.length(); i++) {
                char c = str.charAt(i);
                if(! isValidKanaChar(c) )return false;
            }
            return true;
        }

        public String getValidKana(String kana) {

            StringBuilder sb = new StringBuilder();
            int len = kana.length();
            for (int i=0; i<len; i++) {

                char c = kana.charAt(i);
                // One invalid character makes the whole result null, never a partial string.
                if (! isValidKanaChar(c)){
                    return null;
                }
                // leading full-width spaces are dropped
                if (! (c == 0x3000 && sb.toString().isEmpty())){
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Determines whether the specified character is allowed in a kana reading:
         * full-width katakana, the long vowel mark, the full-width space and
         * full-width digits and letters.
         *
         * @param c  String you are checking.
         * @return
         *      true: valid character in SJIS code
         *  false: invalid character in SJIS code
         */
        @Override
        public boolean isValidKanaChar(char c) {
            if(
                    !(  (c >= 'ァ' && c <= 'ヶ') || c == 'ー' || c == 0x3000   // 全角カタカナと全角の英数字
                        ||(c >= 0xFF10 && c <= 0xFF19)  ||  (c >= 0xFF41 && c <= 0xFF5A)  || (c >= 0xFF21 && c <= 0xFF3A)) ) {
                return false;
            }
            return true;
        }

        protected boolean isValidMBChar(char c) {

            try {
                byte[] sjis = String.valueOf(c).getBytes(CHAR_CODE);

                int s_len = sjis.length;
                // Characters the charset cannot map come back as a one-byte replacement, so they
                // are rejected here as well.
                if (s_len != 2) {
                    return false; // SJIS uses 2 bytes
                }

                // Convert SJIS(MS932) byte into hex text ex. A1A7
                StringBuilder sb = new StringBuilder(s_len * 2);
                for (int j=0; j<s_len; j++) {
                    int bt = (sjis[j] & 0xFF);
                    if (bt < 0x10) {
                        sb.append("0");
                    }
                    sb.append(Integer.toHexString(bt));
                }

                String codeStr = sb.toString();
                // The zero padding above keeps each byte at two hex digits, so the first two are
                // the lead byte; e.g. bytes 0x82 0xA0 give "82a0", front 0x82, tail 0xA0.
                int front = Integer.decode("0x" + codeStr.substring(0, 2));
                int tail  = Integer.decode("0x" + codeStr.substring(2));

                // Accepted only with a lead byte of 0x81..0x9F or 0xE0..0xFC and a trail byte of
                // 0x40..0x7E or 0x80..0xFC; any exception also gives false.
                if (front >= 0x81 && front <= 0x9F ||
                    front >= 0xE0 && front <= 0xFC) {

                    if (tail >= 0x40 && tail <= 0x7E ||
                        tail >= 0x80 && tail <= 0xFC) return true;
                }

        } catch (Exception e) {
        }

        return false;
    }



    /**
     * Converts the specified string to Full char in SJIS character code.
     *
     * @param str String you want to change.
     * @param changeToKatakana set true to also convert hiragana to katakana.
     * @return changed string.
     */
    public String toFullChar(String str, boolean changeToKatakana) {

        if (str == null) {
            return null;
        }

        StringBuilder buf = new StringBuilder();
        int len = str.length();
        for (int i=0; i<len; i++) {

            char c = str.charAt(i);

            // ASCII digits, letters, space and hyphen are widened, e.g. '5' 0x35 becomes 0xFF15.
            if (c >= '0' && c <= '9') { // 1-0
                c = (char)(c - '0' + 0xFF10);
            } else if (c == '-') { // ハイフン
                c = (char)(0x30FC);
            } else if (c == ' ') { // space
                c = (char)(0x3000);
            } else if (c >= 'A' && c <= 'Z') { // A-Z
                c = (char)(c - 'A' + 0xFF21);
            } else if (c >= 'a' && c <= 'z') { // a-z
                c = (char)(c - 'a' + 0xFF41);
            } else  if (c >= 0xFF66 && c <= 0xFF9F) { // 半角カナ文字
                if (c == 0xFF9C) {
                    c = (char)0x30EF;
                }  else if (c == 0xFF66) {
                    c = (char)0x30F2;
                } else if (c == 0xFF9D) {
                    c = (char)0x30F3;
                } else if (c == 0xFF6F) {
                    c = (char)0x30C3;
                } else if (c == 0xFF70) {
                     c = (char)0x30FC;
                } else if (c>= 0xFF85 && c<= 0xFF89){
                    c = (char)(c - 0xFF85 + 0x30CA);
                } else if (c>= 0xFF8F && c<= 0xFF93){
                    c = (char)(c - 0xFF8F + 0x30DE);
                } else if (c>= 0xFF97 && c<= 0xFF9B){
                    c = (char)(c - 0xFF97 + 0x30E9);
                } else if (c>= 0xFF67 && c<= 0xFF6B){
                    // Small vowels take the odd full-width code points from 0x30A1, hence *2;
                    // large vowels take the even ones from 0x30A2.
                    c = (char)((c - 0xFF67)*2 + 0x30A1);
                } else if (c>= 0xFF71 && c<= 0xFF75){
                    c = (char)((c - 0xFF71)*2 + 0x30A2);
                    // ｳ followed by a voiced mark becomes the single kana 0x30F4, and the mark is
                    // skipped.
                    if (c == 0x30A6  && i< str.length() - 1) {
                        char c2 = str.charAt(i+1);
                        if (c2==(char)0xFF9E){
                           c = 0x30F4;
                           i++;
                       }
                    }
                } else if (c>= 0xFF6C && c<= 0xFF6E){
                    c = (char)((c - 0xFF6C)*2 + 0x30E3);
                } else if (c>= 0xFF94 && c<= 0xFF96){
                    c = (char)((c - 0xFF94)*2 + 0x30E4);
                } else if (c>= 0xFF76 && c<= 0xFF81){
                    c = (char)((c - 0xFF76)*2 + 0x30AB);
                    // A following voiced mark is merged, since the voiced kana is the next code
                    // point: ｶﾞ gives 0x30AB + 1 = 0x30AC, and i++ keeps the mark from being
                    // copied.
                    if (i< str.length() - 1) {
                          char c2 = str.charAt(i+1);
                          if (c2 == (char)0xFF9E){ // 濁点(゛)が来たら、、
                                 c++;
                                 i++;
                          }
                     }
                } else if (c>= 0xFF82 && c<= 0xFF84){
                    c = (char)((c - 0xFF82)*2 + 0x30C4);
                    if (i< str.length() - 1) {
                          char c2 = str.charAt(i+1);
                          if (c2 == (char)0xFF9E){ // 濁点(゛)が来たら、、
                                 c++;
                                 i++;
                          }
                     }
                } else if (c == 0xFF9E) { // 濁点(゛)
                    c = (char)0x309B;
                } else if (c == 0xFF9F) { // 半濁点(゜)
                    c = (char)0x309C;
                } else {
                    // Half-width ハ..ホ are spaced three apart in full width, e.g. ﾎ 0xFF8E becomes
                    // 4*3 + 0x30CF = 0x30DB.
                    c = (char)((c - 0xFF8A)*3 + 0x30CF);
                    if (i< str.length() - 1) {
                          char c2 = str.charAt(i+1);
                          if (c2 == (char)0xFF9E){ // 濁点(゛)が来たら、、
                                 c++;
                                 i++;
                          } else if(c2 == (char)0xFF9F && c>=0x30CF & c<=0x30DB){ // 半濁点(゜)
                                 c+=2;
                                 i++;
                          }
                     }
                }
            } else if (changeToKatakana && (c >= 'ぁ' &&  c <= 'ゖ')) { // ひらがな
                c = (char)(c + 0x60);
            }
            buf.append(c);
        }
        return buf.toString();
    }
}


  /**
   * Hangul character code utility class
   */
  private static class HangulUtils extends CharControl{

      private static String CHAR_CODE = "EUC-KR";

      public String getCharCode(){
          return CHAR_CODE;
      }

      /**
       * The 19 initial consonants as jamo, indexed by the quotient of the syllable offset.
       */
      private static final int INITIAL_SOUND_UNICODE[] = {0x3131,0x3132,0x3134,0x3137,0x3138,0x3139,0x3141,
          0x3142,0x3143,0x3145,0x3146,0x3147,0x3148,0x3149,0x314A,0x314B,0x314C,0x314D,0x314E};

      /**
       * 44032..55203 is the precomposed Hangul syllable range, and 588 syllables share each
       * initial consonant.
       */
      public  static final int HANGUL_BEGIN_UNICODE = 44032;
      public  static final int HANGUL_END_UNICODE = 55203;
      public  static final int HANGUL_BASE_UNIT = 588;

      /**
       * 入力された頭文字がハングルだったときに頭子音を返す。
       *  입력된 이니셜이 한글인 경우에는 이니셜의 초성을 반환한다.
       */
      public static char getHangulInitialSound(String str) {

          if ((str == null) || (str.length() <= 0)) return 0;

          int code = str.charAt(0);
          if (code>= HANGUL_BEGIN_UNICODE && code<= HANGUL_END_UNICODE) {
              // Each initial consonant spans 588 syllables, so the quotient picks one of the 19
              // table entries: 44032 gives 0, 44620 gives 1, 55203 gives 18.
              int consonantIndex = (code - HANGUL_BEGIN_UNICODE)/HANGUL_BASE_UNIT;
              return  (char)INITIAL_SOUND_UNICODE[consonantIndex];
          }
          return (char)code;
      }


      protected boolean isValidMBChar(char c) {

          // Only the ASCII space and precomposed syllables pass; loose jamo do not.
          if (c == 0x20 || (c >= HANGUL_BEGIN_UNICODE && c<= HANGUL_END_UNICODE)) {
              return true;
          }
          return false;

      }

    public String getValidString(String str) {
        return str;
    }

    public String getValidSortKey(String str) {

      if (str == null) return null;

      StringBuilder buf = new StringBuilder();

      if ((str != null) && (str.length() > 0)) {

          // Only the first character, as its initial consonant, is kept for the sort key; an
          // empty string gives "".
          int code = str.charAt(0);
          if (code>= HangulUtils.HANGUL_BEGIN_UNICODE && code<= HangulUtils.HANGUL_END_UNICODE) {
              int consonantIndex = (code - HangulUtils.HANGUL_BEGIN_UNICODE)/HangulUtils.HANGUL_BASE_UNIT;
              buf.append((char)HangulUtils.INITIAL_SOUND_UNICODE[consonantIndex]);
          } else {
              buf.append((char)code);
          }
      }
      return buf.toString();
    }

  }


  /**
   * ASCII character code utility class
   */
  private static class ASCIIUtils extends CharControl{

      /**
       * getByteLength therefore counts UTF-8 bytes for this control.
       */
      private static String CHAR_CODE = "UTF-8";

      public String getCharCode(){
          return CHAR_CODE;
      }

      /**
       * No multibyte character is accepted, so isValidString passes only characters in its ASCII
       * pattern.
       */
      protected boolean isValidMBChar(char c) {
          return false;
      }

      public String getValidString(String str) {
          return toHalfChar(str);
      }

      public String getValidSortKey(String sortKey) {
          return toHalfChar(sortKey);
      }
  }



}
