/*
 * Provides stateless checks for user-entered server addresses, digit-only numbers and codes, and
 * inclusive integer ranges such as TCP ports.
 */
package net.java.dalvinix.communicator.util;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputCheckUtils
{

    private static final Logger logger = Logger.getLogger(InputCheckUtils.class);

    public static boolean isValidServer(String address)
    {
        if (address == null || address.isEmpty())
            return false;

        // check IP
        Matcher m = Pattern.compile("([1-9][0-9]{0,2})\\.(0|[1-9][0-9]{0,2})\\.(0|[1-9][0-9]{0,2})\\.(0|[1-9][0-9]{0,2})").matcher(address);
        if (m.matches())
        {
            int val, i;
            boolean isIp = true;
            for (i=1; i<=4; i++)
            {
                val = Integer.valueOf(m.group(i));
                if (val > 255)
                {
                    isIp = false;
                    break;
                }
            }
            if (isIp)
                return true;
        }

        // check FQDN
        m = Pattern.compile("(([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])\\.)*([A-Za-z]|[A-Za-z][A-Za-z\\-]*[A-Za-z0-9])").matcher(address);
        if (m.matches())
        {
            try {
                // This performs a name lookup, which can block, and any lookup failure returns
                // false.
                if (InetAddress.getByName(address) == null)
                    return false; // invalid address
            } catch (Exception ex) {
                logger.error("FQDN getByName() failed: " + ex);
                return false;
            }
        }
        else
            return false;

        return true;
    }

    /**
     * The number must be non-null, and the empty string counts as valid.
     */
    public static boolean isValidExtNum(String number)
    {
        Pattern pattern = Pattern.compile("\\d*");
        if (!pattern.matcher(number).matches())
            return false;
        return true;
    }

    /**
     * Unlike isValidExtNum, null is accepted here.
     */
    public static boolean isValidTenantCode(String tenantCode)
    {
        if(tenantCode == null || tenantCode.isEmpty()){
            return true;
        }
        Pattern pattern = Pattern.compile("\\d*");
        if (!pattern.matcher(tenantCode).matches())
            return false;
        return true;
    }
    
    public static boolean isValidPort(int port)
    {
    	return isInValidRangeNum(port, 1, 65535);
    }
    
    /**
     * Both bounds are inclusive, so isValidPort accepts 1 and 65535 and rejects 0.
     */
    public static boolean isInValidRangeNum(int num, int min, int max)
    {
    	if (num < min)
    		return false;
    	if (num > max)
    		return false;
    	
    	return true;
    }
}
