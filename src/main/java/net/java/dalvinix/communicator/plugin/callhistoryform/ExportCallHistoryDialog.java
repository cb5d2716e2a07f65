/*
 * Shows a single reusable dialog where the user picks a CSV file and then exports call history
 * records to it. Execute validates the path in the text field, then starts a SwingWorker that
 * builds CSV text from the call history service. When the worker finishes, its done() writes the
 * text to the path currently in the field and reports success or failure in a popup. The dialog
 * and worker share the text field, the Execute button and one ProgressMonitor, whose cancel state
 * decides whether anything is written.
 */
package net.java.dalvinix.communicator.plugin.callhistoryform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallPeerRecord;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.gui.PopupDialog;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * Dialog to export call history
 */
@SuppressWarnings("serial")
public class ExportCallHistoryDialog extends SIPCommDialog
{
    private static Logger        logger              = Logger.getLogger(ExportCallHistoryDialog.class);
    /**
     * Created lazily by openDialog and then reused, so the chosen path stays in the field between
     * openings.
     */
    private static ExportCallHistoryDialog instance  = null;
    private final JTextField     exportFileField     = new JTextField();
    private final JButton        selectButton        = new JButton(ExtendedCallHistorySearchActivator.getString("service.gui.SELECT"));
    private final JButton        setButton           = new JButton(ExtendedCallHistorySearchActivator.getString("service.gui.EXECUTE"));
    private final JButton        cancelButton        = new JButton(ExtendedCallHistorySearchActivator.getString("service.gui.CANCEL"));

    /**
     * Range 0 to 100; the worker's "progress" property is mirrored into it, and its Cancel state
     * is read in done() to skip writing.
     */
    private final ProgressMonitor monitor            =
        new ProgressMonitor(this, ExtendedCallHistorySearchActivator.getString("service.gui.EXPORT_IN_PROGRESS"), " ", 0, 100);
    /**
     * Replaced by a new worker on every Execute click, since a SwingWorker can run only once.
     */
    private ExportCallHistoryWorker worker;

    /**
     * Open dialog
     */
    public static void openDialog()
    {
        // Only the first call builds the dialog; later calls just resize, pack and show the same
        // instance.
        if (instance == null)
        {
            instance = new ExportCallHistoryDialog();
        }
        instance.setPreferredSize(new Dimension(400, 120));
        instance.pack();
        instance.open();
    }

    /**
     * Constructor
     */
    private ExportCallHistoryDialog()
    {
        super(false);
        initComponents();
    }

