/*
 * A Swing panel shows the mailbox send (SMTP) and receive (POP) settings in two titled columns and
 * stores each accepted edit in the ConfigurationService straight away. The constructor builds the
 * controls, calls loadConfig to fill them from stored values, and only then calls setListeners, so
 * the programmatic selections made while loading don't fire listeners that would write settings
 * back or open dialogs. Text fields are checked by TextFocusListener subclasses when they lose
 * focus: an empty field takes a default, a valid value is stored and shown again, and an invalid
 * one shows an error and is put back. The auto-receive combo, the SSL checkbox and the directory
 * button store their settings from item and action listeners.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
import javax.swing.JTextField;

import org.jitsi.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.InputCheckUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ProxyConfig;
import net.java.dalvinix.communicator.util.swing.SIPCommCheckBox;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * @description メールボックスの設定画面を構成する。
 */
public class MailboxConfigurationPanel extends TransparentPanel {
	
	/**
	 * Used only by the port listener, to log text that could not be parsed as a number.
	 */
	private Logger logger = Logger.getLogger(MailboxConfigurationPanel.class);
	/**
	 * Read once by loadConfig and written by the set* methods whenever a listener accepts a
	 * change.
	 */
	private ConfigurationService configService;
	
	// View Components
    private final JTextField smtpServer;
    private final JTextField smtpPort;
    private final JTextField fromAddress;
    private final JTextField toAddress;
    private final JTextField smtpAuthID;
    private final JPasswordField smtpAuthPwd;
    private final JCheckBox useSmtpProxy;
    private final JTextField smtpProxyServer;
    private final JTextField smtpProxyPort;
    private final JTextField popServer;
    private final JTextField popPort;
    private final JCheckBox popUseSSL;
    private final JTextField popAuthID;
    private final JPasswordField popAuthPwd;
    private final JCheckBox usePopProxy;
    private final JTextField popProxyServer;
    private final JTextField popProxyPort;
    private final JTextField popTimeout;
    private final JComboBox autoReceive;
    private final JTextField autoReceiveInterval;
    /**
     * Holds the last string passed to fileSaveDir.setText, so showDirChooser can put the field
     * back when creating a new directory fails.
     */
    private String oldFileSaveDir = null;
    /**
     * The field is made non-editable in loadConfig, so its text changes only through setText, and
     * each call is recorded in oldFileSaveDir.
     */
    private final JTextField fileSaveDir = new JTextField(){
    	@Override
        public void setText(String t){
    		super.setText(t);
    		oldFileSaveDir = t;
    	}
    };
    private final JButton showDirButton;
    private final JCheckBox deleteAfterReceived;
    private final JTextField recvDelayTime;

