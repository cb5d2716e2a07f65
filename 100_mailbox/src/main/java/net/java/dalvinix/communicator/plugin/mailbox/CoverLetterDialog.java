/*
 * Builds a modal-style settings dialog where the user picks how a cover letter is attached to an
 * outgoing fax: none, a template held on the PBX, or a dropped TIFF/PDF file. A combo box switches
 * a CardLayout between three pages, and the set button validates the chosen page before passing
 * the resulting type code to the parent Mailbox. Each time the dialog is shown it captures the
 * active PBX info, and the template page fetches the template list over HTTP in one SwingWorker,
 * then downloads a preview image for each template in a second worker. Both workers and the two
 * template widgets share the templateFileList field, which the first worker fills and the second
 * prunes of templates whose image could not be fetched.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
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

import net.java.dalvinix.communicator.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.util.CompileUtils;
import net.java.dalvinix.communicator.util.HttpConnUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PbxInfo;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * カバーレター設定ダイアログ.
 *
 */
@SuppressWarnings("serial")
public class CoverLetterDialog extends JDialog implements ActionListener {

    /**
     * ログ出力.
     */
    private static final Logger logger = Logger.getLogger(CoverLetterDialog.class);

    /**
     * カバーレターなし.
     */
    public static final int COVERLETTER_TYPE_NONE = 0;
    /**
     * カバーレターあり[template].
     */
    public static final int COVERLETTER_TYPE_TEMPLATE = 1;
    /**
     * カバーレターあり[添付ファイル].
     */
    public static final int COVERLETTER_TYPE_ATTACHED = 2;

    /**
     * コンボボックス用 IDキー.
     */
    public static final String TYPEKEY_NONE = "none";
    public static final String TYPEKEY_TEMPLATE = "template";
    public static final String TYPEKEY_ATTACHED = "attached";

    /**
     * コンボボックス用表示テキスト.
     */
    private class ComboItem {
        /**
         * Key is the identifier (card name or template number) and value is the text shown; the
         * image is only filled in for templates once their preview has been downloaded.
         */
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
         * With no image set, the stub image file is read from disk on each call and returned
         * without being stored, so the renderer keeps asking again until a real preview arrives; a
         * failed read falls through and returns null.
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

    /** 親コンテナ. */
    private final Mailbox parent;

    /** 設定ボタン. */
    private final JButton setBtn;
    /** カバーレター設定コンボボックス. */
    private JComboBox coverLetterSelect;

    /** カバーレター設定パネル. */
    private final JPanel coverLetterConfigPane;
    /** カバーレター設定パネル(各ページ)レイアウト. */
    private final CardLayout configPaneLayout;

    /*
     * カバーレター設定パネル(各ページ) Panels.
     */
    /** テンプレート選択パネル. */
    private final ConfigPanel_Template templateConfig;
    /** ファイル添付パネル. */
    private final ConfigPanel_Attached attachedConfig;

    /**
     * テンプレートファイル一覧を保持する
     */
    private final List<ComboItem> templateFileList;

    /**
     * Creates new form CoverLetterDialog
     */
    public CoverLetterDialog(Mailbox pb) {
        // The page panels, list and CardLayout are built before initComponents because that method
        // adds them to the layout.
        super(pb);
        this.parent = pb;
        setBtn = new JButton(Resources.getString("plugin.mailbox.SETTING"));

        coverLetterConfigPane = new JPanel();
        configPaneLayout = new CardLayout();

        templateConfig = new ConfigPanel_Template();
        attachedConfig = new ConfigPanel_Attached();

        // A copy-on-write list lets the background workers add and remove entries while the Swing
        // thread reads snapshots of it for the models.
        templateFileList = new CopyOnWriteArrayList<>();

        /* component ... */
        initComponents();

        // The preferred size must be set before pack(), otherwise pack would size the dialog from
        // the components alone.
        setPreferredSize(new java.awt.Dimension(400, 600));
        pack();
    }

    private void initComponents() {
        /* root panel */
        JPanel configPanel = new TransparentPanel();

        configPanel.setLayout(new BorderLayout());
        configPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder(Resources
                .getString("plugin.mailbox.COVERLETTER_CONFIG")),
            BorderFactory.createEmptyBorder(0, 5, 3, 5)));
        add(configPanel);

