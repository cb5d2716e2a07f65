/*
 * Build-time switches read as constants. With TYPE fixed to DEFAULT, VERSION_POSTFIX is null,
 * isForFreePos returns false, and isUseFax and showCopyRight return true. X64 being false makes
 * X64_TAG empty. FORCE_RESTORE_CONFIG is the only one that is not final and can be changed while
 * running.
 */
package net.java.dalvinix.communicator.util;

import java.util.Locale;

public class CompileUtils {
	private enum CompileType {
		DEFAULT,
		POS,
		OEM_ALEXON
	}
	private final static CompileType TYPE	= CompileType.DEFAULT;


	//64bit版フラグ
	private final static boolean X64 = false;

	//複数アカウントでの利用可否
	public final static boolean FOR_MULTI_ACCOUNT = false;

	//config復元強制フラグ
	public static boolean FORCE_RESTORE_CONFIG = false;

	//デモファームウェア使用フラグ
	public final static boolean IS_DEMO_FIRMWARE = false;

	//デフォルトロケール
	public final static Locale DEFAULT_LOCALE = Locale.JAPAN;


	//FreePOS版の場合は"-POS"、OEM版の場合は"-A"バージョンとする
	public final static String VERSION_POSTFIX =
			(TYPE==CompileType.POS ? "-POS" :
				(TYPE==CompileType.OEM_ALEXON ? "-A" : null));


	public final static String X64_TAG = (X64 ? "-x64" : "");
	
	public static boolean isForFreePos() {
		return TYPE == CompileType.POS;
	}
	
	public static boolean isUseFax() {
		return TYPE != CompileType.OEM_ALEXON;
	}
	
	public static boolean showCopyRight() {
		return TYPE != CompileType.OEM_ALEXON;
	}
}
