package net.java.dalvinix.communicator.service.conference;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.Hasher;

/**
 * Base of the meeting services: keeps the ID of the current meeting for the
 * listeners told of each meeting that starts or ends, and names the
 * notifications each service sends its other listeners.
 */
public abstract class AbstractConferenceServiceImpl
    implements ConferenceService
{
    private static final Logger sLog = Logger.getLogger(AbstractConferenceServiceImpl.class);

    /**
     * The ID of the current meeting; "" when there is none, never null.
     */
    private String mCurrentConferenceId = "";

    /**
     * Copy-on-write so listeners can be added or removed while an event is
     * being fired.
     */
    private final List<ConferencesListener> mConferencesListeners =
        new CopyOnWriteArrayList<>();

    /**
     * Records the ID of the current meeting and tells the listeners (new ID,
     * old ID) if it changed.
     *
     * @param newConferenceId the ID; "" when there is no meeting, never null
     */
    protected void setCurrentConferenceId(String newConferenceId)
    {
        if (!newConferenceId.equals(mCurrentConferenceId))
        {
            sLog.info("Update the conference ID: " + Hasher.logHasher(newConferenceId));
            for (ConferencesListener listener : mConferencesListeners)
            {
                listener.onConferencesChanged(newConferenceId, mCurrentConferenceId);
            }

            mCurrentConferenceId = newConferenceId;
        }
    }

    @Override
    public String getCurrentConferenceId()
    {
        return mCurrentConferenceId;
    }

    @Override
    public void addConferencesListener(ConferencesListener listener)
    {
        mConferencesListeners.add(listener);
    }

    @Override
    public void removeConferencesListener(ConferencesListener listener)
    {
        mConferencesListeners.remove(listener);
    }

    /**
     * Starts a meeting with the given participants and no call to uplift.
     */
    @Override
    public void createOrAdd(Set<MetaContact> participants)
    {
        createOrAdd(participants, null);
    }

    /**
     * Tells the ringing state listeners that the meeting started or stopped
     * ringing.
     */
    public abstract void notifyListenersRingingStateChanged();

    /**
     * Tells the failure listeners that an invitee rejected our invite.
     *
     * @param from the invitee
     */
    public abstract void notifyListenersOfInviteRejection(String from);

    /**
     * Tells the failure listeners that our invite did not reach an invitee.
     *
     * @param from the invitee
     */
    public abstract void notifyListenersOfInviteFailure(String from);
}
