/*
 * Provides a single fax-by-mail window: the user enters a destination number, drops one TIFF or
 * PDF file onto the window, may pick a cover letter, and the file is sent as a mail through
 * MailSmtp on a background thread. The static openWindow, closeWindow and setTargetNumber all work
 * on one lazily created instance, resetting its fields to placeholder text when it is shown from
 * hidden and when it is closed. The send button's enabled state is the shared gate: checkInput
 * enables it only when the file area holds something other than DEFAULT_MESSAGE, and sendMail
 * returns at once while it is disabled. Dropped files reach sendFiles through setFileName, and
 * sendMail reads the first of them together with the cover-letter state that setCoverLetter keeps.
 * Results are reported through the systray or popup dialogs and written to the history dialog.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import org.jitsi.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PopupDialog;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.systray.PopupMessage;
import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.CompileUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.ImageFrame;
import net.java.dalvinix.communicator.util.swing.SIPCommFrame;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class Mailbox extends ImageFrame implements ActionListener {

    /**
     * The
     * <tt>Logger</tt> used by the
     * <tt>Mailbox</tt> class and its instances for logging output.
     */
    private static final Logger logger = Logger.getLogger(Mailbox.class);
    /**
     * Fetched once when the window is built; every use below checks it for null, and when it is
     * null, failures fall back to a popup dialog.
     */
    private SystrayService systray = MailboxActivator.getSystray();
    /**
     * Used by the speed-dial panel to read and persist six numbers and names under keys ending in
     * 1 to 6.
     */
    private ConfigurationService configService =
            MailboxActivator.getConfigurationService();

    /**
     * Serves both as placeholder text and as a sentinel: checkInput treats the file area as empty
     * while its text equals this value, and ImageTextArea.setText draws it greyed out.
     */
    private static final String DEFAULT_MESSAGE =
            Resources.getString("plugin.mailbox.USAGE_MESSAGE");
    /**
     * Placeholder for the cover-letter area; ImageTextArea.setText compares against it to choose
     * the greyed placeholder style.
     */
    private static final String DEFAULT_MESSAGE_COVERLETTER =
            Resources.getString("plugin.mailbox.USAGE_MESSAGE_COVERLETTER");
    /**
     * Read-only area showing the path of the first accepted file. Its text, not sendFiles, decides
     * whether sending is enabled, and sendMail puts its trimmed text in the mail body.
     */
    private JTextArea filePathField =
            new ImageTextArea(0, 0, Resources.getResources()
                    .getGuiStyleImageURL("gui.style.FAXMAIL_ATTACH_BG_IMG"));
    /**
     * Read-only area that shows the chosen cover letter; a left click on it opens
     * coverLetterDialog.
     */
    private JTextArea coverLetterField =
            new ImageTextArea(0, 0, Resources.getResources()
                    .getGuiStyleImageURL("gui.style.FAXMAIL_ATTACH_BG_IMG"));
    /**
     * Destination number; the document filter installed in initComponents limits what any insert
     * or replace can put into it.
     */
    private ImageTextField faxNumField =
            new ImageTextField(Resources.getResources().getGuiStyleImageURL(
                    "gui.style.FAXMAIL_TELNUM_BG_IMG"));
    /**
     * Each button is an ImageButton when its style image loads, or a text button otherwise; the
     * text also becomes the tooltip.
     */
    private JButton sendButton = makeButton("gui.style.FAXMAIL_SEND_BUTTON",
            "gui.style.FAXMAIL_SEND_BUTTON_FOCUS", "plugin.mailbox.MAIL_SEND");
    private JButton editButton = makeButton("gui.style.FAXMAIL_EDIT_BUTTON",
            "gui.style.FAXMAIL_EDIT_BUTTON_FOCUS", "service.gui.SETTINGS");
    private JButton historyButton =
            makeButton("gui.style.FAXMAIL_HISTORY_BUTTON",
                    "gui.style.FAXMAIL_HISTORY_BUTTON_FOCUS",
                    "plugin.mailbox.HISTORY");
    /**
     * Field initializers run after the superclass constructor, so this panel can already register
     * key bindings when it is built here.
     */
    private TenKeyPanel tenKeyPanel = new TenKeyPanel();
    private SpeedDialKeyPanel speedDialKeyPanel = new SpeedDialKeyPanel();

    /**
     * Receives one history record for each send that reaches the worker thread, and for each
     * failure after a file has been picked.
     */
    private MailHistoryDialog historyDialog = MailHistoryDialog.getInstance();

    /**
     * Created on first use and never cleared, so all static entry points share this one window and
     * its field state.
     */
    private static Mailbox instance = null;

    /**
     * Besides creating the window once, installs the only handler for the system close action,
     * since the constructor sets DO_NOTHING_ON_CLOSE; closing the frame therefore runs closeWindow
     * with its resets.
     */
    private static Mailbox getInstance() {
        if (instance == null) {
            instance = new Mailbox();
            instance.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent ev) {
                    closeWindow();
                }
            });
        }
        return instance;
    }

    /**
     * Fields are reset only when the window is hidden, so a call while it is already showing keeps
     * the number and file the user entered.
     */
    public static void openWindow() {
        Mailbox mailBox = getInstance();
        if (!mailBox.isVisible()) {
            mailBox.faxNumField.setText("");
            mailBox.filePathField.setText(DEFAULT_MESSAGE);
            mailBox.setCoverLetter(Mailbox.NONE);
            // Replaces the none label that setCoverLetter has just written, so the area shows the
            // greyed placeholder instead.
            mailBox.coverLetterField.setText(DEFAULT_MESSAGE_COVERLETTER);
        }
        // Goes through the setVisible override, which de-iconifies the window or re-evaluates the
        // send button.
        mailBox.setVisible(true);
    }

    /**
     * Resets the same fields as openWindow and hides the window, then, for the MOTFAX firm type,
     * starts application shutdown.
     */
    public static void closeWindow() {
        Mailbox mailBox = getInstance();
        if (mailBox.isVisible()) {
            mailBox.faxNumField.setText("");
            mailBox.filePathField.setText(DEFAULT_MESSAGE);
            mailBox.setCoverLetter(Mailbox.NONE);
            mailBox.coverLetterField.setText(DEFAULT_MESSAGE_COVERLETTER);
            mailBox.setVisible(false);
        }

        // Checked on every call, including when the window was already hidden, so on this firm
        // type each close request begins shutdown.
        if (CompileUtils.isFirmType(CompileUtils.FirmType.MOTFAX)) {
            ShutdownService shutdown = MailboxActivator.getShutdownService();
            if (shutdown != null) {
                shutdown.beginShutdown();
            }
        }
    }

    /**
     * Unlike openWindow, leaves the file and cover-letter fields untouched and only replaces the
     * number before showing the window.
     */
    public static void setTargetNumber(String text) {
        Mailbox mailBox = getInstance();
        if (mailBox != null) {
            mailBox.setFaxNumber(text);
            mailBox.setVisible(true);
        }
    }

    /**
     * Creates an instance of
     * <tt>Mailbox</tt>.
     */
    private Mailbox() {
        // The frame is drawn from a style background image; the title is set for the task bar and
        // window lists.
        super(Resources.getResources().getGuiStyleImageURL(
                "gui.style.FAXMAIL_BG_IMG"));
        setTitle(Resources.getString("plugin.mailbox.TITLE"));

        // Makes the listener added in getInstance the only thing that reacts to the close box.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        initComponents();
        pack();
    }

    /**
     * Places minimize and close buttons at the top right from the frame width at call time:
     * close_x = width - closeWidth - 5, and minimize sits 3 pixels to its left. With width 450 and
     * both buttons 20 wide, close lands at x 425 and minimize at 402, both at y 7.
     */
    private void initWindowButtons() {
        createMinimizeButton(Resources.getResources().getGuiStyleImageURL(
                "gui.style.FAXMAIL_MINIMIZE_BUTTON"), Resources.getResources()
                .getGuiStyleImageURL("gui.style.FAXMAIL_MINIMIZE_BUTTON_FOCUS"));
        createCloseButton(Resources.getResources().getGuiStyleImageURL(
                "gui.style.FAXMAIL_CLOSE_BUTTON"), Resources.getResources()
                .getGuiStyleImageURL("gui.style.FAXMAIL_CLOSE_BUTTON_FOCUS"));

        JButton closeButton = getCloseButton();
        JButton minimizeButton = getMinimizeButton();
        int close_x = getWidth() - closeButton.getWidth() - 5;
        int mini_x = close_x - minimizeButton.getWidth() - 3;
        int y = 7;
        minimizeButton.setBounds(mini_x, y, minimizeButton.getWidth(),
                minimizeButton.getHeight());
        closeButton.setBounds(close_x, y, closeButton.getWidth(),
                closeButton.getHeight());
        getContentPane().add(minimizeButton);
        getContentPane().add(closeButton);

    }

    /**
     * Builds every child, wires listeners and places each one at fixed pixel positions, since the
     * content pane uses no layout manager.
     */
    private void initComponents() {
        // faxNumber
        faxNumField.setForeground(Color.white);
        // White text and caret are drawn over the field's background image.
        faxNumField.setCaretColor(Color.white);
        ((PlainDocument) (faxNumField.getDocument()))
                .setDocumentFilter(new DocumentFilter() {

                    // Typed or pasted text is cleaned by getTelnumString before insertion. The
                    // leading character is read to know whether a plus is already present; on an
                    // empty field getText(0, 1) throws, which is logged and leaves topChar null,
                    // so a plus is still allowed. Example: field "123", typing "+" at offset 0
                    // gives "+123"; field "+12", typing "+" at 0 inserts nothing.
                    public void insertString(
                            DocumentFilter.FilterBypass fb,
                            int off,
                            String str,
                            AttributeSet attr)
            throws BadLocationException {
                        String topChar = null;
                        try {
                            topChar = faxNumField.getText(0, 1);
                        } catch (BadLocationException ex) {
                            logger.error("insertString() get FaxNum text error: "
                                    + ex);
                        }
                        str = getTelnumString(off, str, "+".equals(topChar));
                        fb.insertString(off, str, attr);
                    }

                    // setText on a Swing text component replaces the whole document through this
                    // method, so programmatic writes are filtered as well. When replacing at
                    // offset 0, the character just after the replaced range becomes the new first
                    // character, so that one is checked; elsewhere the current first character is
                    // checked. Example: "+12" with "+1" selected and "+" typed checks "2", so the
                    // plus is kept and the result is "+2".
                    public void replace(
                            DocumentFilter.FilterBypass fb,
                            int off,
                            int len,
                            String str,
                            AttributeSet attr)
            throws BadLocationException {

                        String topChar = null;
                        try {
                            if (off == 0) {
                                topChar = faxNumField.getText(len, 1);
                            } else {
                                topChar = faxNumField.getText(0, 1);
                            }
                        } catch (BadLocationException ex) {
                            logger.error("replace() get FaxNum text error: "
                                    + ex);
                        }
                        str = getTelnumString(off, str, "+".equals(topChar));
                        fb.replace(off, len, str, attr);
                    }

                    // Keeps ASCII digits, plus a '+' only when it is the first character of text
                    // inserted at offset 0 and no plus already leads the field. Example: "+1-2 3"
                    // at offset 0 on an empty field becomes "+123"; the same text at offset 2
                    // becomes "123".
                    private String getTelnumString(
                            int offset,
                            String s,
                            boolean hasPlusSymbol) {
                        StringBuilder buf = new StringBuilder();
                        for (int i = 0; i < s.length(); i++) {
                            char c = s.charAt(i);
                            if (c >= '0' && c <= '9') {
                                buf.append(c);
                            } else if (c == '+' && offset == 0 && i == 0 && !hasPlusSymbol) {
                                buf.append(c);
                            }
                        }
                        return buf.toString();
                    }
                });

        // faxNumber() -- end

        // file list
        JScrollPane scroll = new JScrollPane();
        // Wrapped lines and a single shown path make vertical scrolling unnecessary.
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scroll.getViewport().add(filePathField);

        filePathField.setText(DEFAULT_MESSAGE);
        filePathField.setLineWrap(true);
        filePathField.setEditable(false);
        // One adapter serves both targets, so a drop over the frame or over the file area ends in
        // setFileName.
        FaxDropTargetAdapter adapter = new FaxDropTargetAdapter();
        new DropTarget(this, adapter);
        new DropTarget(filePathField, adapter);
        // file list -- end

        // coverLetter -- start
        // Cover Letter Field
        coverLetterField.setTransferHandler(null);
        // Title label above the cover-letter area, in fixed bold 12-point type and dark grey.
        JLabel coverLetterTitle = new JLabel();
        coverLetterTitle.setText(Resources
                .getString("plugin.mailbox.COVERLETTER"));
        coverLetterTitle.setFont(new Font("Sans-Serif", Font.BOLD, 12));
        coverLetterTitle.setForeground(new java.awt.Color(51, 51, 51));
        coverLetterTitle.setOpaque(false);

        JScrollPane scroll2 = new JScrollPane();
        scroll2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scroll2.getViewport().add(coverLetterField);

        coverLetterField.setText(DEFAULT_MESSAGE_COVERLETTER);
        coverLetterField.setLineWrap(true);
        // Read-only and, with the transfer handler removed above, closed to paste and drop, so its
        // text changes only through setCoverLetter and the click handler below.
        coverLetterField.setEditable(false);
        // coverLetter -- end
        sendButton.setEnabled(false);

        // The send button starts disabled until checkInput sees a file path. Non-focusable buttons
        // do not take keyboard focus from the number field when clicked, so its Enter key listener
        // keeps working.
        sendButton.setFocusable(false);
        editButton.setFocusable(false);
        historyButton.setFocusable(false);
        // A left click opens the dialog only when it is not already open, first resetting the area
        // to its placeholder and clearing the dialog's selection. coverLetterType itself is not
        // touched here; it changes only when setCoverLetter runs.
        coverLetterField.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (!coverLetterDialog.isVisible()) {
                        coverLetterField.setText(DEFAULT_MESSAGE_COVERLETTER);
                        coverLetterDialog.clear();
                        coverLetterDialog.setVisible(true);
                    }
                }
            }
        });

        // All three buttons share actionPerformed, which tells them apart by event source.
        sendButton.addActionListener(this);
        editButton.addActionListener(this);
        historyButton.addActionListener(this);

        // KeyListener
        KeyListener kl = new KeyAdapter() {
            // A key release of a newline character or of char 0x10 triggers sendMail, which still
            // returns at once while the send button is disabled.
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n' || e.getKeyChar() == 0x10) {
                    sendMail();
                }
            }
        };
        // Registered on both the number field and the content pane, so the key works whichever of
        // the two has focus.
        faxNumField.addKeyListener(kl);
        getContentPane().addKeyListener(kl);

        // Layout
        getContentPane().setLayout(null);

        //add window button: exit, minimize
        initWindowButtons();

        // Components are placed with explicit bounds below; for the number field and the buttons,
        // getWidth and getHeight are overridden to report image or preferred size, so those calls
        // yield a usable size before any layout.
        getContentPane().add(faxNumField);
        getContentPane().add(scroll);

        getContentPane().add(coverLetterTitle);
        getContentPane().add(scroll2);

        getContentPane().add(speedDialKeyPanel);
        getContentPane().add(tenKeyPanel);

        faxNumField.setBounds(75, 52, faxNumField.getWidth(), faxNumField
                .getHeight());
        // The scroll panes get fixed sizes, and the text areas inside them fill the viewport.
        scroll.setBounds(260, 52, 150, 60);

        coverLetterTitle.setBounds(260, 110, 150, 20);
        scroll2.setBounds(260, 130, 150, 25);

        // The key panels also get fixed sizes rather than their preferred sizes.
        speedDialKeyPanel.setBounds(74, 109, 175, 19);
        tenKeyPanel.setBounds(74, 136, 180, 92);

        // Buttons are added after the panels and placed in one row under the cover-letter area,
        // with send slightly higher than the other two.
        getContentPane().add(historyButton);
        getContentPane().add(editButton);
        getContentPane().add(sendButton);

        historyButton.setBounds(
                261, 172, historyButton.getWidth(), historyButton.getHeight());
        editButton.setBounds(
                302, 172, editButton.getWidth(), editButton.getHeight());
        sendButton.setBounds(
                345,
                165,
                sendButton.getWidth(),
                sendButton.getHeight());
    }

    /**
     * Showing a minimized window only restores it and skips the send-button check; showing a
     * window that is not minimized re-runs checkInput. Hiding also hides the cover-letter dialog
     * so it is not left open alone.
     */
    public void setVisible(boolean isVisible) {

        //타이틀 복귀를 위한 조치
        if (isVisible) {
            int state = getExtendedState();
            if ((state & ICONIFIED) == ICONIFIED) {
                // Clears just the iconified bit and keeps the others, so a window minimized from
                // maximized returns maximized: state 7 (ICONIFIED 1 plus MAXIMIZED_BOTH 6) becomes
                // 6.
                state &= ~ICONIFIED;
                setExtendedState(state);
            } else {
                checkInput();
            }

        } else {
            coverLetterDialog.setVisible(false);
        }

        // The superclass call comes last, so the frame is restored and the button state fixed
        // before it appears.
        super.setVisible(isVisible);
    }

    private void setFaxNumber(String number) {
        if (number != null) {
            // Keeps digits, '+', '*' and '#' and removes the rest; "03-1234 (5678)" becomes
            // "0312345678". A null number skips this step and goes to setText unchanged, and the
            // result still passes through the field's document filter.
            number = number.replaceAll("[^\\d\\+\\*#]", "");
        }
        faxNumField.setText(number);
    }

    /**
     * Handles drops on the frame and on the file area: it raises the window and accepts only lists
     * of files. Any exception is printed and the drop is left without a completion call.
     */
    private class FaxDropTargetAdapter extends DropTargetAdapter {
        @SuppressWarnings("unchecked")
        public void drop(DropTargetDropEvent e) {
            toFront();
            try {
                Transferable transfer = e.getTransferable();
                if (transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    // The drop is accepted before the data is fetched, as AWT requires before
                    // getTransferData.
                    e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                    List fileList =
                            (List) transfer
                                    .getTransferData(DataFlavor.javaFileListFlavor);
                    setFileName(filePathField, fileList);
                    e.dropComplete(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Files accepted by the most recent drop. Each drop clears it first, so dropping again
     * replaces the selection, and sendMail sends only element 0.
     */
    private final ArrayList<File> sendFiles = new ArrayList<File>();

    /**
     * Sorts dropped files into accepted, wrong type or unreadable, and too large, shows one
     * warning listing the rejects, and writes the first accepted path to pathArea. Example:
     * dropping a.pdf (1 MB), b.TIF (5 MB) and c.doc keeps only a.pdf, shows its path, and warns
     * with c.doc under the attach error and b.TIF under the size error.
     */
    @SuppressWarnings("unchecked")
    private void setFileName(JTextArea pathArea, List fileList) {
        sendFiles.clear();
        int validCount = 0;
        ArrayList<String> invalidFile = new ArrayList<String>();
        ArrayList<String> invalidSizeFile = new ArrayList<String>();
        // Matched against the whole absolute path, ignoring case: "scan.PDF" and "x.tiff" pass,
        // "x.pdf.bak" does not.
        Pattern pattern =
                Pattern.compile(".*(\\.tif|\\.tiff|\\.pdf)$",
                        Pattern.CASE_INSENSITIVE);
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < fileList.size(); i++) {
            File file = (File) fileList.get(i);

            //check file type
            String path = file.getAbsolutePath();
            // Directories and unreadable files are reported with wrong-type files, even when their
            // names end in an accepted extension.
            if (pattern.matcher(path).matches()
                    && file.isFile()
                    && file.canRead()) {

                //check file size
                long size = file.length();
                // The limit is 3 << 20 = 3 * 1,048,576 = 3,145,728 bytes; a file of exactly that
                // size is accepted. The value 3 passed to the size message below has to match.
                if (size > (3 << 20)) {
                    invalidSizeFile.add(file.getName());
                } else {
                    sendFiles.add(file);

                    // Only the first accepted path is shown; any further accepted files stay in
                    // sendFiles, and sendMail ignores them.
                    if (validCount == 0) {
                        buffer.append(path + "\n");
                    }
                    validCount++;
                }

            } else {
                invalidFile.add(file.getName());
            }
        }

        StringBuilder errorMsg = new StringBuilder();
        if (invalidFile.size() > 0) {
            errorMsg.append(Resources.getString("plugin.mailbox.ERROR_ATTACHFILE")
                    + ":\n");
            Iterator<String> it = invalidFile.iterator();
            while (it.hasNext()) {
                errorMsg.append("  [ " + it.next() + " ]\n");
            }
        }
        if (invalidSizeFile.size() > 0) {
            String msg =
                    MailboxActivator
                            .getResources()
                            .getI18NString("plugin.mailbox.ERROR_ATTACHFILE_SIZE",
                                    new String[] { String.valueOf(3) });
            errorMsg.append(msg + ":\n");
            Iterator<String> it = invalidSizeFile.iterator();
            while (it.hasNext()) {
                errorMsg.append("  [ " + it.next() + " ]\n");
            }
        }
        // More than one accepted file only adds a warning; the files remain accepted.
        if (validCount > 1) {
            errorMsg.append(MailboxActivator.getResources().getI18NString(
                    "plugin.mailbox.ERROR_ATTACHFILE_TOO_MANY"));
        }
        invalidFile.clear();
        invalidSizeFile.clear();

        // A single popup holds every warning gathered above, in the order wrong type, too large,
        // too many.
        if (errorMsg.length() > 0) {
            MailboxActivator
                    .getUIService()
                    .getPopupDialog()
                    .showMessagePopupDialog(
                            errorMsg.toString(),
                            null,
                            PopupDialog.WARNING_MESSAGE);
        }

        // With no accepted file the area returns to its placeholder; otherwise it holds "path\n",
        // which never equals DEFAULT_MESSAGE, so the checkInput call that follows enables sending.
        pathArea.setText((validCount == 0) ? (DEFAULT_MESSAGE) : buffer
                .toString());
        checkInput();
    }

    /**
     * Enables sending only when the file area holds real text. The number is not checked here;
     * sendMail validates it when sending.
     */
    private void checkInput() {
        boolean flg = false;
        String filePath = filePathField.getText();

        if (filePath != null
                && filePath.length() > 0
                && !filePath.equals(DEFAULT_MESSAGE)) {
            flg = true;
        }

        sendButton.setEnabled(flg);
    }

    /**
     * Validates the number and mail settings, builds the body, attachment, optional cover letter
     * and subject, then sends on a new thread. The send button stays disabled from the settings
     * check until the thread reports back: failure re-runs checkInput, success closes the window.
     */
    private void sendMail() {

        // Makes the Enter key path obey the same gate as the button.
        if (!sendButton.isEnabled()) {
            return;
        }

        // Send Command Building
        final String targetNum = faxNumField.getText();
        // Accepts an optional leading '+' followed by one or more digits, '*' or '#'.
        // "+81312345678" and "12#" pass; "" and "12+3" fail.
        if (targetNum == null
                || !Pattern.compile("^\\+?[\\d\\*#]+$").matcher(targetNum)
                        .matches()) {
            MailboxActivator
                    .getUIService()
                    .getPopupDialog()
                    .showMessagePopupDialog(
                            Resources.getString("plugin.mailbox.ERROR_SENDTO"),
                            null,
                            PopupDialog.ERROR_MESSAGE);
            // Leaves the button usable so the user can correct the number and try again.
            sendButton.setEnabled(true);
            return;
        }

        // a file to send is required
        if (sendFiles.isEmpty()) {
            return;
        }

        final MailSmtp client = new MailSmtp();
        // A settings error is reported before the button is disabled, and checkInput leaves the
        // button as the file area dictates.
        if (!client.isConfigValid()) {
            if (systray != null) {
                String ttl = Resources.getString("plugin.mailbox.SEND_NG");
                String m =
                        Resources
                                .getString("plugin.mailbox.INVALID_SENDER_CONFIG");
                systray.showPopupMessage(new PopupMessage(ttl, m, Resources
                        .getResources().getGuiStyleImageInBytes(
                                "gui.style.FAXMAIL_FAILED_ICON")));
            }
            checkInput();
            return;
        }
        // Disabled from here on so a second click or Enter cannot start a parallel send.
        sendButton.setEnabled(false);

        // body
        String extNum = MailboxActivator.getExtNum();
        // A missing extension becomes empty so the names and subject built below never contain the
        // word null.
        if (extNum == null) {
            extNum = "";
        }

        File file = null;
        byte[] data = null;
        Date now = new Date();
        // The millisecond count of now identifies this send in the mail body and in its history
        // record, tying the two together.
        final String faxId = String.valueOf(now.getTime());
        try {

            // 本文作成(ファイル名等属性のみ記載)
            StringBuilder buf = new StringBuilder();
            // The body is the trimmed file-area text followed by "id=<faxId>", e.g.
            // "/home/u/a.pdf\nid=<millis>\n".
            if (filePathField.getText() != null) {
                buf.append(filePathField.getText().trim());
            }
            buf.append("\n");
            buf.append("id=").append(faxId).append("\n");

            // The text is encoded to ISO2022JP bytes, and those bytes are turned back into a
            // String with the platform default charset before being handed to the client; the
            // subject below goes through the same step.
            String msg = new String(buf.toString().getBytes("ISO2022JP"));
            client.msg(msg);

            // 添付ファイル追加(一つなので固定)
            file = sendFiles.get(0);
            // The buffer is sized from the file length, which setFileName capped at 3,145,728
            // bytes when the file was dropped.
            data = new byte[(int) file.length()];
            BufferedInputStream bis =
                    new BufferedInputStream(new FileInputStream(file));
            try {
                bis.read(data);
            } finally {
                bis.close();
            }
            buf.setLength(0);
            // The attachment name is extNum, "_" and the send time as yyyyMMddHHmmss; with
            // extension "201", "Scan.PDF" is sent as "201_<yyyyMMddHHmmss>.PDF".
            buf.append(extNum).append("_");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            buf.append(sdf.format(now));
            String fileName = buf.toString();
            if (data != null) {
                client.attach(data);
                buf.setLength(0);
                // The suffix keeps the case of the original name, as returned by getPostfix.
                buf.append(fileName).append(getPostfix(file.getName()));
                // 添付ファイル名
                client.file(buf.toString());
            }

            // カバーレターの付加
            if (coverLetterType == Mailbox.ATTACH) {
                // For an attached cover letter, the file chosen in the dialog is read whole and
                // sent under the same base name prefixed with "cl-", e.g.
                // "cl-201_<yyyyMMddHHmmss>.pdf".
                File clFile = new File(coverLetterAttachedFilePath);
                data = new byte[(int) clFile.length()];
                bis = new BufferedInputStream(new FileInputStream(clFile));
                try {
                    bis.read(data);
                } finally {
                    bis.close();
                }
                if (data != null) {
                    client.coverLetterData(data);
                    buf.setLength(0);
                    buf.append("cl-").append(fileName).append(
                            getPostfix(clFile.getName()));
                    // 添付ファイル名
                    client.coverLetterFileName(buf.toString());
                }
            }

            // 選択された相手に送付
            buf.setLength(0);
            // The subject is "<number> <ext>" plus " <templateNo>" for a template cover letter:
            // number "0312345678", ext "201" and template "3" give "0312345678 201 3". With an
            // empty ext, two spaces separate the number and the template.
            buf.append(targetNum).append(" ").append(extNum);
            if (coverLetterType == Mailbox.TEMPLATE) {
                buf.append(" ").append(coverLetterTemplateNo);
            }
            String title = buf.toString();
            client.subject(new String(title.getBytes("ISO2022JP")));

            // The start notice appears before the background send, so it shows even when the send
            // later fails.
            if (systray != null) {
                systray.showPopupMessage(new PopupMessage(Resources
                        .getString("plugin.mailbox.SEND_START"), "", Resources
                        .getResources().getGuiStyleImageInBytes(
                                "gui.style.FAXMAIL_SEND_ICON")));
            }
            // The history path is the fax document's path, also when a cover-letter file is
            // attached.
            final String f = (file != null) ? file.getAbsolutePath() : null;
            // Runs the network send off the event thread. Window changes go back through
            // invokeLater, and each outcome ends in one history record carrying the code.
            new Thread(new Runnable() {
                public void run() {
                    // Zero means success; -1 selects the connection message, -99 the send error
                    // message, and any other non-zero code the command error message.
                    int ret = client.sendMail();
                    if (ret != 0) {
                        logger.error("error: " + ret);

                        String tag;
                        if (ret == -1) {
                            tag = "plugin.mailbox.CONN_FAILED";
                        } else if (ret == -99) {
                            tag = "plugin.mailbox.SEND_NG";
                        } else {
                            tag = "plugin.mailbox.CMD_FAILED";
                        }

                        String msg = Resources.getString(tag);
                        if (systray != null) {
                            systray.showPopupMessage(new PopupMessage(msg, "",
                                    Resources.getResources()
                                            .getGuiStyleImageInBytes(
                                                    "gui.style.FAXMAIL_SEND_ICON")));
                        } else {
                            MailboxActivator
                                    .getUIService()
                                    .getPopupDialog()
                                    .showMessagePopupDialog(msg, null, PopupDialog.INFORMATION_MESSAGE);
                        }
                        // Re-enabling runs on the event thread; the file area still holds the
                        // path, so checkInput turns the send button back on for a retry.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                checkInput();
                            }
                        });
                    } else {
                        // this action based on send command successful.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                closeWindow();
                            }
                        });
                        // A successful send is written to history as 1000 instead of the client's
                        // 0.
                        ret = 1000;
                    }

                    // Every send that reaches the thread is recorded, with type 1, the typed
                    // number, the file path, the code and faxId.
                    if (f != null) {
                        historyDialog.saveHistory(
                                1,
                                targetNum,
                                f,
                                ret,
                                faxId);
                    }
                }
            }).start();

        } catch (Exception ex) {
            ex.printStackTrace();
            // Reached when encoding, file reading or client setup throws before the thread starts;
            // the error is shown and checkInput restores the button.
            MailboxActivator.getUIService().getPopupDialog()
                    .showMessagePopupDialog(
                            Resources.getString("plugin.mailbox.SEND_NG")
                                    + "\n" + ex.toString(), null, PopupDialog.ERROR_MESSAGE);
            checkInput();

            if (file != null) {
                // Recorded with code -2 and with the subject held by the client in place of the
                // plain number; the subject is set only in the last step before the thread starts.
                historyDialog.saveHistory(
                        1,
                        client.getSubject(),
                        file.getAbsolutePath(),
                        -2,
                        faxId);
            }


        }

    }

    /**
     * Returns the matched extension with its original case, or an empty string. "Scan.TIFF" gives
     * ".TIFF", "a.tif" gives ".tif", "note.txt" gives "".
     */
    private String getPostfix(String fileName) {
        Matcher matcher =
                Pattern.compile(".*(\\.tif|\\.tiff|\\.pdf)$",
                        Pattern.CASE_INSENSITIVE).matcher(fileName);
        if (matcher.matches()) {
            // Backtracking lets ".tiff" win over ".tif" here, because ".tif" alone cannot reach
            // the end of the name.
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * Dispatches the three main buttons by event source: send goes through sendMail and its
     * checks, edit opens the contacts plugin menu through the activator, history opens the history
     * component.
     */
    public void actionPerformed(ActionEvent ev) {
        Object src = ev.getSource();
        if (src.equals(sendButton)) {
            sendMail();
        } else if (src.equals(editButton)) {
            // The contacts title key and the contact right-button menu container pick which plugin
            // menu entry the activator runs.
            String className = "plugin.contacts.TITLE";
            Container parent = Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU;
            MailboxActivator.actionPluginMenu(className, parent);
        } else if (src.equals(historyButton)) {
            HistoryPluginComponent.actionPerformed();
        }
    }

    /**
     * Looks up the caption from a resource key, then builds the button the same way as
     * makeButtonWithText.
     */
    private JButton makeButton(
            String imgTag,
            String imgTag_f,
            String textTag) {
        String text = Resources.getString(textTag);
        return makeButtonWithText(imgTag, imgTag_f, text);
    }

    /**
     * Builds an ImageButton when the normal image loads, with the focus image as its rollover icon
     * if that one loads too. Otherwise it builds a text button.
     */
    private JButton makeButtonWithText(
            String imgTag,
            String imgTag_f,
            String text) {
        URL imgURL =
                Resources.getResources().getGuiStyleImageURL(imgTag);
        URL imgURL_f =
                Resources.getResources().getGuiStyleImageURL(imgTag_f);

        Image img = null;
        Image img_f = null;
        if (imgURL != null) {
            img = get_imgdata(imgURL);
        }
        if (imgURL_f != null) {
            img_f = get_imgdata(imgURL_f);
        }

        JButton button;
        if (img != null) {
            button = new ImageButton(img, img_f);
        } else {
            // The text button reports its preferred size as width and height, so the
            // fixed-position setBounds calls in initComponents give it a visible size before any
            // layout runs.
            button = new JButton(text) {
                public int getWidth() {
                    Dimension d = getPreferredSize();
                    return d.width;
                }

                public int getHeight() {
                    Dimension d = getPreferredSize();
                    return d.height;
                }
            };
        }

        // The caption doubles as the tooltip, so image buttons without text still show a label on
        // hover.
        button.setToolTipText(text);

        return button;
    }

    /**
     * Overrides the inherited close hook with an empty body, so a close through this hook, escaped
     * or not, changes nothing.
     */
    protected void close(boolean isEscaped) {
    }

    /*
    * Ten Key Panel
    */
    private class TenKeyPanel extends TransparentPanel implements
            ActionListener {

        /**
         * Twelve keypad buttons, each an image button or a text button labelled with its
         * character; actionPerformed maps the one pressed back to that character.
         */
        private JButton btn_0 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_0",
                        "gui.style.FAXMAIL_TENKEY_0_FOCUS", "0");
        private JButton btn_1 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_1",
                        "gui.style.FAXMAIL_TENKEY_1_FOCUS", "1");
        private JButton btn_2 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_2",
                        "gui.style.FAXMAIL_TENKEY_2_FOCUS", "2");
        private JButton btn_3 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_3",
                        "gui.style.FAXMAIL_TENKEY_3_FOCUS", "3");
        private JButton btn_4 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_4",
                        "gui.style.FAXMAIL_TENKEY_4_FOCUS", "4");
        private JButton btn_5 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_5",
                        "gui.style.FAXMAIL_TENKEY_5_FOCUS", "5");
        private JButton btn_6 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_6",
                        "gui.style.FAXMAIL_TENKEY_6_FOCUS", "6");
        private JButton btn_7 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_7",
                        "gui.style.FAXMAIL_TENKEY_7_FOCUS", "7");
        private JButton btn_8 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_8",
                        "gui.style.FAXMAIL_TENKEY_8_FOCUS", "8");
        private JButton btn_9 =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_9",
                        "gui.style.FAXMAIL_TENKEY_9_FOCUS", "9");
        private JButton btn_asterisk =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_ASTERISK",
                        "gui.style.FAXMAIL_TENKEY_ASTERISK_FOCUS", "*");
        private JButton btn_sharp =
                makeButtonWithText("gui.style.FAXMAIL_TENKEY_SHARP",
                        "gui.style.FAXMAIL_TENKEY_SHARP_FOCUS", "#");

        /**
         * A 4-by-3 grid; the order used in initPanel gives the phone layout 1 2 3, 4 5 6, 7 8 9, *
         * 0 #.
         */
        private TransparentPanel mainPanel = new TransparentPanel(
        		new java.awt.GridLayout(4, 3));

        /**
         * Creates a new instance of
         * <tt>TenKeyPanel</tt>
         */
        public TenKeyPanel() {
            // Builds the grid first, then the keyboard bindings, which act on the number field and
            // speed-dial panel of the enclosing window.
            initPanel();
            setActionMap();
        }

        /**
         * All keypad buttons are non-focusable and share this panel's actionPerformed.
         */
        private void initPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(mainPanel);

            JButton[] buttons =
                    {
                            btn_1,        btn_2,        btn_3,
                            btn_4,        btn_5,        btn_6,
                            btn_7,        btn_8,        btn_9,
                            btn_asterisk, btn_0,        btn_sharp, };
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].setFocusable(false);
                buttons[i].addActionListener(this);
                mainPanel.add(buttons[i]);
            }

        }

        /**
         * Sizes the panel to its preferred size; initComponents uses the four-argument form with
         * an explicit size instead.
         */
        public void setBounds(int x, int y) {
            Dimension d = getPreferredSize();
            setBounds(x, y, d.width, d.height);
        }

        /**
         * Uses the content pane's default input map, which in Swing is the WHEN_FOCUSED map, so
         * these keys act only while that pane holds focus. Key presses map to four kinds of
         * action: add a character, delete one, or press a speed dial.
         */
        private void setActionMap() {
            javax.swing.ActionMap actionMap =
                    ((JPanel) getContentPane()).getActionMap();
            javax.swing.InputMap inputMap =
                    ((JPanel) getContentPane()).getInputMap();

            // VK_0 to VK_9 and VK_NUMPAD0 to VK_NUMPAD9 are each consecutive, so adding i covers
            // all ten keys of both rows.
            for (int i = 0; i < 10; i++) {
                //数字キーを登録する
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0 + i, 0),
                        "add");
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0 + i, 0),
                        "add");
            }
            // Star and sharp are also bound in their shifted forms, so they can be typed on
            // keyboard layouts that put them on shifted keys.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0), "add");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN, 0),
                    "add");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ASTERISK, 0), "add");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.SHIFT_MASK),
                    "add");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_COLON, KeyEvent.SHIFT_MASK),
                    "add");

            //Backspaceキーを登録する
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "del");
            // Both backspace and delete remove the last character, wherever the caret is.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "del");

            //F1-F6キーを登録する
            for (int i = 0; i < 6; i++) {
                // F1 to F6 map to speedDial0 to speedDial5; F3 becomes "speedDial2" and presses
                // the third speed-dial button.
                inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1 + i, 0),
                        "speedDial" + i);
            }

            //登録したキーをアクションを関連づける
            actionMap.put("add", new AbstractAction() {
                // Appends the event's action command to the end of the number, and the result
                // passes through the field's document filter.
                public void actionPerformed(ActionEvent ev) {
                    String str = faxNumField.getText();
                    if (str == null) {
                        str = "";
                    }
                    faxNumField.setText(str + ev.getActionCommand());
                }
            });

            // Removes the last character; an empty field is left as it is.
            actionMap.put("del", new AbstractAction() {
                public void actionPerformed(ActionEvent ev) {
                    String str = faxNumField.getText();
                    if (str != null && str.length() > 0) {
                        faxNumField.setText(str.substring(0, str.length() - 1));
                    }
                }
            });

            // speed dial button
            for (int i = 0; i < 6; i++) {
                // Each binding gets its own copy of the index, so every F key dials its own
                // button.
                final int idx = i;
                actionMap.put("speedDial" + i, new AbstractAction() {
                    public void actionPerformed(ActionEvent ev) {
                        speedDialKeyPanel.leftClicked(idx);
                    }
                });
            }

        }

        /**
         * Appends the pressed key's character to the end of the number, not at the caret.
         */
        public void actionPerformed(ActionEvent e) {
            String str = faxNumField.getText();
            if (str == null) {
                str = "";
            }

            // Tests each button in turn; only the twelve keypad buttons are registered with this
            // listener, so falling through every test means btn_9.
            String ch =
                    ((e.getSource().equals(btn_asterisk)) ? ("*")
                            : (e.getSource().equals(btn_sharp)) ? ("#")
                                    : (e.getSource().equals(btn_0)) ? ("0")
                                            : (e.getSource().equals(btn_1)) ? ("1")
                                                    : (e.getSource().equals(btn_2)) ? ("2")
                                                            : (e.getSource().equals(btn_3)) ? ("3")
                                                                    : (e.getSource()
                                                                            .equals(btn_4))
                                                                            ? ("4")
                                                                            : (e.getSource().equals(btn_5))
                                                                                    ? ("5")
                                                                                    : (e.getSource().equals(btn_6))
                                                                                            ? ("6")
                                                                                            : (e.getSource().equals(btn_7))
                                                                                                    ? ("7")
                                                                                                    : (e
                                                                                                            .getSource()
                                                                                                            .equals(btn_8))
                                                                                                            ? ("8")
                                                                                                            : ("9"));
            faxNumField.setText(str + ch);
        }

    } // TenKeyPanel -- end

    /**
     * <tt>SpeedDialKeyPanel</tt> shows speed dial keys.
     */
    private class SpeedDialKeyPanel extends TransparentPanel {
        /**
         * Six stored numbers, one per button. initButtons puts an empty string where no value is
         * configured, so leftClicked can test the length directly.
         */
        private String[] dialNum = new String[6];
        /**
         * Buttons at index 0 to 5 go with config keys ending in 1 to 6.
         */
        private JButton[] speedDial = new JButton[6];
        /**
         * A left click dials a stored number or opens the editor when none is set; a right click
         * always opens the editor.
         */
        private MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // check which button be clicked
                int i = 0;
                // A linear search finds the clicked button's index; the empty loop body is
                // intended.
                for (; i < speedDial.length
                        && !e.getSource().equals(speedDial[i]); i++);

                // if selected button is not found
                if (i >= speedDial.length) {
                    return;
                }

                if (SwingUtilities.isLeftMouseButton(e)) {
                    leftClicked(i);
                } else if (SwingUtilities.isRightMouseButton(e)) {
                    openInputField(i);
                }
            }
        };

        /**
         * Creates a new instance of
         * <tt>SpeedDialKeyPanel/tt>
         */
        public SpeedDialKeyPanel() {
            // One row with as many columns as buttons, so the six buttons share the panel width
            // evenly.
            super(new GridLayout(1, 0));
            initButtons();
        }

        /**
         * create speed Dial buttons.
         */
        private void initButtons() {
            // Button i reads "plugin.mailbox.SPEED_DIAL" + (i + 1) and
            // "plugin.mailbox.SPEED_DIAL_NAME" + (i + 1); for i = 0 these are SPEED_DIAL1 and
            // SPEED_DIAL_NAME1.
            for (int i = 0; i < speedDial.length; i++) {
                // initialize buttons
                speedDial[i] =
                        makeButton(
                                "gui.style.FAXMAIL_SPEED_DIAL_" + (i + 1),
                                "gui.style.FAXMAIL_SPEED_DIAL_" + (i + 1) + "_FOCUS",
                                "plugin.mailbox.SPEED_DIAL_KEY");
                speedDial[i].addMouseListener(mouseListener);
                speedDial[i].setFocusable(false);
                add(speedDial[i]);

                // get property value and set tooltip text
                String val;
                // The number is stored before the tooltip is set, because the tooltip falls back
                // to the number when no name is set.
                if ((val = configService
                        .getString("plugin.mailbox.SPEED_DIAL" + (i + 1))) != null) {
                    dialNum[i] = val;
                } else {
                    dialNum[i] = "";
                }

                // A missing name arrives as null and is handled by setSpeedDialToolTipText.
                val =
                        configService
                                .getString("plugin.mailbox.SPEED_DIAL_NAME" + (i + 1));
                setSpeedDialToolTipText(i, val);
            }
        }

        /**
         * do something when left mouse button clicked.
         * 
         * @param index
         *            index of button in mainPanel(start from 0).
         */
        private void leftClicked(int index) {
            // if speed dial buttons have value, then set the value to
            // faxNumFiled.
            // otherwise, show input field.
            if (dialNum[index].length() > 0) {
                // The stored number replaces the whole field through setText, so it also passes
                // the field's document filter.
                faxNumField.setText(dialNum[index]);
            } else {
                openInputField(index);
            }
        }

        /**
         * open input fields that store name and number.
         * 
         * @param button_no
         *            index of button in mainPanel(start from 0).
         */
        private void openInputField(int button_no) {
            // A new dialog is created for every request; it saves and disposes itself once it
            // loses focus.
            JDialog dialog = new SpeedDialInputField(button_no);
            dialog.setVisible(true);
            // Switching always-on-top on and off again brings the dialog in front once without
            // keeping it pinned above other windows.
            dialog.setAlwaysOnTop(true);
            dialog.setAlwaysOnTop(false);
        }

        /**
         * set tooltip text of buttons.
         * 
         * @param index
         *            index of button in mainPanel(start from 0).
         */
        private void setSpeedDialToolTipText(int index, String text) {
            // Indexes below zero and above the button count are ignored.
            if (index < 0 || index > speedDial.length) {
                return;
            }

            // The tooltip is the name when it is set, else the number, else the key label followed
            // by the button's one-based position; button index 2 with neither becomes the label
            // plus "3".
            if (text == null || text.length() == 0) {
                if (dialNum[index].length() == 0) {
                    text =
                            Resources.getString("plugin.mailbox.SPEED_DIAL_KEY")
                                    + (index + 1);
                } else {
                    text = dialNum[index];
                }
            }

            speedDial[index].setToolTipText(text);
        }

        /**
         * <tt>SpeedDialKeyPanel.SpeedDialInputField</tt> has two fields,
         * name and number.
         */
        private class SpeedDialInputField extends JDialog {

            /**
             * Editors for one button's name and number. Inside this dialog, faxNumField means this
             * field, which hides the main window's field of the same name; it has no document
             * filter and is checked only when focus leaves the dialog.
             */
            JTextField nameField =
                    new ImageTextField(Resources.getResources()
                            .getGuiStyleImageURL(
                                    "gui.style.FAXMAIL_TELNUM_BG_IMG"));
            JTextField faxNumField = new ImageTextField(Resources
                    .getResources().getGuiStyleImageURL(
                            "gui.style.FAXMAIL_TELNUM_BG_IMG"));

            /**
             * Creates a new instance of
             * <tt>SpeedDialInputField/tt>
             */
            public SpeedDialInputField(final int button_no) {
                // Components are built first; setUndecorated has to run before the dialog becomes
                // displayable, which happens at pack or show.
                init(button_no);
                // modeless, no title bar
                setUndecorated(true);

                // setLocationRelative
                Point parent = speedDial[button_no].getLocationOnScreen();
                // Places the dialog directly above its button: a button at screen (100, 400) and a
                // dialog 50 pixels tall give (100, 350).
                Dimension d = getPreferredSize();
                int x = parent.x;
                int y = parent.y - d.height;

                setLocation(x, y);
                pack();

                // Losing focus commits the edit: an empty or valid number is saved and the dialog
                // closes, while an invalid one triggers a warning, the previous number is
                // restored, and the dialog is raised again.
                addWindowFocusListener(new WindowAdapter() {
                    public void windowLostFocus(WindowEvent e) {
                        Pattern pattern =
                                Pattern.compile("^\\+?[\\d\\*#]+$");
                        // if specified number is invalid
                        String txt = faxNumField.getText();
                        if (txt == null) {
                            txt = "";
                        }
                        // Uses the same pattern as sendMail, so any stored number can also be
                        // sent; an empty value is allowed and clears the button.
                        if (txt.length() > 0 && !pattern.matcher(txt).matches()) {
                            String errMsg =
                                    Resources
                                            .getString("plugin.mailbox.ERROR_SPEEDDIAL");
                            PopupDialog p =
                                    MailboxActivator.getUIService()
                                            .getPopupDialog();
                            p.showMessagePopupDialog(errMsg, null, PopupDialog.WARNING_MESSAGE);
                            // Restores the last saved number so a second focus loss can save a
                            // valid value.
                            faxNumField.setText(dialNum[button_no]);
                            setAlwaysOnTop(true);
                            setAlwaysOnTop(false);
                        } else {
                            // Saving happens before dispose, while the text fields still hold the
                            // entered values.
                            saveData(button_no);
                            dispose();
                        }
                    }
                });
            }

            /**
             * Two rows in a GridBag grid: name label and field in row 0, number label and field in
             * row 1; the number label shows the key text plus the button's one-based position.
             */
            private void init(int no) {
                JPanel mainPanel = new JPanel();
                mainPanel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(Color.BLUE),
                        BorderFactory.createEmptyBorder(1, 5, 1, 5)));
                GridBagLayout layout = new GridBagLayout();
                mainPanel.setLayout(layout);

                // initialize objects
                JLabel nameLabel =
                        new JLabel(Resources
                                .getString("plugin.mailbox.SPEED_DIAL_KEY_NAME"));
                JLabel faxNumLabel =
                        new JLabel(Resources
                                .getString("plugin.mailbox.SPEED_DIAL_KEY")
                                + (no + 1));
                nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
                faxNumLabel
                        .setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));

                // setting layout
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                layout.setConstraints(nameLabel, gbc);

                gbc.gridx++;
                layout.setConstraints(nameField, gbc);

                gbc.gridx = 0;
                gbc.gridy++;
                layout.setConstraints(faxNumLabel, gbc);

                gbc.gridx++;
                layout.setConstraints(faxNumField, gbc);

                mainPanel.add(nameLabel);
                mainPanel.add(nameField);
                mainPanel.add(faxNumLabel);
                mainPanel.add(faxNumField);

                // setting actionListener and focusListener
                FocusListener focusListener = new FocusAdapter() {
                    // Selecting all on focus lets typed input replace the old value at once.
                    public void focusGained(FocusEvent ev) {
                        ((JTextField) ev.getSource()).selectAll();
                    }
                };
                // Enter in either field closes the dialog; this listener does not call saveData.
                ActionListener actionListener = new ActionListener() {
                    public void actionPerformed(ActionEvent ev) {
                        dispose();
                    }
                };
                faxNumField.addFocusListener(focusListener);
                nameField.addFocusListener(focusListener);
                faxNumField.addActionListener(actionListener);
                nameField.addActionListener(actionListener);

                // set property
                faxNumField.setForeground(Color.white);
                nameField.setForeground(Color.white);
                faxNumField.setCaretColor(Color.lightGray);
                nameField.setCaretColor(Color.lightGray);

                // Pre-filled from the in-memory number and from the configured name for this
                // button.
                faxNumField.setText(dialNum[no]);
                nameField.setText(configService
                        .getString("plugin.mailbox.SPEED_DIAL_NAME" + (no + 1)));

                setContentPane(mainPanel);
            }

            /**
             * save data to class field and property file.
             * 
             * @param no
             *            index of button in mainPanel(start from 0).
             */
            private void saveData(int no) {
                // store value
                String value = faxNumField.getText();
                // Writes the number to the config under the button's one-based key, then updates
                // the in-memory copy used for dialing.
                configService.setProperty("plugin.mailbox.SPEED_DIAL"
                        + (no + 1), value);
                dialNum[no] = value;

                // store name
                value = (dialNum[no].length() > 0) ? (nameField.getText()) : ("");
                // The name is stored only while a number exists; clearing the number also clears
                // the name, and the tooltip then falls back to the key label.
                configService.setProperty("plugin.mailbox.SPEED_DIAL_NAME"
                        + (no + 1), value);

                // set tooltip text
                setSpeedDialToolTipText(no, value);
            }

        }// SpeedDialInputField -- end

    }

    /**
     * A borderless, transparent button drawn from its image, showing a hand cursor and an optional
     * rollover image, that reports the image size as its own size and ignores clicks on
     * transparent pixels.
     */
    public static class ImageButton extends JButton {
        BufferedImage img = null;
        int width = 0, height = 0;

        public ImageButton(Image bgImage, Image pressedImage) {
            // The rollover icon is only set when a pressed image is supplied.
            super(new ImageIcon(bgImage));
            if (pressedImage != null) {
                setRolloverIcon(new ImageIcon(pressedImage));
            }
            setContentAreaFilled(false);
            setFocusPainted(false);
            setBorder(BorderFactory.createEmptyBorder());
            setOpaque(false);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            // The cast requires bgImage to be a BufferedImage; size reporting and the hit test
            // read pixels from it.
            img = (BufferedImage) bgImage;
        }

        /**
         * Returning the image size lets setBounds(x, y, getWidth(), getHeight()) in initComponents
         * size the button to its artwork.
         */
        public int getWidth() {
            return img.getWidth();
        }

        public int getHeight() {
            return img.getHeight();
        }

        //透過部分のクリックを無視するためのボタン
        public boolean contains(int x, int y) {
            // Without an image the normal rectangular hit test applies.
            if (img == null) {
                return super.contains(x, y);
            }
            if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
                return false;
            }
            // getRGB returns ARGB, so shifting by 24 and masking with 0xff yields alpha:
            // 0x80FF0000 gives 128 and counts as a hit, while a pixel with alpha 0 does not.
            return ((img.getRGB(x, y) >> 24) & 0xff) > 0;
        }
    }

    /*
     * ImageTextField
     */

    private class ImageTextField extends JTextField {

        /**
         * The main image plus optional left, right, top and bottom edge images; only the main
         * image is drawn unless bgRepeat is true.
         */
        private BufferedImage bgImg = null;
        private BufferedImage bgImg_l = null;
        private BufferedImage bgImg_r = null;
        private BufferedImage bgImg_t = null;
        private BufferedImage bgImg_b = null;
        private int width = 0;
        private int height = 0;
        /**
         * Starts false and nothing in this class sets it, so the constructor sizes the field to
         * the full image and paintComponent takes the single-image branch.
         */
        private boolean bgRepeat = false;

        /**
         * Only the main image is given, with a white fallback background.
         */
        public ImageTextField(URL bgImgUrl) {
            this(bgImgUrl, null, null, null, null, Color.WHITE);
        }

        /**
         * When the main image loads, the field takes the image's size, turns transparent, uses a
         * 20-point font and a 7-pixel left inset, then returns. With no URL, a failed load or an
         * exception (which is swallowed) the field falls back to an opaque plain background
         * colour.
         */
        public ImageTextField(URL bgImgUrl, URL bgImgUrl_l, URL bgImgUrl_r,
        		URL bgImgUrl_t, URL bgImgUrl_b, Color bgColor) {
            try {
                if (bgImgUrl != null) {
                    bgImg = SIPCommFrame.get_imgdata(bgImgUrl);
                    if (bgImgUrl_l != null) {
                        bgImg_l = SIPCommFrame.get_imgdata(bgImgUrl_l);
                    }
                    if (bgImgUrl_r != null) {
                        bgImg_r = SIPCommFrame.get_imgdata(bgImgUrl_r);
                    }
                    if (bgImgUrl_t != null) {
                        bgImg_t = SIPCommFrame.get_imgdata(bgImgUrl_t);
                    }
                    if (bgImgUrl_b != null) {
                        bgImg_b = SIPCommFrame.get_imgdata(bgImgUrl_b);
                    }
                    if (bgImg != null) {
                        if (bgRepeat) {
                            setPreferredSize(new Dimension(
                                    0, bgImg.getHeight(this)));
                        } else {
                            setPreferredSize(new Dimension(
                                    bgImg.getWidth(this), bgImg.getHeight(this)));
                        }
                        setOpaque(false);
                        setFont(new Font("Sans-Serif", Font.PLAIN, 20));
                        setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createEmptyBorder(),
                                BorderFactory.createEmptyBorder(0, 7, 0, 0)));
                        return;
                    }
                }
            } catch (Exception e) {
            }

            // set background color
            if (bgColor == null) {
                bgColor = Color.WHITE;
            }
            // The fallback colour is white when none is given.
            setBackground(bgColor);
            setOpaque(true);
        }

        /**
         * Records the preferred size so getWidth and getHeight can report it.
         */
        public void setPreferredSize(Dimension d) {
            super.setPreferredSize(d);
            width = (int) d.getWidth();
            height = (int) d.getHeight();
        }

        /**
         * Returns the preferred size instead of the real bounds, so fixed-position callers can
         * size the field before any layout.
         */
        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Paints the background image first; super.paintComponent then draws the text over it, and
         * because the field is not opaque it does not fill over the image.
         */
        public void paintComponent(Graphics g) {
            if (bgImg != null) {
                if (bgRepeat) {
                    Dimension d = getSize();

                    if (width == 0) {
                        width = (int) d.getWidth();
                    }
                    int h, w;
                    int x = 0;
                    int y = 0;
                    int endWidth;

                    // left side
                    if (bgImg_l != null) {
                        h = bgImg_l.getHeight(this);
                        do {

                            g.drawImage(bgImg_l, x, y, this);
                            y += h;
                        } while (y < height);
                        x += bgImg_l.getWidth(this);
                    }

                    // back ground
                    w = bgImg.getWidth(this);
                    h = bgImg.getHeight(this);
                    endWidth = width;
                    if (bgImg_r != null) {
                        endWidth -= bgImg_r.getWidth(this);
                    }
                    do {
                        y = 0;
                        do {

                            g.drawImage(bgImg, x, y, this);
                            y += h;
                        } while (y < height);
                        x += w;
                    } while (x < endWidth);

                    // right side
                    if (bgImg_r != null) {
                        x = endWidth;
                        y = 0;
                        h = bgImg_r.getHeight(this);
                        do {

                            g.drawImage(bgImg_r, x, y, this);
                            y += h;
                        } while (y < height);

                    }

                    // top
                    if (bgImg_t != null) {
                        w = bgImg_t.getWidth(this);
                        x = 0;
                        do {

                            g.drawImage(bgImg_t, x, 0, this);
                            x += w;
                        } while (w < width);
                    }

                    // bottom
                    if (bgImg_b != null) {
                        y = height - bgImg_b.getHeight(this);
                        w = bgImg_b.getWidth(this);
                        x = 0;
                        do {

                            g.drawImage(bgImg_b, x, y, this);
                            x += w;
                        } while (x < width);
                    }
                } else {
                    g.drawImage(bgImg, 0, 0, this);
                }
            }
            // Text, caret and selection are drawn after the image so they stay visible on top of
            // it.
            super.paintComponent(g);
        }
    } // ImageTextField -- end

    /*
     * ImageTextArea
     */

    private class ImageTextArea extends JTextArea {

        /**
         * Same image fields and preferred-size handling as ImageTextField, but for multi-line
         * areas and without the 20-point font.
         */
        private BufferedImage bgImg = null;
        private BufferedImage bgImg_l = null;
        private BufferedImage bgImg_r = null;
        private BufferedImage bgImg_t = null;
        private BufferedImage bgImg_b = null;
        private int width = 0;
        private int height = 0;
        private boolean bgRepeat = false;

        /**
         * Only the main image is given; with a null colour the fallback background becomes white.
         */
        public ImageTextArea(int rows, int columns, URL bgImgUrl) {
            this(rows, columns, bgImgUrl, null, null, null, null, null);
        }

        public ImageTextArea(int rows, int columns, URL bgImgUrl, URL bgImgUrl_l, URL bgImgUrl_r,
                URL bgImgUrl_t, URL bgImgUrl_b, Color bgColor) {
            super(rows, columns);
            try {
                if (bgImgUrl != null) {
                    bgImg = SIPCommFrame.get_imgdata(bgImgUrl);
                    if (bgImgUrl_l != null) {
                        bgImg_l = SIPCommFrame.get_imgdata(bgImgUrl_l);
                    }
                    if (bgImgUrl_r != null) {
                        bgImg_r = SIPCommFrame.get_imgdata(bgImgUrl_r);
                    }
                    if (bgImgUrl_t != null) {
                        bgImg_t = SIPCommFrame.get_imgdata(bgImgUrl_t);
                    }
                    if (bgImgUrl_b != null) {
                        bgImg_b = SIPCommFrame.get_imgdata(bgImgUrl_b);
                    }
                    if (bgImg != null) {
                        if (bgRepeat) {
                            setPreferredSize(new Dimension(
                                    0, bgImg.getHeight(this)));
                        } else {
                            setPreferredSize(new Dimension(
                                    bgImg.getWidth(this), bgImg.getHeight(this)));
                        }
                        setOpaque(false);
                        setBorder(BorderFactory.createCompoundBorder(
                                BorderFactory.createEmptyBorder(),
                                BorderFactory.createEmptyBorder(0, 7, 0, 0)));
                        return;
                    }
                }
            } catch (Exception e) {
            }

            // set background color
            if (bgColor == null) {
                bgColor = Color.WHITE;
            }
            setBackground(bgColor);
            setOpaque(true);
        }

        /**
         * The cached size feeds getWidth and getHeight, which report the preferred size rather
         * than the real bounds.
         */
        public void setPreferredSize(Dimension d) {
            super.setPreferredSize(d);
            width = (int) d.getWidth();
            height = (int) d.getHeight();
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Styles text by content: either placeholder is drawn in light grey bold 10-point type,
         * and any other text in white plain 12-point type. Every setText call in Mailbox goes
         * through this, so placeholders keep their style without extra code.
         */
        public void setText(String text) {
            super.setText(text);
            if (DEFAULT_MESSAGE.equals(text)
                    || DEFAULT_MESSAGE_COVERLETTER.equals(text)) {
                setForeground(new Color(0xcccccc));
                setFont(new Font("Sans-Serif", Font.BOLD, 10));
            } else {
                setForeground(Color.white);
                setFont(new Font("Sans-Serif", Font.PLAIN, 12));
            }
        }

        /**
         * The image is painted under the text; only the single-image branch runs, since bgRepeat
         * stays false.
         */
        public void paintComponent(Graphics g) {
            if (bgImg != null) {
                if (bgRepeat) {
                    Dimension d = getSize();

                    if (width == 0) {
                        width = (int) d.getWidth();
                    }
                    int h, w;
                    int x = 0, y = 0;
                    int endWidth;

                    // left side
                    if (bgImg_l != null) {
                        h = bgImg_l.getHeight(this);
                        do {

                            g.drawImage(bgImg_l, x, y, this);
                            y += h;
                        } while (y < height);
                        x += bgImg_l.getWidth(this);
                    }

                    // back ground
                    w = bgImg.getWidth(this);
                    h = bgImg.getHeight(this);
                    endWidth = width;
                    if (bgImg_r != null) {
                        endWidth -= bgImg_r.getWidth(this);
                    }
                    do {
                        y = 0;
                        do {

                            g.drawImage(bgImg, x, y, this);
                            y += h;
                        } while (y < height);
                        x += w;
                    } while (x < endWidth);

                    // right side
                    if (bgImg_r != null) {
                        x = endWidth;
                        y = 0;
                        h = bgImg_r.getHeight(this);
                        do {

                            g.drawImage(bgImg_r, x, y, this);
                            y += h;
                        } while (y < height);

                    }

                    // top
                    if (bgImg_t != null) {
                        w = bgImg_t.getWidth(this);
                        x = 0;
                        do {

                            g.drawImage(bgImg_t, x, 0, this);
                            x += w;
                        } while (w < width);
                    }

                    // bottom
                    if (bgImg_b != null) {
                        y = height - bgImg_b.getHeight(this);
                        w = bgImg_b.getWidth(this);
                        x = 0;
                        do {

                            g.drawImage(bgImg_b, x, y, this);
                            x += w;
                        } while (x < width);
                    }
                } else {
                    g.drawImage(bgImg, 0, 0, this);
                }
            }
            super.paintComponent(g);
        }
    } // ImageTextArea -- end

    /*
     * CoverLetter Dialog
     */

    static private final int NONE = 0;
    /**
     * Cover-letter kinds: NONE sends no cover letter, TEMPLATE adds the template number to the
     * subject, ATTACH sends a file as a second attachment.
     */
    static private final int TEMPLATE = 1;
    static private final int ATTACH = 2;
    /**
     * Read by sendMail to decide on the subject suffix and the extra attachment; written only by
     * setCoverLetter.
     */
    private int coverLetterType = 0;
    /**
     * Template number for the subject, taken from the dialog when TEMPLATE is selected.
     */
    private String coverLetterTemplateNo;
    /**
     * File path read in sendMail for ATTACH and shown in the cover-letter area.
     */
    private String coverLetterAttachedFilePath;
    /**
     * Built with this window as its owner during field initialization; hidden by setVisible(false)
     * and cleared by setCoverLetter(NONE).
     */
    private CoverLetterDialog coverLetterDialog =
            new CoverLetterDialog(this);

    /**
     * Stores the kind first, then copies the matching selection from coverLetterDialog and shows
     * it in the cover-letter area; a value other than the three known kinds is stored without any
     * other change.
     */
    public void setCoverLetter(int type) {
        coverLetterType = type;

        switch (type) {
        case NONE:
            coverLetterTemplateNo = null;
            coverLetterAttachedFilePath = null;
            coverLetterDialog.clear();
            // NONE also clears the dialog's selection and shows the none label.
            coverLetterField.setText(Resources
                    .getString("plugin.mailbox.COVERLETTER_TYPE_NONE"));
            break;
        case TEMPLATE:
            // The template number is kept for sendMail's subject, and the template name is what
            // the user sees.
            coverLetterTemplateNo = coverLetterDialog.getTemplateNo();

            String name = coverLetterDialog.getTemplateName();
            coverLetterField.setText(name);
            break;
        case ATTACH:
            // The chosen file path is kept for sendMail and shown as the area text in the white
            // non-placeholder style.
            coverLetterAttachedFilePath = coverLetterDialog.getAttachedFile();

            coverLetterField.setText(coverLetterAttachedFilePath);
            break;
        }
    } // CoverLetter Dialog -- end

}
