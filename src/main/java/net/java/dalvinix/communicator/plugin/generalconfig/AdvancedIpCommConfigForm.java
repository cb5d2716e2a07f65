/*
 * Builds a Swing settings panel whose fields are filled from ConfigurationUtils when the panel is
 * constructed and written back one setting at a time: text fields and areas save when they lose
 * focus, and the check box saves on each click. The constructor stacks a red warning label, a
 * collaboration URL row, a listening-port row, a titled click-to-dial group and a titled group of
 * two command areas inside a vertical Box. There is no save button, so every change persists as
 * soon as the user leaves a field. Only the port field validates input; it shows an error popup
 * and restores the prior text when the value is rejected.
 */
package net.java.dalvinix.communicator.plugin.generalconfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.gui.PopupDialog;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

/**
 * The advanced configuration form.
 */
public class AdvancedIpCommConfigForm
    extends TransparentPanel
{
    private static final long serialVersionUID = 0L;
 
    private Box pnlSslProtocols;

    /**
     * Initializes and creates the <tt>AdvancedIpCommConfigForm</tt>.
     */
    public AdvancedIpCommConfigForm()
    {
        // A BorderLayout with the Box placed at NORTH gives the stack its preferred height at the
        // top of the panel, so the rows are not stretched to fill extra vertical space.
        super(new BorderLayout());

        Box box = Box.createVerticalBox();
        this.add(box, BorderLayout.NORTH);

        JPanel LabelWrapper =
            new TransparentPanel(new BorderLayout());

        JLabel Warn =
            new JLabel(Resources
                .getString("plugin.generalconfig.DEFAULT_LANGUAGE_RESTART_WARN"));
        // Red text marks the warning label, looked up by key from Resources, so it stands out
        // above the settings.
        Warn.setForeground(Color.RED);
        
        LabelWrapper.add(Warn);
        box.add(LabelWrapper);
        // A label holding a single space acts as a vertical spacer between sections; the same
        // trick is repeated below.
        box.add(new JLabel(" "));

        JPanel IpClientPortConfigPanel =
            new TransparentPanel(new BorderLayout());
        
        JPanel CollaborationURLConfigPanel =
                new TransparentPanel(new BorderLayout());
        // Gives the URL row a preferred size of 250 by 30 pixels within the vertical Box.
        CollaborationURLConfigPanel.setPreferredSize(new Dimension(250, 30));
        
        box.add(CollaborationURLConfigPanel);
        box.add(new JLabel(" "));
        
        // The port panel was created before the URL panel but is added after it, so the URL row
        // appears above the port row.
        box.add(IpClientPortConfigPanel);
        
        
        // GridLayout with zero rows and one column stacks any number of children vertically with
        // 2-pixel gaps; each label panel and value panel pair below uses this.
        TransparentPanel labelPanelURL = new TransparentPanel(new GridLayout(0, 1, 2, 2));
        TransparentPanel valuePanelURL = new TransparentPanel(new GridLayout(0, 1, 2, 2));

        CollaborationURLConfigPanel.add(labelPanelURL, BorderLayout.WEST);
        CollaborationURLConfigPanel.add(valuePanelURL, BorderLayout.CENTER);

        labelPanelURL.add(new JLabel(
                Resources.getString("plugin.generalconfig.MONKEY_CLIENT_COLLABORATION_URL")));
        
        // A column count of 1 keeps the field's preferred width small; it widens because it sits
        // in the CENTER of a BorderLayout.
        final JTextField CollaborationURLField = new JTextField(
                1);

        CollaborationURLField.setText(String
            .valueOf(ConfigurationUtils.getCollaborationServerURL()));

        valuePanelURL.add(CollaborationURLField);

        CollaborationURLField.addFocusListener(new FocusListener()
            {
                // Stores the text exactly as typed, including an empty string, on every loss of
                // focus, whether or not the user changed it.
                public void focusLost(FocusEvent e)
                {
                    String URL =
                        String
                            .valueOf(CollaborationURLField.getText());
                    
                    ConfigurationUtils
                        .setCollaborationServerURL(URL);
                }

                public void focusGained(FocusEvent e)
                {

                }
            });
        
        TransparentPanel labelPanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));
        TransparentPanel valuePanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));

        IpClientPortConfigPanel.add(labelPanel, BorderLayout.WEST);
        IpClientPortConfigPanel.add(valuePanel, BorderLayout.CENTER);

        labelPanel.add(new JLabel(
                Resources.getString("plugin.generalconfig.MONKEY_CLIENT_LISTENING_PORT")));
        
        final JTextField ListeningPortField = new JTextField(
            1);

        ListeningPortField.setText(String
            .valueOf(ConfigurationUtils.getListeningPort()));

        valuePanel.add(ListeningPortField);
        
        ListeningPortField.addFocusListener(new FocusListener()
        {
            // Holds the field's text from the moment it gained focus, so a rejected entry can be
            // put back.
            private String oldValue = null;
            
            public void focusLost(FocusEvent e)
            {
                try
                {
                    // Integer.valueOf throws NumberFormatException for empty text, non-digits or
                    // values beyond int range. Throwing the same exception for out-of-range ports
                    // sends both cases through one catch block. For example, "5060" is saved,
                    // while "70000" parses but exceeds 65535 and is rejected.
                    int port =
                            Integer.valueOf(ListeningPortField.getText());

                    if ((port <= 0) || (port > 65535)) 
                        throw new NumberFormatException("Not a port number");

                    ConfigurationUtils
                        .setListeningPort(port);
                }
                catch(NumberFormatException ex)
                {
                    String error =
                            Resources.getString("plugin.generalconfig.ERROR_PORT_NUMBER");
                    
                    // The localized error text is passed as both the popup's message and its
                    // title.
                    GeneralConfigPluginActivator.getUIService().getPopupDialog()
                        .showMessagePopupDialog(error, error, PopupDialog.ERROR_MESSAGE);
                    
                    // Puts back the text saved in focusGained; the stored port is left unchanged
                    // because setListeningPort was never reached.
                    ListeningPortField.setText(oldValue);
                }
                
            }

            public void focusGained(FocusEvent e)
            {
                // Captured on every focus gain, so a failed edit reverts to what was shown when
                // editing began, not to the stored configuration.
                oldValue = ListeningPortField.getText();  
            }
        });
        
        box.add(new JLabel(" "));

        // Four rows by two columns: children fill the grid in the order they are added, and each
        // label panel then value panel pair occupies one row, so the four pairs below fill all
        // eight cells.
        JPanel ClickToDialConfigPanel =
            new TransparentPanel(new GridLayout(4, 2, 2, 4));

        ClickToDialConfigPanel
            .setBorder(BorderFactory.createTitledBorder("Click to Dial"));
        
        box.add(ClickToDialConfigPanel);
        
        TransparentPanel labelEnableClickPanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));
        TransparentPanel valueEnableClickPanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));

        ClickToDialConfigPanel.add(labelEnableClickPanel, BorderLayout.WEST);
        ClickToDialConfigPanel.add(valueEnableClickPanel, BorderLayout.CENTER);

        labelEnableClickPanel.add(new JLabel(
                Resources.getString("plugin.generalconfig.MONKEY_CLIENT_ENABLE_CLICK_DIAL")));
        
        final JCheckBox EnableClickDialBox =
            new SIPCommCheckBox();
        
        // The check box starts from the stored click-to-dial flag.
        EnableClickDialBox.setSelected(ConfigurationUtils.isEnabledClickToDial());
        
        valueEnableClickPanel.add(EnableClickDialBox);

        // Unlike the text fields, this setting is saved on each click as soon as the selection
        // changes.
        EnableClickDialBox.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ConfigurationUtils.setEnabledClickToDial(EnableClickDialBox.isSelected());
                }
            });

        TransparentPanel labelRegExpPanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));
        TransparentPanel valueRegExpPanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));

        ClickToDialConfigPanel.add(labelRegExpPanel, BorderLayout.WEST);
        ClickToDialConfigPanel.add(valueRegExpPanel, BorderLayout.CENTER);

        labelRegExpPanel.add(new JLabel(
                Resources.getString("plugin.generalconfig.MONKEY_CLIENT_CLICK_DIAL_REGEXP")));
        
        final JTextField RegExpClickToDialField = new JTextField(
            1);

        // The pattern text is loaded and later stored as a plain string; this form does not
        // compile it or check that it is a valid expression.
        RegExpClickToDialField.setText(String
            .valueOf(ConfigurationUtils.getMonkeyClientClickRegExp()));

        valueRegExpPanel.add(RegExpClickToDialField);

        RegExpClickToDialField.addFocusListener(new FocusListener()
            {
                public void focusLost(FocusEvent e)
                {
                    String value =
                        String
                            .valueOf(RegExpClickToDialField.getText());
                    
                    // Saved as typed on each focus loss, like the other click-to-dial fields.
                    ConfigurationUtils
                        .setMonkeyClientClickRegExp(value);
                }

                public void focusGained(FocusEvent e)
                {
                    
                }
            });

        TransparentPanel labelReplacingPanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));
        TransparentPanel valueReplacingPanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));

        ClickToDialConfigPanel.add(labelReplacingPanel, BorderLayout.WEST);
        ClickToDialConfigPanel.add(valueReplacingPanel, BorderLayout.CENTER);

        labelReplacingPanel.add(new JLabel(
                Resources.getString("plugin.generalconfig.MONKEY_CLIENT_LEADING_REPLACER")));
        
        final JTextField ReplacingClickToDialField = new JTextField(
            1);

        // Loads the stored leading replacer text into its field for editing.
        ReplacingClickToDialField.setText(String
            .valueOf(ConfigurationUtils.getMonkeyClientLeadingReplacer()));

        valueReplacingPanel.add(ReplacingClickToDialField);

        ReplacingClickToDialField.addFocusListener(new FocusListener()
            {
                public void focusLost(FocusEvent e)
                {
                    String value =
                        String
                            .valueOf(ReplacingClickToDialField.getText());
                    
                    // Stores the replacer text as typed on each focus loss.
                    ConfigurationUtils.setMonkeyClientLeadingReplacer(value);
                }

                public void focusGained(FocusEvent e)
                {
                    
                }
            });

        TransparentPanel labelPrefixPanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));
        TransparentPanel valuePrefixPanel = new TransparentPanel(new GridLayout(0, 1, 2, 2));

        ClickToDialConfigPanel.add(labelPrefixPanel, BorderLayout.WEST);
        ClickToDialConfigPanel.add(valuePrefixPanel, BorderLayout.CENTER);

        labelPrefixPanel.add(new JLabel(
                Resources.getString("plugin.generalconfig.MONKEY_CLIENT_LEADING_PREFIX")));
        
        final JTextField PrefixClickToDialField = new JTextField(
            1);

        // Loads the stored leading prefix text into its field for editing.
        PrefixClickToDialField.setText(String
            .valueOf(ConfigurationUtils.getMonkeyClientLeadingPrefix()));

        valuePrefixPanel.add(PrefixClickToDialField);

        PrefixClickToDialField.addFocusListener(new FocusListener()
            {
                public void focusLost(FocusEvent e)
                {
                    String value =
                        String
                            .valueOf(PrefixClickToDialField.getText());
                    
                    // Stores the prefix text as typed on each focus loss.
                    ConfigurationUtils.setMonkeyClientLeadingPrefix(value);
                }

                public void focusGained(FocusEvent e)
                {
                    
                }
            });
        
        // One row, two columns: the left column stacks the two labels and the right column stacks
        // the two text areas. Because both columns use a one-column GridLayout, the answer label
        // lines up with the answer area and the hang-up label with the hang-up area.
        JPanel HidConfigPanel = new TransparentPanel(new GridLayout(1, 2));
        
        HidConfigPanel.setBorder(BorderFactory.createTitledBorder(
                Resources.getString("plugin.generalconfig.MONKEY_CLIENT_CUSTOMIZE_USB")));
        
        box.add(HidConfigPanel);

        TransparentPanel labelPanelHid = new TransparentPanel(new GridLayout(0, 1, 2, 2));
        TransparentPanel valuePanelHid = new TransparentPanel(new GridLayout(0, 1, 2, 2));

        HidConfigPanel.add(labelPanelHid);
        HidConfigPanel.add(valuePanelHid);

        labelPanelHid.add(new JLabel(
                Resources.getString("plugin.generalconfig.MONKEY_CLIENT_ANSWER_COMMAND")));
        
        // Eight rows by six columns sets the area's preferred size. Line wrap with word-style
        // wrapping breaks long commands at word boundaries instead of scrolling horizontally.
        final JTextArea AswerCommandField = new JTextArea(8, 6);
        AswerCommandField.setWrapStyleWord(true);
        AswerCommandField.setLineWrap(true);

        valuePanelHid.add(AswerCommandField);

        labelPanelHid.add(new JLabel(
                Resources.getString("plugin.generalconfig.MONKEY_CLIENT_HANGUP_COMMAND")));
        
        final JTextArea HangUpCommandField = new JTextArea(8, 6);
        
        HangUpCommandField.setWrapStyleWord(true);
        HangUpCommandField.setLineWrap(true);
        
        valuePanelHid.add(HangUpCommandField);
        
        // The stored commands are loaded after both areas are placed; setText does not fire focus
        // events, so loading does not trigger a save.
        AswerCommandField.setText(String
            .valueOf(ConfigurationUtils.getAswerCustomCommand()));

        HangUpCommandField.setText(String
            .valueOf(ConfigurationUtils.getHangUpCustomCommand()));
       
        AswerCommandField.addFocusListener(new FocusListener()
        {
            public void focusLost(FocusEvent e)
            {
                // The full text, including any line breaks, is read directly without
                // String.valueOf and stored as the answer command.
                String Command =
                    AswerCommandField.getText();
                
                ConfigurationUtils.setAswerCustomCommand(Command);
            }

            public void focusGained(FocusEvent e)
            {
                
            }
        });
        
        HangUpCommandField.addFocusListener(new FocusListener()
        {
            public void focusLost(FocusEvent e)
            {
                String Command =
                    HangUpCommandField.getText();
                
                // Stores the whole hang-up command text, multi-line content included, on each
                // focus loss.
                ConfigurationUtils.setHangUpCustomCommand(Command);
            }

            public void focusGained(FocusEvent e)
            {
                
            }
        });

    }
}
