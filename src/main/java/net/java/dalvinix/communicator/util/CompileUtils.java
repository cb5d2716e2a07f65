package net.java.dalvinix.communicator.util;

import java.util.Locale;

import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;

public class CompileUtils {
    private static final Logger logger = Logger.getLogger(CompileUtils.class);

    /**
     * Build variants. DEFAULT has no version suffix, and any type not handled explicitly follows
     * the default paths below.
     */
    public enum FirmType {
        // default
        DEFAULT,
        POS,
        MOTFAX,
        OEM_ALEXON,
        OEM_MEGA,
        OEM_ADJUSTONE,
        OEM_BELLTECHNOS
    }

    /**
     * コンパイル時に設定してください.
     *
     * ファームウェアタイプ
     */
    private static final FirmType TYPE =
    	CompileUtils.FirmType.OEM_ADJUSTONE;
    /**
     *  64bit出力指定
     *
     * ※ x64ビット版を出力する場合
     */
    private static final boolean X64 = true;

    /**
     * バージョン名
     */
    public static final String VERSION_POSTFIX = CompileUtils.isFirmType(FirmType.POS) ? "-POS" :
            CompileUtils.isFirmType(FirmType.MOTFAX) ? "-FAX" :
                CompileUtils.isFirmType(FirmType.OEM_ALEXON) ? "-A" :
                    CompileUtils.isFirmType(FirmType.OEM_MEGA) ? "-M" :
                        CompileUtils.isFirmType(FirmType.OEM_ADJUSTONE) ? "-AD1" :
                            CompileUtils.isFirmType(FirmType.OEM_BELLTECHNOS) ? "-OP" : null;
    /**
     * 64bit用サフィックス
     */
    public static final String X64_TAG = X64 ? "(x64)" : "";

	/**
	 *  External Phoneのサポートを含めるかの設定
	 */
	public static final boolean FOR_MULTI_ACCOUNT = false;

	/**
	 * Configファイルの状態に依存しないで設定を復活させるフラグ （通常はfalse）
	 */
	public static boolean FORCE_RESTORE_CONFIG = false;

	/**
	 * ブラウザプロトコルをデモ版モードに切り替え可能かどうかのフラグ
	 */
	public static final boolean IS_DEMO_FIRMWARE = false;

	/**
	 *  デフォルトロケール設定
	 */

	public static final Locale DEFAULT_LOCALE = Locale.JAPANESE;

	/**
	 * ファームウェアタイプを判定します.
	 */
	public static boolean isFirmType(FirmType type)
	{
		// Reference comparison is enough for enum constants.
		return TYPE == type;
	}

	public static FirmType getFirmType()
    {
        return TYPE;
    }

	public static boolean isUseFax()
	{
		// OEM_ALEXON never uses fax and MOTFAX always does; every other build decides from the
		// configured default locale.
		switch (TYPE) {
		case OEM_ALEXON: return false;
        case MOTFAX: return true;
		default:
		    Locale locale = ResourceManagementServiceUtils.getLocale(UtilActivator.getConfigurationService().getString("net.java.dalvinix.communicator.service.resources.DefaultLocale"));
		    // Locale.equals compares language, country and variant, so only exactly Japanese with
		    // no country, or Chinese for Taiwan, enables fax.
		    if (Locale.JAPANESE.equals(locale) || Locale.TAIWAN.equals(locale)) {
		        return true;
		    } else {
			    return false;
		    }
		}
	}

	public static boolean showCopyRight()
	{
		switch (TYPE) {
		    case OEM_ALEXON:
		    case OEM_MEGA:
		    case OEM_ADJUSTONE:
		    case OEM_BELLTECHNOS: return false;
		default:
			return true;
		}
	}

	/**
	 * Cache for getApplicationName; null means not yet resolved.
	 */
	public static String applicationName = null;
    public static String getApplicationName()
    {
        // Resolved on first call from a firm-specific key, for example
        // app.info.APPNAME_OEM_ADJUSTONE; types without their own key use the _MOT key. A null
        // lookup result is not cached, so the next call looks it up again.
        if (applicationName == null) {
            String s = "app.info.APPNAME_";
            s += isFirmType(CompileUtils.FirmType.OEM_MEGA) ? "OEM_MEGA":
                isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE) ? "OEM_ADJUSTONE":
                    isFirmType(CompileUtils.FirmType.OEM_BELLTECHNOS) ? "OEM_BELLTECHNOS" :
                        "MOT";
            applicationName = UtilActivator.getResources().getI18NString(s);
        }
        return applicationName;
    }

}
