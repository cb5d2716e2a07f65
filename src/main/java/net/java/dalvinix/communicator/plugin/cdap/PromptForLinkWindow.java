/*
 * Shows a start-up frame that offers a link-based or a manual log in, and blocks the thread that
 * shows it until that choice is settled. The constructor builds the layout on the Swing event
 * thread. setVisible(true) then spins on a volatile flag that exitWindowAndContinue clears, from
 * the manual button, from close, or once ProvisioningParams reports a CDAP ID. The link button
 * opens a confirm dialog over this frame without ending the wait. Afterwards, isCanceled tells
 * callers whether the frame ended through close rather than through a choice.
 */
package net.java.dalvinix.communicator.plugin.cdap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommConfirmDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

public class PromptForLinkWindow
    extends SIPCommFrame
    implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /**
     * The logger instance for this class.
     */
    private static final Logger logger = Logger.getLogger(PromptForLinkWindow.class);

    private final ResourceManagementService mResources
        = UtilActivator.getResources();

    private final ImageIconFuture mIcon
        = mResources.getImage("service.gui.SIP_COMMUNICATOR_LOGO_64x64");

    /**
     * Set only by close, so it stays false when the wait ends through the manual button or a
     * received CDAP ID.
     */
    private boolean mIsCanceled = false;

    /**
     * Volatile because setVisible reads it in a loop on the caller's thread while the button
     * handler clears it on the event thread; it starts true so the first setVisible(true) waits.
     */
    private volatile boolean mWindowIsBlocking = true;

    protected PromptForLinkWindow()
    {
        super(false);

        logger.entry();

        try
        {
            // invokeAndWait runs init on the Swing event thread and holds the constructor until it
            // finishes, so the frame is built on return; Swing throws an Error if this is itself
            // called on the event thread.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    logger.info("Initialising Prompt For Link Window");
                    init();
                }
            });
        }
        catch ( InterruptedException | InvocationTargetException ex )
        {
            // The failure is only logged, so the constructor still returns, possibly with a partly
            // built frame.
            logger.error("Unexpected Exception: ", ex);
        }

        logger.exit();
    }

    private void init()
    {
        logger.entry();

        initContent();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setResizable(false);
        validate();
        // Content is added before pack so the frame is sized to it, and centring on screen comes
        // after pack so the final size is known.
        pack();
        setLocationRelativeTo(null);

        logger.exit();
    }

    private void initIcon()
    {
        logger.entry();

        JLabel iconLabel = new JLabel();
        mIcon.addToLabel(iconLabel);
        // This 20-pixel border also gives the left margin of the text column, which is why
        // mainPanel's border has 0 on its left.
        iconLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        iconLabel.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel iconPanel = new TransparentPanel(new BorderLayout());
        // Placing the label in NORTH keeps the icon at the top of the west column when the text
        // column is taller.
        iconPanel.add(iconLabel, BorderLayout.NORTH);
        getContentPane().add(iconPanel, BorderLayout.WEST);

        logger.exit();
    }

    private void initContent()
    {
        logger.entry();

        setTitle(mResources.getI18NString("plugin.cdap.TITLE"));

        initIcon();

        final String welcomeText
            = mResources.getI18NString("plugin.cdap.WELCOME");
        final JTextField welcomeTextField = new JTextField();
        welcomeTextField.setEditable(false);
        welcomeTextField.setOpaque(false);
        welcomeTextField.setBorder(BorderFactory.createEmptyBorder());
        welcomeTextField.setFont(
            welcomeTextField.getFont()
                            .deriveFont(Font.BOLD, ScaleUtils.getDefaultFontSize()));
        welcomeTextField.setText(welcomeText);
        // The same localized welcome string serves as both the accessible name and the
        // description.
        AccessibilityUtils.setNameAndDescription(welcomeTextField, welcomeText,
            mResources.getI18NString("plugin.cdap.WELCOME"));

        final String text
            = mResources.getI18NString("plugin.cdap.SUGGEST_LINK");
        final JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText(text);
        ScaleUtils.scaleFontAsDefault(textArea);
        AccessibilityUtils.setNameAndDescription(textArea, text,
            mResources.getI18NString("plugin.cdap.SUGGEST_LINK"));

        // A line-wrapped JTextArea derives its preferred height from its current width, so giving
        // it a width here lets pack compute a wrapped height for the text.
        textArea.setSize(new Dimension(400, 400));

        final String manualLoginButtonText
            = mResources.getI18NString("plugin.cdap.MANUAL_LOGIN");
        final JButton manualLoginButton
            = new SIPCommBasicTextButton(manualLoginButtonText);
        AccessibilityUtils.setName(manualLoginButton, manualLoginButtonText);

        final String linkLoginButtonText
            = mResources.getI18NString("plugin.cdap.LINK_LOGIN");
        final JButton linkLoginButton
            = new SIPCommBasicTextButton(linkLoginButtonText);
        AccessibilityUtils.setName(linkLoginButton, linkLoginButtonText);

        JPanel buttonPanel = new TransparentPanel(new FlowLayout(FlowLayout.CENTER));
        // On Mac the buttons are laid out right to left.
        if ( OSUtils.IS_MAC )
        {
            buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        // The link button is added first, so it sits left of the manual button in left-to-right
        // order and right of it on Mac.
        buttonPanel.add(linkLoginButton);
        buttonPanel.add(manualLoginButton);

        JPanel textPanel = new TransparentPanel(new BorderLayout());
        textPanel.add(welcomeTextField, BorderLayout.NORTH);
        textPanel.add(textArea, BorderLayout.SOUTH);

        JPanel southEastPanel = new TransparentPanel(new BorderLayout());
        southEastPanel.add(buttonPanel, BorderLayout.EAST);

        TransparentPanel mainPanel = new TransparentPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 20));
        mainPanel.add(textPanel, BorderLayout.NORTH);
        mainPanel.add(southEastPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel, BorderLayout.EAST);

        // actionPerformed tells the buttons apart by these names, so each name must stay equal to
        // its localized LINK_LOGIN or MANUAL_LOGIN string.
        manualLoginButton.setName(mResources.getI18NString("plugin.cdap.MANUAL_LOGIN"));
        manualLoginButton.setMnemonic(mResources
            .getI18nMnemonic("plugin.cdap.MANUAL_LOGIN"));

        linkLoginButton.setName(mResources.getI18NString("plugin.cdap.LINK_LOGIN"));
        linkLoginButton.setMnemonic(mResources
            .getI18nMnemonic("plugin.cdap.LINK_LOGIN"));

        manualLoginButton.addActionListener(this);
        linkLoginButton.addActionListener(this);

        logger.exit();
    }

    /**
     * Implements <tt>ActionListener</tt>. Handles the events triggered by the
     * buttons in the button panel.
     *
     * @param event
     *            The <tt>ActionEvent</tt> describing the event that has been
     *            triggered.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        logger.entry();

        final JButton button = (JButton)event.getSource();

        final String buttonName = button.getName();

        // Compares against the name set in initContent; any other source, the manual button
        // included, falls to the else branch and ends the wait.
        if ( mResources.getI18NString("plugin.cdap.LINK_LOGIN").equals(buttonName) )
        {
            logger.user("'Link log in' button pressed.");
            final LinkLoginDialog linkLoginDialog = new LinkLoginDialog(this);
            // The dialog's result is not read here, so this frame stays open and setVisible keeps
            // waiting.
            linkLoginDialog.showDialog();
        }
        else
        {
            logger.user("'Manual log in' button pressed.");
            exitWindowAndContinue();
        }

        logger.exit();
    }

    private void exitWindowAndContinue()
    {
        logger.entry();

        // Cleared before dispose so the loop in setVisible stops on its next check; the manual
        // button, close and the CDAP ID check all end the wait through here.
        mWindowIsBlocking = false;
        dispose();

        logger.exit();
    }

    /**
     * Closes this window.
     *
     * {@inheritDoc net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame#close(boolean)}
     */
    @Override
    protected void close(boolean isEscaped)
    {
        logger.entry();

        // Set before exiting so isCanceled already reports true when the waiting setVisible call
        // returns.
        mIsCanceled = true;

        exitWindowAndContinue();

        logger.exit();
    }

    @Override
    public void setVisible(boolean isVisible)
    {
        logger.entry();

        super.setVisible(isVisible);

        if ( isVisible )
        {
            // Busy-waits without sleeping, re-reading the flag and the CDAP ID on each pass;
            // setVisible(true) returns only after exitWindowAndContinue has run, while
            // setVisible(false) skips the loop and just hides the frame.
            while ( mWindowIsBlocking )
            {
                // A CDAP ID arriving through ProvisioningParams ends the wait from this same
                // thread and leaves mIsCanceled false.
                if (ProvisioningParams.getCdapID() != null)
                {
                    logger.info("Received URI with the CDAP ID '"
                                + ProvisioningParams.getCdapID()
                                + "', close this window and let the CDAP selection window deal with it.");
                    exitWindowAndContinue();
                }
            }
        }

        logger.exit();
    }

    protected boolean isCanceled()
    {
        logger.entry();
        logger.exit();
        return mIsCanceled;
    }

    /**
     * Confirm dialog opened by the link log in button, owned by this frame and reusing its title
     * resource and logo.
     */
    private class LinkLoginDialog
        extends SIPCommConfirmDialog
    {
        private static final long serialVersionUID = 1L;

        public LinkLoginDialog(final Window owner)
        {
            super(owner,
                  "plugin.cdap.TITLE",
                  "plugin.cdap.CONFIRM_LINK",
                  ScaleUtils.scaleInt(200),
                  "service.gui.SIP_COMMUNICATOR_LOGO_64x64",
                  null,
                  "service.gui.CANCEL",
                  null);

            // Reuses the frame's logo future as this dialog's window icon, and always-on-top keeps
            // the dialog above its owner.
            mIcon.getImage().addToWindow(this);
            setAlwaysOnTop(true);
        }
    }
}
