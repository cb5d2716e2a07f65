/*
 * Builds the general settings page as a scrollable row of three equal columns: general options,
 * call-information popup options, and the external-system link, whose options sit in a card stack
 * switched by a combo box. The constructor loads the stored GUI settings, builds the widgets and
 * their listeners, and then fills the widgets from ConfigurationManager. Almost every widget
 * writes its value straight back through ConfigurationManager when the user changes it, through an
 * ActionListener, a ChangeListener or on focus loss, so there is no separate save step. The
 * language, skin and search-engine boxes are rebuilt per locale, and their listeners are detached
 * while they are refilled.
 */
package net.java.dalvinix.communicator.plugin.generalconfig;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.java.dalvinix.communicator.util.CloudUtils;
import net.java.dalvinix.communicator.util.CompileUtils;
import net.java.dalvinix.communicator.util.ExtSystem1;
import net.java.dalvinix.communicator.util.ExtSystem2;
import net.java.dalvinix.communicator.util.ExtSystem3;
import net.java.dalvinix.communicator.util.ExtSystem4;
import net.java.dalvinix.communicator.util.ExtSystem5;
import net.java.dalvinix.communicator.util.ExtSystems;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.SearchEngine;
import net.java.dalvinix.communicator.util.swing.SIPCommCheckBox;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * The <tt>GeneralConfigurationPanel</tt> is the panel, where user could
 * change general settings, the call information popup settings and the
 * settings for the cooperation with external systems.
 */
