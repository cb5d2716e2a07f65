package org.jitsi.impl.unittest;

import java.io.*;
import java.util.Properties;

import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Mocks ConfigurationUtils statically (Mockito): its methods do nothing and
 * return defaults unless the test stubs them, but for the phone number
 * regexes, which return the program's default values. The caller
 * closes the mock.
 */
public class PrepareConfigurationUtils
{
    private static final String PREFIX = "net.java.dalvinix.communicator.plugin.contactdetails.";

    /** The callable number regex ConfigurationUtils defaults to. */
    private static final String CALLABLE_REGEX = "^[0-9+*#]+$";

    public static MockedStatic<ConfigurationUtils> prepareMocks()
    {
        Properties defaults = new Properties();
        try (InputStream in = PrepareConfigurationUtils.class
                .getResourceAsStream("/resources/config/defaults.properties"))
        {
            defaults.load(new InputStreamReader(in, "UTF-8"));
        }
        catch (IOException | NullPointerException e)
        {
            throw new IllegalStateException("No config defaults on the class path", e);
        }

        MockedStatic<ConfigurationUtils> mock = Mockito.mockStatic(ConfigurationUtils.class);
        mock.when(ConfigurationUtils::getPhoneNumberIgnoreRegex)
            .thenReturn(defaults.getProperty(PREFIX + "PHONE_NUMBER_IGNORE_REGEX"));
        mock.when(ConfigurationUtils::getPhoneNumberCallableRegex)
            .thenReturn(CALLABLE_REGEX);
        return mock;
    }
}
