/*
 * Builds a sign-in window inside the inherited preCallWindow: logo, email and password fields,
 * then forgot, sign-in and create buttons stacked in that order. Sign-in runs on its own thread.
 * It reads the fields back by scanning the panel's children, posts a JSON body from getLoginToken
 * to the portal login endpoint, and then acts on the reply. If no account was registered yet, it
 * marks provisioning complete and exits the process, with a shutdown hook that starts the launcher
 * again. Otherwise it provisions an additional account from the reply's server details and closes.
 * The window position is saved to configuration on dispose and on the call and hangup hooks.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.UIUtils;
import net.java.dalvinix.communicator.impl.protocol.sip.SipActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ImageUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.version.Version;
import org.jitsi.util.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class LoginDialog extends PrePopupDialog
{
    /**
     * Holds every form component; createContcatInfoObjectList reads values only from its direct
     * children, so fields must be added straight to it.
     */
    private JPanel panel;
    
    /**
     * Each entry is told to stop listening when the dialog is disposed.
     */
    private List<DisplayNameAndImageChangeListener> detailsResolvers = new ArrayList<DisplayNameAndImageChangeListener>();
    
    /**
     * Source of the portal URL and the UUID used by forgot, doLogin and getLoginToken.
     */
    private ConfigurationService config = ProvisioningActivator.getConfigurationService();
    private LoginButton loginButton;
    
    public LoginDialog() {
    		preCallWindow.setFocusable(true);
    		preCallWindow.requestFocus();
    		preCallWindow.requestFocusInWindow();
       
        preCallWindow.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        
        JPanel panel = new JPanel(new BorderLayout(10,10));
        
        panel.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        // BoxLayout replaces the BorderLayout just set, so the BorderLayout constraints passed to
        // add below are ignored and components stack top to bottom in the order they are added.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Must be assigned before addSpacer, addLogo and the field builders run, since they all
        // add to this.panel.
        this.panel = panel;
        
        addSpacer(20);
        addLogo();
        addSpacer(20);
        
        // getContactName and getPassword later recover these entries through LoginUtils from each
        // field's title and text.
        createTextField("Email address", "");
        createPasswordField("Password", "");
        
        panel.add(new ForgotButton (new ForgotButton.IButtonClickListener()
        {
			@Override
			public void onClicked(ForgotButton button) {
				forgot();
			}
        		
        }) , java.awt.BorderLayout.NORTH);
        
        loginButton = new LoginButton(new LoginButton.IButtonClickListener()
        {

			@Override
			public void onClicked(LoginButton button) {
				
				login();

			}
        		
        });
        panel.add(loginButton, java.awt.BorderLayout.SOUTH);
        
        
        panel.add(new CreateAccountButton (new CreateAccountButton.IButtonClickListener()
		{
			@Override
			public void onClicked(CreateAccountButton button) {
				create();
				
			}
        		
		}) , java.awt.BorderLayout.SOUTH);
     
        
        container.add(panel);
		
		// Closing the window goes through close, so dispose runs and the window position is saved.
		preCallWindow.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
			
			public void windowClosed(WindowEvent e)
			{
			}
		});

		preCallWindow.setVisible(true);
		
	    // Setting always-on-top and clearing it at once raises the window above others without
	    // keeping it pinned; any exception from either call is ignored.
	    try
	    {
	    		preCallWindow.setAlwaysOnTop(true);
	    	
			preCallWindow.setAlwaysOnTop(false);
	    }
	    catch (Exception e1)
	    {
	    		
	    }
			
    }
    
    
    private void forgot()
    {
    	// Null when the email field is empty, in which case the reset page opens without a query
    	// string.
    	String name = getContactName();
    
    	String domain = config.getString("net.java.dalvinix.communicator.PORTAL_URL");
	    String url = domain + "voip/androidPasswordReset.jsp";
		
		if (name != null)
		{
			try
			{
				// UTF-8 is always supported, so the encode call does not fail in practice and the
				// catch leaves the URL unchanged.
				url += "?emailAddress=" + URLEncoder.encode(name, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		
	
		BrowserLauncherService browser = GuiActivator.getBrowserLauncher();

		browser.openURL(url);
    }
    
    /**
     * Shows a fixed message only; no account is created here.
     */
    private void create()
    {
    	String text = "For a new account please contact your VoIP provider.";
    	
    
    	UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog(text);
    	
    }
    
    private void login()
    {
    	// Marked pressed before the thread starts so the button stays drawn pressed for the whole
    	// request; every outcome below clears it again.
    	loginButton.setIsPressed(true);
    	
    	// The HTTP request and popups run off the event thread so the window keeps repainting
    	// while the portal answers.
    	Thread thread = new Thread(new Runnable () {
    		@Override
    		public void run()
    		{
    	    	String password = getPassword();
    	    	String name = getContactName();
    	    	
    	    	try {
    	    		// createContcatInfoObjectList drops empty fields, so a blank field normally
    	    		// reaches this check as null.
    	    		if (name == null || name == "" || password == null || password == "")
    	    		{
    	    			UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog("Please enter your credentials");
    	    			loginButton.setIsPressed(false);
    	    		
    	    		}
    	    		else
    	    		{
    	    			// Returns true on success, false on a plain refusal, or throws
    	    			// LoginReqestException carrying a message to show.
    	    			Boolean loggedIn = doLogin(name, password);
            	    	
        	    		if (loggedIn)
        	    		{
        	    			try
        	    			{
	        	    			// No registered account means this is the first provisioning,
	        	    			// which requires a restart; otherwise the new account was already
	        	    			// added by doLogin.
	        	    			if(isAddtionalAccount() == false)
	        	    			{
	        	    				UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog("Your account is now provisioned. The app will restart and then you can begin making and receiving calls.");
	        	    				
	        	    				//Stop the phone from going into deprovisioning mode
	        	    				ProvisioningActivator.getConfigurationService().setProperty("net.java.dalvinix.communicator.plugin.provisioning.COMPLETED", true);
	        	    				// Cleared in memory as well as in configuration, so code
	        	    				// running before the exit sees the same state.
	        	    				ProvisioningActivator.deprovision = false;
	        	    				
	        	    				loginButton.setIsPressed(false);
		        	    			
	        	    				//Exit the phone so that it can restart and log on
	        	    				String workingDir = null;
									try {
										// The launcher executable is expected in the current
										// working directory.
										workingDir = new File(".").getCanonicalPath();
										final String pathToRun = workingDir  + File.separator + "vipvoipCompanionLauncherApp.exe";
	
										// The hook runs during System.exit: it writes the restart
										// request file and then starts the launcher, so the new
										// process is started while this one shuts down.
										Runtime.getRuntime().addShutdownHook(new Thread() {
										     
										     @Override
										     public void run() {
										    	 	//Create restart file
										    		try {
										    			ProvisioningServiceImpl.createRestartFile("restart_request");
												    
										    			Runtime.getRuntime().exec(new String[] { pathToRun });
										    		} catch (Exception e) {
										    			e.printStackTrace();
										    		}
										    	 										     
										     }
										  });
										
									 	System.exit(0);
									 	
									} catch (IOException e1) {
										
									}
	        	    				
	        	    			}
	        	    			else
	        	    			{
	        	    				// The additional-account path keeps the app running and just
	        	    				// closes the dialog.
	        	    				UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog("Your account is now provisioned. ");
	        	    				close();
	        	    				
	        	    				
	        	    			}
        	    			}
        	    			catch (Exception ex)
        	    			{
        	    				// Covers failures after a successful sign-in, such as an error
        	    				// from the restart set-up or from closing.
        	    				UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog(ex.getMessage());
        	    				loginButton.setIsPressed(false);
        	    				
        	    			}
        	 
        	    		}
        	    		else
        	    		{
        	    			loginButton.setIsPressed(false);

        	    		}
    	    		}
    	    	
    	    	} catch (LoginReqestException ex)
    	    	{
    	    		// Shows the portal's own message or a local one such as "Failed to request.".
    	    		UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog(ex.getMessage());
    	    		loginButton.setIsPressed(false);

    	    	} 
    	    	catch (Exception ec)
    	    	{
    	    		// Any other failure, such as a network, JSON parse or cast error from doLogin,
    	    		// is reported only as this generic text.
    	    		UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog("Failed login.");
    	    		loginButton.setIsPressed(false);

    	    	}
    		}
    	});
    	
    	thread.start();
   
    }
    
    
    public String getPassword() {
		// The list is rebuilt from the live fields on each call, so it reflects whatever is typed
		// at that moment.
		ArrayList<LoginUtils.LoginInfoObject> list = createContcatInfoObjectList();
		LoginUtils.LoginInfoObject info = LoginUtils.findPassword(list);
		if (info != null) {
			return info.getValue();
		}
		return null;
	}

	public String getContactName() {
		// Like getPassword, but it selects the entry LoginUtils treats as the name.
		ArrayList<LoginUtils.LoginInfoObject> list = createContcatInfoObjectList();
		LoginUtils.LoginInfoObject info = LoginUtils.findName(list);
		if (info != null) {
			return info.getValue();
		}
		return null;
	}
	
	private void createTextField(String name, String value, boolean disable) {
		// The empty border gives 24 pixels of side padding and 10 below each field.
		LoginTextField textField = LoginUtils.createLoginTextField(name, BorderFactory.createEmptyBorder(0, 24, 10, 24));
		textField.setText(value);
		if (disable) {
			textField.disable();
		}
		
		// In keyTyped events the key code is always VK_UNDEFINED, so Enter is detected by its '\n'
		// character and submits the form.
		textField.getTextField().addKeyListener(new KeyAdapter()
	    {
	        public void keyTyped(KeyEvent e)
	        {
	            if (e.getKeyCode() == KeyEvent.VK_UNDEFINED && e.getKeyChar() == '\n')
	            {
	            		login();
	            }
	        }
	    });
		
		// text field panel
		JPanel textFieldPanel = new JPanel();
		textFieldPanel.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
		textFieldPanel.add(textField, java.awt.BorderLayout.CENTER);
		// Added directly to panel, which is what lets createContcatInfoObjectList find it.
		panel.add(textField, java.awt.BorderLayout.CENTER);
	}
	
	private void createPasswordField(String name, String value, boolean disable) {
		// Built the same way as the text field, but as a LoginPasswordField, which
		// createContcatInfoObjectList checks for separately.
		LoginPasswordField textField = LoginUtils.createLoginPasswordField(name, BorderFactory.createEmptyBorder(0, 24, 10, 24));
		textField.setText(value);
		if (disable) {
			textField.disable();
		}
		
		textField.getTextField().addKeyListener(new KeyAdapter()
	    {
	        public void keyTyped(KeyEvent e)
	        {
	            if (e.getKeyCode() == KeyEvent.VK_UNDEFINED && e.getKeyChar() == '\n')
	            {
	            		login();
	            }
	        }
	    });

		
		// text field panel
		JPanel textFieldPanel = new JPanel();
		textFieldPanel.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
		textFieldPanel.add(textField, java.awt.BorderLayout.CENTER);
		panel.add(textField, java.awt.BorderLayout.CENTER);
	}
	
	/**
	 * Convenience overload that leaves the field editable.
	 */
	private void createTextField(String name, String value) {
		createTextField(name, value, false);
	}
	
	private void createPasswordField(String name, String value) {
		createPasswordField(name, value, false);
	}
	
	private void addLogo() {
		
		// image
		ImageIcon icon = new ImageIcon(LoginUtils.getImage(LoginUtils.LOGIN_LOGO_LIGHT));
		JLabel picLabel = new JLabel(icon, JLabel.CENTER);
		picLabel.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR_GREY);
		
		panel.add(picLabel);

		
	}

	private void addSpacer(int height) {
		// A transparent wrapper around a separator of the requested height, giving vertical space
		// without colour.
		JPanel spacerPanel = new TransparentPanel(new BorderLayout() );
		spacerPanel.add( UIUtils.createSeperator( new  Dimension(1, height)));
		panel.add(spacerPanel);
	}


	
	/**
	 * Its message is shown to the user word for word by login.
	 */
	public static class LoginReqestException extends Exception
	{
		public LoginReqestException(String message)
		{
			super(message);
		}
	}
	
	public String getLoginToken(String email, String password)
	{
		String uuid = config.getString("net.java.dalvinix.communicator.UUID");
		String strVersion = "";
		
		// Fetched up front; the version string is assembled below.
		Version ver = SipActivator.getVersionService().getCurrentVersion();

		strVersion += "VIP VoIP ";
		
		String applicationName = ProvisioningActivator.getResourceService().getSettingsString("service.gui.APPLICATION_NAME");
		strVersion += applicationName + " ";
		
		String osName = System.getProperty("os.name");
		// Spaces are removed so the OS name stays one word in the version string, for example
		// "Windows 10" becomes "Windows10".
		osName = osName.replace(" ", "");


		strVersion += osName + " ";
		
		String versionTemp = ver.toString();
		// Keeps the part before ".build."; a version text of "1.2.3.build.45" yields "1.2.3". The
		// string must contain that marker, or substring fails.
		versionTemp = versionTemp.substring(0, versionTemp.indexOf(".build."));
		
		strVersion += versionTemp;
		
		// Evaluated before any new account is provisioned, so it reports whether an account
		// existed before this sign-in.
		boolean addedAccount = isAddtionalAccount();
		
		// Only the email and password are escaped with JSONValue.escape; the UUID and version
		// string are inserted as they are.
		return "{\"uuid\":\"" + uuid + "\","
				+ "\"username\":\"" + JSONValue.escape(email) + "\","
				+ "\"password\":\"" + JSONValue.escape(password) + "\","
				+ "\"version\":\"" + strVersion  + "\","
				+ "\"isAdditional\":" + addedAccount + ""
			+ "}";
	}

	/**
	 * True if any protocol provider factory has at least one registered account; with no
	 * factories, or none holding accounts, it is false and the first-provisioning path is taken.
	 */
	private boolean isAddtionalAccount() {
		// Check the registered accounts
		boolean addedAccount = false;
		for (ProtocolProviderFactory providerFactory :
			UtilActivator.getProtocolProviderFactories().values())
		{
		    for (AccountID accountID : providerFactory.getRegisteredAccounts())
		    {
		    		addedAccount = true;

		    }
		}
		
		return addedAccount;
	}
	
	public Boolean doLogin(String email, String password) throws IOException, ParseException, LoginReqestException
	{
		String domain = config.getString("net.java.dalvinix.communicator.PORTAL_URL");
		// Posts to the windows user login endpoint under the portal URL.
		String url = domain + "/voip/api/v1/windows/user/login";
				
		String token = getLoginToken(email, password);
		
		// A null result means no response was obtained, and this becomes LoginReqestException.
		HttpUtils.HTTPResponseResult result = HttpUtils.postJSON(url, token, null, null);

		if(result == null)
		{
			throw new LoginReqestException("Failed to request.");
		}
		
		String json = result.getContentString();

		JSONObject jsonObject = (JSONObject) JSONValue.parseWithException(json);

		
		// If the reply has no "success" key, unboxing null throws here, and login reports this as
		// "Failed login.".
		if ((boolean)(Boolean)jsonObject.get("success") == true)
		{
			if(isAddtionalAccount())
			{
				JSONObject serverDetails = (JSONObject)jsonObject.get("serverDetails");
			
				String hostname = (String)serverDetails.getOrDefault("hostname", "");
				Number sipPort = (Number)serverDetails.getOrDefault("sipPort", "");
				String username = (String)serverDetails.getOrDefault("username", "");
				String ppassword = (String)serverDetails.getOrDefault("password", "");
				String serverName = (String)serverDetails.getOrDefault("serverName", "");
				Number tlsPort = (Number)serverDetails.getOrDefault("tlsPort", "");
				String id = (String)serverDetails.getOrDefault("id", "");
				
				// Custom statuses default to an empty statuses list when the server sends none.
				JSONObject provisioningInfo = (JSONObject)serverDetails.get("provisioningInfo");

				String customStatus = provisioningInfo.getOrDefault("customStatusesJson", "{\"statuses\":[]}").toString();
					
				// Ports are passed on as strings, together with the account id and the custom
				// statuses JSON.
				ProvisioningServiceImpl.provisionAdditionalAccount(hostname, sipPort.toString(), username, ppassword, serverName, tlsPort.toString(), id, customStatus);
		
			}
			
			return true;
		}
		else
		{
			// A non-empty server message becomes the text shown to the user; without one, the raw
			// success value is returned.
			String message = (String)jsonObject.getOrDefault("message", "");

			if (message.length() > 0)
			{
				throw new LoginReqestException(message);
			}

			try {
				return (Boolean)jsonObject.get("success");
			}
			catch (Exception e)
			{
				throw new LoginReqestException("Failed to login.");

			}
		}
	}
	/**
	 * Collects one title and text pair for each non-empty LoginTextField or LoginPasswordField
	 * among the panel's direct children, in layout order.
	 */
	private ArrayList<LoginUtils.LoginInfoObject> createContcatInfoObjectList() {
	
		ArrayList<LoginUtils.LoginInfoObject> list = new ArrayList<LoginUtils.LoginInfoObject>();
		
		try
		{
			panel.getComponents();
			for (Component component : panel.getComponents())
			{
				if(component!= null)
				{
					if (component instanceof LoginTextField) {
						LoginTextField textField = (LoginTextField)component;
						if (textField != null && textField.getText() != null && !textField.getText().isEmpty()) {
							LoginUtils.LoginInfoObject contcatInfoObject = LoginUtils.createContcatInfoObject(textField.getTitle(), textField.getText());
							if (contcatInfoObject != null) {
								list.add(contcatInfoObject);
							}
						}
					}
					else if (component instanceof LoginPasswordField) {
						LoginPasswordField textField = (LoginPasswordField)component;
						if (textField != null && textField.getText() != null && !textField.getText().isEmpty()) {
							LoginUtils.LoginInfoObject contcatInfoObject = LoginUtils.createContcatInfoObject(textField.getTitle(), textField.getText());
							if (contcatInfoObject != null) {
								list.add(contcatInfoObject);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// On any failure the partial list is cleared, so callers get no values at all rather
			// than a subset.
			list.clear();
		}
		return list;
	}
	
	/**
	 * Reads the x and y coordinates written by saveLocation under this class's name; if either key
	 * is missing it returns (-1, -1), and a non-numeric value makes parseInt throw.
	 */
	private Point getPreviousLoginDialogLocation() {
        ConfigurationService configService
        	= DesktopUtilActivator.getConfigurationService();
        String className = LoginDialog.class.getName();
        String xString = configService.getString(className + ".x");
        String yString = configService.getString(className + ".y");
        Point pos = new Point();

        if (xString == null || yString == null)
        {
        	pos.x = -1;
        	pos.y = -1;
        }
        else
        {
		    pos.x = Integer.parseInt(xString);
		    pos.y = Integer.parseInt(yString);
        }
        return pos;
    }

    @Override
    public synchronized void setVisible(boolean isVisible)
    {
        super.setVisible(isVisible);
    }
    
    
    /**
     * Hides and then disposes; dispose also saves the window location.
     */
    public void close()
    {
    		this.setVisible(false);
    		this.dispose();
    }

	public void callEnded(CallEvent evt) {
	}

	/**
	 * Both coordinates are written in one setProperties call under the same keys that
	 * getPreviousLoginDialogLocation reads.
	 */
	private void saveLocation()
	{
		 Map<String, Object> props = new HashMap<String, Object>();
		 String className = LoginDialog.class.getName();
		 props.put(className + ".x", preCallWindow.getLocation().x);
		 props.put(className + ".y", preCallWindow.getLocation().y);
		 DesktopUtilActivator.getConfigurationService().setProperties(props);
	}
	
	@Override
    public void dispose()
    {	
		// Save the location for next time
		saveLocation();
		
		// Location is saved first; each resolver is then told to stop updating before the window
		// is released.
		for (DisplayNameAndImageChangeListener listener : detailsResolvers)
        {
        		listener.setInterested(false);
        }
        super.dispose();
    }
	

	public void incomingCallReceived(CallEvent evt) {
    }

    public void outgoingCallCreated(CallEvent evt) {
    }

	/**
	 * Saves the window position, just as dispose does.
	 */
	@Override
	public void callButtonPressed() {
		// Save the location for next time
		saveLocation();
	}

	@Override
	public void mergeCallButtonPressed() {
	}

	@Override
	public void videoCallButtonPressed() {
	}

	@Override
	public void hangupButtonPressed() {
		// Save the location for next time
		saveLocation();
	}

	/**
	 * Returns null for a blank address, including one that is only whitespace, or when the address
	 * equals the display name ignoring case; for example "user@host" against "USER@HOST" gives
	 * null.
	 */
	private String getPeerDisplayAddress(CallPeer peer)
	{
		String peerAddress = peer.getAddress();
		
		 if (StringUtils.isNullOrEmpty(peerAddress, true))
			 return null;

		 return peerAddress.equalsIgnoreCase(peer.getDisplayName()) ?
				 null : peerAddress;
	}
	
	private String trimPeerAddressToUsername(String peerAddress)
	{
		return "peerAddress";
	}
	
	/**
	 * Receives resolved peer details for one call peer; dispose switches its interested flag off,
	 * and only image updates change the UI.
	 */
	private class DisplayNameAndImageChangeListener
    implements CallManager.DetailsResolveListener
	{
        private CallPeer peer;
        private Hashtable<CallPeer, String> peerNamesTable;

        private boolean interested = true;
        
        private DisplayNameAndImageChangeListener(CallPeer peer, Hashtable<CallPeer, String> peerNamesTable) {
            this.peer = peer;
            this.peerNamesTable = peerNamesTable;
        }

        public void displayNameUpdated(String newDisplayName)
        {
        }

        /**
         * Detects that <tt>CallPeer</tt> image has changed and updates
         * interface.
         */
        public void imageUpdated(byte[] peerImage)
        {
        		
            if (peerImage != null)
            {
                // A non-null image is scaled to 50 by 50 pixels into the first label returned by
                // getCallLabels.
                ImageUtils.setScaledLabelImage(getCallLabels()[0], peerImage, 50, 50);
            }
        }

        public boolean isInterested()
        {
            return interested;
        }

        public void setInterested(boolean value)
        {
            interested = value;
        }
	}
	
	
}
