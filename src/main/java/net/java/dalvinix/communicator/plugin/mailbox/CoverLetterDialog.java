/*
 * Lets the user choose how a cover letter is sent (none, a template held on the PBX, or an
 * attached file) and reports that choice to the owning Mailbox when the setting button is pressed.
 * A mode combo switches a CardLayout to the matching sub-panel. Each time the dialog is shown it
 * looks up the preferred account's PbxInfo, and a SwingWorker then downloads the template list
 * over HTTP. When that finishes, a second worker fetches a preview image per template and drops
 * any template whose image cannot be read. The shared templateFileList and pbxInfo carry state
 * between these workers and the event thread, while the attached panel takes the path of a dropped
 * TIFF or PDF file.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.HttpConnUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PbxInfo;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Acts as the listener for both the mode combo and the setting button; actionPerformed tells them
 * apart by event source.
 */
public class CoverLetterDialog extends JDialog implements ActionListener {
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger(CoverLetterDialog.class);

    /** カバーレター無しの送信 */
    public static final int COVERLETTER_TYPE_NONE = 0;
    /** カバーレターテンプレで送信 */
    public static final int COVERLETTER_TYPE_TEMPLATE = 1;
    /** カバーレターをファイルで添付 */
    public static final int COVERLETTER_TYPE_ATTACHED = 2;

    /**
     * Each key is both a ComboItem key in the mode combo and a CardLayout card name, so show(key)
     * flips to the matching sub-panel.
     */
    public static final String TYPEKEY_NONE = "none";
    public static final String TYPEKEY_TEMPLATE = "template";
    public static final String TYPEKEY_ATTACHED = "attached";

    private final Mailbox parent;

    private final JButton setBtn = new JButton(Resources.getString("plugin.mailbox.SETTING"));
    private JComboBox coverLetterSelect;
    private final JPanel coverLetterConfigPane = new JPanel();
    private final CardLayout configPaneLayout = new CardLayout();
    private final ConfigPanel_Template templateConfig = new ConfigPanel_Template();
    private final ConfigPanel_Attached attachedConfig = new ConfigPanel_Attached();
    /**
     * Written by the background workers and read on the event thread; the copy-on-write list lets
     * iteration and removal overlap without ConcurrentModificationException.
     */
    private final List<ComboItem> templateFileList = new CopyOnWriteArrayList<>();

    /**
     * Pairs a key (a mode key or a template number) with display text and an optional preview
     * image; toString returns the display text, so combos and lists show it.
     */
    private class ComboItem {
        private final String mKey;
        private final String mValue;
        private BufferedImage mImage;

        public ComboItem(String key, String value) {
            this(key, value, null);
        }
        public ComboItem(String key, String value, BufferedImage img) {
            mKey = key;
            mValue = value;
            mImage = img;
        }
        public String getKey() {
            return mKey;
        }
        public String getValue() {
            return mValue;
        }
        /**
         * When no preview has been set, reads the stub image from resources on every call without
         * storing it, and returns null if that read fails.
         */
        public BufferedImage getImage() {
            if (mImage == null) {
                File file = new File(MailboxActivator.getResources().getImagePath("plugin.mailbox.IMAGE_STUB"));
                try {
                    return ImageIO.read(file);
                } catch (IOException e) {}
            }
            return mImage;
        }
        public void setImage(BufferedImage img) {
            mImage = img;
        }
        @Override
        public String toString() {
            return mValue;
        }
    }

    public CoverLetterDialog(Mailbox mailbox) {
        super(mailbox);

        this.parent = mailbox;
        initComponents();

        // The preferred size must be set before pack(), which sizes the dialog from it.
        setPreferredSize(new Dimension(400,600));
        pack();
    }

