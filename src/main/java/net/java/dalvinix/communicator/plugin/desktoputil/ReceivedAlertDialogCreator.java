package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.CustomAnnotations;

/**
 * Creates the small always-on-top window that alerts the user to something
 * received from a contact (an invite, a call): the contact's picture, name and
 * number, a description and an accept and a reject button. Subclasses say
 * what the buttons do and what the window shows.
 */
public abstract class ReceivedAlertDialogCreator
    implements ActionListener
{
    private static final Logger sLog = Logger.getLogger(ReceivedAlertDialogCreator.class);

    /**
     * The analytics value passed to the button handlers when a button was
     * clicked.
     */
    public static final String ANSWERED_WITH_BUTTON = "Button";

    protected static final ResourceManagementService resources =
        DesktopUtilActivator.getResources();

    protected static final UIService sUiService = DesktopUtilActivator.getUIService();

    /**
     * The contact the alert is from; null if none is known.
     */
    @CustomAnnotations.Nullable
    protected final MetaContact mMetaContact;

    /**
     * The part of the buttons' image keys that names the kind of alert, e.g.
     * "conf" for service.gui.button.conf.ACCEPT.
     */
    private final String mResourceId;

    private JDialog mDialog;

    private JButton mOkButton;

    private JButton mCancelButton;

    /**
     * @param resourceId the kind of alert, used in the buttons' image keys
     * @param metaContact the contact the alert is from; may be null
     */
    protected ReceivedAlertDialogCreator(String resourceId,
                                         @CustomAnnotations.Nullable MetaContact metaContact)
    {
        mResourceId = resourceId;
        mMetaContact = metaContact;
    }

    /**
     * Builds the window. Subclasses call this once their own fields are set,
     * as it reads the texts and picture they give.
     */
    protected void initComponents()
    {
        mDialog = new SIPCommDialog(false);
        mDialog.setAlwaysOnTop(true);
        mDialog.setTitle(getDisplayName());

        TransparentPanel textPanel = new TransparentPanel(new GridLayout(0, 1));
        textPanel.add(new JLabel(getDisplayName()));
        String phoneNumber = getPhoneNumber();
        if (phoneNumber != null)
        {
            textPanel.add(new JLabel(phoneNumber));
        }
        textPanel.add(new JLabel(getDescriptionText()));

        JLabel imageLabel = new JLabel();
        BufferedImageFuture imageFuture = getContactImage();
        BufferedImage image = (imageFuture == null) ? null : imageFuture.resolve();
        if (image != null)
        {
            imageLabel.setIcon(new ImageIcon(image));
        }

        mOkButton = createButton("ACCEPT", "service.gui.ACCEPT");
        mCancelButton = createButton("REJECT", "service.gui.REJECT");
        TransparentPanel buttonsPanel = new TransparentPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(mOkButton);
        buttonsPanel.add(mCancelButton);

        TransparentPanel mainPanel = new TransparentPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(imageLabel, BorderLayout.WEST);
        mainPanel.add(textPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        mDialog.getContentPane().add(mainPanel);
        mDialog.pack();
    }

    private JButton createButton(String imageName, String textKey)
    {
        JButton button = new JButton(resources.getI18NString(textKey));
        BufferedImageFuture icon =
            DesktopUtilActivator.getImage("service.gui.button." + mResourceId + "." + imageName);
        BufferedImage iconImage = (icon == null) ? null : icon.resolve();
        if (iconImage != null)
        {
            button.setIcon(new ImageIcon(iconImage));
        }
        button.addActionListener(this);
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source == mOkButton)
        {
            okButtonPressed(ANSWERED_WITH_BUTTON);
        }
        else if (source == mCancelButton)
        {
            cancelButtonPressed(ANSWERED_WITH_BUTTON);
            dispose();
        }
    }

    /**
     * The user accepted. Closes the window.
     *
     * @param answeredWithAnalyticParam how the user answered, for analytics
     */
    public void okButtonPressed(String answeredWithAnalyticParam)
    {
        sLog.debug("Alert accepted with " + answeredWithAnalyticParam);
        dispose();
    }

    /**
     * The user rejected.
     *
     * @param answeredWithAnalyticParam how the user answered, for analytics
     */
    public abstract void cancelButtonPressed(String answeredWithAnalyticParam);

    /**
     * @return the text saying what the alert is about
     */
    protected abstract String getDescriptionText();

    /**
     * @return the name of the contact the alert is from
     */
    @CustomAnnotations.Nullable
    protected abstract String getDisplayName();

    /**
     * @return the contact's number, or null to show none
     */
    @CustomAnnotations.Nullable
    protected abstract String getPhoneNumber();

    /**
     * @return the contact's picture, or null to show none
     */
    @CustomAnnotations.Nullable
    protected abstract BufferedImageFuture getContactImage();

    /**
     * Shows the window.
     */
    public void show()
    {
        if (mDialog != null)
        {
            mDialog.setVisible(true);
        }
    }

    /**
     * @return whether the window is showing
     */
    public boolean isVisible()
    {
        return mDialog != null && mDialog.isVisible();
    }

    /**
     * Closes the window.
     */
    public void dispose()
    {
        if (mDialog != null)
        {
            mDialog.dispose();
        }
    }
}
