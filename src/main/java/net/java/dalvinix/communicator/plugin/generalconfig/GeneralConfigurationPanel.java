/*
 * Builds the general settings form as three equal columns inside a scroll pane: general options,
 * incoming-call window options, and a card area for the selected external-system link. Each change
 * is written straight to ConfigurationManager, with no separate save step. The constructor must
 * load configuration, build the controls, and then copy stored values into them, in that order.
 * Check boxes and combo boxes mostly route through one shared actionPerformed that dispatches on
 * the event source, while text fields save on focus loss and revert after a failed check. The skin
 * and search-engine lists are rebuilt whenever the language changes, and each external-system card
 * edits its own group of stored settings.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.util.CloudUtils;
import net.java.dalvinix.communicator.util.CompileUtils;
import net.java.dalvinix.communicator.util.ExtSystem;
import net.java.dalvinix.communicator.util.ExtSystem2;
import net.java.dalvinix.communicator.util.ExtSystem5;
import net.java.dalvinix.communicator.util.ExtSystems;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.InputCheckUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.SearchEngine;
import net.java.dalvinix.communicator.util.swing.SIPCommCheckBox;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * The <tt>GeneralConfigurationPanel</tt> is a panel containing the general
 * configuration components.
 */
public class GeneralConfigurationPanel
    extends TransparentPanel
    implements ActionListener
{
  private final Logger logger
    = Logger.getLogger(GeneralConfigurationPanel.class);

  /**
   * 使用する携帯電話の接続タイプ
   */
  public static final String CONNECTED_PHONE_TYPE =
    "plugin.generalconfig.CONNECTED_PHONE_TYPE";

  /**
   * 携帯電話の親として接続
   */
  public static final int CONNECTED_AS_PARENT_OF_PHONE = 0;

  /**
   * 携帯電話の子として接続
   */
  public static final int CONNECTED_AS_CHILD_OF_PHONE = 1;

  /**
   * 未接続（HFPではない）
   */
  public static final int CONNECTED_NONE = 2;

  /**
   * 携帯電話にフォークさせる
   */
  public static final int CONNECTED_FORKED = 3;

  /**
   * 携帯電話の接続タイプの既定値
   */
  public static final int CONNTECTED_PHONE_TYPE_DEFAULT = 1;
  /**
   * ロギング設定
   */
  public static final String OUTPUT_DEBUGLOG =
    "plugin.generalconfig.OUTPUT_DEBUGLOG";
  /**
   * 着信ウィンドウの位置
   */
  private JComboBox popupPosition;
  public static final String POPUP_SHOWFRONT_TYPE =
    "plugin.generalconfig.RECV_INFO_WINDOW_POPUP_SHOWS_FRONT";
  // 着信ウィンドウの表示方法（前面/背面/最小化）
  private JComboBox popupShowFrontBack;
  /**
   * Front, back and iconized are 0, 1 and 2, the order in which popupShowFrontBack lists its three
   * labels, so the stored index maps straight onto these constants.
   */
  public final static int SHOWFRONT_TYPE_FRONT = 0;
  public final static int SHOWFRONT_TYPE_BACK = 1;
  public final static int SHOWFRONT_TYPE_ICONIZED = 2;

  // 着信ウィンドウ フォントサイズ選択
  private JComboBox popupWindowFontSizeTypeSelect;

  /**
   * The main panel holding all configuration elements in this form.
   */
  private JPanel mainPanel = new TransparentPanel();

  /**
   * The combo box for locales selection within this configuration form.
   */
  private JComboBox localesConfigComboBox = new JComboBox();

  /**
   * The combo box for gui styles selection within this configuration form.
   */
  private JComboBox guiStylesConfigComboBox = new JComboBox();

  /**
   * The check box for toggle firmware auto update.
   */
  private JCheckBox fwAutoUpdate
      = new SIPCommCheckBox(Resources.getString("plugin.generalconfig.AUTO_FIRM_UPDATE"));

  /**
   * The check box for toggle debug log. 
   */
  private JCheckBox outputDebugLog
      = new SIPCommCheckBox(Resources.getString("plugin.generalconfig.OUTPUT_DEBUGLOG"));

  /**
   * Holds the SIP client port as text; initDefaults fills it and only its focus listener saves it,
   * since it is never registered with actionPerformed.
   */
  private JTextField clientPortField = new JTextField(6);

  /**
   * Built in initGUI with four labels in the order of the CONNECTED_* constants, so the selected
   * index 0 to 3 is the stored connection type itself.
   */
  private JComboBox connectedPhoneType;

  /**
   * Auto Sync Contacts
   */
  private JCheckBox autoSyncPBXContacts = new SIPCommCheckBox();
  /**
   * Its label, like that of autoSyncPBXContacts, is set in initGUI from a resource pattern filled
   * with a name chosen by firm type.
   */
  private JCheckBox autoSyncCloudContacts = new SIPCommCheckBox();

  /**
   * HTTP Proxy
   */
  private JCheckBox useHttpProxy =
    new SIPCommCheckBox(Resources.getString("plugin.generalconfig.USE_HTTP_PROXY"));
  /**
   * Saved on its own through actionPerformed; the panel never enables or disables it according to
   * useHttpProxy.
   */
  private JCheckBox withoutHttpProxyForLocal =
    new SIPCommCheckBox(Resources.getString("plugin.generalconfig.WITHOUT_HTTP_PROXY_FOR_LOCAL"));
  /**
   * Saved on focus loss; empty text is accepted and stored so the proxy server can be cleared.
   */
  private JTextField httpProxyServer = new JTextField();
  /**
   * An empty field stands for a stored port below zero: the focus listener stores -1 for text that
   * does not parse, and initDefaults leaves the field blank for negative ports.
   */
  private JTextField httpProxyPort = new JTextField(6);

  /**
   *  着信ウィンドウカスタマイズ用
   */
  // 着信ウィンドウカスタマイズ ポップアップタイミング（電話を受けたとき）
  private JCheckBox popupTimingAtReceived = new SIPCommCheckBox(Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_WHEN_RECEIVED"));
  // 着信ウィンドウカスタマイズ ポップアップタイミング（応答ボタンを押したとき）
  private JCheckBox popupTimingAtAnswer = new SIPCommCheckBox(Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_WHEN_ANSWER"));
  // 着信ウィンドウカスタマイズ ポップアップタイミング（新しい着信ごとに着信ウィンドウをポップアップ）
  private JCheckBox popupForEachCall = new SIPCommCheckBox(Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_FOR_EACH_CALL"));
  // 着信ウィンドウカスタマイズ ポップアップタイミング（着信を受けた後に 表示したままにする）
  private JCheckBox popupNotdispose = new SIPCommCheckBox(Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_NOTDISPOSE"));
  // 着信ウィンドウカスタマイズ コールトゥ表示
  private JCheckBox popupVisibleCallTo = new SIPCommCheckBox(Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POPUP_VISIBLE_CALL_TO"));
  // 着信クライアントカスタマイズ 発信者番号コピー
  private JCheckBox copyPeerNumToClipboard =
      new SIPCommCheckBox(Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_COPY_PEERNUM_TO_CLIPBOARD"));

  /**
   * Ten fixed choices built in initGUI; the stored value is the selected index, not the number of
   * seconds, so 30 seconds is saved as 6.
   */
  private JComboBox popupCloseDelay;

  // 着信ウィンドウメッセージ表示領域を表示する
  private JCheckBox receiveMsgVisible =
        new SIPCommCheckBox(Resources.getString("plugin.generalconfig.RECV_INFO_MSG_VISIBLE"));

  /**
   * 携帯電話のうち内線に対応しないものへの対応
   */
  private JCheckBox unuseSoftPhone =
    new SIPCommCheckBox(Resources.getString("plugin.generalconfig.UNUSE_SOFTPHONE"));

  /**
   * 携帯電話装着
   *  複数アカウントの内線にポップアップを出すかどうか
   **/
  private JCheckBox popupMultiAccount =
    new SIPCommCheckBox(Resources.getString("plugin.generalconfig.POPUP_MULTI_ACCOUNT"));
  
  /**
   * ウェブ検索用の引数選択コンボボックス
   */
  private JComboBox searchEngine = new JComboBox();

  // 連携システム選択コンボボックス
  private JComboBox comboExtSystem = new JComboBox();

  // 外部システムコンフィグパネル
  private final ExtSystemTabbedPane extSystemConfigPanel =
      new ExtSystemTabbedPane();

  /**
   * Creates an instance of <tt>GeneralConfigurationPanel</tt>.
   */
  public GeneralConfigurationPanel()
  {
    // Configuration must be loaded before initGUI, which already reads the current language, GUI
    // style, phone type and external system while building its lists.
    ConfigurationManager.loadGuiConfigurations();
    // initGUI registers most listeners, so initDefaults runs afterwards to fill check boxes, text
    // fields and the remaining combo selections from stored values.
    initGUI();
    initDefaults();
  }

  /**
   * Initializes the GUI components.
   */
  private void initGUI()
  {
    // OEM種別に応じた表記タグ
    String tag;
    // Picks a resource suffix from the firm type, first matching branch wins and anything else
    // takes the last suffix; the PBX and cloud names below are looked up as app.info.PBXNAME_ and
    // app.info.CLOUDNAME_ plus that suffix.
    if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA)) {
      tag = "OEM_MEGA";
    } else if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE)) {
      tag = "OEM_ADJUSTONE";
    } else if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_BELLTECHNOS)) {
      tag = "OEM_BELLTECHNOS";
    } else {
      tag = "MOT";
    }
    String pbxName = Resources.getString("app.info.PBXNAME_" + tag);
    String cloudName = Resources.getString("app.info.CLOUDNAME_" + tag);
    // The resource strings are patterns taking one argument, the name just looked up, so both
    // check box labels carry the firm-specific names.
    autoSyncPBXContacts.setText(Resources.getString("plugin.generalconfig.AUTO_SYNC_CONTACTS_PBX", pbxName));
    autoSyncCloudContacts.setText(Resources.getString("plugin.generalconfig.AUTO_SYNC_CONTACTS_CLOUD", cloudName));

    // The scroll pane wraps mainPanel so the three columns can still be reached when the dialog is
    // smaller than the 1000 by 520 preferred size set below.
    JScrollPane scrollPane = new JScrollPane();
    scrollPane.getViewport().setView(mainPanel);

    // Initialize main configuration panel
    this.setLayout(new BorderLayout());
    this.add(scrollPane, BorderLayout.CENTER);
    scrollPane.setPreferredSize(new Dimension(1000, 520));

    // Initialize general configuration panel
    // Layout type: [ general ][ recv info window ][ ext system ]
    mainPanel.setLayout(new GridLayout(1, 3));

    // general
    JPanel leftComponent = new TransparentPanel();
    // recv info window
    JPanel centerComponent = new TransparentPanel();
    // ext system
    JPanel rightComponent = new TransparentPanel();

    // 縦方向に並べる
    for (JPanel panel : new JPanel[]{leftComponent, centerComponent, rightComponent })
    {
        // Each column stacks its rows top to bottom; rows appear in the order they are added
        // further down.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS ));
    }

    // 各パネルタイトル
    JPanel leftPanel = GuiUtils.createTitledPanel(
      Resources.getString("plugin.generalconfig.GENERAL_CONFIG_WINDOW"),
      leftComponent
    );
    JPanel centerPanel = GuiUtils.createTitledPanel(
      Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW"),
      centerComponent
    );
    JPanel rightPanel = GuiUtils.createTitledPanel(
      Resources.getString("plugin.generalconfig.EXTSYS_CONFIG"),
      rightComponent
    );
  {
      // 各パネルの推奨サイズ設定
      int w = 233;
      if (w <= 0) { w = 100;}
      int h = 420;
      if (h <= 0) { h = 100;}
      Dimension d = new Dimension(w,h);
      // Every titled column gets the same preferred size and is added left to right; GridLayout(1,
      // 3) then gives each column an equal share of the width regardless of these preferred sizes.
      for (JPanel panel : new JPanel[]{leftPanel, centerPanel, rightPanel})
      {
          panel.setPreferredSize(d);
          mainPanel.add(panel);
      }
  }


    // The locale list is filled before its listener is attached, so preselecting the current
    // language here neither calls setLanguage nor shows the restart message.
    Locale currentLang = ConfigurationManager.getCurrentLanguage();
    ComboItem item;
    Iterator<Locale> iter = Resources.getResources().getAvailableLocales();
    // One item per available locale, shown by its display name; the item equal to the current
    // language is selected by index as it is added. If none matches, the box keeps the first item,
    // which Swing selects on the first add.
    while (iter.hasNext())
    {
      Locale locale = iter.next();
      String displayName = locale.getDisplayName();
      item = new ComboItem(displayName, locale);
      localesConfigComboBox.addItem(item);
      if (locale.equals(currentLang))
      {
        localesConfigComboBox.setSelectedIndex(
            localesConfigComboBox.getItemCount() - 1);
      }
    }

    // On a pick, the item's Locale is matched again against the available locales; only on a match
    // is the language stored and the skin and search-engine lists rebuilt for it, but the restart
    // message is shown either way.
    localesConfigComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        GeneralConfigurationPanel.ComboItem item
            = (GeneralConfigurationPanel.ComboItem) localesConfigComboBox
                .getSelectedItem();

        Iterator<Locale> iter
            = Resources.getResources().getAvailableLocales();

        while (iter.hasNext())
        {
          Locale locale = iter.next();
          if (locale.equals(item.getValue()))
          {
            ConfigurationManager.setLanguage(locale);
            // Both rebuilds detach their own listeners while refilling, so switching language does
            // not trigger the skin listener; they may still write a default skin or search engine
            // when the stored one is not offered for the new locale.
            GeneralConfigurationPanel.this.setGuiStyleSelectBox(locale);
            GeneralConfigurationPanel.this.setSearchEngineSelectBox(locale);
            break;
          }
        }

        GeneralConfigPluginActivator.getUIService()
            .getPopupDialog().showMessagePopupDialog(
                Resources.getString("plugin.generalconfig.MSG_NEED_RESTART"));
      }
    });

  {
      // general config component
      leftComponent.add(
          GuiUtils.createNamedItem(
              Resources.getString("plugin.generalconfig.DEFAULT_LANGUAGE"),
              localesConfigComboBox
          )
      );

      // ファームウェア自動更新
        leftComponent.add(
            GuiUtils.createNamedItem(
                null,
                fwAutoUpdate
            )
        );
      leftComponent.add(new JSeparator());
      // Firmware auto-update and debug logging both go through the shared actionPerformed, which
      // saves the check state and raises no restart message for them.
      fwAutoUpdate.addActionListener(this);

      // debug logging
        leftComponent.add(
            GuiUtils.createNamedItem(
                null,
                outputDebugLog
            )
        );
      leftComponent.add(new JSeparator());
      outputDebugLog.addActionListener(this);

      // Fills the skin list for the current language before it is laid out below; when no skin
      // ends up selected, for example because none of the candidate skins is available, a warning
      // popup is shown during construction.
      setGuiStyleSelectBox(ConfigurationManager.getCurrentLanguage());
      if (guiStylesConfigComboBox.getSelectedItem() == null) {
          // スキンが選択されていない
          GeneralConfigPluginActivator.getUIService()
                  .getPopupDialog().showMessagePopupDialog(
                  Resources.getString("plugin.generalconfig.SKIN_NOSELECT_WARN"));
      }
      leftComponent.add(Box.createVerticalStrut(4));
      leftComponent.add(
          GuiUtils.createNamedItem(
              Resources.getString("plugin.generalconfig.SKIN"),
              guiStylesConfigComboBox
          )
      );
      leftComponent.add(Box.createVerticalStrut(4));
      leftComponent.add(new JSeparator());

      // 受信ポートの設定
      clientPortField.addFocusListener(new FocusListener()
      {
          // Holds the text from focus gain so a rejected entry can be put back on focus loss.
          private String oldValue = null;
          @Override
          public void focusGained(FocusEvent e)
          {
              oldValue = clientPortField.getText();
          }
          @Override
          public void focusLost(FocusEvent e)
          {
              // Starts at -1 so text that Integer.valueOf cannot parse, such as an empty field or
              // "abc", reaches isValidPort as -1 instead of throwing.
              int port = -1;
              try {
                  port = Integer.valueOf(clientPortField.getText());
              } catch (Exception e1) {
              }

              // Only a port accepted by isValidPort is stored; otherwise an error dialog is shown
              // and the field reverts to its text at focus gain, so rejected text never changes
              // the stored port.
              if (InputCheckUtils.isValidPort(port)) {
                  ConfigurationManager.setClientPort(port);
              }
              else {
                  String error = Resources.getString("plugin.generalconfig.ERROR_PORT_NUMBER");
                  GeneralConfigPluginActivator.getUIService()
                          .getPopupDialog().showMessagePopupDialog(
                          error,
                          Resources.getString("service.gui.ERROR"),
                          JOptionPane.ERROR_MESSAGE
                  );
                  clientPortField.setText(oldValue);
              }
          }
      });
      leftComponent.add(Box.createVerticalStrut(4));
      leftComponent.add(
        GuiUtils.createNamedItem(
            Resources.getString("plugin.generalconfig.SIP_CLIENT_PORT"),
            clientPortField,
            100
        )
      );
      // The port listener raises no restart popup, so this small gray note under the field carries
      // the restart message instead.
      JLabel warnLabel = new JLabel("* " + Resources.getString("plugin.generalconfig.MSG_NEED_RESTART"));
      warnLabel.setForeground(Color.GRAY);
      // deriveFont(8f) keeps the label's font face and style and only changes the size to 8
      // points.
      warnLabel.setFont(warnLabel.getFont().deriveFont(8f));
      leftComponent.add(
        GuiUtils.createNamedItem(
            null,
            warnLabel
        )
      );
      leftComponent.add(Box.createVerticalStrut(4));
      leftComponent.add(new JSeparator());

        // 携帯電話のHFPプロファイル接続タイプ
            connectedPhoneType =
                new JComboBox(new Object[]{
                    Resources.getString("plugin.generalconfig.CONNECTED_PHONE_TYPE_AS_PARENT_OF_PHONE"),
                    Resources.getString("plugin.generalconfig.CONNECTED_PHONE_TYPE_AS_CHILD_OF_PHONE"),
                    Resources.getString("plugin.generalconfig.CONNECTED_PHONE_TYPE_NONE"),
                    Resources.getString("plugin.generalconfig.CONNECTED_PHONE_TYPE_FORKED")
                });

            leftComponent.add(Box.createVerticalStrut(4));
            leftComponent.add(
                GuiUtils.createNamedItem(
                    Resources.getString("plugin.generalconfig.CONNECTED_PHONE_TYPE"),
                    connectedPhoneType)
            );
            leftComponent.add(Box.createVerticalStrut(4));
            leftComponent.add(new JSeparator());

            // The stored type is selected before the listener is attached, so startup neither
            // saves it again nor shows the restart message. The index must be 0 to 3, matching
            // CONNECTED_AS_PARENT_OF_PHONE through CONNECTED_FORKED; JComboBox rejects an index
            // outside that range.
            connectedPhoneType.setSelectedIndex(
                ConfigurationManager.getConnectedPhoneType());
            connectedPhoneType.addActionListener(this);

      // 連絡先自動同期
      JPanel autoSyncPanel = new TransparentPanel();
      // The two sync check boxes share one titled group, and actionPerformed asks for a restart
      // after either one changes.
      autoSyncPanel.setLayout(new BoxLayout(autoSyncPanel, BoxLayout.Y_AXIS));
      autoSyncPanel.add(autoSyncPBXContacts);
      autoSyncPanel.add(autoSyncCloudContacts);
      leftComponent.add(
          GuiUtils.createTitledPanel(
              Resources.getString("plugin.generalconfig.AUTO_SYNC_CONTACTS"),
              autoSyncPanel
          )
      );
      autoSyncPBXContacts.addActionListener(this);
      autoSyncCloudContacts.addActionListener(this);

      // HTTPプロキシ設定
      JPanel proxyPanel = new TransparentPanel();
      proxyPanel.setLayout(new BoxLayout(proxyPanel, BoxLayout.Y_AXIS));
      String[] names = {
          Resources.getString("plugin.generalconfig.HTTP_PROXY_SERVER"),
          Resources.getString("plugin.generalconfig.HTTP_PROXY_PORT"),
      };
      List<JComponent> values = new ArrayList<JComponent>();
      values.add(httpProxyServer);
      // The names array and the values list pair up row by row, so they must stay the same length
      // and order; the port field goes in wrapped by createSpecifiedSizeItem with width 50.
      values.add(GuiUtils.createSpecifiedSizeItem(httpProxyPort, 50));
      proxyPanel.add(GuiUtils.createNamedItem(null, useHttpProxy));
      proxyPanel.add(GuiUtils.createNameValueTable(
          names,
          values.toArray(new JComponent[0])));
      proxyPanel.add(GuiUtils.createNamedItem(null, withoutHttpProxyForLocal));
      leftComponent.add(
          GuiUtils.createTitledPanel(
              Resources.getString("plugin.generalconfig.HTTP_PROXY"),
              proxyPanel
          )
      );
      useHttpProxy.addActionListener(this);
      withoutHttpProxyForLocal.addActionListener(this);

      // Server text is stored when it is empty or accepted by isValidServer; anything else shows
      // an error and restores the text from focus gain.
      httpProxyServer.addFocusListener(new FocusListener()
      {
          private String oldValue = null;
          @Override
          public void focusGained(FocusEvent e)
          {
              oldValue = httpProxyServer.getText();
          }
          @Override
          public void focusLost(FocusEvent e)
          {
              String server = httpProxyServer.getText();
              // An empty field yields an empty string, which is stored as is so the proxy server
              // can be cleared without validation.
              if (server == null || server.isEmpty()
                  || InputCheckUtils.isValidServer(server)) {
                  ConfigurationManager.setHttpProxyServer(server);
              }
              else {
                  String error = Resources.getString("plugin.generalconfig.ERROR_SERVER");
                  GeneralConfigPluginActivator.getUIService()
                          .getPopupDialog().showMessagePopupDialog(
                          error,
                          Resources.getString("service.gui.ERROR"),
                          JOptionPane.ERROR_MESSAGE
                  );
                  httpProxyServer.setText(oldValue);
              }
          }
      });
      httpProxyPort.addFocusListener(new FocusListener()
      {
          private String oldValue = null;
          @Override
          public void focusGained(FocusEvent e)
          {
              oldValue = httpProxyPort.getText();
          }
          @Override
          public void focusLost(FocusEvent e)
          {
              // Any negative result is stored without validation, so clearing the field or typing
              // text that does not parse stores -1. Example: clearing "8080" makes
              // Integer.valueOf("") throw, port stays -1, -1 is saved, and initDefaults shows an
              // empty field on the next load.
              int port = -1;
              try {
                  port = Integer.valueOf(httpProxyPort.getText());
              } catch (Exception e1) {
              }

              if (port < 0 || InputCheckUtils.isValidPort(port)) {
                  ConfigurationManager.setHttpProxyPort(port);
              }
              else {
                  String error = Resources.getString("plugin.generalconfig.ERROR_PORT_NUMBER");
                  GeneralConfigPluginActivator.getUIService()
                          .getPopupDialog().showMessagePopupDialog(
                          error,
                          Resources.getString("service.gui.ERROR"),
                          JOptionPane.ERROR_MESSAGE
                  );
                  httpProxyPort.setText(oldValue);
              }
          }
      });

      // 着信ウィンドウオプション

      // 着信ウィンドウの位置
      popupPosition = new JComboBox(new Object[] {
              Resources.getString("plugin.generalconfig.POS_LEFT_TOP"),
              Resources.getString("plugin.generalconfig.POS_LEFT_MID"),
              Resources.getString("plugin.generalconfig.POS_LEFT_BOT"),
              Resources.getString("plugin.generalconfig.POS_CENTER_TOP"),
              Resources.getString("plugin.generalconfig.POS_CENTER_MID"),
              Resources.getString("plugin.generalconfig.POS_CENTER_BOT"),
              Resources.getString("plugin.generalconfig.POS_RIGHT_TOP"),
              Resources.getString("plugin.generalconfig.POS_RIGHT_MID"),
              Resources.getString("plugin.generalconfig.POS_RIGHT_BOT")});

      // 着信ウィンドウ 表示方法
      popupShowFrontBack = new JComboBox(new Object[] {
              Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_DISPLAY_TO_FRONT"),
              Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_DISPLAY_TO_BACK"),
              Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_DISPLAY_ICONIZED")});

      // 着信ウィンドウ フォントサイズ選択コンボボックス
      popupWindowFontSizeTypeSelect = new JComboBox(new Object[] {
              Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_FONTSIZE_SELECT_SMALL"),
              Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_FONTSIZE_SELECT_MIDDLE"),
              Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_FONTSIZE_SELECT_LARGE")});

        // The three labels pair row by row with the position, display-style and font-size combos
        // in values1. Position is stored as an index 0 to 8 in left, center, right order with top,
        // middle, bottom inside each, so right-middle is 3 * 2 + 1 = 7.
        String[] names1 = {
                Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_POSITION"),
                Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_DISPLAY_STYLE"),
                Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_FONTSIZE_SELECT"),
        };

        List<JComponent> values1 = new ArrayList<JComponent>();
        values1.add(popupPosition);
        values1.add(popupShowFrontBack);
        values1.add(popupWindowFontSizeTypeSelect);
        centerComponent.add(
            GuiUtils.createNameValueTable(
                names1,
                values1.toArray(new JComponent[0])));

      // 着信ウィンドウポップアップ動作

      // 着信ウィンドウ ポップアップタイミング（電話を受けたとき）
      centerComponent.add(
          GuiUtils.createNamedItem(
              null,
              popupTimingAtReceived
          )
      );
      // 着信ウィンドウ ポップアップタイミング（電話に応答したとき）
      centerComponent.add(
          GuiUtils.createNamedItem(
              null,
              popupTimingAtAnswer
          )
      );
      // 新しい着信ごとに着信ウィンドウをポップアップ
      centerComponent.add(
          GuiUtils.createNamedItem(
              null,
              popupForEachCall
          )
      );
      // 着信を受けた後も表示し続ける
      centerComponent.add(
          GuiUtils.createNamedItem(
              null,
              popupNotdispose
          )
      );
      // コールトゥ表示
      centerComponent.add(
          GuiUtils.createNamedItem(
              null,
              popupVisibleCallTo
          )
      );
      // 発信者番号コピー
      centerComponent.add(
          GuiUtils.createNamedItem(
              null,
              copyPeerNumToClipboard
          )
      );

      // ウェブ検索エンジン設定
      setSearchEngineSelectBox();

      // Each label joins a number to the localized seconds word; only the selected index is
      // stored, so 120 seconds is index 8 and 180 seconds is index 9.
      String sec = Resources.getString("service.gui.SECONDS");

        popupCloseDelay = new JComboBox(new Object[] {
                0 + sec,
                1 + sec,
                2 + sec,
                3 + sec,
                4 + sec,
                5 + sec,
                30 + sec,
                60 + sec,
                120 + sec,
                180 + sec,
            });

        // Search engine and close delay share one name/value table; searchEngine was filled just
        // above, and popupCloseDelay is created right before this table.
        String[] names2 = {
            Resources.getString("plugin.generalconfig.SEARCH_ENGINE"),
            Resources.getString("plugin.generalconfig.RECV_INFO_WINDOW_CLOSE_DELAY")
        };
        List<JComponent> values2 = new ArrayList<JComponent>();
      values2.add(searchEngine);
      values2.add(popupCloseDelay);
      centerComponent.add(
          GuiUtils.createNameValueTable(
              names2,
              values2.toArray(new JComponent[0])));

      // 着信ウィンドウ メッセージ表示領域を表示するか否か
      centerComponent.add(
          GuiUtils.createNamedItem(
              null,
              receiveMsgVisible));

      // アクションリスナーの登録
        popupPosition.addActionListener(this);    // 着信ウィンドウの位置
        // The call window controls are wired only after all of them exist and are laid out.
        // Because the combo boxes already listen when initDefaults later selects stored indexes,
        // those selections can pass through actionPerformed, which writes the same index back and
        // raises no restart message.
        popupWindowFontSizeTypeSelect.addActionListener(this);    // 着信ウィンドウフォントサイズ設定
        popupShowFrontBack.addActionListener(this);    // 着信ウィンドウ 表示方法
        popupTimingAtReceived.addActionListener(this);  // ポップアップタイミング（電話を受けたとき）
        popupTimingAtAnswer.addActionListener(this);    // ポップアップタイミング（電話に応答したとき）
        popupForEachCall.addActionListener(this);       // 新しい着信ごとに着信ウィンドウをポップアップ
        popupNotdispose.addActionListener(this);        // 着信を受けた後も表示し続ける
        popupVisibleCallTo.addActionListener(this);     // コールトゥ表示
        copyPeerNumToClipboard.addActionListener(this); // 発信者番号コピー
        popupCloseDelay.addActionListener(this);      // ポップアップクローズディレイ
        receiveMsgVisible.addActionListener(this);      // ポップアップ時のメッセージ表示するか否か
        unuseSoftPhone.addActionListener(this);         // 内線に対応しない携帯の利用
    }

    {
        // ext system config component
        // コンボボックスの「連携システムの設定」
        // テキスト選択はExtSysType側のgetDispNameを用いる
        {
            // The external system list is filled before its listener is added at the end of this
            // block, so preselecting the stored system neither saves it again nor switches cards;
            // initDefaults shows the matching card afterwards.
            String current = ConfigurationManager.getComboExtSystem().getKey();
            ExtSystems.ExtSysType[] list = ExtSystems.getTypeList();
            ExtSystems.ExtSysType type;
            for (int i = 0; i < list.length; i++) {
                type = list[i];
                comboExtSystem.addItem(new ComboItem(
                        type.getDispName(), type));
                // Matching is by key string; each item shows the type's display name and keeps the
                // type itself as its value for actionPerformed.
                if (type.getKey().equals(current)) {
                    comboExtSystem.setSelectedIndex(comboExtSystem.getItemCount() - 1);
                }
            }
        }
        comboExtSystem.addActionListener(this);
        rightComponent.add(GuiUtils.createNamedItem(
                Resources.getString("plugin.generalconfig.COMBO_EXT_SYSTEM"),
                comboExtSystem
        ));
        rightComponent.add(Box.createVerticalStrut(4));
        // The card container sits under the selector; selectTabByExtSys alone decides which card
        // is visible.
        rightComponent.add(GuiUtils.createNamedItem(null, extSystemConfigPanel));
    }
  }

  /**
   * Maps skin key to display name for the current list. Although it is declared after initGUI in
   * the text, every field initializer runs before the constructor body, so initGUI can use it.
   * LinkedHashMap keeps put order, which becomes the combo order.
   */
  private Map<String, String> skinNames = new LinkedHashMap<>();

  /**
   * The <tt>ActionListener</tt> for the skin configuration.
   */
  private ActionListener guiStyleActionListener
    = new ActionListener()
    {
      // Maps the chosen display name back to its key by a linear scan; the first entry with that
      // name wins, so display names must be distinct. If nothing matches, an empty selection
      // included, no style is stored, yet the restart message still appears.
      public void actionPerformed(ActionEvent e)
      {
        String skinName = (String) guiStylesConfigComboBox.getSelectedItem();


        Iterator<Map.Entry<String, String>> entrySets = skinNames.entrySet().iterator();
        while (entrySets.hasNext()) {
            Map.Entry<String, String> obj = entrySets.next();
            if (obj.getValue().equals(skinName)) {
                ConfigurationManager.setGuiStyle(obj.getKey());
                break;
            }
        }

        GeneralConfigPluginActivator.getUIService()
            .getPopupDialog().showMessagePopupDialog(
                Resources.getString("plugin.generalconfig.MSG_NEED_RESTART"));
      }
    };

  /**
   * Sets the Gui Style select box.
   *
   * @param locale the selected locale, which is used to choose the available
   * skins
   */
  private void setGuiStyleSelectBox(Locale locale)
  {
    // Detaching the listener first keeps removeAllItems and the refill from storing a skin or
    // showing the restart message; it is attached again at the end.
    guiStylesConfigComboBox.removeActionListener(guiStyleActionListener);
    guiStylesConfigComboBox.removeAllItems();

    skinNames.clear();

      // Firm type is checked before locale, first match wins: each of these firm types gets one
      // fixed skin regardless of language, and only the remaining firms choose skins by locale.
      if (CompileUtils.isFirmType(CompileUtils.FirmType.POS)) {
          // ポスシステム
          skinNames.put(
              "pos",
              Resources.getString("plugin.generalconfig.SKIN_POS"));
      }
      else if(CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA)) {
          skinNames.put(
              "mega",
              Resources.getString("plugin.generalconfig.SKIN_MEGA"));
      }
      else if(CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE)) {
          skinNames.put(
              "adjustone",
              Resources.getString("plugin.generalconfig.SKIN_ADJUSTONE"));
      }
      else if (Locale.JAPANESE.equals(locale))
    {
        // Japanese offers five skins, listed in this put order.
        skinNames.put(
            "steel",
            Resources.getString("plugin.generalconfig.SKIN_STEEL"));
        skinNames.put(
            "retro",
            Resources.getString("plugin.generalconfig.SKIN_RETRO"));
        skinNames.put(
            "standard",
            Resources.getString("plugin.generalconfig.SKIN_STANDARD"));
        skinNames.put(
            "bear",
            Resources.getString("plugin.generalconfig.SKIN_BEAR"));
        skinNames.put(
            "classic",
            Resources.getString("plugin.generalconfig.SKIN_CLASSIC"));
    }
    else if (Locale.ENGLISH.equals(locale)
        || Locale.TRADITIONAL_CHINESE.equals(locale))
    {
      // if English or Chinese is being used
      // use the locale-specific version of the skin
      skinNames.put(
          "standard_" + ResourceManagementServiceUtils.getLocaleCode(locale),
          Resources.getString(
              "plugin.generalconfig.SKIN_STANDARD"));
    }
    else
        {
            // Any locale other than Japanese, English or Traditional Chinese gets only the plain
            // standard skin under the key "standard".
            skinNames.put(
                "standard",
                Resources.getString("plugin.generalconfig.SKIN_STANDARD"));
        }

    String current = ConfigurationManager.getGuiStyle();

    // found only becomes true when the stored style is listed in skinNames and also appears in
    // getAvailableSkins. In every other case a default is chosen and written back, in the form the
    // locale's list uses: "standard_" plus the locale code for English and Traditional Chinese, and
    // "standard" for any other locale.
    boolean found = false;
    // Only candidates that the resource service reports as available are added, so the combo can
    // be shorter than skinNames, or empty.
    ArrayList<String> l = Resources.getResources().getAvailableSkins();
    Iterator<String> iter = skinNames.keySet().iterator();
    while (iter.hasNext())
    {
      String skin = iter.next();
      if (l.contains(skin))
      {
        guiStylesConfigComboBox.addItem(skinNames.get(skin));
        if (skin.equals(current))
        {
          found = true;
        }
      }
    }

    // if not found we want to set default skin
    if(!found)
    {
      if(!Locale.ENGLISH.equals(locale) && !Locale.TRADITIONAL_CHINESE.equals(locale))
      {
        current = "standard";
      }
      else
      {
        current = "standard_"
                + ResourceManagementServiceUtils.getLocaleCode(locale);
      }
      ConfigurationManager.setGuiStyle(current);
    }

    // Selects by display name. A null name clears the selection, and a name absent from the combo
    // is ignored, leaving the first added skin selected. Example: a POS firm with stored style
    // steel is not found, current becomes standard, which the POS map lacks, so get returns null
    // and nothing is selected, and initGUI shows the no-skin warning. The listener is not yet
    // attached, so this selection stores nothing.
    guiStylesConfigComboBox.setSelectedItem(skinNames.get(current));
    guiStylesConfigComboBox.addActionListener(guiStyleActionListener);
  }

  /**
   * 外部検索エンジンを設定
   */
  private ActionListener searchEngineActionListener
          = new ActionListener()
  {
    // Stores the selected engine's display string as the combo returns it; the listener is
    // detached while the list is rebuilt.
    public void actionPerformed(ActionEvent e)
    {
        ConfigurationManager.setSearchEngine((String) searchEngine.getSelectedItem());
    }
  };

  /**
   * default to searchEngine with the configured language
   */
  private void setSearchEngineSelectBox() {
      // Used when the panel is built. A later language change passes the newly chosen locale.
      setSearchEngineSelectBox(ConfigurationManager.getCurrentLanguage());
  }

  /**
   * Sets the search Engine select box.
   *
   * @param locale the selected locale, which is used to list the search
   * engines
   */
  private void setSearchEngineSelectBox(Locale locale)
  {
    // Rebuilds the engine list for the given locale with the listener detached, so neither the
    // refill nor the reselection stores anything through it.
    searchEngine.removeActionListener(searchEngineActionListener);
    searchEngine.removeAllItems();

    // 現在の検索エンジン
    String tag = "plugin.generalconfig.SEARCH_ENGINE";
    // Reads the raw property under this key straight from the configuration service, not through
    // ConfigurationManager, and compares it with each engine's key from SearchEngine.getKey.
    String current = GeneralConfigPluginActivator.getConfigurationService().getString(tag);

    boolean found = false;
    SearchEngine searchEngineMgr = new SearchEngine(locale);
    List<String> engines = searchEngineMgr.getNames();
    for (String engine : engines) {
        searchEngine.addItem(engine);
        if (searchEngineMgr.getKey(engine).equals(current)) {
            found = true;
        }
    }

    // if not found we want to set default search engine
    if (!found) {
        // When no listed engine's key equals the stored property, the property is reset to the
        // default from the settings resources, so switching to a locale without the old engine
        // replaces it.
        current = Resources.getSettingsString(tag);
        GeneralConfigPluginActivator.getConfigurationService().setProperty(tag, current);
    }
    
    // The selection comes from ConfigurationManager.getSearchEngine; a value not among the listed
    // names is ignored by the non-editable combo, which leaves the first engine added selected.
    searchEngine.setSelectedItem(ConfigurationManager.getSearchEngine());
    searchEngine.addActionListener(searchEngineActionListener);
  }

  /**
   * Inits default values.
   */
  private void initDefaults()
  {
    // 自動アップデート
    fwAutoUpdate.setSelected(ConfigurationManager.getFwAutoUpdate());
    // ロギング
    outputDebugLog.setSelected(ConfigurationManager.getOutputDebugLog());
    // 受信ポート
    clientPortField.setText(String.valueOf(ConfigurationManager.getClientPort()));
    // 電話帳自動同期
    autoSyncPBXContacts.setSelected(ConfigurationManager.getAutoSyncPBXContacts());
    // Check boxes set through setSelected raise no ActionEvent, so copying stored values into them
    // here does not write those values back through actionPerformed.
    autoSyncCloudContacts.setSelected(ConfigurationManager.getAutoSyncCloudContacts());
    // プロキシ設定
    boolean useProxy = ConfigurationManager.getUseHttpProxy();
    boolean withoutLocal = ConfigurationManager.getWithoutHttpProxyForLocal();
    String proxyServer = ConfigurationManager.getHttpProxyServer();
    int proxyPort = ConfigurationManager.getHttpProxyPort();
    useHttpProxy.setSelected(useProxy);
    withoutHttpProxyForLocal.setSelected(withoutLocal);
    httpProxyServer.setText(proxyServer);
    // The field is left empty for a stored port below zero, mirroring the focus listener that
    // stores -1 for an empty or unparsable field.
    if (proxyPort >= 0) {
        httpProxyPort.setText(String.valueOf(proxyPort));
    }

    // 着信ウィンドウ ポップアップタイミング（電話を受けたとき）
    popupTimingAtReceived.setSelected(ConfigurationManager.getPopupTimingAtReceived());
    // 着信ウィンドウ ポップアップタイミング（電話に応答したとき）
    popupTimingAtAnswer.setSelected(ConfigurationManager.getPopupTimingAtAnswer());
    // 新しい着信ごとに着信ウィンドウをポップアップ
    popupForEachCall.setSelected((ConfigurationManager.getPopupForEachCall()));
    // 着信を受けた後も表示し続ける
    popupNotdispose.setSelected((ConfigurationManager.getPopupNotDispose()));
    // コールトゥ表示
    popupVisibleCallTo.setSelected((ConfigurationManager.getPopupVisibleCallTo()));

    // 着信ウィンドウ 表示方法
    popupShowFrontBack.setSelectedIndex(ConfigurationManager.getPopupShowFrontBack());

    // Clipboard
    copyPeerNumToClipboard.setSelected(ConfigurationManager.getCopyPeerNumToClipboard());

    // 着信ウィンドウ メッセージ表示領域表示可否
    receiveMsgVisible.setSelected((ConfigurationManager.getReceiveMsgVisible()));

    // 内線に対応しない携帯の利用
    unuseSoftPhone.setSelected(ConfigurationManager.getMotphoneConnected());

    // 着信ウィンドウの位置
    popupPosition.setSelectedIndex(ConfigurationManager.getPopupPosition());
    // 着信ウィンドウ フォントサイズ
    popupWindowFontSizeTypeSelect.setSelectedIndex(ConfigurationManager.getFontSizeSelect());

    // 携帯電話とPBX連携設定
    // 連携システムに応じて、各ExtSystemConfigPanelが表示される
    // = 各ExtSystemConfigPanelはitemChangeEventを持たなくて良い
    extSystemConfigPanel.selectTabByExtSys(ConfigurationManager.getComboExtSystem());

    // ポップアップのクローズ時間
    popupCloseDelay.setSelectedIndex(ConfigurationManager.getPopupCloseDelay());
  }

  /**
   * Called when an action occurs in the form. Modifies corresponding
   * configuration property.
   *
   * @param event the <tt>ActionEvent</tt> that notified us
   */
  public void actionPerformed(ActionEvent event)
  {
    // Dispatches on the event source compared with equals, and only the first matching branch
    // saves the new state. showRestartMsg is set only by the connected phone type and the two
    // contact-sync branches, so a single popup follows those changes.
    Object sourceObject = event.getSource();
    boolean showRestartMsg = false;

      if (sourceObject.equals(popupTimingAtReceived)) {
          // 着信ウィンドウ ポップアップタイミング（電話を受けたとき）
          ConfigurationManager.setPopupTimingAtReceived(popupTimingAtReceived.isSelected());
      } else if (sourceObject.equals(popupTimingAtAnswer)) {
          // 着信ウィンドウ ポップアップタイミング（電話に応答したとき）
          ConfigurationManager.setPopupTimingAtAnswer(popupTimingAtAnswer.isSelected());
      } else if (sourceObject.equals(popupForEachCall)) {
          // 新しい着信ごとに着信ウィンドウをポップアップ
          ConfigurationManager.setPopupForEachCall(popupForEachCall.isSelected());
      } else if (sourceObject.equals(popupNotdispose)) {
          // 着信を受けた後も表示し続ける
          ConfigurationManager.setPopupNotDispose(popupNotdispose.isSelected());
      } else if (sourceObject.equals(popupVisibleCallTo)) {
          // コールトゥ表示
          ConfigurationManager.setPopupVisibleCallTo(popupVisibleCallTo.isSelected());
      } else if (sourceObject.equals(popupShowFrontBack)) {
          // 着信ウィンドウ 表示方法
          ConfigurationManager.setPopupShowFrontBack(popupShowFrontBack.getSelectedIndex());
      } else if (sourceObject.equals(copyPeerNumToClipboard)) {
          // 発信者番号クリップボードコピー
          ConfigurationManager.setCopyPeerNumToClipboard(copyPeerNumToClipboard.isSelected());
      } else if (sourceObject.equals(popupCloseDelay)) {
          // ポップアップクローズディレイ
          ConfigurationManager.setPopupCloseDelay(popupCloseDelay.getSelectedIndex());
      } else if (sourceObject.equals(popupPosition)) {
          // ポップアップ位置
          ConfigurationManager.setPopupPosition(popupPosition.getSelectedIndex());
      } else if (sourceObject.equals(popupWindowFontSizeTypeSelect)) {
          // 着信ウィンドウフォントサイズ設定
          ConfigurationManager.setFontSizeSelect(popupWindowFontSizeTypeSelect.getSelectedIndex());
      } else if (sourceObject.equals(receiveMsgVisible)) {
          ConfigurationManager.setReceiveMsgVisible(receiveMsgVisible.isSelected());
      } else if (sourceObject.equals(unuseSoftPhone)) {
          // 携帯電話装着時の内線電話機能
          boolean selected = unuseSoftPhone.isSelected();
          // Ticking this enables popupMultiAccount; unticking both disables and unticks it, so
          // this branch never leaves it ticked while disabled.
          ConfigurationManager.setMotphoneConnected(selected);
          popupMultiAccount.setEnabled(selected);
          if (!selected) {
              popupMultiAccount.setSelected(false);
          }
      } else if (sourceObject.equals(comboExtSystem)) {
          // 携帯電話とPBX連携の設定
          ComboItem value = (ComboItem)comboExtSystem.getSelectedItem();
          // The item's value is the ExtSysType added in initGUI; its system is stored and the
          // matching card is shown at once, so the card follows the selection without a restart.
          ExtSystem extSys = ((ExtSystems.ExtSysType) value.getValue()).getSystem();
          ConfigurationManager.setComboExtSystem(extSys);
          // 外部システムのExtSys型を渡して表示コンフィグパネルを選択する
          extSystemConfigPanel.selectTabByExtSys(extSys);
      } else if (sourceObject.equals(fwAutoUpdate)) {
          // 自動更新設定
          ConfigurationManager.setFwAutoUpdate(fwAutoUpdate.isSelected());
      } else if (sourceObject.equals(outputDebugLog)) {
          // debug logging
          ConfigurationManager.setOutputDebugLog(outputDebugLog.isSelected());
      } else if (sourceObject.equals(connectedPhoneType)) {
          // 携帯電話のHFPプロファイル接続タイプ
          int index = connectedPhoneType.getSelectedIndex();
          // The index is stored directly as the CONNECTED_* value, and popupMultiAccount is
          // enabled only for CONNECTED_NONE (2). Example: choosing the forked entry stores 3,
          // disables and unticks popupMultiAccount, and asks for a restart.
          ConfigurationManager.setConnectedPhoneType(index);
          boolean flg = (index == CONNECTED_NONE);
          popupMultiAccount.setEnabled(flg);
          if (!flg) {
              popupMultiAccount.setSelected(false);
          }
          showRestartMsg = true;
      } else if (sourceObject.equals(autoSyncPBXContacts)) {
          // 電話帳自動同期
          ConfigurationManager.setAutoSyncPBXContacts(autoSyncPBXContacts.isSelected());
          showRestartMsg = true;
      } else if (sourceObject.equals(autoSyncCloudContacts)) {
          ConfigurationManager.setAutoSyncCloudContacts(autoSyncCloudContacts.isSelected());
          showRestartMsg = true;
      } else if (sourceObject.equals(useHttpProxy)) {
          // HTTPプロキシ使用の有無
          ConfigurationManager.setUseHttpProxy(useHttpProxy.isSelected());
      } else if (sourceObject.equals(withoutHttpProxyForLocal)) {
          // ローカルアドレスにプロキシなしで接続の有無
          ConfigurationManager.setWithoutHttpProxyForLocal(withoutHttpProxyForLocal.isSelected());
      }

    if (showRestartMsg)
    {
      GeneralConfigPluginActivator.getUIService()
          .getPopupDialog().showMessagePopupDialog(
              Resources.getString("plugin.generalconfig.MSG_NEED_RESTART"));
    }
  }

/********************************** Inner Classes **********************************/


  /**
   * An item in a combo box.
   */
  private class ComboItem
  {
    /**
     * Pairs a label with any value. The default combo renderer shows toString, so the label is
     * what the user sees, while getValue carries a Locale, an ExtSysType or a service-type name
     * depending on the box.
     */
    private final String display;

    private final Object value;

    public ComboItem(String display, Object value)
    {
      this.display = display;
      this.value = value;
    }

    public String toString()
    {
      return display;
    }

    public Object getValue()
    {
      return value;
    }
  }

     /********************************* PBX Integration ************************************/
    // 外部システム種別毎のコンフィグパネルのコンテナ
  private class ExtSystemTabbedPane extends javax.swing.JPanel
  {
    // ExtSysTypeに応じて自身を切り替える
    private final java.awt.CardLayout mCardLayout = new java.awt.CardLayout();

    // ExtSys_Noneの時に表示するコンフィグパネル
    private final PbxConfigPanel mPbxConfigPanel   = new PbxConfigPanel();
    // ExtSys_motの時に表示するコンフィグパネル
    private final CloudConfigPanel mCloudConfigPanel   = new CloudConfigPanel();
    // ExtSys_Urlの時に表示するコンフィグパネル
    private final ExtUrlConfigPanel mExtUrlPanel = new ExtUrlConfigPanel();
    // ExtSys_Appの時に表示するコンフィグパネル
    private final ExtAppConfigPanel mExtAppPanel = new ExtAppConfigPanel();

    // これをExtSystem.getKey()で引いて取り出す
    private final Map<String, ExtConfigPanel> mConfigPanelMap = new HashMap<>(4);

    /**
     * Registers each config panel as a CardLayout card under its key string. selectTabByExtSys
     * looks cards up by ExtSystem.getKey, so these keys must match the keys those systems report.
     * CardLayout shows the first card added, in HashMap iteration order, until selectTabByExtSys
     * picks one.
     */
    public ExtSystemTabbedPane()
    {
      super();
      this.setLayout(mCardLayout);
        setOpaque(false);

      mConfigPanelMap.put("NONE", mPbxConfigPanel);
      mConfigPanelMap.put("MOT", mCloudConfigPanel);

      mConfigPanelMap.put("URL", mExtUrlPanel);
      mConfigPanelMap.put("APP", mExtAppPanel);

      // このCardLayoutが表示するコンポーネントの登録
      for (String key : mConfigPanelMap.keySet()) {
        add(mConfigPanelMap.get(key), key);
      }
    }

    /**
     * Picks the card for a link system: ExtSystem5 always goes to the cloud card, and any other
     * system goes by its key. The key must be one of the four registered ones, because the
     * looked-up panel is used with no null check. For the cloud card, the service-type row is
     * shown only when the system is not an ExtSystem2 and the firm type is neither of the two OEM
     * types checked.
     */
    public void selectTabByExtSys(final ExtSystem extSys)
    {
      final String tag;

      // ExtSystem5は"MOT"のパネルを表示する
      if (extSys instanceof ExtSystem5) {
        tag = "MOT";
      } else {
        tag = extSys.getKey();
      }

        ExtConfigPanel configPanel;

        configPanel = mConfigPanelMap.get(tag);
        if (configPanel instanceof CloudConfigPanel) {
            // クラウド連携パネルの場合
            boolean flg = !(extSys instanceof ExtSystem2)
                    && !(CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE))
                    && !(CompileUtils.isFirmType(CompileUtils.FirmType.OEM_BELLTECHNOS));
            // サービス種別の表示/非表示を反映させる
            ((CloudConfigPanel)configPanel).showServiceType(flg);
        }

        // refresh runs on every switch, so the send-number and without-popup boxes, which the PBX
        // and cloud cards both store under the same settings, show the value last saved from
        // either card.
        configPanel.refresh();
        mCardLayout.show(this, tag);
    }

  }    // ExtSystemTabbedPane

    /**
     * Base for the cards: subclasses lay themselves out in initComponents and may override refresh
     * to re-read settings each time the card is shown. The default does nothing, so the URL and
     * app cards keep what they loaded at construction.
     */
    private abstract class ExtConfigPanel extends TransparentPanel
  {
    protected abstract void initComponents();

    protected void refresh()
    {
    };
  }    // ExtConfigPanel

    /**
     * Card for the no-link setting, with two check boxes that are saved immediately through change
     * listeners.
     */
    private class PbxConfigPanel extends ExtConfigPanel
  {
    private final JCheckBox cbSendArrivedNum
        = new javax.swing.JCheckBox(
        Resources.getString("plugin.generalconfig.EXTSYS_SEND_ARRIVED_NUMBER"));
    private final JCheckBox cbWithoutPopup
        = new javax.swing.JCheckBox(
        Resources.getString("plugin.generalconfig.EXTSYS_WITHOUT_POPUP"));

    public PbxConfigPanel()
    {
      super();

      // A ChangeListener fires on every button-model change, hover and press included, not only on
      // ticking, so the setting is rewritten with the current state often; refresh's setSelected
      // also lands here and writes back the value it just read.
      cbSendArrivedNum.addChangeListener(new javax.swing.event.ChangeListener()
      {
        public void stateChanged(
            javax.swing.event.ChangeEvent eSendNumEnabledCheck)
        {
          ConfigurationManager.setExtMotSendArrivalNum(cbSendArrivedNum.isSelected());
        }
      });
      cbWithoutPopup.addChangeListener(new javax.swing.event.ChangeListener()
      {
        public void stateChanged(javax.swing.event.ChangeEvent eWithoutPopup)
        {
          ConfigurationManager.setExtMotWithoutPopup(cbWithoutPopup.isSelected());
        }
      });

      // Called from the subclass constructor after its field initializers have run; a call from
      // the base constructor would find these check boxes still null.
      initComponents();    // GUIレイアウト処理
    }

    /***************************** 画面レイアウト部品生成/登録 *******************************/

    protected void initComponents()
    {
      // The titled group is pinned to the top with BorderLayout.NORTH, so it keeps its preferred
      // height instead of stretching to fill the card.
      setLayout(new java.awt.BorderLayout());

      javax.swing.JPanel component
          = new TransparentPanel();
      component.setLayout(new javax.swing.BoxLayout(
          component, javax.swing.BoxLayout.Y_AXIS));
      add(
          GuiUtils.createTitledPanel(
              Resources.getString("plugin.generalconfig.EXTSYS_OPTION_WHEN_RECEPTION"),
              component
          ),
          java.awt.BorderLayout.NORTH);

      component.add(cbSendArrivedNum);
      component.add(cbWithoutPopup);
    }

    protected void refresh()
    {
      cbSendArrivedNum.setSelected(ConfigurationManager.getExtMotSendArrivalNum());
      cbWithoutPopup.setSelected(ConfigurationManager.getExtMotWithoutPopup());
    }

  }    // PbxConfigPanel

  /*/////////////////////////// クラウド連携 コンフィグパネル /////////////////////////////*/

    private class CloudConfigPanel extends ExtConfigPanel
  {
    /**
     * The service-type row lives in its own panel so showServiceType can hide it alone; the
     * account fields are seeded from configuration when the card is built and saved on focus loss.
     */
    private final JPanel serviceTypePanel = new TransparentPanel();
    private final JComboBox serviceSelect = new JComboBox();
    private final JTextField customerCodeField
        = new javax.swing.JTextField(
        ConfigurationManager.getExtMotCustomerCode());
    private final JTextField idField
        = new javax.swing.JTextField(
        ConfigurationManager.getExtMotId());
    private final JPasswordField pwdField
        = new javax.swing.JPasswordField(
        ConfigurationManager.getExtMotPwd());
    private final JComboBox usePhonebook
        = new JComboBox();
    private final javax.swing.JCheckBox cbSendArrivedNum
        = new javax.swing.JCheckBox(
        Resources.getString("plugin.generalconfig.EXTSYS_SEND_ARRIVED_NUMBER"));
    private final javax.swing.JCheckBox cbWithoutPopup
        = new javax.swing.JCheckBox(
        Resources.getString("plugin.generalconfig.EXTSYS_WITHOUT_POPUP"));

    public CloudConfigPanel()
    {
      super();

        // The stored service type is matched against each enum name, and selectedIdx stays 0 when
        // none matches. Example: list order [X, CLOUD] with stored CLOUD gives index 1.
        // getServiceTypeList must return at least one type, because setSelectedIndex(0) on an
        // empty box throws.
        String selected = ConfigurationManager.getExtMotServiceType();
        // サービス種別のコンボボックスに設定
        {
          int idx = 0;
          int selectedIdx = 0;
          for (CloudUtils.ServiceType type : CloudUtils.getServiceTypeList()) {
            String key = type.name();
            String tag;

            // CLOUD's label is the firm-specific cloud name, chosen with the same firm-type order
            // as initGUI; every other type uses a resource named after its enum constant.
            switch (type) {
              case CLOUD:
                tag = "app.info.CLOUDNAME_";
                if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA)) {
                    tag += "OEM_MEGA";
                }
                else if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE)) {
                  tag += "OEM_ADJUSTONE";
                }
                else if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_BELLTECHNOS)) {
                    tag += "OEM_BELLTECHNOS";
                } else {
                    tag += "MOT";
                }
                break;
              default:
                tag = "plugin.generalconfig.EXTSYS_MOT_SERVICE_TYPE_" + key;
                break;
            }
            serviceSelect.addItem(new ComboItem(
                Resources.getString(tag), key
            ));
            if (key.equals(selected)) {
              selectedIdx = idx;
            }
            idx++;
          }
          serviceSelect.setSelectedIndex(selectedIdx);
        }

      // Added after the initial selection, so construction does not store the service type; the
      // value stored is the enum name kept in the item.
      serviceSelect.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent eSelectCloudService)
        {
          ComboItem _cloudServiceSel
              = (ComboItem)(serviceSelect.getSelectedItem());
          String value = _cloudServiceSel.getValue().toString();
          ConfigurationManager.setExtMotServiceType(value);
        }
      });

      cbSendArrivedNum.addChangeListener(new javax.swing.event.ChangeListener()
      {
        public void stateChanged(
            javax.swing.event.ChangeEvent eSendNumEnabledCheck)
        {
          ConfigurationManager.setExtMotSendArrivalNum(cbSendArrivedNum.isSelected());
        }
      });
      cbWithoutPopup.addChangeListener(new javax.swing.event.ChangeListener()
      {
        public void stateChanged(javax.swing.event.ChangeEvent eWithoutPopup)
        {
          ConfigurationManager.setExtMotWithoutPopup(cbWithoutPopup.isSelected());
        }
      });

      // The customer code is stored on every focus loss; when it differs from the text at focus
      // gain, the cloud contact auto-sync time property is also reset to 0.
      customerCodeField.addFocusListener(new FocusListener()
      {
          private String oldValue = null;
          @Override
          public void focusGained(FocusEvent e)
          {
              oldValue = customerCodeField.getText();
          }
          @Override
          public void focusLost(FocusEvent e)
          {
              String customerCode = customerCodeField.getText();

              ConfigurationManager.setExtMotCustomerCode(customerCode);

              if (!customerCode.equals(oldValue)) {
                  // クラウド連絡先の自動同期時刻をリセット
                  GeneralConfigPluginActivator.getConfigurationService().setProperty(
                      "plugin.generalconfig.AUTO_SYNC_CONTACTS_CLOUD_TIME", 0);
              }
          }
      });
      // The ID is stored on every focus loss, changed or not, without validation.
      idField.addFocusListener(new FocusListener()
      {
          private String oldValue = null;
          @Override
          public void focusGained(FocusEvent e)
          {
              oldValue = idField.getText();
          }
          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtMotId(idField.getText());
          }
      });
      pwdField.addFocusListener(new FocusListener()
      {
          private char[] oldValue = null;
          @Override
          public void focusGained(FocusEvent e)
          {
              oldValue = pwdField.getPassword();
          }
          @Override
          public void focusLost(FocusEvent e)
          {
              // The password characters become a String only to be passed to setExtMotPwd.
              String value = (pwdField.getPassword() == null)
                             ? null : new String(pwdField.getPassword());
              ConfigurationManager.setExtMotPwd(value);
          }
      });

      initComponents();    // GUIレイアウト処理
    }

    /**
     * The whole form is pinned to the top; serviceTypePanel goes in first, so hiding it leaves the
     * account and reception groups in order beneath.
     */
    protected void initComponents()
    {
      setLayout(new java.awt.BorderLayout());

      javax.swing.JPanel component = new TransparentPanel();
      add(component, java.awt.BorderLayout.NORTH);
      component.setLayout(
          new javax.swing.BoxLayout(component, javax.swing.BoxLayout.Y_AXIS)
      );

      // サービス種別
      serviceTypePanel.setLayout(
          new javax.swing.BoxLayout(serviceTypePanel, javax.swing.BoxLayout.Y_AXIS)
      );
      serviceTypePanel.add(GuiUtils.createNamedItem(
          Resources.getString("plugin.generalconfig.EXTSYS_MOT_SERVICE_TYPE"),
          serviceSelect));
      serviceTypePanel.add(Box.createVerticalStrut(4));
      component.add(serviceTypePanel);

      // クラウド接続設定
      {
        // Labels pair by position with the customer code, ID and password fields in values.
        String[] names = {
            Resources.getString("plugin.generalconfig.EXTSYS_MOT_CUSTOMER_CODE"),
            Resources.getString("plugin.generalconfig.EXTSYS_MOT_ID"),
            Resources.getString("plugin.generalconfig.EXTSYS_MOT_PWD")
        };
        List<JComponent> values = new ArrayList<JComponent>();
        values.add(customerCodeField);
        values.add(idField);
        values.add(pwdField);
        JPanel accountPanel = GuiUtils.createNameValueTable(
            names,
            values.toArray(new JComponent[0])
        );

      component.add(GuiUtils.createTitledPanel(
              Resources.getString("plugin.generalconfig.EXTSYS_MOTCLOUD_ACCCONF"),
              accountPanel));
      }

      // 着信時のオプション
      JPanel receptCallActionPanel
          = new TransparentPanel();
      receptCallActionPanel.setLayout(
          new javax.swing.BoxLayout(
              receptCallActionPanel, javax.swing.BoxLayout.Y_AXIS)
      );
      // These two check boxes are separate instances from the PBX card's but store the same
      // settings; refresh keeps both in step when the cards switch.
      receptCallActionPanel.add(cbSendArrivedNum);
      receptCallActionPanel.add(cbWithoutPopup);
      component.add(GuiUtils.createTitledPanel(
          Resources.getString("plugin.generalconfig.EXTSYS_OPTION_WHEN_RECEPTION"),
          receptCallActionPanel
      ));
    }

    protected void refresh()
    {
      cbSendArrivedNum.setSelected(ConfigurationManager.getExtMotSendArrivalNum());
      cbWithoutPopup.setSelected(ConfigurationManager.getExtMotWithoutPopup());
    }

    /**
     * Hides or shows only the service-type row; the combo keeps its selection and listener while
     * hidden.
     */
    private void showServiceType(boolean visible)
    {
      serviceTypePanel.setVisible(visible);
    }

  }    // CloudConfigPanel

    // URL連携フィールド
    private class ExtUrlConfigPanel extends ExtConfigPanel
  {
    // 着信した場合のURL
    private javax.swing.JTextField fieldWhenReception
        = new javax.swing.JTextField(
        ConfigurationManager.getExtUrlWhenReception());
    // クライアント情報で開く場合のURL
    private javax.swing.JTextField fieldWhenClientInfos
        = new javax.swing.JTextField(
        ConfigurationManager.getExtUrlWhenClientInfos());
    // 電話帳で開く場合のURL
    private javax.swing.JTextField fieldWhenPhoneBook
        = new javax.swing.JTextField(
        ConfigurationManager.getExtUrlWhenPhoneBook());
    // 着信時にポップアップの代わりにブラウザを開く
    private javax.swing.JCheckBox fieldWhenReception_toBlowser
        = new javax.swing.JCheckBox(Resources.getString("plugin.generalconfig.EXTSYS_WITHOUT_POPUP"));
    // 電話帳で開くの有効/無効
    private javax.swing.JCheckBox fieldWhenPhoneBook_Enabled
        = new javax.swing.JCheckBox(Resources.getString("plugin.generalconfig.EXTSYS_ENABLE_PHONEBOOK"));

    /**
     * Fields are seeded from configuration at construction, and the two check boxes are set before
     * their change listeners are added, so seeding writes nothing. Text fields are saved on focus
     * loss without validation, and this card does not re-read them when shown.
     */
    public ExtUrlConfigPanel()
    {
      super();
      fieldWhenReception_toBlowser.setSelected(ConfigurationManager.getExtAppWhenReception_toBlowser());
      fieldWhenPhoneBook_Enabled.setSelected(ConfigurationManager.getExtUrlWhenPhoneBook_Enabled());

      fieldWhenReception.addFocusListener(new FocusListener()
      {
          private String oldValue = null;
          @Override
          public void focusGained(FocusEvent e)
          {
              oldValue = fieldWhenReception.getText();
          }
          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtUrlWhenReception(fieldWhenReception.getText());
          }
      });
      fieldWhenClientInfos.addFocusListener(new FocusListener()
      {
          private String oldValue = null;
          @Override
          public void focusGained(FocusEvent e)
          {
              oldValue = fieldWhenClientInfos.getText();
          }
          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtUrlWhenClientInfos(fieldWhenClientInfos.getText());
          }
      });
      fieldWhenPhoneBook.addFocusListener(new FocusListener()
      {
          private String oldValue = null;
          @Override
          public void focusGained(FocusEvent e)
          {
              oldValue = fieldWhenPhoneBook.getText();
          }
          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtUrlWhenPhoneBook(fieldWhenPhoneBook.getText());
          }
      });
      // Ticking the phone-book box stores the flag and enables or disables the phone-book URL
      // field to match.
      fieldWhenPhoneBook_Enabled.addChangeListener(new javax.swing.event.ChangeListener()
      {
        @Override
        public void stateChanged(javax.swing.event.ChangeEvent e)
        {
          ConfigurationManager.setExtUrlWhenPhoneBook_Enabled(fieldWhenPhoneBook_Enabled.isSelected());
          refreshEnabled();
        }
      });
      fieldWhenReception_toBlowser.addChangeListener(new javax.swing.event.ChangeListener() {
          @Override
          public void stateChanged(javax.swing.event.ChangeEvent e) {
              ConfigurationManager.setExtAppWhenReception_toBlowser(fieldWhenReception_toBlowser.isSelected());
              refreshEnabled();
          }
      });

      // Brings the URL field's enabled state in line with the stored flag before layout; the
      // listeners only cover later changes.
      refreshEnabled();
      initComponents();    // GUIレイアウト処理
    }

    /***************************** 画面レイアウト等 *******************************/

    protected void initComponents()
    {
      // Three titled groups are stacked at the top: reception, client information and phone book,
      // each with a URL field under the same label resource.
      setLayout(new java.awt.BorderLayout());

      javax.swing.JPanel component
          = new TransparentPanel();
      add(component, java.awt.BorderLayout.NORTH);
      component.setLayout(
          new javax.swing.BoxLayout(component, javax.swing.BoxLayout.Y_AXIS)
      );

      // URL連携「着信した場合」項目
       {
           javax.swing.JPanel receptionPanel
                   = new TransparentPanel();
           receptionPanel.setLayout(
                   new javax.swing.BoxLayout(
                           receptionPanel, javax.swing.BoxLayout.Y_AXIS)
           );
           receptionPanel.add(GuiUtils.createNamedItem(null, fieldWhenReception_toBlowser));
           receptionPanel.add(GuiUtils.createNamedItem(
               Resources.getString("plugin.generalconfig.EXTSYS_URL_URL"),
               fieldWhenReception));
           // A hint under the reception URL field; disabling it makes it non-editable and gray,
           // and turning off opacity lets the panel background show through.
           javax.swing.JTextArea warnLabel
                   = new javax.swing.JTextArea(
                   Resources.getString("plugin.generalconfig.EXTSYS_PLACEHOLDER_HINT"));
           warnLabel.setForeground(java.awt.Color.GRAY);
           warnLabel.setEnabled(false);
           warnLabel.setOpaque(false);
           receptionPanel.add(warnLabel);

           component.add(GuiUtils.createTitledPanel(
                   Resources.getString("plugin.generalconfig.EXTSYS_WHEN_RECEPTION"),
                   receptionPanel
           ));
       }

      // URL連携「クライアント情報にて開く」項目
       {
           javax.swing.JPanel clientInfoPanel
                   = new TransparentPanel();
           clientInfoPanel.setLayout(
               new javax.swing.BoxLayout(
                   clientInfoPanel, javax.swing.BoxLayout.Y_AXIS)
           );
           clientInfoPanel.add(GuiUtils.createNamedItem(
               Resources.getString("plugin.generalconfig.EXTSYS_URL_URL"),
               fieldWhenClientInfos));
           component.add(GuiUtils.createTitledPanel(
               Resources.getString("plugin.generalconfig.EXTSYS_WHEN_CLIENTINFOS"),
               clientInfoPanel
           ));
       }

      // URL連携「電話帳にて開く」項目
      {
        javax.swing.JPanel phoneBookPanel
            = new TransparentPanel();
        phoneBookPanel.setLayout(
            new javax.swing.BoxLayout(
                phoneBookPanel, javax.swing.BoxLayout.Y_AXIS)
        );
        phoneBookPanel.add(GuiUtils.createNamedItem(null, fieldWhenPhoneBook_Enabled));
        phoneBookPanel.add(GuiUtils.createNamedItem(
            Resources.getString("plugin.generalconfig.EXTSYS_URL_URL"),
            fieldWhenPhoneBook));
        component.add(GuiUtils.createTitledPanel(
            Resources.getString("plugin.generalconfig.EXTSYS_WHEN_PHONEBOOK"),
            phoneBookPanel
        ));
      }

    }

    /**
     * Enables the phone-book URL field exactly when its check box is ticked; no other field
     * depends on this.
     */
    private void refreshEnabled()
    {
      if (fieldWhenPhoneBook_Enabled.isSelected()) {
        fieldWhenPhoneBook.setEnabled(true);
      } else {
        fieldWhenPhoneBook.setEnabled(false);
      }
    }

  }

    // アプリ連携フィールド
    private class ExtAppConfigPanel extends ExtConfigPanel
  {
    // 着信した場合：ファイル名
    javax.swing.JTextField fieldWhenReception_File
        = new javax.swing.JTextField(
        ConfigurationManager.getExtAppWhenReception_File());
    // 着信した場合：ファイル選択展開ボタン
    javax.swing.JButton buttonWhenReception_File
        = new javax.swing.JButton(Resources.getString("plugin.generalconfig.EXTSYS_APP_SELECT"));
    // 着信した場合：パラメータ
    javax.swing.JTextField fieldWhenReception_Parameter
        = new javax.swing.JTextField(
        ConfigurationManager.getExtAppWhenReception_Parameter());
    // 着信した場合：ポップアップの代わりに実行
    javax.swing.JCheckBox fieldWhenReception_InPlaceOfPopup
        = new javax.swing.JCheckBox(Resources.getString("plugin.generalconfig.EXTSYS_WITHOUT_POPUP"));
    // クライアント情報で開く：ファイル名
    javax.swing.JTextField fieldWhenClientInfos_File
        = new javax.swing.JTextField(
        ConfigurationManager.getExtAppWhenClientInfos_File());
    // クライアント情報で開く：ファイル選択展開ボタン
    javax.swing.JButton buttonWhenClientInfos_File
        = new javax.swing.JButton(Resources.getString("plugin.generalconfig.EXTSYS_APP_SELECT"));
    // クライアント情報で開く：パラメータ
    javax.swing.JTextField fieldWhenClientInfos_Parameter
        = new javax.swing.JTextField(
        ConfigurationManager.getExtAppWhenClientInfos_Parameter());
    // 電話帳を開く：ファイル名
    javax.swing.JTextField fieldWhenPhoneBook_File
        = new javax.swing.JTextField(
        ConfigurationManager.getExtAppWhenPhoneBook_File());
    // 電話帳を開く：ファイル選択展開ボタン
    javax.swing.JButton buttonWhenPhoneBook_File
        = new javax.swing.JButton(Resources.getString("plugin.generalconfig.EXTSYS_APP_SELECT"));
    // 電話帳を開く：パラメータ
    javax.swing.JTextField fieldWhenPhoneBook_Parameter
        = new javax.swing.JTextField(
        ConfigurationManager.getExtAppWhenPhoneBook_Parameter());
    // 電話帳を開くの有効/無効
    javax.swing.JCheckBox fieldWhenPhoneBook_Enabled
        = new javax.swing.JCheckBox(Resources.getString("plugin.generalconfig.EXTSYS_ENABLE_PHONEBOOK"));

    /******************** パネルアイテムクラス *********************/

    private class PhonebookItem
    {

    }

    /**
     * Three groups, reception, client information and phone book, each with a file path, a chooser
     * button and a parameter field. Paths and parameters are saved on focus loss, or at once when
     * a file is chosen; both check boxes are seeded before their listeners are attached.
     */
    public ExtAppConfigPanel()
    {
      super();

        fieldWhenReception_InPlaceOfPopup.setSelected(ConfigurationManager.getExtAppWhenReception_InPlaceOfPopup());
      fieldWhenPhoneBook_Enabled.setSelected(ConfigurationManager.getExtAppWhenPhoneBook_Enabled());

      // A chosen file fills the path field and is stored immediately; cancelling the chooser
      // returns null and leaves both untouched.
      buttonWhenReception_File.addActionListener(new java.awt.event.ActionListener() {
          @Override
          public void actionPerformed(java.awt.event.ActionEvent ae) {
              String fName = chooseExternalApplication();
              if (fName != null) {
                  fieldWhenReception_File.setText(fName);
                  ConfigurationManager.setExtAppWhenReception_File(fName);
              }
          }
      });
      // Typed paths are stored exactly as entered on focus loss, with no existence or extension
      // check.
      fieldWhenReception_File.addFocusListener(new FocusListener()
      {
          @Override
          public void focusGained(FocusEvent e) { }

          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtAppWhenReception_File(fieldWhenReception_File.getText());
          }
      });
      fieldWhenReception_Parameter.addFocusListener(new FocusListener()
      {
          @Override
          public void focusGained(FocusEvent e) {}
          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtAppWhenReception_Parameter(fieldWhenReception_Parameter.getText());
          }
      });
      // Saves the in-place-of-popup flag and reruns refreshEnabled, although only the phone-book
      // controls depend on refreshEnabled.
      fieldWhenReception_InPlaceOfPopup.addChangeListener(new javax.swing.event.ChangeListener()
      {
          @Override
          public void stateChanged(javax.swing.event.ChangeEvent e)
          {
              ConfigurationManager.setExtAppWhenReception_InPlaceOfPopup(fieldWhenReception_InPlaceOfPopup.isSelected());
              refreshEnabled();
          }
      });

      buttonWhenClientInfos_File.addActionListener(new java.awt.event.ActionListener()
      {
          @Override
          public void actionPerformed(java.awt.event.ActionEvent ae)
          {
              String fName = chooseExternalApplication();
              if (fName != null) {
                  fieldWhenClientInfos_File.setText(fName);
                  ConfigurationManager.setExtAppWhenClientInfos_File(fName);
              }
          }
      });
      fieldWhenClientInfos_File.addFocusListener(new FocusListener()
      {
          @Override
          public void focusGained(FocusEvent e) { }
          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtAppWhenClientInfos_File(fieldWhenClientInfos_File.getText());
          }
      });
      fieldWhenClientInfos_Parameter.addFocusListener(new FocusListener()
      {
          @Override
          public void focusGained(FocusEvent e) { }
          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtAppWhenClientInfos_Parameter(fieldWhenClientInfos_Parameter.getText());
          }
      });

      buttonWhenPhoneBook_File.addActionListener(new java.awt.event.ActionListener()
      {
          @Override
          public void actionPerformed(java.awt.event.ActionEvent ae)
          {
              String fName = chooseExternalApplication();
              if (fName != null) {
                  fieldWhenPhoneBook_File.setText(fName);
                  ConfigurationManager.setExtAppWhenPhoneBook_File(fName);
              }
          }
      });
      fieldWhenPhoneBook_File.addFocusListener(new FocusListener()
      {
          @Override
          public void focusGained(FocusEvent e) { }
          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtAppWhenPhoneBook_File(fieldWhenPhoneBook_File.getText());
          }
      });
      fieldWhenPhoneBook_Parameter.addFocusListener(new FocusListener()
      {
          @Override
          public void focusGained(FocusEvent e) { }
          @Override
          public void focusLost(FocusEvent e)
          {
              ConfigurationManager.setExtAppWhenPhoneBook_Parameter(fieldWhenPhoneBook_Parameter.getText());
          }
      });
      // The phone-book flag enables or disables the file field, the parameter field and the
      // chooser button together.
      fieldWhenPhoneBook_Enabled.addChangeListener(new javax.swing.event.ChangeListener()
      {
        @Override
        public void stateChanged(javax.swing.event.ChangeEvent e)
        {
          ConfigurationManager.setExtAppWhenPhoneBook_Enabled(fieldWhenPhoneBook_Enabled.isSelected());
          refreshEnabled();
        }
      });

      // Sets the phone-book controls' enabled state from the stored flag before layout; the
      // listeners only react to later changes.
      refreshEnabled();

      initComponents();    // GUIレイアウト処理
    }

    /***************************** 画面レイアウト等 *******************************/

    protected void initComponents()
    {
      // Same structure as the URL card, except each group uses createFileSettingPanel and only the
      // reception group carries the placeholder hint.
      setLayout(new java.awt.BorderLayout());

      javax.swing.JPanel component
          = new TransparentPanel();
      add(component, java.awt.BorderLayout.NORTH);
      component.setLayout(
          new javax.swing.BoxLayout(component, javax.swing.BoxLayout.Y_AXIS)
      );

      // アプリ連携「着信した場合」項目
       {
          javax.swing.JPanel receptionPanel
                 = new TransparentPanel();
          receptionPanel.setLayout(
               new javax.swing.BoxLayout(
                  receptionPanel, javax.swing.BoxLayout.Y_AXIS)
          );
          receptionPanel.add(GuiUtils.createNamedItem(null, fieldWhenReception_InPlaceOfPopup));

          // ファイルパス
          JPanel component2 = createFileSettingPanel(
              fieldWhenReception_File,
              buttonWhenReception_File,
              fieldWhenReception_Parameter);
          receptionPanel.add(component2);
          javax.swing.JTextArea warnLabel
                   = new javax.swing.JTextArea(
            Resources.getString("plugin.generalconfig.EXTSYS_PLACEHOLDER_HINT"));
          warnLabel.setForeground(java.awt.Color.GRAY);
          warnLabel.setEnabled(false);
          warnLabel.setOpaque(false);
          receptionPanel.add(warnLabel);

          component.add(GuiUtils.createTitledPanel(
              Resources.getString("plugin.generalconfig.EXTSYS_WHEN_RECEPTION"),
              receptionPanel
          ));
      }

      // アプリ連携「クライアント情報にて開く」項目
       {
          javax.swing.JPanel clientInfoPanel
                   = new TransparentPanel();
          clientInfoPanel.setLayout(
              new javax.swing.BoxLayout(
                  clientInfoPanel, javax.swing.BoxLayout.Y_AXIS)
          );

        JPanel component2 = createFileSettingPanel(
            fieldWhenClientInfos_File,
            buttonWhenClientInfos_File,
            fieldWhenClientInfos_Parameter);
        clientInfoPanel.add(component2);
        component.add(GuiUtils.createTitledPanel(
            Resources.getString("plugin.generalconfig.EXTSYS_WHEN_CLIENTINFOS"),
            clientInfoPanel
          ));
      }

      // アプリ連携「電話帳にて開く」項目
      {
        javax.swing.JPanel phoneBookPanel
               = new TransparentPanel();
        phoneBookPanel.setLayout(
              new javax.swing.BoxLayout(
                   phoneBookPanel, javax.swing.BoxLayout.Y_AXIS)
        );
        phoneBookPanel.add(GuiUtils.createNamedItem(null, fieldWhenPhoneBook_Enabled));
        JPanel component2 = createFileSettingPanel(
            fieldWhenPhoneBook_File,
            buttonWhenPhoneBook_File,
            fieldWhenPhoneBook_Parameter);
        phoneBookPanel.add(component2);
        component.add(GuiUtils.createTitledPanel(
          Resources.getString("plugin.generalconfig.EXTSYS_WHEN_PHONEBOOK"),
          phoneBookPanel
        ));
      }
    }

    /**
     * Switches the three phone-book controls as a unit; the reception and client-information
     * controls stay enabled whatever the flags are.
     */
    private void refreshEnabled()
    {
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
     * Opens a modal file chooser over this card with an .exe filter preselected, and returns the
     * absolute path on approval or null on cancel or error. The chooser's own accept-all filter is
     * still offered, so the returned path need not end in .exe.
     */
    private String chooseExternalApplication()
    {
      String retval = null;
      javax.swing.JFileChooser fileChooser
          = new javax.swing.JFileChooser();
        StringBuilder buf = new StringBuilder();
        // The filter's description is the localized label followed by "(.exe)", and
        // FileNameExtensionFilter matches the extension without regard to case.
        buf.append(Resources.getString("plugin.generalconfig.EXTSYS_APP_FILTER")).append("(.exe)");
      javax.swing.filechooser.FileFilter exeFilter
          = new javax.swing.filechooser.FileNameExtensionFilter(
          buf.toString(), "exe");
      fileChooser.addChoosableFileFilter(exeFilter);
      fileChooser.setFileFilter(exeFilter);

      final int selected = fileChooser.showOpenDialog(this);
      if (selected == javax.swing.JFileChooser.APPROVE_OPTION) {
        java.io.File file = fileChooser.getSelectedFile();
        retval = file.getAbsolutePath();
      }
      return retval;
    }

      /**
       * ファイル設定用のコンポーネントのネストを作成するメソッドです。
       * @param _cmpFilePath ファイルパステキストフィールド
       * @param _cmpFileSelectBtn ファイル選択ボタンコンポーネント
       * @param _cmpJParameter コマンドパラメータテキストフィールド
       * @return ファイル選択とパラメータを並べたパネル
       */
      private JPanel createFileSettingPanel(JComponent _cmpFilePath,
                                            JComponent _cmpFileSelectBtn,
                                            JComponent _cmpJParameter)
      {
          /* パスフィールド、選択ボタン */
          JPanel fileSelectPanel = new TransparentPanel();
          // The path field and chooser button share one horizontal row, which becomes the value of
          // the first table row, with the parameter field in the second. Adding a component moves
          // it out of any previous parent, so each trio must be passed only once.
          fileSelectPanel.setLayout(new BoxLayout(
              fileSelectPanel, BoxLayout.X_AXIS
          ));
          fileSelectPanel.add(_cmpFilePath);
          fileSelectPanel.add(_cmpFileSelectBtn);

          // 上記ファイル選択パネル、コマンドパラメータ
          String[] names = {
              Resources.getString("plugin.generalconfig.EXTSYS_APP_FILE"),
              Resources.getString("plugin.generalconfig.EXTSYS_APP_PARAMETER")
          };
          List<JComponent> values = new ArrayList<JComponent>();
          values.add(fileSelectPanel);
          values.add(_cmpJParameter);
          JPanel component2 = GuiUtils.createNameValueTable(
              names,
              values.toArray(new JComponent[0])
          );


          return component2;
      }
  }    // ExtAppConfigPanel

  }
