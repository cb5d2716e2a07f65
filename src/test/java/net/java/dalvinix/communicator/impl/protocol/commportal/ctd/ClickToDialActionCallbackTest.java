package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import java.util.Map;

import mockit.Mocked;

import net.java.dalvinix.communicator.service.commportal.CommPortalService;

import org.junit.Assert;
import org.junit.Test;

/**
 * Only getRequestParams() is exercised; the mocked collaborators are just passed to the
 * constructor.
 */
public class ClickToDialActionCallbackTest
{
  @Mocked
  ClickToDialDataHandler mMockedClickToDialDataHandler;

  @Mocked
  ClickToDialStatusDisplayer mMockedStatusDisplayer;

  @Mocked
  CommPortalService mMockedCommPortalService;

  private ClickToDialActionCallback mCallback;

  /**
   * Arbitrary strings; getRequestParams() copies them unchanged, so they need not look like phone
   * numbers.
   */
  private static final String SOURCE_NUMBER = "srcNumber";
  private static final String TARGET_NUMBER = "targetNumber";

  @Test
  public void testGetRequestParams()
  {
    // Test that the phone numbers are populated
    createCallback(false);
    Map<String, Object> requestParams = mCallback.getRequestParams();
    Assert.assertEquals(SOURCE_NUMBER, requestParams.get("callingDevice"));

    // Check the request parameter for prompting the user
    Assert.assertEquals("prompt", requestParams.get("autoOriginate"));

    // And that the target number is populated
    Assert.assertEquals(TARGET_NUMBER, requestParams.get("calledDirectoryNumber"));

    // Repeat with autoOriginate true
    createCallback(true);
    // autoOriginate is set only through the constructor, so a new callback is needed to test the
    // other value.
    requestParams = mCallback.getRequestParams();

    // Check the request parameter this time is an actual auto originate
    Assert.assertEquals("doNotPrompt", requestParams.get("autoOriginate"));
  }

  /**
   * Create the callback beginning a call. The autoOriginate parameter controls if the user
   * will be prompted before connecting the call.
   */
  private void createCallback(boolean autoOriginate)
  {
    mCallback = new ClickToDialActionCallback(SOURCE_NUMBER,
                                              TARGET_NUMBER,
                                              autoOriginate,
                                              mMockedClickToDialDataHandler,
                                              mMockedStatusDisplayer,
                                              mMockedCommPortalService);
  }

}
