/*
 * Builds a Swing settings panel for a mail account's sending (SMTP) and receiving (POP)
 * parameters, and writes each edited value to the configuration service as soon as it is accepted.
 * The constructor lays out two side-by-side titled groups of label/value grids. loadConfig then
 * fills every field from stored properties, falling back to defaults, and only after that attaches
 * the listeners, so loading writes nothing back. Text fields are checked when they lose focus
 * through the inner TextFocusListener, which remembers the text present when focus arrived and
 * restores it if the check fails. The checkbox, combo box and directory button store their values
 * when they change.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.swing.SIPCommCheckBox;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * Panel for mailbox account configuration.
 *
 */
@SuppressWarnings("serial")
public class MailboxConfigurationPanel extends TransparentPanel
{
    /**
     * Every setter writes through this service. It is fetched from the activator when the panel is
     * constructed, and loadConfig uses it at once, so the activator must supply it before the
     * panel is built.
     */
    private ConfigurationService configService = MailboxActivator.getConfigurationService();
    private final JLabel smtpServerLabel = new JLabel(Resources.getString("plugin.mailbox.SMTP_SERVER"));
    private final JLabel smtpPortLabel = new JLabel(Resources.getString("plugin.mailbox.SMTP_PORT"));
    private final JLabel fromAddressLabel = new JLabel(Resources.getString("plugin.mailbox.FROM"));
    private final JLabel toAddressLabel = new JLabel(Resources.getString("plugin.mailbox.TO"));
    private final JLabel smtpAuthIDLabel = new JLabel(Resources.getString("plugin.mailbox.SMTP_ID"));
    private final JLabel smtpAuthPwdLabel = new JLabel(Resources.getString("plugin.mailbox.SMTP_PWD"));
    private final JLabel popServerLabel = new JLabel(Resources.getString("plugin.mailbox.POP_SERVER"));
    private final JLabel popPortLabel = new JLabel(Resources.getString("plugin.mailbox.POP_PORT"));
    private final JLabel popAuthIDLabel = new JLabel(Resources.getString("plugin.mailbox.POP_ID"));
    private final JLabel popAuthPwdLabel = new JLabel(Resources.getString("plugin.mailbox.POP_PWD"));
    private final JLabel fileSaveDirLabel = new JLabel(Resources.getString("plugin.mailbox.FILE_SAVE_DIR"));
    private final JLabel autoReceiveLabel = new JLabel(Resources.getString("plugin.mailbox.AUTO_RECEIVE"));
    private final JLabel recvDelayTimeLabel = new JLabel(Resources.getString("plugin.mailbox.RECEIVE_DELAY_TIME"));

    private final JTextField smtpServer = new JTextField();
    private final JTextField smtpPort = new JTextField();
    private final JTextField fromAddress = new JTextField();
    private final JTextField toAddress = new JTextField();
    private final JTextField smtpAuthID = new JTextField();
    private final JPasswordField smtpAuthPwd = new JPasswordField();
    private final JTextField popServer = new JTextField();
    private final JTextField popPort = new JTextField();
    /**
     * The SSL checkbox shares the POP port row, and toggling it resets both the stored and the
     * shown port (see its item listener in loadConfig).
     */
    private final JCheckBox popUseSSL = new SIPCommCheckBox(Resources.getString("plugin.mailbox.POP_USE_SSL"));
    private final JTextField popAuthID = new JTextField();
    private final JPasswordField popAuthPwd = new JPasswordField();
    /**
     * Index 0 holds the localized "no" text and index 1 holds "yes". loadConfig selects by index
     * and the action listener compares the chosen item with the "yes" string, so both rely on this
     * order.
     */
    private final JComboBox autoReceive = new JComboBox(new Object[] {Resources.getString("service.gui.NO"), Resources.getString("service.gui.YES")});

