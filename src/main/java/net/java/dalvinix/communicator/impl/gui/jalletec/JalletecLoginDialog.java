/*
 * Shows a sign-in window with a sign-up side panel in the west and a login form in the center, and
 * turns the form input into a started or newly installed account. The constructor blocks until the
 * GUI activator's UI service has a main frame, then builds the title and both panels. The form
 * pre-fills an editable username list from the shared accounts map and the last logged user, and
 * fills in the stored password when that account's properties allow it. Signing in, by button or
 * Enter, goes through checkUser: unknown names are installed from the login server's answer plus
 * registration defaults, while known names are restarted through the AccountManager. Phone numbers
 * are shown with a leading "+" but keyed in the map with a leading "00".
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommBorders;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.OSUtils;
import net.java.dalvinix.communicator.util.swing.SIPCommFrame;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.JalletecAccRegWizzActivator;
import jalletec.JalletecAccountRegistration;
import jalletec.JalletecAuthenticationClient;
import jalletec.JalletecMainConfiguration;

/**
 * Jalletec login dialog.
 */
public class JalletecLoginDialog
    extends SIPCommFrame
{
    /**
     * Read once when the class loads and shared by every nested panel for its strings, images and
     * settings, so the resource service must already be available at that point.
     */
    private static ResourceManagementService
        res_ = ProtocolProviderActivator.getResourceService();

    private final Logger logger
        = Logger.getLogger(JalletecLoginDialog.class.getName());

    /**
     * Refrence to Account Manager
     */
    private AccountManager mManager;

    /**
     * Last logged user
     */
    private String mLastLogged;

    /*
     * Welcome dialog panel
     */
    public WelcomeSignupPanel welcomeSignupPanel;

    /*
     * Known accounts with their properties
     */
    private Map<String, Map<String, String>> accounts;

    /*
     * Sign in registration panel
     */
    public AccountRegistrationPanel accountRegistrationPanel;

    /*
     * Sip Communicator Application name
     */
    public static final String RESOURCE_STRING_APPLICATION_NAME = "service.gui.APPLICATION_NAME";

    /**
     * Creates a new login dialog.
     */
    public JalletecLoginDialog(AccountManager manager,  Map<String, Map<String, String>> accounts,String lastLogged)
    {
        super(false);

        mManager = manager;
        // Values that are null or at most one character long count as no last user. For example ""
        // or "a" become null, so nothing is preselected in the username list.
        mLastLogged = lastLogged ==null || lastLogged.length()<=1?null:lastLogged;
        // The map is kept by reference, not copied, so checkUser's writes into an account's inner
        // map change the caller's map as well.
        this.accounts=accounts;

        // Polls every 200 ms until both the UI service and its main frame are non-null, blocking
        // the calling thread with no upper bound on the wait. An interrupt is only logged and the
        // loop keeps waiting.
        while (GuiActivator.getUIService() == null || GuiActivator.getUIService().getMainFrame() ==null){
            try {
                Thread.sleep(200);
            }catch (InterruptedException ex ){
                logger.error(ex);
            }
        }
        // Closing from the window decoration disposes the frame; the close(boolean) override below
        // ends the application.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(false);
        // Builds the children before pack, so pack can size the frame from the panels' preferred
        // sizes, such as the sign-up panel's 220 by 170.
        createChildren();
        pack();
    }

    private void createChildren()
    {
        // Sets the title first, then adds the sign-up panel in the west and the form in the center
        // of the frame's BorderLayout.
        initTitle();
        initWelcomeSignupPanel();
        initAccountRegistrationPanel();
    }

    /**
     * Sets the title of this login frame.
     */
    private void initTitle()
    {
        // Reads a settings string, not an I18N string, so the title is the same in every locale.
        this.setTitle(res_.getSettingsString(RESOURCE_STRING_APPLICATION_NAME));
    }

    /**
     * init Welcome Event
     */
    private void initWelcomeSignupPanel()
    {
        welcomeSignupPanel = new WelcomeSignupPanel();
        this.add(welcomeSignupPanel,BorderLayout.WEST);
    }

    /**
     * init account registration Panel
     */
    private void initAccountRegistrationPanel()
    {
        accountRegistrationPanel = new AccountRegistrationPanel(accounts);
        this.add(accountRegistrationPanel,BorderLayout.CENTER);
    }

    /**
     * Only the String constructor applies the 14 pt font derived from Constants.FONT. The icon and
     * no-argument constructors keep the look-and-feel default. Several callers set their own font
     * afterwards.
     */
    public class JalletecLabel extends JLabel
    {
        public JalletecLabel()
        {
            super();
        }

        public JalletecLabel(ImageIcon icon)
        {
            super(icon);
        }

        public JalletecLabel(String welcome)
        {
            super(welcome);
            
            Font f = Constants.FONT.deriveFont(14f);
            this.setFont(f);
        }
    }

    /**
     * A transparent check box whose five state images come from resources. Every constructor
     * chains to the no-argument one, so transparency and the icons are always set before any text,
     * selection or action is applied.
     */
    public static class JalletecCheckbox
            extends JCheckBox
    {
        public static final String RESOURCE_IMAGE_CHECKBOX_ENABLE 			= "jalletec.gui.checkbox.enabled";
        public static final String RESOURCE_IMAGE_CHECKBOX_DISABLE			= "jalletec.gui.checkbox.disabled";
        public static final String RESOURCE_IMAGE_CHECKBOX_ROLLOVER 		= "jalletec.gui.checkbox.rollover";
        public static final String RESOURCE_IMAGE_CHECKBOX_SELECTED_ROLLOVER = "jalletec.gui.checkbox.selectedrollover";
        public static final String RESOURCE_IMAGE_CHECKBOX_SELECTED = "jalletec.gui.checkbox.selected";

        private void initIcons()
        {
            // Rollover has to be enabled, or the rollover and selected-rollover images are never
            // shown.
            this.setRolloverEnabled(true);
            this.setIcon(res_.getImage(RESOURCE_IMAGE_CHECKBOX_ENABLE));
            this.setDisabledIcon(res_.getImage(RESOURCE_IMAGE_CHECKBOX_DISABLE));
            this.setRolloverIcon(res_.getImage(RESOURCE_IMAGE_CHECKBOX_ROLLOVER));
            this.setRolloverSelectedIcon(res_.getImage(RESOURCE_IMAGE_CHECKBOX_SELECTED_ROLLOVER));
            this.setSelectedIcon(res_.getImage(RESOURCE_IMAGE_CHECKBOX_SELECTED));
        }

        public JalletecCheckbox()
        {
            super();
            // Non-opaque, so the panel's light grey background shows through around the icon.
            this.setOpaque(false);
            initIcons();
        }

        public JalletecCheckbox(String txt)
        {
            this();
            this.setText(txt);
        }

        public JalletecCheckbox(String txt, boolean selected)
        {
            this(txt);
            this.setSelected(selected);
        }

        public JalletecCheckbox(String text, Icon icon, boolean selected)
        {
            this(text, selected);
        }

        public JalletecCheckbox(String text, Icon icon)
        {
            this(text);
        }

        public JalletecCheckbox(Action a)
        {
            this();
            this.setAction(a);
        }

        public JalletecCheckbox(Icon icon, boolean selected)
        {
            this();
            this.setSelected(selected);
        }

        public JalletecCheckbox(Icon icon)
        {
            this();
        }
    }

    /**
     * The Welcome Signup panel
     */
    private class WelcomeSignupPanel
                extends JPanel
    {
        private static final String RESOURCE_STRING_BENVENUTO_JALLETEC_WIPHONE = "jalletec.gui.BENVENUTO_JALLETEC_WIPHONE";
        private static final String RESOURCE_STRING_LOGIN_INIZIALE			 = "jalletec.gui.LOGIN_INIZIALE";
        private static final String RESOURCE_STRING_BENVENUTO_JALLETEC_REGISTER = "jalletec.gui.BENVENUTO_JALLETEC_REGISTER";
        private static final String RESOURCE_IMAGE_SIGNUP_BTN 				 = "jalletec.gui.SIGNUP_BTN";
        private static final String RESOURCE_IMAGE_BENVENUTO_SIGNUP			 = "jalletec.gui.BENVENUTO_SIGNUP";
        private static final String RESOURCE_IMAGE_LOGIN_VLINE 				 = "jalletec.gui.login.verticalLine";

        /**
         * These fields are initialised before the constructor body runs, which means every image
         * and string key must resolve when the panel is created.
         */
        private JalletecLabel welcomeLabel = new JalletecLabel(res_
            .getI18NString(RESOURCE_STRING_BENVENUTO_JALLETEC_WIPHONE));

        private ImageIcon logoIndoona = res_.getImage(RESOURCE_STRING_LOGIN_INIZIALE);

        private JalletecLabel logoLabel = new JalletecLabel(logoIndoona);

        /**
         * The "<html>" prefix makes the JLabel render the text as HTML, which lets a long message
         * wrap within the panel instead of being cut off.
         */
        private JalletecLabel signupMessage = new JalletecLabel("<html>"
            + res_.getI18NString(RESOURCE_STRING_BENVENUTO_JALLETEC_REGISTER));

        private BackgroundButton signupButton = new BackgroundButton(res_.getImage(RESOURCE_IMAGE_SIGNUP_BTN).getImage(), res_.getI18NString(RESOURCE_IMAGE_BENVENUTO_SIGNUP));

        private JalletecLabel verticalLine = new JalletecLabel(res_.getImage(RESOURCE_IMAGE_LOGIN_VLINE));

        public WelcomeSignupPanel(){
            // The BorderLayout puts a transparent vertical box of content in the center and the
            // separator line image on the east edge next to the form.
            super(new BorderLayout());

            TransparentPanel pan = new TransparentPanel();
            this.add(pan, BorderLayout.CENTER);
            this.add(verticalLine, BorderLayout.EAST);

            verticalLine.setVerticalAlignment(JLabel.CENTER);

            pan.setLayout(new BoxLayout(pan, BoxLayout.PAGE_AXIS));

            // Fixes the preferred size at 220 by 170. The frame's pack uses it, which sets the
            // width of the west region.
            this.setPreferredSize(new Dimension(220, 170));

            this.setBackground(new Color(0xF7F7F7));
            // Empty border of 15 at the top, 15 on the left, 35 at the bottom and 20 on the right,
            // matching the bottom spacing of the form panel.
            pan.setBorder(BorderFactory.createEmptyBorder(15, 15, 35, 20));

            // A 16 pt base font. The welcome label uses it as is and the sign-up button uses its
            // bold form.
            Font f = Constants.FONT.deriveFont(16f);

            this.welcomeLabel.setFont(f);

            this.signupButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            this.signupButton.setColor(Color.WHITE);
            this.signupButton.setFont(f.deriveFont(Font.BOLD));
            this.signupButton.setBackgroundOffset(1, 1);

            pan.add(this.welcomeLabel);
            pan.add(Box.createVerticalStrut(20));
            pan.add(this.logoLabel);
            // Glue takes up any extra height between the logo and the message, which pushes the
            // message and the button to the bottom of the column.
            pan.add(Box.createVerticalGlue());
            pan.add(this.signupMessage);
            pan.add(Box.createVerticalStrut(25));
            pan.add(this.signupButton);

            // A click opens the registration URL from the shared main configuration in the browser
            // through the activator's launcher. No account state is touched.
            signupButton.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    JalletecMainConfiguration conf  = JalletecMainConfiguration.getInstance();
                    JalletecAccRegWizzActivator.getBrowserLauncher().openURL(conf.getRegistrationURL());
                }
            });
        }
    }

    /**
     * Holds the login form, its remembered-password and autologin options, and the sign-in logic.
     * The inner maps of accountsMap are both read to pre-fill the form and written back on
     * sign-in.
     */
    private class AccountRegistrationPanel
            extends JPanel
    {
        private static final String RESOURCE_STRING_AUTOLOGIN = "jalletec.gui.AUTOLOGIN";
        private static final String RESOURCE_STRING_BENVENUTO_ACCEDI = "jalletec.gui.BENVENUTO_ACCEDI";
        private static final String RESOURCE_STRING_ERROR = "service.gui.ERROR";
        private static final String RESOURCE_STRING_LOGIN_USERNAME = "jalletec.gui.DIALOG.LOGIN.USERNAME";
        private static final String RESOURCE_STRING_PASSWORD = "service.gui.PASSWORD";
        private static final String RESOURCE_STRING_DIMENTICATO_PASSWORD = "jalletec.gui.DIMENTICATO_PASSWORD";

        private static final String RESOURCE_STRING_REMEMBER_PASSWORD = "service.gui.REMEMBER_PASSWORD";
        private static final String RESOURCE_STRING_SEND_SMS_DETAILS = "service.gui.SEND_SMS_DETAILS";
        private static final String RESOURCE_STRING_SE_NON_HAI_ACCOUNT_REGISTRATI = "jalletec.gui.SE_NON_HAI_ACCOUNT_REGISTRATI";
        private static final String RESOURCE_STRING_WARNING = "service.gui.WARNING";

        private static final String RESOURCE_IMAGE_JOIN = "service.gui.JOIN";
        private static final String RESOURCE_IMAGE_SIGNIN_BTN = "jalletec.gui.login.signin_BTN";

        private JalletecLabel panelTitle = new JalletecLabel(res_.getI18NString(RESOURCE_STRING_BENVENUTO_ACCEDI));

        private BackgroundButton signinButton = new BackgroundButton(res_.getImage(RESOURCE_IMAGE_SIGNIN_BTN).getImage(), res_.getI18NString(RESOURCE_IMAGE_JOIN));

        private JalletecLabel usernameLabel = new JalletecLabel( res_.getI18NString(RESOURCE_STRING_LOGIN_USERNAME));

        private JalletecLabel passwordLabel = new JalletecLabel( res_.getI18NString(RESOURCE_STRING_PASSWORD));

        /**
         * Created in the constructor and not here, because its items come from the accounts map
         * passed in.
         */
        private JComboBox usernameField;
        private DefaultPasswordEdit passwordField = new DefaultPasswordEdit();

        private JalletecLabel forgottenPwdLabel = new JalletecLabel(res_.getI18NString(RESOURCE_STRING_DIMENTICATO_PASSWORD));
        private JalletecCheckbox pwdcheckbox = new JalletecCheckbox();
        private JalletecCheckbox autologincheckbox = new JalletecCheckbox();

        private TransparentPanel fieldsPanel = new TransparentPanel(new GridBagLayout());

        // Registration settings, changed directly by the checkboxes
        private JalletecAccountRegistration registration = new JalletecAccountRegistration();
        /**
         * Same map instance as the outer accounts field. Keys are raw account names, with phone
         * numbers in the "00" form.
         */
        Map<String, Map<String, String>> accountsMap;

        public AccountRegistrationPanel(Map<String, Map<String, String>> accounts){
            super(new BorderLayout());

            this.setBackground(new Color(0xF7F7F7));
            this.setBorder(BorderFactory.createEmptyBorder(15, 20, 35, 15));

            Font f = Constants.FONT.deriveFont(16f);
            accountsMap = accounts;
            this.panelTitle.setFont(f);
            this.panelTitle.setForeground(new Color(0x333333));

            this.usernameLabel.setForeground(new Color(0x666666));
            this.usernameLabel.setFont(f.deriveFont(12f));

            // Collect the account names, showing phone numbers with a leading +
            ArrayList<String> usernames = new ArrayList<String>();
            Iterator iterator = accounts.keySet().iterator();
            while ( iterator.hasNext() )
            {
                String accountName = (String)iterator.next();
                usernames.add(
                    JalletecAuthenticationClient.isValidEmail( accountName ) ? accountName : accountName.replaceAll("^00", "+"));
            }

            // The list is a snapshot in the key iteration order of the map. Accounts added to the
            // map later do not appear.
            this.usernameField = new JComboBox( usernames.toArray() );
            this.usernameField.setEditable( true );
            // Applies the same "00" to "+" conversion so the last user matches a listed entry. An
            // editable combo box also accepts a value that is not in the list.
            if ( JalletecLoginDialog.this.mLastLogged != null )
            {
                this.usernameField.setSelectedItem( JalletecAuthenticationClient.isValidEmail( JalletecLoginDialog.this.mLastLogged ) ? JalletecLoginDialog.this.mLastLogged : JalletecLoginDialog.this.mLastLogged.replaceAll("^00", "+"));
            }
            
            if (OSUtils.IS_WINDOWS)
                this.usernameField.setBorder(SIPCommBorders.getTextFieldBorder());

            // Only runs when accounts exist. It reads the editor text, which is the preselected
            // last user or else the first list entry that the combo box selects by default.
            if ( !this.accountsMap.isEmpty() )
                this.setPassword( this.usernameField.getEditor().getItem().toString() );
            this.usernameField.setFont(f.deriveFont(13f));

            this.passwordLabel.setForeground(new Color(0x666666));
            this.passwordLabel.setFont(f.deriveFont(12f));

            // Echoes '*' for each typed character.
            this.passwordField.setEchoChar('*');

            this.passwordField.setFont(f.deriveFont(13f));

            this.forgottenPwdLabel.setFont(f.deriveFont(11f));
            this.forgottenPwdLabel.setForeground(new Color(0x002aec));
            this.forgottenPwdLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            // Reads registration, which setPassword has already updated for a known account, so
            // the box matches the loaded account's setting.
            this.pwdcheckbox.setSelected(this.registration.isRememberPassword());
            this.pwdcheckbox.setFont(f.deriveFont(11f));
            this.pwdcheckbox.setText(res_.getI18NString(RESOURCE_STRING_REMEMBER_PASSWORD));

            // autologin is a public field of the registration, read and written directly here and
            // in the listener below.
            this.autologincheckbox.setSelected(this.registration.autologin);
            this.autologincheckbox.setFont(f.deriveFont(11f));
            this.autologincheckbox.setText(res_.getI18NString(RESOURCE_STRING_AUTOLOGIN));

            TransparentPanel signinButtonPanel = new TransparentPanel(new BorderLayout() );

            this.signinButton.setColor(Color.WHITE);
            this.signinButton.setFont( f.deriveFont(Font.BOLD, 16));
            this.signinButton.setBackgroundOffset(1, 1);
            this.signinButton.setOpaque( false );
            signinButtonPanel.add(this.signinButton,BorderLayout.WEST);

            // One constraints object is reused for all cells. Each row changes only the values it
            // needs, and the others carry over, including fill, weightx and the two-column width
            // for rows 0 to 5.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.FIRST_LINE_START;

            constraints.gridy = 0;
            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            constraints.gridwidth = 2;
            constraints.insets = new Insets(0, 0, 7, 0);// top left bottom rigth
            this.fieldsPanel.add(this.panelTitle, constraints);

            constraints.gridy = 1;
            constraints.insets = new Insets(0, 0, 4, 0);
            this.fieldsPanel.add(this.usernameLabel, constraints);

            constraints.gridy = 2;
            constraints.insets = new Insets(0, 0, 7, 0);
            this.fieldsPanel.add(this.usernameField, constraints);

            constraints.gridy = 3;
            constraints.insets = new Insets(0, 0, 4, 0);
            this.fieldsPanel.add(this.passwordLabel, constraints);

            constraints.gridy = 4;
            this.fieldsPanel.add(this.passwordField, constraints);

            constraints.gridy = 5;
            constraints.insets = new Insets(0, 0, 10, 0);
            this.fieldsPanel.add(this.forgottenPwdLabel, constraints);

            // From here on each cell spans one column, so the two check boxes sit side by side in
            // row 6.
            constraints.gridwidth = 1;

            constraints.gridy = 6;
            constraints.insets = new Insets(0, 0, 4, 10);
            this.fieldsPanel.add(this.pwdcheckbox, constraints);

            constraints.gridy = 6;
            constraints.gridx = 1;
            // The larger bottom inset on the autologin cell makes row 6 taller, which leaves the
            // gap above the sign-in row.
            constraints.insets = new Insets(0, 0, 20, 0);
            this.fieldsPanel.add(this.autologincheckbox, constraints);

            // Row 7 is empty, so gridy 8 lands directly below the check boxes. Width stays at one
            // column, so the button panel fills only column 0.
            constraints.gridy = 8;
            constraints.gridx = 0;
            constraints.insets = new Insets(0, 0, 0, 0);
            this.fieldsPanel.add(signinButtonPanel, constraints);

            this.add(this.fieldsPanel, BorderLayout.CENTER);

            // Keeps registration.rememberPassword in step with the box, including changes made by
            // setPassword's setSelected call.
            this.pwdcheckbox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        registration.setRememberPassword(true);
                    else
                        registration.setRememberPassword(false);
                }
            });

            // Mirrors the autologin box into the registration field that checkUser and
            // installAccount write into the account properties.
            this.autologincheckbox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        registration.autologin =true;
                    else
                        registration.autologin = false;
                }
            });

            // This listener is registered only on the forgotten-password label. The sign-in button
            // uses the action listener below.
            AccountPanelMouseListener mouseListener = new AccountPanelMouseListener();

            this.signinButton.addActionListener( new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    checkUser();
                }

            });
            this.forgottenPwdLabel.addMouseListener(mouseListener);

            // Enter in either the password field or the username editor starts a sign-in.
            KeyListener keyListener = new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    int key = e.getKeyCode();

                    if (key == KeyEvent.VK_ENTER)
                        checkUser();
                }
            };
            this.passwordField.addKeyListener(keyListener);
            this.usernameField.getEditor().getEditorComponent().addKeyListener(keyListener);

            // Fires when an entry is picked or the editor text is committed. Items and typed text
            // are both Strings, so the cast holds, and the password is reloaded for the chosen
            // name.
            this.usernameField.addActionListener( new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                   JComboBox combo = (JComboBox) e.getSource();
                   String selected = (String) combo.getSelectedItem();
                   setPassword(selected);
                }
            });
        }

        /**
         * Clears the password, then maps a leading "+" back to "00" to find the key. For example
         * "+391234" is looked up as "00391234". For an unknown name only the password is cleared
         * and the check box keeps its state.
         */
        private void setPassword(String username)
        {
            this.passwordField.setText("");
            username = username.replaceAll("^\\+", "00");
            if ( this.accountsMap.containsKey( username ) )
            {
                Map<String, String> props = this.accountsMap.get( username );

                String rememberPasswd = props.get("REMEMBER_PASSWORD") != null ? props.get("REMEMBER_PASSWORD")  : "true"; // remember the password unless told otherwise
                boolean check = Boolean.parseBoolean(rememberPasswd);
                pwdcheckbox.setSelected(check);
                registration.setRememberPassword(check);
                // The stored password is loaded only when remembering is on. A missing
                // CABS_PASSWORD leaves the field empty.
                if ( check )
                {
                    String pwd = props.get("CABS_PASSWORD");
                    if ( pwd != null )
                    {
                        this.passwordField.setText(pwd);
                        // Cleared so that signing in again with the unchanged stored password
                        // passes false to startAccount.
                        this.savePWD = false;
                    }
                }
            }
        }

        /**
         * Set true by checkUser when the typed password differs from the stored one, and reset
         * only when setPassword loads a stored password. Its value is passed to startAccount.
         */
        private boolean savePWD = false;
        /**
         * Validates and normalises the typed name, then installs a new account or starts an
         * existing one. The button is disabled and a wait cursor shown while this runs, and both
         * are restored after success or an OperationFailedException.
         */
        private void checkUser()
        {
            // A disabled button means a sign-in is already running, so a second call from Enter or
            // a listener returns at once.
            if (signinButton.isEnabled() == false)
                return;

            // Reads the editor text, so typed but uncommitted input is what gets used.
            String username = (String)this.usernameField.getEditor().getItem();

            // Names shorter than three characters, such as "ab", are ignored without any message.
            if (username.length() < 3)
            {
                return;
            }

            ProtocolProviderFactory factory = JalletecAccRegWizzActivator.getJalletecProtocolProviderFactory();
            if (factory == null)
                return;

            // Adapt the username
            if ( !JalletecAuthenticationClient.isValidEmail( username ) )
            {
               // A non-email name must be an international number. "+39123" becomes "0039123",
               // while "3471234" does not start with "00" and gets the warning dialog before the
               // method returns.
               username =  username.replaceAll("^\\+", "00");
               if ( !username.startsWith("00") )
               {
                   String msg = null;
                   String msgTitle = null;
                   msg = res_.getI18NString(RESOURCE_STRING_SEND_SMS_DETAILS);
                   msgTitle = res_.getI18NString(RESOURCE_STRING_WARNING);
                   new ErrorDialog(null, msgTitle, msg).showDialog();
                  return;
               }
            }

            boolean newAccount = false;
            // A name counts as new when its normalised form is not a key in the shared map.
            if ( !this.accountsMap.containsKey( username ) )
                newAccount=true;

            // Wait cursor and disabled button prevent re-entry during the blocking calls below.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            this.signinButton.setEnabled(false);

            try
            {
                if ( newAccount )
                {
                    this.installAccount(factory, username, new String(passwordField.getPassword()));
                }
                else
                {
                    // Writes the current settings into the shared inner map, so later setPassword
                    // calls see the updated REMEMBER_PASSWORD value.
                    Map<String, String> props = this.accountsMap.get( username );
                    props.put("REMEMBER_PASSWORD", Boolean.toString(registration.isRememberPassword()));
                    props.put("AUTOLOGIN",Boolean.toString(registration.autologin));

                    String pwd = new String(passwordField.getPassword());
                    // A missing stored password never equals the typed one, so it is stored and
                    // savePWD becomes true.
                    if ( !pwd.equals(props.get("CABS_PASSWORD")) )
                    {
                        props.put("CABS_PASSWORD", pwd );
                        this.savePWD = true;
                    }

                    JalletecLoginDialog.this.mManager.startAccount(factory, props, savePWD);
                }

                // Reached only when no OperationFailedException was thrown. It hides the frame but
                // does not dispose it.
                JalletecLoginDialog.this.closeWindow();
            }
            catch (OperationFailedException ex)
            {
                if (JalletecLoginDialog.this.logger.isDebugEnabled())
                    JalletecLoginDialog.this.logger.debug("The sign in operation has failed.");

                // An error code of 20 closes nothing and shows no dialog. Every other code,
                // including the 10 and 1 thrown by installAccount, shows the generic error dialog.
                if (!Integer.valueOf(ex.getErrorCode()).equals(20))
                {
                    String msg = null;
                    String msgTitle = null;
                    msg = res_.getI18NString(RESOURCE_STRING_SE_NON_HAI_ACCOUNT_REGISTRATI);
                    msgTitle = res_.getI18NString(RESOURCE_STRING_ERROR);

                    new ErrorDialog(null, msgTitle, msg).showDialog();

                }
            }

            // Runs after success too, so the hidden frame is left with an enabled button and a
            // normal cursor.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            this.signinButton.setEnabled(true);
        }

        /**
         * Builds the property map for a new account. The account manager's loadCommAuthUser fills
         * it first, then the keys below are put. The Jalletec client getters are read only after
         * that call. Each installed account gets a fresh random CABS_UID.
         */
        private void installAccount(ProtocolProviderFactory providerFactory, String userName, String passwd)
            throws OperationFailedException
        {
            HashMap<String, String> accountProperties = new HashMap<String, String>();

            // Fills the map first. The puts that follow overwrite any of the same keys that this
            // call loaded.
            JalletecLoginDialog.this.mManager.loadCommAuthUser(userName, passwd, accountProperties, true);

            JalletecAuthenticationClient jalletecClient = JalletecAuthenticationClient.getInstance();

            // Protocol Name
            accountProperties.put("CABS_UID",UUID.randomUUID().toString());
            accountProperties.put("PROTOCOL_NAME","IMS");
            accountProperties.put("REMEMBER_PASSWORD", Boolean.toString(registration.isRememberPassword()));
            accountProperties.put("AUTOLOGIN",Boolean.toString(registration.autologin));

            // Server address
            String serverAddress = jalletecClient.getSIPAddress();
            String serverFromUsername = this.getServerFromUserName(userName);
            if(serverFromUsername == null && registration.getDefaultDomain() != null)
            {
                userName = userName + "@" + registration.getDefaultDomain();
                if(serverAddress == null)
                    serverAddress = registration.getDefaultDomain();
            }else if(serverAddress == null && serverFromUsername != null)
            {
                serverAddress = serverFromUsername;
            }

            // With a default domain, SERVER_ADDRESS is that domain and the resolved address
            // becomes PROXY_ADDRESS. Without one, only SERVER_ADDRESS is set. A null address sets
            // neither key.
            if(serverAddress != null)
            {
                if(registration.getDefaultDomain() != null)
                {
                    accountProperties.put("SERVER_ADDRESS", registration.getDefaultDomain());
                    accountProperties.put("PROXY_ADDRESS", serverAddress);
                }else
                    accountProperties.put("SERVER_ADDRESS", serverAddress);
            }

            // Preferred Transport
            accountProperties.put("PREFERRED_TRANSPORT", registration
                .getPreferredTransport());

            // Presence Enabled
            accountProperties.put("IS_PRESENCE_ENABLED", Boolean
                .toString(registration.isEnablePresence()));

            // Without any server address the account is forced into peer-to-peer mode. Otherwise
            // the registration's setting is used.
            if(serverAddress != null)
            {
                accountProperties.put("FORCE_P2P_MODE", Boolean.toString(registration.isForceP2PMode()));
            }else
                accountProperties.put("FORCE_P2P_MODE", Boolean.TRUE.toString());

            // Default encryption
            accountProperties.put("DEFAULT_ENCRYPTION", Boolean
                .toString(registration.isDefaultEncryption()));

            // SIP security
            accountProperties.put("DEFAULT_SIPZRTP_ATTRIBUTE", Boolean
                .toString(registration.isSipZrtpAttribute()));

            // Mwi
            accountProperties.put("POLLING_PERIOD", registration.getPollingPeriod());
            accountProperties.put("SUBSCRIPTION_EXPIRATION", registration
                .getSubscriptionExpiration());

            // Keep Alive
            if (registration.getKeepAliveMethod() != null)
            {
                // Falls back to the registration's default keep-alive method when none is set.
                accountProperties.put("KEEP_ALIVE_METHOD", registration
                    .getKeepAliveMethod());
            }
            else
            {
                accountProperties.put("KEEP_ALIVE_METHOD", registration
                    .getDefaultKeepAliveMethod());
            }
            accountProperties.put("KEEP_ALIVE_INTERVAL", registration
                .getKeepAliveInterval());

            // XCAP
            accountProperties.put("XCAP_ENABLE", Boolean.toString(registration
                .isXCapEnable()));

            // XCAP credential and server keys are only written when XCAP is enabled. The server
            // URI is written only when the client supplied one.
            if (registration.isXCapEnable())
            {
                accountProperties.put("XCAP_USE_SIP_CREDETIALS", Boolean
                    .toString(registration.isXCapUseSipCredetials()));

                if (jalletecClient.getXCAPurl() != null)
                    accountProperties.put("XCAP_SERVER_URI", jalletecClient.getXCAPurl());
            }

            try
            {
                // Installs under the public username returned by the authentication client, not
                // under the typed name. An IllegalStateException becomes error code 10 and any
                // other exception becomes code 1, so checkUser shows its error dialog for both.
                providerFactory.installAccount(jalletecClient.getPublicUsername(), accountProperties);
            }
            catch (IllegalStateException exc)
            {
                JalletecLoginDialog.this.logger.warn(exc.getMessage());
                throw new OperationFailedException("Account already exists.",
                        10);
            }
            catch (Exception exc)
            {
                JalletecLoginDialog.this.logger.warn(exc.getMessage());
                throw new OperationFailedException("Failed to add account",
                        1);
            }
        }

        private String getServerFromUserName(String userName)
        {
            int delimIndex = userName.indexOf("@");
            if(delimIndex != -1)
                return userName.substring(delimIndex + 1);
            else
                return null;
        }

        /**
         * Only mouseClicked acts. Clicking the forgotten-password label opens the configured
         * password-recovery URL in the browser. The other mouse events are no-ops.
         */
        private class AccountPanelMouseListener
                implements MouseListener
        {
            public void mouseClicked(MouseEvent e)
            {
                Object source = e.getSource();

                if( source.equals(AccountRegistrationPanel.this.signinButton) )
                {
                    checkUser();
                }
                if (source.equals(AccountRegistrationPanel.this.forgottenPwdLabel))
                {
                    JalletecMainConfiguration conf  = JalletecMainConfiguration.getInstance();
                    JalletecAccRegWizzActivator.getBrowserLauncher().openURL(conf.getForgotURL());
                }
            }

            public void mousePressed(MouseEvent e)
            {
            }

            public void mouseReleased(MouseEvent e)
            {
            }

            public void mouseEntered(MouseEvent e)
            {
            }

            public void mouseExited(MouseEvent e)
            {
            }
        }
    }

    /**
     * Hides this login frame.
     */
    private void closeWindow()
    {
        // Only hides the frame, so it can be shown again later. The close(boolean) override,
        // unlike this method, ends the application.
        setVisible(false);
    }

    /**
     * Called to close the dialog; shuts the application down.
     *
     * @param isEscaped indicates if the close was caused by pressing
     * the escape button
     */
    @Override
    protected void close(boolean isEscaped)
    {
        // Closing, including by Escape, shuts the whole application down through the main
        // configuration instead of just hiding this frame.
        JalletecMainConfiguration.shutdown("");
    }
}
