/*
 * Builds one chat row for an Indoona message. Each row has a time label, with a delivery-status
 * icon for outgoing messages. Text messages then get a wrapped text area; all other types get a
 * preview image, action buttons and a details line. Whether MessagingPlusCache already holds the
 * file sets the starting buttons: open and save if it does, download if not. Download swaps in a
 * progress bar and cancel button, and hands the file ID to a FileUploader that reports back
 * through the Observer callbacks. onFileDownloaded then caches the file and rebuilds the buttons,
 * and every click is dispatched by action-command string in actionPerformed.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.customcontrols.MessageDialog;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatConversationComponent;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatConversationPanel;
import net.java.dalvinix.communicator.impl.gui.jalletec.BackgroundButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.BackgroundPanel;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.OSUtils;
import net.java.dalvinix.communicator.util.swing.GenericFileDialog;
import net.java.dalvinix.communicator.util.swing.SipCommFileChooser;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.FileUploader;
import jalletec.MessagingPlusCache;

/**
 * Componente per la gestione dei messaggi Indoona.
 */
@SuppressWarnings("serial")
public class IndoonaMessageComponent
        extends ChatConversationComponent
        implements ActionListener, FileUploader.Observer
{
    /**
     * Which side sent the message. OUTGOING adds the status icon and the white background;
     * INCOMING uses the light blue one and turns on the open-file warning for received files.
     */
    public enum MessageDirection
    {

        OUTGOING, INCOMING

    };
    /**
     * Last folder used by the save dialog. It is shared by every instance and read once from the
     * account property when the class loads. saveFile updates both this field and the stored
     * property.
     */
    static String lastDir = JalletecUtils.getAccountProperty("messagingplus_lastdir");
    /**
     * Set only while a download is running. onFileDownloaded clears it, and the cancel command
     * calls it only when it is non-null.
     */
    FileUploader fileUploader;
    private Color inBkg = new Color(0xeaf0fa);
    private Color outBkg = new Color(Color.white.getRGB());
    private final Logger logger = Logger.getLogger(IndoonaMessageComponent.class);
    private JalletecButton cancelButton;
    private BackgroundButton downloadButton;
    private BackgroundButton playFileButton;
    private BackgroundButton saveButton;
    protected final JProgressBar progressBar = new JProgressBar();
    protected JLabel dateLabel = new JLabel();
    protected JalletecButton statusIcon = new JalletecButton();
    private IndoonaMessage indoonaMessage;
    private MessageDirection direction;
    /**
     * Together with the geopositioning and postcard flags, this decides which buttons
     * setActionPanel shows.
     */
    private boolean bFileDownloaded = false;
    private boolean bIsGeoPositioning = false;
    private boolean bIsPostcard = false;
    private boolean bIsTextMessage = false;
    /**
     * Local cached copy of the attachment; it stays null until a cache lookup finds it.
     */
    private File file;
    private String sender;
    TransparentPanel actionPanel = new TransparentPanel();
    JLabel previewLabel = new JLabel();
    ChatConversationPanel convPanel;
    PublishButton publishButton;

    public IndoonaMessageComponent(ChatConversationPanel chatPanel,
            MessageDirection msgDirection, IndoonaMessage message, String sender)
    {
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.LINE_AXIS));
        convPanel = chatPanel;
        indoonaMessage = message;

        // The current chat transport's descriptor is cast to Contact, so any other descriptor type
        // throws ClassCastException while the row is being built.
        publishButton = new PublishButton(indoonaMessage.getChatMessage().getMessageUID(), (Contact) chatPanel.getChatContainer().getChatSession().getCurrentChatTransport().getDescriptor());
        this.direction = msgDirection;
        this.sender = sender;

        // A cache hit by file ID means the file was fetched earlier, so the row starts with open
        // and save instead of download.
        file = MessagingPlusCache.getCache(indoonaMessage.getFileID());
        bFileDownloaded = (file != null);

        bIsGeoPositioning = message.getMsgType() == IndoonaMessage.IndoonaType.MSGTYPE_GEOPOSITIONING;
        bIsPostcard = message.getMsgType() == IndoonaMessage.IndoonaType.MSGTYPE_PCARD;
        bIsTextMessage = message.getMsgType() == IndoonaMessage.IndoonaType.MSGTYPE_TEXTMESSAGE;

        // backgroundColor is inherited from ChatConversationComponent.
        if (msgDirection == MessageDirection.OUTGOING)
            backgroundColor = outBkg;
        else
            backgroundColor = inBkg;


        // Added first, so with the line-axis layout the time column sits at the left edge of the
        // row.
        initDateLabel();

        // The trailing glue pushes the preview and actions to the left. A text message gets only
        // its text area.
        if (!bIsTextMessage)
        {
            initPreview();
            initActionPanel();
            add(Box.createHorizontalGlue());
        }
        else
        {
            initTextMessage();
        }

        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 3, 0));

    }

    private void initDateLabel()
    {
        dateLabel.setText(GuiUtils.formatChatTimeOnly(indoonaMessage.getMsgDate().getTime()));
        dateLabel.setVerticalAlignment(JLabel.CENTER);
        dateLabel.setHorizontalAlignment(JLabel.RIGHT);
        dateLabel.setFont(Constants.FONT.deriveFont(Font.BOLD, 9));
        dateLabel.setForeground(new Color(0x999999));
        dateLabel.setIconTextGap(0);
        TransparentPanel p = new TransparentPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        // The fixed 44x16 size keeps the time column the same width in every row, so the content
        // after it lines up.
        p.setPreferredSize(new Dimension(44, 16));
        p.setMinimumSize(new Dimension(44, 16));
        p.setMaximumSize(new Dimension(44, 16));
        p.add(Box.createHorizontalGlue());
        // Only outgoing messages show a status icon, drawn from the chat message's current status.
        if (direction == MessageDirection.OUTGOING)
        {
            p.add(statusIcon);
            if (!OSUtils.IS_MAC)
                p.add(Box.createRigidArea(new Dimension(3, 3)));
            setStatusIcon(indoonaMessage.getChatMessage().getStatus());
        }
        p.add(dateLabel);
        add(p);
        add(Box.createHorizontalStrut(5));
    }

    private void initPreview()
    {
        BackgroundPanel bkg = new BackgroundPanel(new BorderLayout());
        // Without a background preview, the panel holds only the icon.
        if (indoonaMessage.hasBackgroundPreview())
            bkg.setBackgroundImage(resources.getImage("jalletec.chat.previewBackground").getImage());

        previewLabel.setIcon(indoonaMessage.getPreviewIcon());
        previewLabel.setHorizontalAlignment(JLabel.CENTER);
        previewLabel.setVerticalAlignment(JLabel.CENTER);

        bkg.add(previewLabel, BorderLayout.CENTER);
        TransparentPanel p = new TransparentPanel();
        p.add(bkg);
        add(p);
        add(Box.createHorizontalStrut(5));
    }

    private void initActionPanel()
    {
        cancelButton = createActionButton("cancel");
        downloadButton = createActionButton("plugin.updatechecker.BUTTON_DOWNLOAD", "download");
        playFileButton = createActionButton("service.gui.OPEN", "play");
        saveButton = createActionButton("service.gui.photograbber.SAVE", "save");

        // Built before the details text. Passing false means the idle layout with no progress bar.
        setActionPanel(false);
        String type = indoonaMessage.getTypeString();
        // The details label renders as HTML, so the file name is escaped. For example, a&b.mp3
        // becomes a&amp;b.mp3, and the size is appended after it.
        String txt = resources.getI18NString("jalletec.chat." + type) + ": " + escapeHtml(indoonaMessage.getFileName());
        txt += ", " + resources.getI18NString("service.gui.FONT_SIZE") + ": "
                + GuiUtils.formatFileSize(indoonaMessage.getSize());
        // Duration is added only when the type string equals the audio or video constant.
        if (type.equals(SendFileDialog.AUDIO) || type.equals(SendFileDialog.VIDEO))
        {
            txt += ", " + resources.getI18NString("service.gui.DURATION") + ": "
                    + GuiUtils.formatTime(indoonaMessage.getDuration());
        }
        // Geopositioning and postcard messages replace the whole text. For postcards the message
        // depends on direction.
        if (bIsGeoPositioning)
        {
            txt = resources.getI18NString("jalletec.indoonaapps.loc");
        }
        if (bIsPostcard)
        {
            if (direction == MessageDirection.INCOMING)
                txt = resources.getI18NString("jalletec.chat.postcardreceived");
            else
                txt = resources.getI18NString("jalletec.chat.postcardsent");
        }

        JLabel details = new JLabel("<html>" + txt + "</html>");
        details.setFont(Constants.FONT.deriveFont(Font.ITALIC, 9));

        // The top border drops the buttons 25 pixels below the top of the row, and the details
        // label sits at the bottom.
        actionPanel.setBorder(BorderFactory.createEmptyBorder(25, 0, 0, 0));
        details.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        TransparentPanel p = new TransparentPanel(new BorderLayout());
        p.add(actionPanel, BorderLayout.NORTH);
        p.add(details, BorderLayout.SOUTH);

        add(p, constraints);
    }

    /**
     * String.valueOf turns null into the text "null" instead of throwing. & is replaced first so
     * the entities made by later replacements are not escaped again. For example, <a&b> becomes
     * &lt;a&amp;b&gt;.
     */
    private static String escapeHtml(String s)
    {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Places an empty label in grid column 10 with weightx 1, so it takes any spare width. A
     * gridheight of 0 equals GridBagConstraints.REMAINDER.
     */
    private void initRightFiller()
    {
        constraints.gridx = 10;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(5, 5, 0, 5);
        add(new JLabel(), constraints);
    }

    /**
     * Each call first resets the icon to a disabled, non-clickable state, so it can be called
     * again as the status changes. Status 200 shows the delivered icon, 202 the waiting icon, and
     * any other value the error icon.
     */
    public void setStatusIcon(int status)
    {
        statusIcon.removeActionListener(this);
        statusIcon.setCursor(Cursor.getDefaultCursor());
        statusIcon.setToolTipText(null);
        statusIcon.setEnabled(false);
        statusIcon.setHorizontalAlignment(JLabel.RIGHT);
        Image ico;
        if (status == 200)
        {
            ico = ImageLoader.getImage(ImageLoader.CHAT_DELIVER_OK);
        }
        else if (status == 202)
        {
            ico = ImageLoader.getImage(ImageLoader.CHAT_DELIVER_WAITING);
        }
        else
        {
            ico = ImageLoader.getImage(ImageLoader.CHAT_DELIVER_ERROR);
            // The listener was removed at the top of the method. Without that, repeated error
            // updates would register it more than once, and one click would resend several times.
            statusIcon.addActionListener(this);
            statusIcon.setActionCommand("resend");
            statusIcon.setCursor(new Cursor(Cursor.HAND_CURSOR));
            // The tooltip puts the numeric status into the localized error text, then adds the
            // resend hint.
            statusIcon.setToolTipText(resources.getI18NString("jalletec.chat.errormessage", new String[]
                    {
                        String.valueOf(status)
                    }) + " " + resources.getI18NString("jalletec.chat.RESENDMESSAGE"));
            statusIcon.setEnabled(true);
        }
        statusIcon.setImage(ico, ico);
    }

    private void initTextMessage()
    {
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0D;
        constraints.weighty = 1.0D;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(3, 5, 0, 5);
        BackgroundPanel p = new BackgroundPanel(new BorderLayout());
        // The transparent text area lets the panel background show through, and lines wrap at word
        // boundaries to fit the row width.
        JTextArea msgArea = new JTextArea(indoonaMessage.getTextMessage());
        msgArea.setOpaque(false);
        msgArea.setLineWrap(true);
        msgArea.setWrapStyleWord(true);
        p.add(msgArea, BorderLayout.CENTER);
        add(p, constraints);
    }

    /**
     * Rebuilds the buttons from scratch each time. If the content is not available yet, it shows
     * either the progress bar with cancel (onDownload true) or the download button. If the content
     * is available, it shows open, plus save only when a file was actually downloaded.
     */
    private void setActionPanel(boolean onDownload)
    {
        actionPanel.removeAll();
        if (!(bFileDownloaded || bIsGeoPositioning || bIsPostcard))
        {
            if (onDownload)
            {
                progressBar.setPreferredSize(new Dimension(150, 14));
                progressBar.setMaximumSize(new Dimension(150, 14));
                actionPanel.add(progressBar);
                actionPanel.add(Box.createHorizontalStrut(5));
                actionPanel.add(cancelButton);
                // Re-enabled here because the cancel command disables it until its timer rebuilds
                // the panel.
                cancelButton.setEnabled(true);
            }
            else
            {
                actionPanel.add(downloadButton);
            }

        }
        else
        {
            actionPanel.add(playFileButton);
            actionPanel.add(Box.createHorizontalStrut(5));
            if (bFileDownloaded)
                actionPanel.add(saveButton);
        }

        // Publish appears only for content that can be opened, that the chat message does not mark
        // as published, and that the message reports as publishable.
        if ((bFileDownloaded || bIsGeoPositioning || bIsPostcard) && !indoonaMessage.getChatMessage().isPublished() && indoonaMessage.isPublishable())
        {
            actionPanel.add(Box.createHorizontalGlue());
            actionPanel.add(publishButton);
            actionPanel.add(Box.createHorizontalStrut(7));
        }


        // Children changed after layout, so the panel must be revalidated and repainted to show
        // them.
        actionPanel.validate();
        actionPanel.repaint();
    }

    private BackgroundButton createActionButton(String key, String type)
    {
        // Text button on the shared button background image. Its action command routes the click
        // through actionPerformed.
        BackgroundButton b = new BackgroundButton(resources.getImage("jalletec.tab.FILTRO_BTN_CHIARO").getImage());
        b.setText(resources.getI18NString(key));
        b.setActionCommand(type);
        b.addActionListener(this);
        b.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                // The hand cursor is set on the whole row, not just the button, while the pointer
                // is over the button.
                IndoonaMessageComponent.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                IndoonaMessageComponent.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        return b;
    }

    /**
     * Icon-only button whose image key is built from the type, e.g. "cancel" gives
     * "jalletec.chat.action.cancel".
     */
    private JalletecButton createActionButton(String type)
    {
        // Same listener and hover-cursor wiring as the text-button variant.
        JalletecButton b = new JalletecButton(resources.getImage("jalletec.chat.action." + type));
        b.setActionCommand(type);
        b.addActionListener(this);
        b.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                IndoonaMessageComponent.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                IndoonaMessageComponent.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        return b;
    }

    public MessageDirection getDirection()
    {
        return direction;
    }

    public String getSender()
    {
        return sender;
    }

    public String getSenderName()
    {
        return indoonaMessage.getContactName();
    }

    public String getMsgDateSent()
    {
        return indoonaMessage.getMsgDateString();
    }

    @Override
    public Date getDate()
    {
        return indoonaMessage.getMsgDate();
    }

    @Override
    protected void showErrorMessage(String errorMessage)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns null when the cache has no preview for the ID, or when its path cannot become a URL;
     * that error is logged.
     */
    private ImageIcon downloadPreview(String previewID)
    {
        File f = MessagingPlusCache.getPreview(previewID);
        if (f == null)
            return null;

        try
        {
            return new ImageIcon(f.toURI().toURL());
        }
        catch (MalformedURLException ex)
        {
            logger.error(ex);
            return null;
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();

        if (cmd.equals("play"))
        {
            if (bFileDownloaded)
            {
                // Only incoming plain files trigger the confirmation. Other types, and the user's
                // own sent files, open directly.
                if (direction == MessageDirection.INCOMING
                        && indoonaMessage.getMsgType() == IndoonaMessage.IndoonaType.MSGTYPE_FILE)
                {

                    String openFile = JalletecUtils.getAccountProperty("openFile");
                    if (openFile == null || !openFile.equalsIgnoreCase("y"))
                    {
                        MessageDialog dialog = new MessageDialog(null,
                                resources.getI18NString("service.gui.WARNING"),
                                resources.getI18NString("jalletec.messagingplus.openfile"),
                                true);
                        // A result of 2 stores "y" so later incoming files open without asking. A
                        // result of 1 cancels this open, and any other result opens the file once.
                        int ret = dialog.showDialog();
                        if (ret == 2)
                            JalletecUtils.saveAccountProperty("openFile", "y");
                        else if (ret == 1)
                            return;
                    }
                }

                JalletecUtils.openFile(file);
            }
            else if (bIsGeoPositioning)
                JalletecUtils.launchWebPage(indoonaMessage.getGoogleMapsLink());
            else if (bIsPostcard)
            {
                new PostCardViewDialog(convPanel.getChatContainer().getChatSession(),
                        indoonaMessage, previewLabel);
            }

        }
        else if (cmd.equals("cancel"))
        {
            // Cancel is disabled right away so a second click cannot stop the upload again. The
            // timer is single-shot and runs on the Swing event thread, so the panel is rebuilt
            // about 5 seconds later.
            if (fileUploader != null)
                fileUploader.stopUpload();
            cancelButton.setEnabled(false);
            javax.swing.Timer cancelTimer = new javax.swing.Timer(5000, new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // disabilito il cancel. per evitare possibili conflitti
                    // attendo completamento thread e quindi faccio la SetActionPanel
                    setActionPanel(false);
                }
            });
            cancelTimer.setRepeats(false);
            cancelTimer.start();
        }
        else if (cmd.equals("download"))
        {
            downloadFile();
        }
        else if (cmd.equals("save"))
        {
            saveFile();
        }
        else if (cmd.equals("resend"))
        {
            // Resend goes through the conversation panel, keyed by this message's UID.
            convPanel.resendMessage(getMessageUID());
        }
    }

    private void saveFile()
    {
        SipCommFileChooser fc = GenericFileDialog.create(
                null,
                resources.getI18NString("service.gui.SAVE") + " " + indoonaMessage.getTypeString(),
                FileDialog.SAVE, lastDir);
        // The dialog starts in the last folder, pre-filled with the cached file's name. save is
        // only offered after a download, so file is set by then.
        fc.setStartPath(new File(lastDir, file.getName()).getAbsolutePath());
        File f = fc.getFileFromDialog();
        if (f != null)
        {
            try
            {
                // This keeps everything up to where the file name starts. For example,
                // /home/u/docs/a.jpg becomes /home/u/docs/, with the trailing separator.
                lastDir = f.getAbsolutePath();
                lastDir = lastDir.substring(0, lastDir.lastIndexOf(f.getName()));
                JalletecUtils.saveAccountProperty("messagingplus_lastdir", lastDir);
                JalletecUtils.copyFile(file, f);
            }
            catch (IOException ex)
            {
                // If the copy fails, the user sees a generic delivery error and the exception is
                // logged. lastDir has already been updated and saved by then.
                new ErrorDialog(null, resources.getI18NString("service.gui.WARNING"),
                        resources.getI18NString("service.gui.MSG_DELIVERY_UNKNOWN_ERROR")).showDialog();
                logger.error(ex);
            }
        }
    }

    private void downloadFile()
    {

        // Switches to the progress-bar layout before starting, so cancel is available from the
        // first moment.
        setActionPanel(true);
        progressBar.setMinimum(0);
        // The bar runs from 0 to the message size. The size is cast to int, so values above
        // Integer.MAX_VALUE do not map one to one.
        progressBar.setMaximum((int) indoonaMessage.getSize());
        cancelButton.setEnabled(true);
        // The uploader receives the progress bar and this component as its observer. The result
        // comes back through onFileDownloaded or onError.
        fileUploader = new FileUploader(progressBar, this);
        fileUploader.asyncGet(indoonaMessage.getFileID());

    }

    public void onError(String err)
    {
        logger.error(err);
        // Logs the uploader's message and shows the user a generic localized error instead.
        new ErrorDialog(null, resources.getI18NString("service.gui.WARNING"),
                resources.getI18NString("jalletec.chat.messagingplus.error")).showDialog();
    }

    public void onFileUploaded(String fileID)
    {
        logger.error("perche sono qui?? " + fileID);
    }

    public void onFileDownloaded(File f)
    {
        // The uploader is released and cleared before anything else, so a later cancel no longer
        // reaches it. A null file leaves everything else unchanged.
        fileUploader.Release();
        fileUploader = null;
        if (f == null)
            return;

        MessagingPlusCache.chacheDownloadedFile(f, indoonaMessage.getFileID(), sender);
        // Reads the cache again instead of using f, so file points at the cached copy and the flag
        // reflects whether caching worked.
        file = MessagingPlusCache.getCache(indoonaMessage.getFileID());
        bFileDownloaded = (file != null);
        setActionPanel(false);
    }

    /**
     * Publish and resend both rely on this UID.
     */
    public String getMessageUID()
    {
        return indoonaMessage.getChatMessage().getMessageUID();
    }
}
