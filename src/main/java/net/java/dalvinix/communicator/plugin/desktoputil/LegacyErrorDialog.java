package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * A dialog that tells the user of an error or a warning: an icon, a title, a
 * text, and a row of buttons that by default holds one button that closes it.
 * Dialogs that offer more choices override {@link #getButtonsPanel()} and
 * {@link #actionPerformed(ActionEvent)}.
 */
public class LegacyErrorDialog
    extends SIPCommDialog
    implements ActionListener
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(LegacyErrorDialog.class);

    /**
     * The kind of message the dialog shows, which picks its icon.
     */
    public enum ErrorType
    {
        ERROR,
        WARNING
    }

    /**
     * The button that closes the dialog.
     */
    protected final JButton okButton;

    /**
     * The label that shows the dialog's icon.
     */
    protected final JLabel iconLabel = new JLabel();

    /**
     * The user config option that the "don't show again" box sets; null if
     * the dialog has no such box.
     */
    private final String mConfigOption;

    private final JCheckBox mDontShowAgainBox;

    public LegacyErrorDialog(String title, String message)
    {
        this(null, title, message, ErrorType.ERROR, null, null);
    }

    public LegacyErrorDialog(String title, String message, Window owner)
    {
        this(owner, title, message, ErrorType.ERROR, null, null);
    }

    public LegacyErrorDialog(String title,
                             String message,
                             String configOption,
                             String buttonText,
                             Window owner)
    {
        this(owner, title, message, ErrorType.ERROR, buttonText, configOption);
    }

    public LegacyErrorDialog(Window owner, String title, String message)
    {
        this(owner, title, message, ErrorType.ERROR, null, null);
    }

    public LegacyErrorDialog(Window owner,
                             String title,
                             String message,
                             ErrorType type)
    {
        this(owner, title, message, type, null, null);
    }

    public LegacyErrorDialog(Window owner,
                             String title,
                             String message,
                             ErrorType type,
                             String buttonText)
    {
        this(owner, title, message, type, buttonText, null);
    }

    /**
     * @param owner the window that owns the dialog, or null
     * @param title the title of the dialog
     * @param message the text of the dialog
     * @param configOption the user config option set to true when the user
     * ticks "don't show again"
     */
    public LegacyErrorDialog(Window owner,
                             String title,
                             String message,
                             String configOption)
    {
        this(owner, title, message, ErrorType.ERROR, null, configOption);
    }

    private LegacyErrorDialog(Window owner,
                              String title,
                              String message,
                              ErrorType type,
                              String buttonText,
                              String configOption)
    {
        super(owner, false);
        mConfigOption = configOption;

        ResourceManagementService res = DesktopUtilActivator.getResources();
        okButton = new SIPCommBasicTextButton(
            buttonText != null ? buttonText : res.getI18NString("service.gui.OK"));
        okButton.addActionListener(this);

        setTitle(title);
        setImage(type == ErrorType.WARNING
                     ? "service.gui.icons.WARNING_ICON"
                     : "service.gui.icons.ERROR_ICON");

        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setColumns(30);
        ScaleUtils.scaleFontAsDefault(text);

        TransparentPanel mainPanel
            = new TransparentPanel(new BorderLayout(ScaleUtils.scaleInt(10),
                                                    ScaleUtils.scaleInt(10)));
        mainPanel.setBorder(ScaleUtils.createEmptyBorder(10, 10, 10, 10));
        iconLabel.setBorder(BorderFactory.createEmptyBorder());
        mainPanel.add(iconLabel, BorderLayout.WEST);
        mainPanel.add(text, BorderLayout.CENTER);

        TransparentPanel southPanel = new TransparentPanel(new BorderLayout());
        if (configOption != null)
        {
            mDontShowAgainBox = new SIPCommCheckBox(
                res.getI18NString("service.gui.DO_NOT_SHOW_AGAIN"));
            southPanel.add(mDontShowAgainBox, BorderLayout.NORTH);
        }
        else
        {
            mDontShowAgainBox = null;
        }
        southPanel.add(getButtonsPanel(), BorderLayout.SOUTH);
        mainPanel.add(southPanel, BorderLayout.SOUTH);

        getContentPane().add(mainPanel);
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Shows the image of the given key as the dialog's icon.
     *
     * @param imageKey the key of the image in the resources
     */
    void setImage(String imageKey)
    {
        BufferedImageFuture image = DesktopUtilActivator.getImage(imageKey);
        if (image != null)
        {
            image.getImageIcon().addToLabel(iconLabel);
        }
    }

    /**
     * The row of buttons at the bottom of the dialog. It is built while the
     * dialog is built; by default it holds the OK button.
     *
     * @return the panel of buttons
     */
    protected TransparentPanel getButtonsPanel()
    {
        TransparentPanel buttonsPanel = new TransparentPanel();
        buttonsPanel.add(okButton);
        return buttonsPanel;
    }

    /**
     * Lays the dialog out and shows it in the middle of its owner. A modal
     * dialog shown from another thread than the Swing thread returns once it
     * has been dismissed.
     */
    public void showDialog()
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            pack();
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }
        else if (isModal())
        {
            try
            {
                SwingUtilities.invokeAndWait(this::showDialog);
            }
            catch (InterruptedException | InvocationTargetException e)
            {
                logger.error("Failed to show error dialog " + getTitle(), e);
            }
        }
        else
        {
            SwingUtilities.invokeLater(this::showDialog);
        }
    }

    /**
     * The OK button dismisses the dialog.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (okButton.equals(e.getSource()))
        {
            dismiss();
        }
    }

    /**
     * Escape and the window's close button dismiss the dialog.
     */
    @Override
    protected void close(boolean isEscaped)
    {
        dismiss();
    }

    /**
     * Closes the dialog, storing the user's "don't show again" choice.
     */
    protected void dismiss()
    {
        if (mDontShowAgainBox != null && mDontShowAgainBox.isSelected())
        {
            ConfigurationService config
                = DesktopUtilActivator.getConfigurationService();
            if (config != null && config.user() != null)
            {
                config.user().setProperty(mConfigOption, true);
            }
        }
        dispose();
    }
}
