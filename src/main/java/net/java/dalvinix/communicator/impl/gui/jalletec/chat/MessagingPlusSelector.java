/*
 * Builds the media buttons for the message+ button and turns a click on one into the matching send
 * or capture dialog. The constructor registers this object as action and mouse listener on each
 * button it uses and collects those buttons in componentList, exposed by getComponentList. A
 * device-configuration listener keeps the photo and video buttons enabled only while a video
 * capture device exists. actionPerformed dispatches on the button's action command and, depending
 * on whether a chat session or a PublishDialog is present, presses the capture dialog's send
 * button or hands its file to the publish dialog.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatPanel;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatSession;
import net.java.dalvinix.communicator.impl.gui.jalletec.PublishDialog;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The menu displayed when you click on the message+ button
 *
 */
public class MessagingPlusSelector
    implements ActionListener, MouseListener
{
    /**
     * The corresponding ChatPanel
     */
    private ChatPanel chatPanel;

    /**
     * The corresponding ChatSession
     */
    private ChatSession chatSession;

    /**
     * The file selected by the user
     */
    private File file;

    /**
     * Resolved once when the class loads, before the instance field initializers below that read
     * localized strings from it.
     */
    private static ResourceManagementService res_ = GuiActivator.getResources();

    /**
     * Logger
     */
    private final Logger logger = Logger.getLogger(MessagingPlusSelector.class);

    /**
     * the menu item to send file
     */
    private MsgPlusMenuItem sendFileItem =  new MsgPlusMenuItem(
                    "jalletec.chat.menu.inviafile",
                    res_.getI18NString("jalletec.chat.send",
                        new String[] {res_.getI18NString("jalletec.chat.file")}),
                        SendFileDialog.FILE);

    /**
     * the menu item to take a photo
     */
    private MsgPlusMenuItem takePhotoItem =  new MsgPlusMenuItem(
                    "jalletec.chat.menu.scattafoto",
                    res_.getI18NString("jalletec.chat.scattafoto"), SendFileDialog.SNAPSHOT);

    /**
     * the menu item to send a video
     */
     private MsgPlusMenuItem sendVideoItem =  new MsgPlusMenuItem(
                    "jalletec.chat.menu.inviavideo",
                    res_.getI18NString("jalletec.chat.send",
                        new String[] {res_.getI18NString("jalletec.chat.video")}),
                        SendFileDialog.AUDIOVIDEO);

     /**
     * the menu item to send a audio
     */
     private MsgPlusMenuItem sendAudioItem =  new MsgPlusMenuItem(
                    "jalletec.chat.menu.inviaaudio",
                    res_.getI18NString("jalletec.chat.send",
                        new String[] {res_.getI18NString("jalletec.chat.audio")}),
                        SendFileDialog.AUDIO);

     /**
     * the menu item to send a flick postcard
     */
     private MsgPlusMenuItem sendPostcardItem =  new MsgPlusMenuItem(
                    "jalletec.chat.menu.inviacartolina",
                    res_.getI18NString("jalletec.chat.send",
                        new String[] {res_.getI18NString("jalletec.chat.postcards")}),
                        FlickrSelectionDialog.POSTCARD);

     /**
      * the components list
      */
     private ArrayList<Component> componentList = new ArrayList<Component>();

     /**
      * referred to publish dialog
      */
     PublishDialog publishDialog;


    /**
     * Default form used for a chat: includes the postcard button and has no publish dialog.
     */
    public MessagingPlusSelector()
    {
        this(true, null);
    }


    public MessagingPlusSelector(boolean forChat, PublishDialog pd)
    {
        // Null means no publish dialog receives the chosen file; actionPerformed tests this on
        // every click.
        this.publishDialog = pd;

        this.takePhotoItem.addActionListener(this);
        this.takePhotoItem.addMouseListener(this);
        // Initial state only; later device changes are tracked by pChangeListener, registered at
        // the end of the constructor.
        this.takePhotoItem.setEnabled(JalletecUtils.isWebCamAvailable());
        componentList.add(takePhotoItem);

        this.sendVideoItem.addActionListener(this);
        this.sendVideoItem.addMouseListener(this);
        this.sendVideoItem.setEnabled(JalletecUtils.isWebCamAvailable());
        componentList.add(sendVideoItem);

        this.sendAudioItem.addActionListener(this);
        this.sendAudioItem.addMouseListener(this);
        // Audio does not depend on the webcam, so neither this constructor nor the device listener
        // ever disables this button.
        componentList.add(sendAudioItem);

        // With forChat false the postcard button gets no listener and is left out of
        // componentList, so openPostcard then does nothing.
        if (forChat) {
            this.sendPostcardItem.addActionListener(this);
            this.sendPostcardItem.addMouseListener(this);
            componentList.add(sendPostcardItem);
        }
        // Registered after the buttons it toggles have been created.
        webcamListener();
    }

    /**
     * Returns the live list, in the order photo, video, audio and then postcard when present.
     */
    public ArrayList<Component> getComponentList() {
        return componentList;
    }

    /**
     * chatPanel must not be null; the session cached here is read again from the panel on each
     * click in actionPerformed.
     */
    public void setChatPanel(ChatPanel chatPanel) {
        this.chatPanel = chatPanel;
        this.chatSession = chatPanel.getChatSession();
    }

    /**
     * button action
     *
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // The command is the type string each MsgPlusMenuItem was built with, e.g.
        // SendFileDialog.SNAPSHOT for the photo button.
        String command = e.getActionCommand();
        if (chatPanel != null) {
            // Re-read on each click so that, if the panel's session changed after setChatPanel,
            // the current session is used.
            chatSession = chatPanel.getChatSession();
        }
        try {
            if (command.equals(SendFileDialog.SNAPSHOT) ||
                    command.equals(SendFileDialog.AUDIOVIDEO) ||
                    command.equals(SendFileDialog.AUDIO)) {
                // The command selects the capture mode of the dialog: snapshot, audio-video or
                // audio.
                SendFileDialog d = new SendFileDialog(command, chatSession);
                d.setVisible(true);
                // With a publish dialog the capture dialog is disposed and only its file is passed
                // on, instead of being sent to a chat.
                if (publishDialog != null) {
                    d.dispose();
                    publishDialog.setFile(d.getFile());
                }
                if (chatSession != null) {
                    // With a chat session the dialog's own send button is pressed
                    // programmatically, which runs its send action.
                    d.sendBtn.doClick();
                }
            } else if(command.equals(FlickrSelectionDialog.POSTCARD)) {
                FlickrSelectionDialog d = new FlickrSelectionDialog(chatSession);
                d.setVisible(true);
            } else {
                // Reached by any other command, so a plain file-send dialog is the fallback.
                SendFileDialog d = new SendFileDialog(chatSession);
                d.setVisible(true);
                if (publishDialog != null) {
                    d.dispose();
                    publishDialog.setFile(d.getFile());
                }
            }
        } catch (IOException ex) {
            // Only an IOException with a non-empty message is logged and reported to the user in a
            // warning dialog.
            if (!ex.getMessage().equals(""))  {
                logger.error("action send " + command + " error: ", ex);
                new ErrorDialog(null,
                    res_.getI18NString("service.gui.WARNING"),
                    res_.getI18NString("jalletec.chat.scegli.warning_dim_max")).showDialog();
            }
        }
        // Deferred to the event queue so the focus request runs after this handler and the dialog
        // calls above have returned, putting the caret back in the chat editor.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (chatPanel != null) {
                    chatPanel.getChatWritePanel().getEditorPane().requestFocusInWindow();
                }
            }
        });
    }

    /**
     * The button
     *
     */
    private static class MsgPlusMenuItem extends JalletecButton {
        /**
         * iconId is an image resource key, txt becomes the tooltip and type becomes the action
         * command that actionPerformed dispatches on.
         */
        public MsgPlusMenuItem(String iconId, String txt, String type) {
            super(GuiActivator.getResources().getImage(iconId));
            setToolTipText(txt);
            setActionCommand(type);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }
    }

    /**
     * mouse listener
     *
     * @param e MouseEvent
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * mouse listener
     *
     * @param e MouseEvent
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * mouse listener
     *
     * @param e MouseEvent
     */
    public void mouseClicked(MouseEvent e) {}
    /**
     * mouse listener
     *
     * @param e MouseEvent
     */
    public void mousePressed(MouseEvent e) {}
    /**
     * mouse listener
     *
     * @param e MouseEvent
     */
    public void mouseReleased(MouseEvent e) {}

    /**
     * property change listener for webcam button
     */
    PropertyChangeListener pChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Other properties are ignored. A null new value means no capture device, so both
            // webcam-based buttons are disabled; any non-null device enables them again.
            if (evt.getPropertyName().equals("VIDEO_CAPTURE_DEVICE")) {
                if (evt.getNewValue() == null) {
                    takePhotoItem.setEnabled(false);
                    sendVideoItem.setEnabled(false);
                } else {
                    takePhotoItem.setEnabled(true);
                    sendVideoItem.setEnabled(true);
                }
            }
        }
    };

    /**
     * webcam availability listener
     */
    private void webcamListener() {
        GuiActivator.getMediaService().getDeviceConfiguration().addPropertyChangeListener(
                pChangeListener);
    }

    /**
     * used to acces this functionality from others
     */
    public void openPostcard() {
        // Simulates a press so the postcard flow goes through actionPerformed like a real click;
        // it only has an effect when the instance was built with forChat true.
        sendPostcardItem.doClick();
    }


    /**
     * Get the file selected by the user
     * @return file the file selected by the user (opened by the user)
     */
    public File getFile() {
        return file;
    }

}
