/*
 * Builds a frame that prepares a single file for sending in a chat and uploads it. A constructor
 * obtains the file from an existing selection, a photo snapshot, an audio or video recording, or a
 * file chooser, and throws IOException to abort whenever the user cancels or the file cannot be
 * used. fileChoosedShowPreview checks the size limit, builds a preview through createPreview and
 * enables Send. Send calls startUpload. For photos and videos the preview image is uploaded first,
 * and onFileUploaded then starts a second upload for the real file. The final callback adds the
 * keys to a JSON message, sends it over the chat transport and closes the frame.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatPanel;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatSession;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatWritePanel;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.jalletec.WiphoneFrame;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.neomedia.codec.FFmpeg;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.OSUtils;
import net.java.dalvinix.communicator.util.swing.GenericFileDialog;
import net.java.dalvinix.communicator.util.swing.SipCommFileChooser;
import net.java.dalvinix.communicator.util.swing.SipCommFileFilter;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

import org.json.JSONException;
import org.json.JSONObject;

import jalletec.FileUploader;
import jalletec.MessagingPlusCache;
import jalletec.PPMFile;

public class SendFileDialog extends WiphoneFrame implements ActionListener, FileUploader.Observer {

    public static String FOTO = "foto";
    public static String VIDEO = "video";
    public static String AUDIO = "audio";
    public static String FILE = "file";
    
    /**
     * These hold the same strings as FOTO and VIDEO, so the type constructor treats a "foto" type
     * as a snapshot request and a "video" type as a recording request.
     */
    public static String SNAPSHOT = "foto";
    public static String AUDIOVIDEO = "video";
    
    ChatSession chat;
    
    String type;
    
    /**
     * Static, so every dialog shares the last chosen folder. It starts from the saved account
     * property, and chooseFile updates both.
     */
    static String lastDir = JalletecUtils.getAccountProperty("messagingplus_lastdir");
    
    JLabel scegli;
    JLabel previewImg = new JLabel();
    JTextField fileText = new JTextField();
    JLabel fileTypeLabel = new JLabel(" ");
    
    JButton cancelBtn = new JButton(res_.getI18NString("jalletec.csv.Cancel"));
    JButton sendBtn = new JButton(res_.getI18NString("service.gui.SEND"));
    
    File file = null;
    TransparentPanel centralPanel;
    TransparentPanel fileChoosePanel;
    
    FileUploader fileUploader;
    
    JProgressBar pbar = new JProgressBar(JProgressBar.HORIZONTAL);
    
    /**
     * Read as megabytes: fileChoosedShowPreview multiplies it by 1024*1024, and the prompt label
     * shows it.
     */
    int maxSize = FileUploader.getMaxUploadSize();
    
    /**
     * Used when a file is already chosen: the type comes from its extension, and a directory or a
     * file that fails the size or preview checks aborts construction.
     */
    public SendFileDialog(File selected, ChatSession chat) throws IOException {
        super(res_.getI18NString("jalletec.chat.send", new String[]{res_.getI18NString("jalletec.chat.file")}));
        
        if(selected.isDirectory())
            throw new IOException("");
        
        this.type = SendFileFilter.getFileType(selected);
        this.chat = chat;
        
        this.file = selected;
        
        init();
        
        if(!fileChoosedShowPreview())
            throw new IOException("");
    }
    
    /**
     * Captures a new file for the given type before building the UI. A cancelled capture throws
     * from the helper, so init is never reached.
     */
    public SendFileDialog(String type, ChatSession chat) throws IOException {
        super(res_.getI18NString("jalletec.chat.send", new String[]{res_.getI18NString("jalletec.chat."+type)}));
        
        this.type = type;
        this.chat = chat;
        
        if(type.equals(SNAPSHOT))
            getSnapshot();
        if(type.equals(AUDIOVIDEO))
            getVideoRecorded();
        if(type.equals(AUDIO)) {
            
            // Audio recording is refused without a microphone: the warning is shown and
            // construction is aborted.
            if( !JalletecUtils.isMicAvailable() ) {
                //warn the user that he
                //does not have a microphone.     
                new ErrorDialog(  this,
                          res_.getI18NString("service.gui.WARNING"),
                          res_.getI18NString("jalletec.calling.device_disbled"))
                          .showDialog();
                
                throw new IOException("");
            }
            
            getAudioRecorded();
        }
        
        init();
        
        if(!fileChoosedShowPreview())
            throw new IOException("");
    }
    
    /**
     * Opens the file chooser after init. Cancelling the chooser or picking an unusable file aborts
     * construction.
     */
    public SendFileDialog(ChatSession chat) throws IOException {
        super(res_.getI18NString("jalletec.chat.send", new String[]{res_.getI18NString("jalletec.chat.file")}));
        
        this.chat = chat;
        
        this.type = FILE;
        
        init();
        
        if(!chooseFile())
            throw new IOException("");
    }
    
    private void getSnapshot() throws IOException {
        
        
        
        PhotoGrabber dialog = new PhotoGrabber();
        dialog.setVisible(true);
        
        // A false toSend flag means the user did not confirm the snapshot, so construction is
        // aborted.
        if(!dialog.toSend)
            throw new IOException("");

        byte[] imageBytes = dialog.getGrabbedImage();
        Image img = ImageUtils.getBytesInImage(imageBytes);
        
        BufferedImage bi = ImageUtils.getBufferedImage(img);
        
        // The grabbed bytes are turned into an image and saved as a user image. A null result
        // means saving failed.
        file = JalletecUtils.saveUserImage(bi, "snapshot");
        
        if(file == null)
            throw new IOException("saved image null!!");
        
    }
    
    private void getVideoRecorded() throws IOException {
        AudioVideoRecorderDialog dialog = new AudioVideoRecorderDialog(false);
        
        dialog.setVisible(true);
        
        if(!dialog.toSend)
            throw new IOException("");
        
        File tmpvideo = dialog.getFileRecorded();
        
        // Recordings under 1000 bytes, or a missing temp file, count as failed and abort
        // construction.
        if(tmpvideo.exists() && tmpvideo.length() >= 1000) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
            
            // The recording is copied into the "userimages" folder under the home directory. Its
            // name is built from the date pattern, so each recording gets a distinct file.
            file = new File(JalletecUtils.getMyHomeDir() + "userimages");
            file.mkdirs();
            file = new File(file, "video_" + sdf.format(new Date()) + ".mp4");
            JalletecUtils.copyFile(tmpvideo, file);
        }
        else {
            throw new IOException("");
        }
    }
    
    private void getAudioRecorded() throws IOException {
        AudioVideoRecorderDialog dialog = new AudioVideoRecorderDialog(true);
        
        dialog.setVisible(true);
        
        if(!dialog.toSend)
            throw new IOException("");
        
        File tmpaudio = dialog.getFileRecorded();
        
        // Same rule as for video: a missing recording, or one under 1000 bytes, aborts
        // construction.
        if(tmpaudio.exists() && tmpaudio.length() >= 1000) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
            
            file = new File(JalletecUtils.getMyHomeDir() + "userimages");
            file.mkdirs();
            file = new File(file, "audio_" + sdf.format(new Date()) + ".mp3");
            JalletecUtils.copyFile(tmpaudio, file);
        }
        else {
            throw new IOException("");
        }
    }
    
    /**
     * Builds the layout: preview image on the left, the prompt, the read-only path field and the
     * info label in the middle, and Cancel/Send at the bottom. Send starts disabled until a file
     * passes fileChoosedShowPreview.
     */
    private void init() {
        
        pbar.setStringPainted(true);
        setMinimumSize(new Dimension(470,120));
        
        setResizable(false);
        
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10) );
        
        mainPanel.setBackground(new Color(
        res_.getColor("service.gui.MAIN_BACKGROUND")));
        
        TransparentPanel container = new TransparentPanel(new BorderLayout(10,5));
        container.add(previewImg, BorderLayout.WEST);
        mainPanel.add(container, BorderLayout.CENTER);
        
        centralPanel = new TransparentPanel();
        centralPanel.setLayout(new BoxLayout( centralPanel, BoxLayout.PAGE_AXIS));
        
        // Builds the key from type, so each type needs a "jalletec.chat.scegli.<type>" resource.
        scegli = new JLabel(res_.getI18NString("jalletec.chat.scegli."+type)
                            + " " +
                            res_.getI18NString("jalletec.chat.scegli.dim_max",
                                new String[]{Integer.toString(maxSize)}));
        
        scegli.setFont(Constants.FONT.deriveFont(12f));
        
        centralPanel.add(Box.createRigidArea(new Dimension(0,10)));
        
        centralPanel.add(scegli);
        
        centralPanel.add(Box.createRigidArea(new Dimension(0,10)));
        
        // This row first holds the path field. startUpload later clears it and puts the progress
        // bar in its place.
        fileChoosePanel = new TransparentPanel();
        fileChoosePanel.setLayout( new BoxLayout( fileChoosePanel, BoxLayout.LINE_AXIS ) );
        fileChoosePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        fileChoosePanel.add(fileText);
        
        fileText.setEditable(false);
        
        fileChoosePanel.add( Box.createRigidArea(new Dimension(10,0)) );
        
        centralPanel.add(fileChoosePanel);
        
        centralPanel.add(fileTypeLabel);
        
        centralPanel.add(Box.createRigidArea(new Dimension(0,10)));
        
        container.add(centralPanel, BorderLayout.CENTER);
        
        TransparentPanel south = new TransparentPanel();
        south.setLayout(new FlowLayout(FlowLayout.RIGHT));
        
        south.setBorder(BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder(1, 0,
        0, 0, new Color(
        
        res_.getColor("jalletec.statusbar.color"))),
        
        BorderFactory.createEmptyBorder(10,0,0,0) ));
        
        south.add(cancelBtn);
        south.add(sendBtn);
        
        container.add(south,BorderLayout.SOUTH );
        
        cancelBtn.addActionListener(this);
        sendBtn.addActionListener(this);
        
        sendBtn.setEnabled(false);
        
        this.pack();
    }
    
    private boolean fileChoosedShowPreview() {
        // Rejects empty files and files above the limit: with maxSize 10, anything over 10485760
        // bytes is refused and Send stays disabled.
        if( file.length() > maxSize*1024*1024 || file.length() == 0 )
        {
            logger.error("File: " + file + ", dimensioni: " + file.length());
            sendBtn.setEnabled(false);
            showError( res_.getI18NString("jalletec.chat.scegli.warning_dim_max") );
            return false;
        }
        
        // createPreview also fills duration, so it must run before the label below is built.
        if(!createPreview()) {
            return false;
        }
            
        fileText.setText(file.getPath());
        
        String txt = "File " + type 
                + ", " + res_.getI18NString("service.gui.FONT_SIZE") 
                + ": " + GuiUtils.formatFileSize(file.length());
        
        // Only audio and video show a duration, taken from the value createPreview stored.
        if(type.equals(AUDIO) || type.equals(VIDEO))
            txt += ", " + res_.getI18NString("service.gui.DURATION") + ": " + GuiUtils.formatTime(duration);
        
        fileTypeLabel.setText(txt);
        
        sendBtn.setEnabled(true);
        return true;
    }
    
    private boolean chooseFile() {
        SipCommFileChooser chooser =
            GenericFileDialog.create(null,
                                     res_.getI18NString(
                                         "jalletec.chat.scegli.file"),
                                     0,
                                     lastDir);
        
        // Type filters are added only on platforms other than macOS.
        if(!OSUtils.IS_MAC)
        {
            
            String lastChoosenFileType = JalletecUtils.getAccountProperty(
                                                        "messagingplus_lastchoosenfiletype");
            SendFileFilter sffChoosen = null;
            
            SendFileFilter sffDefault = null;
            
            // HashMap key order is unspecified, so the order of the filters is not fixed.
            for( String key : SendFileFilter.fileExts.keySet() ) {
                
                //senza una chat ignoro i file generici
                if( chat == null && key.equals(FILE))
                    continue;
                
                SendFileFilter sff = new SendFileFilter( key, SendFileFilter.fileExts.get(key) );
                
                if(key.equals( FILE )) sffDefault = sff;
                
                chooser.addFilter(sff);
                
                if( lastChoosenFileType != null &&
                    lastChoosenFileType.equals(key) ) sffChoosen = sff;
                
            }
            
            // Reselects the type chosen last time, else the generic filter. If neither was added,
            // the chooser keeps its own default.
            if(sffChoosen != null)
                chooser.setFilter(sffChoosen);
            else if(sffDefault != null)
                chooser.setFilter(sffDefault);
        }
        
        file = chooser.getFileFromDialog();
        
        // A cancelled chooser closes the frame, and the constructor then throws.
        if(file == null) {
            dispose();
            return false;
        }
        
        // The type is recomputed from the chosen file's extension, so it can differ from the
        // filter that was active.
        type = SendFileFilter.getFileType(file);
        
        lastDir = file.getAbsolutePath();
        
        // Cuts the file name off the absolute path, leaving the folder with its trailing
        // separator: for a file "/home/u/docs/a.txt" this is "/home/u/docs/".
        lastDir = lastDir.substring(0,
                                    lastDir.
                                    lastIndexOf(file.getName()));
        
        JalletecUtils.saveAccountProperty("messagingplus_lastdir", lastDir);
        
        JalletecUtils.saveAccountProperty(
            "messagingplus_lastchoosenfiletype",
            type);
        
        return fileChoosedShowPreview();
    }
    
    public void actionPerformed(ActionEvent e) {
        // Cancel stops any running upload, deletes the temporary preview images and closes. The
        // preview files are null for generic files and audio.
        if(e.getSource().equals(cancelBtn))
        {
            if(fileUploader != null)
                fileUploader.stopUpload();
            
            if(previewFile != null)
                previewFile.delete();
            if(previewFilePC != null)
                previewFilePC.delete();
            
            dispose();
        }
        else if(e.getSource().equals(sendBtn))
        {
            //controllo se è registrato, altrimenti viene mostrato un errore
            if(!JalletecUtils.showErrorIfNotRegisteredForSendMessage(this))
                return;
            
            // Without a chat session nothing is uploaded, because the upload and the message both
            // need its transport.
            if(chat != null)
                startUpload();
        }
    }

    public void onFileDownloaded(File file) {
        logger.error("perche sono qui?? " + file );
    }

    /**
     * An upload failure shows a warning and re-enables Send so the user can try again.
     */
    public void onError(String error) {
        logger.error(error);
        showError( res_.getI18NString("jalletec.chat.messagingplus.error"));
        sendBtn.setEnabled(true);
    }
    
    private void showError(String errorMessage)
    {
        new ErrorDialog(this, res_.getI18NString("service.gui.WARNING"), 
                        errorMessage).showDialog();
    }

    /**
     * JSON errors are only logged, so a failed put leaves that key out of the message.
     */
    private void putInMessage(String tag, String val) {
        try {
            jsonMessage.put(tag, val);
        } catch (JSONException ex) {
            logger.error(ex);
        }
    }
    
    private void putInMessage(String tag, long val) {
        try {
            jsonMessage.put(tag, val);
        } catch (JSONException ex) {
            logger.error(ex);
        }
    }
    
    /**
     * Records whether the first upload of a photo or video (the preview) is done, so the next
     * callback handles the real file.
     */
    private boolean previewSent = false;
    /**
     * Gathers the message fields: "p" preview key, "f" file key, "e" file name, "s" size, "d"
     * duration, "ct" content type.
     */
    private JSONObject jsonMessage = new JSONObject();
    /**
     * Small 50x50 preview shown in this dialog and handed to the local cache. previewFile is the
     * 200x200 copy that gets uploaded.
     */
    File previewFilePC;
    File previewFile;

    public void onFileUploaded(String fileKey) {
        
        //solo per video e foto
        if(!type.equals(FILE) && (type.equals(FOTO) || type.equals(VIDEO)) && !previewSent) {
            putInMessage("p", fileKey);
            
            previewFile.delete();
            
            //tengo traccia della preview per la cache del client
            MessagingPlusCache.putPreview(previewFilePC, fileKey);
            
            previewFilePC.delete();
            
            previewSent = true;
            
            fileUploader.Release();
            fileUploader = new FileUploader(pbar,this);
            fileUploader.put(file, 
                             chat.getCurrentChatTransport().getDisplayName());
            return;
        }
        
        // Final upload: the uploader is released and cleared, so a later Cancel has no upload to
        // stop.
        fileUploader.Release();
        fileUploader = null;
        
        putInMessage( "f", fileKey );
        putInMessage( "e", file.getName() );
        putInMessage( "s", file.length() );
        
        MessagingPlusCache.cacheFile( file, fileKey );
        
        try {
            //in caso sono in una chat metto il testo, nel caso lo avesse scritto
            if( chat.getChatSessionRenderer() instanceof ChatPanel )
            {
                ChatWritePanel cwp = ((ChatPanel)chat.
                                getChatSessionRenderer()).getChatWritePanel();
                String text = cwp.getText();
                cwp.sendingMessage();
                if(text.length() > 0)
                    cwp.waitingText = text;
            }
            
            // The JSON is sent as one instant message, wrapped in the tags the code uses and
            // marked with its own content type.
            chat.getCurrentChatTransport().sendInstantMessage(
                "<indoona>"+jsonMessage.toString()+"</indoona>",
                "indoona/messagingplus");
        } catch (Exception ex) {
            logger.error(ex);
            showError( res_.getI18NString("jalletec.chat.messagingplus.error"));
        }
        
        // The frame closes even when sending failed, after the error has been shown.
        dispose();
    }
     
    /**
     * Filled by createPreview: the audio length, or the value returned by the video frame
     * extraction. It stays 0 for photos and generic files.
     */
    int duration = 0;
    
    private void startUpload() {
        sendBtn.setEnabled(false);
        // The path field is swapped for the progress bar, and pack resizes the frame to fit.
        fileChoosePanel.removeAll();
        fileChoosePanel.add( Box.createRigidArea(new Dimension(10,0)) );
        fileChoosePanel.add(pbar);
        
        long uploadLenght = file.length();
        
        this.pack();
            
        String ct = "";
        File toUpload = null;
        
        if( type.equals(FILE) ) {
            ct="file";
            toUpload = file;
        }
        else if( type.equals(FOTO) ) {
            if(previewSent)
                toUpload = file;
            else
                toUpload = previewFile;
            ct = "pic";
            // The progress total includes the preview, since for photos and videos both files go
            // through the same bar.
            uploadLenght += previewFile.length();
        }
        else if( type.equals(VIDEO) ) {
            // Stored before the upload starts, so the finished message carries the duration.
            putInMessage("d", duration);
            if(previewSent)
                toUpload = file;
            else
                toUpload = previewFile;
            ct = "mov";
            uploadLenght += previewFile.length();
        }
        else if( type.equals(AUDIO) ) {
            putInMessage("d", duration);
            toUpload = file;
            ct="snd";
        }
        
        // Resetting the maximum to 0 before setting the real total clears any earlier range. The
        // cast to int limits the total to Integer.MAX_VALUE bytes.
        pbar.setMaximum(0);
        pbar.setMaximum( (int)uploadLenght );
        putInMessage( "ct", ct );
        
        // Photos and videos upload the preview first; generic files and audio upload the file
        // itself, which is the only upload.
        fileUploader = new FileUploader(pbar,this);
        
        fileUploader.put( toUpload, 
                          chat.getCurrentChatTransport().getDisplayName());
    }
    
    private boolean createPreview() {
        
        File source = null;
        
        // Generic files get only the default icon from the cache and need no preview images, so a
        // missing icon still counts as success.
        if( type.equals(FILE) ) {
            source = MessagingPlusCache.getDefaultIcon("", file.getAbsolutePath());
            if(source != null) {
                try {
                    previewImg.setIcon(new ImageIcon(source.toURI().toURL()));
                } catch (MalformedURLException ex) {
                    logger.error(ex);
                }
            }
            return true;
        }
        
        if( type.equals(AUDIO) ) {
            
            // A negative duration is treated as an error, and the file is refused.
            duration = FFmpeg.get_fileaudioduration(file.getAbsolutePath());
            if( duration < 0 ) {
                logger.error(file + " error getting audio file duration: "+duration);
                showError( res_.getI18NString("jalletec.messagingplus.previewerror"));
                return false;
            }
            
            previewImg.setIcon(res_.getImage("jalletec.chat.altoparlante"));
            return true;
        }
            
        if( type.equals(FOTO) ) {
            source = file;
        }
        else if ( type.equals(VIDEO) ) {
            //file temporaneo di preview
            File picture = new File(System.getProperty("java.io.tmpdir") + File.separator + "extractedPic.ppm");
            duration = FFmpeg.extract_ppmpicture(file.getAbsolutePath(), 
                                                 picture.getAbsolutePath(), 
                                                 10);
            if( duration < 0 ) {
                logger.error(file + " error extracting image - error code: "+duration);
                showError( res_.getI18NString("jalletec.messagingplus.videoerror"));
                return false;
            }
            source = picture;
        }
        
        try {
            
            String ext = SendFileFilter.getExtension(source);
            BufferedImage img;
            
            // PPM frames from video are decoded with PPMFile. Other sources are read through their
            // URL.
            if(ext.equals("ppm")) {
                PPMFile ppm = new PPMFile(source.getAbsolutePath());
                img = ImageUtils.getBufferedImage(ppm.getImage());
            }
            else
                img = ImageUtils.getBufferedImage(source.toURI().toURL());
            
            // Both sizes are scaled from the same source image: one fits within 200x200 for upload
            // and the other within 50x50 for the dialog and cache.
            Image ico = ImageUtils.scaleImageWithinBounds(img, 200, 200);
            BufferedImage imgBig = ImageUtils.getBufferedImage(ico);
            ico = ImageUtils.scaleImageWithinBounds(img, 50, 50);
            img = ImageUtils.getBufferedImage(ico);
            
            // The current millisecond in both names keeps repeated previews from overwriting each
            // other. The PC copy also carries the source name.
            previewFile  =  new File(System.getProperty("java.io.tmpdir")+File.separator+"imagePreview_"+System.currentTimeMillis()+".png");
            previewFilePC = new File(System.getProperty("java.io.tmpdir")+File.separator +source.getName()+"_imagePreviewPC_"+System.currentTimeMillis()+".png");

            ImageIO.write(imgBig, "png", previewFile);
            ImageIO.write(img, "png", previewFilePC);
            
            try {
                previewImg.setIcon(new ImageIcon(previewFilePC.toURI().toURL()));
            } catch (MalformedURLException ex) {
                logger.error(ex);
            }
            
            return true;
            
        } catch (Exception ex) {
            logger.error("create preview", ex);
            showError( res_.getI18NString("jalletec.messagingplus.previewerror"));
            
            return false;
        }
    }
    
    public static class SendFileFilter extends SipCommFileFilter {

        
        /**
         * Maps each type to the lowercase extensions it accepts. getFileType, getContentType and
         * the chooser filters all read from it.
         */
        public static HashMap<String, String[]> fileExts =
        new HashMap<String, String[]> () {
            { put(VIDEO, new String[] {"3gp", "avi", "mov", "mpg", "mp4", "wmv"});
              put(AUDIO, new String[] {"mp3", "wav", "aiff", "aif", "au", "aac", "ogg", "wma"});
              put(FOTO, new String[] {"bmp", "gif", "jpeg", "jpg", "png" });
              put(FILE, new String[] {"txt", "exe", "doc", "pdf", "xls", "zip"});
              }
        };
        
        String[] acceptedExt = null;
        
        public String type;
                
        public SendFileFilter(String type, String[] list) {
            acceptedExt = list;
            this.type = type;
        }
        
        public boolean accept(File file) {
            
            // Directories are always accepted so the chooser can still browse into them.
            if(file.isDirectory())
                return true;
            
            String extension = getExtension(file);
            
            // Matching is exact against the lowercased extension, so "Photo.JPG" passes the photo
            // filter.
            if(extension != null && acceptedExt != null) {
                for(String allowedExt : acceptedExt)
                    if(extension.equals(allowedExt))
                        return true;
            }
            //resto filtrato
            return false;
        }
    
        public String getDescription()
        {
            String ext = "";
            
            if(acceptedExt != null) {
                // Joins the extensions as "*.3gp, *.avi, ..." and appends them in parentheses
                // after the localized type name.
                for(String fileExt : acceptedExt)
                    ext += ((ext.length() == 0)?"":", ") + "*." + fileExt;
            }

            ext = " (" + ext + ")";
            
            return res_.getI18NString("jalletec.chat."+type) +  ext;
        }
        
        public static String getExtension(File file) {
            String ext = null;
            String s = file.getName();
            int i = s.lastIndexOf('.');

            // A dot at index 0 or at the end gives no extension, so ".profile" and "name." return
            // null; "clip.MP4" gives "mp4".
            if (i > 0 && 
                i <  s.length() - 1) {
                ext = s.substring(i+1).toLowerCase();
            }
            
            return ext;
        }
        
        /**
         * Returns the first type whose list holds the extension. Files with no extension or an
         * unknown one fall back to FILE.
         */
        public static String getFileType(File file) {
            String ext = getExtension(file);
            
            if( ext != null ) {
                for(String key : fileExts.keySet()) {
                    for(String fileExt : fileExts.get(key)) {
                        if( ext.equals(fileExt) )
                            return key;
                    }
                }
            }
            
            return FILE;
        }
        /**
         * Matches by path suffix without the dot, and maps the "foto" key to "image", so "a.png"
         * gives "image/png". A path matching no extension gives null.
         */
        public static String getContentType(File file) {
            String lowerPath = file.getPath().toLowerCase();
            for(String key : fileExts.keySet()) {
                for(String fileExt : fileExts.get(key)) {
                    // Because only the suffix is compared, a path that merely ends in those
                    // letters also matches, for example "mypng".
                    if( lowerPath.endsWith(fileExt.toLowerCase()) )
                        return key.replaceAll("foto", "image") + "/" + fileExt;
                }
            }
            return null;
        }
    }
        
        
    public File getFile() {
        return file;
    }
}
