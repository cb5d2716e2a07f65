package org.jitsi.impl.unittest;

import static org.mockito.Mockito.lenient;

import mockit.Expectations;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Makes a mocked ConfigurationService hand out the given mocked global and
 * user scopes, with JMockit (constructor, {@link #record}) or Mockito
 * ({@link #recordForMockito}). Neither lookup has to happen.
 */
public class ConfigurationServiceExpectations
{
    public ConfigurationServiceExpectations(final ConfigurationService configService,
                                            final ScopedConfigurationService global,
                                            final ScopedConfigurationService user)
    {
        // JMockit only records from anonymous expectation blocks.
        new Expectations()
        {{
            configService.global(); result = global; minTimes = 0;
            configService.user(); result = user; minTimes = 0;
        }};
    }

    public static void record(ConfigurationService configService,
                              ScopedConfigurationService global,
                              ScopedConfigurationService user)
    {
        new ConfigurationServiceExpectations(configService, global, user);
    }

    public static void recordForMockito(ConfigurationService configService,
                                        ScopedConfigurationService global,
                                        ScopedConfigurationService user)
    {
        lenient().when(configService.global()).thenReturn(global);
        lenient().when(configService.user()).thenReturn(user);
    }
}