    /**
     * init composition
     */
    private void initComponents()
    {
        setTitle(ExtendedCallHistorySearchActivator.getString("plugin.callhistoryform.EXPORT_FILE"));
        setLayout(new BorderLayout(0, 5));

        JPanel mainPanel = new TransparentPanel(new BorderLayout(5, 0));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel cmdPanel = new TransparentPanel(new BorderLayout());
        cmdPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Zero rows with one column lets rows grow as components are added, so each label in
        // namePanel lines up with the matching row in valuePanel.
        JPanel namePanel = new TransparentPanel(new GridLayout(0, 1, 10, 5));
        JPanel valuePanel = new TransparentPanel(new GridLayout(0, 1, 10, 5));
        mainPanel.add(namePanel, BorderLayout.WEST);
        mainPanel.add(valuePanel, BorderLayout.CENTER);

        // define export file
        JPanel filePanel = new TransparentPanel(new BorderLayout());
        filePanel.add(exportFileField, BorderLayout.CENTER);
        filePanel.add(selectButton, BorderLayout.EAST);
        namePanel.add(new JLabel(ExtendedCallHistorySearchActivator.getString("plugin.callhistoryform.EXPORT_FILE_NAME")));
        valuePanel.add(filePanel);

        // buttons
        cmdPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
        JPanel buttonPanel = new TransparentPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(setButton);
        buttonPanel.add(cancelButton);

        cmdPanel.add(new JLabel(), BorderLayout.CENTER);
        cmdPanel.add(buttonPanel, BorderLayout.EAST);

        add(mainPanel, BorderLayout.NORTH);
        add(cmdPanel, BorderLayout.SOUTH);

        selectButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showFileChooser();
            }
        });

        setButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // A null result means checkData has already shown an error popup, so no export
                // starts.
                File file = checkData();
                if (file != null)
                {
                    // Resets the shared monitor before a fresh worker reports progress into it.
                    monitor.setProgress(0);
                    worker = new ExportCallHistoryWorker();
                    worker.execute();
                }
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Closes the monitor, re-enables Execute and hides the dialog; the instance is
                // kept for the next openDialog.
                monitor.close();
                setButton.setEnabled(true);
                close();
            }
        });
    }

    private boolean showFileChooser()
    {
        // The chooser opens at whatever path the text field currently holds.
        JFileChooser chooser = new JFileChooser(exportFileField.getText());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With the accept-all filter removed, only the CSV filter is offered.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new FileNameExtensionFilter(
            ExtendedCallHistorySearchActivator.getString("service.gui.FILETYPE_CSV") + " (*.csv)", "csv"));

        // An open dialog is used even though the file is written later; the chosen file need not
        // exist yet.
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            String fileName = file.getPath();
            if (fileName != null && fileName.length() > 0)
            {
                // The check is case-sensitive: "calls" becomes "calls.csv", and "calls.CSV"
                // becomes "calls.CSV.csv".
                if (fileName.endsWith(".csv"))
                    exportFileField.setText(fileName);
                else
                    exportFileField.setText(fileName + ".csv");

                // The caller in the Select listener ignores this result; the field text alone
                // carries the choice.
                return true;
            }
        }

        return false;
    }

    private File checkData()
    {
        String error = null;
        File file = null;

        // export file
        String fileName = exportFileField.getText();
        // Only an empty string is rejected here; text made of spaces passes on to the File checks.
        if (fileName.length() <= 0)
            error = ExtendedCallHistorySearchActivator.getString("service.gui.ERROR_EXPORT_FILE_EMPTY");
        else
        {
            file = new File(fileName);
            // Rejects a directory or an existing read-only file; a path that does not exist yet is
            // accepted, so other write problems show up only when done() writes the file.
            if (file.isDirectory() || (file.isFile() && !file.canWrite()))
                error = ExtendedCallHistorySearchActivator.getString("service.gui.ERROR_EXPORT_FILE_INVALID");
        }

        if (error != null)
        {
            ExtendedCallHistorySearchActivator.getUIService().getPopupDialog().showMessagePopupDialog(error, getTitle(),
                PopupDialog.ERROR_MESSAGE);
            return null;
        }
        else
            return file;
    }

    /**
     * show dialog
     */
    private void open()
    {
        // Turning always-on-top on and then off brings the dialog to the front without leaving it
        // pinned there.
        setVisible(true);
        setAlwaysOnTop(true);
        setAlwaysOnTop(false);
    }

    /**
     * close dialog
     */
    private void close()
    {
        close(false);
    }

    /**
     * overriding the close method
     * @param isEscaped boolean
     */
    protected void close(boolean isEscaped)
    {
        // Only hides the dialog, so the singleton stays usable; the isEscaped flag is not used.
        setVisible(false);
    }

    private class ExportCallHistoryWorker extends SwingWorker<String, String>
    {
        public ExportCallHistoryWorker()
        {
            // Forwards each "progress" change to the monitor and, if the user has pressed the
            // monitor's Cancel, cancels this worker with interruption.
            addPropertyChangeListener(new PropertyChangeListener()
            {
                private final ProgressMonitor monitor = ExportCallHistoryDialog.this.monitor;

                public void propertyChange(PropertyChangeEvent e)
                {
                    String strPropertyName = e.getPropertyName();
                    if ("progress".equals(strPropertyName))
                    {
                        monitor.setProgress((Integer) e.getNewValue());
                        if (monitor.isCanceled())
                        {
                            ((SwingWorker<?, ?>) e.getSource()).cancel(true);
                        }
                    }
                }
            });
        }

        @Override
        protected String doInBackground() throws Exception
        {
            // do a long task
            setButton.setEnabled(false);
            // The first line is the localized header ending in "\n"; each record line added after
            // it ends in "\r\n".
            StringBuilder data = new StringBuilder(ExtendedCallHistorySearchActivator.getString("plugin.callhistoryform.EXPORT_TAGS")).append("\n");

            int cnt = 0;
            CallHistoryService service = ExtendedCallHistorySearchActivator.getCallHistoryService();
            // Asks the service for records using the current time as the end date, then copies
            // them into an array for iteration.
            Collection<CallRecord> collection = service.findByEndDate(Calendar.getInstance().getTime());
            CallRecord[] records = collection.toArray(new CallRecord[] {});
            for (CallRecord record : records)
            {
                data.append(exportRecord(record));
                cnt++;
                // Counts records, not peers. With a maximum of 100, at most 100 records are
                // written; with 0 or less, the first record is still written before the loop
                // stops.
                if (cnt >= service.getMaxLogCount())
                    break;
            }

            return data.toString();
        }

        private String exportRecord(CallRecord record)
        {
            StringBuilder sb = new StringBuilder();
            // Times are written as year, month and day, a dash, then hours, minutes and seconds
            // with no separators.
            DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");

            // Any direction other than CallRecord.OUT is labeled incoming.
            String dir = record.getDirection().equals(CallRecord.OUT)
                ? ExtendedCallHistorySearchActivator.getString("plugin.callhistoryform.OUTGOING")
                : ExtendedCallHistorySearchActivator.getString("plugin.callhistoryform.INCOMING");

            // Each peer adds start, end, direction, target and a status or duration field to the
            // same line. A record with no peers yields an empty line.
            CallPeerRecord[] peers = (CallPeerRecord[]) record.getPeerRecords().toArray(new CallPeerRecord[] {});
            for (CallPeerRecord peer : peers)
            {
                Date stime = peer.getStartTime();
                Date etime = peer.getEndTime();
                String target = peer.getPeerAddress();
                // An "anonymous" address, in any letter case, is replaced by the localized
                // anonymous label.
                if ("anonymous".equalsIgnoreCase(target))
                    target = ExtendedCallHistorySearchActivator.getResources().getI18NString("plugin.callhistoryform.ANONYMOUS");

                sb.append(df.format(stime))
                  .append(",")
                  .append(df.format(etime))
                  .append(",")
                  .append(dir)
                  .append(",")
                  .append(target)
                  .append(",");

                // The duration is the end time minus the start time, so 3,725,000 ms gives
                // "01:02:05".
                String duration = ExtendedCallHistorySearchActivator.formatDuration(etime.getTime() - stime.getTime());
                CallPeerState state = peer.getState();
                // Cancelled, busy or failed peers show the localized state name from
                // "service.protocol.<STATE>" instead of a duration.
                String stag = state.equals(CallPeerState.CANCEL) ? "CANCEL"
                            : state.equals(CallPeerState.BUSY)   ? "BUSY"
                            : state.equals(CallPeerState.FAILED) ? "FAILED"
                            : null;
                if (stag != null)
                    sb.append(ExtendedCallHistorySearchActivator.getString("service.protocol." + stag));
                else
                    sb.append(duration);
            }
            sb.append("\r\n");

            return sb.toString();
        }

        //Can safely update the GUI from this method.
        @Override
        protected void process(List<String> chunks)
        {
            // get the latest publish
            for (String message : chunks)
            {
                // Each published chunk overwrites the monitor note, so the last one in the batch
                // is what stays visible.
                monitor.setNote(message);
            }
        }

        //Can safely update the GUI from this method.
        @Override
        public void done()
        {
            // Runs on the event thread after doInBackground returns, throws or is cancelled.
            setButton.setEnabled(true);
            // close() clears the monitor's cancel state, so it is read first.
            boolean canceled = monitor.isCanceled();
            monitor.close();
            if (!canceled)
            {
                // The dialog is hidden before writing, so the result popup appears on its own.
                close();
                FileWriter fw = null;
                BufferedWriter bw = null;
                boolean isSuccess = false;
                try
                {
                    // Reads the field again, so the file written is the path in the field now, not
                    // necessarily the one checkData validated.
                    File f = new File(exportFileField.getText());
                    // Creates the file or truncates an existing one.
                    fw = new FileWriter(f);
                    bw = new BufferedWriter(fw);
                    // If doInBackground threw, get() rethrows that as an exception, which is
                    // caught below and reported as a failed export.
                    bw.write(get());
                    isSuccess = true;
                }
                catch (Exception ex)
                {
                    // Any error, whether from opening, writing or the worker, is only logged;
                    // isSuccess stays false, which leads to the failure popup.
                    logger.error(ex);
                }
                finally
                {
                    try
                    {
                        // Closing the BufferedWriter flushes the buffered text into the
                        // FileWriter; errors while closing are ignored and do not change
                        // isSuccess.
                        if (bw != null)
                            bw.close();
                        if (fw != null)
                            fw.close();
                    }
                    catch (IOException e)
                    {}
                }

                String msg;
                int msgType;
                // The message and icon follow isSuccess: a failed export gets an error popup, a
                // successful one an information popup.
                if (!isSuccess)
                {
                    msg = ExtendedCallHistorySearchActivator.getResources().getI18NString("service.gui.EXPORT_FAILED");
                    msgType = PopupDialog.ERROR_MESSAGE;
                }
                else
                {
                    msg = ExtendedCallHistorySearchActivator.getResources().getI18NString("service.gui.EXPORT_SUCCEEDED");
                    msgType = PopupDialog.INFORMATION_MESSAGE;
                }
                ExtendedCallHistorySearchActivator.getUIService().
                    getPopupDialog().showMessagePopupDialog(msg, getTitle(), msgType);
            }
        }
    }
}
