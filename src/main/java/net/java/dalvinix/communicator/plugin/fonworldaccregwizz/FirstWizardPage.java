/*
 * Builds the single Swing form of the account wizard: a title, a description taken from the
 * wizard, username and password fields and a clickable web signup label. The wizard creates the
 * page, reads getUsername and getPassword when it signs in, and fills the fields through
 * setUsername and setPassword when it loads an existing account. Construction runs initComponents
 * first, which creates and lays out every component, then replaces the placeholder texts with
 * resource strings and applies the skin colours. Pressing the signup label calls back into the
 * wizard's webSignup. Every page lifecycle callback is empty, and the page hands itself out as its
 * form.
 */
package net.java.dalvinix.communicator.plugin.fonworldaccregwizz;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.java.dalvinix.communicator.plugin.sipaccregwizz.Resources;
import net.java.dalvinix.communicator.service.gui.WizardPage;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.skin.Skinnable;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class FirstWizardPage
        extends TransparentPanel
        implements WizardPage, DocumentListener, ActionListener, Skinnable
{
    private final Logger logger = Logger.getLogger(FirstWizardPage.class);

    /**
     * Returned by getIdentifier; the wizard uses it as both its first and its last page
     * identifier, so this is the only page.
     */
    public static final String FIRST_PAGE_IDENTIFIER = "FirstPageIdentifier";

    /**
     * The next page identifier.
     */
    private Object nextPageIdentifier = WizardPage.SUMMARY_PAGE_IDENTIFIER;

    /**
     * The wizard container, where this page will be added.
     */
    private final FonworldAccountRegistrationWizard wizard;

    /**
     * All of these are created in initComponents, which the constructor calls before anything
     * else, so every other method can assume they are not null.
     */
    private JLabel lblPassword;
    private JLabel lblText;
    private JLabel lblTitle;
    private JLabel lblUsername;
    private JLabel lblWebsignup;
    private JPasswordField txtPassword;
    private JTextField txtUsername;

    /**
     * Keeps the wizard because the constructor reads the description and the signup link name from
     * it, and the signup label calls its webSignup.
     */
    public FirstWizardPage(FonworldAccountRegistrationWizard wizard)
    {
        // This BorderLayout does not last: initComponents installs a GroupLayout on the same
        // panel, and the layout set last is the one used.
        super(new BorderLayout(10, 10));

        this.wizard = wizard;

        // Must run before the setText calls below, because until it runs the label and field
        // references are still null.
        initComponents();
        // Replaces the etched border that initComponents sets with a 10-pixel empty margin on
        // every side.
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // username
        lblUsername.setText(
            Resources.getString("plugin.fonworldaccregwizz.USERNAME"));
        lblPassword.setText(
            Resources.getString("plugin.fonworldaccregwizz.PASSWORD"));
        // Clears the placeholder texts that initComponents put into both fields.
        txtUsername.setText("");
        txtPassword.setText("");

        // text description
        lblTitle.setText(
            Resources.getString("plugin.fonworldaccregwizz.TITLE"));
        lblText.setText(wizard.getProtocolDescription());

        // web signup
        lblWebsignup.setText(
            "<html><a href=''>"
                + wizard.getWebSignupLinkName() + "</a></html>");

        // Runs last, once the labels exist and hold their final texts.
        loadSkin();
    }

    /**
     * Trims leading and trailing whitespace, so a field holding " bob " gives "bob"; the field
     * itself keeps the spaces.
     */
    public String getUsername()
    {
        return this.txtUsername.getText().trim();
    }

    public void setUsername(String username)
    {
        this.txtUsername.setText(username);
    }

    /**
     * Builds a String from the field's char array; unlike getUsername it is not trimmed, so spaces
     * are part of the password.
     */
    public String getPassword()
    {
        return String.valueOf(this.txtPassword.getPassword());
    }

    public void setPassword(String password)
    {
        this.txtPassword.setText(password);
    }

    /**
     * Creates the components with placeholder texts, which the constructor overwrites, and
     * arranges them with a GroupLayout that replaces the panel's BorderLayout.
     */
    private void initComponents() {

        lblUsername = new JLabel();
        txtUsername = new JTextField();
        lblPassword = new JLabel();
        txtPassword = new JPasswordField();
        lblWebsignup = new JLabel();
        lblTitle = new JLabel();
        lblText = new JLabel();

        setBorder(BorderFactory.createEtchedBorder());

        lblUsername.setText("lblUsername");

        txtUsername.setText("txtUsername");

        lblPassword.setText("lblPassword");

        txtPassword.setText("jPasswordField1");

        lblWebsignup.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        lblWebsignup.setText("jLabel1");
        lblWebsignup.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // The signup fires on mouse press rather than on a full click.
        lblWebsignup.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                lblWebsignupMousePressed(evt);
            }
        });

        lblTitle.setFont(new Font("DejaVu Sans", 1, 13)); // NOI18N
        lblTitle.setText("Title...");

        lblText.setText("lorem ipsum");
        lblText.setVerticalTextPosition(javax.swing.SwingConstants.TOP);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the two labels share one column (username label preferred width 84) beside
        // a column of fields (password field preferred width 276); a stretching zero-minimum gap
        // pushes the signup label to the right edge, another pushes the title to the left, and the
        // description spans the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(lblUsername, GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE)
                            .addComponent(lblPassword, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtPassword, GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE)
                            .addComponent(txtUsername)))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(lblWebsignup))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblTitle)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(lblText, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically: title, description (preferred height 28, free to grow), username row, an
        // 18-pixel gap, password row, another 18-pixel gap, then the signup label; the rows use
        // baseline alignment so label text lines up with field text.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblText, GroupLayout.DEFAULT_SIZE, 28, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblUsername)
                    .addComponent(txtUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblPassword)
                    .addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(lblWebsignup)
                .addContainerGap(24, Short.MAX_VALUE))
        );
    }

    /**
     * A wizard that cannot open the signup page throws UnsupportedOperationException, which is
     * logged here so it does not reach the event dispatch thread.
     */
    private void lblWebsignupMousePressed(MouseEvent evt) {
        try
        {
            wizard.webSignup();
        }
        catch (UnsupportedOperationException ex)
        {
            logger.error("The web sign up is not supported.", ex);
        }
    }

    /**
     * Identifies this page.
     * @return FIRST_PAGE_IDENTIFIER
     */
    @Override
    public Object getIdentifier()
    {
        return FIRST_PAGE_IDENTIFIER;
    }

    /**
     * Returns the next wizard page.
     * @return WizardPage.SUMMARY_PAGE_IDENTIFIER
     */
    @Override
    public Object getNextPageIdentifier()
    {
        // Returns the field, which starts as the summary page identifier and is not reassigned in
        // this class.
        return nextPageIdentifier;
    }

    /**
     * Returns the previous wizard page.
     * @return null
     */
    @Override
    public Object getBackPageIdentifier()
    {
        return null;
    }

    @Override
    public Object getWizardForm()
    {
        // The panel itself is the form that the wizard shows.
        return this;
    }

    /**
     * A call back to the page when it was hidden
     */
    @Override
    public void pageHiding() {}

    @Override
    public void pageShown() {}

    @Override
    public void pageShowing() {}

    @Override
    public void commitPage() {}

    @Override
    public void pageBack() {}

    @Override
    public void insertUpdate(DocumentEvent de)
    {
        throw new UnsupportedOperationException("insertUpdate: Not supported yet.");
    }

    @Override
    public void removeUpdate(DocumentEvent de)
    {
        throw new UnsupportedOperationException("removeUpdate: Not supported yet.");
    }

    @Override
    public void changedUpdate(DocumentEvent de)
    {
        throw new UnsupportedOperationException("changedUpdate: Not supported yet.");
    }

    /**
     * This page has no buttons, so action events are not supported.
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        throw new UnsupportedOperationException("actionPerformed: Not supported yet.");
    }

    /**
     * Package-private entry point for the wizard's getSimpleForm; returns the same panel as
     * getWizardForm.
     */
    Object getSimpleForm()
    {
        return this;
    }

    /**
     * Gives the title, description and both field labels the skin's text colour; the input fields
     * and the signup label keep their look-and-feel colours.
     */
    public void loadSkin()
    {
        this.lblUsername.setForeground(new Color(Resources.getResources().getColor("service.gui.TEXT")));
        this.lblPassword.setForeground(new Color(Resources.getResources().getColor("service.gui.TEXT")));
        this.lblTitle.setForeground(new Color(Resources.getResources().getColor("service.gui.TEXT")));
        this.lblText.setForeground(new Color(Resources.getResources().getColor("service.gui.TEXT")));
    }

    /**
     * Paints this component.
     * @param g the <tt>Graphics</tt> object to be used for painting
     */
    @Override
    public void paintComponent(Graphics g)
    {
        // The panel paints its usual background first; the rounded rectangle below is drawn over
        // it.
        super.paintComponent(g);

        // Works on a copy so the antialiasing hints and colour set below do not leak into the
        // Graphics the caller keeps using; the finally block disposes the copy even if painting
        // fails.
        g = g.create();
        try
        {
            AntialiasingManager.activateAntialiasing(g);

            Graphics2D g2d = (Graphics2D) g;

            g2d.setColor(new Color(48, 50, 51));
            // Subtracting 1 keeps the right and bottom edges inside the bounds, so a 300x200 panel
            // gets a 299x199 rectangle from (0,0); 15 is both the corner arc width and height.
            g2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 15, 15);
        }
        finally
        {
            g.dispose();
        }
    }
}
