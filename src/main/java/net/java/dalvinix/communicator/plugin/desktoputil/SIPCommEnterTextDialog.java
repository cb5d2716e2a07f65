package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * A dialog that asks the user to enter a value, with OK and Cancel.
 */
public class SIPCommEnterTextDialog
    extends SIPCommDialog
    implements ActionListener
{
    private static final long serialVersionUID = 0L;

    private final JTextField mTextField;

    private final JButton mOkButton;

    private boolean mCancelled = true;

    /**
     * @param titleRes the key of the title
     * @param textRes the key of the text above the field
     * @param iconRes the key of the icon
     * @param defaultValue the value the field starts with
     */
    public SIPCommEnterTextDialog(String titleRes,
                                  String textRes,
                                  String iconRes,
                                  String defaultValue)
    {
        super(false);
        ResourceManagementService res = DesktopUtilActivator.getResources();
        setTitle(res.getI18NString(titleRes));

        JLabel iconLabel = new JLabel();
        res.getImage(iconRes).addToLabel(iconLabel);
        JLabel textLabel = new JLabel(res.getI18NString(textRes));
        ScaleUtils.scaleFontAsDefault(textLabel);
        mTextField = new JTextField(defaultValue, 20);
        mTextField.addActionListener(this);

        mOkButton = new SIPCommBasicTextButton(res.getI18NString("service.gui.OK"));
        mOkButton.addActionListener(this);
        JButton cancelButton
            = new SIPCommBasicTextButton(res.getI18NString("service.gui.CANCEL"));
        cancelButton.addActionListener(e -> close(false));

        TransparentPanel fieldsPanel = new TransparentPanel(new BorderLayout());
        fieldsPanel.add(textLabel, BorderLayout.NORTH);
        fieldsPanel.add(mTextField, BorderLayout.CENTER);

        TransparentPanel buttonsPanel = new TransparentPanel();
        buttonsPanel.add(mOkButton);
        buttonsPanel.add(cancelButton);

        TransparentPanel mainPanel
            = new TransparentPanel(new BorderLayout(ScaleUtils.scaleInt(10),
                                                    ScaleUtils.scaleInt(10)));
        mainPanel.setBorder(ScaleUtils.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(iconLabel, BorderLayout.WEST);
        mainPanel.add(fieldsPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
        getRootPane().setDefaultButton(mOkButton);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * OK (the button or Enter in the field) accepts the value.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        mCancelled = false;
        dispose();
    }

    /**
     * @return whether the user closed the dialog without accepting a value
     */
    public boolean wasCancelled()
    {
        return mCancelled;
    }

    /**
     * @return the value in the field
     */
    public String getValueEntered()
    {
        return mTextField.getText();
    }
}