    /**
     * カバーレター設定パネルの初期化.
     */
    private void initComponents() {
        JPanel configPanel = new TransparentPanel();
        configPanel.setLayout(new BorderLayout());
        configPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(Resources.getString("plugin.mailbox.COVERLETTER_CONFIG")),
                BorderFactory.createEmptyBorder(0, 5, 3, 5)));
        add(configPanel);

        // The order must match the COVERLETTER_TYPE_* values, because actionPerformed uses the
        // selected index as the type: index 0 is none, 1 is template, 2 is attached.
        Object[] types = new Object[] {
                new ComboItem(TYPEKEY_NONE, Resources.getString("plugin.mailbox.COVERLETTER_TYPE_NONE")),
                new ComboItem(TYPEKEY_TEMPLATE, Resources.getString("plugin.mailbox.COVERLETTER_TYPE_TEMPLATE")),
                new ComboItem(TYPEKEY_ATTACHED, Resources.getString("plugin.mailbox.COVERLETTER_TYPE_ATTACHED")),
        };
        coverLetterSelect = new JComboBox(types);
        configPanel.add(coverLetterSelect, BorderLayout.NORTH);

        coverLetterConfigPane.setLayout(configPaneLayout);
        coverLetterConfigPane.add(new JPanel(), TYPEKEY_NONE);
        coverLetterConfigPane.add(templateConfig, TYPEKEY_TEMPLATE);
        coverLetterConfigPane.add(attachedConfig, TYPEKEY_ATTACHED);
        configPanel.add(coverLetterConfigPane, BorderLayout.CENTER);
        configPanel.add(setBtn, BorderLayout.SOUTH);

        coverLetterSelect.addActionListener(this);
        setBtn.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        final Object src = e.getSource();
        if (src.equals(setBtn)) {
            int type = coverLetterSelect.getSelectedIndex();
            switch (type) {
            case COVERLETTER_TYPE_TEMPLATE:
                String template = getTemplateNo();
                // Template mode with no template chosen, for example when the list came back
                // empty, falls back to NONE.
                if (template == null || template.length() <= 0) {
                    type = COVERLETTER_TYPE_NONE;
                }
                break;
            case COVERLETTER_TYPE_ATTACHED:
                String filePath = getAttachedFile();
                // An empty text area, or one still holding the usage placeholder put there by
                // clear(), means no file was dropped, so the type falls back to NONE.
                if (filePath == null || filePath.length() <= 0 || filePath.equals(DEFAULT_MESSAGE)) {
                    type = COVERLETTER_TYPE_NONE;
                }
                break;
            }
            parent.setCoverLetter(type);
            setVisible(false);

        } else if (src.equals(coverLetterSelect)) {
            Object item = coverLetterSelect.getSelectedItem();
            if (item instanceof ComboItem) {
                String key = ((ComboItem)item).getKey();
                configPaneLayout.show(coverLetterConfigPane, key);
                // Switching to template mode shows an error popup if the list has finished loading
                // empty.
                if (TYPEKEY_TEMPLATE.equals(key)) {
                    templateConfig.checkTemplateFileList();
                }
            }
        }
    }

    /**
     * Returns the selected template's number, or null when the template combo is empty.
     */
    public String getTemplateNo() {
        return templateConfig.getTemplateNo();
    }

    public String getTemplateName() {
        return templateConfig.getTemplateName();
    }

    /**
     * Returns the text area content: a dropped path, the usage placeholder, or an empty string
     * before clear() has run.
     */
    public String getAttachedFile() {
        return attachedConfig.getFile();
    }

    /** デフォルトメッセージ */
    private static final String DEFAULT_MESSAGE = Resources.getString("plugin.mailbox.USAGE_MESSAGE");

    /**
     * 選択状態を初期化する.
     */
    public void clear() {
        // Index 0 is the no-cover-letter entry.
        coverLetterSelect.setSelectedIndex(0);
        templateConfig.clear();
        attachedConfig.clear();
    }

    /**
     * Set each time the dialog is shown and read by both workers and by checkTemplateFileList;
     * null when no preferred account exists.
     */
    private PbxInfo pbxInfo = null;

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        // Only showing the dialog triggers the account lookup and the template reload; hiding it
        // does nothing extra.
        if (b) {
            // preferredを探す
            BundleContext bundle = MailboxActivator.getBundleContext();
            ServiceReference[] refs = null;
            try {
                // A lookup failure is ignored and leaves refs null, which in turn leaves pbxInfo
                // null.
                refs = bundle.getServiceReferences(ProtocolProviderService.class.getName(), null);
            } catch (Exception e) {}

            AccountID accountID = null;
            if (refs != null) {
                for (ServiceReference ref : refs) {
                    ProtocolProviderService provider = (ProtocolProviderService) bundle.getService(ref);
                    // The first provider whose account has IS_PREFERRED set wins; if none has it,
                    // accountID stays null.
                    if (provider.getAccountID().getAccountPropertyBoolean("IS_PREFERRED", false)) {
                        accountID = provider.getAccountID();
                        break;
                    }
                }
            }

            if (accountID == null) {
                pbxInfo = null;
            } else {
                pbxInfo = new PbxInfo(accountID);
            }

            // テンプレを別スレッドで取得
            templateConfig.initSelectTemplateBox();
        }
    }

    /**
     * カバーレターテンプレで送信方法が選択された時のパネル.
     */
    private class ConfigPanel_Template extends JPanel implements ActionListener, ListSelectionListener {
        /**
         * The combo and the list hold the same ComboItem objects, so a selection in one can be
         * matched by identity in the other.
         */
        private final JComboBox<ComboItem> selectTemplateNo = new JComboBox<>();
        private final JList<ComboItem> coverLetterList = new JList<>();
        private final JScrollPane listScrollPane = new JScrollPane(coverLetterList);
        /**
         * Shown while the list is loading; checkTemplateFileList uses its visibility to tell
         * "still loading" apart from "loaded empty".
         */
        private final JProgressBar progressBar = new JProgressBar();

        public ConfigPanel_Template() {
            super();
            initComponents();
        }

        /**
         * コンポーネントの初期化.
         */
        private void initComponents() {
            setLayout(new BorderLayout());

            // テンプレート名選択部
            JPanel topPanel = new TransparentPanel();
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
            topPanel.add(selectTemplateNo);
            add(topPanel, BorderLayout.NORTH);

            // 画像のリスト表示部
            progressBar.setIndeterminate(true);
            progressBar.setStringPainted(true);
            progressBar.setString(MailboxActivator.getResources().getI18NString("plugin.mailbox.COVERLETTER_LOADING"));
            progressBar.setBorder(BorderFactory.createEmptyBorder(1, 4, 10, 20));

            JPanel centerPanel = new TransparentPanel(new BorderLayout());
            centerPanel.add(progressBar, BorderLayout.NORTH);
            centerPanel.add(listScrollPane, BorderLayout.CENTER);
            add(centerPanel, BorderLayout.CENTER);

            coverLetterList.setCellRenderer(new CoverListCellRenderer());
            coverLetterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // イベント登録
            selectTemplateNo.addActionListener(this);
            coverLetterList.addListSelectionListener(this);
        }

        /**
         * テンプレ選択コンボボックスを初期化する.
         */
        public void initSelectTemplateBox() {
            // Empties and disables the combo until the worker's done() fills it again.
            selectTemplateNo.removeAllItems();
            selectTemplateNo.setEnabled(false);

            // A new worker is created on every call because a SwingWorker can only be executed
            // once.
            SwingWorker worker = new GetTemplateListWorker();
            worker.execute();
        }

        /**
         * テンプレート番号を取得する.
         * @return
         */
        public String getTemplateNo() {
            Object item = selectTemplateNo.getSelectedItem();
            if (item instanceof ComboItem) {
                return ((ComboItem)item).getKey();
            }
            return null;
        }

        /**
         * テンプレート名を取得する.
         * @return
         */
        public String getTemplateName() {
            Object item = selectTemplateNo.getSelectedItem();
            if (item instanceof ComboItem) {
                return ((ComboItem)item).toString();
            }
            return null;
        }

        /**
         * テンプレートリストが取得できなかった場合にエラー表示する.
         */
        public void checkTemplateFileList() {
            // Pops up the error only when loading has ended (the progress bar is no longer
            // showing) and no templates were received.
            if (templateFileList.size() <= 0 && !progressBar.isShowing()) {
                // The PBX address in the message reads "null" when there is no PbxInfo or it has
                // no IP address.
                String pbx = (pbxInfo == null || pbxInfo.getIpAddress() == null)? "null" : pbxInfo.getIpAddress();
                MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(
                        Resources.getResources().getI18NString("plugin.mailbox.COVERLETTER_ERRMSG_GET_COVERLETTER_LIST", new String[]{pbx}), null, 0);
            }
        }

        /**
         * コンボボックスの選択が変更された時のイベント.
         * @param e
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Object o = e.getSource();
            // Mirrors the combo choice into the list and scrolls it into view; valueChanged
            // mirrors a list choice back the other way.
            if (o.equals(selectTemplateNo)) {
                coverLetterList.setSelectedValue(selectTemplateNo.getSelectedItem(), true);
            }
        }

        /**
         * リストボックスの選択が変更された時のイベント.
         * @param e
         */
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Skips intermediate events while a selection is still being adjusted, so the combo
            // changes once per final choice.
            if (e.getSource().equals(coverLetterList) && !e.getValueIsAdjusting()) {
                List<ComboItem> items = coverLetterList.getSelectedValuesList();
                if (items != null && items.size() > 0) {
                    selectTemplateNo.setSelectedItem(items.get(0));
                }
            }
        }

        /**
         * コンボボックスを初期化する.
         */
        private void clear() {
            // An empty combo is left alone, because setSelectedIndex(0) throws
            // IllegalArgumentException when there are no items.
            if (selectTemplateNo.getItemCount() > 0) {
                selectTemplateNo.setSelectedIndex(0);
            }
        }

        /**
         * 一覧表示のセルレンダラ.
         */
        private class CoverListCellRenderer extends DefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The 150x150 preferred size must be set before getResizedImage, which fits the
                // thumbnail to this component's preferred size.
                setPreferredSize(new Dimension(150, 150));

                if (value instanceof ComboItem) {
                    ComboItem item = (ComboItem)value;
                    BufferedImage img = getResizedImage(item.getImage(), this);
                    if (img != null) {
                        setIcon(new ImageIcon(img));
                    } else {
                        setIcon(null);
                    }
                    setText(item.getValue());
                }
                // Only the selected cell paints its background; unselected cells stay transparent.
                setOpaque(isSelected);
                return this;
            }
        }

        /**
         * テンプレファイルのリストを取得するワーカー.
         */
        private class GetTemplateListWorker extends SwingWorker<Object, String> {
            private static final String CHARCODE = "UTF-8";
            private static final String GET_TEMPLATE_LIST = "/cgi-bin/CTI/faxHeaderList.cgi";

            @Override
            protected Object doInBackground() throws Exception {
                progressBar.setVisible(true);
                // Each reload starts from an empty list.
                templateFileList.clear();

                // Without a PBX HTTP address the list stays empty, and done() reports the error if
                // the panel is on screen.
                if (pbxInfo != null && pbxInfo.getHttpAddr() != null) {
                    InputStream stream = HttpConnUtils.sendGetRequest(HttpConnUtils.Scheme.HTTP, pbxInfo.getHttpAddr(), GET_TEMPLATE_LIST);

                    if (stream != null) {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new InputStreamReader(stream, CHARCODE));
                            String line;
                            // Each line is "number,name": "3,Sales" gives key "3" and name
                            // "Sales". A line with no comma, or one that starts with a comma, is
                            // skipped, and "4," gets a generated name built from "4".
                            while ((line = reader.readLine()) != null) {
                                int p = line.indexOf(",");
                                if (p > 0) {
                                    String no = line.substring(0, p);
                                    String name = line.substring(p + 1);
                                    if (name.length() <= 0) {
                                        name = Resources.getResources().getI18NString("plugin.mailbox.COVERLETTER_TEMPLATE_NAME", new String[]{no});
                                    }
                                    ComboItem item = new ComboItem(no, name);
                                    templateFileList.add(item);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (reader != null) {
                                reader.close();
                            }
                            if (stream != null) {
                                stream.close();
                            }
                        }
                    }
                } else {
                    logger.error("Invalid PBX infomation.");
                }

                // 番号でソート
                templateFileList.sort(new Comparator<ComboItem>() {
                    @Override
                    public int compare(ComboItem o1, ComboItem o2) {
                        return o1.getKey().compareTo(o2.getKey());
                    }
                });
                return null;
            }

            @Override
            protected void done() {
                // Runs on the event thread. Building the combo model and the list data from the
                // same list makes both views hold identical items.
                progressBar.setVisible(false);

                selectTemplateNo.setModel(new DefaultComboBoxModel(templateFileList.toArray()));
                selectTemplateNo.setEnabled(true);

                coverLetterList.removeAll();
                coverLetterList.setListData(templateFileList.toArray(new ComboItem[]{}));

                clear();

                // An empty result shows the error at once only if the template panel is on screen;
                // otherwise it appears when the user switches to template mode.
                if (templateFileList.size() <= 0) {
                    if (templateConfig.isShowing()) {
                        templateConfig.checkTemplateFileList();
                    }
                } else {
                    // Thumbnails are fetched only after the list is in place, by a second worker.
                    SwingWorker worker = new GetCoverLetterImagesWorker();
                    worker.execute();
                }
            }
        }

        /**
         * テンプレートイメージを取得するワーカー.
         */
        private class GetCoverLetterImagesWorker extends SwingWorker<Object, String> {
            @Override
            protected Object doInBackground() throws Exception {
                // The copy-on-write iterator walks a snapshot, so removing items inside the loop
                // does not disturb it.
                Iterator<ComboItem> it = templateFileList.iterator();
                while (it.hasNext()) {
                    ComboItem item = it.next();
                    BufferedImage image = getTemplateImage(item.getKey());
                    if (image != null) {
                        item.setImage(image);
                        // Pauses 500 ms after each successful download before requesting the next
                        // image.
                        Thread.sleep(500);
                    } else {
                        logger.warn("remove: " + item.getValue());
                        templateFileList.remove(item);
                    }
                }
                return null;
            }
            @Override
            protected void done() {
                // リストに画像をセット
                ComboItem selectedItem = (ComboItem)selectTemplateNo.getSelectedItem();
                if (!templateFileList.contains(selectedItem) && templateFileList.size() > 0) {
                    selectedItem = templateFileList.get(0);
                }

                // Both views are rebuilt so that removed templates disappear and the fetched
                // images are rendered.
                selectTemplateNo.setModel(new DefaultComboBoxModel(templateFileList.toArray()));
                coverLetterList.setListData(templateFileList.toArray(new ComboItem[]{}));

                coverLetterList.setSelectedValue(selectedItem, true);
            }
        }

        /**
         * Cover letter テンプレートの画像を取得する.
         * @param templateNo
         * @return
         */
        private BufferedImage getTemplateImage(String templateNo) {
            // The preview URL is the PBX URI, then this path, then the template number as the id
            // value.
            String GET_TEMPLATE_IMG = "/cgi-bin/CTI/faxHeaderPreview.cgi?id=";

            if (pbxInfo != null && pbxInfo.getUri() != null) {
                StringBuilder buf = new StringBuilder(pbxInfo.getUri());
                buf.append(GET_TEMPLATE_IMG);
                buf.append(templateNo);

                BufferedImage img = null;
                try {
                    URL url = new URL(buf.toString());
                    // ImageIO.read returns null when no registered reader handles the content, and
                    // the caller treats that like a failed download.
                    img = ImageIO.read(url);
                } catch (Exception e) {
                    logger.error("Failed to get an image[" + buf.toString() + "]: ");
                    e.printStackTrace();
                    img = null;
                }
                return img;
            }
            return null;
        }

        /**
         * 画像のリサイズ.
         * @return
         */
        private BufferedImage getResizedImage(BufferedImage orgImage, JComponent view) { // リサイズ画像
            // Stays null only when there is no source image, in which case the final check returns
            // that null input.
            BufferedImage img = null;
            if (orgImage != null) {
                // Scales by the smaller ratio so the whole image fits the view's preferred size
                // with its aspect ratio kept: a 300x600 image in a 150x150 cell gives ratios 0.5
                // and 0.25, so 0.25 and a 75x150 result.
                double ratioX = (double)view.getPreferredSize().width / orgImage.getWidth(view);
                double ratioY = (double)view.getPreferredSize().height / orgImage.getHeight(view);
                double ratio = Math.min(ratioX, ratioY);
                // At least 1 pixel per side, since a BufferedImage cannot be created with a zero
                // dimension.
                int width = Math.max(1, (int)(orgImage.getWidth(view)*ratio));
                int height = Math.max(1, (int)(orgImage.getHeight(view)*ratio));
                // TYPE_CUSTOM is not accepted by the BufferedImage constructor, so such images are
                // redrawn as ARGB.
                img = new BufferedImage(width, height, orgImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : orgImage.getType());
                img.getGraphics().drawImage(orgImage.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING), 0, 0, width, height, null);
            }
            if (img == null) {  // 縮小不可の場合は等倍
                return orgImage;
            }
            return img;
        }
    }

    /**
     * カバーレター添付を選択したときのパネルコンポーネント.
     */
    private class ConfigPanel_Attached extends JPanel {
        /**
         * Not editable by typing; its text is set only by a file drop through DropFileHandler or
         * by clear(), which restores the usage placeholder.
         */
        private JTextArea fileArea = new JTextArea(5, 10);

        public ConfigPanel_Attached() {
            initComponents();
        }
        private void initComponents() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            fileArea.setTransferHandler(new DropFileHandler(fileArea));
            fileArea.setEditable(false);
            fileArea.setLineWrap(true);
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setViewportView(fileArea);
            add(scrollPane);
        }
        /**
         * 送信するファイルを取得する.
         * @return
         */
        public String getFile() {
            return fileArea.getText();
        }

        /**
         * テキストエリアを初期化する.
         */
        private void clear() {
            fileArea.setText(DEFAULT_MESSAGE);
        }
    }

    /**
     * ファイルドラッグハンドラ.
     */
    private class DropFileHandler extends TransferHandler {
        private JTextArea textArea;

        public DropFileHandler(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Accepts only drag-and-drop, not paste, and only when the payload is a list of files.
            if(!support.isDrop()) {
                return false;
            }
            // データを受け取れるかどうかチェック
            if(!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return false;
            }
            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            if(!canImport(support)) {
                return false;
            }
            Transferable t = support.getTransferable();
            try{
                @SuppressWarnings("unchecked")
                List<File> list = (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
                // Matches paths ending in .tif, .tiff or .pdf in any letter case.
                Pattern pattern = Pattern.compile(".*(\\.tif|\\.tiff|\\.pdf)$", Pattern.CASE_INSENSITIVE);

                String filePath = null;
                // Takes the first dropped file that passes every check; the remaining files are
                // ignored.
                for(File f : list) {
                    // ファイルチェック：対象拡張子＆ファイルも存在し、読み込み可能、サイズ3MB以下
                    if(pattern.matcher(f.getAbsolutePath()).matches() && f.isFile() && f.canRead()) {
                        long size = f.length();
                        // 3*1024*1024 is 3,145,728 bytes.
                        if(size <= 3*1024*1024) { // 3MB以下
                            filePath = f.getAbsolutePath();
                            break;
                        }
                    }
                }
                // When no file qualifies, shows the limit message with "3" filled in and returns
                // true, so the drop counts as handled while the text area keeps its earlier
                // content.
                if(filePath == null) {
                    MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(
                            Resources.getResources().getI18NString("plugin.mailbox.COVERLETTER_ERRMSG_ATTACH", new String[]{String.valueOf(3)}), null, 0);
                    return true;
                }
                textArea.setText(filePath);
                return true;
            }
            catch(Exception ex){
                // Any failure while reading the drop data is logged and reported as an unhandled
                // drop.
                logger.error("Drop file failed: ", ex);
            }
            return false;
        }
    }
}