        /* types - combo box */
        Object[] types = {
            new ComboItem(TYPEKEY_NONE, Resources.getString("plugin.mailbox.COVERLETTER_TYPE_NONE")),
            new ComboItem(TYPEKEY_TEMPLATE, Resources.getString("plugin.mailbox.COVERLETTER_TYPE_TEMPLATE")),
            new ComboItem(TYPEKEY_ATTACHED, Resources.getString("plugin.mailbox.COVERLETTER_TYPE_ATTACHED")),
        };

        // The item order here is what makes the selected index equal the COVERLETTER_TYPE_*
        // constants read back in actionPerformed: index 0 is none, 1 is template, 2 is attached.
        coverLetterSelect = new JComboBox(types);
        configPanel.add(coverLetterSelect, BorderLayout.NORTH);

        /* config panels */
        coverLetterConfigPane.setLayout(configPaneLayout);

        /* none */
        javax.swing.JPanel dummyPanel = new javax.swing.JPanel();
        // Each page is added under the same string used as its ComboItem key, so
        // configPaneLayout.show(pane, key) can switch pages directly from the selected item.
        coverLetterConfigPane.add(dummyPanel, TYPEKEY_NONE);

        /* template */
        coverLetterConfigPane.add(templateConfig, TYPEKEY_TEMPLATE);

        /* attached file */
        coverLetterConfigPane.add(attachedConfig, TYPEKEY_ATTACHED);

        configPanel.add(coverLetterConfigPane, BorderLayout.CENTER);

        /* apply button */
        configPanel.add(setBtn, BorderLayout.SOUTH);

