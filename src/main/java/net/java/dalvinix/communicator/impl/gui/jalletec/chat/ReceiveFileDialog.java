/*
 * Window for a file received in chat. It shows the file name, its size, the duration for audio or
 * video, and a preview icon. If the file is not in MessagingPlusCache, it starts an asynchronous
 * FileUploader download with a progress bar and keeps Open and Save disabled until
 * onFileDownloaded caches the file. Open and Save both read the file from the cache, and every
 * button closes the window. The last save folder is shared through a static field and saved as an
 * account property.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.jalletec.WiphoneFrame;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.swing.GenericFileDialog;
import net.java.dalvinix.communicator.util.swing.SipCommFileChooser;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import jalletec.FileUploader;
import jalletec.MessagingPlusCache;

public class ReceiveFileDialog extends WiphoneFrame implements ActionListener,FileUploader.Observer 
{
	/**
	 * fileSize holds a decimal byte count as text; it is parsed with Long.
	 */
	String fileID,fileSize,previewID,sender;
		
	/**
	 * Static and shared by every dialog. Each constructor replaces it.
	 */
	static String type = null;
	/**
	 * The type of this dialog, used by saveFile in the chooser title.
	 */
	private String dialogType;
	/**
	 * Loaded once when the class loads and shared by all dialogs; saveFile updates it and saves it
	 * back.
	 */
	static String lastDir=JalletecUtils.getAccountProperty("messagingplus_lastdir");
	
	JLabel previewLabel=new JLabel();
	JLabel fileNameLabel=new JLabel(" ");
	JLabel fileSizeLabel=new JLabel(" ");
	JButton cancelBtn=new JButton(res_.getI18NString("jalletec.csv.Cancel"));
	JButton openBtn=new JButton(res_.getI18NString("service.gui.OPEN"));
	JButton saveBtn=new JButton(res_.getI18NString("impl.ldap.SAVE"));
	File file=null;

	TransparentPanel centralPanel, fileDownloadPanel;
	FileUploader fileUploader;
	JProgressBar pbar=new JProgressBar(JProgressBar.HORIZONTAL);
	
	/**
	 * args holds 0 the file ID, 1 the size, 2 an icon path for file and audio or a preview ID
	 * otherwise, 3 the display name, and 4 the duration for audio and video.
	 */
	public ReceiveFileDialog(String type, ArrayList<String> args, String sender) {
		super(res_.getI18NString("jalletec.chat.down",new String[]{res_.getI18NString("jalletec.chat."+type)}));
		ReceiveFileDialog.type = type;
		this.dialogType = type;
		this.sender = sender;
		fileID=args.get(0);
		fileSize=args.get(1);
		fileNameLabel.setText(args.get(3));
		if (type.equals(SendFileDialog.FILE) || type.equals(SendFileDialog.AUDIO)) {
			ImageIcon i=ImageLoader.getImageForPath(args.get(2));
			previewLabel.setIcon(i);
		} else {
			previewID=args.get(2);
			File fPreview=MessagingPlusCache.getPreview(previewID);
			// A preview that is not cached leaves the label without an icon.
			if(fPreview!=null) {
				ImageIcon ico=new ImageIcon(fPreview.getAbsolutePath());
				previewLabel.setIcon(ico);
			}
		}
		
		pbar.setStringPainted(true);
		
		setMinimumSize(new Dimension(400,140));
		setResizable(false);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		mainPanel.setBackground(new Color(res_.getColor("service.gui.MAIN_BACKGROUND")));

		TransparentPanel container=new TransparentPanel();
		mainPanel.add(container, BorderLayout.CENTER);
		container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));
				
		fileDownloadPanel=new TransparentPanel();
		fileDownloadPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fileDownloadPanel.setLayout(new BoxLayout(fileDownloadPanel,BoxLayout.PAGE_AXIS));
		fileDownloadPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		fileDownloadPanel.add(Box.createVerticalGlue());
		  
		centralPanel=new TransparentPanel(new BorderLayout());
		
		centralPanel.add(previewLabel, BorderLayout.WEST);
		centralPanel.add(fileDownloadPanel, BorderLayout.CENTER);
		centralPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0,0,1,0,new Color(res_.getColor("jalletec.statusbar.color"))),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		
		container.add(centralPanel);
		
		TransparentPanel south = new TransparentPanel();
		south.setLayout(new BoxLayout(south, BoxLayout.LINE_AXIS));
		south.setAlignmentX(Component.LEFT_ALIGNMENT);
		south.add(Box.createHorizontalGlue());
		south.add(cancelBtn);
		south.add(Box.createRigidArea(new Dimension(10,0)));
		south.add(openBtn);
		south.add(Box.createRigidArea(new Dimension(10,0)));
		south.add(saveBtn);
		south.add(Box.createRigidArea(new Dimension(10,0)));
		
		container.add(Box.createRigidArea(new Dimension(0,10)));
		container.add(south);
		
		// Throws NumberFormatException if the size text is not a number.
		String txt="File "+type+", "+res_.getI18NString("service.gui.FONT_SIZE")+": "+GuiUtils.formatFileSize(Long.valueOf(fileSize));
		if(type.equals(SendFileDialog.AUDIO) || type.equals(SendFileDialog.VIDEO) ) {
			// Index 4 is read only for audio and video; for those types it must be present.
			txt+=", "+res_.getI18NString("service.gui.DURATION")+": "+GuiUtils.formatTime(Integer.valueOf(args.get(4)));
		}
		fileSizeLabel.setText(txt);
		
		// download only when the file is not already cached
		file=MessagingPlusCache.getCache(fileID);
		// A cached file skips the progress bar and leaves Open and Save enabled.
		if(file==null)
			downloadFile();
	
		// Added after downloadFile, so the progress bar sits above the name and size labels.
		fileDownloadPanel.add(fileNameLabel);
		fileDownloadPanel.add(fileSizeLabel);
		
	    cancelBtn.addActionListener(this);
	    openBtn.addActionListener(this);
	    saveBtn.addActionListener(this);
		
		pack();
	}
	
	public void actionPerformed(ActionEvent e) {
	    if(e.getSource().equals(cancelBtn)) {
	    	// fileUploader is null when no download was started or one has already finished.
	    	if(fileUploader!=null)
	    		fileUploader.stopUpload();
	        dispose();
	    }
	    else if(e.getSource().equals(openBtn)) {   
	    	openFile();
	    	dispose();
	    }	    
	    else if(e.getSource().equals(saveBtn)) {
	    	saveFile();
	    	dispose();
	    }
	}
	

	/**
	 * Expects the file to be in the cache, since its name seeds the start path.
	 */
	private void saveFile() {
		file=MessagingPlusCache.getCache(fileID);
		
		SipCommFileChooser fc = GenericFileDialog.create(null, 
				res_.getI18NString("service.gui.SAVE")+" "+dialogType, SipCommFileChooser.SAVE_FILE_OPERATION, lastDir);
		fc.setStartPath(new File(lastDir,file.getName()).getAbsolutePath());
		File f=fc.getFileFromDialog();
		
		if (f!=null) {
			try {
				lastDir=f.getAbsolutePath();
				// Drops the file name to keep the folder. For /home/u/docs/a.pdf,
				// lastIndexOf("a.pdf") gives /home/u/docs/.
				lastDir=lastDir.substring(0,lastDir.lastIndexOf(f.getName()));
				JalletecUtils.saveAccountProperty("messagingplus_lastdir", lastDir);
				// The folder is remembered before the copy, so it is kept even if the copy fails;
				// an IOException shows an error dialog.
				JalletecUtils.copyFile(file,f);
			} catch (IOException ex) {
				new ErrorDialog(this,res_.getI18NString("service.gui.WARNING"),
						res_.getI18NString("service.gui.MSG_DELIVERY_UNKNOWN_ERROR")).showDialog();
				logger.error(ex);
			}
		}
	}
	
	/**
	 * A failed transfer is logged, reported to the user, and closes the window.
	 */
	public void onError(String err) {	
		logger.error(err);
		new ErrorDialog(this, res_.getI18NString("service.gui.WARNING"),
				res_.getI18NString("jalletec.chat.messagingplus.error")).showDialog();
		dispose();
	}

	/**
	 * Upload callback required by the observer interface; this dialog only downloads.
	 */
	public void onFileUploaded(String fileID) {
		logger.error("perche sono qui?? "+fileID);
	}

	public void onFileDownloaded(File f) {
		// The uploader is released and cleared first, so a later Cancel does not try to stop it.
		fileUploader.Release();
		fileUploader = null;
		// A null file leaves Open and Save disabled, so only Cancel remains.
		if(f==null) return;
		// Caches the file under its ID, which lets openFile and saveFile find it.
		MessagingPlusCache.chacheDownloadedFile(f, fileID, sender);
		openBtn.setEnabled(true);
		saveBtn.setEnabled(true);
	}
	
	private void openFile() {
		file=MessagingPlusCache.getCache(fileID);
		JalletecUtils.openFile(file);
	}

	private void downloadFile() {
		Dimension size=pbar.getPreferredSize();
		// A maximum width of Short.MAX_VALUE lets BoxLayout stretch the bar across the panel.
		size.width=Short.MAX_VALUE;
		pbar.setMaximumSize(size);
		pbar.setMinimum(0);
		// The range is 0..fileSize, capped at Integer.MAX_VALUE.
		pbar.setMaximum((int)Math.min(Long.parseLong(fileSize), Integer.MAX_VALUE));
		fileDownloadPanel.add(pbar);
		fileDownloadPanel.add(Box.createRigidArea(new Dimension(0,10)));
		openBtn.setEnabled(false);
		saveBtn.setEnabled(false);
		
		// The uploader updates the given bar and reports the result to this dialog.
		fileUploader=new FileUploader(pbar,this);
		fileUploader.asyncGet(fileID);
	}
}
