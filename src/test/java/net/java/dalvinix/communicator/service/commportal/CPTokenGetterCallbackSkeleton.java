package net.java.dalvinix.communicator.service.commportal;

import java.util.HashMap;

/**
 * A token callback that does nothing, asks for no validity period and no capability; tests
 * override what they need.
 */
public class CPTokenGetterCallbackSkeleton implements CPTokenGetterCallback
{
    @Override
    public void onDataReceived(String token, HashMap<String, Object> tokenObjectAsMap)
    {
    }

    @Override
    public void onDataError(CPDataError dataError)
    {
    }

    @Override
    public int getValidFor()
    {
        return 0;
    }

    @Override
    public Capability getCapability()
    {
        return null;
    }
}
