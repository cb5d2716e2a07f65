package net.java.dalvinix.communicator.impl.commportal;

/**
 * Handle login failures
 */
interface CPLoginFailureCallback
{
	/**
	 * Handles error while getting Cos service
	 */
	void handleCosServiceError();

	/**
	 * Handles error while getting Cos configuration
	 */
	void handleCosConfigError();
}
