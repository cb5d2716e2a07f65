package net.java.dalvinix.communicator.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化ヘルパー
 * 共通鍵暗号アルゴリズムによる暗号化・復号とBase64変換
 */
public class CipherHelper {
	// ログ取得
    private static final Logger logger
    	= Logger.getLogger(CipherHelper.class);
    
	/**
     * データ暗号化
     * @param data 暗号化する元データ
     * @param algorithm 暗号化に使う共通鍵暗号アルゴリズム(AES, DES等)
     * @param blockCipherMode ブロック暗号利用モード(CBC, CFB, CTR等)
     * @param paddingMode パディング方式(NoPadding, PKCS5Padding等)
     * @param secretKey 共通鍵用文字列
     * @param iv 初期化ベクトル用文字列
     * @return 暗号化したデータ文字列
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws UnsupportedEncodingException
     */
    public static String encrypt(
    	String data, String algorithm, String blockCipherMode
    	, String paddingMode, String secretKey, String iv) 
    	throws NoSuchAlgorithmException, NoSuchPaddingException
		, InvalidKeyException, IllegalBlockSizeException
		, BadPaddingException, InvalidAlgorithmParameterException
		, UnsupportedEncodingException {
    	// アルゴリズム(AES, DES)/ブロック暗号利用モード(CBC, CFB, CTR等)/パディング方式(NoPadding, PKCS5Padding)いずれか
    	String tran = getTransformation(algorithm, blockCipherMode, paddingMode);
    	// 暗号アルゴリズムが取れない場合は空文字を返す
    	if (tran == null) {
    		// A blank algorithm gives "" instead of an exception, so callers cannot tell it from a
    		// real result by exception alone.
    		return "";
    	}
		// 暗号化
		byte[] encryptBytes = cipher(true, algorithm, tran, data.getBytes("UTF-8"), secretKey, iv);
		// 暗号化データをBase64エンコード
		byte[] base64Bytes = Base64.encode(encryptBytes);
		
		// Base64エンコードした暗号化バイト配列をString型に変換
		return new String(base64Bytes);
    }
    
    /**
     * データ復号
     * @param base64Data Base64エンコードして暗号化したデータ文字列
     * @param algorithm 暗号化に使う共通鍵暗号アルゴリズム(AES, DES等)
     * @param blockCipherMode ブロック暗号利用モード(CBC, CFB, CTR等)
     * @param paddingMode パディング方式(NoPadding, PKCS5Padding等)
     * @param secretKey 共通鍵用文字列
     * @param iv 初期化ベクトル用文字列
     * @return 復号したデータ文字列
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws UnsupportedEncodingException
     */
    public static String decrypt(
		String base64Data, String algorithm, String blockCipherMode
		, String paddingMode, String secretKey, String iv)
    	throws NoSuchAlgorithmException, NoSuchPaddingException
    	, InvalidKeyException, IllegalBlockSizeException
    	, BadPaddingException, InvalidAlgorithmParameterException
    	, UnsupportedEncodingException {
    	// アルゴリズム(AES, DES)/ブロック暗号利用モード(CBC, CFB, CTR等)/パディング方式(NoPadding, PKCS5Padding)いずれか
    	String tran = getTransformation(algorithm, blockCipherMode, paddingMode);
    	// 暗号アルゴリズムが取れない場合は空文字を返す
    	if (tran == null) {
    		// Same rule as encrypt: a blank algorithm gives "" without attempting to decode.
    		return "";
    	}
		// Base64デコードして元のデータに変換
    	byte[] encryptBytes = Base64.decode(base64Data);
		// 復号
		byte[] originalBytes = cipher(false, algorithm, tran, encryptBytes, secretKey, iv);
		
		// 復号したバイト配列をString型に変換
		return new String(originalBytes, "UTF-8");
    }
    
