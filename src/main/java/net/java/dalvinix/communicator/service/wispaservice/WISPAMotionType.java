/*
 * Defines eleven fixed motion types as a plain enum with no fields or methods.
 */
package net.java.dalvinix.communicator.service.wispaservice;

public enum WISPAMotionType
{
	/**
	 * Reordering constants changes the values returned by ordinal() and compareTo.
	 */
	SHUTDOWN,
	RATING,
	UPDATE_INFO,
	CONFERENCING_EDUCATION,
	UPDATE_PROGRESS_INFO,
	ERROR,
	REFRESH_SSO_TOKEN,
	SHOW_LOGGING_IN,
	DISPLAY_CONTACT,
	NOTIFY_CONTACT_NOW_AVAILABLE,
	FETCH_GRAPH_API_ACCESS_TOKEN;
}
