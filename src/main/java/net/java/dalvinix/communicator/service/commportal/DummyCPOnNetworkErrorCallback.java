/*
 * Test double for CPOnNetworkErrorCallback that records whether onNetworkError ran and the last
 * error it received.
 */
package net.java.dalvinix.communicator.service.commportal;

public class DummyCPOnNetworkErrorCallback implements CPOnNetworkErrorCallback
{
  public boolean wasCalled = false;
  public CPNetworkError networkError = null;

  @Override
  public void onNetworkError(CPNetworkError netError) {
    this.wasCalled = true;
    this.networkError = netError;
  }
}
