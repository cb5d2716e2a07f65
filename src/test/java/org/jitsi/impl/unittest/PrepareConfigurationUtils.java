package org.jitsi.impl.unittest;

import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Mocks ConfigurationUtils statically (Mockito): its methods do nothing and
 * return defaults unless the test stubs them. The caller closes the mock.
 */
public class PrepareConfigurationUtils
{
    public static MockedStatic<ConfigurationUtils> prepareMocks()
    {
        return Mockito.mockStatic(ConfigurationUtils.class);
    }
}
