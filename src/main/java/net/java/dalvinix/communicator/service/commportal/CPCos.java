package net.java.dalvinix.communicator.service.commportal;

import java.util.Date;

/**
 * The subscriber's class of service (CoS) as fetched from CommPortal.
 */
public interface CPCos
{
    /**
     * @return true if fetched from the server in this run, false if restored from the stored copy
     */
    boolean isResolved();

    String getIchServiceLevel();

    String getSubscriberType();

    String getBGName();

    boolean getBCMSubscribed();

    boolean getIchAllowed();

    boolean getMessagingAllowed();

    boolean getNotifyMWIAvailable();

    boolean getFusionUiEnabled();

    boolean getClickToDialEnabled();

    boolean getClickToDialRemoteEnabled();

    boolean getCallLogEnabled();

    int getGroupListLength();

    int getMinPasswordLength();

    int getMaxPasswordLength();

    int getMaxPinLength();

    int getMinPinLength();

    int getPasswordStrengthMinDigits();

    int getPasswordStrengthMinLetters();

    int getPasswordStrengthMinChars();

    /**
     * @return when the password was last changed, or null if not known
     */
    Date getPasswordChangedDate();

    int getMaximumPasswordAge();

    boolean getIsPasswordAged();

    boolean getFaxEnabled();

    /**
     * @return the business group as the EAS names it, or null
     */
    String getEASBusinessGroup();

    /**
     * @return the Azure AD tenant of the business group, or null
     */
    String getAADTenantID();

    /**
     * @return the caller ID to use on outbound calls, or null if not set
     */
    OutgoingCallerIDType getCallerIDForOutboundCalls();

    boolean isAllowedToOverrideOutgoingCallerID();

    /**
     * @return the calling party number the subscriber may present instead of their own, or null
     */
    String getOverridableCPN();

    /**
     * @return the subscriber's own number
     */
    String getPhoneNumber();

    SubscribedMashups getSubscribedMashups();

    /**
     * The services (mashups) the subscriber is subscribed to.
     */
    interface SubscribedMashups
    {
        boolean isImAllowed();

        boolean isSmsAllowed();

        boolean isCtdAllowed();

        boolean isVoipAllowed();

        boolean hasPhoneService();

        boolean isGroupImAllowed();

        boolean isCallJumpAllowed();

        boolean isMeetingAllowed();

        boolean isConferenceAllowed();

        boolean isConferencingAllowed();

        boolean isNetworkCallHistoryAllowed();

        boolean isIMMigrating();

        /**
         * @return the subscribed mashups as the server gave them
         */
        String getRawText();
    }
}
