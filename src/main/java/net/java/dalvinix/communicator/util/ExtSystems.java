/*
 * Builds, once at class load, the list of external-system types offered for this build, dropping
 * or renaming some types by the OEM firm type that CompileUtils reports. Callers then look up a
 * type by its key among only the listed types and get a freshly created ExtSystem with the call
 * peer info attached. The default system is whichever type ends up first in that filtered list.
 */
package net.java.dalvinix.communicator.util;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.service.protocol.CallPeerInfo;

public class ExtSystems
{

    private static final Logger logger = Logger.getLogger(ExtSystems.class);
    /**
     * Holds types in enum declaration order, minus those skipped for the current firm type. It is
     * never empty, because EXT_URL and EXT_APP are never skipped.
     */
    private static final ExtSysType[] DISP_TYPE_LIST;

    static
    {
        List<ExtSysType> types = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ExtSysType type : ExtSysType.values())
        {
            String name = type.getDispName();
            switch (type)
            {
                // On OEM_ADJUSTONE both PBX and CLOUD are skipped, so CLOUD_DIRECT becomes the
                // first entry and the default. On OEM_BELLTECHNOS only CLOUD is skipped, so PBX
                // stays the default.
                case PBX:
                    if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE))
                        continue;
                    break;
                case CLOUD:
                    if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE) ||
                        CompileUtils.isFirmType(CompileUtils.FirmType.OEM_BELLTECHNOS))
                        continue;
                    break;
                case CLOUD_DIRECT:
                    if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE) ||
                        CompileUtils.isFirmType(CompileUtils.FirmType.OEM_BELLTECHNOS))
                        name = ExtSystem2.DISP_NAME;
                    break;
                default:
                    break;
            }
            types.add(type);
            names.add(name);
        }
        DISP_TYPE_LIST = types.toArray(new ExtSysType[types.size()]);
    }

    /**
     * Each constant pairs the key used for lookups with a display name and the ExtSystem class to
     * instantiate.
     */
    public static enum ExtSysType
    {
        PBX("NONE", ExtSystem1.DISP_NAME, ExtSystem1.class),
        CLOUD("MOT", ExtSystem2.DISP_NAME, ExtSystem2.class),
        CLOUD_DIRECT("MOT_DIRECT", ExtSystem5.DISP_NAME, ExtSystem5.class),
        EXT_URL("URL", ExtSystem3.DISP_NAME, ExtSystem3.class),
        EXT_APP("APP", ExtSystem4.DISP_NAME, ExtSystem4.class);

        private String mKey;
        private String mDispName;
        private Class<? extends ExtSystem> mClz;

        ExtSysType(String key, String dispName, Class<? extends ExtSystem> clz)
        {
            mKey = key;
            mDispName = dispName;
            mClz = clz;
        }

        public String getKey()
        {
            return mKey;
        }

        /**
         * In the same builds where CLOUD is left out of the list, CLOUD_DIRECT is shown under
         * ExtSystem2's name.
         */
        public String getDispName()
        {
            if (this == CLOUD_DIRECT &&
                (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE) ||
                 CompileUtils.isFirmType(CompileUtils.FirmType.OEM_BELLTECHNOS)))
                return ExtSystem2.DISP_NAME;
            else
                return mDispName;
        }

        /**
         * Each call reflectively creates a new instance through the no-arg constructor. If
         * instantiation fails, the stack trace is printed and null is returned.
         */
        public ExtSystem getSystem()
        {
            try {
                return mClz.newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }


    public static ExtSysType[] getTypeList()
    {
        return DISP_TYPE_LIST;
    }

    public static ExtSystem getDefault()
    {
        return getDefault(null);
    }

    public static ExtSystem getDefault(CallPeerInfo info)
    {
        return getExtSys(DISP_TYPE_LIST[0].getKey(), info);
    }

    public static ExtSystem getExtSys(String key)
    {
        return getExtSys(key, null);
    }

    /**
     * Returns null for a null key, for an unknown key, or for the key of a type hidden in this
     * build (for example "NONE" on OEM_ADJUSTONE). The info, which may be null, is set only on a
     * created instance.
     */
    public static ExtSystem getExtSys(String key, CallPeerInfo info)
    {
        if (key == null)
            return null;

        ExtSystem extSys = null;
        for (ExtSysType type : DISP_TYPE_LIST)
        {
            if (key.equals(type.getKey()))
            {
                extSys = type.getSystem();
                break;
            }
        }
        if (extSys != null)
            extSys.setCallPeerInfo(info);
        return extSys;
    }
}