	/* コンストラクタ */
	public MailboxConfigurationPanel() {
		// 設定サービスを取得
		this.configService = MailboxActivator.getConfigurationService();
		// View Component 初期化
		this.smtpServer = new JTextField();
		// Port and numeric fields are later wrapped by GuiUtils.createSpecifiedSizeItem with a
		// width of 50.
		this.smtpPort = new JTextField(6);
		this.fromAddress = new JTextField();
		this.toAddress = new JTextField();
		this.smtpAuthID = new JTextField();
		this.smtpAuthPwd = new JPasswordField();
		this.useSmtpProxy = new SIPCommCheckBox(Resources.getString("plugin.mailbox.USE_SMTP_PROXY"));
		this.smtpProxyServer = new JTextField();
		this.smtpProxyPort = new JTextField(6);
		this.popServer = new JTextField();
		this.popPort = new JTextField(6);
		this.popUseSSL = new SIPCommCheckBox(Resources.getString("plugin.mailbox.POP_USE_SSL"));
		this.popAuthID = new JTextField();
		this.popAuthPwd = new JPasswordField();
		this.usePopProxy = new SIPCommCheckBox(Resources.getString("plugin.mailbox.USE_POP_PROXY"));
		this.popProxyServer =  new JTextField();
		this.popProxyPort =  new JTextField(6);
		this.popTimeout = new JTextField();
		// Index 0 means receive automatically and index 1 means don't; loadConfig and the
		// autoReceive listener both depend on this order.
		this.autoReceive = new JComboBox(new Object[]{Resources.getString("plugin.mailbox.AUTO_RECEIVE_DO"),Resources.getString("plugin.mailbox.AUTO_RECEIVE_DO_NOT")});
		this.autoReceiveInterval = new JTextField();
		this.showDirButton = new JButton(Resources.getString("service.gui.SELECT"));
		this.deleteAfterReceived = new JCheckBox(Resources.getString("plugin.mailbox.DELETE_AFTER_RECEIVED"));
		this.recvDelayTime = new JTextField();
		
		// View 構成
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		/* 左パネル */
		JPanel leftPanel = new TransparentPanel();
		// The left column holds the sending settings; the right column built below holds the
		// receiving settings.
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		this.add(
				GuiUtils.createTitledPanel(
						Resources.getString("plugin.mailbox.TTL_SEND"),
						leftPanel));
		JPanel component1 = new TransparentPanel();
		component1.setLayout(new BoxLayout(component1, BoxLayout.Y_AXIS));
		leftPanel.add(component1);
		{
			// Labels and controls are added in the same order so that each label lines up with its
			// control; a new row has to go into both lists at the same position.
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
			component1.add(GuiUtils.createNameValueTable(names, values.toArray(new JComponent[0])));
	
			component1.add(Box.createVerticalStrut(4));	
			// SMTP Authentication task pane
			String[] names1 = {
					Resources.getString("plugin.mailbox.SMTP_ID"),
					Resources.getString("plugin.mailbox.SMTP_PWD")
			};
			List<JComponent> values1 = new ArrayList<JComponent>();
			values1.add(smtpAuthID);
			values1.add(smtpAuthPwd);
			JPanel authPanel = GuiUtils.createNameValueTable(names1, values1.toArray(new JComponent[0]));
			component1.add(
					GuiUtils.createTitledPanel(Resources.getString("plugin.mailbox.TTL_SMTP_AUTH"), authPanel));
			component1.add(Box.createVerticalStrut(4));	
		}	
		
		/* 右パネル */
		JPanel rightPanel = new TransparentPanel();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
		this.add(
				GuiUtils.createTitledPanel(
						Resources.getString("plugin.mailbox.TTL_RECEIVE"),
						rightPanel));
		JPanel component8 = new TransparentPanel();
		component8.setLayout(new BoxLayout(component8, BoxLayout.Y_AXIS));
		rightPanel.add(component8);
		{
			// The SSL checkbox shares the port's row by being added at BorderLayout.CENTER of the
			// sized wrapper.
			JPanel popPortPanel = GuiUtils.createSpecifiedSizeItem(popPort, 50);
			popPortPanel.add(popUseSSL, BorderLayout.CENTER);
			
			JPanel dirChoosePanel = new TransparentPanel();
			dirChoosePanel.setLayout(new BoxLayout(dirChoosePanel, BoxLayout.X_AXIS));
			dirChoosePanel.add(fileSaveDir);
			dirChoosePanel.add(showDirButton);
			
			// The empty label at index 8 belongs to the deleteAfterReceived checkbox, which
			// carries its own text; the ten labels and the ten controls in values2 line up by
			// index.
			String[] names2 = {
					Resources.getString("plugin.mailbox.POP_SERVER"),
					Resources.getString("plugin.mailbox.POP_PORT"),
					Resources.getString("plugin.mailbox.POP_ID"),
					Resources.getString("plugin.mailbox.POP_PWD"),
					Resources.getString("plugin.mailbox.POP_TIMEOUT"),
					Resources.getString("plugin.mailbox.AUTO_RECEIVE"),
					Resources.getString("plugin.mailbox.AUTO_RECEIVE_INTERVAL"),
					Resources.getString("plugin.mailbox.FILE_SAVE_DIR"),
					"",
					Resources.getString("plugin.mailbox.RECEIVE_DELAY_TIME"),
					};
			List<JComponent> values2 = new ArrayList<JComponent>();
			values2.add(popServer);
			values2.add(popPortPanel);
			values2.add(popAuthID);
			values2.add(popAuthPwd);
			values2.add(GuiUtils.createSpecifiedSizeItem(popTimeout, 50));
			values2.add(autoReceive);
			// --difinition: AUTO_RECEIVE_INTERVAL
			JLabel label = new JLabel(Resources.getString("plugin.mailbox.AUTO_RECEIVE_INTERVAL_HINT"));
			// The hint label sits to the right of the interval field on the same row.
			JPanel autoReceiveIntervalPanel = GuiUtils.createSpecifiedSizeItem(autoReceiveInterval, 50);
			autoReceiveIntervalPanel.add(label, BorderLayout.CENTER);
			values2.add(autoReceiveIntervalPanel);
			values2.add(dirChoosePanel);
			values2.add(deleteAfterReceived);
			values2.add(GuiUtils.createSpecifiedSizeItem(recvDelayTime, 50));
			
			component8.add(GuiUtils.createNameValueTable(names2, values2.toArray(new JComponent[0])));
	
			component8.add(Box.createVerticalStrut(4));	
		}
		
		// 設定値ロード
		loadConfig();
		// イベントリスナ設定
		setListeners();
	}

