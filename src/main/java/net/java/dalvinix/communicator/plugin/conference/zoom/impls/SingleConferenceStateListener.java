/*
 * Callback contract whose one method receives an ExportedConference.ConferenceState value given as
 * the new state.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

public interface SingleConferenceStateListener {
	void onSingleConferenceStateChanged(final ExportedConference.ConferenceState newState);
}
