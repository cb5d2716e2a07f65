/*
 * Button that opens a publish dialog when clicked, using the send images from ImageLoader and a
 * localized publish tooltip.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.social;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.jalletec.PublishDialog;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecButton;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;

public class JalletecTweetButton extends JalletecButton {
    public JalletecTweetButton(){
        // The pressed image fills both of the last two image slots and the second slot is null,
        // the same pattern NotificationsBaseButton uses with its hover image.
        super(ImageLoader.getImage(ImageLoader.SEND_TWEET),
                null,
                ImageLoader.getImage(ImageLoader.SEND_TWEET_PRESSED),
                ImageLoader.getImage(ImageLoader.SEND_TWEET_PRESSED));
        setToolTipText(GuiActivator.getResources().
                getI18NString("jalletec.social.publish.title"));

        addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e) {
                // A new dialog instance is created and shown on every click rather than reused.
                PublishDialog publishDialog = new PublishDialog();
                publishDialog.setVisible(true);
            }
        });
    }
}