    /* 設定情報をConfigurationServiceから読み込む */
    private void loadConfig(){
    	// Missing numbers fall back to the defaults passed to getInt, for example SMTP port 587 or
    	// POP timeout 10, and missing booleans fall back to the defaults passed to getBoolean.
    	ProxyConfig.getInstance();

    	// -- SMTP Setting
    	// SMTP Server 
    	String srv = configService.getString("plugin.mailbox.SMTP_SERVER");
    	// A missing or empty SMTP server takes the same default host that the SMTP server listener
    	// substitutes for an emptied field.
    	if(srv == null || srv.length() <= 0){
    		// 設定値がないときの初期値設定
    		srv = "smtp.mailbox.example";
    	}
    	smtpServer.setText(srv);
    	// SMTP Port
    	smtpPort.setText(String.valueOf(configService.getInt("plugin.mailbox.SMTP_PORT", 587)));
    	// FROM Address
    	fromAddress.setText(configService.getString("plugin.mailbox.FROM"));
    	// TO Address
    	toAddress.setText(configService.getString("plugin.mailbox.TO"));
    	// SMTP ID
    	smtpAuthID.setText(configService.getString("plugin.mailbox.SMTP_ID"));
    	// SMTP パスワード
    	smtpAuthPwd.setText(configService.getString("plugin.mailbox.SMTP_PWD"));
    	
    	// -- POP Setting
    	// SSL利用フラグ
    	boolean useSSL = configService.getBoolean("plugin.mailbox.POP_USE_SSL", false);
    	// The SSL flag is read before the port because it picks the port default when none is
    	// stored: 995 with SSL, 110 without.
    	popUseSSL.setSelected(useSSL);
    	// POPサーバ
    	popServer.setText(configService.getString("plugin.mailbox.POP_SERVER"));
    	// POPポート
    	popPort.setText(String.valueOf(configService.getInt("plugin.mailbox.POP_PORT", (useSSL?995:110))));
    	// POP ID
    	popAuthID.setText(configService.getString("plugin.mailbox.POP_ID"));
    	// POP パスワード
    	popAuthPwd.setText(configService.getString("plugin.mailbox.POP_PWD"));
    	// ファイル保存先ディレクトリ
    	fileSaveDir.setText(configService.getString("plugin.mailbox.FILE_SAVE_DIR"));
    	// POPタイムアウト
    	popTimeout.setText(String.valueOf(configService.getInt("plugin.mailbox.POP_TIMEOUT", 10)));
    	// 自動受信フラグ
    	if(configService.getBoolean("plugin.mailbox.AUTO_RECEIVE", false)){
    		// A stored AUTO_RECEIVE of true selects index 0; false or a missing value selects
    		// index 1.
    		autoReceive.setSelectedIndex(0);
    	} else {
    		autoReceive.setSelectedIndex(1);
    	}
    	// -- 自動受信インターバル
    	autoReceiveInterval.setText(String.valueOf(configService.getInt("plugin.mailbox.AUTO_RECEIVE_INTERVAL", 0)));
    	// 受信時サーバ削除フラグ
    	deleteAfterReceived.setSelected(configService.getBoolean("plugin.mailbox.DELETE_AFTER_RECEIVED", true));
    	// 保存先ディレクトリは直接編集不可
    	fileSaveDir.setEditable(false);
    	// -- 受信時レスポンスディレイ
    	recvDelayTime.setText(String.valueOf(configService.getInt("plugin.mailbox.RECEIVE_DELAY_TIME", 10)));
    }
    
