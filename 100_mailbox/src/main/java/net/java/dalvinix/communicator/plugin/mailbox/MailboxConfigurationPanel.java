/*
 * Builds a scrollable Swing form for mail sending (SMTP) and receiving (POP) settings, plus a
 * general-settings column that is shown only for the MOTFAX firm type, and keeps each field in
 * step with the configuration service. The constructor lays out the columns, then loadConfig
 * copies stored values or defaults into the fields, and only after that does setListeners attach
 * handlers, so loading writes nothing back. Text fields are saved when they lose focus: a
 * TextFocusListener subclass validates the text and puts its default in place of empty input. It
 * then either calls the field's success handler, which writes one property through a private
 * setter, or shows an error and restores the text held when focus was gained. Checkboxes, combo
 * boxes and the directory chooser write their properties as soon as they change.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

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
import javax.swing.JTextField;

import net.java.dalvinix.communicator.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.util.CompileUtils;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.InputCheckUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PbxInfo;
import net.java.dalvinix.communicator.util.ProxyConfig;
import net.java.dalvinix.communicator.util.swing.SIPCommCheckBox;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * The <tt>MailboxConfigurationPanel</tt> is a configuration form for this plug-in
 */
public class MailboxConfigurationPanel
    extends TransparentPanel
{
  /**
   * Logger
   */
  private Logger logger = Logger.getLogger(MailboxConfigurationPanel.class);

  /**
   * Obtains the configuration service to use for the mailbox plug-in.
   */
  private ConfigurationService configService = MailboxActivator.getConfigurationService();

  /**
   * Holds ComboItem entries whose value is a Locale; the item's toString supplies the text the
   * combo box shows.
   */
  private JComboBox localesConfigComboBox = new JComboBox();
  private JCheckBox fwAutoUpdate = new SIPCommCheckBox(
      Resources.getString("plugin.generalconfig.AUTO_FIRM_UPDATE"));
  private JCheckBox outputDebugLog = new SIPCommCheckBox(
      Resources.getString("plugin.generalconfig.OUTPUT_DEBUGLOG"));

  private final JTextField coverLetterPbxAddr = new JTextField();

  private final JTextField smtpServer = new JTextField();
  private final JTextField smtpPort = new JTextField(6);
  private final JTextField fromAddress = new JTextField();
  private final JTextField toAddress = new JTextField();
  private final JTextField smtpAuthID = new JTextField();
  private final JPasswordField smtpAuthPwd = new JPasswordField();
  private final JCheckBox useSmtpProxy = new SIPCommCheckBox(
      Resources.getString("plugin.mailbox.USE_SMTP_PROXY"));
  private final JTextField smtpProxyServer = new JTextField();
  private final JTextField smtpProxyPort = new JTextField(6);

  private final JTextField popServer = new JTextField();
  private final JTextField popPort = new JTextField(6);
  private final JCheckBox popUseSSL = new SIPCommCheckBox(
      Resources.getString("plugin.mailbox.POP_USE_SSL"));
  private final JTextField popAuthID = new JTextField();
  private final JPasswordField popAuthPwd = new JPasswordField();
  private final JCheckBox usePopProxy = new SIPCommCheckBox(
      Resources.getString("plugin.mailbox.USE_POP_PROXY"));
  private final JTextField popProxyServer = new JTextField();
  private final JTextField popProxyPort = new JTextField(6);
  private final JTextField popTimeout = new JTextField();
  /**
   * Index 0 means automatic receiving is on and index 1 means it is off; loadConfig and the
   * autoReceive listener both depend on this order.
   */
  private final JComboBox autoReceive = new JComboBox(new Object[]{
                                                Resources.getString("plugin.mailbox.AUTO_RECEIVE_DO"),
                                                Resources.getString("plugin.mailbox.AUTO_RECEIVE_DO_NOT")});
  private final JTextField autoReceiveInterval = new JTextField();

  /**
   * Text most recently passed to fileSaveDir.setText, kept by the override below; showDirChooser
   * puts it back when creating a directory fails.
   */
  private String oldFileSaveDir = null;
  /**
   * Every setText call, whether from loadConfig or from showDirChooser, also records the text in
   * oldFileSaveDir, so the two stay equal after each programmatic change.
   */
  private final JTextField fileSaveDir = new JTextField()
  {
    @Override
    public void setText(String text)
    {
      super.setText(text);
      oldFileSaveDir = text;
    }
  };
  private final JButton showDirButton = new JButton(Resources.getString(
      "service.gui.SELECT"));
  private final JCheckBox deleteAfterReceived = new JCheckBox(Resources.getString("plugin.mailbox.DELETE_AFTER_RECEIVED"));
  private final JTextField recvDelayTime = new JTextField();

  /**
   * Creates a <tt>MailboxConfigurationPanel</tt>
   */
  public MailboxConfigurationPanel()
  {
    JScrollPane scrollPane = new JScrollPane();
    JPanel mainPanel = new TransparentPanel();
    scrollPane.getViewport().setView(mainPanel);
    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);
    scrollPane.setPreferredSize(new Dimension(1000, 520));

    // GridLayout fixes the row count at 1, so the column count follows the number of panels added:
    // 3 for MOTFAX and 2 otherwise, when only the send and receive panels are added.
    mainPanel.setLayout(new GridLayout(1, 3));

    JPanel leftComponent = new TransparentPanel();
    JPanel centerComponent = new TransparentPanel();
    JPanel rightComponent = new TransparentPanel();
    JPanel[] components = new JPanel[]{leftComponent, centerComponent, rightComponent};
    for(JPanel c : components) {
      c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
    }
    JPanel leftPanel = GuiUtils.createTitledPanel(Resources.getString("plugin.generalconfig.GENERAL_CONFIG_WINDOW"), leftComponent);
    JPanel centerPanel = GuiUtils.createTitledPanel(Resources.getString("plugin.mailbox.TTL_SEND"), centerComponent);
    JPanel rightPanel = GuiUtils.createTitledPanel(Resources.getString("plugin.mailbox.TTL_RECEIVE"), rightComponent);

    int w = 233;
    if(w <= 0) w = 100;
    int h = 420;
    if(h <= 0) h = 100;
    Dimension d = new Dimension(w, h);
    List<JPanel> panels = new ArrayList<JPanel>();
    // The general-settings column is added only for the MOTFAX firm type; leftComponent is still
    // filled below in every case but is not placed on screen otherwise.
    if(CompileUtils.isFirmType(CompileUtils.FirmType.MOTFAX)) {
      panels.add(leftPanel);
    }
    panels.add(centerPanel);
    panels.add(rightPanel);
    for(JPanel panel : panels) {
      panel.setPreferredSize(d);
      mainPanel.add(panel);
    }

    { //General config
      List<String> names = new ArrayList<String>();
      List<JComponent> values = new ArrayList<JComponent>();

      // Read once so the matching locale can be preselected while the combo box is filled.
      Locale currentLang = getCurrentLanguage();

      Iterator<Locale> iter = Resources.getResources().getAvailableLocales();
      while (iter.hasNext())
      {
        Locale locale = iter.next();
        // For MOTFAX only locales that pass CompileUtils.isUseFax are offered; others are skipped
        // before any item is added.
        if(CompileUtils.isFirmType(CompileUtils.FirmType.MOTFAX)) {
          if(!CompileUtils.isUseFax(locale)) continue;
        }
        String displayName = locale.getDisplayName();
        ComboItem item = new ComboItem(displayName, locale);
        localesConfigComboBox.addItem(item);
        // The item just added is the last one, so getItemCount() - 1 is its index. This selection
        // happens before setListeners, so it does not trigger the restart notice or rewrite the
        // locale property.
        if (locale.equals(currentLang))
          localesConfigComboBox
              .setSelectedIndex(localesConfigComboBox.getItemCount() - 1);
      }

      names.add(Resources.getString("plugin.generalconfig.DEFAULT_LANGUAGE"));
      values.add(localesConfigComboBox);
      leftComponent.add(GuiUtils.createNameValueTable(names.toArray(new String[0]),
                                     values.toArray(new JComponent[0])));
      leftComponent.add(GuiUtils.createNamedItem(null, fwAutoUpdate));
      leftComponent.add(GuiUtils.createNamedItem(null, outputDebugLog));
    }

    { // smtp config
      // Names and values are paired by position, so the four labels here must stay in the same
      // order as the four components added to values below.
      String[] names = {
            Resources.getString("plugin.mailbox.SMTP_SERVER"),
            Resources.getString("plugin.mailbox.SMTP_PORT"),
            Resources.getString("plugin.mailbox.FROM"),
            Resources.getString("plugin.mailbox.TO")
      };
      List<JComponent> values = new ArrayList<JComponent>();
      values.add(smtpServer);
      values.add(GuiUtils.createSpecifiedSizeItem(smtpPort, 50));
      values.add(fromAddress);
      values.add(toAddress);
      centerComponent.add(GuiUtils.createNameValueTable(names, values.toArray(new JComponent[0])));

      centerComponent.add(Box.createVerticalStrut(4));

      String[] names2 = { Resources.getString("plugin.mailbox.SMTP_ID"),
                         Resources.getString("plugin.mailbox.SMTP_PWD")
      };
      List<JComponent> values2 = new ArrayList<JComponent>();
      values2.add(smtpAuthID);
      values2.add(smtpAuthPwd);
      JPanel authPanel = GuiUtils.createNameValueTable(names2,
                                      values2.toArray(new JComponent[0]));
      centerComponent.add(GuiUtils.createTitledPanel(Resources.getString("plugin.mailbox.TTL_SMTP_AUTH"), authPanel));

      centerComponent.add(Box.createVerticalStrut(4));

      // The cover-letter PBX row and its hint are built only for the MOTFAX firm type; on other
      // types the field is still loaded and listened to but is not shown.
      if(CompileUtils.isFirmType(CompileUtils.FirmType.MOTFAX)) {
        String[] names3 = {
            Resources.getString("plugin.mailbox.COVER_LETTER_PBX")
          };
        List<JComponent> values3 = new ArrayList<JComponent>();
        values3.add(coverLetterPbxAddr);
        centerComponent.add(GuiUtils.createNameValueTable(names3, values3.toArray(new JComponent[0])));
        JLabel label = new JLabel(Resources.getString("plugin.mailbox.COVER_LETTER_PBX_HINT"));
        centerComponent.add(GuiUtils.createNamedItem(null, label));
      }
    }

    { // pop config
      // Places the SSL checkbox in the same row as the POP port, so toggling it and the port it
      // resets appear together.
      JPanel popPortPanel = GuiUtils.createSpecifiedSizeItem(popPort, 50);
      popPortPanel.add(popUseSSL, BorderLayout.CENTER);
      JPanel dirChoosePanel = new TransparentPanel();
      dirChoosePanel.setLayout(new BoxLayout(dirChoosePanel, BoxLayout.X_AXIS));
      dirChoosePanel.add(fileSaveDir);
      dirChoosePanel.add(showDirButton);

      String[] names = {
            Resources.getString("plugin.mailbox.POP_SERVER"),
            Resources.getString("plugin.mailbox.POP_PORT"),
            Resources.getString("plugin.mailbox.POP_ID"),
            Resources.getString("plugin.mailbox.POP_PWD"),
            Resources.getString("plugin.mailbox.POP_TIMEOUT"),
            Resources.getString("plugin.mailbox.AUTO_RECEIVE"),
            Resources.getString("plugin.mailbox.AUTO_RECEIVE_INTERVAL"),
      };
      List<JComponent> values = new ArrayList<JComponent>();
      values.add(popServer);
      values.add(popPortPanel);
      values.add(popAuthID);
      values.add(popAuthPwd);
      values.add(GuiUtils.createSpecifiedSizeItem(popTimeout, 50));
      values.add(autoReceive);
      values.add(GuiUtils.createSpecifiedSizeItem(autoReceiveInterval, 50));

      rightComponent.add(GuiUtils.createNameValueTable(names, values.toArray(new JComponent[0])));
      JLabel label = new JLabel(Resources.getString("plugin.mailbox.AUTO_RECEIVE_INTERVAL_HINT"));
      rightComponent.add(GuiUtils.createNamedItem(null, label));

      rightComponent.add(Box.createVerticalStrut(8));

      // The second label is empty because the deleteAfterReceived checkbox carries its own text.
      names = new String[] {
          Resources.getString("plugin.mailbox.FILE_SAVE_DIR"),
          "",
          Resources.getString("plugin.mailbox.RECEIVE_DELAY_TIME")
      };
      // The list is reused, so it is cleared first to keep the three new components paired with
      // the three new names instead of trailing the seven earlier ones.
      values.clear();
      values.add(dirChoosePanel);
      values.add(deleteAfterReceived);
      values.add(GuiUtils.createSpecifiedSizeItem(recvDelayTime, 50));
      rightComponent.add(GuiUtils.createNameValueTable(names, values.toArray(new JComponent[0])));
    }

    // Loading must come before setListeners. Otherwise setSelected on popUseSSL would fire its
    // item listener and overwrite the stored POP port with 995 or 110, and other programmatic
    // changes could save values back or show restart popups.
    loadConfig();

    setListeners();
  }

  /**
   * Copies every stored property into its field, using a default where the key is missing.
   * Example: with no POP_PORT stored and POP_USE_SSL true, the port field shows 995; with SSL
   * false it shows 110.
   */
  private void loadConfig()
  {
    ProxyConfig.getInstance();
    fwAutoUpdate.setSelected(isFwAutoUpdate());
    outputDebugLog.setSelected(isOutputDebugLog());

    String srv = configService.getString("plugin.mailbox.SMTP_SERVER");
    // An empty or missing SMTP server is shown as smtp.mailhost.example, which is the same default
    // the smtpServer focus listener stores for empty input.
    if(srv == null || srv.length() <= 0) srv = "smtp.mailhost.example";
    smtpServer.setText(srv);
    smtpPort.setText(String.valueOf(configService.getInt("plugin.mailbox.SMTP_PORT", 587)));
    fromAddress.setText(configService.getString("plugin.mailbox.FROM"));
    toAddress.setText(configService.getString("plugin.mailbox.TO"));
    smtpAuthID.setText(configService.getString("plugin.mailbox.SMTP_ID"));
    smtpAuthPwd.setText(configService.getString("plugin.mailbox.SMTP_PWD"));

    // When no cover-letter address is stored, the active PBX's IP address is offered instead; if
    // there is no active PBX, the field receives null.
    String addr = configService.getString("plugin.mailbox.COVER_LETTER_PBX");
    if(addr == null || addr.isEmpty()) {
      PbxInfo pbxInfo = MailboxActivator.getActivePbxInfo();
      addr = (pbxInfo != null) ? pbxInfo.getIpAddress() : null;
    }
    coverLetterPbxAddr.setText(addr);

    // SSL is read before the port because the port's fallback depends on it.
    boolean useSSL = configService.getBoolean("plugin.mailbox.POP_USE_SSL", false);
    popUseSSL.setSelected(useSSL);

    popServer.setText(configService.getString("plugin.mailbox.POP_SERVER"));
    popPort.setText(String.valueOf(configService.getInt("plugin.mailbox.POP_PORT", useSSL ? 995 : 110)));
    popAuthID.setText(configService.getString("plugin.mailbox.POP_ID"));
    popAuthPwd.setText(configService.getString("plugin.mailbox.POP_PWD"));

    fileSaveDir.setText(configService.getString("plugin.mailbox.FILE_SAVE_DIR"));

    popTimeout.setText(String.valueOf(configService.getInt("plugin.mailbox.POP_TIMEOUT", 10)));

    // A stored true selects index 0 (receive automatically); false or a missing key selects index
    // 1.
    if(configService.getBoolean("plugin.mailbox.AUTO_RECEIVE", false)) {
      autoReceive.setSelectedIndex(0);
    } else {
      autoReceive.setSelectedIndex(1);
    }
    autoReceiveInterval.setText(String.valueOf(configService.getInt("plugin.mailbox.AUTO_RECEIVE_INTERVAL", 0)));

    // Defaults to true, so messages are deleted after receiving unless the property says
    // otherwise.
    deleteAfterReceived.setSelected(configService.getBoolean("plugin.mailbox.DELETE_AFTER_RECEIVED", true));

    // The save directory cannot be typed in; it changes only through showDirChooser.
    fileSaveDir.setEditable(false);
    recvDelayTime.setText(String.valueOf(configService.getInt("plugin.mailbox.RECEIVE_DELAY_TIME", 10)));
  }

  /**
   * Attaches one handler per control. Text fields use TextFocusListener subclasses that act on
   * focus loss, while checkboxes and combo boxes act on each change. Called once from the
   * constructor after loadConfig.
   */
  private void setListeners()
  {
    // Finds the available locale equal to the chosen item's value and stores it as the default
    // locale. The restart notice is shown after every selection event, whether or not a match was
    // found.
    localesConfigComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ComboItem item = (ComboItem) localesConfigComboBox.getSelectedItem();

        Iterator<Locale> iter = Resources.getResources()
            .getAvailableLocales();
        while (iter.hasNext())
        {
          Locale locale = iter.next();
          if (locale.equals(item.getValue()))
          {
            setLanguage(locale);
            break;
          }
        }

        MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(
            Resources.getString("plugin.generalconfig.MSG_NEED_RESTART"));
      }
    });

    fwAutoUpdate.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
      }
    });
    outputDebugLog.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
      }
    });

    // Empty input is replaced with smtp.mailhost.example and saved without validation. Any other
    // text must pass InputCheckUtils.isValidServer or the previous text is restored after an error
    // popup.
    smtpServer.addFocusListener(new ServerTextFocusListener(smtpServer, "smtp.mailhost.example"){
      protected void onTextChangeSuccess(String value)
      {
        setSmtpServer(value);
        smtpServer.setText(value);
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_SERVER");
        showErrorMsg(error);
        restoreValue();
      }
    });
    // Empty input becomes 587. Non-empty text must parse as an int and pass
    // InputCheckUtils.isValidPort. The success handler parses again, which cannot fail here
    // because the text has already parsed.
    smtpPort.addFocusListener(new PortTextFocusListener(smtpPort, 587) {
      protected void onTextChangeSuccess(String value)
      {
        int intVal = Integer.parseInt(value);
        setSmtpPort(intVal);
        smtpPort.setText(String.valueOf(value));
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_PORT");
        showErrorMsg(error);
        restoreValue();
      }
    });
    // The default is null, so clearing this field counts as invalid: the error popup appears and
    // the text from focus gain is restored.
    coverLetterPbxAddr.addFocusListener(new TextFocusListener(coverLetterPbxAddr, null) {
      protected void onTextChangeSuccess(String value) {
        setCoverletterPbxAddr(value);
        coverLetterPbxAddr.setText(value);
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_COVERLETTER_PBX");
        showErrorMsg(error);
        restoreValue();
      }
      // Accepts either a bare server or a name:port pair. If the whole text fails isValidServer,
      // it is split at the first colon. With "pbx:5060", p is 3, so the address is "pbx" and the
      // port is 5060, and both must pass their checks. A missing colon (p = -1) or a leading colon
      // (p = 0) is rejected at once.
      protected boolean validCheck(String text) {
        if(text == null) return false;
        {
          if(InputCheckUtils.isValidServer(text)) return true;
        }
        { // name:port
          int p = text.indexOf(":");
          if(p <= 0 || !(p < text.length())) return false;
          String portStr = text.substring(p + 1);
          String addr = text.substring(0, p);
          // A non-numeric port such as "pbx:abc" makes parseInt throw; the exception is logged and
          // the text is rejected.
          try {
            if(InputCheckUtils.isValidServer(addr) && InputCheckUtils.isValidPort(Integer.parseInt(portStr))) {
              return true;
            }
          } catch(Exception ex) {
            logger.error("check coverLetterPbx[" + text + "] error: " + ex);
          }
        }
        return false;
      }
    });

    // The default is an empty string, so clearing the POP server is accepted and stores an empty
    // value without the server check.
    popServer.addFocusListener(new ServerTextFocusListener(popServer, ""){
      protected void onTextChangeSuccess(String value)
      {
        setPopServer(value);
        popServer.setText(value);
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_SERVER");
        showErrorMsg(error);
        restoreValue();
      }
    });

    // Empty input becomes 110 even when SSL is selected, because this default is fixed when the
    // listener is created.
    popPort.addFocusListener(new PortTextFocusListener(popPort, 110) {
      protected void onTextChangeSuccess(String value)
      {
        int intVal = Integer.parseInt(value);
        setPopPort(intVal);
        popPort.setText(String.valueOf(value));
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_PORT");
        showErrorMsg(error);
        restoreValue();
      }
    });
    // Both address fields default to an empty string, so clearing them saves an empty address.
    // Non-empty text must pass isValidMailAddr.
    fromAddress.addFocusListener(new MailAddressTextFocusListener(fromAddress){
      protected void onTextChangeSuccess(String value)
      {
        setSmtpFrom(value);
        fromAddress.setText(value);
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_ADDR");
        showErrorMsg(error);
        restoreValue();
      }
    });
    toAddress.addFocusListener(new MailAddressTextFocusListener(toAddress){
      protected void onTextChangeSuccess(String value)
      {
        setSmtpTo(value);
        toAddress.setText(value);
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_ADDR");
        showErrorMsg(error);
        restoreValue();
      }
    });

    // Credential fields accept any text, including empty, and save it on every focus loss. getText
    // on the password fields returns the typed characters as a String.
    smtpAuthID.addFocusListener(new SimpleTextFocusListener(smtpAuthID){
      protected void onTextChangeSuccess(String value)
      {
        setSmtpID(value);
        smtpAuthID.setText(value);
      }
    });
    smtpAuthPwd.addFocusListener(new SimpleTextFocusListener(smtpAuthPwd){
      protected void onTextChangeSuccess(String value)
      {
        setSmtpPassword(value);
        smtpAuthPwd.setText(value);
      }
    });
    popAuthID.addFocusListener(new SimpleTextFocusListener(popAuthID){
      protected void onTextChangeSuccess(String value)
      {
        setPopID(value);
        popAuthID.setText(value);
      }
    });
    popAuthPwd.addFocusListener(new SimpleTextFocusListener(popAuthPwd){
      protected void onTextChangeSuccess(String value)
      {
        setPopPassword(value);
        popAuthPwd.setText(value);
      }
    });

    // Empty input becomes 10. Other text must parse as an int and pass isInValidRangeNum with
    // bounds 10 and 300. Text such as "abc" throws inside validCheck, is caught and rejected, and
    // the old text is restored.
    popTimeout.addFocusListener(new NumericTextFocusListener(popTimeout, 10, 10, 300){
      protected void onTextChangeSuccess(String value)
      {
        setPopTimeout(Integer.parseInt(value));
        popTimeout.setText(value);
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_POP_TIMEOUT");
        showErrorMsg(error);
        restoreValue();
      }
    });
    // Bounds are 0 and 1000 with a default of 0. Each successful save also shows the restart
    // notice, since the interval is stored for later use rather than applied here.
    autoReceiveInterval.addFocusListener(new NumericTextFocusListener(autoReceiveInterval, 0, 0, 1000) {
      protected void onTextChangeSuccess(String value)
      {
        setAutoReceiveInterval(Integer.parseInt(value));
        autoReceiveInterval.setText(value);
        MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(
            Resources.getString("plugin.mailbox.MSG_NEED_RESTART"));
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_AUTO_RECEIVE_INTERVAL");
        showErrorMsg(error);
        restoreValue();
      }
    });
    // Bounds are 0 and 60 with a default of 10; the value is stored as seconds through
    // setReceiveDelayTime.
    recvDelayTime.addFocusListener(new NumericTextFocusListener(recvDelayTime, 10, 0, 60) {
      protected void onTextChangeSuccess(String value)
      {
        setReceiveDelayTime(Integer.parseInt(value));
        recvDelayTime.setText(value);
      }
      protected void onTextChangeFailure(String value) {
        String error = Resources.getString("plugin.mailbox.ERROR_RECVDELAY");
        showErrorMsg(error);
        restoreValue();
      }
    });

    // Toggling SSL resets the port to the standard value for the new mode and saves both. Example:
    // a custom port 1100 becomes 995 when SSL is checked, and 110 when it is later unchecked.
    popUseSSL.addItemListener(new ItemListener(){
      public void itemStateChanged(ItemEvent e) {
        int port = popUseSSL.isSelected() ? 995 : 110;
        setPopPort(port);
        popPort.setText(String.valueOf(port));
        setPopUseSSL(popUseSSL.isSelected());
      }
    });

    showDirButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        showDirChooser();
      }
    });

    // oldVal is captured when the listener is created, which is after loadConfig, so it starts at
    // the loaded selection. Turning receiving on requires an existing directory. If the field is
    // empty or not a directory, the chooser opens, and a cancel or failure puts the previous
    // selection back without saving.
    autoReceive.addActionListener(new ActionListener(){
      int oldVal = autoReceive.getSelectedIndex();
      public void actionPerformed(ActionEvent e) {
        if(autoReceive.getSelectedIndex() == 0) {
          if(fileSaveDir.getText() == null || fileSaveDir.getText().equals("")
             || !new File(fileSaveDir.getText()).isDirectory()) {
            if(!showDirChooser()) {
              autoReceive.setSelectedIndex(oldVal);
              return;
            }
          }
          setAutoReceive(true);
        } else {
          setAutoReceive(false);
        }
        // Updated only after a change was accepted, so a later revert returns to the last saved
        // choice.
        oldVal = autoReceive.getSelectedIndex();
        MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(
            Resources.getString("plugin.mailbox.MSG_NEED_RESTART"));
      }
    });

    deleteAfterReceived.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        setDeleteAfterReceived(deleteAfterReceived.isSelected());
      }
    });
  }
  /**
   * Lets the user pick a directory, starting from the current field text. A chosen path that does
   * not exist is created with mkdir, which creates one level only. Returns true only when the path
   * is shown and saved. Cancel returns false with nothing changed, and a failed mkdir shows an
   * error, restores the field and returns false.
   */
  private boolean showDirChooser() {
    JFileChooser chooser = new JFileChooser(fileSaveDir.getText());
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int ret = chooser.showOpenDialog(MailboxConfigurationPanel.this);
    if(ret == JFileChooser.APPROVE_OPTION) {
      File dir = chooser.getSelectedFile();
      if(!dir.exists()) {
        if(!dir.mkdir()) {
          String error = Resources.getString("plugin.mailbox.ERROR_CREATE_DIR");
          MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(error, null, 0);
          fileSaveDir.setText(oldFileSaveDir);
          return false;
        }
      }
      fileSaveDir.setText(dir.getPath());
      setFileSaveDir(dir.getPath());
      return true;
    }
    return false;
  }

  /**
   * Reads the stored default-locale identifier and converts it through
   * ResourceManagementServiceUtils.getLocale; the constructor compares the result against each
   * available locale.
   */
  private Locale getCurrentLanguage()
  {
    String localeId = configService.getString(
        "net.java.dalvinix.communicator.service.resources.DefaultLocale");

    return ResourceManagementServiceUtils.getLocale(localeId);
  }

  /**
   * Stores the locale as language_country, or the language alone when the country is empty. For
   * example, a locale with language "ja" and country "JP" is stored as "ja_JP", and one with only
   * "en" is stored as "en".
   */
  private void setLanguage(Locale locale)
  {
    String language = locale.getLanguage();
    String country = locale.getCountry();
    configService.setProperty(
        "net.java.dalvinix.communicator.service.resources.DefaultLocale",
        country.length() > 0 ? language + '_' + country : language);
  }

  /**
   * Both general flags default to true when their keys are missing.
   */
  private boolean isFwAutoUpdate() {
    return configService.getBoolean("plugin.generalconfig.AUTO_FIRM_UPDATE", true);
  }
  private boolean isOutputDebugLog() {
    return configService.getBoolean("plugin.generalconfig.OUTPUT_DEBUGLOG", true);
  }

  /**
   * Each setter below writes one key through configService. A key must match the one read in
   * loadConfig, or a saved value will not reappear the next time the panel is built.
   */
  private void setSmtpServer(String server) {
    configService.setProperty("plugin.mailbox.SMTP_SERVER", server);
  }
  private void setSmtpPort(int port) {
    configService.setProperty("plugin.mailbox.SMTP_PORT", port);
  }
  private void setUseSmtpProxy(boolean isUse) {
    configService.setProperty("plugin.mailbox.USE_SMTP_PROXY", isUse);
  }
  private void setSmtpProxyServer(String server) {
    configService.setProperty("plugin.mailbox.SMTP_PROXY_SERVER", server);
  }
  private void setSmtpProxyPort(int port) {
    configService.setProperty("plugin.mailbox.SMTP_PROXY_PORT", port);
  }
  private void setCoverletterPbxAddr(String addr) {
    configService.setProperty("plugin.mailbox.COVER_LETTER_PBX", addr);
  }
  private void setSmtpFrom(String fromAddr) {
    configService.setProperty("plugin.mailbox.FROM", fromAddr);
  }
  private void setSmtpTo(String toAddr) {
    configService.setProperty("plugin.mailbox.TO", toAddr);
  }
  private void setSmtpID(String id) {
    configService.setProperty("plugin.mailbox.SMTP_ID", id);
  }
  private void setSmtpPassword(String pwd) {
    configService.setProperty("plugin.mailbox.SMTP_PWD", pwd);
  }
  private void setPopServer(String server) {
    configService.setProperty("plugin.mailbox.POP_SERVER", server);
  }
  private void setPopPort(int port) {
    configService.setProperty("plugin.mailbox.POP_PORT", port);
  }
  private void setUsePopProxy(boolean isUse) {
    configService.setProperty("plugin.mailbox.USE_POP_PROXY", isUse);
  }
  private void setPopProxyServer(String server) {
    configService.setProperty("plugin.mailbox.POP_PROXY_SERVER", server);
  }
  private void setPopProxyPort(int port) {
    configService.setProperty("plugin.mailbox.POP_PROXY_PORT", port);
  }
  private void setPopID(String id) {
    configService.setProperty("plugin.mailbox.POP_ID", id);
  }
  private void setPopPassword(String pwd) {
    configService.setProperty("plugin.mailbox.POP_PWD", pwd);
  }
  private void setPopUseSSL(boolean useSSL) {
    configService.setProperty("plugin.mailbox.POP_USE_SSL", useSSL);
  }
  private void setPopTimeout(int timeout) {
    configService.setProperty("plugin.mailbox.POP_TIMEOUT", timeout);
  }
  private void setAutoReceive(boolean flg) {
    configService.setProperty("plugin.mailbox.AUTO_RECEIVE", flg);
  }
  private void setAutoReceiveInterval(int interval) {
    configService.setProperty("plugin.mailbox.AUTO_RECEIVE_INTERVAL", interval);
  }
  private void setFileSaveDir(String dir) {
    configService.setProperty("plugin.mailbox.FILE_SAVE_DIR", dir);
  }

  private void setDeleteAfterReceived(boolean flg) {
    configService.setProperty("plugin.mailbox.DELETE_AFTER_RECEIVED", flg);
  }
  private void setReceiveDelayTime(int sec) {
    configService.setProperty("plugin.mailbox.RECEIVE_DELAY_TIME", sec);
  }

  /**
   * Item of the language combo box in the mailbox configuration panel.
   */
  private class ComboItem
  {

    private final String display;

    private final Object value;

    /**
     * Creates an instance of <tt>ComboItem</tt>. The particular value is the
     * object which corresponds to the item
     *
     * @param display The title of the combo item
     * @param value The value of the combo item
     */
    public ComboItem(String display, Object value)
    {
      this.display = display;
      this.value = value;
    }

    /**
     * Gets the display for the combo item
     *
     * @return A string value indicate the display title for the combo item
     */
    public String toString()
    {
      return display;
    }

    /**
     * Gets the value of the combo item. The value of the item is the object
     * which corresponds to the item itself
     *
     * @return The object which corresponds to the item itself
     */
    public Object getValue()
    {
      return value;
    }
  }

  /**
   * Validates a text field when it loses focus; an empty text falls back to
   * the default value and is rejected when there is none.
   */
  private abstract class TextFocusListener implements FocusListener
  {
    /**
     * Substituted for empty text; null means empty text is treated as invalid.
     */
    private final String DEFAULT_VALUE;
    private JTextField target = null;
    /**
     * Text held when focus was last gained; restoreValue puts it back.
     */
    private String oldValue = null;
    public TextFocusListener(JTextField t, String defaultVal)
    {
      target = t;
      DEFAULT_VALUE = defaultVal;
    }
    public String getValue() {
      return target.getText();
    }
    public void restoreValue() {
      target.setText(oldValue);
    }
    private String getDefaultVal() {
      return DEFAULT_VALUE;
    }

    public void focusGained(FocusEvent e)
    {
      oldValue = target.getText();
    }

    /**
     * Runs on every focus loss, even when the text is unchanged, so a valid field is saved again
     * each time. Empty text skips validCheck and takes the default. For example, an empty port
     * field with default "587" succeeds with "587", while an empty field with a null default
     * fails.
     */
    public void focusLost(FocusEvent e)
    {
      String value = getValue();
      boolean isValid = true;
      if(value.isEmpty()) {
        value = getDefaultVal();
        isValid = (value != null);
      } else {
        isValid = validCheck(value);
      }
      if(isValid) {
        onTextChangeSuccess(value);
      } else {
        onTextChangeFailure(value);
      }
    }

    protected void showErrorMsg(String errMsg)
    {
      MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(errMsg, null, 0);
    }

    protected abstract boolean validCheck(String text);
    protected abstract void onTextChangeSuccess(String value);
    protected abstract void onTextChangeFailure(String value);

    protected boolean isValidMailAddr(String text)
    {
      boolean isValid = false;
      String[] s = text.split("@");
      if(s.length == 2 && s[0].length() > 0 && s[1].length() > 0) isValid = true;
      return isValid;
    }
  }

  /**
   * Accepts any text, and empty text takes the default of an empty string. The failure handler is
   * therefore never reached and does nothing.
   */
  private abstract class SimpleTextFocusListener extends TextFocusListener
  {
    public SimpleTextFocusListener(JTextField t) {
      super(t, "");
    }
    protected boolean validCheck(String text) {
      return true;
    }

    protected void onTextChangeFailure(String value)
    {
    }
  }

  /**
   * Parses the text as an int and checks it against MIN and MAX with
   * InputCheckUtils.isInValidRangeNum. Parse errors are caught and treated as invalid without
   * logging.
   */
  private abstract class NumericTextFocusListener extends TextFocusListener
  {
    private final int MIN;
    private final int MAX;
    public NumericTextFocusListener(JTextField t, int defaultVal, int min, int max)
    {
      super(t, String.valueOf(defaultVal));
      MIN = min;
      MAX = max;
    }
    protected boolean validCheck(String text)
    {
      try {
        int num = Integer.valueOf(text);
        return InputCheckUtils.isInValidRangeNum(num, MIN, MAX);
      } catch(Exception ex) {
      }
      return false;
    }
  }

  /**
   * Validity is decided entirely by InputCheckUtils.isValidServer; the default handles empty text.
   */
  private abstract class ServerTextFocusListener extends TextFocusListener
  {
    public ServerTextFocusListener(JTextField t, String defaultVal)
    {
      super(t, defaultVal);
    }
    protected boolean validCheck(String text)
    {
      return InputCheckUtils.isValidServer(text);
    }
  }

  /**
   * The int default is converted to text so it passes through the same success path as typed
   * input. Parse errors are logged through the panel's logger and reported as invalid.
   */
  private abstract class PortTextFocusListener extends TextFocusListener
  {
    public PortTextFocusListener(JTextField t, int defaultVal)
    {
      super(t, String.valueOf(defaultVal));
    }
    protected boolean validCheck(String text)
    {
      try {
        int port = Integer.valueOf(text);
        return InputCheckUtils.isValidPort(port);
      } catch(Exception ex) {
        logger.error("Exception: " + ex);
        return false;
      }
    }
  }

  /**
   * The default is an empty string, so an emptied address field is accepted; otherwise
   * isValidMailAddr decides.
   */
  private abstract class MailAddressTextFocusListener extends TextFocusListener
  {
    public MailAddressTextFocusListener(JTextField t) {
      super(t, "");
    }
    protected boolean validCheck(String text)
    {
      return isValidMailAddr(text);
    }
  }
}
