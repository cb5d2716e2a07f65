/*
 * A modal dialog that records either microphone audio to an mp3 file or webcam video to an mp4
 * file in the system temp directory, then lets the user play, send, save or re-record the result.
 * The constructor builds the layout. In video mode it also starts a one-second Swing timer that
 * enables recording once the webcam preview becomes visible. The record button calls startRec,
 * which starts the Recorder and schedules a task whose ticks run on the event thread and advance a
 * shared static progress bar up to MAX_RECORDING_DURATION. stopRec cancels that task, stops the
 * recorder and swaps the record buttons for the send/save panel; callers read toSend and
 * getFileRecorded after the dialog has closed.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.main.call.conference.SoundLevelIndicator;
import net.java.dalvinix.communicator.impl.gui.jalletec.BackgroundButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.GradientPanel;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.neomedia.AudioPlayController;
import net.java.dalvinix.communicator.impl.neomedia.AudioRecorder;
import net.java.dalvinix.communicator.impl.neomedia.WebcamRecorder;
import net.java.dalvinix.communicator.service.neomedia.MediaType;
import net.java.dalvinix.communicator.service.neomedia.MediaUseCase;
import net.java.dalvinix.communicator.service.neomedia.Recorder;
import net.java.dalvinix.communicator.service.protocol.event.SoundLevelListener;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.GuiUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.GenericFileDialog;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.SipCommFileChooser;
import net.java.dalvinix.communicator.util.swing.SipCommFileFilter;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;
import net.java.dalvinix.communicator.util.swing.VideoContainer;

/**
 * The <tt>AudioVideoRecorderDialog</tt> is a component for recording audio,
 * or video with the local webcam.
 */
