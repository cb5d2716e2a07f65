/*
 * Shows one shared frame with the user's account data: avatar, display name, email, mobile number,
 * credit and secondary numbers, plus buttons that open self-care web resources. The constructor
 * loads the stored avatar and registers for avatar events, then builds the whole component tree in
 * createLayout. Credit and secondary numbers are not fixed at build time. Each setVisible call
 * starts background threads that fetch them and write them into labels. dispose only hides the
 * frame, so the instance returned by getInstance keeps its state and listener between showings.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarMenu;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.service.protocol.AccountInfoUtils;
import net.java.dalvinix.communicator.service.protocol.OperationSetAvatar;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredAccountInfo;
import net.java.dalvinix.communicator.service.protocol.event.AvatarEvent;
import net.java.dalvinix.communicator.service.protocol.event.AvatarListener;
import net.java.dalvinix.communicator.util.swing.FramedImageWithMenu;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.JalletecAuthenticationClient;
import jalletec.JalletecMainConfiguration;

public class MieiDatiDialog extends WiphoneFrame implements AvatarListener {

	// Immagine dell'avatar attualmente mostrata
	private byte[] currentImage = null;

	// Usato per leggere l'immagine dell'utente salvata sul server
	final OperationSetServerStoredAccountInfo accountInfoOpSet = (OperationSetServerStoredAccountInfo) WiphoneVCard
			.getWiphoneProvider()
			.getOperationSet(OperationSetServerStoredAccountInfo.class);

	/**
	 * Captured once at construction; the invite button and the credit fetch both call into this
	 * frame.
	 */
	private MainFrame mainFrame = GuiActivator.getUIService().getMainFrame();

	private static MieiDatiDialog instance_ = null;

	/**
	 * Creates the frame on the first call and returns that same object afterwards. Synchronization
	 * keeps two concurrent first calls from building two frames, which would also register two
	 * avatar listeners.
	 */
	public static synchronized MieiDatiDialog getInstance() {
		if (instance_ == null) {
			instance_ = new MieiDatiDialog();
		}
		return instance_;
	}

	/**
	 * The avatar is held at 100x100 through its max, min and current size, while the framed image
	 * component itself is created at 102x102.
	 */
	private static final int AVATAR_ICON_WIDTH = 100;

	private static final int AVATAR_ICON_HEIGHT = 100;

	private FramedImageWithMenu avatar;

	private MieiDatiDialog() {
		super(res_.getI18NString("jalletec.mieidati.title"));
		// Must be set before createLayout runs, because createLayout copies it into nameLabel.
		this.mydisplayname = JalletecAuthenticationClient.getDisplayName();

		final FramedImageWithMenu imageWithMenu = new FramedImageWithMenu(this,
				new ImageIcon(ImageLoader.getImage(ImageLoader.DEFAULT_USER_PHOTO)),
				AVATAR_ICON_WIDTH + 2, AVATAR_ICON_HEIGHT + 2);
		// The popup menu gets the image component so that an avatar chosen from it can be shown
		// there.
		imageWithMenu.setPopupMenu(new SelectAvatarMenu(imageWithMenu));
		avatar = imageWithMenu;
		
		avatar.setMaximumSize(new Dimension(AVATAR_ICON_WIDTH, AVATAR_ICON_HEIGHT));
		avatar.setMinimumSize(new Dimension(AVATAR_ICON_WIDTH, AVATAR_ICON_HEIGHT));
		avatar.setSize(new Dimension(AVATAR_ICON_WIDTH, AVATAR_ICON_HEIGHT));
		
		// If the operation set is missing, or the server holds no image, the default user photo
		// set above stays in place and currentImage remains null.
		if (accountInfoOpSet != null) {

			final byte[] bytes = AccountInfoUtils.getImage(accountInfoOpSet);

			if (bytes != null) {
				this.currentImage = bytes;

				avatar.setImageIcon(bytes);
			}
		}

		final OperationSetAvatar avatarOpSet = (OperationSetAvatar) WiphoneVCard
				.getWiphoneProvider().getOperationSet(OperationSetAvatar.class);

		if (avatarOpSet != null) {
			// After this, avatar changes made anywhere through this provider reach avatarChanged,
			// so the picture stays current even while the frame is hidden.
			avatarOpSet.addAvatarListener(this);
		}

		mainPanel.setBackground(new Color(res_
				.getColor("service.gui.MAIN_BACKGROUND")));

		// createLayout reads avatar, mydisplayname and mainPanel, so it must come after they are
		// set.
		this.createLayout();

		// Applied after the pack inside createLayout, so the frame ends up a fixed 480x600
		// whatever size pack computed.
		final Dimension d = new Dimension(480, 600);
		this.setPreferredSize(d);
		this.setSize(d);
		this.setResizable(false);
	}

	private void createLayout() {
		final JalletecAuthenticationClient tc = JalletecAuthenticationClient.getInstance();
		this.inviteButton = new BackgroundButton(
				res_.getImage("jalletec.mieidati.CONSIGLIA").getImage(),
				res_.getI18NString("jalletec.mieidati.consigliabutton"));

		this.inviteButton.setFont(Constants.FONT.deriveFont(Font.BOLD, 14f));
		this.inviteButton.setForeground(Color.WHITE);
		this.inviteButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				mainFrame.showConsigliaTutti();
			}
		});

		this.containerPanel = new TransparentPanel();
		this.avatarPanel = new TransparentPanel();
		// Horizontal glue, up to 32767 wide, that pushes the invite button to the far right of the
		// avatar row.
		this.filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0),
				new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
		this.accountPanel = new TransparentPanel();
		this.accountDataPanel = new TransparentPanel();
		this.nameLabel = new javax.swing.JLabel();
		this.filler7 = new javax.swing.Box.Filler(new java.awt.Dimension(8, 8),
				new java.awt.Dimension(8, 8), new java.awt.Dimension(8, 8));
		this.emailLabel = new javax.swing.JLabel();
		this.filler6 = new javax.swing.Box.Filler(new java.awt.Dimension(8, 8),
				new java.awt.Dimension(8, 8), new java.awt.Dimension(8, 8));
		this.msisdnLabel = new javax.swing.JLabel();
		this.filler4 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0),
				new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
		this.selfcarePane = new TransparentPanel();
		this.filler5 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0),
				new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
		this.selfcareButton = new javax.swing.JButton();
		this.premiumPanel = new javax.swing.JPanel();
		this.spLabelPanel = new TransparentPanel();
		this.serviziPremiumLabel = new javax.swing.JLabel();
		this.filler8 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0),
				new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
		this.creditPanel = new TransparentPanel();
		this.creditLabel = new javax.swing.JLabel();
		this.filler9 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0),
				new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
		this.creditButton = new javax.swing.JButton();
		this.ccommPanel = new TransparentPanel();
		this.creditCommentLabel = new javax.swing.JLabel();
		// A fixed 420x1 strip. Its bottom matte border, set further down with 20 px insets, draws
		// the separator line between the credit and number sections.
		this.filler11 = new javax.swing.Box.Filler(new java.awt.Dimension(420,
				1), new java.awt.Dimension(420, 1), new java.awt.Dimension(420,
				1));
		this.wnumPanel = new TransparentPanel();
		this.wnumLabel = new javax.swing.JLabel();
		this.filler10 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0),
				new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
		this.buynumButton = new javax.swing.JButton();
		this.wiphonenumCommPanel = new TransparentPanel();
		this.wiphonenumCommentLabel = new javax.swing.JLabel();
		this.filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0),
				new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 32767));
		this.jPanel3 = new TransparentPanel();
		this.filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0),
				new java.awt.Dimension(0, 0), new java.awt.Dimension(32767, 0));
		this.okButton = new javax.swing.JButton();

		this.containerPanel.setBorder(javax.swing.BorderFactory
				.createEmptyBorder(20, 20, 20, 20));
		this.containerPanel.setLayout(new javax.swing.BoxLayout(
				this.containerPanel, javax.swing.BoxLayout.PAGE_AXIS));

		this.avatarPanel
				.setLayout(new javax.swing.BoxLayout(this.avatarPanel,
						javax.swing.BoxLayout.LINE_AXIS));

		this.avatar.setBorder(javax.swing.BorderFactory.createLineBorder(
				new java.awt.Color(153, 153, 153), 1));
		this.avatarPanel.add(this.avatar);
		this.avatarPanel.add(this.filler1);
		this.avatarPanel.add(this.inviteButton);

		this.containerPanel.add(this.avatarPanel);

		this.accountPanel.setBorder(javax.swing.BorderFactory
				.createEmptyBorder(20, 0, 20, 0));
		this.accountPanel.setLayout(new javax.swing.BoxLayout(
				this.accountPanel, javax.swing.BoxLayout.LINE_AXIS));

		this.accountDataPanel.setLayout(new javax.swing.BoxLayout(
				this.accountDataPanel, javax.swing.BoxLayout.PAGE_AXIS));

		this.nameLabel.setFont(Constants.FONT.deriveFont(Font.BOLD, 24f));
		this.nameLabel.setText(this.mydisplayname);
		this.accountDataPanel.add(this.nameLabel);
		this.accountDataPanel.add(this.filler7);

		this.emailLabel.setFont(Constants.FONT.deriveFont(14f));
		this.emailLabel.setText(res_.getI18NString("jalletec.mieidati.email") + ": " + tc.getUserID());
		// The email line is always built but shown only when the user ID passes isValidEmail.
		// Otherwise the line stays hidden and only the name and mobile number appear.
		emailLabel.setVisible(JalletecAuthenticationClient.isValidEmail(tc.getUserID()));
		this.accountDataPanel.add(this.emailLabel);
		this.accountDataPanel.add(this.filler6);

		this.msisdnLabel.setFont(Constants.FONT.deriveFont(14f));
		// Only a leading 00 becomes +, so 0012345 is shown as +12345 and 12005 stays unchanged.
		this.msisdnLabel.setText(res_.getI18NString("jalletec.mieidati.cell") + ": " + tc.getMSISDN().replaceFirst("^00", "+"));
		this.accountDataPanel.add(this.msisdnLabel);

		this.accountPanel.add(this.accountDataPanel);
		this.accountPanel.add(this.filler4);

		// The vertical glue added first sits above the self-care button, pushing it to the bottom
		// of this 200x100 column so it lines up with the lower account lines.
		this.selfcarePane.setMaximumSize(new java.awt.Dimension(200, 100));
		this.selfcarePane.setLayout(new javax.swing.BoxLayout(this.selfcarePane,
				javax.swing.BoxLayout.PAGE_AXIS));
		this.selfcarePane.add(this.filler5);

		this.selfcareButton.setFont(Constants.FONT.deriveFont(12f));
		this.selfcareButton.setText(res_.getI18NString("jalletec.mieidati.gotoselfcare"));
		this.selfcareButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				JalletecUtils.openResourceWeb(JalletecMainConfiguration.getInstance().getSelfCareKey());
			}
		});

		this.selfcarePane.add(this.selfcareButton);

		this.accountPanel.add(this.selfcarePane);

		this.containerPanel.add(this.accountPanel);

		this.premiumPanel.setBackground(new java.awt.Color(255, 255, 255));
		this.premiumPanel.setBorder(javax.swing.BorderFactory
				.createLineBorder(new java.awt.Color(153, 153, 153), 1));
		this.premiumPanel.setLayout(new javax.swing.BoxLayout(this.premiumPanel,
				javax.swing.BoxLayout.PAGE_AXIS));

		this.spLabelPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(
				16, 20, 16, 20));
		this.spLabelPanel.setLayout(new javax.swing.BoxLayout(this.spLabelPanel,
				javax.swing.BoxLayout.LINE_AXIS));

		this.serviziPremiumLabel.setFont(Constants.FONT.deriveFont(Font.BOLD, 17f));
		this.serviziPremiumLabel.setForeground(new java.awt.Color(102, 0, 153));
		this.serviziPremiumLabel.setText(res_.getI18NString("jalletec.mieidati.premium")
				);
		this.spLabelPanel.add(this.serviziPremiumLabel);
		this.spLabelPanel.add(this.filler8);

		this.premiumPanel.add(this.spLabelPanel);

		this.creditPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(
				16, 20, 10, 20));
		this.creditPanel.setLayout(new javax.swing.BoxLayout(this.creditPanel,
				javax.swing.BoxLayout.LINE_AXIS));

		this.creditLabel.setText(res_
				.getI18NString("jalletec.mieidati.creditloading")
				);
		this.creditLabel.setFont(Constants.FONT.deriveFont(Font.BOLD, 17f));
		this.creditLabel
				.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

		this.creditPanel.add(this.creditLabel);
		this.creditPanel.add(this.filler9);

		// This fetch starts while the frame is still invisible. If refreshCredit returns before
		// the frame is shown, the loading text stays; the real value then appears on the fetch
		// started by the next setVisible.
		delayedGetCredit();

		this.creditButton.setFont(Constants.FONT.deriveFont(12f));
		this.creditButton.setText(res_.getI18NString(
				"jalletec.mieidati.creditbutton"));
		this.creditButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		this.creditButton
				.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
		this.creditButton
				.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		this.creditButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				JalletecUtils.openResourceWeb(JalletecMainConfiguration.getInstance().getSelfCareKey());
			}
		});

		this.creditPanel.add(this.creditButton);

		this.premiumPanel.add(this.creditPanel);

		this.ccommPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0,
				20, 16, 20));
		this.ccommPanel.setLayout(new javax.swing.BoxLayout(this.ccommPanel,
				javax.swing.BoxLayout.LINE_AXIS));

		this.creditCommentLabel.setFont(Constants.FONT.deriveFont(11f));
		this.creditCommentLabel.setHorizontalAlignment(SwingConstants.LEFT);
		// The html prefix makes the JLabel render the text as HTML, so long descriptions wrap
		// instead of running past the panel.
		this.creditCommentLabel.setText("<html>" + res_.getI18NString("jalletec.mieidati.credit_desc"));
		this.ccommPanel.add(this.creditCommentLabel);

		this.premiumPanel.add(this.ccommPanel);

		this.filler11.setBorder(javax.swing.BorderFactory
				.createCompoundBorder(javax.swing.BorderFactory
						.createEmptyBorder(0, 20, 0, 20),
						javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0,
								new java.awt.Color(153, 153, 153))));
		this.premiumPanel.add(this.filler11);

		this.wnumPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(16,
				20, 10, 20));
		this.wnumPanel.setLayout(new javax.swing.BoxLayout(this.wnumPanel,
				javax.swing.BoxLayout.LINE_AXIS));

		this.wnumLabel.setFont(Constants.FONT.deriveFont(Font.BOLD, 17f));
		// Left empty here; renderWiPhoneNumber fills it each time the frame is shown.
		this.wnumLabel.setText("");
		this.wnumLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);

		this.wnumPanel.add(this.wnumLabel);
		this.wnumPanel.add(this.filler10);

		this.buynumButton.setFont(Constants.FONT.deriveFont(12f));
		this.buynumButton.setText(res_.getI18NString(
				"jalletec.mieidati.buynumber"));
		this.buynumButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		this.buynumButton.setHorizontalAlignment(SwingConstants.TRAILING);
		this.buynumButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.buynumButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				JalletecUtils.openResourceWeb(JalletecMainConfiguration.getInstance().getSelfCareKey());
			}
		});
		// Hidden at build time; renderWiPhoneNumber decides whether to show it, based on whether
		// any secondary numbers exist.
		this.buynumButton.setVisible(false);

		this.wnumPanel.add(this.buynumButton);

		this.premiumPanel.add(this.wnumPanel);

		this.wiphonenumCommPanel.setBorder(javax.swing.BorderFactory
				.createEmptyBorder(0, 20, 16, 20));
		this.wiphonenumCommPanel.setLayout(new javax.swing.BoxLayout(
				this.wiphonenumCommPanel, BoxLayout.LINE_AXIS));

		this.wiphonenumCommentLabel.setFont(Constants.FONT.deriveFont(11f));
		this.wiphonenumCommentLabel.setHorizontalAlignment(SwingConstants.LEFT);
		this.wiphonenumCommentLabel.setText("<html>" + res_.getI18NString("jalletec.mieidati.wiphonenumber_desc")
				);
		this.wiphonenumCommPanel.add(this.wiphonenumCommentLabel);

		this.premiumPanel.add(this.wiphonenumCommPanel);

		this.containerPanel.add(this.premiumPanel);
		this.containerPanel.add(this.filler2);

		this.jPanel3.setBorder(javax.swing.BorderFactory.createEmptyBorder(20, 0,
				0, 0));
		this.jPanel3.setLayout(new javax.swing.BoxLayout(this.jPanel3, javax.swing.BoxLayout.LINE_AXIS));
		this.jPanel3.add(this.filler3);

		this.okButton.setFont(Constants.FONT.deriveFont(12f));
		this.okButton.setText("OK");
		this.okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				MieiDatiDialog.this.setVisible(false);
			}
		});

		this.jPanel3.add(this.okButton);

		this.containerPanel.add(this.jPanel3);

		// mainPanel comes from WiphoneFrame, and its background was set in the constructor.
		this.mainPanel.add(this.containerPanel, java.awt.BorderLayout.CENTER);

		this.pack();
	}

	private TransparentPanel accountDataPanel;

	private TransparentPanel accountPanel;

	private TransparentPanel avatarPanel;

	private TransparentPanel ccommPanel;

	private TransparentPanel wiphonenumCommPanel;

	private TransparentPanel containerPanel;

	private javax.swing.JButton creditButton;

	private javax.swing.JButton buynumButton;

	private javax.swing.JLabel creditCommentLabel;

	private javax.swing.JLabel wiphonenumCommentLabel;

	private javax.swing.JLabel creditLabel;

	private TransparentPanel creditPanel;

	private javax.swing.JLabel emailLabel;

	private javax.swing.Box.Filler filler1;

	private javax.swing.Box.Filler filler10;

	private javax.swing.Box.Filler filler11;

	private javax.swing.Box.Filler filler2;

	private javax.swing.Box.Filler filler3;

	private javax.swing.Box.Filler filler4;

	private javax.swing.Box.Filler filler5;

	private javax.swing.Box.Filler filler6;

	private javax.swing.Box.Filler filler7;

	private javax.swing.Box.Filler filler8;

	private javax.swing.Box.Filler filler9;

	private BackgroundButton inviteButton;

	private TransparentPanel jPanel3;

	private javax.swing.JLabel msisdnLabel;

	private javax.swing.JLabel nameLabel;

	private javax.swing.JButton okButton;

	private javax.swing.JPanel premiumPanel;

	private javax.swing.JButton selfcareButton;

	private TransparentPanel selfcarePane;

	private javax.swing.JLabel serviziPremiumLabel;

	private TransparentPanel spLabelPanel;

	private javax.swing.JLabel wnumLabel;

	private TransparentPanel wnumPanel;

	/**
	 * Stores the new bytes and redraws the framed image, keeping currentImage equal to what is
	 * displayed.
	 */
	public void avatarChanged(final AvatarEvent event) {
		this.currentImage = event.getNewAvatar();
		avatar.setImageIcon(this.currentImage);
	}

	/**
	 * Each call starts a new thread that shows the loading text, then blocks in refreshCredit for
	 * the credit string. The label changes to label: value only if the frame is visible once that
	 * call returns, so a fetch that finishes after the frame is hidden leaves the loading text.
	 */
	private void delayedGetCredit() {
		
		final String creditLoading = res_.getI18NString("jalletec.mieidati.creditloading");
		final String creditLabel = res_.getI18NString("jalletec.mieidati.creditlabel") + ": ";

		new Thread() {
			@Override
			public void run() {
				MieiDatiDialog.this.creditLabel.setText(creditLoading);
				final String c = MieiDatiDialog.this.mainFrame.refreshCredit();
				if(MieiDatiDialog.this.isVisible()) {
					MieiDatiDialog.this.creditLabel.setText(creditLabel + c);
				}	
			}
		}.start();
	}

	/**
	 * Writes the prefix first, then appends the secondary usernames when they are non-empty,
	 * changing a leading 00 to +, and hides the buy button. With null or an empty string only the
	 * prefix remains and the buy button is shown. A null argument falls back to the shared
	 * authentication client.
	 */
	private void renderWiPhoneNumber(JalletecAuthenticationClient tca) 
	{
		if(tca == null)
			tca = JalletecAuthenticationClient.getInstance();

		boolean showbuybtn = true;
		String s = res_.getI18NString("jalletec.mieidati.winumber") + ": ";
		wnumLabel.setText(s);
		if(tca != null){
			String winumbers = tca.getSipSecondaryPublicUsernames();
			if( winumbers != null && winumbers.length() > 0) {
				s += winumbers.replaceFirst("^00", "+");
				wnumLabel.setText(s);
				showbuybtn = false;
			}
		}
		buynumButton.setVisible(showbuybtn);
	}

	/**
	 * Shows the cached numbers at once, then refreshes authentication on a background thread and
	 * renders again, so newly bought numbers appear without reopening the frame.
	 */
	private void refreshWiPhoneNumber()
	{
		final JalletecAuthenticationClient tca = JalletecAuthenticationClient.getInstance();
		renderWiPhoneNumber(tca);
		new Thread(){
			@Override
			public void run() {
				tca.refreshAuthentication();
				renderWiPhoneNumber(tca);
			}
		}.start();
	}


	private void launchWebPage(final String href) {

		JalletecUtils.launchWebPage(href);
	}

	/**
	 * Showing and hiding both start a credit fetch; the secondary numbers are refreshed only when
	 * the frame is shown.
	 */
	@Override
	public void setVisible(boolean isVisible)
	{
		super.setVisible(isVisible);
		delayedGetCredit();
		if(isVisible) {
			refreshWiPhoneNumber();
		}
	}
	/**
	 * Same order as the one-argument form, for callers that also choose whether WiphoneFrame
	 * packs.
	 */
	public void setVisible(final boolean isVisible, final boolean isPackEnabled)
	{
		super.setVisible(isVisible, isPackEnabled);
		delayedGetCredit();
		if(isVisible) {
			refreshWiPhoneNumber();
		}
	}	
	/**
	 * Hides the frame instead of releasing it, so the instance kept by getInstance, with its
	 * avatar listener, stays usable for the next showing.
	 */
	public void dispose()
	{
		this.setVisible(false);
	}

	private String mydisplayname;
}