    /**
     * Each success handler stores the value and then puts it back in the field. That value can be
     * a substituted default, so an emptied field shows the default afterwards. Each failure
     * handler shows a message and restores the text that was there when focus arrived.
     */
    private void setListeners(){
    	// SMTP Servers
    	smtpServer.addFocusListener(new ServerTextFocusListener(smtpServer,"smtp.mailbox.example") {
			@Override
			protected void onTextChangeSuccess(String value) {
				// The value may be the default host when the field was left empty; setting the
				// text shows what was stored.
				setSmtpServer(value);
				smtpServer.setText(value); // 整形後の値を表示
			}
			@Override
			protected void onTextChangeFailure(String value) {
				String error = Resources.getString("plugin.mailbox.ERROR_SERVER");
				showErrorMsg(error);
				restoreValue();
			}
    	});
    	// SMTP port
    	smtpPort.addFocusListener(new PortTextFocusListener(smtpPort, 587) {
		@Override
		protected void onTextChangeSuccess(String value) {
			// The value has already passed Integer.valueOf in validCheck, or is the default "587",
			// so parseInt succeeds here.
			int intVal = Integer.parseInt(value);
			setSmtpPort(intVal);
			smtpPort.setText(String.valueOf(value));
		}
		@Override
		protected void onTextChangeFailure(String value) {
			String error = Resources.getString("plugin.mailbox.ERROR_PORT");
			showErrorMsg(error);
			restoreValue();
		}
    	});
    	// POP Servers
    	popServer.addFocusListener(new ServerTextFocusListener(popServer,"") {
			@Override
			protected void onTextChangeSuccess(String value) {
				// Leaving this field empty counts as valid because the default passed here is an
				// empty string rather than null, so the empty text is stored.
				setPopServer(value);
				popServer.setText(value); // 整形後の値を表示
			}
			@Override
			protected void onTextChangeFailure(String value) {
				String error = Resources.getString("plugin.mailbox.ERROR_SERVER");
				showErrorMsg(error);
				restoreValue();
			}
    	});
    	// POP port
    	popPort.addFocusListener(new PortTextFocusListener(popPort, 110) {
		@Override
		protected void onTextChangeSuccess(String value) {
			// An emptied field falls back to 110 whatever the SSL checkbox shows; among the
			// listeners, only the SSL item listener ever picks 995.
			int intVal = Integer.parseInt(value);
			setPopPort(intVal);
			popPort.setText(String.valueOf(value));
		}
		@Override
		protected void onTextChangeFailure(String value) {
			String error = Resources.getString("plugin.mailbox.ERROR_PORT");
			showErrorMsg(error);
			restoreValue();
		}
    	});
    	// From Address
    	fromAddress.addFocusListener(new MailAddressTextFocusListener(fromAddress) {
		@Override
		protected void onTextChangeSuccess(String value) {
			// An emptied address takes the empty default, which skips isValidMailAddr and is
			// stored as is.
			setSmtpFrom(value);
			fromAddress.setText(value);
		}
		@Override
		protected void onTextChangeFailure(String value) {
			String error = Resources.getString("plugin.mailbox.ERROR_ADDR");
			showErrorMsg(error);
			restoreValue();
		}
    	});
    	// To Address
    	toAddress.addFocusListener(new MailAddressTextFocusListener(toAddress) {
		@Override
		protected void onTextChangeSuccess(String value) {
			setSmtpTo(value);
			toAddress.setText(value);
		}
		@Override
		protected void onTextChangeFailure(String value) {
			String error = Resources.getString("plugin.mailbox.ERROR_ADDR");
			showErrorMsg(error);
			restoreValue();
		}
    	});
    	// SMTP ID
    	smtpAuthID.addFocusListener(new SimpleTextFocusListener(smtpAuthID) {
			@Override
			protected void onTextChangeSuccess(String value) {
				// SimpleTextFocusListener accepts any text, so each focus loss stores the current
				// text, even when it has not changed.
				setSmtpID(value);
				smtpAuthID.setText(value);
			}
    	});
    	// SMTP Password
    	smtpAuthPwd.addFocusListener(new SimpleTextFocusListener(smtpAuthPwd) {
			@Override
			protected void onTextChangeSuccess(String value) {
				// JPasswordField is a JTextField subclass, so getValue reads it with getText and
				// the typed password is stored as a plain string.
				setSmtpPassword(value);
				smtpAuthPwd.setText(value);
			}
    	});
    	// POP ID
    	popAuthID.addFocusListener(new SimpleTextFocusListener(popAuthID) {
			@Override
			protected void onTextChangeSuccess(String value) {
				setPopID(value);
				popAuthID.setText(value);
			}
    	});
    	// POP Password
    	popAuthPwd.addFocusListener(new SimpleTextFocusListener(popAuthPwd) {
			@Override
			protected void onTextChangeSuccess(String value) {
				setPopPassword(value);
				popAuthPwd.setText(value);
			}
    	});
    	// POP Timeout
    	popTimeout.addFocusListener(new NumericTextFocusListener(popTimeout, 10, 10, 300){
    		@Override
    		protected void onTextChangeSuccess(String value){
    			// The text is checked against 10 and 300 by InputCheckUtils.isInValidRangeNum. For
    			// example, "" becomes "10" and is stored, while "abc" makes Integer.valueOf throw,
    			// so the error is shown and the earlier text comes back.
    			int intVal = Integer.parseInt(value);
    			setPopTimeout(intVal);
    			popTimeout.setText(value);
    		}
    		@Override
    		protected void onTextChangeFailure(String value){
    			String error = Resources.getString("plugin.mailbox.ERROR_POP_TIMEOUT");
    			showErrorMsg(error);
    			// 値を戻す
    			restoreValue();
    		}
    	});
    	// -- 自動受信インターバルフォーカスリスナ
    	autoReceiveInterval.addFocusListener(new NumericTextFocusListener(autoReceiveInterval, 0, 0, 1000) {
			@Override
			protected void onTextChangeSuccess(String value) {
				// Every valid focus loss stores the value and shows the restart notice, even when
				// the number has not changed. An emptied field stores 0.
				int intVal = Integer.parseInt(value);
				setAutoReceiveInterval(intVal);
				autoReceiveInterval.setText(value);
				// 再起動が必要な設定値なのでメッセージを出す。
				MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(
						Resources.getString("plugin.mailbox.MSG_NEED_RESTART"));
			}
			@Override
			protected void onTextChangeFailure(String value) {
				String error = Resources.getString("plugin.mailbox.ERROR_AUTO_RECEIVE_INTERVAL");
				showErrorMsg(error);
				restoreValue();
			}
    	});
    	// SSLフラグ
    	popUseSSL.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Toggling SSL in either direction replaces whatever POP port was entered with 995
				// or 110. The port is stored before the flag.
				int port = (popUseSSL.isSelected()?995:110);
				setPopPort(port);
				popPort.setText(String.valueOf(port));
				setPopUseSSL(popUseSSL.isSelected());
			}
		});
    	// ディレクトリ選択
    	showDirButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The result is ignored here; on success showDirChooser itself updates both the
				// field and the setting.
				showDirChooser();
			}
		});
    	// 自動受信設定
    	autoReceive.addActionListener(new ActionListener(){
    		// Selection to return to when the directory chooser is cancelled; starts as the loaded
    		// setting and is updated only after a change has been stored.
    		int oldVal = autoReceive.getSelectedIndex();
			@Override
			public void actionPerformed(ActionEvent e) {
				// 自動受信“する” && ディレクトリ未設定 
				if(autoReceive.getSelectedIndex() == 0){
					// Choosing "receive" needs an existing directory. Empty text or a path that is
					// not a directory opens the chooser first.
					if(fileSaveDir.getText() == null || 
							fileSaveDir.getText().equals("") || 
							(!(new File(fileSaveDir.getText()).isDirectory()))){
						// ディレクトリ選択
						if(!showDirChooser()){ // File dialog canceled or directory not created
							// A cancelled chooser or a failed directory creation puts the previous
							// selection back and leaves the setting unchanged.
							autoReceive.setSelectedIndex(oldVal);
							return;
						}
					}
					// Reached only when the field already names a directory or one was just chosen
					// or created.
					setAutoReceive(true);
				} else {
					setAutoReceive(false);
				}
				// The selection that was just stored becomes the one to return to after a later
				// cancellation.
				oldVal = autoReceive.getSelectedIndex();
				// 再起動が必要な設定値なのでメッセージを出す。
				MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(
						Resources.getString("plugin.mailbox.MSG_NEED_RESTART"));
			}
    	});
    	// 受信後にメールサーバからメール削除
    	deleteAfterReceived.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The checkbox state is stored on each click, with no restart notice.
				setDeleteAfterReceived(deleteAfterReceived.isSelected());
			}
		});
    	// -- 受信時レスポンスディレイ設定値フォーカスリスナ
    	recvDelayTime.addFocusListener(new NumericTextFocusListener(recvDelayTime, 10, 0, 60) {
			@Override
			protected void onTextChangeSuccess(String value) {
				// The accepted range is checked against 0 and 60, and an emptied field stores 10.
				int intVal = Integer.parseInt(value);
				setReceiveDelayTime(intVal);
				recvDelayTime.setText(value);
			}
			@Override
			protected void onTextChangeFailure(String value) {
				String error = Resources.getString("plugin.mailbox.ERROR_RECVDELAY");
				showErrorMsg(error);
				restoreValue();
			}
    	});
    }
    
    /**
     *  ダイアログ選択で選んだ結果に整える。<br />
     * @param　なし
     * @return ディレクトリ選択に成功していれば true <br />
     *         キャンセルされた場合などは false
     */
    private boolean showDirChooser(){
    	// The chooser opens at the current directory text and allows only directories. Approving a
    	// path that does not exist tries to create it. Closing or cancelling returns false and
    	// changes nothing.
    	JFileChooser chooser = new JFileChooser(fileSaveDir.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int ret = chooser.showOpenDialog(this);
		if(ret == JFileChooser.APPROVE_OPTION){ // 成功時のみ
			File dir = chooser.getSelectedFile();
			// ディレクトリが新しい場合はディレクトリを作成する。
			if(!dir.exists()){
				// File.mkdir creates only the last path element, so a path whose parent directory
				// is missing fails here and an error popup is shown.
				if(!dir.mkdir()){
					String error = Resources.getString("plugin.mailbox.ERROR_CREATE_DIR");
					// 0: エラーメッセージ種別
					MailboxActivator.getUIService().getPopupDialog().showMessagePopupDialog(
							error, null, 0);
					fileSaveDir.setText(oldFileSaveDir);
					return false;
				}
			}
			// The field is set before the setting is stored; the setText override also records
			// this path in oldFileSaveDir.
			fileSaveDir.setText(dir.getPath());
			setFileSaveDir(dir.getPath());
			return true;
		} else {
			return false;
		}
    }
    
    /* 設定値をConfigurationServiceに格納 */
    private void setSmtpServer(String server){
    	// Each setter writes one key straight to the configuration service, with no separate save
    	// step. The keys that loadConfig also reads use the same strings, and ports and numbers
    	// are stored as ints to match the getInt calls there.
    	configService.setProperty("plugin.mailbox.SMTP_SERVER", server);
    }
    private void setSmtpPort(int port){
    	configService.setProperty("plugin.mailbox.SMTP_PORT",port);
    }
    private void setUseSmtpProxy(boolean isUse){
    	configService.setProperty("plugin.mailbox.USE_SMTP_PROXY", isUse);
    }
    private void setSmtpProxyServer(String server){
    	configService.setProperty("plugin.mailbox.SMTP_PROXY_SERVER", server);
    }
    private void setSmtpProxyPort(int port){
    	configService.setProperty("plugin.mailbox.SMTP_PROXY_PORT", port);
    }
    private void setSmtpFrom(String fromAddr){
    	configService.setProperty("plugin.mailbox.FROM", fromAddr);
    }
    private void setSmtpTo(String toAddr){
    	configService.setProperty("plugin.mailbox.TO", toAddr);
    }
    private void setSmtpID(String id){
    	configService.setProperty("plugin.mailbox.SMTP_ID", id);
    }
    private void setSmtpPassword(String pwd){
    	configService.setProperty("plugin.mailbox.SMTP_PWD", pwd);
    }
    private void setPopServer(String server){
    	configService.setProperty("plugin.mailbox.POP_SERVER", server);
    }
    private void setPopPort(int port){
    	configService.setProperty("plugin.mailbox.POP_PORT", port);
    }
    private void setUsePopProxy(boolean isUse){
    	configService.setProperty("plugin.mailbox.USE_POP_PROXY", isUse);
    }
    private void setPopProxyServer(String server){
    	configService.setProperty("plugin.mailbox.POP_PROXY_SERVER", server);
    }
    private void setPopProxyPort(int port){
    	configService.setProperty("plugin.mailbox.POP_PROXY_PORT", port);
    }
    private void setPopID(String id){
    	configService.setProperty("plugin.mailbox.POP_ID", id);
    }
    private void setPopPassword(String pwd){
    	configService.setProperty("plugin.mailbox.POP_PWD", pwd);
    }
    private void setPopUseSSL(boolean useSSL){
    	configService.setProperty("plugin.mailbox.POP_USE_SSL", useSSL);
    }
    private void setPopTimeout(int timeout){
    	configService.setProperty("plugin.mailbox.POP_TIMEOUT", timeout);
    }
    private void setAutoReceive(boolean flg) {
    	configService.setProperty("plugin.mailbox.AUTO_RECEIVE", flg);
    }
    private void setAutoReceiveInterval(int interval) {
    	configService.setProperty("plugin.mailbox.AUTO_RECEIVE_INTERVAL", interval);
    }
    private void setFileSaveDir(String dir){
    	configService.setProperty("plugin.mailbox.FILE_SAVE_DIR", dir);
    }
    private void setDeleteAfterReceived(boolean flg){
    	configService.setProperty("plugin.mailbox.DELETE_AFTER_RECEIVED", flg);
    }
    private void setReceiveDelayTime(int sec){
    	configService.setProperty("plugin.mailbox.RECEIVE_DELAY_TIME", sec);
    }
    // --- UTILプライベートメソッド ---
    /* テキストフィールドのフォーカスリスナ抽象クラス */
    private abstract class TextFocusListener implements FocusListener{
    	// デフォルト値
    	private final String DEFAULT_VALUE;
    	// 設定対象オブジェクト
    	private JTextField target = null;
    	// 旧値
    	private String oldValue = null;
    	
    	/**
    	 * Base for the field validators. defaultVal replaces empty text on focus loss, and a null
    	 * default would send empty text to onTextChangeFailure; every subclass here passes a
    	 * non-null default.
    	 */
    	public TextFocusListener(JTextField t, String defaultVal){
    		this.target = t;
    		DEFAULT_VALUE = defaultVal;
    	}
    	
    	/**
    	 * 現在の値を取得する。
    	 * @param　なし
    	 * @return 現在の値 
    	 */
    	public String getValue() {
    		// Reads the live field text, so validation sees whatever is shown when focus leaves.
    		return target.getText();
    	}
    	
    	/**
    	 *　旧値に戻す。
    	 * @param　なし
    	 * @return なし
    	 */
    	public void restoreValue() {
    		// Puts back the text captured by the most recent focusGained, not the stored setting.
    		target.setText(oldValue);
    	}
    	
    	/** 
    	 *　デフォルト値を取得する。
    	 */
    	private String getDefaultVal() {
    		return DEFAULT_VALUE;
    	}
    	
    	/**
    	 * The snapshot is retaken on each focus arrival, so a rejected edit reverts only to what
    	 * was shown just before this edit.
    	 */
    	@Override
    	public void focusGained(FocusEvent e) {
    		// 旧値設定
    		oldValue = target.getText();
		}
		@Override
		public void focusLost(FocusEvent e) {
			// Runs on every focus loss, changed or not. For example, emptying the SMTP port gives
			// "587", which is valid, so 587 is stored; "abc" fails validCheck, so the port error
			// appears and the snapshot is restored.
			String value = getValue(); 
			boolean isValid = false;
			// 空の場合デフォルト値を設定
			if(value.isEmpty()){
				value = getDefaultVal();
				isValid = (value != null);
			} else { // 設定値があれば、有効性チェック
				isValid = validCheck(value);
			}
			if(isValid){
				onTextChangeSuccess(value);
			} else {
				onTextChangeFailure(value);
			}
		}
		// レスポンス用共通メソッド
		protected void showErrorMsg(String errMsg){
			// 0: エラーメッセージ種別
			MailboxActivator.getUIService().getPopupDialog()
			.showMessagePopupDialog(errMsg, null, 0);
		}
		
		/**
		 * Subclasses decide validity only for non-empty text; empty text never reaches validCheck.
		 */
		protected abstract boolean validCheck(String value);
		protected abstract void onTextChangeSuccess(String value);
		protected abstract void onTextChangeFailure(String value);
		
		// 有効メールアドレスかのチェック
		protected boolean isValidMailAddr(String text) {
			// Valid only when splitting on "@" gives exactly two non-empty parts: "a@b" passes,
			// "a@b@c" gives three parts, "@b" has an empty first part, and "a@" splits to just
			// ["a"] because split drops trailing empty strings.
			boolean isValid = false;
			String[] s = text.split("@");
			if(s.length == 2){
				if(s[0].length() > 0 && s[1].length() > 0){
					isValid = true;
				}
			}
			return isValid;
		}	
    }

    /* 数値チェック付きテキストフィールドのフォーカスリスナ抽象クラス */
    private abstract class NumericTextFocusListener extends TextFocusListener {
    	/**
    	 * Bounds handed to InputCheckUtils.isInValidRangeNum together with the parsed value.
    	 */
    	private final int MIN;
    	private final int MAX;
    	
		public NumericTextFocusListener(JTextField t, int defaultVal, int min, int max) {
			super(t, String.valueOf(defaultVal));
			this.MIN = min;
			this.MAX = max;
		}
    	@Override
		protected boolean validCheck(String text) {
			try{
				// Integer.valueOf throws for non-digit text or numbers outside the int range, such
				// as "99999999999"; any exception marks the text invalid.
				int num = Integer.valueOf(text);
				return InputCheckUtils.isInValidRangeNum(num, MIN, MAX);
			} catch(Exception ex) { // 数値の変換でエラーの場合は無効とする。
				return false;
			}
		}
    }    

    /* 入力チェックなしのテキストフィールドのフォーカスリスナ抽象クラス */
    private abstract class SimpleTextFocusListener extends TextFocusListener {
    	/**
    	 * Accepts any text and has an empty default, so onTextChangeFailure can't be reached from
    	 * focusLost and is given an empty body.
    	 */
    	public SimpleTextFocusListener(JTextField t) {
			super(t, "");
		}
    	@Override
		protected boolean validCheck(String text) {
			return true;
		}
    	@Override
		protected void onTextChangeFailure(String value) {}
    }
    
    private abstract class ServerTextFocusListener extends TextFocusListener {
    	/**
    	 * The default is used only for an emptied field; non-empty text is judged by
    	 * InputCheckUtils.isValidServer.
    	 */
    	public ServerTextFocusListener(JTextField t, String defaultVal) {
    		// 初期値
			super(t, defaultVal);
		}
    	@Override
		protected boolean validCheck(String text) {
			return InputCheckUtils.isValidServer(text);
		}
    }
    
    private abstract class PortTextFocusListener extends TextFocusListener {
    	/**
    	 * The default port is turned into text so an emptied field goes through the same success
    	 * path as typed digits.
    	 */
    	public PortTextFocusListener(JTextField t, int defaultVal) {
    		// 初期値
			super(t, String.valueOf(defaultVal));
		}
    	@Override
		protected boolean validCheck(String text) {
    		try{
				int port = Integer.valueOf(text);
				return InputCheckUtils.isValidPort(port);
			} catch(Exception ex) { // 数値の変換でエラーの場合は無効とする。
				// Unlike the numeric listener, parse failures here are also logged at error level.
				logger.error("Exception: "+ ex);
				return false;
			}
		}
    }
    
    private abstract class MailAddressTextFocusListener extends TextFocusListener {
    	public MailAddressTextFocusListener(JTextField t) {
			// Given an empty default, an emptied address field counts as valid, and only non-empty
			// text must contain a single "@".
			super(t, "");
		}
    	@Override
		protected boolean validCheck(String text) {
			return isValidMailAddr(text);
		}
    }
}
