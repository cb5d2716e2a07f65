/*
 * Tests how AnalyticsEvent builds its analytics JSON, using JMockit fakes so no real activator,
 * configuration or version services are needed. Before each test, setUpMocks replaces the
 * services, session id, uuid and alternate uid with fixed strings and turns the CommPortal URL
 * step into a no-op. This lets the output of toJSONForAnalytics and
 * createEnvironmentInfoForAnalytics be checked against known values. The environment tests also
 * fix the result of OSUtils.isMac and, on the Mac path, the os.version system property.
 */
package net.java.dalvinix.communicator.msw.impl.analytics;

import mockit.Expectations;
import mockit.Invocation;
import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.version.Version;
import org.jitsi.service.version.VersionService;
import org.jitsi.util.OSUtils;
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestAnalyticsEvent {
  @Before
  public void setUpMocks() {
    new MockUp<AnalyticsActivator>() {
      @Mock ConfigurationService getConfigService() {
        // Nested MockUps hand back mock instances, so getConfigService().global().getString(...)
        // gives the same string whatever property name is asked for.
        return new MockUp<ConfigurationService>() {
          @Mock ScopedConfigurationService global() {
            return new MockUp<ScopedConfigurationService>() {
              @Mock String getString(String propertyName) {
                return "GLOBAL SERVICE STRING";
              }
            }.getMockInstance();
          }
        }.getMockInstance();
      }
      @Mock VersionService getVersionService() {
        return new MockUp<VersionService>() {
          @Mock Version getCurrentVersion() {
            return new MockUp<Version>() {
              @Override
              @Mock public String toString() {
                return "1.0";
              }
            }.getMockInstance();
          }
        }.getMockInstance();
      }
      @Mock String getSessionId() {
        return "SESSION ID";
      }
    };

    new MockUp<ConfigurationUtils>() {
      @Mock
      public String getUuid()
      {
        return "UUID";
      }

      @Mock
      public String getAltAnalyticsUid()
      {
        return "ALTANALYTICSUID";
      }

      // Skip the static initializer
      @Mock
      void $clinit() {}
    };

    // A no-op here means building the environment JSON never runs the real CommPortal URL code.
    new MockUp<AnalyticsEvent>() {
      @Mock void addCommPortalUrlToEnvironment(JSONObject environment) {}
    };
  }


  @Test
  public void testDataInfo() {
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEventType.APP_STARTED);
    JSONObject data = event.toJSONForAnalytics();
    Assert.assertTrue(data.containsKey("name"));
    Assert.assertEquals("redacted", data.get("timestamp"));
    Assert.assertEquals("16cb46e03a(hash)", data.get("uuid"));
  }

  @Test
  public void testSYSRunningEventUuid() {
    // Unlike the APP_STARTED case, a SYS_RUNNING event is expected to carry the mocked uuid
    // unchanged.
    AnalyticsEvent event = new AnalyticsEvent(AnalyticsEventType.SYS_RUNNING);
    JSONObject data = event.toJSONForAnalytics();
    Assert.assertEquals("UUID", data.get("uuid"));
  }

  @Test
  public void testEnvironmentInfoContainsReleaseOnMac() {
    // Only isMac is recorded on OSUtils, returning true, so the Mac branch that adds os_release is
    // taken.
    new Expectations(OSUtils.class) {{
        OSUtils.isMac();
        result = true;
      }};
    mockSystemOSReleaseNumber("10.2");
    JSONObject environmentInfo = AnalyticsEvent.createEnvironmentInfoForAnalytics();
    Assert.assertEquals("10.2", environmentInfo.get("os_release"));
  }

  @Test
  public void testEnvironmentInfoMissingReleaseOnWin() {
    new Expectations(OSUtils.class) {{
        OSUtils.isMac();
        result = false;
      }};
    JSONObject environmentInfo = AnalyticsEvent.createEnvironmentInfoForAnalytics();
    Assert.assertFalse(environmentInfo.containsKey("os_release"));
  }

  private void mockSystemOSReleaseNumber(final String versionNumber) {
    // Only the os.version key gets the given value. Every other key goes to the real
    // System.getProperty through inv.proceed, so other properties still resolve.
    new MockUp<System>() {
      @Mock
      public String getProperty(Invocation inv, String key) {
        if (key.equals("os.version")) {
          return versionNumber;
        }
        return inv.proceed();
      }
    };
  }
}