	/**
	 * 暗号処理<br>
	 * アルゴリズム(AES, DES)/ブロック暗号利用モード(CBC, CFB, CTR等)/パディング方式(NoPadding, PKCS5Padding)を指定する<br>
	 * 
	 * @param isEncrypt 暗号化するならtrue
	 * @param algorithm アルゴリズム(AES, DES)
	 * @param tran トランスフォーメーション(algorithm/ブロック暗号利用モード/パディング方式)
	 * @param byteData 元データ
	 * @param secretKey 暗号化用キー
	 * @param iv 初期化ベクトル
	 * @return 暗号化または復号済みデータ
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	private static byte[] cipher(
		boolean isEncrypt, String algorithm, String tran, byte[] byteData
		, String secretKey, String iv)
        throws UnsupportedEncodingException, NoSuchAlgorithmException
        , NoSuchPaddingException, InvalidKeyException
        , InvalidAlgorithmParameterException, IllegalBlockSizeException
        , BadPaddingException {
        
		// 秘密鍵パラメータ作成
		SecretKeySpec keySpec = new SecretKeySpec(
                secretKey.getBytes("UTF-8")
                , algorithm);
		// 初期化ベクトルパラメータ作成
		IvParameterSpec iv2 = new IvParameterSpec(
				iv.getBytes("UTF-8"));
		
		// An IvParameterSpec is passed when the transformation names a mode, so that mode must take
		// an IV. A bare algorithm uses the provider's default mode and is initialised without one.
		Cipher cipher = Cipher.getInstance(tran);
		boolean useIv = tran.indexOf('/') >= 0;
        if (isEncrypt) {
    		// The key and IV come from the UTF-8 bytes of the strings, so their byte lengths must
    		// suit the algorithm, e.g. 16 bytes for both with AES. Non-ASCII characters count as
    		// several bytes.
    		if (useIv) {
    			cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv2);
    		} else {
    			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
    		}
        } else {
        	if (useIv) {
        		cipher.init(Cipher.DECRYPT_MODE, keySpec, iv2);
        	} else {
        		cipher.init(Cipher.DECRYPT_MODE, keySpec);
        	}
        }
        // With NoPadding the input length must be a multiple of the block size, or
        // IllegalBlockSizeException is thrown. Decrypting with a different key or IV under padding
        // usually ends in BadPaddingException.
        return cipher.doFinal(byteData);
	}
	
	/**
	 * トランスフォーメーション("アルゴリズム/ブロック暗号のモード/パディング")<br>
	 * algorithmが空の場合はnullを返す<br>
	 * モードかパディングが空の場合は、algorithmをそのまま返す<br>
	 * algorithmが有効かどうかのチェックはしない<br>
	 * 
	 * @param algorithm アルゴリズム(AES, DES)
	 * @param blockCipherMode ブロック暗号利用モード(CBC, CFB, CTR等) 
  	 * @param paddingMode パディング方式(NoPadding, PKCS5Padding)いずれか
	 * @return アルゴリズムが空の場合はnull, モードかパディングが空の場合はalgorithmをそのまま返す。
	 * それ以外は"アルゴリズム/ブロック暗号のモード/パディング"の形式で返す。
	 */
	private static String getTransformation(
		String algorithm, String blockCipherMode, String paddingMode) {
		// アルゴリズムが取れないならnullを返す
		if (algorithm == null || algorithm.isEmpty()) {
			return null;
		}
		StringBuilder buf = new StringBuilder(algorithm);
		// トランスフォーメーション(algorithm/ブロック暗号利用モード/パディング方式(NoPadding, PKCS5Padding等))
		if (blockCipherMode != null
				&& !blockCipherMode.isEmpty()
				&& paddingMode != null
				&& !paddingMode.isEmpty()) {
			// Mode and padding are appended only together. ("AES", "CBC", "PKCS5Padding") gives
			// "AES/CBC/PKCS5Padding", but ("AES", "CBC", "") gives just "AES".
			buf.append("/")
			.append(blockCipherMode)
			.append("/")
			.append(paddingMode);
		}
		return buf.toString();
	}
}