public class AudioVideoRecorderDialog extends SIPCommDialog implements 
    ActionListener{

    private static final Logger logger =
        Logger.getLogger(AudioVideoRecorderDialog.class);

    /**
     * Set once by the constructor; it chooses mp3 or mp4 output, the time limit, whether a webcam
     * preview is built and whether the REC glass pane is shown.
     */
    boolean audioOnly = false;

    /**
     * webcam video
     */
    private VideoContainer videoContainer;

    /**
     * buttons
     */
    private JButton previewBtn;
    private JButton recBtn;
    private JButton stopBtn;
    private JButton sendBtn;
    private JButton saveBtn;
    private JButton backBtn;
    private JButton cancelButton;
    
    /**
     * panels for buttons
     */
    TransparentPanel shootPanel = new TransparentPanel();
    TransparentPanel sendPanel = new TransparentPanel();    
    
    private static ResourceManagementService res_ = GuiActivator.getResources();

    /**
     * rec label
     */
    private JLabel imageLabel = new JLabel(new ImageIcon(res_.getImageInBytes("jalletec.chat.videorecording")));

    /**
     * video panel
     */
    JPanel progressPanel;
    
    /**
     * true if send option is selected
     */
    public boolean toSend = false;

    /**
     * path of captured file
     */
    File fileToSend = new File(System.getProperty("java.io.tmpdir"), "videotmp.mp4");
    
    /**
     * glass panel
     */    
    final JPanel glass;

    /**
     * recorder
     */
    private Recorder recorder;
    
    /**
     * progress bar
     */
    TransparentPanel barpanel = new TransparentPanel(new BorderLayout(10, 10));

    /**
     * Static, so every instance of the dialog shares this one bar; init re-adds it to its own
     * barpanel and resets its range, value and text.
     */
    static JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL);

    /**
     * max recording time in seconds
     */
    int MAX_RECORDING_DURATION = 60;

    /**
     * Seconds elapsed in the current recording, shared across instances; init and startRec reset
     * it to 0, and each timer tick increments it on the event thread.
     */
    static int counter = 0;

    /**
     * The tick task of the running recording, or null when not recording; ticks compare themselves
     * against it to detect cancellation.
     */
    TimerTask recordTask;

    /**
     * level indicator
     */
    final SoundLevelIndicator localLevelIndicator =
        new SoundLevelIndicator(null, 0, 127);
    TransparentPanel localLevelPanel = new TransparentPanel();

    /**
     * check video timer
     */
    Timer videoCheckTimer;

    
    /**
     * Constructor
     */
    public AudioVideoRecorderDialog(boolean _audioonly)
    {
        super(false);

        audioOnly = _audioonly;
        // Audio mode allows 300 seconds and writes audiotmp.mp3; video mode allows 60 seconds and
        // writes videotmp.mp4, both under java.io.tmpdir.
        if(audioOnly)
        {
            this.setTitle(GuiActivator.getResources()
                .getI18NString("service.gui.avatar.imagepicker.TAKE_AUDIO"));
            MAX_RECORDING_DURATION = 300;
            fileToSend = new File(System.getProperty("java.io.tmpdir"), "audiotmp.mp3");
        }
        else
        {        
            fileToSend = new File(System.getProperty("java.io.tmpdir"), "videotmp.mp4");
            this.setTitle(GuiActivator.getResources()
                .getI18NString("service.gui.avatar.imagepicker.TAKE_VIDEO"));
            MAX_RECORDING_DURATION = 60;
        }

        this.setModal(true);
        this.setUndecorated(false);

        // The glass pane carries the REC image; startRec shows it only in video mode and stopRec
        // hides it, and it is transparent so the preview stays visible beneath it.
        this.glass = (JPanel)this.getGlassPane();
        glass.setOpaque(false);

        // init must run before pack so the dialog is sized from the panels it builds; the
        // glass-pane content added afterwards does not affect that size.
        init();
        pack();

        TransparentPanel p = new TransparentPanel();
        p.setBorder(BorderFactory.createEmptyBorder(0 ,0 ,0 ,0));
        p.add(imageLabel);
        glass.setLayout(new FlowLayout(FlowLayout.LEADING));
        glass.add(p);
        
        this.localLevelIndicator.changeActiveImage(
            new ImageIcon(
                ImageLoader.getImage(
                    ImageLoader.SOUND_LEVEL_ACTIVE_ARANCIONE)));
        this.localLevelIndicator.changeInactiveImage(
            new ImageIcon(
                ImageLoader.getImage(
                    ImageLoader.SOUND_LEVEL_INACTIVE_SCURO)));
    }
    
    private void init()
    {
        // Reset because counter is static and may still hold the count from an earlier dialog.
        counter = 0;

        GradientPanel mainPanel = new GradientPanel(
            Color.DARK_GRAY,
            Color.BLACK,
            new BorderLayout());
        this.add(mainPanel, BorderLayout.CENTER);

        String previewText = res_.getI18NString("service.gui.photograbber.PLAYVIDEO");
        if(this.audioOnly)
        {
            previewText = res_.getI18NString("service.gui.photograbber.PLAYAUDIO");
        }
        // Play stays disabled until stopRec has produced a file, and Record stays disabled until
        // initAccessWebcam finds the recorder usable.
        previewBtn = createButton(previewText, "service.gui.buttons.PLAYICON", "play");
        previewBtn.setEnabled(false);
        previewBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        recBtn = createButton(res_.getI18NString("service.gui.photograbber.RECORD"),
            "service.gui.buttons.RECORDICON", "startrec");
        recBtn.setEnabled(false);
        stopBtn = createButton(res_.getI18NString("service.gui.photograbber.STOP"),
            "service.gui.buttons.STOPICON", "stoprec");
        stopBtn.setVisible(false);
        sendBtn = createButton(res_.getI18NString("service.gui.photograbber.SEND"),
            "service.gui.buttons.SENDICON", "send");
        saveBtn = createButton(res_.getI18NString("service.gui.photograbber.SAVE"),
            "service.gui.buttons.SAVEICON", "save");
        // Restart has no icon; createButton skips setIcon when the icon id is null.
        backBtn = createButton(res_.getI18NString("service.gui.photograbber.RESTART"),
            null, "restart");
        cancelButton = createButton(res_.getI18NString("service.gui.photograbber.CANCEL"),
            "service.gui.buttons.CANCELICON", "cancel");

        // Must run before progressPanel is built, because the video branch below adds the
        // videoContainer created here.
        initAccessWebcam();

        JPanel southPanel = new JPanel(new BorderLayout(5, 5));
        southPanel.setBackground(new java.awt.Color(res_.getColor("service.gui.MAIN_BACKGROUND_GRADIENT")));
        southPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        barpanel.setBorder(BorderFactory.createEmptyBorder(0 ,10 ,0 ,10));
        barpanel.add(AudioVideoRecorderDialog.bar, BorderLayout.CENTER);
        AudioVideoRecorderDialog.bar.setPreferredSize(new Dimension(100, 16));
        // One tick per second, so each tick fills 1/60 of the bar in video mode and 1/300 in audio
        // mode.
        AudioVideoRecorderDialog.bar.setMaximum(MAX_RECORDING_DURATION);
        AudioVideoRecorderDialog.bar.setMinimum(0);
        AudioVideoRecorderDialog.bar.setStringPainted(true);
        AudioVideoRecorderDialog.bar.setString("");
        AudioVideoRecorderDialog.bar.setValue(counter);
        fillLocalLevelPanel(true);
        barpanel.add(localLevelPanel, BorderLayout.SOUTH);

        // In video mode the bar stays hidden until startRec shows it; audio mode keeps it visible
        // from the start.
        if(!audioOnly)
            barpanel.setVisible(false);

        southPanel.add(barpanel,BorderLayout.NORTH);

        TransparentPanel buttonsPanel = new TransparentPanel(new BorderLayout());
        // Record and Stop share shootPanel and replace each other there; Restart, Play, Send and
        // Save live in sendPanel, which appears only after stopRec; Cancel stays visible in both
        // states.
        shootPanel.setLayout(new BoxLayout(shootPanel, BoxLayout.X_AXIS));
        shootPanel.add(Box.createHorizontalGlue());
        shootPanel.add(recBtn);
        shootPanel.add(stopBtn);
        sendPanel.setLayout(new BoxLayout(sendPanel, BoxLayout.X_AXIS));
        sendPanel.add(backBtn);
        sendPanel.add(Box.createHorizontalGlue());
        sendPanel.add(previewBtn);
        sendPanel.add(Box.createHorizontalStrut(10));        
        sendPanel.add(sendBtn);
        sendPanel.add(Box.createHorizontalStrut(10));
        sendPanel.add(saveBtn);        
        sendPanel.setVisible(false);
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        buttonsPanel.add(shootPanel);
        buttonsPanel.add(sendPanel);
        buttonsPanel.add(Box.createHorizontalStrut(10));
        buttonsPanel.add(cancelButton);

        this.setMinimumSize(new Dimension(550, 40));
        southPanel.add(buttonsPanel,BorderLayout.SOUTH);

        // Video mode centres the webcam preview, while audio mode shows a microphone image and a
        // text stating the allowed length.
        if(!audioOnly) {
            progressPanel = new TransparentPanel(new FlowLayout(FlowLayout.CENTER));
            progressPanel.add(videoContainer);
        } else {
            progressPanel = new JPanel(new BorderLayout());
            
            progressPanel.setBackground(new Color(0xcccccc));
            progressPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
            
            TransparentPanel p = new TransparentPanel(new BorderLayout(20,20));
            
            p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xffffff)), 
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0x999999))
                ));
            
            
            JLabel mic = new JLabel (res_.getImage("jalletec.chat.recordingaudio_mic"));
            mic.setBorder(BorderFactory.createEmptyBorder(0,30,5,10));
            p.add(mic, BorderLayout.WEST);            
            
            // Integer division turns seconds into whole minutes, so 300 becomes "5".
            JLabel txt = new JLabel (res_.getI18NString("jalletec.messagingplus.registeraudiolabel",
                    new String[]{Integer.toString(MAX_RECORDING_DURATION/60)}));
            txt.setFont(Constants.FONT.deriveFont(14f));
            p.add(txt, BorderLayout.CENTER);
                        
            progressPanel.add(p, BorderLayout.CENTER);
        }
        
        
        mainPanel.add(progressPanel,BorderLayout.CENTER);
        mainPanel.add(southPanel,BorderLayout.SOUTH);

        this.setResizable(false);
    }

    /**
     * Fills the local sound level panel.
     */
    private void fillLocalLevelPanel(boolean showvolumebar)
    {
        // Cleared first so that repeated calls replace the panel's content instead of adding to
        // it.
        localLevelPanel.removeAll();
        if(showvolumebar)
        {
            localLevelPanel.setAlignmentY(Box.CENTER_ALIGNMENT);

            InputVolumeSliderlButton localLevel = new InputVolumeSliderlButton();

            localLevelPanel.add(localLevel);
            localLevelPanel.add(this.localLevelIndicator);
        }
        else
        {
            // Used once recording has stopped; File.length yields 0 when the file does not exist.
            localLevelPanel.add(new JLabel(res_.getI18NString("service.gui.FONT_SIZE")
                + ": " + GuiUtils.formatFileSize(this.fileToSend.length())));
        }
    }
    
    /**
     * Initialize the video preview when the dialog opens
     */
    private void initAccessWebcam() 
    {
        // Audio mode needs no preview, so recording is enabled at once and videoContainer stays
        // null.
        if(audioOnly)
        {
            recBtn.setEnabled(true);
            return;
        }
        
        // Cancel is held disabled while the preview is being obtained; the timer below enables it
        // again.
        cancelButton.setEnabled(false);
        videoContainer = (VideoContainer)
            GuiActivator.getMediaService().getVideoPreviewComponent(
                GuiActivator.getMediaService().getDefaultDevice(MediaType.VIDEO,
                    MediaUseCase.CALL),
                640,
                360
                );
        // Runs on the event thread once per second. On the third tick (count 2) Cancel is
        // re-enabled even without a preview. A visible preview enables Record and Cancel and stops
        // polling. On the eleventh tick count reaches 11 and polling stops, leaving Record
        // disabled if no preview ever appeared.
        videoCheckTimer = new Timer(1000, new ActionListener() {
            int count = 0;
            public void actionPerformed(ActionEvent e)
            {
                // if there is no video device enable cancel button after a few ticks
                if(count > 1)
                {
                    cancelButton.setEnabled(true);
                }

                if(videoContainer != null && videoContainer.isPreviewVisible())
                {
                    recBtn.setEnabled(true);
                    cancelButton.setEnabled(true);
                    videoCheckTimer.stop();
                }
                count++;
                if(count > 10)
                {
                    videoCheckTimer.stop();
                }
            }
        });

        videoCheckTimer.start();
    }

    /**
     * Close dialog
     */
    protected void close(boolean escaped)
    {
        // Stops any running recording before hiding, so the recorder and tick task are released;
        // stopRec also switches the buttons to the send panel.
        stopRec();

        videoContainer = null;

        // Hiding a modal dialog returns control to the code that showed it.
        setVisible(false);
    }

    AudioPlayController mp3player = null;

    protected void playAudio(File file)
    {
        try {

            // Any earlier player is closed first, and the bar panel is emptied so the new player
            // can put its controls there; a failure is only logged.
            if(mp3player != null)
                mp3player.close();

            barpanel.removeAll();
            mp3player = new AudioPlayController(file, barpanel);

        } catch (Exception ex) {
            logger.error(ex);
        }
    }
    
    /**
     * Undoes playAudio: it removes the player's controls and puts the shared bar and the level
     * panel back in their original positions.
     */
    protected void closeAudioPlayer()
    {
        if(mp3player == null)
            return;
        
        mp3player.clearGraphics(barpanel);        
        mp3player.close();
        
        barpanel.add(AudioVideoRecorderDialog.bar, BorderLayout.CENTER);
        barpanel.add(localLevelPanel, BorderLayout.SOUTH);
    }
    
    public void actionPerformed(ActionEvent e)
    {
        // Dispatches on the component name set by createButton rather than on its localized text;
        // every source is a button created there.
        String actName = ((JButton)e.getSource()).getName();

        if (actName.equals("startrec")) {
            startRec();
        } else if (actName.equals("stoprec")) {
            stopRec();
        } else if (actName.equals("play")) {
            // Play hands fileToSend to JalletecUtils.openFile rather than to the in-dialog player.
            JalletecUtils.openFile(fileToSend);
        } else if (actName.equals("send")) {
            // toSend is set before closing so the caller can read it once the modal dialog
            // returns.
            toSend = true;
            close(false);
            dispose();
        } else if (actName.equals("save")) {

            // 1 selects the save dialog
            SipCommFileChooser fc = GenericFileDialog.create(null,
                GuiActivator.getResources().getI18NString("service.gui.SAVE"),
                1
                );

            RecorderFileFilter rff = new RecorderFileFilter(audioOnly);
            fc.addFilter(rff);

            // A null result from the chooser skips the copy.
            File f = fc.getFileFromDialog();
            if (f != null) {

                // check extension
                f = rff.checkExtension(f);

                try {
                    // A failed copy is only logged; the dialog stays open.
                    JalletecUtils.copyFile(fileToSend, f);
                } catch (IOException ex) {
                    logger.error(ex);
                }
            }

        } else if (actName.equals("restart")) {

            // if recording stopped, restart without close and reopen dialog
            if(!audioOnly)
                barpanel.setVisible(false);
            else{
                // Audio mode restores the volume control that stopRec replaced with the file-size
                // label; video mode hides the bar again until the next recording.
                fillLocalLevelPanel(true);
            }

            // Restores the bar if a player had replaced it.
            closeAudioPlayer();

            // Only the display is reset here; startRec resets counter itself.
            AudioVideoRecorderDialog.bar.setValue(0);
            AudioVideoRecorderDialog.bar.setString("");

            //start rec is possible
            recBtn.setEnabled(true);

            // back video panel
            this.sendPanel.setVisible(false);
            this.shootPanel.setVisible(true);

            pack();

        } else { 
            // close
            closeAudioPlayer();
            // Reached for "cancel", the only other command created; the dialog closes without
            // setting toSend.
            close(false);            
            dispose();
        }
    }

    /**
     * Every button gets the same background image, a font derived from the common one, and this
     * dialog as its listener. The command string is stored with setName, and actionPerformed
     * switches on it.
     */
    private JButton createButton(String txt, String iconid, String command)
    {
        BackgroundButton b = new BackgroundButton(res_.getImage("service.gui.buttons.BGN90PX").getImage());
        if (iconid != null) {
            b.setIcon(res_.getImage(iconid));
        }
        b.setFont(Constants.FONT.deriveFont(11f));
        b.setText(txt);
        b.setName(command);
        b.addActionListener(this);

        return b;
    }

    /**
     * May return a time-stamped name if startRec could not delete the earlier temp file.
     */
    public File getFileRecorded()
    {
        return fileToSend;
    }

    /**
     * start recording
     */
    private void startRec()
    {
        // A leftover file is deleted so the recorder starts fresh. If deletion fails, a new name
        // stamped with the current time in the yyyy-MM-dd_HH.mm.ss pattern is used instead, with
        // the extension matching the mode.
        if(fileToSend.exists())
        {
            boolean deleted = fileToSend.delete();
            if (!deleted) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
                String name = "videotmp_" + sdf.format(new Date()) + ".mp4";
                if(audioOnly)
                    name = "audiotmp_" + sdf.format(new Date()) + ".mp3";
                fileToSend = new File(System.getProperty("java.io.tmpdir"), name);
            }
        }
        
        // A previous stopRec may have replaced the volume control with the size label, so it is
        // rebuilt here.
        fillLocalLevelPanel(true);
        counter = 0;
        AudioVideoRecorderDialog.bar.setValue(counter);                

        AudioVideoRecorderDialog.bar.setString(GuiUtils.formatTime(counter));

        // The recorder is created once per dialog and reused on restart, so its listeners are
        // attached only once. It is built on the default audio capture device for calls, and
        // audioOnly selects its kind.
        if(recorder==null) {
            
            recorder = GuiActivator.getMediaService()
                    .createRecorder(
                    GuiActivator.getMediaService().getDefaultDevice(MediaType.AUDIO,
                    MediaUseCase.CALL), audioOnly);

            // Sound-level updates feed the indicator only for these two recorder types.
            if (recorder instanceof WebcamRecorder) {
                ((WebcamRecorder) recorder).addSoundLevelListener(
                        new SoundLevelListener() {

                            @Override
                            public void soundLevelChanged(Object source, int level) {
                                localLevelIndicator.updateSoundLevel(level);
                            }
                        });
            } else if (recorder instanceof AudioRecorder) {
                ((AudioRecorder) recorder).addSoundLevelListener(
                        new SoundLevelListener() {

                            @Override
                            public void soundLevelChanged(Object source, int level) {
                                localLevelIndicator.updateSoundLevel(level);
                            }
                        });
            }
            recorder.addListener(new Recorder.Listener() {
                @Override
                public void recorderStopped(Recorder r, String err)
                {
                    // Only the "error" reason stops the recording and shows a warning; any other
                    // reason is ignored.
                    if(err.equals("error"))
                    {
                        stopRec();
                        (new ErrorDialog(null,
                            res_.getI18NString("service.gui.WARNING"),
                            res_.getI18NString("jalletec.gui.recorder.error"))
                        ).showDialog();
                    }
                }
            });
        }
        // The format string matches the extension of fileToSend.
        String format = audioOnly ? "mp3" : "mp4";
        
        try
        {
            recorder.start(format, fileToSend.getAbsolutePath());
        }
        catch (Exception ex)
        {
            // If start fails, the method returns before any UI change, so the dialog stays ready
            // to record.
            logger.error(ex);
            return;
        }
        
        // hide start rec button
        recBtn.setVisible(false);

        // show stop button
        stopBtn.setVisible(true);

        // show progress bar
        barpanel.setVisible(true);

        // reset and launch progress bar
        AudioVideoRecorderDialog.bar.setValue(0);

        // Each recording creates its own java.util.Timer; its task runs on that timer's thread, so
        // every UI update is posted to the event thread.
        java.util.Timer timer = new java.util.Timer();
        recordTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The tick is handed to the event thread, where it is dropped once stopRec has
                // cancelled this task.
                final TimerTask task = this;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        // stopRec clears recordTask, and a later startRec replaces it, so a tick
                        // queued before that point finds a different task and does nothing.
                        if(recordTask != task)
                            return;
                        counter++;
                        AudioVideoRecorderDialog.bar.setValue(counter);
                        AudioVideoRecorderDialog.bar.setString(GuiUtils.formatTime(counter));
                        // With the 60-second video limit, the 60th tick sets counter to 60, fills
                        // the bar and then stops the recording.
                        if(counter >= MAX_RECORDING_DURATION)
                        {
                            stopRec();
                            return;
                        }
                    }
                });
            }
        };
        // The first tick comes after one second, then one every second.
        timer.schedule(recordTask, 1000, 1000);

        // show icon REC
        if(!audioOnly)
            glass.setVisible(true);

        pack();
    }

    /**
     * stop recording
     */
    private void stopRec()
    {
        // The volume control is replaced by a label showing the size of the recorded file at this
        // moment.
        fillLocalLevelPanel(false);
        glass.setVisible(false);
        
        // Cancelling stops further ticks, and clearing the field makes any tick already queued
        // discard itself.
        if(recordTask != null)
        {
            recordTask.cancel();
            recordTask = null;
        }

        // The recorder is null when the dialog is closed before any recording has started.
        if(recorder!=null)
            recorder.stop();
        
        // Record is disabled after a take; only Restart enables it again.
        previewBtn.setEnabled(true);
        recBtn.setEnabled(false);
        recBtn.setVisible(true);
        stopBtn.setVisible(false);
        
        // Switches from the recording buttons to the play, send and save buttons, then re-lays out
        // the dialog.
        shootPanel.setVisible(false);
        sendPanel.setVisible(true);
        pack();
        repaint();
    }
    
    /**
     * File chooser filter that shows directories plus files with the mode's single extension,
     * compared case-insensitively.
     */
    private static class RecorderFileFilter extends SipCommFileFilter
    {
        String[] mp4 = {"mp4"};
        String[] mp3 = {"mp3"};

        /**
         * Defaults to mp4; the constructor switches it to mp3 for audio.
         */
        String[] acceptedExt = mp4;

        public RecorderFileFilter(boolean saveAudio)
        {
            if(saveAudio)
                acceptedExt = mp3;
        }

        public boolean accept(File f)
        {
            if(f.isDirectory())
                return true;
            
            String extension = getExtension(f);
            if(extension != null && acceptedExt!=null)
            {
                for(String e : acceptedExt)
                {
                    if(extension.equals(e))
                        return true;
                }
            }
            return false;
        }
        
        /**
         * Joins the accepted extensions, e.g. {"mp3"} gives "*.mp3", then " (*.mp3)", then "file
         * (*.mp3)".
         */
        public String getDescription()
        {
            String ext = "";
            if(acceptedExt!=null)
            {
                for(String i : acceptedExt)
                {
                    ext += (ext.length()==0?"":", ") + "*."+i;
                }
            }
            ext = " ("+ext+")";
            return "file" + ext;
        }
        
        /**
         * Returns the lowercased text after the last dot, e.g. "a.Mp4" gives "mp4". It returns
         * null when there is no dot, when the dot is the first character (".mp3") or when it is
         * the last ("clip.").
         */
        public static String getExtension(File f)
        {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');
        
            if (i > 0 &&  i < s.length() - 1)
                ext = s.substring(i+1).toLowerCase();

            return ext;
        }

        /**
         * Compares against the first accepted extension and appends it when it differs. In video
         * mode "clip.mp3" becomes "clip.mp3.mp4", while "clip.MP4" is kept because getExtension
         * lowercases it.
         */
        public File checkExtension(File f)
        {
            String ext = getExtension(f);
            if(ext == null || !ext.equals(acceptedExt[0]))
            {
                f = new File(f.getAbsolutePath()+"."+acceptedExt[0]);
            }
            return f;
        }
    }
}
