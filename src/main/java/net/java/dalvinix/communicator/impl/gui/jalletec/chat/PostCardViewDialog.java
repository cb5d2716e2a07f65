/*
 * Shows a received postcard in its own window. The postcard ID is read as a URL and the image is
 * fetched asynchronously through PostcardsAPI, which reports back to this observer. Until a
 * callback arrives, the card area shows a progress image, and the text pane and answer bar stay
 * hidden. onGetImageFinished or onError then runs on the Swing event thread through invokeLater,
 * reveals both parts and repacks the window. The answer button opens a FlickrSelectionDialog on
 * the same chat session.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.main.chat.ChatSession;
import net.java.dalvinix.communicator.impl.gui.jalletec.BackgroundButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.BackgroundPanel;
import net.java.dalvinix.communicator.impl.gui.jalletec.WiphoneFrame;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.FlickrSearchResults;
import jalletec.PostCardPreset;
import jalletec.PostcardsAPI;

public class PostCardViewDialog extends WiphoneFrame implements PostcardsAPI.Observer, ActionListener {
	/**
	 * Action command set on the answer button and matched in actionPerformed.
	 */
	private static String ANSWER = "answer";
	
	private IndoonaMessage indoonaMessage;
	/**
	 * Created with this dialog as its observer, so the load result comes back through onError or
	 * onGetImageFinished.
	 */
	private PostcardsAPI postcardAPI=null;
	
	JPanel txtPanel;
	/**
	 * Built at field initialisation, so its label already exists when the constructor passes it to
	 * loadImage.
	 */
	CardPanel cardPanel = new CardPanel();
	JLabel chatPreviewLabel;
	JLabel ccLabel;
	JButton answerButton;
	ChatSession chat;
	JPanel buttonsPanel;
	
	public PostCardViewDialog(ChatSession chatsession,IndoonaMessage im,JLabel previewLabel) {
		super(res_.getI18NString("jalletec.chat.postcardtitle", new String[]{im.getContactName()}));
		chat=chatsession;
		postcardAPI=new PostcardsAPI(this);
		chatPreviewLabel=previewLabel;
		// Clearing the minimum size lets the first pack fit the progress image only;
		// onGetImageFinished later sets a real minimum.
		setMinimumSize(null);
		setResizable(false);
		indoonaMessage = im;
		String pcid = indoonaMessage.getPostcardID();
		
		// The postcard ID is used as the image URL. If it is malformed, fu stays null, no load
		// starts, and the error view is shown through onError.
		URL fu = null;
		try {
			fu = new URL(pcid);
		}catch (MalformedURLException ex) {
			onError(null, ex.getMessage());
		}

		// The load is started only for a well-formed URL; the card label becomes the component
		// handed back to onGetImageFinished.
		if(fu!=null)
			postcardAPI.loadImage(cardPanel.getLabel(),fu,false);

		String author = indoonaMessage.getPCAuthor();
		final boolean cc=indoonaMessage.getCC();

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.white);
		panel.setBorder(BorderFactory.createEmptyBorder(30,20,20,20));

		// The creative icon is shown only when the CC flag is set; otherwise the label shows just
		// the author text.
		ImageIcon ico = null;
		if (cc)
			ico=res_.getImage("jalletec.chat.postcards.creative");
		ccLabel=new JLabel(author,ico,SwingConstants.RIGHT);
		ccLabel.setFont(Constants.FONT.deriveFont(12f));
		ccLabel.setForeground(Color.gray);
		TransparentPanel imagePanel = new TransparentPanel(new BorderLayout());
		imagePanel.add(cardPanel,BorderLayout.CENTER);
		imagePanel.add(ccLabel,BorderLayout.SOUTH);
		panel.add(imagePanel, BorderLayout.WEST);

		String txt = im.getTextMessage();
		txtPanel = new JPanel(new BorderLayout(5,10));
		// Fixes the text column at 240 pixels wide; the nominal height of 10 leaves the row height
		// to the taller image column.
		txtPanel.setPreferredSize(new Dimension(240,10));
		txtPanel.setBackground(Color.white);
		txtPanel.setBorder(BorderFactory.createEmptyBorder(5,15,5,10));
		JLabel stampLabel=new JLabel(new ImageIcon(ImageLoader.getImage(ImageLoader.CHAT_PCARD_STAMP)));
		stampLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		txtPanel.add(stampLabel, BorderLayout.NORTH);
		JTextPane ta = new JTextPane();
		ta.setText(txt);
		ta.setFont(Constants.FONT.deriveFont(14f));
		ta.setEditable(false);
		ta.setOpaque(false);
		txtPanel.add(ta, BorderLayout.CENTER);
				
		answerButton = new BackgroundButton(
				res_.getImage("service.gui.buttons.BGN90PX").getImage());	                
		answerButton.setFont(Constants.FONT.deriveFont(14f));
		answerButton.setText(res_.getI18NString("jalletec.postcards.answer"));
		answerButton.setActionCommand(ANSWER);
		answerButton.addActionListener(this);
		
		buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
		buttonsPanel.setBackground(new Color(0xefefef));
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));
		buttonsPanel.setPreferredSize(new Dimension(10,50));
		
		buttonsPanel.add(Box.createHorizontalGlue());
		buttonsPanel.add(answerButton);
		buttonsPanel.add(Box.createHorizontalStrut(10));
		// Hidden until a load callback, so the answer button cannot be used while the card is
		// still loading.
		buttonsPanel.setVisible(false);
		
		panel.add(txtPanel, BorderLayout.CENTER);		
		txtPanel.setVisible(false);
		
		mainPanel.add(panel, BorderLayout.CENTER);		
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
		pack();
		setVisible(true);		
	}

	public void onError(String errorCode, String errorMessage) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				cardPanel.showError();
				if (txtPanel != null)
					txtPanel.setVisible(true);
				buttonsPanel.setVisible(true);
				pack();
				repaint();
			}
		});		
	}

	/**
	 * The image is scaled to fit within 640 by 640 and set on the component that was passed to
	 * loadImage, so the window then packs around the real card.
	 */
	public void onGetImageFinished(final Image img, final Component c) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (c instanceof JLabel) {
					JLabel lbl = (JLabel) c;
					Image i = ImageUtils.scaleImageWithinBounds(img, 640, 640);
					ImageIcon cardicon = new ImageIcon(i);
					lbl.setIcon(cardicon);
					lbl.setVerticalAlignment(SwingConstants.CENTER);
				}
				if (txtPanel != null)
					txtPanel.setVisible(true);
				buttonsPanel.setVisible(true);
				// Set before pack, so the finished window is never shorter than 380 pixels.
				setMinimumSize(new Dimension(100, 380));
				pack();
				repaint();	
				setSizeAndLocation();
			}
		});		
	}
	
	/**
	 * Required by the observer interface; this dialog starts no Flickr searches.
	 */
	public void onFlickrSearchFinished(FlickrSearchResults fsr) {}

	/**
	 * Required by the observer interface; this dialog requests no configuration.
	 */
	public void onGetConfigFinished(List<PostCardPreset> presets, String photoSource) {}

	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if(action.equals(ANSWER)) {
			// Opens a new selection dialog for replying in the same chat; this window stays open.
			FlickrSelectionDialog d = new FlickrSelectionDialog(chat);
			d.setVisible(true);
		}		
	}
	
	/**
	 * Holds the card label, which shows the progress image until it is replaced by the postcard or
	 * by the error view.
	 */
	private class CardPanel extends TransparentPanel {
		private JLabel cardLbl;
		public CardPanel() {
			super(new BorderLayout());
			cardLbl = new JLabel(res_.getImage("jalletec.wizard.progressbar"));
			cardLbl.setVerticalAlignment(SwingConstants.TOP);
			add(cardLbl, BorderLayout.CENTER);
		}
		public JLabel getLabel() {
			return cardLbl;
		}
		public void showError() {
			// Removes the card label so the error panel takes the whole centre area.
			removeAll();
			BackgroundPanel p = new BackgroundPanel(
					res_.getImage("jalletec.chat.pcard.nocartolina").getImage(), new BorderLayout());
			add(p, BorderLayout.CENTER);
			JLabel lbl = new JLabel(res_.getI18NString("jalletec.postcards.nocartolina"));
			lbl.setFont(Constants.FONT.deriveFont(16f));
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			lbl.setVerticalAlignment(SwingConstants.CENTER);
			p.add(lbl, BorderLayout.CENTER);
		}
	}
}
