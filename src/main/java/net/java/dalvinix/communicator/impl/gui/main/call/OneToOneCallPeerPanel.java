/*
 * Shows the details of the other party in a single call: their number, name and kana reading,
 * address and remarks, two representative rows, the last call, the time the panel was filled, and
 * an extra line about the receiving account or the number that was called. It also offers history,
 * search and register buttons. The constructor stores the dialog and peer, then init styles every
 * component from GUI style resources and configuration. init then lets the subclass arrange the
 * sub-panels through setMainPanelLayout and fills them through showCallPeerInfo, which
 * onInfoChanged reruns for later updates. Button clicks reach actionPerformed, which dispatches on
 * the button's name. The nested field, pane, scroll-pane and panel classes tile optional edge and
 * centre background images behind their content.
 */
package net.java.dalvinix.communicator.impl.gui.main.call;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.LineBorder;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerInfo;
import net.java.dalvinix.communicator.util.CompileUtils;
import net.java.dalvinix.communicator.util.ExtSystem;
import net.java.dalvinix.communicator.util.ExtSystems;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.SearchEngine;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.swing.SIPCommFrame;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * A panel showing information about the call peer: the telephone number,
 * the contact details, the representatives and the last call.
 */
public abstract class OneToOneCallPeerPanel
    extends TransparentPanel
    implements  ActionListener
               ,CallPeerInfo.InfoChangeListener
{
	/**
	 * Shared logger for clipboard, text-position and URL-encoding failures in this class.
	 */
	private static final Logger logger
		 = Logger.getLogger(OneToOneCallPeerPanel.class);

	/**
	 * Upper bound on the characters of the user name written into the contact pane; for example, a
	 * 30-character name keeps only its first 25.
	 */
	private static final int MAX_LENGTH_USERNAME = 25;
	/**
	 * Same cap for the kana reading, which is printed on its own line above the name in a smaller
	 * font.
	 */
	private static final int MAX_LENGTH_USERKANA = 25;

	private final JLabel nameLabel = new JLabel("", JLabel.CENTER);

	/**
	 * Fallback foreground for every title label whose style color key is missing.
	 */
	private static final Color tagColor = new Color(0x505050);
	/**
	 * Fallback foreground for value text. Remarks also use it when neither a remarks color nor a
	 * contact title color is configured.
	 */
	private static final Color valColor = new Color(0xffffff);
	/**
	 * Background used by ValueField, ValuePane and ValueFieldScrollPane when they get neither a
	 * loadable background image nor a style color.
	 */
	private static final Color valBGColor = new Color(0x000000);


	/**
	 * 1. tel number.
	 */
	protected final JLabel label_telNumber
		 = new JLabel(GuiActivator.getResources().getI18NString("impl.gui.main.call.TELNUM"));
	/**
	 * Title above the contact block; init replaces its text with an icon when a title image is
	 * configured.
	 */
	protected final JLabel label_contactName
		 = new JLabel(GuiActivator.getResources().getI18NString("impl.gui.main.call.CONTACT"));
	/**
	 * Title of the representative block. The two row titles below reuse the same localized string
	 * with "1" or "2" appended.
	 */
	protected final JLabel label_repName
		 = new JLabel(GuiActivator.getResources().getI18NString("impl.gui.main.call.REPNAME"));
	protected final JLabel label_repName1
		 = new JLabel(GuiActivator.getResources().getI18NString("impl.gui.main.call.REPNAME")+"1");
	protected final JLabel label_repName2
		 = new JLabel(GuiActivator.getResources().getI18NString("impl.gui.main.call.REPNAME")+"2");
	/**
	 * Built by init as a JLabel with an icon when the style image loads, otherwise as a JTextPane.
	 * Because init runs before setMainPanelLayout, subclass layouts always see the built
	 * component.
	 */
	protected JComponent label_lastCall = null;
	/**
	 * Read-only value field for the peer number. A click copies its text to the system clipboard
	 * and echoes the copied text in a dialog.
	 */
	protected ValueField telNumber
		 = new ValueField(GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_TELNUM_VAL_BG_COLOR"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_TELNUM_VAL_BG_IMG"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_TELNUM_VAL_BG_IMG_LEFT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_TELNUM_VAL_BG_IMG_RIGHT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_TELNUM_VAL_BG_IMG_TOP"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_TELNUM_VAL_BG_IMG_BOTTOM")
						);
	/**
	 * Styled document holding the kana line, the name line and the address line. It is emptied and
	 * rebuilt on every showCallPeerInfo call.
	 */
	private JTextPane contactName = new JTextPane();
	/**
	 * Background container with contactName in the centre and remarks at the south. The repeat
	 * flag makes its background tile horizontally.
	 */
	protected final ImagePanel contactContent
		 = new ImagePanel(new BorderLayout(0,0),
	            GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_CONTACT_VAL_BG_COLOR"),
	            GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_CONTACT_VAL_BG_IMG"),
	            GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_CONTACT_VAL_BG_IMG_LEFT"),
	            GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_CONTACT_VAL_BG_IMG_RIGHT"),
	            GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_CONTACT_VAL_BG_IMG_TOP"),
	            GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_CONTACT_VAL_BG_IMG_BOTTOM")
					, true);
	/**
	 * Shows the first free info entry of the peer. It is hidden when that entry is null or empty,
	 * or when the style switches remarks off.
	 */
	protected JTextPane remarks
		 = new JTextPane();
	/**
	 * First representative row. Under the POS firm type it shows the peer's info entry 1 instead.
	 */
	protected ValueField repName1
		 = new ValueField(GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_REP_VAL_BG_COLOR"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG_LEFT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG_RIGHT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG_TOP"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG_BOTTOM")
						);
	/**
	 * Second representative row. Under the POS firm type it shows info entry 2 with carriage
	 * returns and line feeds stripped.
	 */
	protected ValueField repName2
		 = new ValueField(GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_REP_VAL_BG_COLOR"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG_LEFT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG_RIGHT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG_TOP"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_VAL_BG_IMG_BOTTOM")
						);
	/**
	 * Formatted end time of the last call, followed on a second line by the last caller's name or
	 * number in parentheses. It shows the current time when there is no usable end time.
	 */
	protected ValuePane lastCall
		 = new ValuePane(GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_LAST_CALL_VAL_BG_COLOR"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_LAST_CALL_VAL_BG_IMG"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_LAST_CALL_VAL_BG_IMG_LEFT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_LAST_CALL_VAL_BG_IMG_RIGHT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_LAST_CALL_VAL_BG_IMG_TOP"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_LAST_CALL_VAL_BG_IMG_BOTTOM")
						);
	/**
	 * Time at which the panel was last filled, centred and placed on the east side of
	 * displayedTimePanel.
	 */
	protected ValuePane displayedTime
		 = new ValuePane(GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_DISP_TIME_VAL_BG_COLOR"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_DISP_TIME_VAL_BG_IMG"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_DISP_TIME_VAL_BG_IMG_LEFT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_DISP_TIME_VAL_BG_IMG_RIGHT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_DISP_TIME_VAL_BG_IMG_TOP"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_DISP_TIME_VAL_BG_IMG_BOTTOM")
						);

	/**
	 * Collects the receiving-extension text and the called-to text. Each is written only when its
	 * configuration flag is on.
	 */
	protected ValuePane freeSpace
		 = new ValuePane(GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_FREE_SPACE_VAL_BG_COLOR"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_FREE_SPACE_VAL_BG_IMG"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_FREE_SPACE_VAL_BG_IMG_LEFT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_FREE_SPACE_VAL_BG_IMG_RIGHT"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_FREE_SPACE_VAL_BG_IMG_TOP"),
							GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_FREE_SPACE_VAL_BG_IMG_BOTTOM")
						);

	/**
	 * Wrappers that hold displayedTime and freeSpace. displayedTimePanel is right-aligned and gets
	 * its own style margins.
	 */
	protected final JPanel displayedTimePanel = new TransparentPanel(new BorderLayout());
	protected final JPanel freeSpacePanel = new TransparentPanel(new BorderLayout());
	/**
	 * Each of these buttons is named and wired to this panel in init. Only history, search and
	 * register get images; F1 and F2 just show placeholder message dialogs.
	 */
	protected final ImageButtonPanel button_func1 = new ImageButtonPanel();
	protected final ImageButtonPanel button_func2 = new ImageButtonPanel();
	protected final ImageButtonPanel button_dealHistory = new ImageButtonPanel();
	protected final ImageButtonPanel button_search = new ImageButtonPanel();
	protected final ImageButtonPanel button_regist = new ImageButtonPanel();
	/**
	 * Names set on the JButtons. actionPerformed dispatches by comparing against these, so every
	 * value must stay distinct.
	 */
	private static final String BUTTON_FUNC1 = "F1";
	private static final String BUTTON_FUNC2 = "F2";
	private static final String BUTTON_HISTORY = "DEAL_HISTORY";
	private static final String BUTTON_SEARCH = "SEARCH";
	private static final String BUTTON_REGIST = "REGIST";

	/**
	 * Centre of this panel, inside optional spacer labels on all four sides. Its layout and
	 * children are left entirely to setMainPanelLayout.
	 */
	protected final JPanel mainPanel = new TransparentPanel();
	protected final JPanel telPanel = new TransparentPanel(new BorderLayout(0,2));
	protected final JPanel contactPanel = new TransparentPanel(new BorderLayout(0,2));
	/**
	 * Background panel for the representative rows. init only gives it a margin border; the
	 * subclass adds the rows.
	 */
	protected final ImagePanel repsPanel = new ImagePanel(new BorderLayout(),
			GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_REPS_PANEL_BGCOLOR"),
			GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REPS_PANEL_BG_IMG"));
	/**
	 * Not filled here; available for the subclass layout to hold the buttons.
	 */
	protected final JPanel buttonPanel = new TransparentPanel(new BorderLayout(5,5));

	/**
	 * Font multiplier derived from mFontSizeSelect: 1 gives 72/54 (about 1.33), 2 gives 72/48
	 * (1.5), and any other value gives 1. It scales the number, contact, remarks and free-space
	 * fonts only.
	 */
	private float mFontSizeCoefficient;
	/**
	 * Raw font-size selection read from configuration; it defaults to 0 when unset.
	 */
	private int mFontSizeSelect;

    /**
     * The name of the peer.
     */
    private final String peerName;

    /**
     * The parent <tt>CallDialog</tt>.
     */
    private final CallDialog callDialog;

	private static final String HEADER_SEPARATOR = ": ";

	/**
	 * Used only to read the arrival number and arrival name for the free-space line; may be null.
	 */
	private CallPeer callPeer;

    /**
     * Creates a <tt>OneToOneCallPeerPanel</tt> according to the current
     * <tt>CallDialog</tt> containing details on the call.
     * 
     * @param callDialog the call dialog a call panel is to be created
     * for or <tt>null</tt> if no such call dialog exists
     * @param callPeer The CallPeer.
     */
    public OneToOneCallPeerPanel(
            CallDialog callDialog, CallPeer callPeer)
    {
        this.callDialog = callDialog;

        this.callPeer = callPeer;
        
        // Captured once from the dialog's peer info. Later info changes do not update it, and
        // setPeerName ignores its argument.
        this.peerName
            = (callDialog == null) || (callDialog.getCallPeerInfo() == null)
                ? null
                : callDialog.getCallPeerInfo().getUserName();

        // Must come after the field assignments, because init reads callDialog and
        // showCallPeerInfo reads callPeer. Since init calls the abstract setMainPanelLayout,
        // subclass implementations run before the subclass's own field initializers.
        init();
    }

	/**
	 * Styling steps run first, then the outer margins and layout, then the first data fill.
	 * label_lastCall must exist before its styling step, and every component is styled before the
	 * subclass places it in setMainPanelLayout.
	 */
	private void init() {
		mFontSizeSelect = GuiActivator.getConfigurationService().getInt(
				"plugin.generalconfig.RECV_INFO_WINDOW_FONTSIZE_SELECT", 0);
		// scale factor for the selected font size.
		mFontSizeCoefficient = mFontSizeSelect == 1 ? 72F/54F : (mFontSizeSelect == 2 ? 72F/48F : 1F);
		// 1. tel number.
		java.net.URL imgURL = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_TELNUM_TTL_IMG");
		// Title image pattern used for each title label. When a URL is configured, a loaded image
		// becomes the icon. Unless the WITH_TEXT flag is true, the text is cleared even if the
		// image failed to load, which leaves an empty label.
		if (imgURL != null) {
			java.awt.Image img = SIPCommFrame.get_imgdata(imgURL);
			if (img != null) {
				label_telNumber.setIcon(new ImageIcon(img));
			}
			if (!GuiActivator.getResources().getGuiStyleBoolean("gui.style.MAIN_TELNUM_TTL_IMG_WITH_TEXT", false)) {
				label_telNumber.setText("");
			}
		}
		// 2. contact.
		imgURL = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_CONTACT_TTL_IMG");
		if (imgURL != null) {
			java.awt.Image img = SIPCommFrame.get_imgdata(imgURL);
			if (img != null) {
				label_contactName.setIcon(new ImageIcon(img));
			}
			if (!GuiActivator.getResources().getGuiStyleBoolean("gui.style.MAIN_CONTACT_TTL_IMG_WITH_TEXT", false)) {
				label_contactName.setText("");
			}
		}
		// 3. 来歴担当者の「部門＝内線」.
		imgURL = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP_TTL_IMG");
		if (imgURL != null) {
			java.awt.Image img = SIPCommFrame.get_imgdata(imgURL);
			if (img != null) {
				label_repName.setIcon(new ImageIcon(img));
			}
			if (!GuiActivator.getResources().getGuiStyleBoolean("gui.style.MAIN_REP_TTL_IMG_WITH_TEXT", false)) {
				label_repName.setText("");
			}
		}
		imgURL = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP1_TTL_IMG");
		if (imgURL != null) {
			java.awt.Image img = SIPCommFrame.get_imgdata(imgURL);
			if (img != null) {
				label_repName1.setIcon(new ImageIcon(img));
			}
			if (!GuiActivator.getResources().getGuiStyleBoolean("gui.style.MAIN_REP1_TTL_IMG_WITH_TEXT", false)) {
				label_repName1.setText("");
			}
		}
		imgURL = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REP2_TTL_IMG");
		if (imgURL != null) {
			java.awt.Image img = SIPCommFrame.get_imgdata(imgURL);
			if (img != null) {
				label_repName2.setIcon(new ImageIcon(img));
			}
			if (!GuiActivator.getResources().getGuiStyleBoolean("gui.style.MAIN_REP2_TTL_IMG_WITH_TEXT", false)) {
				label_repName2.setText("");
			}
		}
		// 4. 応対履歴の最終時刻.
		imgURL = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_LAST_CALL_TTL_IMG");
		// A JTextPane is kept as the fallback so the title can later be styled through paragraph
		// attributes. The JLabel variant gets its text, empty or localized, only at creation.
		if (imgURL != null) {
			java.awt.Image img = SIPCommFrame.get_imgdata(imgURL);
			if (img != null) {
				boolean withText = GuiActivator.getResources().getGuiStyleBoolean("gui.style.MAIN_LAST_CALL_TTL_IMG_WITH_TEXT", false);
				String txt = withText ? GuiActivator.getResources().getI18NString("impl.gui.main.call.LASTCALL") : "";
				label_lastCall = new JLabel(txt, new ImageIcon(img), JLabel.LEFT);
			} else {
				label_lastCall = new JTextPane();
			}
		} else {
			label_lastCall = new JTextPane();
		}
		// Buttons.
		imgURL = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_HISTORY_BUTTON");
		logger.error("=========== imgURL="+imgURL);
		// Uses the built-in image resource when the style defines no history button image; the
		// search and register buttons follow the same pattern.
		if (imgURL == null) {
			imgURL = GuiActivator.getResources().getImageURL("impl.gui.main.call.DEAL_HISTORY");
		}
		// When loading fails, the button keeps no image and no rollover icon, but it still gets
		// its name and listener further down.
		java.awt.Image img = SIPCommFrame.get_imgdata(imgURL);
		if (img != null) {
			button_dealHistory.setImage((BufferedImage)img);
			java.net.URL imgURL_f = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_HISTORY_BUTTON_FOCUS");
			if (imgURL_f != null) {
				img = SIPCommFrame.get_imgdata(imgURL_f);
				if (img != null) {
        			// The focus image is installed as the rollover icon only when the button has
        			// none yet.
        			if (button_dealHistory.getButton().getRolloverIcon() == null) {
    					button_dealHistory.getButton().setRolloverIcon(new ImageIcon(img));
        			}
				}
			}
		}
		imgURL = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_SEARCH_BUTTON");
		if (imgURL == null) {
			imgURL = GuiActivator.getResources().getImageURL("impl.gui.main.call.SEARCH");
		}
		img = SIPCommFrame.get_imgdata(imgURL);
		if (img != null) {
			button_search.setImage((BufferedImage)img);
			java.net.URL imgURL_f = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_SEARCH_BUTTON_FOCUS");
			if (imgURL_f != null) {
				img = SIPCommFrame.get_imgdata(imgURL_f);
				if (img != null) {
        			if (button_search.getButton().getRolloverIcon() == null) {
    					button_search.getButton().setRolloverIcon(new ImageIcon(img));
        			}
				}
			}
		}
		imgURL = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REGISTER_BUTTON");
		if (imgURL == null) {
			imgURL = GuiActivator.getResources().getImageURL("impl.gui.main.call.EDIT_CONTACT");
		}
		img = SIPCommFrame.get_imgdata(imgURL);
		if (img != null) {
			button_regist.setImage((BufferedImage)img);
			java.net.URL imgURL_f = GuiActivator.getResources().getGuiStyleImageURL("gui.style.MAIN_REGISTER_BUTTON_FOCUS");
			if (imgURL_f != null) {
				img = SIPCommFrame.get_imgdata(imgURL_f);
				if (img != null) {
        			if (button_regist.getButton().getRolloverIcon() == null) {
    					button_regist.getButton().setRolloverIcon(new ImageIcon(img));
        			}
				}
			}
		}
		imgURL =null;
		java.net.URL imgURL_f = null;
		img = null;
		// This panel is the single listener for all five buttons, so the name set here is the only
		// way actionPerformed can tell them apart.
		button_func1.getButton().setName(BUTTON_FUNC1);
		button_func1.getButton().addActionListener(this);
		button_func2.getButton().setName(BUTTON_FUNC2);
		button_func2.getButton().addActionListener(this);
		button_dealHistory.getButton().setName(BUTTON_HISTORY);
    	button_dealHistory.getButton().addActionListener(this);
		button_search.getButton().setName(BUTTON_SEARCH);
    	button_search.getButton().addActionListener(this);
		button_regist.getButton().setName(BUTTON_REGIST);
    	button_regist.getButton().addActionListener(this);
		
		Color c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_TELNUM_TTL_COLOR");
		if (c == null) {
			c = tagColor;
		}
		label_telNumber.setForeground(c);
		// Title font sizes are used as configured. The value sizes for the number, contact,
		// remarks and free space are scaled by mFontSizeCoefficient.
		int fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_TELNUM_TTL_FONT_SIZE");
		label_telNumber.setFont(new Font("Sans-Serif", Font.BOLD, fontSize));
		c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_TELNUM_VAL_FONT_COLOR");
		if (c == null) {
			c = valColor;
		}
		telNumber.setForeground(c);
		fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_TELNUM_VAL_FONT_SIZE");
		// The compound assignment truncates back to int. For example, 24 becomes 32 with selection
		// 1 and 36 with selection 2.
		fontSize *= mFontSizeCoefficient;
		telNumber.setFont(new Font("Serif", Font.BOLD, fontSize));
		telNumber.setMargin(new Insets(2, 10, 2, 10));
		telNumber.setEditable(false);
		// selectAll and copy place the field text on the system clipboard, which is then read back
		// as a string for the confirmation message. A failed read is only logged, so no dialog
		// appears.
		telNumber.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				telNumber.selectAll();
				telNumber.copy();
				Toolkit kit = Toolkit.getDefaultToolkit();
				Clipboard clip = kit.getSystemClipboard();
				try {
					JOptionPane.showConfirmDialog(
							OneToOneCallPeerPanel.this,
							GuiActivator.getResources().getI18NString("impl.gui.main.call.COPY_TO_CLIPBOARD",
									new String[]{(String)clip.getData(DataFlavor.stringFlavor)}),
							null,
							JOptionPane.DEFAULT_OPTION);
				} catch (Exception ex) {
					logger.error("failed to refer Clipboard: "+ex);
				}
				// Clears the highlight left by selectAll once the dialog closes.
				telNumber.select(0, 0);
			}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
		});
		// Title at the top and number below, separated by the 2-pixel vertical gap of the panel's
		// BorderLayout.
		telPanel.add(label_telNumber, BorderLayout.NORTH);
		telPanel.add(telNumber, BorderLayout.CENTER);

		// 2. 相手情報.
		c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_CONTACT_TTL_COLOR");
		if (c == null) {
			c = tagColor;
		}
		label_contactName.setForeground(c);
		fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_CONTACT_TTL_FONT_SIZE");
		label_contactName.setFont(new Font("Sans-Serif", Font.BOLD, fontSize));
		// The margins are read as top, bottom, left, right, but createEmptyBorder takes top, left,
		// bottom, right, hence the reordering on the next border call.
		int t = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_CONTACT_PANEL_MARGIN_TOP");
		int b = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_CONTACT_PANEL_MARGIN_BOTTOM");
		int l = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_CONTACT_PANEL_MARGIN_LEFT");
		int r = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_CONTACT_PANEL_MARGIN_RIGHT");
		contactContent.setBorder(BorderFactory.createEmptyBorder(t, l, b, r));
		contactName.setOpaque(false);
		contactName.setEditable(false);
		contactContent.add(contactName, BorderLayout.CENTER);
		// 相手の詳細情報（備考）.
		c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_CONTACT_TTL_COLOR");
		Color c1 = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_REMARKS_FONT_COLOR");
		if (c1 == null) {
			if (c != null) {
				c1 = c.brighter();
			} else {
	    		c1 = valColor;
			}
		}
		// fontSize still holds the unscaled contact title size from above. It is scaled, then
		// remarks use two thirds of it; for example, 18 with selection 2 becomes 27, and then 18.
		fontSize *= mFontSizeCoefficient;
		remarks.setFont(new Font("Sans-Serif", Font.BOLD, fontSize*2/3));
		remarks.setForeground(c1);
		remarks.setBorder(BorderFactory.createEmptyBorder(0,15,2,10));
		remarks.setOpaque(false);
		remarks.setEditable(false);
		contactContent.add(remarks, BorderLayout.SOUTH);
		contactPanel.add(label_contactName, BorderLayout.NORTH);
		contactPanel.add(contactContent, BorderLayout.CENTER);

		// 3. 来歴担当者の「部門＝内線」.
		c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_REP_TTL_COLOR");
		if (c == null) {
			c = tagColor;
		}
		fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_REP_TTL_FONT_SIZE");
		label_repName.setForeground(c);
		label_repName.setFont(new Font("Sans-Serif", Font.BOLD, fontSize));
		label_repName1.setForeground(c);
		label_repName1.setFont(new Font("Sans-Serif", Font.BOLD, fontSize));
		label_repName2.setForeground(c);
		label_repName2.setFont(new Font("Sans-Serif", Font.BOLD, fontSize));
		c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_REP_VAL_FONT_COLOR");
		if (c == null) {
    		c = valColor;
		}
		repName1.setForeground(c);
		repName2.setForeground(c);
		// Representative values use the plain Dialog font at the configured size, without the
		// selection multiplier.
		fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_REP_VAL_FONT_SIZE");
		repName1.setFont(new Font("Dialog", Font.PLAIN, fontSize));
		repName1.setEditable(false);
		repName2.setFont(new Font("Dialog", Font.PLAIN, fontSize));
		repName2.setEditable(false);

		// 4. 応対履歴の最終時刻.
		c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_LAST_CALL_TTL_COLOR");
		if (c == null) {
			c = tagColor;
		}
		fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_LAST_CALL_TTL_FONT_SIZE");
		// The text-pane variant gets color, font, tight spacing and the localized title through
		// paragraph attributes. The JLabel variant only gets a font here.
		if (label_lastCall instanceof JTextPane) {
			SimpleAttributeSet attr = new SimpleAttributeSet();
			StyleConstants.setForeground(attr, c);
			StyleConstants.setFontFamily(attr, "Sans-Serif");
			StyleConstants.setFontSize(attr, fontSize);
			StyleConstants.setBold(attr, true);
			StyleConstants.setLeftIndent(attr, -2f);
			StyleConstants.setSpaceAbove(attr, -2f);
			StyleConstants.setLineSpacing(attr, 0f);
			JTextPane tp = (JTextPane)label_lastCall;
			tp.setParagraphAttributes(attr, true);
			tp.setText(GuiActivator.getResources().getI18NString("impl.gui.main.call.LASTCALL"));
			tp.setEditable(false);
			tp.setOpaque(false);
		} else {
			label_lastCall.setFont(new Font("Sans-Serif", Font.BOLD, fontSize));
		}
		c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_LAST_CALL_VAL_FONT_COLOR");
		if (c == null) {
    		c = valColor;
		}
		fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_LAST_CALL_VAL_FONT_SIZE");
		// Slightly negative line spacing tightens the two-line last-call text (time, then name or
		// number).
		SimpleAttributeSet attr2 = new SimpleAttributeSet();
		StyleConstants.setFontFamily(attr2, "Dialog");
		StyleConstants.setFontSize(attr2, fontSize);
    	StyleConstants.setLineSpacing(attr2, -0.3f);
		StyleConstants.setLeftIndent(attr2, 2f);
		StyleConstants.setForeground(attr2, c);
		lastCall.setParagraphAttributes(attr2, true);
		lastCall.setEditable(false);
		c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_DISP_TIME_VAL_FONT_COLOR");
		if (c == null) {
    		c = valColor;
		}
		fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_DISP_TIME_VAL_FONT_SIZE");
    	// This attribute set is reused for freeSpace below. Left indent 2, space above 1 and line
    	// spacing 0 carry over, because only color, family, size, bold and alignment are
    	// overwritten there.
    	SimpleAttributeSet attr = new SimpleAttributeSet();
    	StyleConstants.setForeground(attr, c);
    	StyleConstants.setFontFamily(attr, "Sans-Serif");
    	StyleConstants.setFontSize(attr, fontSize);
    	StyleConstants.setBold(attr, true);
    	StyleConstants.setLeftIndent(attr, 2f);
    	StyleConstants.setSpaceAbove(attr, 1f);
    	StyleConstants.setLineSpacing(attr, 0f);
		StyleConstants.setAlignment(attr, StyleConstants.ALIGN_CENTER);
    	displayedTime.setParagraphAttributes(attr, true);
    	displayedTime.setEditable(false);
		// A width override is applied only when positive; the height is kept from the pane's
		// current preferred height.
		int dispw = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_DISP_TIME_VAL_WIDTH");
		if (dispw > 0) {
			displayedTime.setPreferredSize(new Dimension(dispw, displayedTime.getPreferredSize().height));
		}
		displayedTimePanel.add(displayedTime, BorderLayout.EAST);
		displayedTimePanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

		// Forces freeSpace transparent, even where its constructor made it opaque with a
		// background color.
		freeSpace.setOpaque(false);
		freeSpace.setEditable(false);
		t = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_FREE_SPACE_PANEL_MARGIN_TOP");
		b = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_FREE_SPACE_PANEL_MARGIN_BOTTOM");
		l = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_FREE_SPACE_PANEL_MARGIN_LEFT");
		r = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_FREE_SPACE_PANEL_MARGIN_RIGHT");
		// Insets take top, left, bottom, right, so the style margins are reordered to match.
		freeSpace.setMargin(new Insets(t, l, b, r));
		c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_FREE_SPACE_VAL_FONT_COLOR");
		if (c == null) {
    		c = valColor;
		}
		fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_FREE_SPACE_VAL_FONT_SIZE");
		StyleConstants.setForeground(attr, c);
		StyleConstants.setFontFamily(attr, "DialogInput");
		StyleConstants.setFontSize(attr, fontSize);
		StyleConstants.setBold(attr, true);
		StyleConstants.setAlignment(attr, StyleConstants.ALIGN_LEFT);
    	freeSpace.setParagraphAttributes(attr, true);

		this.freeSpacePanel.add(freeSpace, BorderLayout.CENTER);

		// Outer BorderLayout: each positive margin becomes an empty label of that width or height
		// on its side, and mainPanel takes the centre.
		setLayout(new BorderLayout());
		l = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_MARGIN_LEFT");
		r = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_MARGIN_RIGHT");
		t = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_MARGIN_TOP");
		b = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_MARGIN_BOTTOM");
		// A zero or negative margin adds no spacer at all on that side.
		if (l > 0) {
			JLabel label = new JLabel();
			label.setPreferredSize(new Dimension(l, 0));
			add(label, BorderLayout.WEST);
		}
		if (r > 0) {
			JLabel label = new JLabel();
			label.setPreferredSize(new Dimension(r, 0));
			add(label, BorderLayout.EAST);
		}
		if (t > 0) {
			JLabel label = new JLabel();
			label.setPreferredSize(new Dimension(0, t));
			add(label, BorderLayout.NORTH);
		}
		if (b > 0) {
			JLabel label = new JLabel();
			label.setPreferredSize(new Dimension(0, b));
			add(label, BorderLayout.SOUTH);
		}
		add(mainPanel, BorderLayout.CENTER);

		// The outer empty border adds nothing, so the effective border is just the configured
		// margins.
		this.repsPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(),
				BorderFactory.createEmptyBorder(
						GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_REPS_PANEL_MARGIN_TOP"),
						GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_REPS_PANEL_MARGIN_LEFT"),
						GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_REPS_PANEL_MARGIN_BOTTOM"),
						GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_REPS_PANEL_MARGIN_RIGHT")
						)));
		this.displayedTimePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(),
				BorderFactory.createEmptyBorder(
						GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_DISP_TIME_PANEL_MARGIN_TOP"),
						GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_DISP_TIME_PANEL_MARGIN_LEFT"),
						GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_DISP_TIME_PANEL_MARGIN_BOTTOM"),
						GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_DISP_TIME_PANEL_MARGIN_RIGHT")
						)));
		
		// Subclass hook. It runs during construction, after all components have been styled but
		// before any data is shown.
		setMainPanelLayout();

		// Without a dialog or without peer info, the value fields stay empty until onInfoChanged
		// supplies info.
		if (callDialog != null) {
			final CallPeerInfo callPeerInfo = callDialog.getCallPeerInfo();
			if (callPeerInfo != null) {
				// Fill the fields with the peer's details.
				showCallPeerInfo(callPeerInfo);
			}
		}
	}

	/**
	 * Rewrites every value component from the given info and can run repeatedly. The contact pane,
	 * the last-call pane, the displayed time and freeSpace are always rewritten. The number and
	 * the POS representative rows change only when the new value is non-null, so older text can
	 * remain.
	 */
	private void showCallPeerInfo(final CallPeerInfo callPeerInfo) {
			final CallPeerInfo peerInfo = callPeerInfo;
			if (peerInfo != null) {
				final String peerNum = peerInfo.getPeerNumber();
				if (peerNum != null) {
					// 相手先番号が通知されないときは"anonymous"となる. (from SIP)
					final String peerNum_disp;
					// The comparison ignores case, so "Anonymous" or "ANONYMOUS" also get the
					// localized replacement.
					if ("anonymous".equalsIgnoreCase(peerNum)) {
						peerNum_disp = GuiActivator.getResources().getI18NString("impl.gui.main.call.ANONYMOUS");
					} else {
						peerNum_disp = peerNum;
					}
					telNumber.setText(peerNum_disp);
				}
				// Main color for the name; sub color for the kana and the address, which defaults
				// to a darker shade of the main color.
				Color c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_CONTACT_VAL_FONT_COLOR");
				if (c == null) {
    				c = valColor;
				}
				Color c_sub = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_CONTACT_VAL_FONT_COLOR_SUB");
				if (c_sub == null) {
    				c_sub = c.darker();
				}
				int fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_CONTACT_VAL_FONT_SIZE");
				fontSize *= mFontSizeCoefficient;
				// The document is cleared so repeated calls do not append to the previous contact
				// text.
				contactName.setText(null);
			    // This one attribute set is mutated between inserts, so each insert uses whatever
			    // state it holds at that moment. It is reused later for freeSpace, carrying over
			    // any settings that are not overwritten there.
			    SimpleAttributeSet attr = new SimpleAttributeSet();
			    StyleConstants.setForeground(attr, c);
			    StyleConstants.setFontFamily(attr, "DialogInput");
			    StyleConstants.setBold(attr, true);
			    StyleConstants.setLineSpacing(attr, 0f);
				try {
					final Document doc = contactName.getDocument();
					String uName = peerInfo.getUserNameKana();
					// Kana line first, in two-thirds size and the sub color, cut to 25 characters
					// and ended with a newline.
					if (uName != null && uName.length() > 0) {
						if (uName.length() > MAX_LENGTH_USERKANA) {
							uName = uName.substring(0, MAX_LENGTH_USERKANA);
						}
			    		StyleConstants.setFontSize(attr, fontSize*2/3);
			    		StyleConstants.setForeground(attr, c_sub);
						doc.insertString(doc.getLength(), uName+"\n", attr);
					}
		    		// Restores the full size and main color before the name line.
		    		StyleConstants.setFontSize(attr, fontSize);
 		    		StyleConstants.setForeground(attr, c);
 					uName = peerInfo.getUserName();
					if (uName != null && uName.length() > 0) {
						if (uName.length() > MAX_LENGTH_USERNAME) {
							uName = uName.substring(0, MAX_LENGTH_USERNAME);
						}
						doc.insertString(doc.getLength(), uName+"\n", attr);
					}
					// An address line is added only when the kana or the name produced text.
					// Otherwise the localized no-entry text is inserted with a 10-point indent.
					if (doc.getLength() > 0) {
						final StringBuilder addr = new StringBuilder();
						// Only country code "81" gets a postal-code prefix, split after the third
						// character: "1234567" becomes "〒123-4567 ". A code shorter than three
						// characters throws, and the catch below then skips the rest of the
						// contact block.
						if ("81".equals(peerInfo.getCountryCode())) {
							final String zip = peerInfo.getZipCode();
							if (zip != null && !zip.isEmpty()) {
								addr.append("〒").append(zip.substring(0, 3)).append("-").append(zip.substring(3)).append(" ");
							}
							final int prefCode = peerInfo.getPrefCode();
							// prefCode indexes GuiParam.prefCodes; negative or out-of-range codes
							// add nothing.
							if (prefCode >= 0 && prefCode < GuiParam.prefCodes.length) {
								addr.append(GuiParam.prefCodes[prefCode]);
							}
						}
						// The free-form address is appended for any country, after the optional
						// postal code and prefecture.
						if (peerInfo.getAddress() != null) {
							addr.append(peerInfo.getAddress());
						}
						if (addr.length() > 0) {
		    				StyleConstants.setForeground(attr, c_sub);
		    				StyleConstants.setFontFamily(attr, "Monospaced");
		    				StyleConstants.setFontSize(attr, fontSize*2/3);
		    				StyleConstants.setBold(attr, false);
		    				// Address in the sub color, monospaced, not bold and at two-thirds
		    				// size. Every inserted line ends in a newline, and the removal that
		    				// follows deletes the last one so no blank line trails.
		    				doc.insertString(doc.getLength(), addr.toString() + "\n", attr);
						}
						// drop the trailing character.
						doc.remove(doc.getLength()-1, 1);
					} else {
						StyleConstants.setLeftIndent(attr, 10f);
						doc.insertString(0, GuiActivator.getResources().getI18NString("impl.gui.main.call.NOENTRY"), attr);
					}
					// getInfo(0) must be non-null and non-empty. The style flag defaults to true
					// when unset.
					if (GuiActivator.getResources().getGuiStyleBoolean("gui.style.MAIN_REMARKS_VISIBLE", true)
							&& (peerInfo.getInfo(0) != null && !peerInfo.getInfo(0).isEmpty())) {
						remarks.setText(peerInfo.getInfo(0));
						remarks.setVisible(true);
					} else {
						remarks.setVisible(false);
					}
				} catch (Exception ex) {
					// Any failure in this block is printed, and the steps after it are skipped;
					// for example, the remarks visibility can keep its value from the previous
					// call.
					ex.printStackTrace();
				} finally {
					// This runs even when the catch is taken, so the pane always scrolls
					// back to the first line.
					contactName.setCaretPosition(0);
				}
				// POS firm type shows raw info entries 1 and 2. Other types build "name (ext)"
				// rows from representatives 0 and 1.
				if (CompileUtils.isFirmType(CompileUtils.FirmType.POS)) {
					String repName = peerInfo.getInfo(1);
					if (repName != null) {
						repName1.setText(repName);
					}
					String lastVisit = peerInfo.getInfo(2);
					if (lastVisit != null) {
						// Strips line breaks so the value fits on the single line of the text
						// field.
						lastVisit = lastVisit.replaceAll("\r", "").replaceAll("\n", "");
						repName2.setText(lastVisit);
					}
				} else {
					// For example, the name "Sales" and the ext "123" give "Sales (123)". Only the
					// ext gives "(123)", and neither gives the localized no-entry text.
					final StringBuilder rName = new StringBuilder();
					if (peerInfo.getRepExtName(0) != null && !peerInfo.getRepExtName(0).isEmpty()) {
						rName.append(peerInfo.getRepExtName(0));
					}
					if (peerInfo.getRepExt(0) != null && !peerInfo.getRepExt(0).isEmpty()) {
						if (rName.length() > 0) {
							rName.append(" ");
						}
						rName.append("(" + peerInfo.getRepExt(0) + ")");
					}
					if (rName.length() <= 0) {
						rName.append(GuiActivator.getResources().getI18NString("impl.gui.main.call.NOENTRY"));
					}
					repName1.setText(rName.toString());
					// Reuses the builder for the second representative after clearing it.
					rName.setLength(0);
					if (peerInfo.getRepExtName(1) != null && !peerInfo.getRepExtName(1).isEmpty()) {
						rName.append(peerInfo.getRepExtName(1));
					}
					if (peerInfo.getRepExt(1) != null && !peerInfo.getRepExt(1).isEmpty()) {
						if (rName.length() > 0) {
							rName.append(" ");
						}
						rName.append("(" + peerInfo.getRepExt(1) + ")");
					}
					if (rName.length() <= 0) {
						rName.append(GuiActivator.getResources().getI18NString("impl.gui.main.call.NOENTRY"));
					}
					repName2.setText(rName.toString());
				}
				// The same formatter serves both the parsed last-call time and the current-time
				// fallback.
				SimpleDateFormat sdf = new SimpleDateFormat(GuiActivator.getResources().getI18NString("impl.gui.main.call.TIME_FORMAT"));
				StringBuilder lastCall = new StringBuilder();
				if (peerInfo.getLastCallEndTime() != null) {
					// The end time must start with a four-digit year, a dash, a two-digit month, a
					// dash, a two-digit day, a space, and then a two-digit hour, a colon and a
					// two-digit minute. Anything after that is ignored.
					final java.util.regex.Matcher matcher
						= java.util.regex.Pattern.compile("(\\d{4})\\-(\\d{2})\\-(\\d{2}) (\\d{2}):(\\d{2}).*")
							.matcher(peerInfo.getLastCallEndTime());
					if (matcher.matches()) {
						int year = Integer.valueOf(matcher.group(1));
						// Calendar months are zero-based, so "03" becomes 2.
						int mon = Integer.valueOf(matcher.group(2))-1;
						int day = Integer.valueOf(matcher.group(3));
						int hour = Integer.valueOf(matcher.group(4));
						int min = Integer.valueOf(matcher.group(5));
						final Calendar cal = Calendar.getInstance();
						// Only the fields up to the minute are set; seconds and milliseconds keep
						// the values from getInstance.
						cal.set(year, mon, day, hour, min);
						final Date d = cal.getTime();
						lastCall.append(sdf.format(d));
						// The last caller's name is preferred. The number is used only when the
						// name is null or empty.
						if (peerInfo.getLastCallName() != null && peerInfo.getLastCallName().length() > 0) {
							lastCall.append("\n"+"("+peerInfo.getLastCallName()+")");
						} else if (peerInfo.getLastCallNum() != null && peerInfo.getLastCallNum().length() > 0) {
							lastCall.append("\n"+"("+peerInfo.getLastCallNum()+")");
						}
					}
				}
				// Covers a null end time and one that does not match the pattern: the current time
				// is shown instead.
				if (lastCall.length() <= 0) {
					final Date d = new Date();
					lastCall.append(sdf.format(d));
				}
				this.lastCall.setText(lastCall.toString());
				SimpleDateFormat sdfDisp = new SimpleDateFormat(GuiActivator.getResources().getI18NString("impl.gui.main.call.TIME_FORMAT_DISPLAYED"));
				final Date d = new Date();
				// DateFormat.format accepts a Number as milliseconds since the epoch, so the boxed
				// Long formats like the Date itself.
				final String dateStr = sdfDisp.format(Long.valueOf(d.getTime()));
				displayedTime.setText(dateStr);

				try {
					// freeSpace is rebuilt from scratch with the scaled size, reusing the contact
					// attribute set with its family, size and alignment reset.
					fontSize = GuiActivator.getResources().getGuiStyleInt("gui.style.MAIN_FREE_SPACE_VAL_FONT_SIZE");
					fontSize *= mFontSizeCoefficient;
					StyleConstants.setFontFamily(attr, "DialogInput");
					StyleConstants.setFontSize(attr, fontSize);
					StyleConstants.setAlignment(attr, StyleConstants.ALIGN_LEFT);

					freeSpace.setText(null);
					String tag = "plugin.generalconfig.POPUP_MULTI_ACCOUNT";
					// The receiving-account line needs the multi-account flag and a dialog with a
					// call. It shows the account's user ID through the RECV_EXTNUM template.
					if (GuiActivator.getConfigurationService().getBoolean(tag,false) && (callDialog != null && callDialog.getCall() != null)) {
						final String extNum
							 = callDialog.getCall().getProtocolProvider().getAccountID().getUserID();
						if (extNum != null && extNum.length() > 0) {
							c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_FREE_SPACE_VAL_FONT_COLOR");
							if (c == null) {
					    		c = valColor;
							}
							StyleConstants.setForeground(attr, c);
				    		StyleConstants.setBold(attr, true);
				    		freeSpace.getDocument().insertString(freeSpace.getDocument().getLength(), GuiActivator.getResources().getI18NString("impl.gui.main.call.RECV_EXTNUM", new String[]{extNum})+" ", attr);
						}
					}
					tag = "plugin.generalconfig.RECV_INFO_WINDOW_POPUP_VISIBLE_CALL_TO";
					// The called-to text reads the arrival data from callPeer, not from the info
					// passed in. It formats as "name(number)", or just the number when no name is
					// set.
					if (GuiActivator.getConfigurationService().getBoolean(tag,false) && callPeer != null) {
						final String arrivalNum
							 = callPeer.getCallPeerInfo().getArrivalNumber();
						if (arrivalNum != null && !arrivalNum.isEmpty()) {
							final StringBuilder buf = new StringBuilder();
							final String name = callPeer.getCallPeerInfo().getArrivalName();
							if (name != null && !name.isEmpty()) {
								buf.append(name).append("(").append(arrivalNum).append(")");
							} else {
								buf.append(arrivalNum);
							}
							c = GuiActivator.getResources().getGuiStyleColor("gui.style.MAIN_FREE_SPACE_VAL_FONT_COLOR");
							if (c == null) {
					    		c = valColor;
							}
							StyleConstants.setForeground(attr, c);
				    		StyleConstants.setBold(attr, false);
				    		freeSpace.getDocument().insertString(freeSpace.getDocument().getLength(), GuiActivator.getResources().getI18NString("impl.gui.main.call.CALLEDTO", new String[]{buf.toString()}), attr);
						}
					}
				} catch (javax.swing.text.BadLocationException ex) {
					logger.error(ex);
				}
			}
	}

	/**
	 * Subclasses arrange the protected sub-panels inside mainPanel. Called once, from init, during
	 * construction.
	 */
	protected abstract void setMainPanelLayout();

		/**
		 * Resolves the external system on every click: first the configured name, then the
		 * settings default, then ExtSystems.getDefault. It attaches the dialog's PBX info when
		 * present, then dispatches on the clicked button's name.
		 */
		@Override
	public void actionPerformed(ActionEvent evt) {
		// The cast holds because this listener is registered only on the five buttons created in
		// init.
		final JButton button = (JButton) evt.getSource();
		final String buttonName = button.getName();
		final CallPeerInfo callPeerInfo
			 = callDialog == null ?
			 		null : callDialog.getCallPeerInfo();
		String extSysName
			 = GuiActivator.getConfigurationService().getString("plugin.generalconfig.COMBO_EXT_SYSTEM");
		if (extSysName == null || extSysName.length() <= 0) {
			extSysName = GuiActivator.getResources().getSettingsString("plugin.generalconfig.COMBO_EXT_SYSTEM");
		}
		ExtSystem extSys = ExtSystems.getExtSys(extSysName, callPeerInfo);
		if (extSys == null) {
			extSys = ExtSystems.getDefault(callPeerInfo);
		}
		if (callDialog != null
				&& callDialog.getPbxInfo() != null) {
			extSys.setPbxInfo(callDialog.getPbxInfo());
		}
		if (buttonName.equals(BUTTON_FUNC1)) {
            JOptionPane.showMessageDialog(null, "do F1");
		} else if (buttonName.equals(BUTTON_FUNC2)) {
            JOptionPane.showMessageDialog(null, "do F2");
		} else if (buttonName.equals(BUTTON_HISTORY)) {
			// The external system tries its history URL first. When that returns false and PBX
			// info exists, the PBX history is opened for the peer number, which may be null.
			if ((extSys == null || !extSys.openUrl_History())
					&& (callDialog != null
							&& callDialog.getPbxInfo() != null)) {
				String peerNum = null;
				if (callPeerInfo != null) {
					peerNum = callPeerInfo.getPeerNumber();
				}
				callDialog.getPbxInfo().gotoHistory(peerNum);
			}
		} else if (buttonName.equals(BUTTON_SEARCH)) {
			// Search needs peer info; without it the click does nothing.
			if (callPeerInfo == null) {
				return;
			}
			// The engine name comes from configuration or, if that is empty, from settings.
			// SearchEngine maps it to a base URL to which the encoded query is appended.
			String searchEngine
				 = GuiActivator.getConfigurationService().getString("plugin.generalconfig.SEARCH_ENGINE");
			if (searchEngine == null || searchEngine.length() <= 0) {
				searchEngine = GuiActivator.getResources().getSettingsString("plugin.generalconfig.SEARCH_ENGINE");
			}
			SearchEngine engines = new SearchEngine();
			searchEngine = engines.getUrl(searchEngine);
			engines.clear();
			// The peer's own URL wins. Otherwise the query is the prefecture plus address, else
			// the user name, else the peer number.
			String userURI = callPeerInfo.getUrl();
			if (userURI == null || userURI.length() <= 0) {
				final StringBuilder query = new StringBuilder();
				final int prefCode = callPeerInfo.getPrefCode();
				if (prefCode >= 0 && prefCode < GuiParam.prefCodes.length) {
					query.append(GuiParam.prefCodes[prefCode]);
				}
				if (callPeerInfo.getAddress() != null) {
					query.append(callPeerInfo.getAddress());
				}
				if (query.length() <= 0
						&& callPeerInfo.getUserName() != null) {
					query.append(callPeerInfo.getUserName());
				}
				if (query.length() <= 0
						&& callPeerInfo.getPeerNumber() != null) {
					query.append(callPeerInfo.getPeerNumber());
				}
				if (query.length() > 0) {
					try {
						// UTF-8 form encoding turns spaces into "+", so the query "A B" is
						// appended as "A+B".
						final String q = URLEncoder.encode(query.toString(), "UTF-8");
						userURI = searchEngine + q;
					} catch (UnsupportedEncodingException ex) {
						logger.error(ex);
					}
				}
			}
			// Nothing is opened when there is neither a peer URL nor any query text.
			if (userURI != null && userURI.length() > 0) {
				GuiActivator.getBrowserLauncher().openURL(userURI);
			}
		} else if (buttonName.equals(BUTTON_REGIST)) {
			// Same fallback as history, but it calls the PBX contact editor with the peer number
			// and user code.
			if ((extSys == null || !extSys.openUrl_Register())
					&& (callDialog != null 
							&& callDialog.getPbxInfo() != null)) {
				String telNum = null;
				String userCode = null;
				if (callPeerInfo != null) {
					telNum = callPeerInfo.getPeerNumber();
					userCode = callPeerInfo.getUserCode();
					final String arrivalNum = callPeerInfo.getArrivalNumber();
					final boolean sendArrivalNum
						 = UtilActivator.getConfigurationService().getBoolean(
								 "plugin.generalconfig.EXT_MOT_SEND_ARRIVAL_NUMBER", false);
					// With EXT_MOT_SEND_ARRIVAL_NUMBER on and an arrival number present, that
					// number replaces the peer number and the user code is dropped.
					if (sendArrivalNum
							&& (arrivalNum != null && !arrivalNum.isEmpty())) {
						telNum = arrivalNum;
						userCode = null;
					}
				}
				callDialog.getPbxInfo().gotoEditContact(telNum, userCode);
			}
		}
	}

    /**
     * Indicates that a property in the peer source has changed, so panel
     * information can be updated.
     */
	public void onInfoChanged(final CallPeerInfo _peerInfo) {
		// A null update is ignored; otherwise every field is refilled from the new info.
		if (_peerInfo != null) {
			showCallPeerInfo(_peerInfo);
		}
	}

    /**
     * Does nothing in this panel.
     */
    public void enterFullScreen()
    {
    }

    /**
     * The peer name.
     * 
     * @return the peer name
     */
    public String getPeerName()
    {
        return peerName;
    }

    /**
     * Does nothing in this panel.
     */
    public void exitFullScreen(Window fullScreenWindow)
    {
    }

    /**
     * Does nothing in this panel.
     * 
     * @param name the name of the call peer
     */
    public void setPeerName(String name)
    {
    }

    /**
     * Does nothing in this panel.
     * 
     * @param peerImage the image of the call peer
     */
    public void setPeerImage(ImageIcon peerImage)
    {
    }

    /**
     * Does nothing in this panel.
     * 
     * @param state the peer state.
     */
    public void setPeerState(String state)
    {
    }

    /**
     * Does nothing in this panel.
     * 
     * @param isMute the mute state
     */
    public void setMute(boolean isMute)
    {
    }

    /**
     * Refreshes the panel when the hold state changes.
     * 
     * @param isOnHold the on hold state
     */
    public void setOnHold(boolean isOnHold)
    {
		// The hold state itself is not stored; the panel is only laid out and painted again.
		revalidate();
		repaint();
    }

    /**
     * Does nothing in this panel.
     * 
     * @param securityString the security string
     * @param isSecurityVerified indicated if the security has been verified
     */
    public void securityOn(String securityString, boolean isSecurityVerified)
    {
    }

    /**
     * Does nothing in this panel.
     */
    public void securityOff()
    {
    }

    /**
     * Does nothing in this panel.
     * 
     * @param isAudioSecurityOn indicates if audio security is on
     */
    public void setAudioSecurityOn(boolean isAudioSecurityOn)
    {
    }

    /**
     * Does nothing in this panel.
     * 
     * @param encryptionCipher the encryption cipher used for the encrypted
     * session
     */
    public void setEncryptionCipher(String encryptionCipher)
    {
    }
    
    /**
     * Does nothing in this panel.
     * 
     * @param isVideoSecurityOn indicates if the video security is on
     */
    public void setVideoSecurityOn(boolean isVideoSecurityOn)
    {
    }
    
    /**
     * Returns the underlying <tt>CallDialog</tt>.
     *
     * @return the underlying <tt>CallDialog</tt>
     */
    public CallDialog getCallDialog()
    {
        return callDialog;
    }

    /**
     * Disposes of the resources used by this instance.
     */
    public void dispose(){
    	// Clears contactContent's background images, then disposes graphics contexts obtained from
    	// the other components. getGraphics needs displayable components to return a context.
    	contactContent.dispose();
    	mainPanel.getGraphics().dispose();
    	telPanel.getGraphics().dispose();
    	contactPanel.getGraphics().dispose();
    	contactName.getGraphics().dispose();
	}

    /**
     * Holds one ImageButton in its centre. setImage pins the preferred, minimum and maximum size
     * to the image size so layouts never stretch the button.
     */
    protected class ImageButtonPanel extends TransparentPanel {
    	ImageButton imgButton;
		public ImageButtonPanel() {
			this("");
		}
		public ImageButtonPanel(String text) {
			super(new BorderLayout());
    		this.imgButton = new ImageButton(text);
    		this.add(imgButton, BorderLayout.CENTER);
		}
		/**
		 * For example, a 40x30 image gives a 40x30 panel, because the border width sw is zero.
		 */
		public void setImage(BufferedImage img) {
			this.imgButton.setImage(img);
			int iw = img.getWidth();
			int ih = img.getHeight();
			int sw = 0;
			// The zero empty border replaces the button's default border insets, so the image
			// fills the button exactly.
			this.imgButton.setBorder(BorderFactory.createEmptyBorder(sw, sw, sw, sw));
			Dimension dim = new Dimension(iw+sw+sw, ih+sw+sw);
			this.setPreferredSize(dim);
			this.setMaximumSize(dim);
			this.setMinimumSize(dim);
		}
		public ImageButton getButton() {
			return this.imgButton;
		}
	}

	/**
	 * Button Class to provide extended button function with background image.
	 *
	 */
	protected static class ImageButton extends JButton {
		protected Shape shape;
		protected Shape base;
		private BufferedImage img;
		public ImageButton(String text) {
			// The model is set explicitly before AbstractButton's init is called with the text and
			// no icon.
			setModel(new DefaultButtonModel());
			init(text, null);
		}
	    @Override
		public boolean contains(int x, int y) {
			if (img == null) {
				return super.contains(x, y);
			}
	        if ((x < 0) || (x >= img.getWidth()) ||
	            (y < 0) || (y >= img.getHeight()))
	        {
	            return false;
	        } else {
	    		// The top byte of the ARGB value is the alpha. For example, 0x00FFFFFF has alpha 0
	    		// and misses, while 0x80FFFFFF has alpha 128 and hits.
	    		return ((img.getRGB(x, y) >> 24) & 0xff) > 0; 
        	}
	    }
	    /**
	     * The icon changes only for a non-null image. Content fill, focus painting and border
	     * painting are turned off either way, so only the image is drawn.
	     */
	    public void setImage(BufferedImage img) {
	    	this.img = img;
	    	if (this.img != null) {
	    		ImageIcon icon = new ImageIcon(img);
	    		super.setIcon(icon);
	    	}
	    	// Without the content fill, transparent parts of the image show the parent's
	    	// background.
	    	setContentAreaFilled(false);
	    	setFocusPainted(false); // this avoids the ugly dotted border :)
	    	setBorderPainted(false);
	    }
	}

	/**
	 * JTextField class to provide extended function with background image.
	 *
	 */
	protected static class ValueField extends JTextField {
	    private BufferedImage bgImg = null;
	    private BufferedImage bgImg_l = null;
	    private BufferedImage bgImg_r = null;
	    private BufferedImage bgImg_t = null;
	    private BufferedImage bgImg_b = null;
	    /**
	     * Mirror the last preferred size and drive the tiling in paintComponent. A width of 0
	     * means the actual width is taken at the first paint.
	     */
	    private int width = 0;
	    private int height = 0;
	    public ValueField(Color bgColor, URL bgImgUrl, URL bgImgUrl_l, URL bgImgUrl_r, URL bgImgUrl_t, URL bgImgUrl_b) {
	    	super();
	    	// Any exception while loading images is swallowed, and the field falls back to the
	    	// plain background color.
	    	try {
		    	if (bgImgUrl != null) {
		    		bgImg = SIPCommFrame.get_imgdata(bgImgUrl);
		    		if (bgImgUrl_l != null) {
		    			bgImg_l = SIPCommFrame.get_imgdata(bgImgUrl_l);
		    		}
		    		if (bgImgUrl_r != null) {
		    			bgImg_r = SIPCommFrame.get_imgdata(bgImgUrl_r);
		    		}
		    		if (bgImgUrl_t != null) {
		    			bgImg_t = SIPCommFrame.get_imgdata(bgImgUrl_t);
		    		}
		    		if (bgImgUrl_b != null) {
		    			bgImg_b = SIPCommFrame.get_imgdata(bgImgUrl_b);
		    		}
		        	if (bgImg != null) {
			    		// A preferred width of 0 leaves the width to the layout; the height is
			    		// that of the centre image.
			    		setPreferredSize(new Dimension(0, bgImg.getHeight(this)));
			    		setOpaque(false);
			    		setBorder(BorderFactory.createCompoundBorder(
			    				BorderFactory.createEmptyBorder(), 
			    				BorderFactory.createEmptyBorder(0, 7, 0, 0))); //top, left, bottom, right
			    		return;
		        	}
		    	}
	    	} catch (Exception ex) {
	    	}
	    	// Reached when no centre image URL was given, when the image did not load, or when
	    	// loading threw.
	    	if (bgColor == null) {
	    		bgColor = valBGColor;
	    	}
	    	setBackground(bgColor);
    		setOpaque(true);
	    }
	    /**
	     * Records the size for paintComponent, so tiling follows the preferred height rather than
	     * the actual height.
	     */
	    public void setPreferredSize(Dimension d) {
	    	width = (int)d.getWidth();
	    	height = (int)d.getHeight();
			super.setPreferredSize(d);
	    }
	    /**
	     * Paints the left strip down x=0, the centre tiles from after the left strip up to width
	     * minus the right strip, the right strip at that edge, and the top and bottom strips
	     * across the full width. The text is drawn over all of it.
	     */
	    public void paintComponent(Graphics g) {
	        if (bgImg != null) {
	        	Dimension d = getSize();
	        	// Once taken from the actual size, the width stays fixed on later resizes unless
	        	// setPreferredSize is called again.
	        	if (width == 0) {
	        		width = (int)d.getWidth();
	        	}
	        	int x = 0;
	        	int y = 0;
	        	if (bgImg_l != null) {
	        		int h = bgImg_l.getHeight(this);
	        		// A do-while draws at least one tile, even when the height is 0.
	        		do {
	    	    		g.drawImage(bgImg_l, x, y, this);
	    	    		y += h;
	        		} while (y < height);
	    	    	x += bgImg_l.getWidth(this);
	        	}
	        	int w = bgImg.getWidth(this);
	        	int h = bgImg.getHeight(this);
	        	// For example, with a width of 100, a 5-pixel left strip, a 5-pixel right strip
	        	// and 20-pixel centre tiles: centre tiles start at 5, 25, 45, 65 and 85. The right
	        	// strip is drawn at 95, over the overhang of the last tile.
	        	int endWidth = width;
	        	if (bgImg_r != null) {
	        		endWidth -= bgImg_r.getWidth(this);
	        	}
	        	// The outer loop steps across columns and the inner loop fills each column top to
	        	// bottom in steps of the tile height.
	        	do {
	        		y = 0;
	        		do {
	    	    		g.drawImage(bgImg, x, y, this);
	    	    		y += h;
	        		} while (y < height);
	        		x += w;
	        	} while (x < endWidth);
	            // Drawn after the centre tiles so it covers any centre tile that runs past
	            // endWidth.
	            if (bgImg_r != null) {
	        		x = endWidth;
	        		y = 0;
	        		h = bgImg_r.getHeight(this);
	        		do {
	    	    		g.drawImage(bgImg_r, x, y, this);
	    	    		y += h;
	        		} while (y < height);
	        	}
	        	// The top strip is drawn at y=0 across the full width, over the left and right
	        	// strips.
	        	if (bgImg_t != null) {
	        		w = bgImg_t.getWidth(this);
	        		x = 0;
	        		do {
	        			g.drawImage(bgImg_t, x, 0, this);
	        			x+= w;
	        		} while (x < width);
	        	}
	        	// The bottom strip is anchored at the recorded height minus its own height, not at
	        	// the component's actual height.
	        	if (bgImg_b != null) {
	        		y = (int)height - bgImg_b.getHeight(this);
	        		w = bgImg_b.getWidth(this);
	        		x = 0;
	        		do {
	        			g.drawImage(bgImg_b, x, y, this);
	        			x+= w;
	        		} while (x < width);
	        	}
	        }
	        super.paintComponent(g);
	    }
	}

	/**
	 * JTextPane Class to provide extended function with background image.
	 *
	 */
	protected static class ValuePane extends JTextPane {
	    private BufferedImage bgImg = null;
	    private BufferedImage bgImg_l = null;
	    private BufferedImage bgImg_r = null;
	    private BufferedImage bgImg_t = null;
	    private BufferedImage bgImg_b = null;
	    private int width = 0;
	    private int height = 0;
	    /**
	     * Failed loads fall back to the color, or to black when no color is given; a loaded centre
	     * image makes the pane transparent.
	     */
	    public ValuePane(Color bgColor, URL bgImgUrl, URL bgImgUrl_l, URL bgImgUrl_r, URL bgImgUrl_t, URL bgImgUrl_b) {
	    	super();
	    	try {
		    	if (bgImgUrl != null) {
		    		bgImg = SIPCommFrame.get_imgdata(bgImgUrl);
		    		if (bgImgUrl_l != null) {
		    			bgImg_l = SIPCommFrame.get_imgdata(bgImgUrl_l);
		    		}
		    		if (bgImgUrl_r != null) {
		    			bgImg_r = SIPCommFrame.get_imgdata(bgImgUrl_r);
		    		}
		    		if (bgImgUrl_t != null) {
		    			bgImg_t = SIPCommFrame.get_imgdata(bgImgUrl_t);
		    		}
		    		if (bgImgUrl_b != null) {
		    			bgImg_b = SIPCommFrame.get_imgdata(bgImgUrl_b);
		    		}
		        	// Only a loaded centre image switches to image mode; the edge images alone
		        	// have no effect.
		        	if (bgImg != null) {
			    		setPreferredSize(new Dimension(0, bgImg.getHeight(this)));
			    		setOpaque(false);
			    		return;
		        	}
		    	}
	    	} catch (Exception ex) {
	    	}
	    	if (bgColor == null) {
	    		bgColor = valBGColor;
	    	}
	    	setBackground(bgColor);
    		setOpaque(true);
	    }
	    /**
	     * Recorded for the tiling in paintComponent, exactly as in ValueField.
	     */
	    public void setPreferredSize(Dimension d) {
	    	width = (int)d.getWidth();
	    	height = (int)d.getHeight();
			super.setPreferredSize(d);
	    }
	    /**
	     * Same tiling order as ValueField: left strip, centre tiles, right strip, then top and
	     * bottom strips, with the text painted over them.
	     */
	    public void paintComponent(Graphics g) {
	        if (bgImg != null) {
	        	Dimension d = getSize();
	        	if (width == 0) {
	        		width = (int)d.getWidth();
	        	}
	        	int x = 0;
	        	int y = 0;
	        	if (bgImg_l != null) {
	        		int h = bgImg_l.getHeight(this);
	        		do {
	    	    		g.drawImage(bgImg_l, x, y, this);
	    	    		y += h;
	        		} while (y < height);
	    	    	x += bgImg_l.getWidth(this);
	        	}
	        	int w = bgImg.getWidth(this);
	        	int h = bgImg.getHeight(this);
	        	int endWidth = width;
	        	if (bgImg_r != null) {
	        		endWidth -= bgImg_r.getWidth(this);
	        	}
	        	do {
	        		y = 0;
	        		do {
	    	    		g.drawImage(bgImg, x, y, this);
	    	    		y += h;
	        		} while (y < height);
	        		x += w;
	        	} while (x < endWidth);
	            if (bgImg_r != null) {
	        		x = endWidth;
	        		y = 0;
	        		h = bgImg_r.getHeight(this);
	        		do {
	    	    		g.drawImage(bgImg_r, x, y, this);
	    	    		y += h;
	        		} while (y < height);
	        	}
	        	if (bgImg_t != null) {
	        		w = bgImg_t.getWidth(this);
	        		x = 0;
	        		do {
	        			g.drawImage(bgImg_t, x, 0, this);
	        			x+= w;
	        		} while (x < width);
	        	}
	        	if (bgImg_b != null) {
	        		y = (int)height - bgImg_b.getHeight(this);
	        		w = bgImg_b.getWidth(this);
	        		x = 0;
	        		do {
	        			g.drawImage(bgImg_b, x, y, this);
	        			x+= w;
	        		} while (x < width);
	        	}
	        }
	        super.paintComponent(g);
	    }
	}

	/**
	 * ScrollPane class to provide extended function with background image.
	 *
	 */
	protected static class ValueFieldScrollPane extends JScrollPane {
	    private BufferedImage bgImg = null;
	    private BufferedImage bgImg_l = null;
	    private BufferedImage bgImg_r = null;
	    private BufferedImage bgImg_t = null;
	    private BufferedImage bgImg_b = null;
	    private int width = 0;
	    private int height = 0;
	    public ValueFieldScrollPane(Component view, int vsbPolicy, int hsbPolicy, Color bgColor, URL bgImgUrl, URL bgImgUrl_l, URL bgImgUrl_r, URL bgImgUrl_t, URL bgImgUrl_b) {
	    	// The view and the scroll-bar policies go straight to JScrollPane before the
	    	// background is set up.
	    	super(view, vsbPolicy, hsbPolicy);
	    	try {
		    	if (bgImgUrl != null) {
		    		bgImg = SIPCommFrame.get_imgdata(bgImgUrl);
		    		if (bgImgUrl_l != null) {
		    			bgImg_l = SIPCommFrame.get_imgdata(bgImgUrl_l);
		    		}
		    		if (bgImgUrl_r != null) {
		    			bgImg_r = SIPCommFrame.get_imgdata(bgImgUrl_r);
		    		}
		    		if (bgImgUrl_t != null) {
		    			bgImg_t = SIPCommFrame.get_imgdata(bgImgUrl_t);
		    		}
		    		if (bgImgUrl_b != null) {
		    			bgImg_b = SIPCommFrame.get_imgdata(bgImgUrl_b);
		    		}
		        	if (bgImg != null) {
			    		setPreferredSize(new Dimension(0, bgImg.getHeight(this)));
			    		setOpaque(false);
			    		// Without a transparent viewport, the viewport's own background would hide
			    		// the tiles.
			    		getViewport().setOpaque(false);
			    		return;
		        	}
		    	}
	    	} catch (Exception ex) {
	    	}
	    	if (bgColor == null) {
	    		bgColor = valBGColor;
	    	}
	    	setBackground(bgColor);
			setOpaque(true);
	    }
	    /**
	     * Same size recording as the other background classes; it feeds the tiling below.
	     */
	    public void setPreferredSize(Dimension d) {
	    	width = (int)d.getWidth();
	    	height = (int)d.getHeight();
			super.setPreferredSize(d);
	    }
	    /**
	     * Same tiling scheme as ValueField, drawn behind the scroll pane's children.
	     */
	    public void paintComponent(Graphics g) {
	        if (bgImg != null) {
	        	Dimension d = getSize();
	        	if (width == 0) {
	        		width = (int)d.getWidth();
	        	}
	        	int x = 0;
	        	int y = 0;
	        	if (bgImg_l != null) {
	        		int h = bgImg_l.getHeight(this);
	        		do {
	    	    		g.drawImage(bgImg_l, x, y, this);
	    	    		y += h;
	        		} while (y < height);
	    	    	x += bgImg_l.getWidth(this);
	        	}
	        	int w = bgImg.getWidth(this);
	        	int h = bgImg.getHeight(this);
	        	int endWidth = width;
	        	if (bgImg_r != null) {
	        		endWidth -= bgImg_r.getWidth(this);
	        	}
	        	do {
	        		y = 0;
	        		do {
	    	    		g.drawImage(bgImg, x, y, this);
	    	    		y += h;
	        		} while (y < height);
	        		x += w;
	        	} while (x < endWidth);
	            if (bgImg_r != null) {
	        		x = endWidth;
	        		y = 0;
	        		h = bgImg_r.getHeight(this);
	        		do {
	    	    		g.drawImage(bgImg_r, x, y, this);
	    	    		y += h;
	        		} while (y < height);
	        	}
	        	if (bgImg_t != null) {
	        		w = bgImg_t.getWidth(this);
	        		x = 0;
	        		do {
	        			g.drawImage(bgImg_t, x, 0, this);
	        			x+= w;
	        		} while (x < width);
	        	}
	        	if (bgImg_b != null) {
	        		y = (int)height - bgImg_b.getHeight(this);
	        		w = bgImg_b.getWidth(this);
	        		x = 0;
	        		do {
	        			g.drawImage(bgImg_b, x, y, this);
	        			x+= w;
	        		} while (x < width);
	        	}
	        }
	        super.paintComponent(g);
	    }
	}
	
	/**
	 * Panel Class to provide extended function with background image.
	 *
	 */
	protected static class ImagePanel extends JPanel {
	    private BufferedImage bgImg = null;
	    private BufferedImage bgImg_l = null;
	    private BufferedImage bgImg_r = null;
	    private BufferedImage bgImg_t = null;
	    private BufferedImage bgImg_b = null;
	    private int width = 0;
	    private int height = 0;
	    /**
	     * Chooses between tiling (preferred width 0) and a single image with its own width and
	     * height as the preferred size.
	     */
	    private boolean repeat = false;
	    public ImagePanel(LayoutManager layout, URL bgImgUrl) {
	    	this(layout, null, bgImgUrl);
	    }
	    public ImagePanel(LayoutManager layout, Color bgColor, URL bgImgUrl) {
	    	this(layout, bgColor, bgImgUrl, false);
	    }
	    /**
	     * Shorter constructors chain here with null edge images, no color or no repeat as needed.
	     */
	    public ImagePanel(LayoutManager layout, Color bgColor, URL bgImgUrl, boolean repeat) {
	    	this(layout, bgColor, bgImgUrl, null, null, null, null, repeat);
	    }
	    /**
	     * The panel starts transparent; only the color fallback makes it opaque.
	     */
	    public ImagePanel(LayoutManager layout, Color bgColor, URL bgImgUrl, URL bgImgUrl_l, URL bgImgUrl_r, URL bgImgUrl_t, URL bgImgUrl_b, boolean repeat) {
	    	super(layout);
			setOpaque(false);
			if (bgImgUrl != null) {
		    	try {
		    		bgImg = SIPCommFrame.get_imgdata(bgImgUrl);
		    		if (bgImgUrl_l != null) {
		    			bgImg_l = SIPCommFrame.get_imgdata(bgImgUrl_l);
		    		}
		    		if (bgImgUrl_r != null) {
		    			bgImg_r = SIPCommFrame.get_imgdata(bgImgUrl_r);
		    		}
		    		if (bgImgUrl_t != null) {
		    			bgImg_t = SIPCommFrame.get_imgdata(bgImgUrl_t);
		    		}
		    		if (bgImgUrl_b != null) {
		    			bgImg_b = SIPCommFrame.get_imgdata(bgImgUrl_b);
		    		}
		        	// With repeat, the preferred width is 0 so the layout decides it. Without
		        	// repeat, the panel asks for exactly the image size.
		        	if (bgImg != null) {
			    		if (repeat) {
			    			setPreferredSize(new Dimension(0, bgImg.getHeight(this)));
			    		} else {
			    			setPreferredSize(new Dimension(bgImg.getWidth(this), bgImg.getHeight(this)));
			    		}
			    		setOpaque(false);
			    		this.repeat = repeat;
		        	}
			    	// Returns whenever a centre URL was given and nothing threw, even if the image
			    	// did not load. In that case the color fallback below is not applied.
			    	return;
		    	} catch (Exception ex) {
		    	}
			}
			// With neither an image nor a color, the panel stays transparent and borderless.
			if (bgColor != null) {
				setBackground(bgColor);
				// The border is one pixel wide with rounded corners, in a darker shade of the
				// background.
				setBorder(new LineBorder(bgColor.darker(), 1, true));
	    		setOpaque(true);
			}
	    }
	    /**
	     * Records the size that the repeat-mode tiling uses.
	     */
	    public void setPreferredSize(Dimension d) {
	    	width = (int)d.getWidth();
	    	height = (int)d.getHeight();
			super.setPreferredSize(d);
	    }
	    /**
	     * Repeat mode tiles exactly as in ValueField. Otherwise the image is drawn once at the
	     * top-left corner and is not scaled to the panel.
	     */
	    protected void paintComponent(Graphics g) {
	        if (bgImg != null) {
	        	// In repeat mode the width is latched from the actual size at the first paint when
	        	// the preferred width is 0.
	        	if (repeat) {
		        	Dimension d = getSize();
		        	if (width == 0) {
		        		width = (int)d.getWidth();
		        	}
		        	int x = 0;
		        	int y = 0;
		        	if (bgImg_l != null) {
		        		int h = bgImg_l.getHeight(this);
		        		do {
		    	    		g.drawImage(bgImg_l, x, y, this);
		    	    		y += h;
		        		} while (y < height);
		    	    	x += bgImg_l.getWidth(this);
		        	}
		        	int w = bgImg.getWidth(this);
		        	int h = bgImg.getHeight(this);
		        	int endWidth = width;
		        	if (bgImg_r != null) {
		        		endWidth -= bgImg_r.getWidth(this);
		        	}
		        	do {
		        		y = 0;
		        		do {
		    	    		g.drawImage(bgImg, x, y, this);
		    	    		y += h;
		        		} while (y < height);
		        		x += w;
		        	} while (x < endWidth);
		            if (bgImg_r != null) {
		        		x = endWidth;
		        		y = 0;
		        		h = bgImg_r.getHeight(this);
		        		do {
		    	    		g.drawImage(bgImg_r, x, y, this);
		    	    		y += h;
		        		} while (y < height);
		        	}
		        	if (bgImg_t != null) {
		        		w = bgImg_t.getWidth(this);
		        		x = 0;
		        		do {
		        			g.drawImage(bgImg_t, x, 0, this);
		        			x+= w;
		        		} while (x < width);
		        	}
		        	if (bgImg_b != null) {
		        		y = (int)height - bgImg_b.getHeight(this);
		        		w = bgImg_b.getWidth(this);
		        		x = 0;
		        		do {
		        			g.drawImage(bgImg_b, x, y, this);
		        			x+= w;
		        		} while (x < width);
		        	}
	        	} else {
	        		// Without repeat, any area beyond the image stays transparent.
	        		g.drawImage(bgImg, 0, 0, this);
	        	}
	        }
	        super.paintComponent(g);
	    }
	    /**
	     * After the images are cleared, paintComponent draws no background, because bgImg is null.
	     * The panel's graphics context is also obtained and disposed.
	     */
	    public void dispose() {
	    	getGraphics().dispose();
	    	bgImg = null;
	    	bgImg_l = null;
	    	bgImg_r = null;
	    	bgImg_t = null;
	    	bgImg_b = null;
	    }
	}
}
