/*
 * Social toolbar button with the messages icons and new-messages tip; the base class opens the
 * NEW_MESSAGES resource when clicked.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.social;

import jalletec.SocialHandler;

public class JalletecMessageInboxButton extends NotificationsBaseButton {
    public JalletecMessageInboxButton(){
        super("jalletec.social.messages", "jalletec.social.messages_over",
                "jalletec.social.newmessages.tip", SocialHandler.NEW_MESSAGES);
    }
}