        /*
         * listeners
         */
        coverLetterSelect.addActionListener(this);
        setBtn.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        Object src = arg0.getSource();
        // The same listener serves both the set button and the type combo box, so the event source
        // decides which branch runs.
        if (src.equals(setBtn)) {
            /* 設定ボタン */
            int type = coverLetterSelect.getSelectedIndex();
            /* 選択肢ごとのチェック */
            switch (type) {
                // A template type with nothing selected (for example when the list loaded zero
                // entries) is downgraded to none instead of being passed on.
                case COVERLETTER_TYPE_TEMPLATE:
                    /* テンプレートが選択されていること */
                    {
                        String template = this.getTemplateNo();
                        if (template == null || template.length() <= 0) {
                            type = COVERLETTER_TYPE_NONE;
                        }
                    }
                    break;
                case COVERLETTER_TYPE_ATTACHED:
                    /* ファイルが添付されていること */
                    {
                        String filePath = this.getAttachedFile();
                        // The usage message is the text the attachment area holds after clear(),
                        // so it counts as no file just like an empty path.
                        if (filePath == null || filePath.length() <= 0 || filePath.equals(DEFAULT_MESSAGE)) {
                            type = COVERLETTER_TYPE_NONE;
                        }
                    }
                    break;
                default:
                    break;
            }

            /* カバーレターの設定 */
            parent.setCoverLetter(type);
            // The parent is updated before hiding so it already knows the final type when the
            // dialog closes.
            this.setVisible(false);
        } else if (src.equals(coverLetterSelect)) {
            /* カバーレター設定選択コンボボックス */
            Object item = coverLetterSelect.getSelectedItem();
            // The selected item's key names the card to show; switching to the template page also
            // re-checks whether the list came back empty so the error popup appears at that
            // moment.
            if (item instanceof ComboItem) {
                /* 各ページ表示切替 */
                String key = ((ComboItem) item).getKey();
                configPaneLayout.show(coverLetterConfigPane, key);

                if (TYPEKEY_TEMPLATE.equals(key)) {
                    templateConfig.checkTemplateFileList();
                }

            }
        }
    }

    /**
     * テンプレート(Key)
     */
    public String getTemplateNo() {
        return templateConfig.getTemplateNo();
    }

    /**
     * テンプレート(Value)
     */
    public String getTemplateName() {
        return templateConfig.getTemplateName();
    }

    /**
     * ファイルの添付(ファイルパス)
     */
    public String getAttachedFile() {
        return attachedConfig.getFile();
    }

    /**
     * コンボボックス クリア
     */
    private static final String DEFAULT_MESSAGE = Resources.getString("plugin.mailbox.USAGE_MESSAGE");
    /**
     * Resets the type to the first entry (none), selects the first template if any exist, and puts
     * the usage message back into the attachment area.
     */
    public void clear() {
        coverLetterSelect.setSelectedIndex(0);
        /* 各種子Panelでもクリア */
        templateConfig.clear();
        attachedConfig.clear();
    }

    /**
     * 最新ActivePBX用
     */
    private PbxInfo pbxInfo = null;

    /**
     * display...
     */
    @Override
    public void setVisible(boolean show) {
        // On each show the PBX info is refreshed first and then the template list is reloaded,
        // since getPbxAddr reads pbxInfo while building the request address.
        super.setVisible(show);
        if (show) {
            /* ActivePBX 接続先取得 */
            pbxInfo = MailboxActivator.getActivePbxInfo();

            templateConfig.initSelectTemplateBox();
        }
    }

    /**
     * 接続先アドレス
     */
    private String getPbxAddr(boolean withPort) {
        // On the MOTFAX firm type a configured address takes priority; when it is missing or empty
        // the address comes from the captured PbxInfo, and null is returned if neither exists.
        // withPort chooses the HTTP address form used for requests over the bare IP used in error
        // messages.
        String addr = null;

        /* MOT限定パラメータ(config) */
        if (CompileUtils.isFirmType(CompileUtils.FirmType.MOTFAX)) {
            /* from config */
            ConfigurationService configService = MailboxActivator.getConfigurationService();
            addr = configService.getString("plugin.mailbox.COVER_LETTER_PBX");
        }

        /* 通常取得 */
        if (addr == null || addr.isEmpty()) {
            if (pbxInfo != null) {
                if (withPort) {
                    addr = pbxInfo.getHttpAddr();
                } else {
                    addr = pbxInfo.getIpAddress();
                }
            }
        }
        return addr;
    }

    /**
     * カバーレター設定パネル(各ページ) ...テンプレート選択
     */
    private class ConfigPanel_Template extends JPanel
        implements ActionListener, ListSelectionListener {

        /**
         * テンプレート選択.
         */

        /* テンプレートID選択コンボボックス */
        private final JComboBox<ComboItem> selectTemplateNo;
        /* テンプレート 一覧一眼 */
        private final JList<ComboItem> coverLetterList;
        /**
         * The list sits in a scroll pane because every template renders as a 150 by 150 cell.
         */
        private final JScrollPane listScrollPane;
        /* 処理中プログレスバー */
        private final JProgressBar progressBar;

        /**
         * コンストラクタ
         */
        public ConfigPanel_Template() {
            selectTemplateNo = new JComboBox<ComboItem>();
            coverLetterList = new JList<ComboItem>();
            listScrollPane = new JScrollPane(coverLetterList);
            progressBar = new JProgressBar();

            initComponents();
        }

        /**
         * 各部品 初期化.
         */
        private void initComponents() {
            /* template select panel */
            this.setLayout(new BorderLayout());

            JPanel topPanel = new TransparentPanel();
            topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
            topPanel.add(selectTemplateNo);
            this.add(topPanel, BorderLayout.NORTH);

            // The indeterminate bar doubles as the loading flag: doInBackground shows it and done
            // hides it, and checkTemplateFileList treats a showing bar as still loading.
            progressBar.setIndeterminate(true);
            progressBar.setStringPainted(true);
            progressBar.setString(MailboxActivator.getResources().getI18NString("plugin.mailbox.COVERLETTER_LOADING"));
            progressBar.setBorder(BorderFactory.createEmptyBorder(1, 4, 10, 20));
            JPanel centerPanel = new TransparentPanel(new BorderLayout());
            centerPanel.add(progressBar, BorderLayout.NORTH);
            centerPanel.add(listScrollPane, BorderLayout.CENTER);
            this.add(centerPanel, BorderLayout.CENTER);

            /*
             * コンポーネント設定
             */
            /* 表示設定 */
            coverLetterList.setCellRenderer(new CoverListCellRenderer());
            /* 選択設定 シングルのみ */
            coverLetterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            /*
             * イベント登録
             */
            /* コンボボックス → プレビューリスト */
            selectTemplateNo.addActionListener(this);
            /* プレビューリスト → コンボボックス */
            coverLetterList.addListSelectionListener(this);

        }

        /**
         * テンプレートNo選択コンボボックス初期化
         *  背景処理: 取得～イメージダウンロード
         */
        public void initSelectTemplateBox() {
            /* select box clean */
            selectTemplateNo.removeAllItems();
            // The combo is emptied and disabled until GetTemplateListWorker.done installs a new
            // model, so no stale template can be chosen during reload.
            selectTemplateNo.setEnabled(false);

            /* 背景処理開始 */
            SwingWorker worker = new GetTemplateListWorker();
            worker.execute();
        }

        /**
         * Returns the template number (the key) of the combo's selection, or null when the combo
         * is empty.
         */
        public String getTemplateNo() {
            Object item = selectTemplateNo.getSelectedItem();
            if (item instanceof ComboItem) {
                return ((ComboItem) item).getKey();
            }
            return null;
        }

        public String getTemplateName() {
            Object item = selectTemplateNo.getSelectedItem();
            if (item instanceof ComboItem) {
                return ((ComboItem) item).toString();
            }
            return null;
        }

        /**
         * テンプレートリストが0件の場合は、テンプレートのエラーメッセージを表示する
         */
        public void checkTemplateFileList() {
            // The error popup only fires when loading has finished and produced no templates;
            // while the progress bar is showing an empty list just means the fetch is still
            // running.
            if (templateFileList.size() <= 0 && !progressBar.isShowing()) {
                String pbx = getPbxAddr(false);
                if (pbx == null) {
                    pbx = "null";
                }

                // The bare PBX address (or the literal text null) is filled into the localized
                // message so the user sees which host was queried.
                String errmsg = Resources.
                    getResources().
                    getI18NString("plugin.mailbox.COVERLETTER_ERRMSG_GET_COVERLETTER_LIST",
                        new String[] { pbx });

                /* エラーポップアップ */
                MailboxActivator
                        .getUIService()
                        .getPopupDialog()
                            .showMessagePopupDialog(
                                    errmsg,
                                    null,
                                    0);
            }
        }



        /*
         * イベントハンドラ
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Object o = e.getSource();

            // Selecting a template in the combo selects and scrolls to the same ComboItem in the
            // preview list; valueChanged does the reverse, so the two widgets stay mirrored.
            if (o.equals(selectTemplateNo)) {
                /* コンボボックス → プレビューリスト */
                coverLetterList.setSelectedValue(
                        selectTemplateNo.getSelectedItem(),
                        true);
            }
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getSource().equals(coverLetterList)) {
                /* プレビューリスト → コンボボックス */
                if (!e.getValueIsAdjusting()) {
                    // Only the settled selection is mirrored back, skipping the intermediate
                    // events fired while the user drags across cells.
                    List<ComboItem> items = coverLetterList.getSelectedValuesList();
                    if (items != null && items.size() > 0) {
                        selectTemplateNo.setSelectedItem(items.get(0));
                    }
                }
            }
        }


        /**
         * Selects the first template only when the combo has items, since setSelectedIndex(0) on
         * an empty combo would be out of range.
         */
        private void clear() {
            if (selectTemplateNo.getItemCount() > 0) {
                selectTemplateNo.setSelectedIndex(0);
            }
        }


        /**
         * カバーレター画像のプレビューリスト用レンダラ
         */
        private class CoverListCellRenderer extends DefaultListCellRenderer {
            @Override
            public Component getListCellRendererComponent( JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The superclass call sets up selection colours and borders; the icon and text are
                // then overwritten for ComboItem values.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // The fixed 150 by 150 preferred size is also the target box that getResizedImage
                // scales the preview into.
                this.setPreferredSize(new Dimension(150, 150));

                if (value instanceof ComboItem) {
                    ComboItem item = (ComboItem) value;

                    /* 画像リサイズ */
                    BufferedImage img = getResizedImage(item.getImage(), this);
                    // Until a preview has been downloaded, getImage yields the stub image, so
                    // cells show a placeholder rather than a blank.
                    if (img != null) {
                        this.setIcon(new ImageIcon(img));
                    } else {
                        this.setIcon(null);
                    }

                    /* テキスト指定 */
                    this.setText(item.getValue());
                }

                // Cells are opaque only when selected, so only the selected template shows a
                // background highlight.
                setOpaque(isSelected);
                return this;
            }
        }


        /**
         * 取得～イメージダウンロード 背景処理 SwingWorker.
         * テンプレート一覧を取得します。
         * その後、各テンプレートのイメージを取得します。
         *
         */
        private class GetTemplateListWorker extends SwingWorker<Object, String> {

            /*
             * Parameter:
             *  - 文字コード: UTF-8
             *  - URL: /cgi-bin/CTI/faxHeaderList.cgi
             *  - Method: GET
             */
            private static final String CHARCODE = "UTF-8";
            private static final String GET_TEMPLATE_LIST =
                    "/cgi-bin/CTI/faxHeaderList.cgi";

            @Override
            protected Object doInBackground() throws Exception {
                progressBar.setVisible(true);
                // Clearing here means a reload never keeps entries from an earlier PBX or an
                // earlier showing of the dialog.
                templateFileList.clear();

                String addr = getPbxAddr(true);

                /* テンプレート リスト取得 */
                if (addr != null && !addr.isEmpty()) {
                    // The list is requested from the address that includes the port; a null stream
                    // skips parsing and leaves the list empty.
                    InputStream stream = HttpConnUtils.sendGetRequest(HttpConnUtils.Scheme.HTTP,  addr, GET_TEMPLATE_LIST);

                    if (stream != null) {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new InputStreamReader(stream, CHARCODE));

                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Each response line is split at its first comma into number and
                                // name; for example 12,Invoice yields key 12 and name Invoice, and
                                // 12,Sales,Dept keeps Sales,Dept as the name.
                                int commaIndex = line.indexOf(",");
                                // A comma at index 0 (no number) or no comma at all causes the
                                // line to be skipped.
                                if (commaIndex > 0) {
                                    String no = line.substring(0, commaIndex);
                                    String name = line.substring(commaIndex+1);
                                    // A line such as 12, has an empty name, so a localized label
                                    // built from the number is used instead.
                                    if (name.length() <= 0) {
                                        name = Resources.getResources().getI18NString("plugin.mailbox.COVERLETTER_TEMPLATE_NAME", new String[] {no});
                                    }

                                    /* data make - combo box & list */
                                    ComboItem item = new ComboItem(no, name);
                                    templateFileList.add(item);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // The reader is closed before the stream; closing the reader already
                            // closes the wrapped stream, so the second close acts on a closed
                            // stream.
                            if (reader != null ) reader.close();
                            if (stream != null ) stream.close();
                        }
                    }
                } else {
                    logger.error("Invalid PBX infomation.");
                }

                /* Sorting */
                templateFileList.sort(new Comparator<ComboItem>() {
                    @Override
                    public int compare(CoverLetterDialog.ComboItem o1,
                            CoverLetterDialog.ComboItem o2) {
                        // Keys are compared as strings, so 10 sorts before 9.
                        return o1.getKey().compareTo(o2.getKey());
                    }
                });

                return null;
            }

            @Override
            protected void done() {
                // Running on the Swing thread, done hides the bar first so a later
                // checkTemplateFileList sees loading as finished.
                progressBar.setVisible(false);

                /* Combo-boxes */
                selectTemplateNo.setModel(
                        new DefaultComboBoxModel<ComboItem>(templateFileList.toArray(new ComboItem[0])));
                // The combo and the list both get fresh arrays copied from the same list, so they
                // hold the same ComboItem instances and selection mirroring by equality works.
                selectTemplateNo.setEnabled(true);

                /* List */
                coverLetterList.removeAll();
                coverLetterList.setListData(templateFileList.toArray(new ComboItem[0]));
                // Selecting the first entry here also selects it in the list through
                // actionPerformed.
                clear();

                // An empty list shows the error only if the template page is currently visible;
                // otherwise the check runs later when the user switches to that page.
                if (templateFileList.size() <= 0) {
                    /* エラーメッセージ表示 */
                    if (templateConfig.isShowing()) {
                        templateConfig.checkTemplateFileList();
                    }
                } else {
                    /* 各テンプレートの画像取得 */
                    GetCoverLetterImagesWorker worker = new GetCoverLetterImagesWorker();
                    worker.execute();
                }
            }
        }


        /**
         * SwingWorker ... テンプレート一覧から画像を取得.
         *
         */
        private class GetCoverLetterImagesWorker extends SwingWorker<Object, String> {

            @Override
            protected Object doInBackground() throws Exception {
                /* get images */
                Iterator<ComboItem> it = templateFileList.iterator();
                // The copy-on-write iterator walks a snapshot, so removing failed items during the
                // loop does not break iteration.
                while (it.hasNext()) {
                    ComboItem item = it.next();

                    BufferedImage image = getTemplateImage(item.getKey());
                    if (image != null) {
                        item.setImage(image);

                        // Each successful download pauses half a second before the next request.
                        Thread.sleep(500);
                    } else {
                        /* remove template file name from list */
                        logger.warn("remove: " + item.getValue());
                        // A template whose preview cannot be fetched is dropped from the list, so
                        // only templates with images stay selectable once this worker finishes.
                        templateFileList.remove(item);
                    }
                }

                return null;
            }

            @Override
            protected void done() {
                /* 現在選択されているテンプレートNo(コンボボックス) */
                ComboItem selectedItem = (ComboItem) selectTemplateNo.getSelectedItem();
                // The previous selection is kept if it survived pruning, otherwise the first
                // remaining template is used; with an empty list the old item stays and matches
                // nothing.
                if (!templateFileList.contains(selectedItem)
                        && templateFileList.size() > 0) {
                    selectedItem = templateFileList.get(0);
                }

                /* Combo-boxes */
                selectTemplateNo.setModel(
                        new DefaultComboBoxModel<ComboItem>(templateFileList.toArray(new ComboItem[0])));

                /* List用 再取得 */
                coverLetterList.setListData(templateFileList.toArray(new ComboItem[0]));

                /* 初期選択 */
                coverLetterList.setSelectedValue(selectedItem, true);
            }
        }


        /*
         * Parameter:
         *  - protocol: HTTP
         *  - URL: /cgi-bin/CTI/faxHeaderPreview.cgi
         *  - Method: GET
         */
        private static final String GET_TEMPLATE_IMG =
                "/cgi-bin/CTI/faxHeaderPreview.cgi?id=";        /* + no */

        /**
         * テンプレートイメージ取得(PBX)
         * @param templateNo テンプレートID
         */
        private BufferedImage getTemplateImage(String templateNo) {
            String addr = getPbxAddr(true);

            if (addr != null && !addr.isEmpty()) {
                /* URL生成 - エンコードなし */
                StringBuilder buf = new StringBuilder();
                buf.append("http://")
                    .append(addr)
                    .append(GET_TEMPLATE_IMG)
                    .append(templateNo);

                /* 画像取得 */
                BufferedImage img = null;
                try {
                    URL url = new URL(buf.toString());
                    // Any failure (bad URL, network error, unreadable data) is logged and turned
                    // into null, which the image worker treats as a reason to remove the template.
                    img = ImageIO.read(url);
                } catch (Exception e) {
                    logger.error("Failed to get an image[" + buf.toString() + "]: ");
                    e.printStackTrace();
                    img = null;
                }
                return img;
            } else {
                return null;
            }
        }

        /**
         * サンプル画像の編集
         *  コンポーネントのサイズに合わせて収まるようリサイズ
         */
        private BufferedImage getResizedImage(BufferedImage orgImage, JComponent view) {
            BufferedImage img = null;

            if (orgImage != null) {
                /* ratio:横幅基準 */
                double ratioX = (double)view.getPreferredSize().width/(double)orgImage.getWidth(view);
                /* ratio:縦幅基準 */
                double ratioY = (double)view.getPreferredSize().height/(double)orgImage.getHeight(view);
                /* 収まる方を選択 */
                double ratio = Math.min(ratioX, ratioY);

                // Each dimension is clamped to at least 1 pixel, since a BufferedImage cannot be
                // created with a zero width or height.
                int width = Math.max(1, (int)(orgImage.getWidth(view)*ratio));
                int height = Math.max(1, (int)(orgImage.getHeight(view)*ratio));

                // TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such images
                // are redrawn into an ARGB buffer instead.
                img = new BufferedImage(width, height, orgImage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : orgImage.getType());
                img.getGraphics().drawImage(orgImage.getScaledInstance(width, height, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, width, height, null);
            }

            // A null input image also comes out as null, which leads the renderer to clear the
            // icon.
            if (img == null) {
                img = orgImage;
            }

            return img;
        }
    }

    /**
     * カバーレター設定パネル(各ページ) ... ファイル添付
     */
   private class ConfigPanel_Attached extends JPanel {
       /**
        * ドロップ操作対象
        */
       private JTextArea fileArea;

       /**
        * constructor.
        */
       public ConfigPanel_Attached() {
           // Five rows by ten columns set the area's initial preferred size inside the scroll
           // pane.
           fileArea = new JTextArea(5, 10);

           initComponents();
       }

       /**
        * UI部品 初期化.
        */
       private void initComponents() {
           setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

           /* ドロップ操作の実装 */
           fileArea.setTransferHandler(new DropFileHandler(fileArea));
           // The area is read-only, so its text only changes through a file drop or clear(), which
           // keeps getFile limited to a dropped path or the usage message.
           fileArea.setEditable(false);
           fileArea.setLineWrap(true);

           JScrollPane scrollPane = new JScrollPane();
           scrollPane.setViewportView(fileArea);
           add(scrollPane);
       }

       /**
        * 選択ファイル取得
        */
       public String getFile() {
           return fileArea.getText();
       }

       private void clear() {
           // The usage message placed here is the same text the set-button check treats as no
           // attachment.
           fileArea.setText(DEFAULT_MESSAGE);
       }
   }

   /**
    * 画面上のドロップ操作対応ハンドラ
    *
    */
   private class DropFileHandler extends TransferHandler {
       private JTextArea textArea;

       public DropFileHandler(JTextArea textArea) {
           this.textArea = textArea;
       }

       @Override
       public boolean canImport(TransferSupport support) {
           // Only drag-and-drop is accepted; paste and other non-drop transfers are refused.
           if (!support.isDrop()) {
               return false;
           }

           // Drops are accepted only when they carry a list of files, which is the flavor
           // importData casts to List<File>.
           if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
               return false;
           }

           return true;
       }

       @SuppressWarnings("unchecked")
       @Override
       public boolean importData(TransferSupport support) {
           if (!canImport(support)) {
               return false;
           }

           Transferable transferable = support.getTransferable();
           try {
               List<File> files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);

               // The pattern matches paths ending in .tif, .tiff or .pdf in any letter case, for
               // example report.PDF.
               Pattern pattern = Pattern.compile(".*(\\.tif|\\.tiff|\\.pdf)$", Pattern.CASE_INSENSITIVE);
               String filePath = null;
               for (File f : files) {
                   // The first dropped entry that matches, is a regular readable file and is at
                   // most 3145728 bytes (3 x 1024 x 1024) is chosen and the rest are ignored; for
                   // example dropping a.txt and a 1 MB b.pdf picks b.pdf.
                   if (pattern.matcher(f.getAbsolutePath()).matches() && f.isFile() && f.canRead()) {
                       long size = f.length();
                       /* 3MB以下のファイルのみ */
                       if (size <= 3145728L) {
                           filePath = f.getAbsolutePath();
                           break;
                       }
                   }
               }

               // When no dropped file qualifies, a popup reports the 3 MB limit and the area keeps
               // its previous text.
               if (filePath == null) {
                   /* エラーポップアップ */
                   MailboxActivator
                           .getUIService()
                           .getPopupDialog()
                               .showMessagePopupDialog(
                                       Resources.
                                           getResources().
                                           getI18NString("plugin.mailbox.COVERLETTER_ERRMSG_ATTACH", new String[] {String.valueOf(3)}),
                                       null,
                                       0);
                   // True is returned even though nothing was imported, which ends the drop as
                   // handled.
                   return true;
               }

               // Only the absolute path is stored; the file itself is not read here, so the parent
               // gets this path later through getAttachedFile.
               textArea.setText(filePath);
           } catch (Exception e) {
               logger.error("Drop file failed: ", e);
           }
           // Exceptions while reading the transfer data are logged and the method still reports
           // the drop as imported.
           return true;
       }
   }
}
