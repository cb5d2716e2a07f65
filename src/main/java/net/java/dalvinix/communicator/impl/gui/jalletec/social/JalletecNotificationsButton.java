/*
 * Social toolbar button with the notifications icons and tip; the base class opens the
 * NEW_NOTIFICATIONS resource on click and draws any unread count badge.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.social;

import jalletec.SocialHandler;

public class JalletecNotificationsButton extends NotificationsBaseButton{
    public JalletecNotificationsButton(){
        super("jalletec.social.notifications", "jalletec.social.notifications_over",
                "jalletec.social.newnotifications.tip",
                SocialHandler.NEW_NOTIFICATIONS);
    }
}
