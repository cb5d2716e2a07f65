/*
 * Social toolbar button with the home-timeline icons and tip; the base class opens the
 * HOME_TIMELINE resource when clicked.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.social;

import jalletec.SocialHandler;

public class JalletecHomeTimelineButton extends NotificationsBaseButton {
    public JalletecHomeTimelineButton(){
        super("jalletec.social.hometimeline", "jalletec.social.hometimeline_over",
                "jalletec.social.hometimeline.tip", SocialHandler.HOME_TIMELINE);
    }
}
