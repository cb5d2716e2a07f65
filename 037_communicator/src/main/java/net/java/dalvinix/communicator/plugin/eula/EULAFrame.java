package net.java.dalvinix.communicator.plugin.eula;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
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
 * An instance of this class is responsible of drawing a window that displays
 * the EULA and let the user accept or reject it.
 *
 */
public class EULAFrame extends SIPCommFrame implements ServiceListener, HyperlinkListener {

	/**
	 * The {@link Serializable} UID of this class
	 */
	private static final long serialVersionUID = 0;

	/**
	 * Thick border width
	 **/
	private static final int THICK_BORDER = 10;

	/**
	 * The width of EULAFrame.
	 */
	private static final int WINDOW_WIDTH = ScaleUtils.scaleInt(575);

	/**
	 * The height of EULAFrame
	 */
	private static final int WINDOW_HEIGHT = ScaleUtils.scaleInt(475);

	/**
	 * Resource identifier for the EULA title
	 */
	private static final String EULA_TITLE = "plugin.eula.EULA_TITLE";

	/**
	 * Resource identifier for when user must tick that he has understood one EULA
	 */
	private static final String EULA_I_UNDERSTAND_SINGLE = "plugin.eula.EULA_I_UNDERSTAND_SINGLE";

	/**
	 * Resource identifier for when user must tick that he has understood both EULAs
	 */
	private static final String EULA_I_UNDERSTAND_BOTH = "plugin.eula.EULA_I_UNDERSTAND_BOTH";

	/**
	 * Resource identifier for the standard EULA tab
	 */
	private static final String DEFAULT_EULA_TITLE = "plugin.eula.DEFAULT_EULA_TITLE";

	/**
	 * Resource identifier for the extra EULA tab
	 */
	private static final String EXTRA_EULA_TITLE = "plugin.eula.EXTRA_EULA_TITLE";

	/**
	 * Resource identifier for the default prompt shown to the user
	 */
	private static final String EULA_PROMPT_DEFAULT = "plugin.eula.EULA_PROMPT_DEFAULT";

	/**
	 * Resource identifier for a branded prompt  (displayed instead of default)
	 */
	private static final String EULA_PROMPT_BRANDED = "plugin.eula.EULA_PROMPT";

	/**
	 * Resource identifier for the extra prompt
	 */
	private static final String EXTRA_EULA_PROMPT = "plugin.eula.EXTRA_EULA_PROMPT";

	/**
	 * ACCEPT button caption
	 */
	private static final String ACCEPT = "service.gui.ACCEPT";

	/**
	 * CANCEL button caption
	 */
	private static final String CANCEL = "service.gui.CANCEL";

	/**
	 * The {@link Logger} of this class
	 */
	private final Logger logger = Logger.getLogger(EULAFrame.class);

	/**
	 * Flag indicating if the client shall be stopped, since eula was not
	 * accepted.
	 */
	private boolean mShutdownClient = true;

	/**
	 * An object for locking on this window.
	 */
	private final Object fWindowLock = new Object();

	/**
	 * The main content pane of this <tt>Frame</tt>.
	 */
	private final Container mContentPane;

	/**
	 * The {@link ResourceManagementService} used by this class
	 */
	private ResourceManagementService mResources;

	/**
	 * Button for accepting EULA
	 */
	private JButton mAcceptButton = null;