    /**
     * Holds the save-directory field's last programmatic text and is kept current by the setText
     * override below. showDirChooser writes it back when creating a chosen directory fails.
     */
    private String oldFileSaveDir = null;
    private final JTextField fileSaveDir = new JTextField() {
        // Every setText call also records the text in oldFileSaveDir, so it tracks loadConfig's
        // value and each accepted chooser result. loadConfig makes the field read-only, so changes
        // arrive through setText.
        public void setText(String text) {
            super.setText(text);
            oldFileSaveDir = text;
        }
    };
    private final JButton showDirButton = new JButton(Resources.getString("service.gui.SELECT"));
    private final JCheckBox deleteAfterReceived = new JCheckBox(Resources.getString("plugin.mailbox.DELETE_AFTER_RECEIVED"));
    private final JTextField recvDelayTime = new JTextField();

    /**
     * Constructor
     *
     */
    public MailboxConfigurationPanel()
    {
        // BorderLayout lets the whole settings row sit at NORTH, where it keeps its preferred
        // height instead of stretching down the panel.
        super(new BorderLayout());

        this.setBorder(BorderFactory
                .createEmptyBorder(
                        10,
                        10,
                        10,
                        10)
                );

        // Account panel
        JPanel configPanel = new TransparentPanel();
        // X_AXIS places the SMTP group and the POP group side by side, left to right, in the order
        // they are added.
        configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.X_AXIS));

        this.add(configPanel, BorderLayout.NORTH);

        // panel for SMTP configuration
        JPanel smtpPanel = new TransparentPanel();
        smtpPanel.setLayout(new BoxLayout(smtpPanel, BoxLayout.Y_AXIS));
        smtpPanel.setBorder(BorderFactory
                .createCompoundBorder(BorderFactory
                        .createTitledBorder(Resources
                                .getString("plugin.mailbox.TTL_SEND")),
                        BorderFactory
                                .createEmptyBorder(
                                        0,
                                        10,
                                        0,
                                        10))
        );
        configPanel.add(smtpPanel);

        JPanel panel = new TransparentPanel(new BorderLayout(10, 0));
        // Labels and values sit in two single-column grids with equal gaps. The nth label lines up
        // with the nth value only while both grids are filled in the same order with the same
        // number of components.
        JPanel labels = new TransparentPanel(new GridLayout(0, 1, 10, 5));
        JPanel values = new TransparentPanel(new GridLayout(0, 1, 10, 5));

        // The 10-pixel horizontal gap of the outer BorderLayout separates the label column from
        // the value column.
        panel.add(labels, BorderLayout.WEST);
        panel.add(values, BorderLayout.CENTER);

        smtpPanel.add(panel);

        JPanel smtpPortPanel = new TransparentPanel(new BorderLayout());
        // Width 50 keeps the port box narrow. The height of 0 has no effect, because BorderLayout
        // stretches a WEST component to the full row height.
        smtpPort.setPreferredSize(new Dimension(50, 0));
        smtpPortPanel.add(smtpPort, BorderLayout.WEST);

        labels.add(smtpServerLabel);
        labels.add(smtpPortLabel);
        labels.add(fromAddressLabel);
        labels.add(toAddressLabel);

        values.add(smtpServer);
        values.add(smtpPortPanel);
        values.add(fromAddress);
        values.add(toAddress);

        // SMTP authentication configuration
        smtpPanel.add(Box.createVerticalStrut(5));
        // A nested titled group for SMTP credentials, stacked under the server rows below the
        // 5-pixel strut.
        JPanel panel1 = new TransparentPanel(new BorderLayout(10, 0));
        JPanel labels1 = new TransparentPanel(new GridLayout(0, 1, 10, 5));
        JPanel values1 = new TransparentPanel(new GridLayout(0, 1, 10, 5));

        panel1.add(labels1, BorderLayout.WEST);
        panel1.add(values1, BorderLayout.CENTER);
        panel1.setBorder(BorderFactory
                .createCompoundBorder(BorderFactory
                        .createTitledBorder(Resources
                                .getString("plugin.mailbox.TTL_SMTP_AUTH")),
                        BorderFactory.createEmptyBorder(0, 5, 0, 5))
        );
        smtpPanel.add(panel1);

        labels1.add(smtpAuthIDLabel);
        labels1.add(smtpAuthPwdLabel);

        values1.add(smtpAuthID);
        values1.add(smtpAuthPwd);
        configPanel.add(Box.createVerticalStrut(5));

        // The POP group puts its label and value grids directly in WEST and CENTER, with no nested
        // panel, and holds eight rows.
        JPanel popPanel = new TransparentPanel(new BorderLayout(10, 0));
        popPanel.setBorder(BorderFactory
                .createCompoundBorder(BorderFactory
                        .createTitledBorder(Resources
                                .getString("plugin.mailbox.TTL_RECEIVE")),
                        BorderFactory
                                .createEmptyBorder(
                                        0,
                                        10,
                                        5,
                                        10))
        );

        JPanel labels2 = new TransparentPanel(new GridLayout(0, 1, 10, 5));
        JPanel values2 = new TransparentPanel(new GridLayout(0, 1, 10, 5));

        popPanel.add(labels2, BorderLayout.WEST);
        popPanel.add(values2, BorderLayout.CENTER);
        configPanel.add(popPanel);

        JPanel popPortPanel = new TransparentPanel(new BorderLayout());
        popPort.setPreferredSize(new Dimension(50, 0));
        popPortPanel.add(popPort, BorderLayout.WEST);
        // The SSL checkbox fills the rest of the port row to the right of the fixed-width port
        // box.
        popPortPanel.add(popUseSSL, BorderLayout.CENTER);

        JPanel dirChoosePanel = new TransparentPanel(new BorderLayout());
        dirChoosePanel.add(fileSaveDir, BorderLayout.CENTER);
        // The save-directory path stretches across the row, with the select button pinned to its
        // right.
        dirChoosePanel.add(showDirButton, BorderLayout.EAST);

        JPanel recvDelayTimePanel = new TransparentPanel(new BorderLayout());
        recvDelayTime.setPreferredSize(new Dimension(50, 0));
        recvDelayTimePanel.add(recvDelayTime, BorderLayout.WEST);

        labels2.add(popServerLabel);
        labels2.add(popPortLabel);
        labels2.add(popAuthIDLabel);
        labels2.add(popAuthPwdLabel);
        labels2.add(autoReceiveLabel);
        labels2.add(fileSaveDirLabel);
        // This blank label fills the label column for the delete-after-received row, since that
        // checkbox carries its own text. Without it, every later label would sit one row off from
        // its value.
        labels2.add(new JLabel()); // for delete after received checkbox
        labels2.add(recvDelayTimeLabel);

        values2.add(popServer);
        values2.add(popPortPanel);
        values2.add(popAuthID);
        values2.add(popAuthPwd);
        values2.add(autoReceive);
        values2.add(dirChoosePanel);
        values2.add(deleteAfterReceived);
        values2.add(recvDelayTimePanel);

        // Fields are filled and listeners attached only after the layout is complete.
        loadConfig();
    }

    /**
     * Loads configuration data
     *
     */
    private void loadConfig()
    {
        // Use the default SMTP server when none is configured.
        String srv = configService.getString("plugin.mailbox.SMTP_SERVER");
        // A missing or empty stored SMTP server is replaced by the built-in default host. The
        // default is shown but not written to the configuration until the field loses focus.
        if (srv == null || srv.length() <= 0) {
            srv = "smtp.mailhost.example";
        }
        smtpServer.setText(srv);

        // 587 applies when no SMTP port is stored.
        int port = configService.getInt("plugin.mailbox.SMTP_PORT", 587);
        smtpPort.setText(String.valueOf(port));

        fromAddress.setText(configService.getString("plugin.mailbox.FROM"));
        toAddress.setText(configService.getString("plugin.mailbox.TO"));
        smtpAuthID.setText(configService.getString("plugin.mailbox.SMTP_ID"));
        smtpAuthPwd.setText(configService.getString("plugin.mailbox.SMTP_PWD"));

        boolean useSSL = configService.getBoolean("plugin.mailbox.POP_USE_SSL", false);
        popUseSSL.setSelected(useSSL);
        popServer.setText(configService.getString("plugin.mailbox.POP_SERVER"));

        // The POP port default depends on the SSL flag just read: 995 with SSL, 110 without. The
        // flag must therefore be loaded first.
        port = configService.getInt("plugin.mailbox.POP_PORT", (useSSL) ? 995 : 110);
        popPort.setText(String.valueOf(port));

        popAuthID.setText(configService.getString("plugin.mailbox.POP_ID"));
        popAuthPwd.setText(configService.getString("plugin.mailbox.POP_PWD"));

        // The override above also records this text as oldFileSaveDir.
        fileSaveDir.setText(configService.getString("plugin.mailbox.FILE_SAVE_DIR"));
        // Index 1 is the "yes" entry. These selections happen before the combo box listener is
        // added, so they neither trigger the directory check nor write the flag back.
        if (configService.getBoolean("plugin.mailbox.AUTO_RECEIVE", false)) {
            autoReceive.setSelectedIndex(1);
        } else {
            autoReceive.setSelectedIndex(0);
        }

        // Deleting after receipt defaults to on when the property is absent.
        deleteAfterReceived.setSelected(configService.getBoolean("plugin.mailbox.DELETE_AFTER_RECEIVED", true));

        // The path cannot be typed in, so it changes through the directory chooser.
        fileSaveDir.setEditable(false);
        // The receive delay defaults to 10 when unset; its focus listener accepts 0 through 60.
        recvDelayTime.setText(String.valueOf(configService.getInt("plugin.mailbox.RECEIVE_DELAY_TIME", 10)));

        // add listener between text and configuration value

        smtpServer.addFocusListener(new TextFocusListener(smtpServer) {
            // Each focus listener runs when its field loses focus. It reads the text, validates it
            // and writes the property on success. Otherwise it shows an error popup and puts back
            // the text that was there when focus arrived.
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                boolean isValid;

                // An emptied SMTP server field is taken as a request for the default host, which
                // is then both stored and shown.
                if (value.isEmpty()) {
                    value = "smtp.mailhost.example";
                    isValid = true;
                } else {
                    // isValidServer needs a dotted name that resolves to an address, so this may
                    // perform a name lookup.
                    isValid = isValidServer();
                }

                if (isValid){
                    setSmtpServer(value);
                    smtpServer.setText(value);
                }
                else {
                    String error = Resources
                            .getString("plugin.mailbox.ERROR_SERVER");
                    MailboxActivator.getUIService().getPopupDialog()
                            .showMessagePopupDialog(error, null, 0);
                    // Restores the text captured in focusGained and leaves the stored property
                    // unchanged.
                    restoreValue();
                }
            }
        });

        smtpPort.addFocusListener(new TextFocusListener(smtpPort){
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                boolean isValid;

                // An empty port falls back to 587, which is stored and written back into the
                // field.
                if (value.isEmpty()) {
                    value = String.valueOf(587);
                    isValid = true;
                } else {
                    // Accepts 0 through 65535 written without a sign or leading zeros. For
                    // example, "65536" fails the range check and "0587" fails the pattern.
                    isValid = isValidNumeric(0, 65535);
                }

                if(isValid){
                    // parseInt cannot fail here, because the value is either the default or has
                    // already passed isValidNumeric.
                    setSmtpPort(Integer.parseInt(value));
                    smtpPort.setText(String.valueOf(value));
                }
                else {
                    String error = Resources
                            .getString("plugin.mailbox.ERROR_PORT");
                    MailboxActivator.getUIService().getPopupDialog()
                            .showMessagePopupDialog(error, null, 0);
                    restoreValue();
                }
            }
        });

        popServer.addFocusListener(new TextFocusListener(popServer){
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                boolean isValid;

                // Unlike the SMTP server, an empty POP server is accepted as it is and stored as
                // an empty string, with no default.
                if (value.isEmpty()) {
                    isValid = true;
                } else {
                    isValid = isValidServer();
                }

                if(isValid){
                    setPopServer(value);
                }
                else {
                    String error = Resources
                            .getString("plugin.mailbox.ERROR_SERVER");
                    MailboxActivator.getUIService().getPopupDialog()
                            .showMessagePopupDialog(error, null, 0);
                    restoreValue();
                }
            }
        });

        popPort.addFocusListener(new TextFocusListener(popPort){
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                boolean isValid;

                // The default for an empty port follows the current SSL checkbox: "995" when
                // ticked, "110" otherwise.
                if (value.isEmpty()) {
                    value = popUseSSL.isSelected() ? "995" : "110";
                    isValid = true;
                } else {
                    isValid = isValidNumeric(0, 65535);
                }

                if(isValid){
                    setPopPort(Integer.parseInt(value));
                    popPort.setText(value);
                }
                else {
                    String error = Resources
                            .getString("plugin.mailbox.ERROR_PORT");
                    MailboxActivator.getUIService().getPopupDialog()
                            .showMessagePopupDialog(error, null, 0);
                    restoreValue();
                }
            }
        });
        fromAddress.addFocusListener(new TextFocusListener(fromAddress) {
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                // An empty address is stored as empty. Any other text must split on "@" into
                // exactly two non-empty parts.
                if (value.isEmpty() || isValidMailAddr()) {
                    setSmtpFrom(value);
                } else {
                    String error = Resources.getString("plugin.mailbox.ERROR_ADDR");
                    MailboxActivator.getUIService().getPopupDialog().
                        showMessagePopupDialog(error, null, 0);
                    restoreValue();
                }
            }
        });
        toAddress.addFocusListener(new TextFocusListener(toAddress) {
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                if (value.isEmpty() || isValidMailAddr()) {
                    setSmtpTo(value);
                } else {
                    String error = Resources.getString("plugin.mailbox.ERROR_ADDR");
                    MailboxActivator.getUIService().getPopupDialog().
                        showMessagePopupDialog(error, null, 0);
                    restoreValue();
                }
            }
        });
        // Credential fields are stored on every focus loss with no validation. The password fields
        // can use this listener because JPasswordField extends JTextField.
        smtpAuthID.addFocusListener(new TextFocusListener(smtpAuthID) {
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                setSmtpID(value);
            }
        });
        smtpAuthPwd.addFocusListener(new TextFocusListener(smtpAuthPwd) {
            @Override
            public void focusLost(FocusEvent e)
            {
                // getText on the password field returns its characters as a String, and that
                // String is what gets stored.
                String value = getValue();
                setSmtpPassword(value);
            }
        });
        popAuthID.addFocusListener(new TextFocusListener(popAuthID) {
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                setPopID(value);
            }
        });
        popAuthPwd.addFocusListener(new TextFocusListener(popAuthPwd) {
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                setPopPassword(value);
            }
        });

        recvDelayTime.addFocusListener(new TextFocusListener(recvDelayTime){
            @Override
            public void focusLost(FocusEvent e)
            {
                String value = getValue();
                boolean isValid;

                if (value.isEmpty()) {
                    value = "10";
                    isValid = true;
                } else {
                    // The delay range is 0 to 60. For example, "61" is rejected and the previous
                    // text is restored.
                    isValid = isValidNumeric(0, 60);
                }

                if(isValid){
                    setReceiveDelayTime(Integer.parseInt(value));
                    recvDelayTime.setText(value);
                }
                else {
                    String error = Resources
                            .getString("plugin.mailbox.ERROR_RECVDELAY");
                    MailboxActivator.getUIService().getPopupDialog()
                            .showMessagePopupDialog(error, null, 0);
                    restoreValue();
                }
            }
        });

        // This listener is added after loadConfig sets the checkbox, so loading never resets the
        // port. Any later toggle replaces a custom POP port with 995 or 110, then writes both the
        // port and the SSL flag.
        popUseSSL.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // reset the port to the default for the selected protocol.
                int port = (popUseSSL.isSelected()) ? 995 : 110;
                setPopPort(port);
                popPort.setText(String.valueOf(port));
                setPopUseSSL(popUseSSL.isSelected());
            }
        });
        showDirButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                showDirChooser();
            }
        });

        autoReceive.addActionListener(new ActionListener() {
            // Holds the index selected before the current change, starting from the value
            // loadConfig chose. It is used to revert the combo box when the directory prompt does
            // not succeed.
            int oldVal = autoReceive.getSelectedIndex();
            public void actionPerformed(ActionEvent e)
            {
                // Recognises "yes" by comparing the selected item with the localized string,
                // matching how the combo box was filled.
                if (autoReceive.getSelectedItem().toString().equals(Resources
                    .getString("service.gui.YES"))) {
                    // Turning auto receive on needs an existing directory. If the path is null,
                    // empty or not a directory, the user is asked to pick one first.
                    if ((fileSaveDir.getText() == null) || fileSaveDir.getText().equals("")
                        || !(new File(fileSaveDir.getText()).isDirectory())) {
                        // If the dialog is cancelled or the directory cannot be created, the
                        // previous selection is put back and the flag is not stored.
                        if (!showDirChooser()) {
                            autoReceive.setSelectedIndex(oldVal);
                            return;
                        }
                    }
                    setAutoReceive(true);
                } else {
                    setAutoReceive(false);
                }
                // Only a change that went through is remembered as the fallback for the next
                // event.
                oldVal = autoReceive.getSelectedIndex();
            }
        });

        // The checkbox writes its new state on every click.
        deleteAfterReceived.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setDeleteAfterReceived(deleteAfterReceived.isSelected());
            }
        });
    }

    /**
     * show directory chooser to choose file save directory
     * for auto receive function.
     *
     */
    private boolean showDirChooser()
    {
        // The chooser starts at the current save-directory path and accepts directories only.
        JFileChooser chooser = new JFileChooser(fileSaveDir.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // Returns true only when the user approves a directory that exists or could be created.
        // The auto-receive listener treats false as a reason to revert the combo box.
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            // A chosen name that does not exist is created with mkdir. mkdir makes only the last
            // path element, so if a parent is missing the call fails and the error branch runs.
            if(!dir.exists()){
                if(!dir.mkdir()){
                    String error = Resources.getString("plugin.mailbox.ERROR_CREATE_DIR");
                    MailboxActivator.getUIService().getPopupDialog()
                        .showMessagePopupDialog(error, null, 0);
                    // Setting the last recorded text again leaves both the field and the stored
                    // property as they were.
                    fileSaveDir.setText(oldFileSaveDir);
                    return false;
                }
            }
            // Field and property are updated together, so the displayed path matches the stored
            // one.
            fileSaveDir.setText(dir.getPath());
            setFileSaveDir(dir.getPath());
            return true;
        }

        // Cancelling the dialog changes nothing.
        return false;
    }

    /**
     * helper class for check valid and set value for field.
     *
     */
    private abstract class TextFocusListener implements FocusListener
    {
        /**
         * The field this listener reads, validates and restores; it is fixed at construction.
         */
        private JTextField target = null;
        /**
         * Text captured in focusGained; restoreValue puts it back after a rejected edit. It stays
         * null until focus first arrives.
         */
        private String oldValue = null;


        /**
         * set target object t for check valid value and set to configuration
         * value.
         *
         * @param t target text object
         */
        public TextFocusListener(JTextField t)
        {
            target = t;
        }

        /**
         * Subclasses supply the validate-and-store step. focusGained below must have run first for
         * restoreValue to have text to restore.
         */
        public abstract void focusLost(FocusEvent e);

        /**
         * for backup old value.
         *
         * @param e focus event
         */
        public void focusGained(FocusEvent e)
        {
            // Records the text before editing so that focusLost can undo a rejected edit.
            oldValue = target.getText();
        }

        /**
         * get value from target object.
         *
         * @return target object value
         */
        public String getValue()
        {
            return target.getText();
        }

        /**
         * restore target object value for old value.
         *
         */
        public void restoreValue()
        {
            target.setText(oldValue);
        }

        /**
         * check integer value range between min and max
         *
         * @param min minimum value (a negative value skips the range check)
         * @param max maximum value (a negative value skips the range check)
         * @return boolean valid or not
         */
        public boolean isValidNumeric(int min, int max)
        {
            // The pattern rejects empty text, signs, spaces and leading zeros, so "0" is the only
            // accepted number that starts with 0.
            boolean isValid = false;
            String value = target.getText();
            Pattern numPattern = Pattern.compile("^(0|[1-9]\\d*)$");
            Matcher m = numPattern.matcher(value);
            if (m.matches()) {
                // A negative bound turns the range check off, so any match of the pattern counts
                // as valid.
                if (!(min < 0 || max < 0)) {
                    try {
                        // Digit strings too large for an int, such as "99999999999", throw here
                        // and are rejected.
                        int intVal = Integer.parseInt(value);
                        if ((min <= intVal) && (intVal <= max)) {
                            isValid = true;
                        }
                    } catch (NumberFormatException e) {
                        isValid = false;
                    }
                } else {
                    isValid = true;
                }
            }
            return isValid;
        }

        /**
         * check server address is valid or not.
         * (check ipadder or fqdn)
         *
         * @return boolean valid or not
         */
        public boolean isValidServer()
        {
            boolean isValid = false;
            String server = target.getText();

            // Requires at least one dot between runs of word characters or hyphens. A single label
            // such as "localhost", or IPv6 text containing colons, therefore fails before any
            // lookup.
            Pattern ptn = Pattern.compile("(?:[\\w\\-]+\\.)+[\\w\\-]+");
            Matcher m = ptn.matcher(server);
            if (m.matches()) {
                // The text is tried as an IP address first. Anything else, including dotted
                // numbers that NetworkUtils does not accept, is resolved as a host name.
                if (isValidIpaddr(server)) {
                    isValid = true;
                } else {
                    isValid = isValidFqdn(server);
                }
            }

            return isValid;
        }

        /**
         * ipaddr validator
         *
         * @param ipaddr server address
         * @return boolean valid or not
         */
        private boolean isValidIpaddr(String ipaddr)
        {
            // Valid only when NetworkUtils accepts the text as an address and returns an
            // InetAddress for it. An UnknownHostException counts as invalid.
            boolean isValid = false;
            try {
                if (NetworkUtils.isValidIPAddress(ipaddr)) {
                    if (NetworkUtils.getInetAddress(ipaddr) != null) {
                        isValid = true;
                    }
                }
            } catch (UnknownHostException e) {
            }

            return isValid;
        }

        /**
         * FQDN validator
         *
         * @param fqdn server name
         * @return boolean valid or not
         */
        private boolean isValidFqdn(String fqdn)
        {
            boolean isValid = false;
            try {
                // InetAddress.getByName resolves the name, possibly through a DNS query, and
                // throws UnknownHostException when it cannot. That case counts as invalid.
                if (InetAddress.getByName(fqdn) != null) {
                    isValid = true;
                }
            } catch (UnknownHostException e) {
            }
            return isValid;
        }

        /**
         * mail address validor.
         *
         * @return boolean valid or not
         */
        public boolean isValidMailAddr()
        {
            boolean isValid = false;
            String addr = target.getText();
            // split drops trailing empty pieces, so "user@" gives one part and fails. "@host"
            // gives an empty first part and "a@b@c" gives three parts; both are rejected.
            String[] s = addr.split("@");
            if (s.length == 2) {
                if (s[0].length() > 0 && s[1].length() > 0) {
                    isValid = true;
                }
            }
            return isValid;
        }

    }

    /**
     * set SMTP server
     *
     * @param server SMTP server name
     */
    private void setSmtpServer(String server)
    {
        // Each setter writes one key immediately once its listener accepts a value; nothing is
        // saved in bulk.
        configService.setProperty("plugin.mailbox.SMTP_SERVER", server);
    }

    /**
     * set SMTP port
     *
     * @param port SMTP port
     */
    private void setSmtpPort(int port)
    {
        // Stored as an int, which loadConfig reads back with getInt.
        configService.setProperty("plugin.mailbox.SMTP_PORT", port);
    }

    /**
     * set "from" address for SMTP
     *
     * @param fromAddr from address
     */
    private void setSmtpFrom(String fromAddr)
    {
        configService.setProperty("plugin.mailbox.FROM", fromAddr);
    }

    /**
     * set "to" address for SMTP
     *
     * @param toAddr to address
     */
    private void setSmtpTo(String toAddr)
    {
        configService.setProperty("plugin.mailbox.TO", toAddr);
    }

    /**
     * set user name for SMTP authentication
     *
     * @param id user name
     */
    private void setSmtpID(String id)
    {
        configService.setProperty("plugin.mailbox.SMTP_ID", id);
    }

    /**
     * set password for SMTP authentication
     *
     * @param pwd password
     */
    private void setSmtpPassword(String pwd)
    {
        configService.setProperty("plugin.mailbox.SMTP_PWD", pwd);
    }

    /**
     * set POP server name
     *
     * @param server POP server name
     */
    private void setPopServer(String server)
    {
        configService.setProperty("plugin.mailbox.POP_SERVER", server);
    }

    /**
     * set POP server port
     *
     * @param port POP port number
     */
    private void setPopPort(int port)
    {
        // Written both from the port field and from the SSL toggle, so whichever runs last sets
        // the value.
        configService.setProperty("plugin.mailbox.POP_PORT", port);
    }

    /**
     * set user name for POP authentication
     *
     * @param id user name
     */
    private void setPopID(String id)
    {
        configService.setProperty("plugin.mailbox.POP_ID", id);
    }

    /**
     * set password for POP authentication
     *
     * @param pwd password
     */
    private void setPopPassword(String pwd)
    {
        configService.setProperty("plugin.mailbox.POP_PWD", pwd);
    }

    /**
     * set POP over SSL flag
     *
     * @param useSSL SSL flag
     */
    private void setPopUseSSL(boolean useSSL)
    {
        // loadConfig reads this before the POP port, because it chooses that port's default.
        configService.setProperty("plugin.mailbox.POP_USE_SSL", useSSL);
    }

    /**
     * set auto receive function
     *
     * @param flg true: auto receive, false: manual receive
     */
    private void setAutoReceive(boolean flg)
    {
        // Set to true only after the directory check in the combo box listener passes.
        configService.setProperty("plugin.mailbox.AUTO_RECEIVE", flg);
    }

    /**
     * set file save directory for auto receive
     *
     * @param dir directory name
     */
    private void setFileSaveDir(String dir)
    {
        // Written only from showDirChooser, once the chosen directory exists.
        configService.setProperty("plugin.mailbox.FILE_SAVE_DIR", dir);
    }

    /**
     * set delete after received function
     *
     * @param flg true: Delete after received, false: Don't delete after received.
     */
    private void setDeleteAfterReceived(boolean flg)
    {
        // loadConfig treats an unset value as true.
        configService.setProperty("plugin.mailbox.DELETE_AFTER_RECEIVED", flg);
    }

   /**
    * set receive delay time
    *
    * @param sec receive delay time second
    */
   private void setReceiveDelayTime(int sec)
   {
       // The focus listener limits the value to 0 through 60 before calling this.
       configService.setProperty("plugin.mailbox.RECEIVE_DELAY_TIME", sec);
   }
}
