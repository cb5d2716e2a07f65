/*
 * Modal, undecorated, always-on-top dialog that shows the license as HTML from the i18n resources,
 * with accept and refuse buttons. The constructor blocks until the GUI's main frame exists, then
 * builds the buttons and calls init to lay everything out. Accepting only disposes the dialog.
 * Refusing or escaping goes through close, which sets the static accepted flag to false, disposes
 * the dialog and calls the main configuration's shutdown. Links in the text open in the browser,
 * and the text is styled with the GUI's shared HTML style sheet.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.JalletecAccRegWizzActivator;
import jalletec.JalletecMainConfiguration;

public class JalletecLicenseDialog extends SIPCommDialog implements ActionListener {

    /**
     * Starts true, and within this class only close sets it to false. After the modal dialog
     * returns, false therefore means the user refused or escaped.
     */
    public static boolean accepted = true;

    private ResourceManagementService res_;

    private JPanel mainPanel = new TransparentPanel(new BorderLayout());

    private final JButton acceptButton;

    private final JButton cancelButton;

    JEditorPane licenseLabel
            = new JEditorPane();

    public JalletecLicenseDialog(ResourceManagementService res) {
        super(false);
        // Wait until the UI service and its main frame are available
        while (GuiActivator.getUIService() == null
                || GuiActivator.getUIService().getMainFrame() == null) {
            // Polls every 200 ms with no time limit, so the calling thread blocks until the main
            // frame exists. An interrupt is swallowed and the loop keeps going.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        this.res_ = res;

        this.acceptButton = new JButton(res_.getI18NString("jalletec.license.ACCEPT"));
        this.cancelButton = new JButton(res_.getI18NString("jalletec.license.REFUSE"));

        // Runs last because it attaches listeners to the buttons created above.
        init();
    }

    protected void init() {

        this.setAlwaysOnTop(true);
        // Being modal, showing the dialog blocks the caller until a button disposes it.
        this.setModal(true);
        this.setUndecorated(true);

        // change dimensions
        this.setPreferredSize( new Dimension(400, 300) );


        // load license text
        this.licenseLabel.setEditable(false);
        this.licenseLabel.setOpaque(false);
        // The content type must be set before setText so the text is parsed as HTML. This also
        // makes the document the HTMLDocument that the cast below relies on.
        this.licenseLabel.setContentType("text/html"); //$NON-NLS-1$
        this.licenseLabel.setText(res_.getI18NString("jalletec.license"));

        StyleSheet s = ((HTMLDocument)licenseLabel.getDocument()).getStyleSheet();
        loadSimpleStyle(s);
        licenseLabel.addHyperlinkListener
        (
                new HyperlinkListener()
                {
                    public void hyperlinkUpdate(HyperlinkEvent hle)
                    {
                        // Only clicks act; hover events are ignored.
                        if (HyperlinkEvent.EventType.ACTIVATED.equals(hle
                                .getEventType()))
                        {
                            JalletecAccRegWizzActivator.getBrowserLauncher().openURL(hle.getURL().toString());
                        }

                    }
                }
        );

        this.mainPanel.add(this.licenseLabel, BorderLayout.CENTER);
        this.mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black), BorderFactory.createEmptyBorder(20, 20, 20, 20)));

        JPanel buttonsPanel = new TransparentPanel();
        buttonsPanel.add(acceptButton);
        acceptButton.addActionListener(this);
        // Pressing Enter triggers accept.
        this.getRootPane().setDefaultButton(acceptButton);

        buttonsPanel.add(cancelButton);
        cancelButton.addActionListener(this);

        this.mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

        this.add(mainPanel);
    }


    protected void close(boolean isEscaped) {
        JalletecLicenseDialog.accepted = false;
        dispose();
        JalletecMainConfiguration.shutdown("");
    }


    /**
     * Method which is called every time a button is acted.
     *
     * @param e the
     * <tt>ActionEvent</tt> that notified us of the event
     */
    public void actionPerformed(ActionEvent e){
        Object src = e.getSource();

        // Accept leaves the flag unchanged. Any other source, which here is refuse, is handled as
        // an escape.
        if (src.equals(acceptButton)){
            dispose();
        }
        else
        {
            close(true);
        }
    }


    private void loadSimpleStyle(StyleSheet s){
        // Adds the GUI's shared HTML text rules to the license style sheet. An IOException is
        // ignored, leaving whatever rules had already loaded.
        InputStream is = GuiActivator.getResources().getSettingsInputStream("service.gui.HTML_TEXT_STYLE");
        Reader r = new BufferedReader( new InputStreamReader(is));
        try {
            s.loadRules(r,null);
            r.close();
        } catch (IOException e) {
        }
    }

}
