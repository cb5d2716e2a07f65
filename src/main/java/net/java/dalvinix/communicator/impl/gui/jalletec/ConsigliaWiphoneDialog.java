/*
 * Builds a window in which the user invites others by mail, with a row of buttons below that open
 * Facebook or Twitter share pages in the browser. The constructor runs createLayout, which fills
 * the header, the sender name, the prefilled message and the invite button and sets up the shared
 * constraints c. It then runs createViralPanel. Last, it puts either one recipient field or an
 * EmailListBox in row 1 of mailPanel. Whether emailList is null decides both what that row holds
 * and how the invite button sends. A send, or any failure, ends in a popup.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.SIPCommBorders;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.CABS;
import jalletec.JalletecAuthenticationClient;
import jalletec.JalletecMainConfiguration;

public class ConsigliaWiphoneDialog extends WiphoneFrame
{  
	private DefaultEdit nomeMittente;
	private DefaultEdit emailDestinatario;
	private JTextArea textMsg = new JTextArea();
	JLabel headerLabel = new JLabel();
	TransparentPanel mailPanel= new TransparentPanel(new GridBagLayout());
	/**
	 * Base constraints for every cell of mailPanel; each cell works on a clone, so the settings
	 * made in createLayout stay unchanged for later cells.
	 */
	GridBagConstraints c = new GridBagConstraints();
	/**
	 * Null whenever a single recipient field is shown; the invite button and setVisible test it to
	 * choose their path.
	 */
	EmailListBox emailList;
	String toEmail;
	public boolean singleMailLayout;
	
	/**
	 * A null toEmail asks for the address list; any given address, even an empty one, forces the
	 * single field, prefilled with it.
	 */
	public ConsigliaWiphoneDialog(String displayName,String toEmail)
	{
		super(res_.getI18NString("jalletec.consiglia.title"));
		// Must run before row 1 is added below, because the clones made here rely on the insets,
		// anchor and fill that createLayout puts on c.
		createLayout(displayName);
		createViralPanel();
		this.toEmail=toEmail;
		singleMailLayout=false;
		if (toEmail==null)
		{
			emailList = new EmailListBox();
			// An address list with zero entries falls back to a blank single recipient field.
			if (emailList.getEmailCount()==0)
			{
				singleMailLayout=true;
				toEmail="";
				emailList=null;
			}	
		}
		else
		{
			singleMailLayout=true;
		}
		if (singleMailLayout)
		{
			emailDestinatario = new DefaultEdit(toEmail);
			// Row 1 sits between the name row 0 and the message row 2 that createLayout added; the
			// label keeps its width while the field takes all extra width.
			GridBagConstraints c1 = (GridBagConstraints)c.clone();
			c1.gridy=1; 
			c1.gridx=0; 
			c1.weightx=0;
			mailPanel.add(new WiphoneLabel(res_.getI18NString("jalletec.consiglia.destinatario")),c1);
			c1.gridx=1; 
			c1.weightx=1;
			mailPanel.add(emailDestinatario,c1);
		}
		else
		{
			// The list spans both columns and has weighty 0.6 against the message's 0.5, so it
			// gets about 55% of the spare height and the message about 45%; in the single-field
			// layout the message gets all of it.
			GridBagConstraints c3 = (GridBagConstraints)c.clone();
			c3.gridy=1; 
			c3.gridx=0; 
			c3.weightx=1;
			c3.gridwidth=2;
			c3.weighty=0.6f;
			c3.fill=GridBagConstraints.BOTH;
			mailPanel.add(emailList,c3);
		}
		
		Dimension d = new Dimension(450, 650);
        setMinimumSize(d);
        setPreferredSize(d);
        setSize(d);
        setResizable(false);
	}
	
	private void noEmailsLayout()
	{
			mainPanel.setBackground(new Color(res_.getColor("service.gui.MAIN_BACKGROUND")));
			mainPanel.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
			TransparentPanel tp = new TransparentPanel(new BorderLayout());
			JLabel message = new JLabel();
			message.setText("<html>" + res_.getI18NString("jalletec.consiglia.noemails_error"));
		    message.setFont(Constants.FONT.deriveFont(12f));
		    tp.add(message,BorderLayout.CENTER);
		    TransparentPanel tp1= new TransparentPanel(new BorderLayout());
		    tp1.setBorder(BorderFactory.createEmptyBorder(20,0,0,0));
		    JButton okButton= new JButton("OK");
			okButton.setFont(Constants.FONT.deriveFont(12f));
		    tp1.add(okButton,BorderLayout.EAST);
		    tp.add(tp1,BorderLayout.SOUTH);
		    mainPanel.add(tp,BorderLayout.CENTER);
		    okButton.addActionListener(new ActionListener()
		    {
		        public void actionPerformed(ActionEvent e)
		        {
		        	dispose();
		        }
		    });
			
	}
	/**
	 * Adds a rounded panel to mainPanel's south edge, so the returned panel is already placed.
	 * Each button builds a share URL from the configuration and localized text and hands it to the
	 * browser launcher.
	 */
	private JPanel createViralPanel()
	{
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createCompoundBorder(SIPCommBorders.getRoundBorder(), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		p.setBackground(new Color(res_.getColor("jalletec.social.frameBackground")));
		
		JLabel inviteSocial = new JLabel("<html>" + res_.getI18NString("jalletec.gui.social.inviteToShare"));
		inviteSocial.setFont(Constants.FONT);
		inviteSocial.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
		p.add(inviteSocial, BorderLayout.NORTH);
		
		ImageIcon fbIco = res_.getImage("jalletec.social.facebook");

		JButton facebookButton = new JButton(fbIco);
		facebookButton.setOpaque(false);
		facebookButton.setBorder(null);
		p.add(facebookButton, BorderLayout.WEST);
		
		
		ImageIcon twtIco = res_.getImage("jalletec.social.twitter");
		JButton twitterButton = new JButton(twtIco);
		twitterButton.setOpaque(false);
		twitterButton.setBorder(null);
		p.add(twitterButton, BorderLayout.EAST);
		
		mainPanel.add(p, BorderLayout.SOUTH);
		
		facebookButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JalletecMainConfiguration tc = JalletecMainConfiguration.getInstance();
				
				String appID = tc.getFacebookAppID();
				String picture = tc.getAppPictureURL();
				String mainURL = tc.getMainURL();
				String thanksURL = tc.getThanksForSharingURL();
				
				String downLoadURL = tc.getDownloadURL();
				String fbName = res_.getI18NString("jalletec.gui.social.facebook.name");
				String fbCaption = res_.getI18NString("jalletec.gui.social.facebook.caption");
				String fbDownloadIt = res_.getI18NString("jalletec.gui.social.facebook.DOWNLOAD_IT");
				String.format("{\"%1$s\":{\"text\":\"%2$s\",\"href\":\"%2$s\"}}",fbDownloadIt,downLoadURL);
				
				String fbDesc = res_.getI18NString("jalletec.gui.social.facebook.DESCR");
				
				// Every value except the app id is URL-encoded as UTF-8, so a name "Call free"
				// becomes "Call+free". Any exception, from encoding or the launcher, becomes an
				// error popup with its text and is not propagated.
				try {
					String fbURL = 
							"http://www.facebook.com/dialog/feed?app_id="+appID+"&"+
							"link="+URLEncoder.encode(mainURL, "UTF-8")+"&"+
							"picture="+URLEncoder.encode(picture, "UTF-8")+"&"+
							"name="+URLEncoder.encode(fbName, "UTF-8")+"&"+
							"caption="+URLEncoder.encode(fbCaption, "UTF-8")+"&"+
							"description="+URLEncoder.encode(fbDesc, "UTF-8")+"&"+
							"redirect_uri="+URLEncoder.encode(thanksURL, "UTF-8");
					
					GuiActivator.getBrowserLauncher().openURL(fbURL);
				}catch(Exception ex) {
					voidMailMessage(ex.toString());
				}
				
			}
		});

		
		twitterButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JalletecMainConfiguration tc = JalletecMainConfiguration.getInstance();
				String downloadURL = tc.getDownloadURL();
				String msg = res_.getI18NString("jalletec.gui.social.twitter.message");
				
				try {
					// The download URL and the localized message are encoded the same way;
					// failures go to the same error popup.
					String tweetURL = 
							"https://twitter.com/intent/tweet?url="+URLEncoder.encode(downloadURL, "UTF-8")+"&"+
							"text="+URLEncoder.encode(msg, "UTF-8");
					
					GuiActivator.getBrowserLauncher().openURL(tweetURL);
				}catch(Exception ex) {
					voidMailMessage(ex.toString());
				}				
			}
		});
		
		return p;
	}
	
	/**
	 * Fills mainPanel's north with the header and its center with mailPanel. The rows placed here
	 * are 0 (sender name), 2 (message), 3 (italic label) and 4 (invite button); row 1 is left for
	 * the constructor.
	 */
	private void createLayout(String displayName)
	{
		JalletecAuthenticationClient tc = JalletecAuthenticationClient.getInstance();
		mainPanel.setBackground(new Color(res_.getColor("service.gui.MAIN_BACKGROUND")));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
		headerLabel.setText("<html>" + res_.getI18NString("jalletec.consiglia.textheader"));
		headerLabel.setFont(Constants.FONT.deriveFont(12f));
		mainPanel.add(headerLabel,BorderLayout.NORTH);
		if(displayName==null)
		{
			displayName=JalletecAuthenticationClient.getDisplayName();
		}
		nomeMittente= new DefaultEdit(displayName);
		textMsg.setLineWrap(true);
		textMsg.setWrapStyleWord(true);
		textMsg.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		textMsg.setFont(Constants.FONT.deriveFont(11f));
		// The three values fill the localized message's placeholders in this order: user id, phone
		// number, download URL.
		String[] repl = new String[3];
		repl[0]=tc.getUserID();
		// Only the first "00" becomes "+", so "00393331234567" gives "+393331234567". A number
		// with no "00" is kept as it is.
		repl[1]=tc.getMSISDN().replaceFirst("00","+");
		repl[2]=JalletecMainConfiguration.getInstance().getDownloadURL();
		textMsg.setText(res_.getI18NString("jalletec.consiglia.messaggiopersonale",repl));

		mailPanel.setBorder(BorderFactory.createEmptyBorder(20,0,0,0));
		c.insets = new Insets(0,0,10,0);
		c.anchor = GridBagConstraints.LINE_START;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.weightx=0;
		c.weighty=0;
		
		GridBagConstraints c1 = (GridBagConstraints)c.clone();
		c1.gridy=0; 
		c1.gridx=0; 
		c1.weightx=0;
		c1.insets = new Insets(0,0,10,10);
		mailPanel.add(new WiphoneLabel(res_.getI18NString("jalletec.consiglia.tuonome")),c1);
		c1.gridx=1; 
		c1.weightx=1;
		c1.insets = new Insets(0,0,10,0);
		c1.anchor = GridBagConstraints.LINE_END;
		mailPanel.add(nomeMittente,c1);
		
		GridBagConstraints c2 = (GridBagConstraints)c.clone();
		c2.gridy=2; 
		c2.gridx=0; 
		c2.weightx=1;
		c2.gridwidth=2;
		c2.weighty=0.5;
		c2.fill=GridBagConstraints.BOTH;
		// The text wraps at word boundaries, so the pane never shows a horizontal bar and always
		// shows a vertical one.
		JScrollPane textPane = new JScrollPane(textMsg,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		textPane.setBorder(SIPCommBorders.getRoundBorder());
		mailPanel.add(textPane,c2);
				
		GridBagConstraints c3 = (GridBagConstraints)c.clone();
		c3.gridy=3; 
		c3.gridx=0; 
		c3.weightx=1;
		c3.gridwidth=2;
		WiphoneLabel mlbl=new WiphoneLabel(res_.getI18NString("jalletec.consiglia.messaggiolabel"));
		mlbl.setFont(Constants.FONT.deriveFont(Font.ITALIC,12f));
		mailPanel.add(mlbl,c3);
		
		GridBagConstraints c4 = (GridBagConstraints)c.clone();
		c4.gridy=4; 
		c4.gridx=0; 
		c4.weightx=0;
		c4.gridwidth=2;
		TransparentPanel tp3 = new TransparentPanel(new BorderLayout());
		tp3.setBorder(BorderFactory.createEmptyBorder(0,0,20,0));
		JButton invitaButton = new JButton(res_.getI18NString("jalletec.consiglia.invitabutton"));
		invitaButton.setFont(Constants.FONT.deriveFont(12f));
		tp3.add(invitaButton,BorderLayout.EAST);
		mailPanel.add(tp3,c4);
		
		mainPanel.add(mailPanel,BorderLayout.CENTER);
		
		// Deferred until queued events have run, so the scroll to the top happens after the
		// prefilled text is laid out, and the message shows from its first line.
		if(textPane.getVerticalScrollBar()!=null){
			SwingUtilities.invokeLater(new Runnable()
			{

				@Override
				public void run() {
					textPane.getVerticalScrollBar().setValue(0);
				}
			});
		}
		
		invitaButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A null list means the single field is in use. Its text must pass isValidEmail
				// before one mail is sent; otherwise an error popup appears and the window stays
				// open.
				if (emailList==null)
				{
					String mail=emailDestinatario.getText();
					if (JalletecAuthenticationClient.isValidEmail(mail))
					{
						CABS.getInstance().sendMail(nomeMittente.getText(),emailDestinatario.getText(), textMsg.getText());
						closeMessage();
					}
					else
					{
						voidMailMessage(res_.getI18NString("jalletec.consiglia.nomail_msg"));
					}
				}
				else
				{
					// In the list layout at least one address must be selected, and the selection
					// is read again for sending. An empty selection shows an error and keeps the
					// window open.
					ArrayList<String> mails=emailList.getSelectedMails();
					if (!mails.isEmpty())
					{
						CABS.getInstance().sendMails(nomeMittente.getText(),emailList.getSelectedMails(), textMsg.getText());
						closeMessage();
					}
					else
					{
						voidMailMessage(res_.getI18NString("jalletec.consiglia.nomails_msg"));
					}
				}
			}
        });
	}
	/**
	 * Error popup (type 0) titled like the finish dialog; the window stays open.
	 */
	@SuppressWarnings("deprecation")
    private void voidMailMessage(String msg)
    {
		  // 0: error message type
		  GuiActivator.getUIService().getPopupDialog().showMessagePopupDialog(
	                msg,
				    res_.getI18NString("jalletec.consiglia.finishdialog_title"),
	                0);
    }
	
	/**
	 * Closes this window first, then confirms the send with an information popup (type 1).
	 */
	@SuppressWarnings("deprecation")
    private void closeMessage()
    {
		this.dispose();
		// 1: information message type
        GuiActivator.getUIService().getPopupDialog().showMessagePopupDialog(
        		res_.getI18NString("jalletec.consiglia.finishdialog_msg"),
        		res_.getI18NString("jalletec.consiglia.finishdialog_title"),
                1);
    }
	
	/**
	 * The list loads its addresses each time the window is shown. Hiding the window passes
	 * straight through.
	 */
	public void setVisible(boolean b)
	{
		if (b)
		{
			if (emailList!=null)
				emailList.loadMail();
		}	
		super.setVisible(b);
	}
}
