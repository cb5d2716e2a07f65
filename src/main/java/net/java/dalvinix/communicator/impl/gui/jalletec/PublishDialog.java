/*
 * Modal dialog that publishes a short text, optionally with a picture, sound or movie, through
 * SocialHandler. When built with a contact and message ID, it loads that message's text and media
 * preview from history. Without them, the user types a message and attaches a file through the
 * selector controls or by drag and paste, and setFile records it. Pressing OK either publishes
 * straight away or first uploads the media with a progress bar; SocialHandler then calls back into
 * onFileUploaded, transferred or onError. publishMessage replaces the form with a result panel and
 * closes the dialog after a short countdown.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.jalletec.chat.IndoonaMessage;
import net.java.dalvinix.communicator.impl.gui.jalletec.chat.MessagingPlusSelector;
import net.java.dalvinix.communicator.impl.gui.jalletec.chat.SendFileDialog;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.neomedia.codec.FFmpeg;
import net.java.dalvinix.communicator.service.httputil.CustomMultiPartEntity;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.Message;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.OSUtils;
import net.java.dalvinix.communicator.util.swing.ExtendedTransferHandler;
import net.java.dalvinix.communicator.util.swing.SIPCommMenuBar;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.MessagingPlusCache;
import jalletec.PPMFile;
import jalletec.SocialHandler;

public class PublishDialog
	extends WiphoneDialog
	implements SocialHandler.Observer, CustomMultiPartEntity.ProgressListener
{

    /**
     * Built with this dialog as its progress listener. Cancel sets its stop flag before the dialog
     * is disposed.
     */
    CustomMultiPartEntity multipartContent;
    private JProgressBar		pbar;

	String 			messageID_			= null;
	Contact			contact_			= null;
	
	/**
	 * Set to true only when SocialHandler accepts the message in publishMessage.
	 */
	boolean			published_			= false;
	
	/**
	 * Non-null only when a history message was found. Its presence lets OK stay enabled even with
	 * empty text.
	 */
	IndoonaMessage	im					= null;
	
	TransparentPanel 	centerPanel 	= new TransparentPanel(new BorderLayout(10, 10));
	
	DefaultTextArea			messageArea 	= new DefaultTextArea();
	JLabel					preview			= new JLabel();
	JLabel					header			= new JLabel("<html>" + res_.getI18NString("jalletec.social.publish.title") + "</html>");
	
	/**
	 * Enforced by the document filter and used for the remaining-characters counter.
	 */
	int				MAX_PUBLISH_CHARS	= 300;
	/**
	 * 10 MiB, which is 10,485,760 bytes. setFile rejects larger files.
	 */
	long			MAX_DIM_FILE		= 1024*1024*10;
	
	JLabel			remainingLabel		= new JLabel();
	

	public PublishDialog()
	{
		this(null, null);
	}
	
	/**
	 * A null contact selects the external-conversation mode, with media selectors and
	 * drag-and-drop. Otherwise msgID is looked up in that contact's history.
	 */
	public PublishDialog(Contact contact, String msgID)
	{
		super("indoona");
		
		setModal(true);
		
		setPreferredSize(null);
		centerPanel.setPreferredSize(new Dimension(340, 170));
		
		messageArea.setDefaultTxt(res_.getI18NString("jalletec.social.publish.writemessage"));
		messageArea.setWrapStyleWord(true);
		messageArea.setLineWrap(true);
		// Every edit refreshes both the counter and the enabled state of OK.
		messageArea.getDocument().addDocumentListener(new DocumentListener()
		{

			public void changedUpdate(DocumentEvent e)
			{
				enableOkButton();
			}
			public void removeUpdate(DocumentEvent e)
			{
				enableOkButton();
			}
			public void insertUpdate(DocumentEvent e)
			{
				enableOkButton();
			}
		});
		
		// Enter triggers OK instead of inserting a newline. The event is consumed so that the key
		// does not reach the text area.
		messageArea.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				int key = e.getKeyCode();
				if(key == KeyEvent.VK_ENTER)
				{
					okButton.doClick();
					e.consume();
				}
			}
		});
		
		// Caps the text length at MAX_PUBLISH_CHARS. The cast assumes the text area uses an
		// AbstractDocument.
		AbstractDocument pDoc = (AbstractDocument) messageArea.getDocument();
	    pDoc.setDocumentFilter(new DocumentFilterSize(MAX_PUBLISH_CHARS));
		
		contact_ = contact;
		messageID_ = msgID;
		
		// Stays disabled until there is text or a loaded message.
		okButton.setEnabled(false);
		
		SIPCommMenuBar toolbar = new SIPCommMenuBar();
		TransparentPanel messagePanel = new TransparentPanel(new BorderLayout(10, 10));
		
		if(contact_ != null) {
			// If no message matches, the dialog stays in contact mode with an empty form and no
			// selectors.
			Object o = GuiActivator.getMetaHistoryService().getMessage(contact_, messageID_);
			if(o != null){
				im = new IndoonaMessage((Message)o);
				String txt = im.getTextMessage();
				if(txt != null)
					messageArea.setText(txt);
				ImageIcon ico = im.getPreviewIcon();
				if(ico != null)
				{
					preview.setIcon(ico);
					
					centerPanel.add(preview, BorderLayout.WEST);
				}
				// Enabled even if the loaded text is empty, because the message may carry only
				// media.
				okButton.setEnabled(true);
			}
		} else {//conversazione esterna
			MessagingPlusSelector mps = new MessagingPlusSelector(false, PublishDialog.this);
			for(Component c:mps.getComponentList()){
				toolbar.add(c);
				toolbar.add(Box.createHorizontalStrut(10));
			}
			// Drop and paste handling is installed only in external mode.
			messageArea.setTransferHandler(new PublishDialogTransferHandler());
		}
		toolbar.add(Box.createHorizontalGlue());
		toolbar.add(remainingLabel);
		updateRemainingLabel();
		
		messagePanel.add(toolbar, BorderLayout.SOUTH);
		multipartContent = new CustomMultiPartEntity(this);
		header.setFont(Constants.FONT.deriveFont(15f));
		mainPanel.add(header, BorderLayout.NORTH);

		JScrollPane scroll = new JScrollPane(messageArea, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		scroll.setBorder(null);
		messagePanel.add(scroll, BorderLayout.CENTER);
		
		TransparentPanel voidP = new TransparentPanel();
		voidP.setPreferredSize(new Dimension(150, 14));
		voidP.setMaximumSize(new Dimension(150, 14));
		voidP.setMinimumSize(new Dimension(150, 14));
		
		centerPanel.add(messagePanel, BorderLayout.CENTER);
		centerPanel.add(voidP, BorderLayout.SOUTH);
		
		mainPanel.add(centerPanel, BorderLayout.CENTER);

		okButton.setText(res_.getI18NString("jalletec.social.publish.button"));
		okButton.requestFocus();
		pack();
	}
	
	public boolean isPublished(){
		return published_;
	}
	
	public CustomMultiPartEntity getMultipartContent(){
		return multipartContent;
	}
	
	/**
	 * OK is disabled only when the text is empty and no history message is loaded.
	 */
	private void enableOkButton()
	{
		String txt = messageArea.getText();
		updateRemainingLabel();
		if (txt.length() == 0 && im == null)
			okButton.setEnabled(false);
		else
			okButton.setEnabled(true);
	}
	
	/**
	 * Remaining count is the limit minus the current length. For example, 280 typed characters
	 * leave 300 - 280 = 20.
	 */
	private void updateRemainingLabel()
	{
		int c = MAX_PUBLISH_CHARS - messageArea.getText().length();
		remainingLabel.setText(res_.getI18NString("jalletec.social.publish.remainingchars", new String [] {String.valueOf(c)}));
	}
	@Override
	protected void close(boolean escaped)
	{}
	String mediaType_ = "none";
	/**
	 * Without a history message, returns the type recorded by setFile ("none" until a file is
	 * accepted). With one, maps its message type, and any other type gets a fallback string.
	 */
	public String getMediaType()
	{
		if (im == null)
			return mediaType_;
		
		IndoonaMessage.IndoonaType it = im.getMsgType();
		if (it == IndoonaMessage.IndoonaType.MSGTYPE_PICTURE) 
			return "picture";
		else if (it == IndoonaMessage.IndoonaType.MSGTYPE_MOVIE)
			return "movie";
		else if (it == IndoonaMessage.IndoonaType.MSGTYPE_SOUND)
			return "sound";
		else return "BOH";
	}
	public boolean isSensitive()
	{
		return false;
	}
	public int licenseType()
	{
		return 0;
	}
	

	/**
	 * OK locks the text area and shows a wait cursor. If there is media, it uploads it and returns
	 * early; publishing then continues in onFileUploaded. Otherwise it publishes immediately.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if (o == okButton) 
		{
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			messageArea.setEditable(false);
			SocialHandler sh = SocialHandler.getInstance();
			String fileID = null;
			if(im != null)
				fileID = im.getFileID();
			if(fileID != null || mediaFile_ != null){
				// A file attached in this dialog takes precedence over the cached file of the
				// history message.
				File f = mediaFile_;
				if(f == null)
					f = MessagingPlusCache.getCache(fileID);
				
				pbar = new JProgressBar();
				pbar.setPreferredSize(new Dimension(150, 14));
				pbar.setMaximumSize(new Dimension(150, 14));
				pbar.setAlignmentX(0.5f);
				pbar.setMinimum(0);
				// The maximum is the file size in bytes, which the int cast holds at the 10 MiB
				// limit. transferred fills the bar toward this maximum.
				pbar.setMaximum((int)f.length());
				// Takes the SOUTH slot, so it replaces the blank spacer added by the constructor.
				centerPanel.add(pbar, BorderLayout.SOUTH);
				
				// Disabled so that the upload cannot be started twice. onError re-enables it.
				okButton.setEnabled(false);
				pack();
				validate();
				sh.uploadMedia(this, f);
				
				return ;
			} else{
				publishMessage(null);
			}
		}
		// Stops the multipart upload through its flag, then disposes the dialog. The countdown
		// timer also clicks this button to close.
		if (o == cancelButton)
		{	multipartContent.stop = true;
			dispose();
		}
			
	}
	/**
	 * Starts from the failure texts and error icon and switches them only if addMessage succeeds.
	 * fileID is null for text-only posts.
	 */
	private void publishMessage(String fileID)
	{
		String lblTxt 				= res_.getI18NString("jalletec.social.publish.labelKO");
		String headTxt 				= res_.getI18NString("jalletec.social.publish.headerKO");
		ImageIcon ico = new ImageIcon(net.java.dalvinix.communicator.impl.gui.utils.ImageLoader.getImage(net.java.dalvinix.communicator.impl.gui.utils.ImageLoader.ICONA_ERRORE));
		
		if(SocialHandler.getInstance().addMessage(messageArea.getText(), fileID, getMediaType()))
		{										
			lblTxt = res_.getI18NString("jalletec.social.publish.labelOK");
			headTxt = res_.getI18NString("jalletec.social.publish.headerOK");
			published_ = true;
			ico = new ImageIcon(net.java.dalvinix.communicator.impl.gui.utils.ImageLoader.getImage(net.java.dalvinix.communicator.impl.gui.utils.ImageLoader.ICONA_SPUNTA));
		} 
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
	    // The form is replaced by a single result label, and OK is hidden so only the cancel/close
	    // button remains.
	    centerPanel.removeAll();
	    JLabel lbl = new JLabel(lblTxt, ico, SwingConstants.CENTER);
	    lbl.setFont(Constants.FONT.deriveFont(13f));
	    header.setText(headTxt);
	    lbl.setOpaque(true);
	    lbl.setBackground(Color.white);
	    centerPanel.setBorder(BorderFactory
				.createLineBorder(new Color(0xCCCCCC)));
	    centerPanel.add(lbl, BorderLayout.CENTER);
	    okButton.setVisible(false);
	    pack();
	    validate();
	    
	    //chiudi dopo 5 secondi
	    final Timer t = new Timer();
	    // Runs at once and then every second, relabelling the close button (5), (4), ... (1).
	    // After the (1) tick the counter reaches 0, so the timer cancels itself and clicks the
	    // button, about 4 seconds after the first tick.
	    t.schedule(new TimerTask()
		{
			int counter = 5;
			public void run()
			{
				cancelButton.setText(res_.getI18NString("service.gui.CLOSE") + " (" + counter + ")");
				counter--;
				if(counter < 1)
				{
					t.cancel();
					cancelButton.doClick();
				}
			}
		}, 0l, 1000l);
	}
	/**
	 * Shows the generic failure warning; err is not displayed. Restores the cursor and re-enables
	 * OK so the user can retry.
	 */
	public void onError(String err)
	{
		ErrorDialog ed = new ErrorDialog(null, res_.getI18NString("service.gui.WARNING"), res_.getI18NString("jalletec.social.publish.headerKO"));
		ed.showDialog();
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		okButton.setEnabled(true);
	}
	/**
	 * num is added to the current value, so each call reports a byte delta. Calls that arrive
	 * before the progress bar exists are ignored.
	 */
	public void transferred(long num)
	{
		if(pbar != null){
			int current = pbar.getValue();
		    pbar.setValue(current + (int)num);
		    pbar.validate();
		}
	}
	public void onFileUploaded(String fileID)
	{
		publishMessage(fileID);
	}
	File mediaFile_ = null;
	/**
	 * Accepts only non-empty files up to MAX_DIM_FILE whose type is not the generic FILE type. An
	 * accepted file replaces any earlier one, sets mediaType_ and shows a preview, so when several
	 * files are dropped the last accepted one wins.
	 */
	public void setFile(File file)
	{
		if(file.length() <= MAX_DIM_FILE 
			&& file.length() != 0)
		{			
			try
            {
	            String t = SendFileDialog.SendFileFilter.getFileType(file); 
	            
				if(!t.equalsIgnoreCase(SendFileDialog.FILE))
				{
					mediaFile_ = file;
					
					//setto file
					if(t.equals(SendFileDialog.AUDIO)){
						mediaType_ = "sound";
						preview.setIcon(res_.getImage("jalletec.chat.altoparlante"));
						
					} else if(t.equals(SendFileDialog.FOTO)){
						mediaType_ = "picture";
						// The picture preview is scaled to fit within 50x50.
						BufferedImage img = ImageUtils.getBufferedImage(file.toURI().toURL());
						Image ico = ImageUtils.scaleImageWithinBounds(img, 50, 50);
						preview.setIcon(new ImageIcon(ico));
					}if(t.equals(SendFileDialog.VIDEO)){
						mediaType_ = "movie";
						
						// The video preview comes from a frame written to a fixed-name PPM file in
						// the temp directory, which each video overwrites, and is then scaled to
						// fit within 50x50.
						File picture = new File(System.getProperty("java.io.tmpdir") + File.separator + "extractedPic.ppm");
						FFmpeg.extract_ppmpicture(file.getAbsolutePath(), picture.getAbsolutePath(), 10);
						PPMFile ppm = new PPMFile(picture.getAbsolutePath());
						BufferedImage img = ImageUtils.getBufferedImage(ppm.getImage());
						Image ico = ImageUtils.scaleImageWithinBounds(img, 50, 50);
						preview.setIcon(new ImageIcon(ico));
					}
										
					centerPanel.add(preview, BorderLayout.WEST);
					pack();
				}
				else
					new ErrorDialog(null, 
						res_.getI18NString("service.gui.WARNING"), 
						res_.getI18NString("jalletec.csv.formatosconosciuto")).showDialog();
            }
            catch (Exception ex)
            {
            	// Read, decode and extraction failures are only logged, which can leave mediaFile_
            	// set without a preview.
            	logger.error(ex);
            }
		}
		else
		{
			logger.error("File: " + file + ", dimensioni: " + file.length());
			new ErrorDialog(null, "" + res_.getI18NString("service.gui.WARNING")
							, res_.getI18NString("jalletec.chat.scegli.warning_dim_max")).showDialog();
		}
			
	}
	
	/**
	 * Tries the flavors in this order: file list, plain text, then image. A file or text transfer
	 * that throws falls through to the next flavor.
	 */
	class PublishDialogTransferHandler extends ExtendedTransferHandler{
	    @Override
	    public boolean importData(JComponent comp, Transferable t)
	    {
	        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
	        {
	            try
	            {
	                Object o = t.getTransferData(DataFlavor.javaFileListFlavor);
	
	                if (o instanceof Collection<?>)
	                {
	                    @SuppressWarnings("unchecked")
	                    Collection<File> files = (Collection<File>)o;
	                    
	                    // Each file goes through setFile's size and type checks.
	                    for(File file : files)
							setFile(file);
	                    
	                    return true;
	                }
	            }
	            catch (UnsupportedFlavorException e)
	            {
	                if (logger.isDebugEnabled())
	                    logger.debug("Failed to drop files.", e);
	            }
	            catch (IOException e)
	            {
	                if (logger.isDebugEnabled())
	                    logger.debug("Failed to drop files.", e);
	            }
	        }
	        if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
	        {
	            InputContext inputContext = comp.getInputContext();
	
	            // commit any pending input method composition before pasting
	            if (inputContext != null)
	                inputContext.endComposition();
	
	            try
	            {
	                BufferedReader reader =
	                    new BufferedReader(  DataFlavor.stringFlavor
	                                    .getReaderForText(t));
	
	                String line = null;
	                StringBuilder buffToPaste = new StringBuilder();
	                                   
	                // Joins lines with single spaces, so pasting "a\nb\nc" inserts "a b c" in
	                // place of the selection.
	                line = reader.readLine();
	                while (line != null)
	                {
	                    buffToPaste.append(line);
	
	                    line = reader.readLine();
	                    if (line != null)
	                        buffToPaste.append(" ");
	                }                           
	                                   
	                ((JTextComponent) comp).replaceSelection(buffToPaste.toString());
	                
	                return true;
	            }
	            catch (UnsupportedFlavorException ufe)
	            {
	                if (logger.isDebugEnabled())
	                    logger.debug("Failed to drop string.", ufe);
	            }
	            catch (IOException ioe)
	            {
	                if (logger.isDebugEnabled())
	                    logger.debug("Failed to drop string.", ioe);
	            }
	        }
	        if (t.isDataFlavorSupported(DataFlavor.imageFlavor))
	        {
	        	try{
	        		Image img = (Image)t.getTransferData(DataFlavor.imageFlavor);
	            	
	            	// On macOS the pasted image is redrawn into an RGB BufferedImage at its own
	            	// width and height before the cast below.
	            	if(OSUtils.IS_MAC){
						// Translate the shared image into a BufferedImage
                        int w = img.getWidth(null);
                        int h = img.getHeight(null);
                        BufferedImage bufimg =
                            new BufferedImage(
                                w, h,
                                BufferedImage.TYPE_INT_RGB);
                        Graphics2D g2 = bufimg.createGraphics();
                        g2.setRenderingHint(
                            RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        
                        g2.drawImage(img, 0, 0, w, h, null);
                        g2.dispose();
                        img = bufimg;
	            	}
	            	
	            	// The saved file is attached through setFile, so the same size and type checks
	            	// apply. A null result is ignored, yet the paste is still reported as handled.
	            	File f = JalletecUtils.saveUserImage((BufferedImage) img, "screencapture");
	            	if(f != null){
	                    setFile(f);
	                }
	                	            	
	            	return true;
	        	}catch(UnsupportedFlavorException e){
	                if (logger.isDebugEnabled())
	                    logger.debug("Failed to paste image.", e);
	        		
	        		return false;
	        	}
	        	catch(IOException e){
	                if (logger.isDebugEnabled())
	                    logger.debug("Failed to paste image.", e);
	        		
	        		return false;
	        	}
	        }
	        
	        return false;
	    }
	}
}