	/**
	 * Instantiates a new EULAFrame object.
	 */
	public EULAFrame() {
		
		super(false);

		logger.info("Showing user the EULA");

		this.mContentPane = this.getContentPane();
		this.mResources = UtilActivator.getResources();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		String title = mResources.getI18NString(EULA_TITLE);

		if (title == null) {
			
			logger.error("No title provided");
			// Without a title the window is never shown. mShutdownClient stays true, so the caller
			// treats this as a rejection and the client shuts down.
			return;
		}

		setTitle(title);

		JComponent prompt = createPrompt();

		// button for accepting EULA
		TransparentPanel buttonPanel = createButtonPanel();

		mContentPane.removeAll();
		mContentPane.setLayout(new BoxLayout(mContentPane, BoxLayout.Y_AXIS));
		
		mContentPane.add(prompt);
		
		// Make button disabled
		mAcceptButton.setEnabled(false);

		final SIPCommCheckBox iUnderstandCheckBox;
		{
			String iUnderstandText;
			
			// A null or empty extra prompt selects the single-EULA wording here.
			if (StringUtils.isNullOrEmpty(mResources.getI18NString(EXTRA_EULA_PROMPT))) {

				iUnderstandText = mResources.getI18NString(EULA_I_UNDERSTAND_SINGLE);
			}
			else {

				iUnderstandText = mResources.getI18NString(EULA_I_UNDERSTAND_BOTH);
			}
			
			iUnderstandCheckBox = new SIPCommCheckBox(iUnderstandText);
		}
		
		iUnderstandCheckBox.setBorder(null);
		iUnderstandCheckBox.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent evt) {
				
				logger.debug("Changing I understand to " + iUnderstandCheckBox.isSelected());

				// Accept is enabled only while the box is ticked. Unticking disables it again.
				mAcceptButton.setEnabled(iUnderstandCheckBox.isSelected());

				if (iUnderstandCheckBox.isSelected()) {

					mAcceptButton.requestFocusInWindow();
				}
			}
		});

		JPanel ckBoxPane = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
		
		ckBoxPane.add(iUnderstandCheckBox);

		mContentPane.add(ckBoxPane);
		mContentPane.add(buttonPanel);

		iUnderstandCheckBox.requestFocusInWindow();

		setPreferredSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
		pack();
		setResizable(false);
		// setVisible(true) blocks until close() is called, so this must stay the last step. The
		// constructor returns only after the window has been closed.
		setVisible(true);
	}

	/**
	 * Create and return the prompt displayed to the user
	 * 
	 * @return the prompt as a {@link JComponent}
	 */
	private JComponent createPrompt() {

		JTextPane promptPane = new JTextPane();
		String eula = mResources.getI18NString(EULA_PROMPT_BRANDED);
		// A branded prompt that is null or empty falls back to the default prompt.
		if (StringUtils.isNullOrEmpty(eula)) {

			logger.info("No branded EULA, use default");
			eula = mResources.getI18NString(EULA_PROMPT_DEFAULT);
		}
		else {

			logger.info("Using branded EULA");
		}

		JScrollPane scrollPane = createEULATextPane(promptPane, eula);

		String extraEULA;
		// Tabs appear only when the extra prompt is non-empty. The standard EULA is always the
		// first tab.
		if (!StringUtils.isNullOrEmpty(extraEULA = mResources.getI18NString(EXTRA_EULA_PROMPT))) {

			logger.info("Found an extra EULA from the service provider");
			
			JTextPane extraTab = new JTextPane();
			JScrollPane extraScrollPane = createEULATextPane(extraTab, extraEULA);

			SIPCommTabbedPane tabPane = new SIPCommTabbedPane();
			String defaultTabText = mResources.getI18NString(DEFAULT_EULA_TITLE);
			String extraTabText = mResources.getI18NString(EXTRA_EULA_TITLE);

			tabPane.addTab(defaultTabText, scrollPane);
			tabPane.addTab(extraTabText, extraScrollPane);

			return tabPane;
		}
		else {

			logger.info("No extra EULA to display");
		}

		return scrollPane;
	}

	/**
	 * Fills the given pane with the HTML text and wraps it in a vertically
	 * scrolling pane.
	 */
	private JScrollPane createEULATextPane(JTextPane pane, String text) {

		pane.setContentType("text/html");

		// The rules go to this pane's own document, before its text is set, so they reach no
		// other HTML pane.
		StyleSheet styleSheet = ((HTMLDocument) pane.getDocument()).getStyleSheet();

		styleSheet.addRule("li {padding-left: 7px;}");
		styleSheet.addRule("li {background-position: 0px 50%}");
		pane.setText(text);

		pane.setBorder(BorderFactory.createEmptyBorder(THICK_BORDER, THICK_BORDER, THICK_BORDER, THICK_BORDER));
		pane.setEditable(false);
		pane.setOpaque(true);
		pane.addHyperlinkListener(this);
		pane.setBackground(Color.WHITE);

		// No horizontal scrollbar, so the HTML wraps to the pane width.
		JScrollPane scrollPane = new JScrollPane(pane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		return scrollPane;
	}
	
	/**
	 * Creates the panel holding the accept and cancel buttons.
	 */
	private TransparentPanel createButtonPanel() {
		String acceptButtonText = mResources.getI18NString(ACCEPT);
		String cancelButtonText = mResources.getI18NString(CANCEL);

		mAcceptButton = new SIPCommBasicTextButton(acceptButtonText);
		JButton cancelButton = new SIPCommBasicTextButton(cancelButtonText);

		AccessibilityUtils.setName(mAcceptButton, acceptButtonText);
		AccessibilityUtils.setName(cancelButton, cancelButtonText);

		mAcceptButton.setMnemonic(mResources.getI18nMnemonic(ACCEPT));
		cancelButton.setMnemonic(mResources.getI18nMnemonic(CANCEL));

		ActionListener acceptButtonListener = new AcceptButtonListener();
		mAcceptButton.addActionListener(acceptButtonListener);

		ActionListener cancelButtonListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				logger.info("User rejected EULA - closing app");

				// Cancel leaves mShutdownClient true, so the client shuts down.
				close(false);
			}
		};
		cancelButton.addActionListener(cancelButtonListener);

		TransparentPanel buttonPanel = new TransparentPanel(
				new FlowLayout(FlowLayout.RIGHT));

		buttonPanel.setBorder(BorderFactory.createEmptyBorder(THICK_BORDER, THICK_BORDER, THICK_BORDER, THICK_BORDER));
		buttonPanel.add(mAcceptButton);
		buttonPanel.add(cancelButton);
			
		// With RIGHT_TO_LEFT in a right-aligned FlowLayout, Accept becomes the rightmost button on
		// macOS. Elsewhere Cancel is rightmost.
		if (OSUtils.IS_MAC) {
			
			buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}
		
		return buttonPanel;
	}
	
	/**
	 * Listens for actions performed on this button.
	 */
	private class AcceptButtonListener
		implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			logger.info("User accepted EULA");
			
			// This must be set before close(), because close() wakes the waiting thread, which
			// then reads isShutdownClient.
			mShutdownClient = false;
			
			EULAActivator.acceptEULA();
			
			close(false);
		}
	}

	/**
	 * Closes the window and notifies threads waiting for the window to close.
	 *
	 * @param isEscaped indicates if the window has been escaped by the user
	 */
	protected void close(boolean isEscaped) {
		
		// This wakes the thread blocked in setVisible. It is called for both accept and cancel.
		synchronized (fWindowLock) {
			
			fWindowLock.notify();
		}

		dispose();
	}

	/**
	 * Sets the visibility of this <tt>Frame</tt> and, when shown, waits until
	 * the window is closed.
	 */
	@Override
	public void setVisible(boolean isVisible) {
		
		super.setVisible(isVisible);

		if (isVisible) {

			// Make the thread wait for this window to close.
			synchronized (fWindowLock) {
				
				try {
				
					// There is no loop, so any return from wait() ends the blocking of the
					// constructor.
					fWindowLock.wait();
				}
				catch (InterruptedException ex) {
					
					logger.error("Interrupted while waiting for user to accept EULA. Begin shutdown.", ex);
					// An interrupt closes the window with mShutdownClient still true, so the
					// client shuts down.
					close(false);
				}
			}
		}
	}

	/**
	 * Checks if the client must shut down because the EULA was not accepted.
	 *
	 * @return true, if the EULA was not accepted and the client must shut down
	 */
	public boolean isShutdownClient() {

		return mShutdownClient;
	}

	@Override
	public void serviceChanged(ServiceEvent arg0) {
		
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {

		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

			// getDescription returns the raw href even when it does not form a valid URL.
			String href = e.getDescription();

			ServiceReference<?> serviceReference = EULAActivator.getBundleContext()
					.getServiceReference(BrowserLauncherService.class.getName());

			// Without a registered BrowserLauncherService, clicking a link does nothing.
			if (serviceReference != null) {

				BrowserLauncherService browserLauncherService = (BrowserLauncherService) EULAActivator
						.getService(serviceReference);
				browserLauncherService.openURL(href);
			}
		}

	}
}
