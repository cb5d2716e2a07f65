package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * A modal dialog that asks the user to confirm or cancel something. Its
 * title, text and buttons are given as resource keys.
 */
public class SIPCommConfirmDialog
    extends SIPCommDialog
    implements ActionListener
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(SIPCommConfirmDialog.class);

    /**
     * The key of the icon shown where the caller gives none.
     */
    private static final String DEFAULT_ICON = "service.gui.icons.WARNING_ICON";

    /**
     * The icon the dialog shows.
     */
    protected final ImageIconFuture mIcon;

    private final String mMessageRes;

    private final String mCfgDontAskAgain;

    private final JButton mConfirmButton;

    private final JCheckBox mDontAskAgainBox;

    private boolean mConfirmed;

    public SIPCommConfirmDialog(String titleRes,
                                String messageRes,
                                String confirmButtonRes,
                                String cancelButtonRes)
    {
        this((Window) null, titleRes, messageRes, confirmButtonRes, cancelButtonRes);
    }

    /**
     * @param cfgDontAskAgain the user config option set to true when the user
     * ticks "don't ask again"; null for no such box
     */
    public SIPCommConfirmDialog(String titleRes,
                                String messageRes,
                                String confirmButtonRes,
                                String cancelButtonRes,
                                String cfgDontAskAgain)
    {
        this(null, titleRes, messageRes, -1, null,
             confirmButtonRes, cancelButtonRes, cfgDontAskAgain);
    }

    public SIPCommConfirmDialog(Window owner,
                                String titleRes,
                                String messageRes,
                                String confirmButtonRes,
                                String cancelButtonRes)
    {
        this(owner, titleRes, messageRes, -1, null,
             confirmButtonRes, cancelButtonRes, null);
    }

    /**
     * @param owner the window that owns the dialog, or null
     * @param titleRes the key of the title
     * @param messageRes the key of the text; null where
     * {@link #getMessageString()} gives it
     * @param width the width of the text, or -1 for the default
     * @param iconRes the key of the icon, or null for the default
     * @param confirmButtonRes the key of the confirm button; null for none
     * @param cancelButtonRes the key of the cancel button; null for none
     * @param cfgDontAskAgain the user config option set to true when the user
     * ticks "don't ask again"; null for no such box
     */
    public SIPCommConfirmDialog(Window owner,
                                String titleRes,
                                String messageRes,
                                int width,
                                String iconRes,
                                String confirmButtonRes,
                                String cancelButtonRes,
                                String cfgDontAskAgain)
    {
        super(owner, false);
        mMessageRes = messageRes;
        mCfgDontAskAgain = cfgDontAskAgain;
        setModal(true);

        ResourceManagementService res = DesktopUtilActivator.getResources();
        setTitle(res.getI18NString(titleRes));

        mIcon = res.getImage(iconRes != null ? iconRes : DEFAULT_ICON);
        JLabel iconLabel = new JLabel();
        mIcon.addToLabel(iconLabel);

        JTextArea text = new JTextArea(getMessageString());
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        ScaleUtils.scaleFontAsDefault(text);
        if (width > 0)
        {
            text.setSize(width, Short.MAX_VALUE);
        }
        else
        {
            text.setColumns(30);
        }

        TransparentPanel buttonsPanel = new TransparentPanel();
        mConfirmButton = addButton(buttonsPanel, res, confirmButtonRes);
        addButton(buttonsPanel, res, cancelButtonRes);

        TransparentPanel southPanel = new TransparentPanel(new BorderLayout());
        if (cfgDontAskAgain != null)
        {
            mDontAskAgainBox = new SIPCommCheckBox(
                res.getI18NString("service.gui.DO_NOT_ASK_AGAIN"));
            southPanel.add(mDontAskAgainBox, BorderLayout.NORTH);
        }
        else
        {
            mDontAskAgainBox = null;
        }
        southPanel.add(buttonsPanel, BorderLayout.SOUTH);

        TransparentPanel mainPanel
            = new TransparentPanel(new BorderLayout(ScaleUtils.scaleInt(10),
                                                    ScaleUtils.scaleInt(10)));
        mainPanel.setBorder(ScaleUtils.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(iconLabel, BorderLayout.WEST);
        mainPanel.add(text, BorderLayout.CENTER);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);

        if (mConfirmButton != null)
        {
            getRootPane().setDefaultButton(mConfirmButton);
        }
    }

    private JButton addButton(TransparentPanel panel,
                              ResourceManagementService res,
                              String buttonRes)
    {
        if (buttonRes == null)
        {
            return null;
        }
        JButton button = new SIPCommBasicTextButton(res.getI18NString(buttonRes));
        button.addActionListener(this);
        panel.add(button);
        return button;
    }

    /**
     * The text of the dialog; by default the string of the message key.
     *
     * @return the text the dialog shows
     */
    protected String getMessageString()
    {
        return mMessageRes == null
            ? null : DesktopUtilActivator.getResources().getI18NString(mMessageRes);
    }

    /**
     * Shows the dialog and waits for the user's answer.
     *
     * @return true if the user confirmed, false if the user cancelled or
     * closed the dialog
     */
    public boolean showDialog()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            try
            {
                SwingUtilities.invokeAndWait(this::showDialog);
            }
            catch (InterruptedException | InvocationTargetException e)
            {
                logger.error("Failed to show confirm dialog", e);
            }
            return mConfirmed;
        }

        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return mConfirmed;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        mConfirmed = e.getSource() == mConfirmButton;
        logger.user("Confirm dialog " + getTitle() + " confirmed: " + mConfirmed);

        if (mConfirmed && mDontAskAgainBox != null && mDontAskAgainBox.isSelected())
        {
            ConfigurationService config
                = DesktopUtilActivator.getConfigurationService();
            if (config != null && config.user() != null)
            {
                config.user().setProperty(mCfgDontAskAgain, true);
            }
        }
        dispose();
    }
}
