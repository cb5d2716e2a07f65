package net.java.dalvinix.communicator.plugin.eula;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommTabbedPane;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Displays the EULA frame with accept and cancel buttons.
 */
public class EULAFrame extends SIPCommFrame implements ServiceListener,
		HyperlinkListener
{
	/**
	 * The serialVersionUID
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Class Logger.
	 */
	private final Logger logger = Logger.getLogger(EULAFrame.class);

	/**
	 * Thick border constant
	 */
	private static final int THICK_BORDER = 10;

	/**
	 * The width of the EULA window
	 */
	private final static int WINDOW_WIDTH = ScaleUtils.scaleInt(575);

	/**
	 * The height of the EULA window
	 */
	private final static int WINDOW_HEIGHT = ScaleUtils.scaleInt(475);

	/**
	 * Localized title property (uses global application title)
	 */
	private final static String EULA_TITLE = "plugin.eula.EULA_TITLE";

	/**
	 * Localized prompt to let users know they need to check 1 terms 
	 */
	private final static String EULA_I_UNDERSTAND_SINGLE =
			"plugin.eula.EULA_I_UNDERSTAND_SINGLE";

	/**
	 * Localized prompt to let users know they need to check 2 terms 
	 */
	private final static String EULA_I_UNDERSTAND_BOTH =
			"plugin.eula.EULA_I_UNDERSTAND_BOTH";

	/**
	 * Localized default EULA tab title 
	 */
	private final static String DEFAULT_EULA_TITLE =
			"plugin.eula.DEFAULT_EULA_TITLE";

	/**
	 * Localized extra EULA tab title 
	 */
	private final static String EXTRA_EULA_TITLE =
			"plugin.eula.EXTRA_EULA_TITLE";

	/**
	 * Localized default EULA prompt (uses global application title)
	 */
	private final static String EULA_PROMPT_DEFAULT =
		"plugin.eula.EULA_PROMPT_DEFAULT";

	/**
	 * Localized EULA branded prompt used by reskinners (uses global application
	 * title)
	 */
	private final static String EULA_PROMPT_BRANDED =
		"plugin.eula.EULA_PROMPT";

	/**
	 * Localized EULA provider prompt (uses global application title)
	 */
	private final static String EXTRA_EULA_PROMPT =
		"plugin.eula.EXTRA_EULA_PROMPT";

	/**
	 * Localized Accept button text
	 */
	private final static String ACCEPT = "service.gui.ACCEPT";

	/**
	 * Localized Cancel button text
	 */
	private final static String CANCEL = "service.gui.CANCEL";

	/**
	 * Used to notify the bundle context to continue start() execution.
	 */
	private final Object fWindowLock = new Object();

	/**
	 * The content pane
	 */
	private final Container mContentPane = this.getContentPane();

	/**
	 * Used for getting internationalized strings.
	 */
	private ResourceManagementService mResources =
		UtilActivator.getResources();

	/**
	 * The accept button.
	 */
	private JButton mAcceptButton = null;

	/**
	 * The cancel button.
	 */
	private JButton mCancelButton = null;

	/**
	 * Whether the client is to be shut down, i.e. the user has not accepted
	 * the EULA.
	 */
	private boolean mShutdownClient = true;

	/**
	 * The most recently created frame, kept as a static variable.
	 */
	private static EULAFrame sCurrentFrame = null;

	/**
	 * Show the EULA window.
	 */
	public EULAFrame()
	{
		// Do not persist the location or size of this frame.
		super(false); // don't persist the location or size
		logger.info("Showing user the EULA");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		String title = mResources.getI18NString(EULA_TITLE);
		// Without a title the frame is neither built nor shown. mShutdownClient stays true, so the
		// caller treats this as a rejection.
		if (title == null) {
			logger.error("No title provided");
			return;
		}
		this.setTitle(title);

		JComponent prompt = createPrompt();
		TransparentPanel buttonPanel = createButtonPanel();

		// Now add all the components to the frame.
		mContentPane.removeAll();
		mContentPane.setLayout(new BoxLayout(mContentPane, BoxLayout.Y_AXIS));

		// add the components to the frame
		mContentPane.add(prompt);

		// Accept stays disabled until the checkbox is ticked.
		mAcceptButton.setEnabled(false);
		final String iUnderstandText;
		// The checkbox wording depends on whether an extra EULA prompt is defined, which is also
		// what decides whether createPrompt() shows two tabs.
		if (StringUtils.isNullOrEmpty(mResources.getI18NString(EXTRA_EULA_PROMPT))) {
			iUnderstandText = mResources.getI18NString(EULA_I_UNDERSTAND_SINGLE);
		} else {
			iUnderstandText = mResources.getI18NString(EULA_I_UNDERSTAND_BOTH);
		}
		final SIPCommCheckBox iUnderstandCheckBox =
				new SIPCommCheckBox(iUnderstandText);
		iUnderstandCheckBox.setBorder(null);
		iUnderstandCheckBox.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent evt)
			{
				logger.debug("Changing I understand to " +
					iUnderstandCheckBox.isSelected());
				// Follows the checkbox both ways, so unticking it disables Accept again.
				mAcceptButton.setEnabled(iUnderstandCheckBox.isSelected());
				if (iUnderstandCheckBox.isSelected()) {
					// place focus on the accept button to enable a quick
					// "enter, enter" key combination to accept the EULA.
					mAcceptButton.requestFocusInWindow();
				}
			}
		});
		JPanel checkBoxPanel = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
		checkBoxPanel.add(iUnderstandCheckBox);
		mContentPane.add(checkBoxPanel);
		mContentPane.add(buttonPanel);
		iUnderstandCheckBox.requestFocusInWindow();

		sCurrentFrame = this;

		// create a preferred size because we disallow resizing
		this.setPreferredSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));

		// perform the layout
		this.pack();

		// don't allow resizing
		this.setResizable(false);

		// go
		this.setVisible(true);
	}

	/**
	 * Creates the prompt component of the EULA
	 * @return the prompt component of the EULA
	 */
	private JComponent createPrompt() {
		JTextPane promptPane = new JTextPane();

		// An empty branded prompt falls back to the default, just like a missing one.
		String eula = mResources.getI18NString(EULA_PROMPT_BRANDED);
		if (StringUtils.isNullOrEmpty(eula)) {
			logger.info("No branded EULA, use default");
			eula = mResources.getI18NString(EULA_PROMPT_DEFAULT);
		} else {
			logger.info("Using branded EULA");
		}
		JScrollPane scrollPane = createEULATextPane(promptPane, eula);

		// show extra EULA
		String extraEULA =
			mResources.getI18NString(EXTRA_EULA_PROMPT);
		// Tabs are used only when there is a non-empty extra EULA. The main EULA is always the
		// first tab.
		if (!StringUtils.isNullOrEmpty(extraEULA)) {
			logger.info("Found an extra EULA from the service provider");
			JTextPane extraTab = new JTextPane();
			JScrollPane extraScrollPane = createEULATextPane(extraTab, extraEULA);

			// adds a tabbed pane to contain multiple EULA
			SIPCommTabbedPane tabPane = new SIPCommTabbedPane();
			String defaultTabText =
					mResources.getI18NString(DEFAULT_EULA_TITLE);
			String extraTabText =
					mResources.getI18NString(EXTRA_EULA_TITLE);
			tabPane.addTab(defaultTabText, scrollPane);
			tabPane.addTab(extraTabText, extraScrollPane);
			return tabPane;
		}

		logger.info("No extra EULA to display");
		return scrollPane;
	}

	/**
	 * Scale the font size and set the color for the text pane 
	 * @param pane the text pane 
	 */
	private JScrollPane createEULATextPane(JTextPane pane, String text)
	{
		// The content type must be set before setText so the text is parsed as HTML.
		pane.setContentType("text/html");
		ScaleUtils.scaleFontAsDefault(pane);
		// The style sheet of this pane's own document is used, so these rules only reach this
		// pane.
		StyleSheet styleSheet = ((HTMLDocument) pane.getDocument()).getStyleSheet();

		int paddingLeft = ScaleUtils.scaleInt(7);
		styleSheet.addRule("li {padding-left: " + paddingLeft + "px;}");
		styleSheet.addRule("li {background-position: 0px 50%}");
		Font f = pane.getFont();
		// Read after scaleFontAsDefault so the HTML body uses the scaled font size and family.
		styleSheet.addRule("body { font-size: " +
			f.getSize() + "; font-family: " + f.getName() + "; }");
		pane.setText(text);
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		pane.setEditable(false);
		pane.setOpaque(true);
		// Link clicks go to hyperlinkUpdate().
		pane.addHyperlinkListener(this);
		pane.setBackground(Color.WHITE);

		JScrollPane scrollPane =
			new JScrollPane(pane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		return scrollPane;
	}

	/**
	 * Generates the accept and cancel buttons
	 * @return the panel that contains the accept and cancel buttons
	 */
	private TransparentPanel createButtonPanel()
	{
		String acceptButtonText = mResources.getI18NString(ACCEPT);
		String cancelButtonText = mResources.getI18NString(CANCEL);

		mAcceptButton = new SIPCommBasicTextButton(acceptButtonText);
		mCancelButton = new SIPCommBasicTextButton(cancelButtonText);

		// for a11y
		AccessibilityUtils.setName(mAcceptButton, acceptButtonText);
		AccessibilityUtils.setName(mCancelButton, cancelButtonText);

		mAcceptButton.setMnemonic(mResources.getI18nMnemonic(ACCEPT));
		mCancelButton.setMnemonic(mResources.getI18nMnemonic(CANCEL));

		AcceptButtonListener actionListener = new AcceptButtonListener();
		mAcceptButton.addActionListener(actionListener);

		// Defines the cancel button's action.
		ActionListener cancelButtonListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				logger.user("EULA rejected - closing app");
				// mShutdownClient is left true, so the waiting caller treats this as a rejection.
				close(false);
			}
		};
		mCancelButton.addActionListener(cancelButtonListener);

		TransparentPanel buttonPanel = new TransparentPanel(
				new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(
				THICK_BORDER, THICK_BORDER, THICK_BORDER, THICK_BORDER));

		buttonPanel.add(mAcceptButton);
		buttonPanel.add(mCancelButton);

		// reverse the accept and cancel button so that they are in the correct
		// order on Mac
		if (OSUtils.IS_MAC)
		{
			// FlowLayout.RIGHT aligns to the right regardless of orientation. Right-to-left order
			// puts Accept at the far right on Mac, while Cancel is rightmost elsewhere.
			buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}
		return buttonPanel;
	}

	/**
	 * Defines the accept button's action.
	 */
	private class AcceptButtonListener
		implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			// update the EULA frame now that the user has accepted the EULA
			logger.user("EULA accepted");
			// Must be set before close(). The synchronized notify in close() makes the new value
			// visible to the thread waiting in setVisible().
			mShutdownClient = false;
			// The accepted versions are stored before the window closes and the waiting caller
			// resumes.
			EULAActivator.acceptEULA();
			EULAFrame.this.close(false);
		}
	}

	/**
	 * Closes the EULA window. Called when the EULA has been accepted or if the
	 * EULA is to be rejected.
	 * @param escape true if escape key pressed otherwise false
	 */
	protected void close(boolean escape)
	{
		// Wakes the thread blocked in setVisible(true), which is the constructor's caller.
		synchronized (fWindowLock) {
			fWindowLock.notify();
		}
        dispose();
	}

	/**
	 * Displays this frame.
	 * Waits to notify the bundle context so that it is possible for the bundle
	 * context to tell whether or not the user accepted the EULA.
	 * @param isVisible true to show the frame
	 */
	public void setVisible(boolean isVisible)
	{
		super.setVisible(isVisible);

		if (isVisible) {
			synchronized (fWindowLock) {
				try {
					// The caller stays here until close() notifies. The constructor, and with it
					// EULAActivator.start(), only return after that.
					fWindowLock.wait();
				} catch (InterruptedException ex) {
					logger.error("Interrupted while waiting for " +
							"user to accept EULA. Begin shutdown.", ex);
					// An interrupt closes the window with mShutdownClient still true, so the EULA
					// counts as rejected.
					close(false);
				}
			}
		}
	}

	/**
	 * Returns if the user did not accept the EULA (true) or accepted the EULA
	 * (false).
	 * @return true if the user did not accept the EULA, otherwise false
	 */
	public boolean isShutdownClient()
	{
		return mShutdownClient;
	}

	/**
	 * Required by ServiceListener. No service events are handled.
	 */
	@Override
    public void serviceChanged(ServiceEvent event) {

	}

    /**
     * Events received from the HTML styled EULA.
     * @param e the event received
     */
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        // Only clicks are handled; hover enter and exit events are ignored.
        if(e.getEventType() ==
            HyperlinkEvent.EventType.ACTIVATED)
        {
            // The raw href text, which is available even when it does not form a valid URL.
            String href = e.getDescription();

			ServiceReference<?> serviceReference  =
				EULAActivator.getBundleContext().getServiceReference(
					BrowserLauncherService.class.getName());
			// With no browser launcher service registered, a click does nothing.
			if (serviceReference != null)
			{
				BrowserLauncherService browserLauncherService =
					(BrowserLauncherService)
						EULAActivator.getService(serviceReference);
				browserLauncherService.openURL(href);
			}
        }
    }
}
