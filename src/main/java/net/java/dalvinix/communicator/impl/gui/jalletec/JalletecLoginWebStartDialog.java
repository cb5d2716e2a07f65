/*
 * Shows a borderless, always-on-top login frame for one fixed identity, the last logged-in user,
 * and signs that user in through the account manager. The constructor blocks until the main UI
 * frame exists, then stacks a title row with a close button, a registration panel and an initially
 * empty south panel. The registration panel fills in the split prefix and number, may restore a
 * remembered password from the stored account properties, and runs checkUser on Enter or on the
 * login button. checkUser either starts an existing account with updated properties or builds and
 * installs a new one, then hides and disposes the frame; on OperationFailedException it shows an
 * error banner in the south panel, which the next key press in the password field removes.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommFrame;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.JalletecAccRegWizzActivator;
import jalletec.JalletecAccountRegistration;
import jalletec.JalletecAuthenticationClient;
import jalletec.JalletecMainConfiguration;

public class JalletecLoginWebStartDialog extends SIPCommFrame {

	
	protected Logger logger = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Fetched once when the class loads and shared by every nested panel for settings strings,
	 * translated strings and images.
	 */
	protected static ResourceManagementService res_ = ProtocolProviderActivator.getResourceService();
	
	protected JPanel mainPanel = new JPanel(new BorderLayout(10,10));
	
	/**
	 * Starts empty and only ever holds the error banner; the password field's key listener empties
	 * it again and repacks.
	 */
	protected TransparentPanel southPanel = new TransparentPanel(new BorderLayout());
	
	/**
	 * Built once in the constructor and reused on every failure; adding it again after a second
	 * failure moves rather than duplicates it, since a Swing component has only one parent.
	 */
	private JPanel errorPanel = new JPanel(new BorderLayout());
	
	AccountManager manager; 
	
	/**
	 * The identity used for both the read-only number fields and the sign-in; whatever the user
	 * sees, checkUser signs in as this value.
	 */
	String lastLogged;
	
	public JalletecLoginWebStartDialog(AccountManager manager,Map<String, Map<String, String>> accounts,String lastLogged) {
		super(false);
		
		this.setTitle(res_.getSettingsString("service.gui.APPLICATION_NAME"));

		this.manager = manager;
		// A value one character long or empty becomes null, which skips the password restore and
		// makes checkUser return at once.
		this.lastLogged = lastLogged.length()>1?lastLogged:null;
		
		// Wait until the main UI frame is available.
		while (GuiActivator.getUIService() == null || 
				GuiActivator.getUIService().getMainFrame() == null){
			// Polls every 200 ms on the caller's thread; an interrupt is only logged, so it does
			// not end the wait.
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				logger.error(ex);
			}
		}
		
		mainPanel.setBackground(Color.white);
		this.add(mainPanel);
		
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setResizable(false);
		this.setAlwaysOnTop(true);
		// Must come before pack(), which makes the frame displayable; Swing rejects setUndecorated
		// on a displayable frame.
		this.setUndecorated(true);
		this.mainPanel.add(new LoginTitle(),BorderLayout.NORTH);
		this.mainPanel.add(new AccountRegistrationPanel(accounts),BorderLayout.CENTER);
		mainPanel.add(southPanel,BorderLayout.SOUTH);
		mainPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(0xCCCCCC),10),
				BorderFactory.createEmptyBorder(15, 15, 15, 15)));
		
		
		
		// Styled here but not added; it appears only after a failed sign-in.
		errorPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(new Color(0xCC0101)),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		errorPanel.setBackground(new Color(0xFFEBE8));
		
		JLabel erroLbl = new JLabel("<html>"+res_.getI18NString("service.gui.AUTHENTICATION_FAILED")+"</html>");
		erroLbl.setForeground(new Color(0xCC0101));
		errorPanel.add(erroLbl);
		
		// Sizes the frame to its children's preferred sizes; the same call is repeated whenever
		// the banner is added or removed, so the frame grows and shrinks with it.
		pack();
	}
	
	
	/**
	 * Only the text constructor applies the 14-point derived font; the icon and no-argument forms
	 * keep the look-and-feel default.
	 */
	private class JalletecLabel extends JLabel { 
		public JalletecLabel(){}
		
		public JalletecLabel(ImageIcon i){
			super(i);
		}
		public JalletecLabel(String txt){
			super(txt);
			Font f = Constants.FONT.deriveFont(14f);
			this.setFont(f);
		}
		
	}

	/**
	 * Title row: a left-aligned label and, on the right, a close button whose action calls
	 * close(false), which here only calls JalletecMainConfiguration.shutdown.
	 */
	private class LoginTitle extends TransparentPanel {

		/**
		 * Created at 14 points by the text constructor, then reset to 16 points in the LoginTitle
		 * constructor.
		 */
		private JalletecLabel loginLabel = new JalletecLabel("indoona login");
		private ImageIcon logoIndoona = res_.getImage("jalletec.gui.LOGIN_INIZIALE");
		private JalletecLabel logoLabel = new JalletecLabel(logoIndoona);
		private JalletecLabel signupMessage = new JalletecLabel(res_.getI18NString("jalletec.gui.BENVENUTO_JALLETEC_REGISTER"));
		
		private BackgroundButton closeButton = new BackgroundButton(res_.getImage("jalletec.gui.webLogin.close").getImage());
		
		public LoginTitle(){
			super(new BorderLayout());
			
			Font f = Constants.FONT.deriveFont(16f);
			loginLabel.setFont(f);
			loginLabel.setHorizontalAlignment(SwingConstants.LEFT);
			this.add(loginLabel, BorderLayout.WEST);


			
			closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			closeButton.setHorizontalAlignment(SwingConstants.RIGHT);
			this.add(closeButton, BorderLayout.EAST); 
			
			closeButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					JalletecLoginWebStartDialog.this.close(false);
				}
			});
		}
	}
    

	private class AccountRegistrationPanel extends TransparentPanel {

		private DefaultEdit phoneNumber = new DefaultEdit();
		private DefaultEdit prefixNumber = new DefaultEdit();
		private DefaultPasswordEdit passwordField = new DefaultPasswordEdit();
		private BackgroundButton loginButton = new BackgroundButton(res_.getImage("jalletec.gui.webLogin.sfondologin").getImage(),res_.getI18NString("service.gui.JOIN"));
		private JalletecLabel forgottenPwdLabel = new JalletecLabel(res_.getI18NString("jalletec.gui.DIMENTICATO_PASSWORD"));
		private JalletecCheckbox pwdcheckbox = new JalletecCheckbox();
		private JalletecCheckbox autologincheckbox = new JalletecCheckbox();
		/**
		 * Holds the remember-password and autologin choices plus the defaults (domain, transport,
		 * keep-alive, XCAP and others) that installAccount copies into a new account.
		 */
		private JalletecAccountRegistration registration = new JalletecAccountRegistration();
		
		Map<String, Map<String, String>> accountsMap;
		
		public AccountRegistrationPanel(Map<String, Map<String, String>> accounts){
			super(new BorderLayout());
			Font f = Constants.FONT.deriveFont(13f);
			
			accountsMap = accounts;
			
			loginButton.setFont(f.deriveFont(Font.BOLD,16));
			loginButton.setColor(Color.white);
			
			// Element 0 goes to the prefix field and element 1 to the number field; both are made
			// read-only, so the identity cannot be edited here.
			String[] s = PrefixesComboBox.splitCountryCode(lastLogged);
			prefixNumber.setText(s[0]);
			prefixNumber.setEditable(false);
			phoneNumber.setText(s[1]);
			phoneNumber.setEditable(false);
			// A stored password is looked up only when there are known accounts and a usable
			// last-logged identity.
			if(!accountsMap.isEmpty() && lastLogged != null)
				setPassword(lastLogged);
				
			phoneNumber.setFont(f.deriveFont(13f));
			phoneNumber.setPreferredSize(new Dimension(175, 25));
			
			prefixNumber.setFont(f.deriveFont(13f));
			prefixNumber.setPreferredSize(new Dimension(75, 25));
			
			passwordField.setPreferredSize(new Dimension(155, 25));
			passwordField.setEchoChar('*');
			
			forgottenPwdLabel.setFont(f.deriveFont(11f));
			forgottenPwdLabel.setForeground(new Color(0x99CC));
			forgottenPwdLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			// This runs after setPassword, which copies a stored account's value into the
			// registration setting shown here.
			pwdcheckbox.setSelected(registration.isRememberPassword());
			pwdcheckbox.setFont(f.deriveFont(11f));
			pwdcheckbox.setText(res_.getI18NString("service.gui.REMEMBER_PASSWORD"));
			
			// Unlike the remember-password box, this starts from the registration's own value,
			// because setPassword reads no autologin entry.
			autologincheckbox.setSelected(registration.autologin);
			autologincheckbox.setFont(f.deriveFont(11f));
			autologincheckbox.setText(res_.getI18NString("jalletec.gui.AUTOLOGIN"));
			
			TransparentPanel container = new TransparentPanel();
			container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));
			
			TransparentPanel numberPanel = new TransparentPanel(new BorderLayout(5,5));
			numberPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
			numberPanel.add(prefixNumber,BorderLayout.WEST);
			numberPanel.add(phoneNumber,BorderLayout.CENTER);
			container.add(numberPanel);
			
			TransparentPanel pwdPanel = new TransparentPanel(new BorderLayout(5,5));
			pwdPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
			pwdPanel.add(passwordField,BorderLayout.CENTER);
			pwdPanel.add(loginButton,BorderLayout.EAST);
			container.add(pwdPanel);
			
			container.add(forgottenPwdLabel);
			container.add(pwdcheckbox);
			container.add(autologincheckbox);
			
			// BoxLayout positions children by their alignmentX, so mixed values would shift rows
			// sideways; setting all to left keeps them flush.
			for(Component c : container.getComponents())
			    if (c instanceof JComponent) {
			        ((JComponent)c).setAlignmentX(Component.LEFT_ALIGNMENT);
			    }
			
			// Keeps the registration flag in step with the box, so checkUser and installAccount
			// read the user's current choice.
			pwdcheckbox.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e){
					if (e.getStateChange() == ItemEvent.SELECTED)
						registration.setRememberPassword(true);
					else 
						registration.setRememberPassword(false);
						
				}
			});
			
			autologincheckbox.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e){
					if (e.getStateChange() == ItemEvent.SELECTED) 
						registration.autologin = true;
					else 
						registration.autologin = false;
						
				}
			});
			
			AccountPanelMouseListener mouseListener = new AccountPanelMouseListener();
			this.forgottenPwdLabel.addMouseListener(mouseListener);
			
			// Any key press first clears a shown error banner and repacks; only Enter then starts
			// the same sign-in as the login button.
			KeyListener kl = new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					 if (southPanel.getComponents().length>0) {
							southPanel.removeAll();
							JalletecLoginWebStartDialog.this.pack();
						}
					 
					 int key = e.getKeyCode();
					 if(key == KeyEvent.VK_ENTER){
						 checkUser(); 
					 }
				}
			};
			
			passwordField.addKeyListener(kl);
			
			loginButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					checkUser(); 
				}
			});
			
			
			this.add(container);
		}
		
		
		
		/**
		 * Account keys use a leading 00 instead of +, so "+391234" is looked up as "00391234", the
		 * same form checkUser builds. A missing REMEMBER_PASSWORD entry counts as true; when it is
		 * true and CABS_PASSWORD exists, the field is filled and savePWD cleared, since that
		 * password is already stored.
		 */
		private void setPassword(String k) {
			passwordField.setText("");
			k = k.replaceAll("^\\+", "00");
			
			if (accountsMap.containsKey(k)){
				Map<String, String> v = accountsMap.get(k);
				String rememberPasswd = v.get("REMEMBER_PASSWORD")!=null?
						v.get("REMEMBER_PASSWORD"):"true";
				boolean check =Boolean.parseBoolean(rememberPasswd);
				pwdcheckbox.setSelected(check);
				registration.setRememberPassword(check);
					
				if(check){
					String pwd = v.get("CABS_PASSWORD");
					if(pwd!=null){
						passwordField.setText(pwd);
						savePWD = false;
					}
				}
			}
			
		}
		
		/**
		 * Passed to startAccount; set true only when the typed password differs from the stored
		 * one, and not cleared again within this panel after that.
		 */
		private boolean savePWD = false;
		
		private void checkUser() {
			
			// The button stays disabled while a sign-in is in progress, so this also blocks a
			// second start from the Enter key.
			if (!loginButton.isEnabled())
	            return;
	        
			String username = lastLogged;
			
			// Null or shorter than three characters ends the attempt silently, with no message.
			if(username == null || username.length()<3){
				return;
			}
	        
	        ProtocolProviderFactory factory = JalletecAccRegWizzActivator.getJalletecProtocolProviderFactory();
			
			if (factory == null)
				return;
			
			// A non-email identity must be in international form: "+391234" becomes "00391234" and
			// passes, while "391234" shows a warning and stops.
			if (!JalletecAuthenticationClient.isValidEmail(username)) { 
				username = username.replaceAll("^\\+", "00");
				if (!username.startsWith("00")) {
					new ErrorDialog(null, res_.getI18NString("service.gui.WARNING"), res_.getI18NString("service.gui.SEND_SMS_DETAILS")).showDialog(); 
					return;
					
				}
			}
			
			boolean newAccount = false;
			
			// Identities not among the known accounts are installed as new accounts; known ones
			// reuse their stored properties.
			if (!accountsMap.containsKey(username)){
				newAccount = true;
			}
			
			// The wait cursor and disabled button are undone at the end of this method on both the
			// success path and the OperationFailedException path.
			JalletecLoginWebStartDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			loginButton.setEnabled(false);
			
			try {
				if(newAccount){
					installAccount(factory, username, new String(passwordField.getPassword()));
				}
				else{
					Map<String,String> props = accountsMap.get(username);
					
					// props is the map held in accountsMap, so these writes change the caller's
					// map too.
					props.put("REMEMBER_PASSWORD", Boolean.toString(registration.isRememberPassword()));
					props.put("AUTOLOGIN", Boolean.toString(registration.autologin));
					String pwd  = new String(passwordField.getPassword());
					
					if(!pwd.equals(props.get("CABS_PASSWORD"))){
						props.put("CABS_PASSWORD", pwd);
						savePWD = true;
					}
					manager.startAccount(factory,props,savePWD);
				}
				
				// The frame is hidden and disposed only after the account started or installed
				// without an exception.
				chiudi();
				
			} catch (OperationFailedException ex) {
				if (logger.isDebugEnabled()) 
					logger.debug("The sign in operation has failed.");
				
				// The banner goes into the south panel and pack() enlarges the frame to fit it.
				JalletecLoginWebStartDialog.this.southPanel.add(errorPanel);
				
				JalletecLoginWebStartDialog.this.pack();
			}
			JalletecLoginWebStartDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			this.loginButton.setEnabled(true);
			
	 	}
	    
	    /**
	     * Builds the property map for a new account and installs it under the authentication
	     * client's public username. The map first goes to loadCommAuthUser, so any entries it puts
	     * there under the same keys are overwritten by the fixed puts that follow.
	     */
	    private void installAccount(
	    	ProtocolProviderFactory  providerFactory, String userName, String passwd) 
	        throws OperationFailedException 
	    { 
	        HashMap<String, String> accountProperties = new HashMap<String, String>(); 
	        
	        manager.loadCommAuthUser(userName, passwd, accountProperties,true);
	        
	        JalletecAuthenticationClient jalletecClient = JalletecAuthenticationClient.getInstance(); 
	        // Each install gets a fresh random identifier.
	        accountProperties.put("CABS_UID", UUID.randomUUID().toString()); 

	        
	            accountProperties.put("PROTOCOL_NAME", "IMS");
	            
	            accountProperties.put("REMEMBER_PASSWORD", Boolean.toString( registration.isRememberPassword()));
	            accountProperties.put("AUTOLOGIN", Boolean.toString( registration.autologin));
	            
	            String serverAddress = jalletecClient.getSIPAddress();
	            
	            // Example: "0039123" has no '@', so with default domain "d" the name becomes
	            // "0039123@d" and serverAddress falls back to "d" when the client supplied none;
	            // with "user@host" and no client address, "host" is used.
	            String serverFromUsername = getServerFromUserName(userName);
	            if (serverFromUsername == null && registration.getDefaultDomain() != null){
	                userName += "@" + registration.getDefaultDomain();
	                if (serverAddress == null) 
	                	serverAddress = registration.getDefaultDomain();
	            }
	            else if (serverAddress == null && serverFromUsername != null){
	            	serverAddress = serverFromUsername;
	            }
	                
	            // With a default domain, the domain becomes the server and the resolved address
	            // the proxy; without one, the resolved address is the server; with no address at
	            // all, neither key is written.
	            if (serverAddress != null) {
	            	if (registration.getDefaultDomain() != null){
	            		accountProperties.put("SERVER_ADDRESS", registration.getDefaultDomain()); 
	            		accountProperties.put("PROXY_ADDRESS", serverAddress);
	            	}
	            	else{
	            		accountProperties.put("SERVER_ADDRESS", serverAddress);
	                }
	            }
	            
	            accountProperties.put("PREFERRED_TRANSPORT", registration.getPreferredTransport());
	            accountProperties.put("IS_PRESENCE_ENABLED", Boolean.toString(registration.isEnablePresence()));
	            
	            // Without any server address the account is forced into peer-to-peer mode
	            // regardless of the registration setting.
	            if(serverAddress != null){
	            	accountProperties.put("FORCE_P2P_MODE", Boolean.toString(registration.isForceP2PMode()));
	            }
	            else{
	            	accountProperties.put("FORCE_P2P_MODE", Boolean.TRUE.toString());
	            }
	            
	            accountProperties.put("DEFAULT_ENCRYPTION", Boolean.toString(registration.isDefaultEncryption())); 
	            accountProperties.put("DEFAULT_SIPZRTP_ATTRIBUTE", Boolean.toString(registration.isSipZrtpAttribute()));
	            accountProperties.put("POLLING_PERIOD", registration.getPollingPeriod());
	            accountProperties.put("SUBSCRIPTION_EXPIRATION", registration.getSubscriptionExpiration());
	            
	            // Falls back to the registration's default method when none is configured.
	            if (registration.getKeepAliveMethod() != null) 
	                accountProperties.put("KEEP_ALIVE_METHOD", registration.getKeepAliveMethod());
	            else 
	                accountProperties.put("KEEP_ALIVE_METHOD", registration.getDefaultKeepAliveMethod());
	            
	            accountProperties.put("KEEP_ALIVE_INTERVAL", registration.getKeepAliveInterval()); 

	            accountProperties.put("XCAP_ENABLE", Boolean.toString(registration.isXCapEnable()));
	            // The XCAP credential and server keys are written only when XCAP is enabled, and
	            // the server URI only when the client has one.
	            if (registration.isXCapEnable()){
	                accountProperties.put("XCAP_USE_SIP_CREDETIALS", Boolean.toString(registration.isXCapUseSipCredetials())); 
	                
	                if(jalletecClient.getXCAPurl()!=null)
	                	accountProperties.put("XCAP_SERVER_URI", jalletecClient.getXCAPurl());
	            }
	        
	        // An IllegalStateException is reported as "Account already exists." with code 10 and
	        // every other exception as code 1; both reach checkUser as OperationFailedException
	        // and show the banner.
	        try {
	        	
	            providerFactory.installAccount(jalletecClient.getPublicUsername(), accountProperties);
	            
	        } catch (IllegalStateException exc) {
	        	logger.warn(exc.getMessage());
	            throw new OperationFailedException("Account already exists.", 10);
	            
	        } catch (Exception exc) {
	        	logger.warn(exc.getMessage());
	            throw new OperationFailedException("Failed to add account", 1);
	            
	        } 
	    } 
		
	    /**
	     * Returns everything after the first '@', so "a@b@c" gives "b@c"; a name without '@' gives
	     * null.
	     */
	    private String getServerFromUserName(String userName) { 
	        int delimIndex = userName.indexOf("@"); 
	        if (delimIndex != -1) { 
	            return userName.substring(delimIndex + 1);
	        }
	        return null; 
	    }

		
		  /**
		   * Reacts only to clicks on the forgotten-password label, opening the configured forgot
		   * URL through the browser launcher; the other mouse events do nothing.
		   */
		  private class AccountPanelMouseListener 
		    implements MouseListener
		    {
		    	public void mouseClicked(MouseEvent e) { 
		    		Object source = e.getSource();
		    		if (source.equals(forgottenPwdLabel)) {
		    			JalletecMainConfiguration conf = JalletecMainConfiguration.getInstance();		    			
		    			(JalletecAccRegWizzActivator.getBrowserLauncher()).openURL(conf.getForgotURL()); 
		    		} 
		    	}

		    	public void mousePressed(MouseEvent e) {}
		    	public void mouseReleased(MouseEvent e) {}
		    	public void mouseEntered(MouseEvent e) {}
		    	public void mouseExited(MouseEvent e) {} 
		    } 
		
	
	}
	
	/**
	 * Hides, then releases the frame's native resources; DISPOSE_ON_CLOSE covers only a close from
	 * the window system, which this undecorated frame offers no control for.
	 */
	private void chiudi(){
		this.setVisible(false);
		this.dispose();
	}
	
	/**
	 * Does not hide or dispose the frame itself; it only calls JalletecMainConfiguration.shutdown,
	 * and isEscaped is not read.
	 */
	protected void close(boolean isEscaped) { 
		JalletecMainConfiguration.shutdown("");
	}
}