public class GeneralConfigurationPanel
    extends TransparentPanel
    implements ActionListener
{
    private final Logger logger = Logger.getLogger(
            GeneralConfigurationPanel.class);

    /**
     * Configuration key for the phone connection mode, which initGUI also uses as the resource key
     * of the combo's label. The three CONNECTED_ values below are combo indices: the combo lists
     * parent, child and none in that order, and actionPerformed stores getSelectedIndex directly.
     * Reordering either side therefore changes what stored values mean.
     */
    public static final String CONNECTED_PHONE_TYPE
            = "plugin.generalconfig.CONNECTED_PHONE_TYPE";
    public static final int CONNECTED_AS_PARENT_OF_PHONE = 0;
    public static final int CONNECTED_AS_CHILD_OF_PHONE  = 1;
    public static final int CONNECTED_NONE = 2;

    /**
     * The constructor also uses this string as the resource key for the debug-log checkbox label.
     */
    public static final String OUTPUT_DEBUGLOG
            = "plugin.generalconfig.OUTPUT_DEBUGLOG";

    /**
     * 通知ポップアップ表示時の最前面表示設定タイプの識別用プロパティ名
     */
    public static final String POPUP_SHOWFRONT_TYPE
            = "plugin.generalconfig.RECV_INFO_WINDOW_POPUP_SHOWS_FRONT";
    /**
     * 通知ポップアップ表示時の最前面表示設定タイプ：常に最前面に表示
     */
    public static final int SHOWFRONT_TYPE_FRONT = 0;
    /**
     * 通知ポップアップ表示時の最前面表示設定タイプ：最前面には表示しない
     */
    public static final int SHOWFRONT_TYPE_BACK = 1;
    /**
     * 通知ポップアップ表示時の最前面表示設定タイプ：起動時表示はアイコン化
     */
    public static final int SHOWFRONT_TYPE_ICONIZED = 2;

    /**
     * Content of the scroll pane. initGUI gives it a one-row, three-column grid that holds the
     * left, center and right panels.
     */
    private JPanel mainPanel = new TransparentPanel();
    /**
     * Each item is an available locale's language name written in that language. The language
     * listener maps the chosen name back to a Locale by computing the same strings again.
     */
    private JComboBox localesConfigComboBox = new JComboBox();
    /**
     * setGuiStyleSelectBox fills this box with display names from skinNames, and
     * guiStyleActionListener turns the chosen name back into a skin key.
     */
    private JComboBox guiStylesConfigComboBox = new JComboBox();

    private JCheckBox fwAutoUpdate;
    private JCheckBox outputDebugLog;
    private JTextField clientPortField;
    private JComboBox connectedPhoneType;
    private JCheckBox autoSyncPBXContacts;
    private JCheckBox autoSyncCloudContacts;

    private JCheckBox popupTimingAtReceived;
    private JCheckBox popupTimingAtAnswer;
    private JCheckBox popupForEachCall;
    private JCheckBox popupNotdispose;
    private JCheckBox popupVisibleCallTo;
    private JCheckBox copyPeerNumToClipboard;

    /**
     * These three combos are saved and restored by index, not by text, so the order of their items
     * is part of the stored format.
     */
    private JComboBox popupCloseDelay;
    private JComboBox popupPosition;
    private JComboBox popupShowFrontBack;

    private JCheckBox receiveMsgVisible;
    private JCheckBox unuseSoftPhone;
    /**
     * actionPerformed drives its enabled state from the phone-type combo and the unuseSoftPhone
     * checkbox, and unchecks it whenever either of them disables it.
     */
    private JCheckBox popupMultiAccount;

    private JComboBox searchEngine;

    /**
     * Lists the external systems by display name. The same name selects the card in
     * extSystemConfigPanel and is the value actionPerformed stores.
     */
    private final JComboBox comboExtSystem = new JComboBox();
    /**
     * A field initializer creates this pane, so its three config panels read their initial values
     * from ConfigurationManager before the constructor body calls loadGuiConfigurations.
     */
    private final ExtSystemTabbedPane extSystemConfigPanel =
            new ExtSystemTabbedPane();

    /**
     * Maps each skin key to its display name for the skins offered under the current firm type and
     * locale. Insertion order decides the combo order, and guiStyleActionListener searches the
     * values for the chosen name, so if two keys shared a display name the first one inserted
     * would win.
     */
    private Map<String, String> skinNames = new LinkedHashMap<String, String>();

    /**
     * Creates the <tt>GeneralConfigurationPanel</tt>.
     */
    public GeneralConfigurationPanel(){
        // Only widgets with fixed label text are built here. The cloud checkbox gets no text yet,
        // because its label needs the cloud name that initGUI chooses by firm type.
        fwAutoUpdate
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.AUTO_FIRM_UPDATE"));

        outputDebugLog
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.OUTPUT_DEBUGLOG"));

        // Six columns wide, enough room for a five-digit port.
        clientPortField = new JTextField(6);
        autoSyncPBXContacts
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.AUTO_SYNC_CONTACTS_PBX"));
        autoSyncCloudContacts = new SIPCommCheckBox();

        popupTimingAtReceived
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_WHEN_RECEIVED"));
        popupTimingAtAnswer
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_WHEN_ANSWER"));
        popupForEachCall
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_FOR_EACH_CALL"));
        popupNotdispose
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_NOTDISPOSE"));
        popupVisibleCallTo
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_VISIBLE_CALL_TO"));
        copyPeerNumToClipboard
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_COPY_PEERNUM_TO_CLIPBOARD"));

        receiveMsgVisible
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.RECV_INFO_MSG_VISIBLE"));
        unuseSoftPhone
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.UNUSE_SOFTPHONE"));
        popupMultiAccount
                = new SIPCommCheckBox(
                        Resources.getString("plugin.generalconfig.POPUP_MULTI_ACCOUNT"));

        searchEngine = new JComboBox();

        // The order matters. initGUI reads the current language, skin, phone type and search
        // engine while it builds, and initDefaults then puts the stored values into the widgets
        // after all listeners are attached. Checkbox setSelected calls raise no action events, but
        // the combo setters in initDefaults do, so those values pass once through actionPerformed
        // and are written back unchanged.
        ConfigurationManager.loadGuiConfigurations();
        initGUI();
        initDefaults();
    }

    /**
     * Initializes the GUI.
     */
    private void initGUI() {
        // The cloud service name shown to the user depends on the firm type: the OEM_MEGA build
        // uses its own resource and every other build uses the MOT one. MotConfigPanel makes the
        // same choice twice.
        final String tmpCloudName = (
                    CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA)
                ? "app.info.CLOUDNAME_OEM_MEGA"
                : "app.info.CLOUDNAME_MOT");
        // The AUTO_SYNC_CONTACTS_CLOUD resource is a template, and the chosen cloud name is passed
        // in as its argument.
        autoSyncCloudContacts.setText(
                Resources.getString(
                        "plugin.generalconfig.AUTO_SYNC_CONTACTS_CLOUD"
                        , Resources.getString(tmpCloudName)));

        JScrollPane scrollPane = new JScrollPane();

        scrollPane.getViewport().setView(mainPanel);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);

        // The scroll pane asks for 1000 by 520 pixels, and content larger than that scrolls.
        scrollPane.setPreferredSize(new Dimension(1000, 520));

        // GridLayout gives the three column panels equal widths whatever their content.
        mainPanel.setLayout(new GridLayout(1, 3));

        JPanel leftPanel = new TransparentPanel(new BorderLayout());
        JPanel centerPanel = new TransparentPanel(new BorderLayout());
        JPanel rightPanel = new TransparentPanel(new BorderLayout());

        int w = 233;
        if (w <= 0)
            w = 100;
        int h = 420;
        if (h <= 0)
            h = 100;
        // Each column asks for 233 by 420 pixels. In the grid that makes a 699-pixel-wide row,
        // which fits inside the 1000-pixel scroll pane.
        Dimension size = new Dimension(w, h);
        leftPanel.setPreferredSize(size);
        centerPanel.setPreferredSize(size);
        rightPanel.setPreferredSize(size);

        mainPanel.add(leftPanel);
        mainPanel.add(centerPanel);
        mainPanel.add(rightPanel);

        /**
         * --- 左側 ---
         */
        leftPanel.setBorder(BorderFactory.createTitledBorder(
                Resources.getString("plugin.generalconfig.GENERAL_CONFIG_WINDOW")));

        /**
         * 左側一式パネル
         *  - 言語設定
         *  - 内部デバッグログ出力設定
         *  - スキン（GUIスタイル）設定
         *  - REGISTERポート設定
         */
        JPanel generalConfigPanel = new TransparentPanel();
        BoxLayout layout
            = new BoxLayout(generalConfigPanel, BoxLayout.Y_AXIS);
        generalConfigPanel.setLayout(layout);
        // NORTH keeps the stacked settings at their preferred height at the top of the column
        // instead of stretching them to the column's full height.
        leftPanel.add(generalConfigPanel, BorderLayout.NORTH);

        /**
         * 言語設定
         */
        JPanel localeConfigPanel = new TransparentPanel();
        layout = new BoxLayout(localeConfigPanel, BoxLayout.X_AXIS);
        localeConfigPanel.setLayout(layout);
        localeConfigPanel.add(
                new JLabel(
                        Resources.getString(
                                "plugin.generalconfig.DEFAULT_LANGUAGE")));
        localeConfigPanel.add(Box.createHorizontalStrut(4));
        // Each locale is listed by its language name in its own language, so the list reads the
        // same whatever the current UI language is.
        Iterator<Locale> iter
            = Resources.getResources().getAvailableLocales();
        while(iter.hasNext())
        {
            Locale locale = iter.next();
            localesConfigComboBox.addItem(locale.getDisplayLanguage(locale));
        }
        // The selection is set before the listener is attached, so building the panel neither
        // calls setLanguage nor shows the restart popup. Items hold each locale's name in its own
        // language (Japanese as 日本語), and this lookup uses the same wording. A
        // string that matches no item leaves the first item selected.
        localesConfigComboBox
            .setSelectedItem(
                ConfigurationManager.getCurrentLanguage().getDisplayLanguage(
                    ConfigurationManager.getCurrentLanguage()));
        localesConfigComboBox.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // The selected string is compared with the same display-name computation
                        // used to fill the box, and the first locale whose name equals it wins.
                        String language
                        = (String)localesConfigComboBox.getSelectedItem();
                        Iterator<Locale> iter
                            = Resources.getResources().getAvailableLocales();
                        while(iter.hasNext())
                        {
                            Locale locale = iter.next();
                            if(locale.getDisplayLanguage(locale).equals(language))
                            {
                                // The language is saved first. Both rebuild calls that follow work
                                // from the passed locale and may themselves save a fallback skin
                                // or search engine for it.
                                ConfigurationManager.setLanguage(locale);
                                setGuiStyleSelectBox(locale);
                                setSearchEngineSelectBox(locale);
                                break;
                            }
                        }
                        // This notice appears after the loop whether or not any locale matched.
                        GeneralConfigPluginActivator.getUIService()
                                .getPopupDialog().showMessagePopupDialog(
                               Resources.getString(
                                       "plugin.generalconfig.MSG_NEED_RESTART"));
                    }
                });
        localeConfigPanel.add(localesConfigComboBox);
        generalConfigPanel.add(localeConfigPanel);
        generalConfigPanel.add(Box.createVerticalStrut(4));

        /**
         * MOTファームアップウェア自動更新通知設定
         */
        JPanel fwAutoUpdatePanel = new TransparentPanel();
        layout = new BoxLayout(fwAutoUpdatePanel, BoxLayout.X_AXIS);
        fwAutoUpdatePanel.setLayout(layout);
        fwAutoUpdatePanel.add(fwAutoUpdate);
        fwAutoUpdatePanel.add(Box.createHorizontalGlue());
        generalConfigPanel.add(fwAutoUpdatePanel);

        generalConfigPanel.add(new JSeparator());
        // The checkbox listeners are attached now, but the stored values are applied only later in
        // initDefaults. setSelected raises no action event, so nothing is written back during
        // construction.
        fwAutoUpdate.addActionListener(this);

        /**
         * 内部デバッグログ出力設定
         */
        JPanel outputDebugLogPanel = new TransparentPanel();
        layout = new BoxLayout(outputDebugLogPanel, BoxLayout.X_AXIS);
        outputDebugLogPanel.setLayout(layout);
        outputDebugLogPanel.add(outputDebugLog);
        outputDebugLogPanel.add(Box.createHorizontalGlue());
        generalConfigPanel.add(outputDebugLogPanel);

        generalConfigPanel.add(new JSeparator());
        outputDebugLog.addActionListener(this);

        generalConfigPanel.add(Box.createVerticalStrut(4));

        /**
         * スキン（GUIスタイル）設定
         */
        JPanel guiStylesPanel = new TransparentPanel();
        layout = new BoxLayout(guiStylesPanel, BoxLayout.X_AXIS);
        guiStylesPanel.setLayout(layout);
        guiStylesPanel.add(
                    new JLabel(
                            Resources.getString(
                                    "plugin.generalconfig.SKIN")));
        guiStylesPanel.add(Box.createHorizontalStrut(4));
        // The first build uses the configured language. If the box ends with no selection, which
        // happens when no offered skin matches the stored style or its fallback, the warning below
        // appears while the panel is still being constructed.
        setGuiStyleSelectBox(ConfigurationManager.getCurrentLanguage());
        if (guiStylesConfigComboBox.getSelectedItem() == null) {
            GeneralConfigPluginActivator.getUIService().getPopupDialog()
                    .showMessagePopupDialog(
                        Resources.getString(
                            "plugin.generalconfig.SKIN_NOSELECT_WARN"));
        }
        guiStylesPanel.add(guiStylesConfigComboBox);
        generalConfigPanel.add(guiStylesPanel);

        generalConfigPanel.add(Box.createVerticalStrut(4));
        generalConfigPanel.add(new JSeparator());
        generalConfigPanel.add(Box.createVerticalStrut(4));

        /**
         * REGISTERポート設定
         */
        JPanel sipClientPortConfigPanel = new TransparentPanel();
        layout = new BoxLayout(sipClientPortConfigPanel, BoxLayout.X_AXIS);
        sipClientPortConfigPanel.setLayout(layout);
        sipClientPortConfigPanel.add(
                new JLabel(
                        Resources.getString(
                                "plugin.generalconfig.SIP_CLIENT_PORT")));
        sipClientPortConfigPanel.add(Box.createHorizontalStrut(4));
        sipClientPortConfigPanel.add(clientPortField);

        clientPortField.addFocusListener(
                new FocusListener() {
                    // Holds the text the field had when it gained focus, which is put back when
                    // the new text is rejected.
                    private String oldValue = null;
                    @Override
                    public void focusLost(FocusEvent e) {
                        try {
                            // The accepted range is 1 to 65535. Integer.valueOf throws
                            // NumberFormatException for empty text, letters or values beyond int
                            // range, and the explicit throw sends out-of-range numbers to the same
                            // catch. For example, "5060" is saved, while "0", "70000" or "abc"
                            // show the error and restore the earlier text.
                            int port = Integer.valueOf(clientPortField.getText());
                            if (port <= 0 || port > 65535)
                                throw new NumberFormatException("Not a port number");
                            // The port is saved only after both checks pass.
                            ConfigurationManager.setClientPort(port);
                        } catch (NumberFormatException ex) {
                            String error = Resources.getString(
                                    "plugin.generalconfig.ERROR_PORT_NUMBER");
                            GeneralConfigPluginActivator.getUIService()
                                    .getPopupDialog().showMessagePopupDialog(
                                        error, error, 0);
                            clientPortField.setText(oldValue);
                        }
                    }

                    @Override
                    public void focusGained(FocusEvent e) {
                        oldValue = clientPortField.getText();
                    }

                });
        generalConfigPanel.add(sipClientPortConfigPanel);

        /**
         * リスタート通知
         */
        JPanel warnPanel = new TransparentPanel();
        layout = new BoxLayout(warnPanel, BoxLayout.X_AXIS);
        warnPanel.setLayout(layout);
        // A grey 8-point note with a leading asterisk that repeats the restart message under the
        // port row.
        JLabel warnLabel = new JLabel(
                "* " + Resources.getString("plugin.generalconfig.MSG_NEED_RESTART"));
        warnLabel.setForeground(Color.GRAY);
        warnLabel.setFont(warnLabel.getFont().deriveFont(8f));
        warnPanel.add(warnLabel);
        warnPanel.add(Box.createHorizontalGlue());
        generalConfigPanel.add(warnPanel);

        generalConfigPanel.add(new JSeparator());

        generalConfigPanel.add(Box.createVerticalStrut(4));

        /**
         * phone動作設定
         */
        JPanel phoneTypePanel = new TransparentPanel();
        layout = new BoxLayout(phoneTypePanel, BoxLayout.X_AXIS);
        phoneTypePanel.setLayout(layout);
        // The item order must match CONNECTED_AS_PARENT_OF_PHONE, CONNECTED_AS_CHILD_OF_PHONE and
        // CONNECTED_NONE, 0 to 2, because the index is what is stored.
        connectedPhoneType = new JComboBox(
            new Object[] {
                Resources.getString(
                    "plugin.generalconfig.CONNECTED_PHONE_TYPE_AS_PARENT_OF_PHONE"),
                Resources.getString(
                    "plugin.generalconfig.CONNECTED_PHONE_TYPE_AS_CHILD_OF_PHONE"),
                Resources.getString(
                    "plugin.generalconfig.CONNECTED_PHONE_TYPE_NONE")
        });
        phoneTypePanel.add(
                new JLabel(
                        Resources.getString(
                                "plugin.generalconfig.CONNECTED_PHONE_TYPE")));
        phoneTypePanel.add(Box.createHorizontalStrut(4));
        phoneTypePanel.add(connectedPhoneType);
        generalConfigPanel.add(phoneTypePanel);
        // The stored index is applied before the listener is attached, so building the panel
        // neither writes it back nor shows the restart popup. A stored value outside 0 to 2 would
        // make setSelectedIndex throw IllegalArgumentException.
        connectedPhoneType.setSelectedIndex(
            ConfigurationManager.getConnectedPhoneType());
        connectedPhoneType.addActionListener(this);

        JPanel autoSyncPanel = new TransparentPanel();
        autoSyncPanel.setBorder(
            BorderFactory.createTitledBorder(
                Resources.getString("plugin.generalconfig.AUTO_SYNC_CONTACTS")));
        layout = new BoxLayout(autoSyncPanel, BoxLayout.X_AXIS);
        autoSyncPanel.setLayout(layout);
        JPanel autoSyncCheckPanel = new TransparentPanel();
        layout = new BoxLayout(autoSyncCheckPanel, BoxLayout.Y_AXIS);
        autoSyncCheckPanel.setLayout(layout);
        // Both sync checkboxes share one titled box. actionPerformed saves each of them and asks
        // for a restart.
        autoSyncCheckPanel.add(autoSyncPBXContacts);
        autoSyncCheckPanel.add(autoSyncCloudContacts);
        autoSyncPanel.add(autoSyncCheckPanel);
        autoSyncPanel.add(Box.createHorizontalGlue());

        generalConfigPanel.add(Box.createVerticalStrut(8));
        generalConfigPanel.add(new JSeparator());
        generalConfigPanel.add(autoSyncPanel);

        autoSyncPBXContacts.addActionListener(this);
        autoSyncCloudContacts.addActionListener(this);

        /**
         * --- 中央 ---
         */
        centerPanel.setBorder(BorderFactory.createTitledBorder(
                Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW")));

        /*************************************************************
         * 着信・発信情報ポップアップ設定パネル - ここから
         */

        /**
         * 上位レイアウト
         */
        JPanel popupConfigPanel = new TransparentPanel();
        layout = new BoxLayout(popupConfigPanel, BoxLayout.Y_AXIS);
        popupConfigPanel.setLayout(layout);
        centerPanel.add(popupConfigPanel, BorderLayout.NORTH);


        /**
         * ポップアップ表示位置
         */
        JPanel popupPositionPanel = new TransparentPanel();
        layout = new BoxLayout(popupPositionPanel, BoxLayout.X_AXIS);
        popupPositionPanel.setLayout(layout);
        // Nine positions, listed column by column: left top, middle and bottom, then the center
        // column, then the right column. The index is stored, so index 4 is center-middle and
        // index 8 is right-bottom.
        popupPosition = new JComboBox(
            new Object[] {
                Resources.getString(
                    "plugin.generalconfig.POS_LEFT_TOP"),
                Resources.getString(
                    "plugin.generalconfig.POS_LEFT_MID"),
                Resources.getString(
                    "plugin.generalconfig.POS_LEFT_BOT"),
                Resources.getString(
                    "plugin.generalconfig.POS_CENTER_TOP"),
                Resources.getString(
                    "plugin.generalconfig.POS_CENTER_MID"),
                Resources.getString(
                    "plugin.generalconfig.POS_CENTER_BOT"),
                Resources.getString(
                    "plugin.generalconfig.POS_RIGHT_TOP"),
                Resources.getString(
                    "plugin.generalconfig.POS_RIGHT_MID"),
                Resources.getString(
                    "plugin.generalconfig.POS_RIGHT_BOT")
        });
        popupPositionPanel.add(
                new JLabel(
                        Resources.getString(
                                "plugin.generalconfig.RECV_INFO_WINDOW_POSITION")));
        popupPositionPanel.add(Box.createHorizontalStrut(4));
        popupPositionPanel.add(popupPosition);
        popupConfigPanel.add(popupPositionPanel);

        /**
         * ポップアップ最前表示設定
         */
        JPanel showFrontPanel = new TransparentPanel();
        showFrontPanel.setLayout(new BoxLayout(
            showFrontPanel, BoxLayout.X_AXIS));
        showFrontPanel.add(
            new JLabel(
                Resources.getString(
                    "plugin.generalconfig.RECV_INFO_WINDOW_DISPLAY_STYLE")));
        showFrontPanel.add(Box.createHorizontalStrut(4));
        // Indices 0, 1 and 2 match SHOWFRONT_TYPE_FRONT, SHOWFRONT_TYPE_BACK and
        // SHOWFRONT_TYPE_ICONIZED, because the index is what gets stored.
        popupShowFrontBack = new JComboBox(
                new Object[] {
                    Resources.getString(
                        "plugin.generalconfig.RECV_INFO_WINDOW_DISPLAY_TO_FRONT"),
                    Resources.getString(
                        "plugin.generalconfig.RECV_INFO_WINDOW_DISPLAY_TO_BACK"),
                    Resources.getString(
                        "plugin.generalconfig.RECV_INFO_WINDOW_DISPLAY_ICONIZED")
        });
        showFrontPanel.add(popupShowFrontBack);
        popupConfigPanel.add(showFrontPanel);

        /**
         * ポップアップの表示タイミング
         *    着信時 or 応答時
         */
        JPanel popupTimingPanel = new TransparentPanel();
        popupTimingPanel.setLayout(
                new BoxLayout(popupTimingPanel,
                        BoxLayout.X_AXIS));
        // The two timing choices are separate checkboxes, so both can be checked at once. This
        // panel does not make them exclusive.
        popupTimingPanel.add(popupTimingAtReceived);
        popupTimingPanel.add(Box.createHorizontalGlue());
        popupConfigPanel.add(popupTimingPanel);

        JPanel popupTimingAnswerPanel
                = new TransparentPanel();
        layout = new BoxLayout (popupTimingAnswerPanel, BoxLayout.X_AXIS);
        popupTimingAnswerPanel.setLayout(layout);
        popupTimingAnswerPanel.add(popupTimingAtAnswer);
        popupTimingAnswerPanel.add(Box.createHorizontalGlue());
        popupConfigPanel.add(popupTimingAnswerPanel);

        /**
         * コール毎のポップアップ表示（着信通知条件）
         */
        JPanel popupForEachCallPanel = new TransparentPanel();
        layout = new BoxLayout(popupForEachCallPanel, BoxLayout.X_AXIS);
        popupForEachCallPanel.setLayout(layout);
        popupForEachCallPanel.add(popupForEachCall);
        popupForEachCallPanel.add(Box.createHorizontalGlue());
        popupConfigPanel.add(popupForEachCallPanel);

        /**
         * ポップアップ保持
         */
        JPanel popupNotDisposePanel = new TransparentPanel();
        layout = new BoxLayout(popupNotDisposePanel, BoxLayout.X_AXIS);
        popupNotDisposePanel.setLayout(layout);
        popupNotDisposePanel.add(popupNotdispose);
        popupNotDisposePanel.add(Box.createHorizontalGlue());
        popupConfigPanel.add(popupNotDisposePanel);

        /**
         * コール先表示
         */
        JPanel showRecvNumberPanel = new TransparentPanel();
        layout = new BoxLayout(showRecvNumberPanel, BoxLayout.X_AXIS);
        showRecvNumberPanel.setLayout(layout);
        showRecvNumberPanel.add(popupVisibleCallTo);
        showRecvNumberPanel.add(Box.createHorizontalGlue());
        popupConfigPanel.add(showRecvNumberPanel);

        /**
         * 相手番号のクリップボードへのコピー
         */
        JPanel copyToClipboardPanel = new TransparentPanel();
        layout = new BoxLayout(copyToClipboardPanel, BoxLayout.X_AXIS);
        copyToClipboardPanel.setLayout(layout);
        copyToClipboardPanel.add(copyPeerNumToClipboard);
        copyToClipboardPanel.add(Box.createHorizontalGlue());
        popupConfigPanel.add(copyToClipboardPanel);

        /**
         * 検索エンジン
         */
        JPanel searchEnginePanel = new TransparentPanel();
        layout = new BoxLayout(searchEnginePanel, BoxLayout.X_AXIS);
        searchEnginePanel.setLayout(layout);
        setSearchEngineSelectBox();
        searchEnginePanel.add(
                new JLabel(
                        Resources.getString(
                                "plugin.generalconfig.SEARCH_ENGINE")));
        searchEnginePanel.add(Box.createHorizontalStrut(4));
        searchEnginePanel.add(searchEngine);
        popupConfigPanel.add(searchEnginePanel);
        popupConfigPanel.add(Box.createVerticalStrut(4));

        /**
         * ポップアップを閉じるまでの時間
         */
        final String sec = Resources.getString("service.gui.SECONDS");
        // Each item is the number followed by the localized seconds word. The setting stores the
        // index, not the number, so index 6 means 30 seconds and index 9 means 180 seconds.
        // Inserting a new value would shift the meaning of every later stored choice.
        popupCloseDelay = new JComboBox(new Object[] {
                0 +sec, 1 +sec, 2 +sec, 3 +sec, 4 +sec, 5 +sec,
                30+sec, 60+sec, 120+sec, 180+sec
        });
        JPanel closeDelayPanel = new TransparentPanel();
        layout = new BoxLayout(closeDelayPanel, BoxLayout.X_AXIS);
        closeDelayPanel.setLayout(layout);
        closeDelayPanel.add(
            new JLabel(
                Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_CLOSE_DELAY")));
        closeDelayPanel.add(Box.createHorizontalStrut(4));
        closeDelayPanel.add(popupCloseDelay);
        popupConfigPanel.add(closeDelayPanel);

        /**
         * 電話受信メッセージ
         */
        JPanel showMessagePanel = new TransparentPanel();
        layout = new BoxLayout(showMessagePanel, BoxLayout.X_AXIS);
        showMessagePanel.setLayout(layout);
        showMessagePanel.add(receiveMsgVisible);
        showMessagePanel.add(Box.createHorizontalGlue());
        popupConfigPanel.add(showMessagePanel);

        /**
         * 着信・発信情報ポップアップ設定パネル - ここまで
         *************************************************************/

        popupPosition.addActionListener(this);
        // These listeners are attached after the widgets exist and before initDefaults runs. The
        // combo selections made by initDefaults therefore reach actionPerformed and store the same
        // index again.
        popupTimingAtReceived.addActionListener(this);
        popupTimingAtAnswer.addActionListener(this);
        popupForEachCall.addActionListener(this);
        popupNotdispose.addActionListener(this);
        popupVisibleCallTo.addActionListener(this);
        popupShowFrontBack.addActionListener(this);
        copyPeerNumToClipboard.addActionListener(this);
        popupCloseDelay.addActionListener(this);
        receiveMsgVisible.addActionListener(this);
        unuseSoftPhone.addActionListener(this);

        /**
         * --- 右側 ---
         * EXTシステムとの連携設定
         */

        rightPanel.setBorder(
            BorderFactory.createTitledBorder(
                Resources.getString(
                    "plugin.generalconfig.EXTSYS_CONFIG")));

        // The combo lists whatever display names ExtSystems provides. Only names that match a card
        // in ExtSystemTabbedPane, or ExtSystem5's name, change the visible card.
        String[] list = ExtSystems.getDispNameList();
        for (int i = 0; i < list.length; i++)
            comboExtSystem.addItem(list[i]);
        // The listener is attached before initDefaults selects the stored system, so that
        // selection also passes through actionPerformed and saves the same name.
        comboExtSystem.addActionListener(this);

        JPanel comboPanel = new TransparentPanel();
        comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));
        comboPanel.add(
            new JLabel(
                Resources.getString("plugin.generalconfig.COMBO_EXT_SYSTEM")));
        comboPanel.add(Box.createHorizontalStrut(4));
        comboPanel.add(comboExtSystem);
        rightPanel.add(comboPanel, BorderLayout.NORTH);

        JPanel extSysPanel = new TransparentPanel();
        extSysPanel.setLayout(new BoxLayout(extSysPanel, BoxLayout.Y_AXIS));
        // The empty border adds 5-pixel margins at the top and sides, and the titled border with
        // an empty title draws a frame around the card area.
        extSysPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(5, 5, 0, 5),
                        BorderFactory.createTitledBorder("")));
        extSysPanel.add(extSystemConfigPanel);

        rightPanel.add(extSysPanel, BorderLayout.CENTER);
    }

    /*
     * スキン用選択ボックス変更時のコールバック
     * （Locale環境設定時にも使用する）
     */
    private ActionListener guiStyleActionListener
        = new ActionListener()
        {
            // Maps the chosen display name back to its skin key by scanning the skinNames values
            // in insertion order, and saves the first match. If nothing matches, nothing is saved,
            // but the restart notice still appears.
            public void actionPerformed(ActionEvent e)
            {
                String skinName
                    = (String)guiStylesConfigComboBox.getSelectedItem();
                Iterator<Map.Entry<String, String>> entrySets
                    = skinNames.entrySet().iterator();
                while (entrySets.hasNext()) {
                    Map.Entry<String, String> entry = entrySets.next();
                    if (entry.getValue().equals(skinName)) {
                        ConfigurationManager.setGuiStyle(entry.getKey());
                        break;
                    }
                }
                GeneralConfigPluginActivator.getUIService()
                        .getPopupDialog().showMessagePopupDialog(
                       Resources.getString(
                               "plugin.generalconfig.MSG_NEED_RESTART"));
            }
        };

    /*
     * スキン用選択ボックスを環境言語に応じて初期化する
     */
    private void setGuiStyleSelectBox(Locale locale) {
        // The listener is removed first because the refill fires action events: adding the first
        // item auto-selects it, and setSelectedItem fires too. Without the removal, a rebuild
        // would save a skin and show the restart popup. The listener is attached again at the end,
        // and removing it on the first call, before it was ever added, has no effect.
        guiStylesConfigComboBox.removeActionListener(guiStyleActionListener);
        guiStylesConfigComboBox.removeAllItems();
        skinNames.clear();

        /**
         * 環境言語に応じて選択可能なスキン名目録を作成
         */
        if (CompileUtils.isFirmType(CompileUtils.FirmType.POS)) {
            skinNames.put("pos",
                    Resources.getString("plugin.generalconfig.SKIN_POS"));

        } else if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA)) {
            skinNames.put("mega",
                    Resources.getString("plugin.generalconfig.SKIN_MEGA"));

        } else if (Locale.JAPANESE.equals(locale)) {
            /**
             * 日本語環境
             */
            skinNames.put("steel",
                    Resources.getString("plugin.generalconfig.SKIN_STEEL"));
            skinNames.put("retro",
                    Resources.getString("plugin.generalconfig.SKIN_RETRO"));
            skinNames.put("standard",
                    Resources.getString("plugin.generalconfig.SKIN_STANDARD"));
            skinNames.put("bear",
                    Resources.getString("plugin.generalconfig.SKIN_BEAR"));
            skinNames.put("classic",
                    Resources.getString("plugin.generalconfig.SKIN_CLASSIC"));
        } else if (Locale.ENGLISH.equals(locale)) {
            // The English key carries the language suffix ("standard_en"), the same form the
            // fallback below produces for English.
            skinNames.put("standard_" + locale.getLanguage(),
                    Resources.getString("plugin.generalconfig.SKIN_STANDARD"));
        } else {
            skinNames.put("standard",
                    Resources.getString("plugin.generalconfig.SKIN_STANDARD"));
        }

        /**
         * 従前からのスキン名設定を復活
         */
        String current = ConfigurationManager.getGuiStyle();
        boolean found = false;
        ArrayList<String> availableSkins
            = Resources.getResources().getAvailableSkins();
        Iterator<String> iter = skinNames.keySet().iterator();
        while(iter.hasNext())
        {
            String skin = iter.next();
            // Keys that the resources do not list are left out of the combo, so the box can end up
            // empty, for example when the only offered skin is not installed.
            if (availableSkins.contains(skin)) {
                guiStylesConfigComboBox.addItem(skinNames.get(skin));
                if (skin.equals(current))
                    found = true;
            }
        }

        /**
         * 環境言語に応じた既定値STANDARDの設定
         */
        if (! found) {
            // Fallback when the stored style is not offered: "standard_" plus the language for
            // English, that is "standard_en", otherwise "standard". It is saved at once so the
            // configuration matches what is shown.
            if (locale.equals(Locale.ENGLISH))
                current = "standard_" + locale.getLanguage();
            else
                current = "standard";
            // Saved directly, because the listener is detached at this point.
            ConfigurationManager.setGuiStyle(current);
        }
        // The selection goes through the display name. If the key has no entry in skinNames, as
        // with the standard fallback in a POS or OEM_MEGA build, the lookup returns null and
        // setSelectedItem(null) clears the selection, which initGUI then reports. If the name
        // exists but is not an item, the call is ignored and the first added item stays selected.
        guiStylesConfigComboBox.setSelectedItem(skinNames.get(current));

        guiStylesConfigComboBox.addActionListener(guiStyleActionListener);
    }

    /**
     * 検索エンジン用選択ボックス変更時のコールバック
     */
    private ActionListener searchEngineActionListener
            = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Stores the display name exactly as shown in the box.
                ConfigurationManager
                    .setSearchEngine((String)searchEngine.getSelectedItem());
            }
        };

    /**
     * 検索エンジン用選択ボックスを初期化する
     */
    private void setSearchEngineSelectBox() {
        // The first build uses the configured language. Later rebuilds
        // from the language listener use the chosen locale.
        setSearchEngineSelectBox(ConfigurationManager.getCurrentLanguage());
    }

    /**
     * 検索エンジン用選択ボックスを環境言語に応じて初期化する
     */
    private void setSearchEngineSelectBox(Locale locale) {
        // Same detach, refill and reattach pattern as the skin box, so rebuilding for a new locale
        // does not store a search engine through the listener.
        searchEngine.removeActionListener(searchEngineActionListener);
        searchEngine.removeAllItems();

        final String tag = "plugin.generalconfig.SEARCH_ENGINE";
        // Read straight from the configuration service under the same key the settings defaults
        // use. It is compared with each engine's key, not with its display name.
        String current = GeneralConfigPluginActivator.getConfigurationService()
                .getString(tag);

        boolean found = false;
        // The engine list depends on the locale, so a stored engine can be valid in one language
        // and absent in another.
        SearchEngine searchEngineMgr = new SearchEngine(locale);
        List<String> engines = searchEngineMgr.getNames();
        for (String engine : engines) {
            searchEngine.addItem(engine);
            if (searchEngineMgr.getKey(engine).equals(current))
                found = true;
        }

        /**
         * 設定値が候補にない場合は既定値を設定
         */
        if (! found) {
            // When the stored key is not among this locale's engines, the settings default is
            // written first. The selection below reads the value through ConfigurationManager, so
            // this write has to come before it.
            current = Resources.getSettingsString(tag);
            GeneralConfigPluginActivator.getConfigurationService()
                    .setProperty(tag, current);
        }
        // If the value is not one of the items, setSelectedItem leaves the selection unchanged,
        // and after the refill that is the first engine added.
        searchEngine.setSelectedItem(ConfigurationManager.getSearchEngine());

        searchEngine.addActionListener(searchEngineActionListener);
    }

    /**
     * Initializes the UI components with the stored settings.
     */
    private void initDefaults() {
        // Only these widgets are filled here. The language, skin, phone-type and search boxes
        // already got their selections in initGUI.
        fwAutoUpdate.setSelected(ConfigurationManager.getFwAutoUpdate());
        outputDebugLog.setSelected(ConfigurationManager.getOutputDebugLog());
        clientPortField.setText(String.valueOf(ConfigurationManager.getClientPort()));
        autoSyncPBXContacts.setSelected(
                ConfigurationManager.getAutoSyncPBXContacts());
        autoSyncCloudContacts.setSelected(
                ConfigurationManager.getAutoSyncCloudContacts());
        popupTimingAtReceived.setSelected(
                ConfigurationManager.getPopupTimingAtReceived());
        popupTimingAtAnswer.setSelected(
                ConfigurationManager.getPopupTimingAtAnswer());
        popupForEachCall.setSelected(
                ConfigurationManager.getPopupForEachCall());
        popupNotdispose.setSelected(
                ConfigurationManager.getPopupNotDispose());
        popupVisibleCallTo.setSelected(
                ConfigurationManager.getPopupVisibleCallTo());

        popupShowFrontBack.setSelectedIndex(
                ConfigurationManager.getPopupShowFrontBack());
        copyPeerNumToClipboard.setSelected(
                ConfigurationManager.getCopyPeerNumToClipboard());

        receiveMsgVisible.setSelected(
                ConfigurationManager.getReceiveMsgVisible());
        unuseSoftPhone.setSelected(
                ConfigurationManager.getMotphoneConnected());

        popupPosition.setSelectedIndex(
                ConfigurationManager.getPopupPosition());

        // The stored system's display name selects both the combo and the card. The combo listener
        // is already attached, so the first call also goes through actionPerformed, which saves
        // the name and selects the card, and the second call selects it again.
        comboExtSystem.setSelectedItem(ConfigurationManager.getComboExtSystem().getDispName());
        extSystemConfigPanel.selectTabByDispName(ConfigurationManager.getComboExtSystem().getDispName());
        popupCloseDelay.setSelectedIndex(
                ConfigurationManager.getPopupCloseDelay());
    }

	/**
	 * One handler for most widgets in the three columns. It finds the widget by the identity of
	 * the event source and saves its current value, and for the phone type and the two
	 * contact-sync boxes it also shows the restart notice once at the end. Events from any other
	 * source are ignored.
	 */
	public void actionPerformed(ActionEvent event) {
        Object sourceObject = event.getSource();
        boolean showRestartMsg = false;

        if (sourceObject.equals(popupTimingAtReceived)) {
            ConfigurationManager
                .setPopupTimingAtReceived(popupTimingAtReceived.isSelected());
        } else if (sourceObject.equals(popupTimingAtAnswer)) {
            ConfigurationManager
                .setPopupTimingAtAnswer(popupTimingAtAnswer.isSelected());
        } else if (sourceObject.equals(popupForEachCall)) {
            ConfigurationManager
                .setPopupForEachCall(popupForEachCall.isSelected());
        } else if (sourceObject.equals(popupNotdispose)) {
            ConfigurationManager
                .setPopupNotDispose(popupNotdispose.isSelected());
        } else if (sourceObject.equals(popupVisibleCallTo)) {
            ConfigurationManager
                .setPopupVisibleCallTo(popupVisibleCallTo.isSelected());

        } else if (sourceObject.equals(popupShowFrontBack)) {
            ConfigurationManager
                .setPopupShowFrontBack(popupShowFrontBack.getSelectedIndex());
        } else if (sourceObject.equals(copyPeerNumToClipboard)) {
            ConfigurationManager
            .setCopyPeerNumToClipboard(copyPeerNumToClipboard.isSelected());
        } else if (sourceObject.equals(popupCloseDelay)) {
            ConfigurationManager
                .setPopupCloseDelay(popupCloseDelay.getSelectedIndex());
        } else if (sourceObject.equals(popupPosition)) {
            ConfigurationManager
                .setPopupPosition(popupPosition.getSelectedIndex());
        } else if (sourceObject.equals(receiveMsgVisible)) {
            ConfigurationManager
                .setReceiveMsgVisible(receiveMsgVisible.isSelected());
        } else if (sourceObject.equals(unuseSoftPhone)) {
            // Checking unuseSoftPhone enables popupMultiAccount, and unchecking it both disables
            // and unchecks popupMultiAccount.
            boolean selected = unuseSoftPhone.isSelected();
            ConfigurationManager.setMotphoneConnected(selected);
            popupMultiAccount.setEnabled(selected);
            if (! selected)
                popupMultiAccount.setSelected(false);

        } else if (sourceObject.equals(comboExtSystem)) {
            String value = (String) comboExtSystem.getSelectedItem();
            ConfigurationManager.setComboExtSystem(value);
            extSystemConfigPanel.selectTabByDispName(value);

        } else if (sourceObject.equals(fwAutoUpdate)) {
            ConfigurationManager.setFwAutoUpdate(fwAutoUpdate.isSelected());
        } else if (sourceObject.equals(outputDebugLog)) {
            ConfigurationManager.setOutputDebugLog(outputDebugLog.isSelected());
        } else if (sourceObject.equals(connectedPhoneType)) {
            // The index is saved as it is; the CONNECTED_ constants give its meaning.
            int index = connectedPhoneType.getSelectedIndex();
            ConfigurationManager
                .setConnectedPhoneType(index);
            // popupMultiAccount is usable only for CONNECTED_NONE, index 2, and choosing index 0
            // or 1 disables and unchecks it. The unuseSoftPhone branch uses a different condition,
            // so whichever event came last decides the state.
            boolean connectedNone = (index == CONNECTED_NONE);
            popupMultiAccount.setEnabled(connectedNone);
            if (! connectedNone)
                popupMultiAccount.setSelected(false);
            showRestartMsg = true;
        } else if (sourceObject.equals(autoSyncPBXContacts)) {
            ConfigurationManager
                .setAutoSyncPBXContacts(autoSyncPBXContacts.isSelected());
            showRestartMsg = true;
        } else if (sourceObject.equals(autoSyncCloudContacts)) {
            ConfigurationManager
                .setAutoSyncCloudContacts(autoSyncCloudContacts.isSelected());
            showRestartMsg = true;
        }

        // At most one branch runs per event, so at most one restart popup appears even though
        // three branches set the flag.
        if (showRestartMsg)
            GeneralConfigPluginActivator.getUIService().getPopupDialog()
                    .showMessagePopupDialog(
                       Resources.getString(
                               "plugin.generalconfig.MSG_NEED_RESTART"));
    }

    /**
     * 外部システムとの連携設定
     *    選択された外部システムに応じて設定パネルを切り替える
     */
    private class ExtSystemTabbedPane extends JPanel
    {
        /**
         * The cards are named by external-system display names. ExtSystem5 has no card of its own
         * and reuses the MOT card.
         */
        private final CardLayout mCardLayout = new CardLayout();
        private final MotConfigPanel mMotConfigPanel = new MotConfigPanel();
        private final ExtUrlConfigPanel mExtUrlPanel = new ExtUrlConfigPanel();
        private final ExtAppConfigPanel mExtAppPanel = new ExtAppConfigPanel();

        public ExtSystemTabbedPane() {

            setLayout(mCardLayout);

            setOpaque(false);

            // ExtSystem1 gets an empty card, so selecting it shows no options.
            add(new JPanel(), ExtSystem1.DISP_NAME);
            add(mMotConfigPanel, ExtSystem2.DISP_NAME);
            add(mExtUrlPanel, ExtSystem3.DISP_NAME);
            add(mExtAppPanel, ExtSystem4.DISP_NAME);
        }

        public void selectTabByDispName(String dispName) {
            String tag = dispName;
            // For ExtSystem2 the MOT card is shown with its service-type row hidden, and for
            // ExtSystem5 the same card is shown with that row visible. Any other name is used
            // directly as the card name.
            if (ExtSystem2.DISP_NAME.equals(dispName)) {
                mMotConfigPanel.showServiceType(false);
            } else if (ExtSystem5.DISP_NAME.equals(dispName)) {
                tag = ExtSystem2.DISP_NAME;
                mMotConfigPanel.showServiceType(true);
            }
            // CardLayout.show does nothing for a name that has no card, so an unknown display name
            // leaves the previous card visible.
            mCardLayout.show(this, tag);
        }
    }

    /**
     * 外部システムとの連携設定
     *    ・クラウド連携
     */
    private class MotConfigPanel extends TransparentPanel
    {
        /**
         * The row that holds the service-type combo. showServiceType hides or shows it when the
         * outer pane switches between ExtSystem2 and ExtSystem5.
         */
        private final JPanel serviceTypePanel = new TransparentPanel();
        private final JComboBox serviceSelect = new JComboBox();
        private final JCheckBox cbWithoutPopup = new JCheckBox(
                        Resources.getString("plugin.generalconfig.EXTSYS_WITHOUT_POPUP"));
        /**
         * The text fields start with whatever ConfigurationManager holds when this panel is
         * created, which is during the outer panel's field initialization.
         */
        private final JTextField customerCodeField = new JTextField(
                        ConfigurationManager.getExtMotCustomerCode());
        private final JTextField idField = new JTextField(
                        ConfigurationManager.getExtMotId());
        private final JPasswordField pwdField = new JPasswordField(
                        ConfigurationManager.getExtMotPwd());
        private final JComboBox usePhonebook = new JComboBox();

        public MotConfigPanel() {
            // Builds one ComboItem per service type, with a label from the resources and the key
            // as its value. The CLOUD key uses the cloud name chosen by firm type, and other keys
            // use EXTSYS_MOT_SERVICE_TYPE_ plus the key. selectedIdx records the position of the
            // stored key: with three types and the stored key third it becomes 2, and with no
            // match it stays 0, the first type.
            String selected = ConfigurationManager.getExtMotServiceType();
            int idx = 0;
            int selectedIdx = 0;
            for (String key : CloudUtils.getServiceTypeList()) {
                String tag;
                if ("CLOUD".equals(key)) {
                    tag = (CompileUtils.isFirmType(
                                        CompileUtils.FirmType.OEM_MEGA)
                          ? "app.info.CLOUDNAME_OEM_MEGA"
                          : "app.info.CLOUDNAME_MOT");
                } else {
                    tag = "plugin.generalconfig.EXTSYS_MOT_SERVICE_TYPE_" + key;
                }
                serviceSelect.addItem(new ComboItem(Resources.getString(tag), key));
                if (key.equals(selected))
                    selectedIdx = idx;
                idx += 1;
            }
            // Selected before the listener is added, so construction does not save a service type.
            serviceSelect.setSelectedIndex(selectedIdx);
            serviceSelect.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The stored value is the key held in the ComboItem, not the label shown.
                    String value = ((ComboItem) serviceSelect.getSelectedItem()).getValue();
                    ConfigurationManager.setExtMotServiceType(value);
                }
            });
            cbWithoutPopup.setSelected(ConfigurationManager.getExtMotWithoutPopup());
            // A ChangeListener on a button fires on every model change, such as arm, press or
            // rollover, not only on toggling, so one click may save the same value several times.
            // The initial state is set just above, before this listener exists.
            cbWithoutPopup.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    ConfigurationManager.setExtMotWithoutPopup(cbWithoutPopup.isSelected());
                }
            });
            customerCodeField.addFocusListener(new FocusListener() {
                private String oldValue = null;
                @Override
                public void focusGained(FocusEvent e) {
                    oldValue = customerCodeField.getText();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtMotCustomerCode(customerCodeField.getText());
                    // The code is saved on every focus loss. Only when the text differs from what
                    // it was when focus arrived is AUTO_SYNC_CONTACTS_CLOUD_TIME also set to 0.
                    // Tabbing through the field without editing leaves that property alone.
                    if (! customerCodeField.getText().equals(oldValue)) {
                        GeneralConfigPluginActivator.getConfigurationService().
                            setProperty(
                                "plugin.generalconfig.AUTO_SYNC_CONTACTS_CLOUD_TIME",
                                0);
                    }
                }
            });
            idField.addFocusListener(new FocusListener() {
                private String oldValue = null;
                @Override
                public void focusGained(FocusEvent e) {
                    oldValue = idField.getText();
                }
                @Override
                public void focusLost(FocusEvent e) {
                    // Saved on every focus loss, whether or not the text changed.
                    ConfigurationManager.setExtMotId(idField.getText());
                }
            });
            pwdField.addFocusListener(new FocusListener() {
                private char[] oldValue = null;
                @Override
                public void focusGained(FocusEvent e) {
                    oldValue = pwdField.getPassword();
                }
                @Override
                public void focusLost(FocusEvent e) {
                    // The password is copied from the field's char array into a String for
                    // storage.
                    String value = pwdField.getPassword() == null ? null : new String(pwdField.getPassword());
                    ConfigurationManager.setExtMotPwd(value);
                }
            });

            final String tag =
                    (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA)
                   ? "app.info.CLOUDNAME_OEM_MEGA"
                   : "app.info.CLOUDNAME_MOT");
            // Two fixed choices carrying "true" and "false" as values: index 0 is the cloud
            // phonebook, labelled with the cloud name, and index 1 is the local phonebook.
            usePhonebook.addItem(new ComboItem(
                    Resources.getString(
                        "plugin.generalconfig.EXTSYS_PHONEBOOK_MOT",
                        Resources.getString(tag)),
                    "true"));
            usePhonebook.addItem(new ComboItem(Resources.getString("plugin.generalconfig.EXTSYS_PHONEBOOK_LOCAL"), "false"));
            // Index 0 when the stored flag is true and 1 otherwise, matching the item order above.
            usePhonebook.setSelectedIndex(ConfigurationManager.getExtMotPhonebookUsed() ? 0 : 1);
            usePhonebook.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String value = ((ComboItem) usePhonebook.getSelectedItem()).getValue();
                    // Boolean.valueOf turns the item value back into the flag, and only "true"
                    // gives true.
                    boolean boolValue = Boolean.valueOf(value);
                    ConfigurationManager.setExtMotPhonebookUsed(boolValue);
                }
            });
            usePhonebook.setSelectedIndex(1);
            usePhonebook.setEnabled(false);

            initComponents();
        }

        private void initComponents() {
            // Everything is stacked in a vertical box placed at NORTH, so the rows keep their
            // preferred heights at the top of the card.
            setLayout(new BorderLayout());
            {
                JPanel finalPanel = new TransparentPanel();
                finalPanel.setLayout(new BoxLayout(finalPanel, BoxLayout.Y_AXIS));
                add(finalPanel, BorderLayout.NORTH);

                serviceTypePanel.setLayout(new BoxLayout(serviceTypePanel, BoxLayout.X_AXIS));
                serviceTypePanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 7, 5));
                serviceTypePanel.add(
                            new JLabel(
                                    Resources.getString(
                                            "plugin.generalconfig.EXTSYS_MOT_SERVICE_TYPE")));
                serviceTypePanel.add(Box.createHorizontalStrut(5));
                serviceTypePanel.add(serviceSelect);
                finalPanel.add(serviceTypePanel);

                {
                    // Two one-column GridLayouts side by side, labels on the left and fields on
                    // the right. The rows line up only because both columns receive their four
                    // components in the same order.
                    JPanel accountPanel = new JPanel(new BorderLayout(5, 5));
                    accountPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));
                    JPanel namePanel = new TransparentPanel(new GridLayout(0, 1, 2, 5));
                    JPanel valuePanel = new TransparentPanel(new GridLayout(0, 1, 2, 5));
                    accountPanel.add(namePanel,BorderLayout.WEST);
                    accountPanel.add(valuePanel,BorderLayout.CENTER);

                    namePanel.add(
                            new JLabel(
                                    Resources.getString(
                                            "plugin.generalconfig.EXTSYS_MOT_CUSTOMER_CODE")));
                    namePanel.add(
                            new JLabel(
                                    Resources.getString(
                                            "plugin.generalconfig.EXTSYS_MOT_ID")));
                    namePanel.add(
                            new JLabel(
                                    Resources.getString(
                                            "plugin.generalconfig.EXTSYS_MOT_PWD")));
                    namePanel.add(
                            new JLabel(
                                    Resources.getString(
                                            "plugin.generalconfig.EXTSYS_PHONEBOOK")));
                    valuePanel.add(customerCodeField);
                    valuePanel.add(idField);
                    valuePanel.add(pwdField);
                    valuePanel.add(usePhonebook);

                    finalPanel.add(
                            createTitledFrame(
                                    Resources.getString(
                                            "plugin.generalconfig.EXTSYS_MOTCLOUD_ACCCONF"),
                                    accountPanel));
                    finalPanel.add(
                            createTitledFrame(
                                    Resources.getString(
                                            "plugin.generalconfig.EXTSYS_OPTION_WHEN_RECEPTION"),
                                    cbWithoutPopup));
                }
            }
        }

        /**
         * Wraps a component in a titled border with a 2-pixel inner margin. Placing both the inner
         * panel and the component at NORTH keeps them at their preferred height instead of
         * stretching them to the frame.
         */
        private JPanel createTitledFrame(String _name, JComponent _innerPanel) {
            JPanel retval = new JPanel(new BorderLayout());
            retval.setBorder(BorderFactory.createTitledBorder(_name));
            JPanel inner = new JPanel(new BorderLayout());
            inner.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            retval.add(inner, BorderLayout.NORTH);
            inner.add(_innerPanel, BorderLayout.NORTH);
            return retval;
        }

        /**
         * Called by ExtSystemTabbedPane before it shows this card.
         */
        private void showServiceType(boolean visible) {
            serviceTypePanel.setVisible(visible);
        }

        /**
         * Pairs a shown label with a stored value. JComboBox's default renderer displays toString,
         * so the user sees the label while the listeners read getValue.
         */
        private class ComboItem {
            private final String display;
            private final String value;

            public ComboItem(String display, String value) {
                this.display = display;
                this.value = value;
            }

            @Override
            public String toString() {
                return this.display;
            }

            public String getValue() {
                return this.value;
            }
        }
    }

    /**
     * 外部システムとの連携設定
     *    ・汎用外部システム URL連携
     */
    private class ExtUrlConfigPanel extends TransparentPanel
    {
        /**
         * The fields start with ConfigurationManager values read while the outer panel's fields
         * are initialized, and each is saved again on every focus loss.
         */
        private JTextField fieldWhenReception    = new JTextField(ConfigurationManager.getExtUrlWhenReception());
        private JTextField fieldWhenClientInfos  = new JTextField(ConfigurationManager.getExtUrlWhenClientInfos());
        private JTextField fieldWhenPhoneBook    = new JTextField(ConfigurationManager.getExtUrlWhenPhoneBook());
        private JCheckBox fieldWhenReception_toBlowser = new JCheckBox(Resources.getString("plugin.generalconfig.EXTSYS_WITHOUT_POPUP"));
        private JCheckBox fieldWhenPhoneBook_Enabled = new JCheckBox(Resources.getString("plugin.generalconfig.EXTSYS_ENABLE_PHONEBOOK"));

        public ExtUrlConfigPanel() {
            // The checkbox states are set before their ChangeListeners are added, so construction
            // writes nothing back.
            fieldWhenReception_toBlowser.setSelected(ConfigurationManager.getExtAppWhenReception_toBlowser());
            fieldWhenPhoneBook_Enabled.setSelected(ConfigurationManager.getExtUrlWhenPhoneBook_Enabled());
            fieldWhenReception.addFocusListener(new FocusListener() {
                private String oldValue = null;
                @Override
                public void focusGained(FocusEvent e) {
                    oldValue = fieldWhenReception.getText();
                }
                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtUrlWhenReception(fieldWhenReception.getText());
                }
            });
            fieldWhenClientInfos.addFocusListener(new FocusListener() {
                private String oldValue = null;
                @Override
                public void focusGained(FocusEvent e) {
                    oldValue = fieldWhenClientInfos.getText();
                }
                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtUrlWhenClientInfos(fieldWhenClientInfos.getText());
                }
            });
            fieldWhenPhoneBook.addFocusListener(new FocusListener() {
                private String oldValue = null;
                @Override
                public void focusGained(FocusEvent e) {
                    oldValue = fieldWhenPhoneBook.getText();
                }
                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtUrlWhenPhoneBook(fieldWhenPhoneBook.getText());
                }
            });
            // Saves the flag and enables or disables the phonebook URL field to match. Like any
            // ChangeListener on a button, it may run several times per click.
            fieldWhenPhoneBook_Enabled.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    ConfigurationManager.setExtUrlWhenPhoneBook_Enabled(fieldWhenPhoneBook_Enabled.isSelected());
                    refreshEnabled();
                }
            });
            fieldWhenReception_toBlowser.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    ConfigurationManager.setExtAppWhenReception_toBlowser(
                            fieldWhenReception_toBlowser.isSelected());
                    refreshEnabled();
                }
            });
            // Run once here so that the phonebook URL field starts enabled or disabled according
            // to the stored flag.
            refreshEnabled();
            initComponents();
        }

        private void initComponents() {
            {
                JPanel finalPanel = new JPanel();
                finalPanel.setLayout(new BoxLayout(finalPanel, BoxLayout.Y_AXIS));

                JPanel panelWhenReception = new JPanel(new BorderLayout());
                panelWhenReception.add(fieldWhenReception_toBlowser, BorderLayout.NORTH);
                // A disabled, transparent text area shows the placeholder hint as grey read-only
                // text under the reception URL.
                final JTextArea whenReception_WarnLabel = new JTextArea(
                        Resources.getString("plugin.generalconfig.EXTSYS_PLACEHOLDER_HINT"));
                whenReception_WarnLabel.setEnabled(false);
                whenReception_WarnLabel.setOpaque(false);
                whenReception_WarnLabel.setForeground(Color.GRAY);
                panelWhenReception.add(
                        createPanel_NameAndObj(
                                Resources.getString("plugin.generalconfig.EXTSYS_URL_URL"),
                                fieldWhenReception),
                        BorderLayout.CENTER);
                panelWhenReception.add(whenReception_WarnLabel, BorderLayout.SOUTH);

                finalPanel.add(
                        createTitledFrame(
                                Resources.getString("plugin.generalconfig.EXTSYS_WHEN_RECEPTION"),
                                panelWhenReception));
                JPanel panelWhenClientInfos = new JPanel(new BorderLayout());
                panelWhenClientInfos.
                    add(createPanel_NameAndObj(
                            Resources.getString("plugin.generalconfig.EXTSYS_URL_URL"),
                            fieldWhenClientInfos),
                        BorderLayout.CENTER);
                finalPanel.add(
                        createTitledFrame(
                                Resources.getString("plugin.generalconfig.EXTSYS_WHEN_CLIENTINFOS"),
                                panelWhenClientInfos));
                JPanel panelWhenPhoneBook = new JPanel(new BorderLayout());
                panelWhenPhoneBook.add(fieldWhenPhoneBook_Enabled, BorderLayout.NORTH);
                panelWhenPhoneBook.
                    add(createPanel_NameAndObj(
                            Resources.getString("plugin.generalconfig.EXTSYS_URL_URL"),
                            fieldWhenPhoneBook),
                        BorderLayout.CENTER);
                finalPanel.add(
                        createTitledFrame(
                                Resources.getString("plugin.generalconfig.EXTSYS_WHEN_PHONEBOOK"),
                                panelWhenPhoneBook));

                setLayout(new BorderLayout());
                add(finalPanel, BorderLayout.NORTH);
            }
        }

        /**
         * Only the phonebook URL field depends on a checkbox; the reception and client-info fields
         * stay enabled.
         */
        private void refreshEnabled() {
            if (fieldWhenPhoneBook_Enabled.isSelected()) {
                fieldWhenPhoneBook.setEnabled(true);
            } else {
                fieldWhenPhoneBook.setEnabled(false);
            }
        }

        private JPanel createTitledFrame(String _name, JComponent _innerPanel) {
            JPanel retval = new JPanel(new BorderLayout());
            retval.setBorder(BorderFactory.createTitledBorder(_name));
            JPanel inner = new JPanel(new BorderLayout());
            inner.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            retval.add(inner, BorderLayout.NORTH);
            inner.add(_innerPanel, BorderLayout.NORTH);
            return retval;
        }

        /**
         * Puts the label on the left and lets the component fill the rest of the row, with a
         * 2-pixel margin. The NORTH placement keeps the row at its preferred height.
         */
        private JPanel createPanel_NameAndObj(String _name, JComponent _obj) {
            JPanel retval = new JPanel(new BorderLayout());
            new BorderLayout();
            JPanel naoPanel = new JPanel(new BorderLayout());
            naoPanel.add(new JLabel(_name), BorderLayout.WEST);
            naoPanel.add(_obj, BorderLayout.CENTER);
            naoPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            retval.add(naoPanel, BorderLayout.NORTH);
            return retval;
        }
    }

    /**
     * 外部システムとの連携設定
     *    ・汎用外部システム アプリケーション起動連携
     */
    private class ExtAppConfigPanel extends TransparentPanel
    {
        /**
         * Three rows, for reception, client info and phonebook, each with an application path
         * field, a chooser button and a parameter field, all seeded from ConfigurationManager when
         * the panel is created.
         */
        JTextField fieldWhenReception_File       = new JTextField(ConfigurationManager.getExtAppWhenReception_File());
        JButton    buttonWhenReception_File      = new JButton(Resources.getString("plugin.generalconfig.EXTSYS_APP_SELECT"));
        JTextField fieldWhenReception_Parameter  = new JTextField(ConfigurationManager.getExtAppWhenReception_Parameter());
        JCheckBox  fieldWhenReception_InPlaceOfPopup = new JCheckBox(Resources.getString("plugin.generalconfig.EXTSYS_WITHOUT_POPUP"));
        JTextField fieldWhenClientInfos_File      = new JTextField(ConfigurationManager.getExtAppWhenClientInfos_File());
        JButton    buttonWhenClientInfos_File     = new JButton(Resources.getString("plugin.generalconfig.EXTSYS_APP_SELECT"));
        JTextField fieldWhenClientInfos_Parameter = new JTextField(ConfigurationManager.getExtAppWhenClientInfos_Parameter());
        JTextField fieldWhenPhoneBook_File       = new JTextField(ConfigurationManager.getExtAppWhenPhoneBook_File());
        JButton    buttonWhenPhoneBook_File      = new JButton(Resources.getString("plugin.generalconfig.EXTSYS_APP_SELECT"));
        JTextField fieldWhenPhoneBook_Parameter  = new JTextField(ConfigurationManager.getExtAppWhenPhoneBook_Parameter());
        JCheckBox  fieldWhenPhoneBook_Enabled    = new JCheckBox(Resources.getString("plugin.generalconfig.EXTSYS_ENABLE_PHONEBOOK"));

        public ExtAppConfigPanel() {
            fieldWhenReception_InPlaceOfPopup.setSelected(
                    ConfigurationManager.getExtAppWhenReception_InPlaceOfPopup());
            fieldWhenPhoneBook_Enabled.setSelected(
                    ConfigurationManager.getExtAppWhenPhoneBook_Enabled());

            // A chosen file fills the field and is saved at once. Cancelling leaves both the field
            // and the setting unchanged.
            buttonWhenReception_File.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    String fName = chooseExternalApplication();
                    if (fName != null) {
                        fieldWhenReception_File.setText(fName);
                        ConfigurationManager.setExtAppWhenReception_File(fName);
                    }
                }
            });
            // A path typed by hand is saved when the field loses focus.
            fieldWhenReception_File.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtAppWhenReception_File(fieldWhenReception_File.getText());
                }
            });
            fieldWhenReception_Parameter.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtAppWhenReception_Parameter(fieldWhenReception_Parameter.getText());
                }
            });
            // Saves the flag. The refresh it triggers only affects the phonebook row.
            fieldWhenReception_InPlaceOfPopup.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    ConfigurationManager.setExtAppWhenReception_InPlaceOfPopup(
                            fieldWhenReception_InPlaceOfPopup.isSelected());
                    refreshEnabled();
                }
            });

            buttonWhenClientInfos_File.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    String fName = chooseExternalApplication();
                    if (fName != null) {
                        fieldWhenClientInfos_File.setText(fName);
                        ConfigurationManager.setExtAppWhenClientInfos_File(fName);
                    }
                }
            });
            fieldWhenClientInfos_File.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtAppWhenClientInfos_File(fieldWhenClientInfos_File.getText());
                }
            });
            fieldWhenClientInfos_Parameter.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtAppWhenClientInfos_Parameter(fieldWhenClientInfos_Parameter.getText());
                }
            });

            buttonWhenPhoneBook_File.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    String fName = chooseExternalApplication();
                    if (fName != null) {
                        fieldWhenPhoneBook_File.setText(fName);
                        ConfigurationManager.setExtAppWhenPhoneBook_File(fName);
                    }
                }
            });
            fieldWhenPhoneBook_File.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtAppWhenPhoneBook_File(fieldWhenPhoneBook_File.getText());
                }
            });
            fieldWhenPhoneBook_Parameter.addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    ConfigurationManager.setExtAppWhenPhoneBook_Parameter(fieldWhenPhoneBook_Parameter.getText());
                }
            });
            fieldWhenPhoneBook_Enabled.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    ConfigurationManager.setExtAppWhenPhoneBook_Enabled(fieldWhenPhoneBook_Enabled.isSelected());
                    refreshEnabled();
                }
            });

            // Sets the phonebook row's enabled state from the stored flag before the panel is laid
            // out.
            refreshEnabled();
            initComponents();
        }

        private class PhonebookItem
        {}

        private void initComponents() {
            {
                JPanel finalPanel = new JPanel();
                finalPanel.setLayout(new BoxLayout(finalPanel, BoxLayout.Y_AXIS));

                JPanel panelWhenReception = new JPanel(new BorderLayout());
                panelWhenReception.add(fieldWhenReception_InPlaceOfPopup, BorderLayout.NORTH);
                panelWhenReception.
                    add(createFileSettingPanel(
                            fieldWhenReception_File,
                            buttonWhenReception_File,
                            fieldWhenReception_Parameter),
                        BorderLayout.CENTER);
                // Same grey, read-only hint as in the URL panel, placed below the reception file
                // row.
                final JTextArea whenReception_WarnLabel = new JTextArea(Resources.getString("plugin.generalconfig.EXTSYS_PLACEHOLDER_HINT"));
                whenReception_WarnLabel.setEnabled(false);
                whenReception_WarnLabel.setOpaque(false);
                whenReception_WarnLabel.setForeground(Color.GRAY);
                panelWhenReception.add(whenReception_WarnLabel, BorderLayout.SOUTH);


                finalPanel.
                    add(createTitledFrame(
                            Resources.getString("plugin.generalconfig.EXTSYS_WHEN_RECEPTION"),
                            panelWhenReception));

                JPanel panelWhenClientInfos = new JPanel(new BorderLayout());
                panelWhenClientInfos.
                    add(createFileSettingPanel(
                            fieldWhenClientInfos_File,
                            buttonWhenClientInfos_File,
                            fieldWhenClientInfos_Parameter),
                        BorderLayout.CENTER);
                finalPanel.
                    add(createTitledFrame(
                            Resources.getString("plugin.generalconfig.EXTSYS_WHEN_CLIENTINFOS"),
                            panelWhenClientInfos));

                JPanel panelWhenPhoneBook = new JPanel(new BorderLayout());
                panelWhenPhoneBook.add(fieldWhenPhoneBook_Enabled, BorderLayout.NORTH);
                panelWhenPhoneBook.
                    add(createFileSettingPanel(
                            fieldWhenPhoneBook_File,
                            buttonWhenPhoneBook_File,
                            fieldWhenPhoneBook_Parameter),
                        BorderLayout.CENTER);
                finalPanel.
                    add(createTitledFrame(
                            Resources.getString("plugin.generalconfig.EXTSYS_WHEN_PHONEBOOK"),
                            panelWhenPhoneBook));

                setLayout(new BorderLayout());
                add(finalPanel, BorderLayout.NORTH);
            }
        }

        /**
         * The phonebook file field, parameter field and chooser button are enabled together, and
         * only while the phonebook checkbox is checked.
         */
        private void refreshEnabled() {
            if (fieldWhenPhoneBook_Enabled.isSelected()) {
                fieldWhenPhoneBook_File.setEnabled(true);
                fieldWhenPhoneBook_Parameter.setEnabled(true);
                buttonWhenPhoneBook_File.setEnabled(true);
            } else {
                fieldWhenPhoneBook_File.setEnabled(false);
                fieldWhenPhoneBook_Parameter.setEnabled(false);
                buttonWhenPhoneBook_File.setEnabled(false);
            }
        }

        /**
         * Opens a modal open-file dialog over this panel with an .exe filter preselected. It
         * returns the absolute path of the approved file, or null when the dialog is cancelled or
         * closed, and each caller then leaves its field as it was.
         */
        private String chooseExternalApplication() {
            String retval = null;
            JFileChooser fileChooser = new JFileChooser();
            FileFilter exeFilter =
                new FileNameExtensionFilter("アプリケーション(.exe)", "exe");
            fileChooser.addChoosableFileFilter(exeFilter);
            fileChooser.setFileFilter(exeFilter);
            int selected = fileChooser.showOpenDialog(this);
            if (selected == JFileChooser.APPROVE_OPTION){
                File file = fileChooser.getSelectedFile();
                retval = file.getAbsolutePath();
            }
            return retval;
        }

        /**
         * A two-row GridBag grid. Column 0 holds the labels with no extra weight, and column 1
         * takes all extra width through weightx 1.0, so the path field with its button on the
         * right and the parameter field below stretch together. ipadx 2 adds two pixels to each
         * cell's width.
         */
        private JPanel createFileSettingPanel(JComponent _cmpFile, JComponent _cmpButton, JComponent _cmpJParameter) {
            JPanel retval = new JPanel(new BorderLayout());
            JPanel panelBandTF = new JPanel(new BorderLayout());
            panelBandTF.add(_cmpFile, BorderLayout.CENTER);
            panelBandTF.add(_cmpButton, BorderLayout.EAST);
            JPanel gridPanel = new JPanel(new GridBagLayout());

            gridPanel.add(
                    new JLabel(
                            Resources.getString("plugin.generalconfig.EXTSYS_APP_FILE")),
                    new GridBagConstraints(
                            0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 2, 0));
            gridPanel.add(panelBandTF,
                    new GridBagConstraints(
                            1, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 2, 0));
            gridPanel.add(
                    new JLabel(
                            Resources.getString("plugin.generalconfig.EXTSYS_APP_PARAMETER")),
                    new GridBagConstraints(
                            0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 2, 0));
            gridPanel.add(_cmpJParameter,
                    new GridBagConstraints(
                            1, 1, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 2, 0));
            retval.add(gridPanel, BorderLayout.NORTH);
            return retval;
        }

        /**
         * Same titled wrapping as in the other config panels: a titled border, a 2-pixel margin,
         * and NORTH placement so the content keeps its preferred height.
         */
        private JPanel createTitledFrame(String _name, JComponent _innerPanel) {
            JPanel retval = new JPanel(new BorderLayout());
            retval.setBorder(BorderFactory.createTitledBorder(_name));
            JPanel inner = new JPanel(new BorderLayout());
            inner.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            retval.add(inner, BorderLayout.NORTH);
            inner.add(_innerPanel, BorderLayout.NORTH);
            return retval;
        }
    }

}
