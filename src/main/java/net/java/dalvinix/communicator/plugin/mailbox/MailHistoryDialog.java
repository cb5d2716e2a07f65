/*
 * Keeps a history of sent and received fax mails and shows it in a single searchable dialog.
 * Records are stored through the platform HistoryService under the id "faxmail", using a
 * five-field structure: direction, target number, file path, status and fax id. saveHistory adds
 * records and updateHistory changes a record's status by fax id. Showing the dialog or searching
 * reloads every stored record, newest first, then filters them by direction, date range and
 * target-number prefix into a list model that puts a date header row before each day's records.
 * Double-clicking a header folds its records away and double-clicking it again restores them. A
 * custom renderer paints each row by its kind and direction.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.history.History;
import net.java.dalvinix.communicator.service.history.HistoryID;
import net.java.dalvinix.communicator.service.history.HistoryReader;
import net.java.dalvinix.communicator.service.history.HistoryService;
import net.java.dalvinix.communicator.service.history.HistoryWriter;
import net.java.dalvinix.communicator.service.history.QueryResultSet;
import net.java.dalvinix.communicator.service.history.records.HistoryRecord;
import net.java.dalvinix.communicator.service.history.records.HistoryRecordStructure;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class MailHistoryDialog extends JDialog
    implements ActionListener
{
    /**
     * Used only to report failures while opening the history, saving a record or updating one;
     * none of these failures reach the caller.
     */
    private Logger logger = Logger.getLogger(MailHistoryDialog.class);

    /**
     * The single instance, created lazily by getInstance and kept even after closeWindow disposes
     * it.
     */
    private static MailHistoryDialog historyDialog = null;

    private static final String MSG_SEND_FAXMAIL_OK =
            Resources.getString("plugin.mailbox.HISTORY_SEND_FAXMAIL_OK");
    private static final String MSG_SEND_OK =
            Resources.getString("plugin.mailbox.HISTORY_SEND_OK");
    private static final String MSG_RECV_OK =
            Resources.getString("plugin.mailbox.HISTORY_RECV_OK");
    private static final String MSG_RECV_NG =
            Resources.getString("plugin.mailbox.HISTORY_RECV_NG");
    private static final String MSG_CONN_ERR =
            Resources.getString("plugin.mailbox.HISTORY_CONN_ERR");
    private static final String MSG_CMD_ERR =
            Resources.getString("plugin.mailbox.HISTORY_CMD_ERR");
    private static final String MSG_OTHER_ERR =
            Resources.getString("plugin.mailbox.HISTORY_OTHER_ERR");

    /**
     * The writer keeps at most 20 records per history file and 60 in all, and loadRecords stops
     * inspecting records after that same total.
     */
    private static final int HISTORY_CNT_PER_FILE = 20;
    private static final int HISTORY_CNT = HISTORY_CNT_PER_FILE * 3;

    /**
     * The order of these names is relied on: MailHistoryRecord reads values[0..4] in this order,
     * and updateHistory uses index 4 as the fax-id key and index 3 as the status field.
     */
    private static final String[] STRUCTURE_NAMES =
        new String[] { "direction", "targetNumber", "fileName", "status", "faxId" };
    private static final HistoryRecordStructure recordStructure =
                        new HistoryRecordStructure(STRUCTURE_NAMES);

    private HistoryService mHistoryService = null;
    /**
     * Looks the service up on first use and caches it; if the activator returns null, the lookup
     * is tried again on the next call.
     */
    private HistoryService getHistoryService()
    {
    	if (mHistoryService == null){
    		mHistoryService = MailboxActivator.getHistoryService();
    	}
    	return mHistoryService;
    }

    /**
     * All records from the last load, newest first; it may hold null entries for stored records
     * that lack a target number or file path.
     */
    private ArrayList<MailHistoryRecord> historyRecordList
                                = new ArrayList<MailHistoryRecord>();
    private MailHistoryListModel historyListModel = new MailHistoryListModel();
    private final JList historyList = new JList(historyListModel);

    /**
     * Both are obtained together by initHistoryWriter from the same History and stay null until
     * that succeeds.
     */
    private HistoryReader reader = null;
    private HistoryWriter writer = null;

    // search panel
    private JButton searchButton = new JButton( Resources.getString("service.gui.SEARCH"),
            Resources.getResources().getImage("plugin.callhistorysearch.SEARCH_ICON").resolve() );

    private JTextField faxNumField = new JTextField();
    private JRadioButton dirBoth = new JRadioButton(Resources.getString("plugin.mailbox.DIR_BOTH"), true);
    private JRadioButton dirRecv = new JRadioButton(Resources.getString("plugin.mailbox.DIR_RECV"));
    private JRadioButton dirSend = new JRadioButton(Resources.getString("plugin.mailbox.DIR_SEND"));


    // date chooser components
    private String dateFormat = MailboxActivator.getResources().getI18NString("plugin.callhistoryform.CALENDAR_FORMAT");
	/**
	 * Turns the calendar format into the input mask for the date editors by replacing each y, M
	 * and d with '#'; for example, "yyyy/MM/dd" becomes "####/##/##".
	 */
	private String dateMask = dateFormat.replaceAll( "[yMd]" , "#" );

	// returns the end of the chosen day
	private JDateChooser untilDC
    	= new JDateChooser(
    			dateFormat, dateMask, ' ')
	{
		// Moves the chosen day to 23:59:59.999, so that checkDate's after test keeps records from
		// the whole of that day; with nothing chosen it returns null, which means no upper bound.
		@Override
		public Date getDate() {
			Calendar cl = Calendar.getInstance();
			if (super.getDate() != null){
				cl.setTime(super.getDate());
				cl.set(Calendar.HOUR_OF_DAY, 23);
				cl.set(Calendar.MINUTE, 59);
				cl.set(Calendar.SECOND, 59);
				cl.set(Calendar.MILLISECOND, 999);
				return cl.getTime();
			}else{
				return null;
			}
		}
	};

	// returns the start of the chosen day
	private JDateChooser sinceDC
    	= new JDateChooser(
    			dateFormat, dateMask, ' ')
	{
		// Moves the chosen day to 00:00:00.000, so that checkDate's before test keeps records from
		// the whole of that day; null means no lower bound.
		@Override
		public Date getDate() {
			Calendar cl = Calendar.getInstance();
			if (super.getDate() != null){
				cl.setTime(super.getDate());
				cl.set(Calendar.HOUR_OF_DAY, 0);
				cl.set(Calendar.MINUTE, 0);
				cl.set(Calendar.SECOND, 0);
				cl.set(Calendar.MILLISECOND, 0);
				return cl.getTime();
			}else{
				return null;
			}
		}
	};

    private JButton clearSinceButton = new JButton(Resources.getString("service.gui.SEARCH_CLEAR"));
    private JButton clearUntilButton = new JButton(Resources.getString("service.gui.SEARCH_CLEAR"));

    /**
     * Returns unique instance of MailHistoryDialog
     * @return the dialog instance
     */
    public static MailHistoryDialog getInstance()
    {
        if( historyDialog == null )
            historyDialog = new MailHistoryDialog();
        return historyDialog;
    }

    /**
     * History close
     */
    public static void closeWindow()
    {
        getInstance().dispose();
    }

    /**
     * The list is set to single selection and given its renderer after initComponents has placed
     * it in the layout, and pack sizes the dialog to the preferred 550 by 550.
     */
    private MailHistoryDialog()
    {
        initComponents();
        historyList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        historyList.setCellRenderer(new HistoryCellRenderer());
        setPreferredSize(new Dimension(550, 550));
        this.pack();
        historyList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A single left click on a record opens the fax dialog for its number. Swing
                // reports the first click of a double-click with a count of 1, so double-clicking
                // a record also reaches this branch first. On a click in an empty list the index
                // is -1, the model returns null and nothing happens.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                    int index = historyList.locationToIndex(e.getPoint());
                    Object element = historyList.getModel().getElementAt(index);
                    if (element instanceof MailHistoryRecord) {
                        MailHistoryRecord rec = (MailHistoryRecord) element;
                        historyListModel.openFaxDialog(rec.getTargetNum());
                    }
                }else if (e.getClickCount() > 1) {
                    int index = historyList.locationToIndex(e.getPoint());
                    // Ignores clicks that fall outside the visible rows.
                    if (index < 0 || index > historyList.getLastVisibleIndex())
                        return;
                    Object element = historyList.getModel().getElementAt(index);
                    if (element instanceof String) {
                        String date = (String) element;
                        // A double-click on a header toggles its day between folded and unfolded.
                        if (historyListModel.isDateClosed(date))
                        	historyListModel.openDate(date);
                        else
                        	historyListModel.closeDate(date);
                        // Clears the selection so that the header does not stay highlighted after
                        // it toggles.
                        historyList.clearSelection();
                    } else if (element instanceof MailHistoryRecord) {
                        MailHistoryRecord rec = (MailHistoryRecord) element;
                        // Opens the fax file in the desktop's default application only when it
                        // still exists as a regular file; a failure to open it is ignored.
                        if (rec.getFile().isFile())
                            try {
                                Desktop.getDesktop().open(rec.getFile());
                            } catch (IOException ex) {
                            }
                    }
                }
            }
        });
    }

    /**
     * Runs its body only while the writer is null. If there is no history service, getHistory
     * returns null and the NPE is caught here, so the writer stays null and the next call tries
     * again.
     */
    private void initHistoryWriter()
    {
        if (writer == null)
            try {
                History h = getHistory();
                reader = h.getReader();
                writer = h.getWriter();
                writer.setMaxRecordsPerFile(HISTORY_CNT_PER_FILE);
                writer.setMaxRecords(HISTORY_CNT);
            } catch (Exception ex) {
                logger.error("init reader/writer error: " + ex);
            }
    }

    /*
     * Init components
     */
    private void initComponents()
    {
        // Pressing Enter anywhere in the dialog runs a search.
        this.getRootPane().setDefaultButton(searchButton);

        // Makes the date text fields read-only, so dates can only be picked from the calendar
        // popup.
        JTextFieldDateEditor editor = (JTextFieldDateEditor)sinceDC.getDateEditor();
        editor.setEditable(false);
        editor = (JTextFieldDateEditor)untilDC.getDateEditor();
        editor.setEditable(false);

        sinceDC.getJCalendar().setWeekOfYearVisible(false);
        untilDC.getJCalendar().setWeekOfYearVisible(false);

        // main container
        JPanel mainPanel = new TransparentPanel(new BorderLayout()); // main container
        JPanel searchPanel = new TransparentPanel(new BorderLayout());
        JPanel condPanel = new TransparentPanel(new GridBagLayout()); // search condition panel.
        JPanel dirPanel = new TransparentPanel();

        condPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder( Resources.getString("plugin.mailbox.SEARCH") ),
            BorderFactory.createEmptyBorder(0, 5, 0, 5)));
        dirPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder( Resources.getString("plugin.mailbox.DIRECTION") ),
            BorderFactory.createEmptyBorder(0, 5, 0, 5)));

        searchPanel.add(condPanel, BorderLayout.NORTH);
        searchPanel.add(dirPanel, BorderLayout.CENTER);


        JScrollPane scroll = new JScrollPane();
        scroll.getViewport().setView(historyList);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        mainPanel.add(searchPanel, BorderLayout.NORTH); // condition navigation panel
        mainPanel.add(scroll, BorderLayout.CENTER); // faxrecord contents




        this.getContentPane().add(mainPanel);

        // The condition grid has labels in column 0; the number field and the two date choosers in
        // column 1, with the number field spanning to the row's end; the clear buttons in column 2
        // beside the date rows; and the search button in column 3 on the last row.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 5, 5 , 5);

        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.NONE;
        condPanel.add(new JLabel(Resources.getString("plugin.mailbox.TARGET_NUM") + ": " ), gbc);
        // With gridx fixed, a RELATIVE gridy stacks each label directly below the one added before
        // it.
        gbc.gridy = GridBagConstraints.RELATIVE;
        condPanel.add(new JLabel(Resources.getString("plugin.mailbox.SINCE") + ": "), gbc);
        gbc.gridy = GridBagConstraints.RELATIVE;
        condPanel.add(new JLabel(Resources.getString("plugin.mailbox.UNTIL") + ": "), gbc);

        gbc.gridx++; gbc.gridy = 0; gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        condPanel.add(faxNumField, gbc);

        gbc.gridy = GridBagConstraints.RELATIVE; gbc.gridwidth = 1;
        condPanel.add(sinceDC, gbc);

        gbc.gridy = GridBagConstraints.RELATIVE;
        condPanel.add(untilDC, gbc);

        gbc.gridx++; gbc.gridy = 1; gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        condPanel.add(clearSinceButton, gbc);
        gbc.gridy = 2;
        condPanel.add(clearUntilButton, gbc);

        gbc.gridx++; gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        condPanel.add(searchButton, gbc);

        // -- direction panel --
        dirPanel.setLayout(new BoxLayout(dirPanel, BoxLayout.X_AXIS));

        dirPanel.add(dirBoth);
        dirPanel.add(Box.createHorizontalStrut(50));
        dirPanel.add(dirRecv);
        dirPanel.add(Box.createHorizontalStrut(50));
        dirPanel.add(dirSend);

        clearSinceButton.addActionListener(this);
        clearUntilButton.addActionListener(this);
        searchButton.addActionListener(this);

        dirBoth.addActionListener(this);
        dirRecv.addActionListener(this);
        dirSend.addActionListener(this);

        // Grouping the radio buttons keeps exactly one direction selected, and the both button
        // starts selected.
        ButtonGroup gr = new ButtonGroup();
        gr.add(dirBoth); gr.add(dirRecv); gr.add(dirSend);

        sinceDC.getJCalendar().setWeekOfYearVisible(false);
        untilDC.getJCalendar().setWeekOfYearVisible(false);
        // The initial upper bound is today; setVisible resets it each time the dialog is shown.
        untilDC.setDate(new Date());
    }

    /**
     * Returns the "faxmail" history, creating it with recordStructure the first time it is used,
     * or null when no history service is available.
     */
    private History getHistory() throws IOException
    {
        History retVal = null;
        HistoryID historyId = HistoryID.createFromRawID(new String[] { "faxmail" });
        HistoryService service = getHistoryService();
        if (service != null) {
            if (service.isHistoryExisting(historyId))
                retVal = service.getHistory(historyId);
            else
                retVal = service.createHistory(historyId, recordStructure);
        }
        return retVal;
    }

    /**
     * Load history records, newest first.
     */
    private void loadRecords()
    {
        initHistoryWriter();
        historyRecordList.clear();
        if (reader != null) {
            QueryResultSet<HistoryRecord> rs = reader.findByPeriod(null, null);
            while (rs.hasNext()) {
                MailHistoryRecord h = createHistoryRecord(rs.next());
                historyRecordList.add(0, h);
            }
        }
    }

    /**
     * Load records as conditions.
     *
     * @param direction		2 both | 0 received | 1 sent
     * @param start
     * @param end
     */
    private void loadRecords(int direction, Date start, Date end)
    {
        Date lastDate = null;

        // If the since date is later than the until date, since is moved onto until, so the range
        // becomes that single instant. This changes the passed Date object, which the choosers'
        // getDate overrides create fresh on each call.
        if (start != null && end != null && start.getTime() > end.getTime()) {
        	start.setTime(end.getTime());
        }

        loadRecords();
        historyListModel.removeAll();
        int logCount = 0, addCount = 0;

        // logCount counts every record inspected, whether or not it is shown, while addCount
        // counts only shown records; with the writer's limit of 60, the loop stops after 60
        // records even if fewer matched.
        for (MailHistoryRecord h : historyRecordList) {
        	logCount++;
            // check direction
            if (h == null || direction != 2 && direction != h.getDirection())
                continue;
            // check date
            if (!checkDate(h.getSendTime(), start, end))
            	continue;

            // check targhet number
            if (faxNumField.getText() != null && !h.getTargetNum().startsWith(faxNumField.getText()))
                continue;

            // Because the list is newest first, a header is inserted before the first shown record
            // and again whenever the calendar day changes from the previous shown record.
            if (lastDate == null) // first date
                historyListModel.addElement(0, getDateString(h.getSendTime()));
            else if (GuiUtils.compareDatesOnly(h.getSendTime().getTime(), lastDate.getTime()) != 0)
                historyListModel.addElement(getDateString(h.getSendTime()));
            lastDate = h.getSendTime();
            historyListModel.addElement(h);
            addCount++;
            if (logCount >= writer.getMaxRecords()) {
                break;
            }
        }

        // The title reports how many records passed the filters, not how many are stored.
        setTitle(Resources.getResources().getI18NString(
        		"plugin.mailbox.HISTORY_TITLE_WITH_COUNT", new String[]{Integer.toString(addCount)}));
    }

    /**
     * Both bounds are inclusive and a null bound leaves that side open; a record without a
     * timestamp never matches.
     */
    private boolean checkDate(Date date, Date since, Date until)
    {
    	if (date == null){
    		return false;
    	}

        if (since != null && date.before(since)) {
	       	 return false;
         }
         if (until != null && date.after(until)) {
        	 return false;
         }
         return true;
    }

	/**
	 * @param hr
	 * @return the record, or null if it has no target number or file
	 */
	private MailHistoryRecord createHistoryRecord(HistoryRecord hr) {

		MailHistoryRecord result;

		if (hr instanceof MailHistoryRecord) {
		    result = (MailHistoryRecord) hr;
		}else {
		    Map<String, String> data = new HashMap<String, String>();
		    String[] names = hr.getPropertyNames();
		    String[] values = hr.getPropertyValues();
		    for (int i = 0; i < names.length; i++)
		        data.put(names[i], values[i]);
		    String[] vals = new String[STRUCTURE_NAMES.length];
		    for (int i = 0; i < STRUCTURE_NAMES.length; i++)
		        vals[i] = data.get(STRUCTURE_NAMES[i]);
		    data.clear();
		    result = new MailHistoryRecord(hr.getTimestamp(), vals);
		}

		// Rows without a number or a file could be neither shown nor opened, so they are dropped
		// here and skipped as null in loadRecords.
		if (result.getTargetNum() == null || result.getFile() == null){
			return null;
		}else{
			return result;
		}
	}

    /**
     * save history by filePath and faxId.
     * @param direction
     * @param filePath
     * @param status
     * @param faxId
     */
    public void saveHistory(int direction, String filePath, int status, String faxId)
    {
    	String faxNum = "(unknown)";

    	File f = new File(filePath);

    	// the target number follows the timestamp in the file name
    	String patternValue = "^\\d{4}\\-\\d{2}\\-\\d{2}\\-\\d{6}_(\\d+)\\-.*$";
    	Pattern pattern = Pattern.compile(patternValue);
    	Matcher m = pattern.matcher(f.getName());
    	if (m.find())
    		faxNum = m.group(1);
        saveHistory(direction, faxNum, filePath, status, faxId);
    }

    /**
     * Save fax history
     * @param direction
     * @param faxNum
     * @param filePath
     * @param status
     * @param faxId
     */
    void saveHistory(int direction, String faxNum, String filePath, int status, String faxId)
    {
        initHistoryWriter();
        try {
            MailHistoryRecord hr =  new MailHistoryRecord(direction, faxNum, filePath, status, faxId);
            writer.addRecord(hr);
        } catch (Exception ex) {
            logger.error("saveHistory(" + faxNum + "("+direction+") status="+status+" error: " + ex);
        }
    }


	/**
	 * update status by faxId.
	 * @param faxId
	 * @param status
	 */
    public void updateHistory(String faxId, int status)
    {
    	if (faxId == null || faxId.isEmpty()) return;

        try {
        	initHistoryWriter();
        	writer.updateRecord(STRUCTURE_NAMES[4], faxId, STRUCTURE_NAMES[3], String.valueOf(status));
        } catch (Exception ex) {
        	logger.error("update MailHistory failed: " + ex);
        }
    }


    /**
     * convert status to string message.
     *
     * @param direction		0 received | 1 sent
     * @param status
     * @return
     */
	private String getStatusString(int direction, int status){
		switch(status){
		case -22:
			return MSG_RECV_NG;
		case -15:
		case -14:
		case -13:
		case -12:
		case -11:
		case -10:
		case -2:
			return MSG_CMD_ERR;
		case -1:
			return MSG_CONN_ERR;
		default:
			if (direction == 1){
				switch(status){
				case 0:
					return MSG_SEND_OK;
				case 1000:
					return MSG_SEND_FAXMAIL_OK;
				default:
					return MSG_OTHER_ERR + String.format("[%03d]", status);
				}
			}else{
				switch(status){
				case 0:
					return MSG_RECV_OK;
				default:
					return MSG_OTHER_ERR;
				}
			}
		}
	}

    /**
     * override method setVisible to load records.
     *
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        if(isVisible) {
            Date today = new Date(); // default today
            // Prevents picking future days in either calendar.
            sinceDC.setMaxSelectableDate(today);
            untilDC.setMaxSelectableDate(today);

            faxNumField.setText("");

            sinceDC.setDate(null);
            untilDC.setDate(today);

            int direction = (dirRecv.isSelected() ? 0 : (dirSend.isSelected() ? 1 : 2));
            loadRecords(direction, sinceDC.getDate(), untilDC.getDate());
        }
        super.setVisible(isVisible);
    }

    /**
     * The dates are read before any clear button acts, but clearing only empties a chooser and
     * does not reload; the new range takes effect on the next search or direction change.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Date since = sinceDC.getDate();
        Date until = untilDC.getDate();
        Object o = e.getSource();
        if (o.equals(clearSinceButton))
            sinceDC.setDate(null);
        else if (o.equals(clearUntilButton))
            untilDC.setDate(null);
        else if (o.equals(searchButton)){
        	int direction = (dirRecv.isSelected() ? 0 : (dirSend.isSelected() ? 1 : 2));
            loadRecords(direction, since, until);
        }else if(o instanceof JRadioButton){
        	JRadioButton rb = (JRadioButton)e.getSource();
        	// Takes the direction from the clicked button itself; because the buttons share a
        	// group, this matches the selection state.
        	int direction = (rb.equals(dirRecv) ? 0 : (rb.equals(dirSend) ? 1 : 2));
            loadRecords(direction, since, until);
        }
    }

    /**
     * Header text for a record's day: the localized "today" for the current day, otherwise the
     * formatted date. Equal days give equal strings, which is what lets indexOf and closedDates
     * use the header text as a key.
     */
    private String getDateString(Date date)
    {
        long currentDate = System.currentTimeMillis();
        String resultString;
        if (GuiUtils.compareDatesOnly(date.getTime(), currentDate) == 0)
            resultString = Resources.getString("service.gui.TODAY");
        else
            resultString = GuiUtils.formatDate(date);
        return resultString;
    }

    /**
     * Holds the visible rows as a mix of String date headers and MailHistoryRecord rows.
     * closedDates keeps the records hidden under each folded header, keyed by the header text.
     */
    private class MailHistoryListModel extends AbstractListModel
    {
        private final LinkedList<Object> historyList
                = new LinkedList<Object>();

        private final Map< String, List<MailHistoryRecord>> closedDates
        	= new HashMap<String, List<MailHistoryRecord>>();

        public boolean isDateClosed(String date) {
        	return (closedDates.get(date) != null);
        }

        /**
         * Gathers the records that directly follow the header, up to the next header or the end of
         * the list, removes them from view, and fires one removal for that range. For example,
         * with the header at 3, records at 4 to 6 and the next header at 7, rows 4 to 6 are
         * removed. A header with no records is still marked as folded with an empty list.
         */
        public void closeDate(String date) {
            List<MailHistoryRecord> closedRecords;

            if (closedDates.containsKey(date)) {
                closedRecords = closedDates.remove(date);
                closedRecords.clear();
            }
        	else
        		closedRecords = new ArrayList<MailHistoryRecord>();
            int startIndex = indexOf(date);
            int endIndex = startIndex;
            int currentSize = getSize();

            for (int i = startIndex+1; i < currentSize; i++) {
                Object o = getElementAt(i);
                if (!(o instanceof MailHistoryRecord))
                	break;
                MailHistoryRecord record = (MailHistoryRecord) o;
                closedRecords.add(record);
                endIndex++;
            }
            closedDates.put(date, closedRecords);
            removeRecordsFromShownList(closedRecords);
            if (endIndex > startIndex)
                fireIntervalRemoved(this, startIndex + 1, endIndex);
        }

        /**
         * Puts the stored records back directly after the header, in their original order, and
         * fires one addition covering them; a header that is not folded adds nothing.
         */
        public void openDate(String date) {
            int startIndex = indexOf(date);
            int endIndex = startIndex;
            if (closedDates.containsKey(date)) {
            	List<MailHistoryRecord> records = closedDates.remove(date);
                if (records != null) {
	                for (MailHistoryRecord hr : records) {
	                	endIndex++;
	                    historyList.add(endIndex, hr);
	                }
	                records.clear();
                }
            }
            if (endIndex > startIndex)
                fireIntervalAdded(this, startIndex + 1, endIndex);
        }

        /**
         * Opens the plugin's fax window through its static actionPerformed and fills in the
         * number, but only when the plugin service is available and the number is longer than one
         * character.
         */
        public void openFaxDialog(String target)
        {
        	MailPluginComponent mailbox = MailboxActivator.getMailPluginService();
        	if (mailbox != null){
        		MailPluginComponent.actionPerformed();
        		if (target.length() > 1)
        			mailbox.setTargetNumber(target);
        	}
        }

        @Override
        public int getSize() {
            return historyList.size();
        }

        /**
         * Returns null for a negative index such as the -1 that locationToIndex gives for an empty
         * list, and the click handler relies on this.
         */
        @Override
        public Object getElementAt(int index) {
            if (index >= 0)
                return historyList.get(index);
            else {
                return null;
            }
        }

        /**
         * Appends the item and fires an addition at the position indexOf finds for it.
         */
        public void addElement(Object item) {
            synchronized (historyList) {
                historyList.add(item);
                int index = historyList.indexOf(item);
                fireIntervalAdded(this, index, index);
            }
        }

        public void addElement(int index, Object item) {
            synchronized (historyList) {
                historyList.add(index, item);
                fireIntervalAdded(this, index, index);
            }
        }

        private void removeElement(Object item) {
            synchronized (historyList) {
                historyList.remove(item);
            }
        }

        private void removeRecordsFromShownList(
                Collection<? extends Object> records) {
            synchronized (historyList) {
                historyList.removeAll(records);
            }
        }

        /**
         * Also forgets all folded days, and fires a single removal covering the old rows only when
         * there were any.
         */
        public void removeAll() {
            int currentSize = getSize();
            historyList.clear();
            closedDates.clear();
            if (currentSize > 0)
                fireIntervalRemoved(this, 0, currentSize - 1);
        }

        private int indexOf(Object item) {
            synchronized (historyList) {
                return historyList.indexOf(item);
            }
        }
    }

    /**
     * One panel is reused to draw every row. Each call resets its labels and then sets isLeaf,
     * direction and isSelected, which paintComponent reads afterwards to choose the background.
     */
    private class HistoryCellRenderer
            extends JPanel
            implements ListCellRenderer
    {
        private int direction = 0;
        private boolean isSelected = false;
        private boolean isLeaf = true; // false for date header rows
        private JPanel iconPanel = new TransparentPanel(new BorderLayout());
        private JPanel targetPanel = new TransparentPanel(new BorderLayout());
        private JPanel timePanel = new TransparentPanel(new BorderLayout(8, 0));
        private JPanel statusPanel = new TransparentPanel(new BorderLayout());

        private JLabel iconLabel = new JLabel();
        private JLabel targetLabel = new JLabel();
        private JLabel timeLabel = new JLabel();
        private JLabel statusLabel = new JLabel();

        public HistoryCellRenderer() {
            super(new BorderLayout(5, 5));
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            add(iconPanel, BorderLayout.WEST);
            add(targetPanel, BorderLayout.CENTER);
            JPanel rightPanel = new TransparentPanel();
            rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.X_AXIS));

            rightPanel.add(timePanel);
            rightPanel.add(Box.createHorizontalStrut(10));
            rightPanel.add(statusPanel);
            statusPanel.setPreferredSize(new Dimension(90, 30));
            rightPanel.add(Box.createHorizontalStrut(10));

            add(rightPanel, BorderLayout.EAST);
            iconPanel.add(iconLabel);
            targetPanel.add(targetLabel);
            timePanel.add(timeLabel);
            statusPanel.add(statusLabel);
            statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            targetLabel.setFont(getFont().deriveFont(Font.BOLD));
        }

        @Override
        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {

        	// Clears what the previous row set, so that a header row does not show an icon, time
        	// or tooltip left over from a record.
        	iconLabel.setIcon(null);
        	iconLabel.setText("");
        	timeLabel.setText("");
        	statusLabel.setText("");
        	targetLabel.setText("");
        	setToolTipText(null);

            if (value instanceof MailHistoryRecord) {
            	MailHistoryRecord rec = (MailHistoryRecord) value;

                int dir = rec.getDirection();
                // Direction 0 gets the received icon and any other value gets the sent icon.
                String iconTag = (dir == 0)
                		? "gui.style.FAXMAIL_HISTORY_RECV_ICON"
                		: "gui.style.FAXMAIL_HISTORY_SEND_ICON";

                iconLabel.setIcon(new ImageIcon(
                		Resources.getResources().getGuiStyleImageInBytes(iconTag)));
                targetLabel.setText(rec.getTargetNum());
                timeLabel.setText(GuiUtils.formatTime(rec.getSendTime()));
                statusLabel.setText(rec.getStatus());
                if (rec.getFile() != null)
                    setToolTipText(rec.getFile().getName());
                isLeaf = true;
                this.direction = dir;
            }else if (value instanceof String) {
            	targetLabel.setText((String)value);

                setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                // Header rows are sized to the list width minus two pixels and 20 pixels high.
                setBounds(0, 0, list.getWidth() - 2, 20);

                isLeaf = false;
            }
            this.isSelected = isSelected;
            return this;
        }

        /**
         * Paints on a copy of the Graphics, so that antialiasing and stroke changes do not leak
         * into the caller's context; the copy is disposed even if painting throws.
         */
        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            g = g.create();
            try {
                internalPaintComponent(g);
            } finally {
                g.dispose();
            }
        }

        /**
         * Headers get a border-colored gradient and records get a received or sent gradient by
         * direction; a record with any other direction gets no gradient. For a selected row, a
         * fill and border are then drawn over that background.
         */
        private void internalPaintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            AntialiasingManager.activateAntialiasing(g2);
            if (!isLeaf) {
                GradientPaint p = new GradientPaint(0, 0, Constants.BORDER_COLOR, getWidth(), getHeight(), Constants.GRADIENT_LIGHT_COLOR);
                g2.setPaint(p);
                g2.fillRoundRect(1, 1, getWidth(), getHeight() - 1, 7, 7);
            }
            else if (direction == 0) {
                GradientPaint p = new GradientPaint(0, 0, Constants.DIR_RECV_COLOR, getWidth(), getHeight(), Constants.GRADIENT_LIGHT_COLOR);
                g2.setPaint(p);
                g2.fillRoundRect(1, 1, getWidth(), getHeight() - 1, 7, 7);
            }else if (direction == 1) {
                GradientPaint p = new GradientPaint(0, 0, Constants.DIR_SEND_COLOR, getWidth(), getHeight(), Constants.GRADIENT_LIGHT_COLOR);
                g2.setPaint(p);
                g2.fillRoundRect(1, 1, getWidth(), getHeight() - 1, 7, 7);
            }
            if (isSelected) {
                g2.setColor(Constants.SELECTED_COLOR);
                g2.fillRoundRect(1, 0, getWidth(), getHeight(), 7, 7);
                g2.setColor(Constants.LIST_SELECTION_BORDER_COLOR);
                g2.setStroke(new BasicStroke(1.5f));
                g2.drawRoundRect(1, 0, getWidth() - 2, getHeight() - 1, 7, 7);
            }
        }
    }

    /**
     * Field values are kept both in the base record, in STRUCTURE_NAMES order, for storage, and in
     * typed fields for display. A status of -99 means the value was missing or not a number.
     */
    private class MailHistoryRecord extends HistoryRecord
    {
    	private int direction = 0;
    	private String targetNum = null;
    	private String filePath = null;
    	private int status = -99;
    	private String faxId = null;

        /**
         * Reads only as many positions as values holds, so a shorter array leaves the remaining
         * fields at their defaults. A non-numeric status is ignored and stays -99.
         */
        public MailHistoryRecord(Date date, String[] values) {
            super(STRUCTURE_NAMES, values, date);
            if(values.length > 0)
            	direction = Integer.valueOf(values[0]);
            if (values.length > 1)
            	targetNum = values[1];
            if(values.length > 2)
            	filePath = values[2];
            if(values.length > 3){
            	try{
            		status = Integer.valueOf(values[3]);
            	}catch(NumberFormatException ex){

            	}
            }
            if(values.length > 4)
            	faxId = values[4];
        }

        /**
         * Builds a new record for saving by turning direction and status into text in
         * STRUCTURE_NAMES order.
         */
        public MailHistoryRecord(int direction, String telNum, String filePath, int status, String faxId)
        {
            super(STRUCTURE_NAMES,
            		new String[] { String.valueOf(direction), telNum, filePath, String.valueOf(status), faxId });
            this.direction = direction;
            this.targetNum = telNum;
            this.filePath = filePath;
            this.status = status;
            this.faxId = faxId;
        }

        public int getDirection(){
        	return direction;
        }

        public Date getSendTime() {
            return getTimestamp();
        }

        public String getTargetNum() {
            return targetNum;
        }

        /**
         * Returns a new File for the stored path on each call, or null when no path was stored.
         */
        public File getFile() {
        	if (filePath == null)
            return null;
            return new File(filePath);
        }

        /**
         * Returns localized text for the status, not the numeric code, by way of getStatusString.
         */
        public String getStatus() {
            return getStatusString(direction, status);
        }

        public void setStatus(int status) {
           this.status = status;
        }

        public String getFaxId() {
            return faxId;
        }
    }
}
