/*
 * Modal dialog where the user writes a problem description and sends it, together with a zip of
 * the collected logs, through FileUploader. actionPerformed handles both the send button and the
 * log checkbox. A send validates the message, zips the logs into the temp directory, checks the
 * file size and starts the upload. FileUploader then reports back through the Observer callbacks
 * onFileUploaded or onError, and each of them closes the dialog.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.plugin.loggingutils.LogsCollector;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.FileUploader;
import jalletec.JalletecAuthenticationClient;

public class ErrorReportingDialog extends SIPCommDialog implements ActionListener, FileUploader.Observer
{
    protected Logger logger = Logger.getLogger(this.getClass().getName());

    private static ResourceManagementService res_ = GuiActivator.getResources();
    private JButton sendButton;
    private JLabel accountLabel = new JLabel();
    private DefaultTextArea text = new DefaultTextArea(Color.gray);
    private JProgressBar bar =  new JProgressBar();
    /**
     * Starts checked; while it is cleared, the send button is disabled.
     */
    JalletecCheckbox check = new JalletecCheckbox(res_.getI18NString("jalletec.errorreporting.checkbox"), true);
    JPanel mainPanel = new JPanel(new BorderLayout(0,10));

    public ErrorReportingDialog()
    {
        super(false);
        setTitle(res_.getI18NString("jalletec.errorreporting.title"));
        this.setModal(true);
        this.setFont(Constants.FONT);
        this.setMinimumSize(new Dimension(300,300));
        mainPanel.add(createTicketPanel(), BorderLayout.CENTER);

        mainPanel.setBackground(new Color(0xededed));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));

        this.setContentPane(mainPanel);
        pack();
        this.sendButton.requestFocus();
    }

    private Component createTicketPanel()
    {
        JPanel abPanel = new TransparentPanel(new BorderLayout(0, 10));

        final JTextArea intestazione = new JTextArea(res_.getI18NString("jalletec.errorreporting.intestazione"));
        intestazione.setOpaque(false);
        intestazione.setEditable(false);
        intestazione.setWrapStyleWord(true);
        intestazione.setLineWrap(true);
        intestazione.setFont(Constants.FONT);
        abPanel.add(intestazione, BorderLayout.NORTH);

        // The account label stays empty when no SIP user ID is available.
        String accountName = JalletecAuthenticationClient.getInstance().getSIPuserID();
        if (accountName != null && accountName.length() > 0)
            accountLabel.setText(JalletecUtils.cleanDisplayNamePlus(accountName));

        // pannello utente e messaggio
        TransparentPanel p = new TransparentPanel(new BorderLayout(0, 5));
        p.add(createRow(new JLabel(res_.getI18NString("jalletec.errorreporting.userLabel") + "  "), accountLabel), BorderLayout.NORTH);
        text.setDefaultTxt(res_.getI18NString("jalletec.postcards.writemessage"));
        text.setPreferredSize(new Dimension(300, 120));
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        p.add(text, BorderLayout.CENTER);
        abPanel.add(p, BorderLayout.CENTER);

        sendButton = new JButton(res_.getI18NString("service.gui.SEND"));
        sendButton.setDefaultCapable(true);
        sendButton.setActionCommand("sendReport");
        sendButton.addActionListener(this);
        abPanel.add(createRow(check, sendButton), BorderLayout.SOUTH);

        check.setActionCommand("logCheck");
        check.addActionListener(this);
        
        return abPanel;
    }

    /**
     * Places left in the stretching center and right at its natural width on the east edge.
     */
    private Component createRow(Component left, Component right)
    {
        TransparentPanel p = new TransparentPanel(new BorderLayout());
        p.add(left, BorderLayout.CENTER);
        p.add(right, BorderLayout.EAST);
        return p;
    }

    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();

        // The steps run in order: check the message, collect the logs, check the size, then
        // upload. Each failing step shows a warning and closes the dialog.
        if(cmd.equals("sendReport"))
        {
            String msg = text.getText();
            // Messages shorter than 20 characters are refused: the warning is shown and the dialog
            // closes, discarding the typed text.
            if (msg.length() < 20)
            {
                new ErrorDialog(null,
                        res_.getI18NString("service.gui.WARNING"),
                        res_.getI18NString("jalletec.errorreporting.voidmessage")
                    ).showDialog();
                this.dispose();
                return;
            }

            File zipLog = null;
            // collect logs zipped
            if (check.isSelected())
            {
                // If a zip with the fixed name already exists and cannot be deleted, the current
                // time in seconds is appended to the name, so collectLogs writes to a fresh file
                // instead.
                File dest = new File(System.getProperty("java.io.tmpdir"), "indoona_log.zip");
                if (dest.exists() && !dest.delete())
                    dest = new File(System.getProperty("java.io.tmpdir"), "indoona_log_" + System.currentTimeMillis() / 1000 + ".zip");
                zipLog = LogsCollector.collectLogs(dest, null);
            }

            if (zipLog != null)
            {
                // The zip's length in bytes, cast to int; anything over 4,000,000 bytes is
                // rejected before uploading.
                int fileLen = (int) zipLog.length();
                if (fileLen > 4 * 1000 * 1000) // dimensione massima consentita: 4MB
                {
                    new ErrorDialog(null,
                            res_.getI18NString("service.gui.WARNING"),
                            res_.getI18NString("jalletec.chat.scegli.warning_dim_max")
                        ).showDialog();
                    this.dispose();
                    return;
                }

                logger.info("sending error reporting. file zip len: " + fileLen);

                // The send button is disabled so the report cannot be sent twice. The progress
                // bar, ranged from 0 to the zip's byte length, is added below the form and handed
                // to FileUploader.
                sendButton.setEnabled(false);
                mainPanel.add(bar, BorderLayout.SOUTH);
                bar.setMinimum(0);
                bar.setMaximum(fileLen);
                this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

                FileUploader fu = new FileUploader(bar, this);
                fu.sendErrorReporting(zipLog, msg);

                // Repacks so the window grows to show the newly added progress bar.
                this.pack();
            }
            else
            {
                // Reached when no zip was produced; this is reported the same way as an upload
                // failure.
                onError("log collection returned no file");
            }
        }
        else if(cmd.equalsIgnoreCase("logCheck"))
        {
            // Sending is possible only while the log attachment checkbox is checked.
            sendButton.setEnabled(check.isSelected());
        }
    }

    /**
     * Observer callback on success: logs the server response, shows an information popup (message
     * type 1) and closes the dialog.
     */
    @Override
    public void onFileUploaded(String resp)
    {
        logger.info("log report uploaded, resp: " + resp);

        // show uploaded notification dialog here
        GuiActivator.getUIService().getPopupDialog().showMessagePopupDialog(
            res_.getI18NString("jalletec.errorreporting.okmessage"),
            res_.getI18NString("jalletec.consiglia.finishdialog_title"),
            1); // information message
        
        this.dispose();
    }

    @Override
    public void onFileDownloaded(File file)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Observer callback on failure, also called directly when no zip was produced: logs the
     * reason, shows a generic error dialog and closes the dialog.
     */
    @Override
    public void onError(String err)
    {
        logger.error("ERROR on sending error reporting. " + err);

        new ErrorDialog(null,
                res_.getI18NString("service.gui.WARNING"),
                res_.getI18NString("jalletec.errorreporting.errormessage")
            ).showDialog();

        this.dispose();
    }

    /**
     * Escape or the window close button simply disposes the dialog; an upload that has already
     * started is not waited for here.
     */
    @Override
    protected void close(boolean escaped)
    {
        this.dispose();
    }
}
