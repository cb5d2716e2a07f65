package net.java.dalvinix.communicator.impl.commportal;

import java.io.IOException;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.PrivacyUtils;
import net.java.dalvinix.communicator.util.ServerBackoff;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test case for WorkItemGetSessionId
 */
public class TestWorkItemGetSessionId
{
	WorkItemGetSessionId workItemGetSessionId;

	@Mocked
	InternalCommPortalService internalCommPortalService;
	@Mocked
	CPDataGetterCallback dataGetterCallback;
	@Mocked
	CPOnNetworkErrorCallback networkErrorCallback;
	@Mocked
	WorkTypeImpl workType;
	@Mocked
	HttpResponse httpResponse;
	@Mocked
	HttpEntity httpEntity;
	@Mocked
	Header locationHeader;
	@Mocked
	Header cookieHeader;
	@Mocked
	Header expiredCookieHeader;
	@Mocked
	Header randomCookieHeader;
	@Mocked
	HttpClient httpClient;
	@Mocked
	ServerBackoff backoff;
	@Mocked
	CommPortalService commPortalService;

	/**
	 * Mocking EntityUtils lets its static toString be replaced below, so no real entity stream is
	 * ever read.
	 */
	@Mocked
	EntityUtils entityUtils;

	@Before
	public void setup() throws IOException
	{
		// These are shared stubs. minTimes = 0 on each one stops a test that never reaches that
		// call from failing.
		new Expectations()
		{
			{
				workType.getHttpClient();
				result = httpClient;
				minTimes = 0;
				workType.getBackoff();
				result = backoff;
				minTimes = 0;
				// The delegate returns the URL unchanged, so logging gets the same string the code
				// under test used.
				PrivacyUtils.getLoggableCPURL(anyString);
				result = new Delegate()
				{
					String getLoggableURL(String url)
					{
						return url;
					}
				};
				minTimes = 0;

				// The delegate uses the mocked entity's own toString in place of reading its
				// content.
				EntityUtils.toString((HttpEntity) any);
				result = new Delegate()
				{
					String toString(HttpEntity entity)
					{
						return entity.toString();
					}
				};
				minTimes = 0;
			}
		};

		// The work item gets its HTTP client and backoff through the mocked workType stubs above.
		workItemGetSessionId = new WorkItemGetSessionId(networkErrorCallback,
				dataGetterCallback, internalCommPortalService, workType);
	}

	/**
	 * Tests that a URL is appropriately split on redirect when data is good.
	 */
	@Test
	public void testSuccessfulRedirectValidData()
	{
		// Given a good redirect URL:
		final String redirectUrl = "http://webportal.example/cust/AccessionSuccess.html";

		// These expectations have no minTimes, so each recorded call must happen at least once
		// during handleRedirect.
		new Expectations()
		{
			{
				httpResponse.getFirstHeader("Location");
				result = locationHeader;
				locationHeader.getValue();
				result = redirectUrl;
				dataGetterCallback.onDataReceived(redirectUrl);
				result = true;
				// This stubs the current service URL for the redirect path. The redirect must
				// still replace it, as verified below.
				internalCommPortalService.getUrl();
				result = "http://previous.example";
			}
		};

		// When handling the redirect
		boolean workComplete = workItemGetSessionId
				.handleRedirect(httpResponse);

		// Work has completed successfully
		Assert.assertTrue(workComplete);

		// The backoff timer was informed that a successful work item can now be
		// conducted.
		// AND
		// The service URL was extracted from the redirect URL.
		// You MUST check constraints declared by Verifications AFTER the
		// exercise and BEFORE the variable assertions declared by Verifications
		// will be done at the end after the test completes.
		new Verifications()
		{
			{
				backoff.onSuccess();
				internalCommPortalService
						.setUrl("http://webportal.example/cust");
			}
		};
	}

	/**
	 * Tests that a URL is not split on redirect when data is bad.
	 */
	@Test
	public void testSuccessfulRedirectInvalidData()
	{
		// Given a good redirect URL:
		final String redirectUrl = "http://webportal.example/cust/AccessionSuccess.html";

		new Expectations()
		{
			{
				httpResponse.getFirstHeader("Location");
				result = locationHeader;
				locationHeader.getValue();
				result = redirectUrl;
				// The callback rejects the redirect data, so the work must fail, count one backoff
				// error and leave the service URL alone.
				dataGetterCallback.onDataReceived(redirectUrl);
				result = false;
			}
		};

		// When handling the redirect
		boolean workComplete = workItemGetSessionId
				.handleRedirect(httpResponse);

		// Work has completed unsuccessfully
		Assert.assertFalse(workComplete);

		// AND
		// The service URL was not updated.
		// You MUST check constraints declared by Verifications AFTER the
		// exercise and BEFORE the variable assertions declared by Verifications
		// will be done at the end after the test completes.
		new Verifications()
		{
			{
				backoff.onError();
				internalCommPortalService.setUrl(anyString);
				times = 0;
			}
		};
	}

	/**
	 * Tests that handling a response does not complete the work and clears
	 * the service URL.
	 */
	@Test
	public void testHandlingResponse()
	{
		// When handling the response
		boolean workComplete = workItemGetSessionId.handleResponse(httpEntity);

		// Work has completed unsuccessfully
		Assert.assertFalse(workComplete);

		// The CP service URL has been NULLED
		// You MUST check constraints declared by Verifications AFTER the
		// exercise and BEFORE the variable assertions declared by Verifications
		// will be done at the end after the test completes.
		new Verifications()
		{
			{
				// A plain response that is not a redirect clears the stored service URL and does
				// not complete the work.
				internalCommPortalService.setUrl(null);
			}
		};
	}

}
