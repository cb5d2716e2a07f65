/*
 * Shows a modal webcam preview, lets the user take a still from it, and then send, save or retake
 * that still. A Swing Timer enables the shoot and cancel buttons once the preview appears. A grab
 * copies the on-screen pixels of the preview area into a byte array and swaps the live video for
 * the still, drawn on the glass pane. All five buttons report to actionPerformed, which dispatches
 * on the name set by createButton. Because the dialog is modal, setVisible(true) returns only once
 * the dialog is hidden; toSend and getGrabbedImage then hold the outcome.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.jalletec.BackgroundButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.GradientPanel;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.audionotifier.SCAudioClip;
import net.java.dalvinix.communicator.service.neomedia.MediaType;
import net.java.dalvinix.communicator.service.neomedia.MediaUseCase;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.GenericFileDialog;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.SipCommFileChooser;
import net.java.dalvinix.communicator.util.swing.SipCommFileFilter;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;
import net.java.dalvinix.communicator.util.swing.VideoContainer;

/**
 * Gives the ability to see video and make a snapshot
 *
 */
public class PhotoGrabber extends SIPCommDialog implements ActionListener {

    /**
     * the logger
     */
    private static final Logger logger = Logger.getLogger(PhotoGrabber.class);

    /**
     * the video container
     */
    private VideoContainer videoContainer;

    /**
     * the button to make a shot
     */
    private JButton grabBtn;

    /**
     * the button to send the image
     */
    private JButton sendBtn;

    /**
     * the button to save the image
     */
    private JButton saveBtn;

    /**
     * the button to restart the capture
     */
    private JButton backBtn;

    /**
     * the button to cancel to capture process
     */
    private JButton cancelButton;

    /**
     * panel to place the button for shooting
     */
    TransparentPanel shootPanel = new TransparentPanel();
    /**
     *  panel to place the button for sending
     */
    TransparentPanel sendPanel = new TransparentPanel();
    /**
     * label to contain the preview image
     */
    private JLabel previewImage = new JLabel();
    /**
     * base panel
     */
    TransparentPanel videoPanel;

    /**
     * public flag used to indicate if the image should be sent
     */
    public boolean toSend = false;

    /**
     * the image to be grabbed
     */
    private byte[] grabbedImage = null;

    /**
     * the glass pane
     */
    final JPanel glass;

    /**
     * timer
     */
    Timer tt;

    /**
     * the reosurce manager
     */
    private static ResourceManagementService res_ = GuiActivator.getResources();

    /**
     * Creates a PhotoGrabber dialog.
     */
    public PhotoGrabber()
    {
        super(false);

        setTitle(GuiActivator.getResources().getI18NString(
            "service.gui.avatar.imagepicker.TAKE_PHOTO"));
        setModal(true);
        setUndecorated(false);
        // Captured before init because the glass pane later shows the snapshot on top of the
        // content.
        glass = (JPanel)getGlassPane();
        // init must run before pack so the preview and buttons determine the dialog's size.
        this.init();

        this.pack();

        TransparentPanel p = new TransparentPanel();
        p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        p.add(previewImage);
        // The still goes into the top area of the glass pane, which stays hidden until a grab
        // makes it visible.
        glass.setLayout(new BorderLayout());
        glass.add(p, BorderLayout.NORTH);
    }

    /**
     * Init the GUI
     */
    private void init()
    {
        GradientPanel mainPanel = new GradientPanel(Color.DARK_GRAY, Color.BLACK, new BorderLayout());
        this.add(mainPanel, BorderLayout.CENTER);
        Dimension buttonSize = new Dimension(30, 30);
        grabBtn = createButton(GuiActivator.getResources().getI18NString(
                "service.gui.photograbber.CLICK"), "service.gui.buttons.PHOTOICON", "grab");
        // Disabled until the Timer sees the webcam preview on screen, so no grab can capture an
        // empty area.
        grabBtn.setEnabled(false);
        sendBtn = createButton(GuiActivator.getResources().getI18NString(
                "service.gui.photograbber.SEND"), "service.gui.buttons.SENDICON", "send");
        saveBtn = createButton(GuiActivator.getResources().getI18NString(
                "service.gui.photograbber.SAVE"), "service.gui.buttons.SAVEICON", "save");
        // No icon id, so createButton passes a null icon and the restart button shows text only.
        backBtn = createButton(GuiActivator.getResources().getI18NString(
                "service.gui.photograbber.RESTART"), null, "restart");
        cancelButton = createButton(GuiActivator.getResources().getI18NString(
                "service.gui.photograbber.CANCEL"), "service.gui.buttons.CANCELICON", "cancel");

        // util to capture the video from webcam
        initAccessWebcam();

        GradientPanel buttonsPanel = new GradientPanel(Color.LIGHT_GRAY, Color.GRAY, new BorderLayout());

        //place the button on the right place
        shootPanel.setLayout(new BoxLayout(shootPanel, BoxLayout.X_AXIS));
        shootPanel.add(Box.createHorizontalGlue());
        shootPanel.add(grabBtn);

        sendPanel.setLayout(new BoxLayout(sendPanel, BoxLayout.X_AXIS));
        sendPanel.add(backBtn);
        sendPanel.add(Box.createHorizontalGlue());
        sendPanel.add(sendBtn);
        sendPanel.add(Box.createHorizontalStrut(10));
        sendPanel.add(saveBtn);

        // Hidden until a snapshot exists; shootPanel and sendPanel take turns in the same button
        // row.
        sendPanel.setVisible(false);

        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        buttonsPanel.add(shootPanel);
        buttonsPanel.add(sendPanel);
        buttonsPanel.add(Box.createHorizontalStrut(10));
        buttonsPanel.add(cancelButton);

        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        // FlowLayout keeps the preview at its preferred size, centered, instead of stretching it.
        videoPanel = new TransparentPanel(new FlowLayout(FlowLayout.CENTER));
        videoPanel.add(videoContainer);
        mainPanel.add(videoPanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        this.setResizable(false);
    }

    /**
     * Initializes the webcam preview and enables the buttons once it is shown
     */
    private void initAccessWebcam()
    {
        // Cancel starts disabled and is enabled by the Timer below.
        this.cancelButton.setEnabled(false);
        // Preview of the default video device for calls at 640 by 480; the cast expects the media
        // service to return a VideoContainer.
        videoContainer = (VideoContainer)(GuiActivator.getMediaService()
              .getVideoPreviewComponent(GuiActivator.getMediaService()
              .getDefaultDevice(MediaType.VIDEO, MediaUseCase.CALL),
              640, 480));

        // Fires every 1000 ms and count tallies ticks: on the third tick count is 2, so cancel is
        // enabled even if the preview never appears. As soon as the preview is visible, grab and
        // cancel are enabled and the timer stops.
        tt  = new Timer(1000, new ActionListener(){
            int count = 0;
            public void actionPerformed(ActionEvent e) {
                if (count > 1) {
                    PhotoGrabber.this.cancelButton.setEnabled(true);
                }
                // The null check covers ticks that arrive after close has cleared videoContainer.
                if (PhotoGrabber.this.videoContainer != null &&
                    PhotoGrabber.this.videoContainer.isPreviewVisible()) {
                    PhotoGrabber.this.grabBtn.setEnabled(true);
                    PhotoGrabber.this.cancelButton.setEnabled(true);
                    tt.stop();

                }
                count++;
                // After the eleventh tick count reaches 11 and polling stops, so a preview that
                // appears later than about eleven seconds never enables grab.
                if (count > 10) tt.stop();
            }
        });

        tt.start();

    }

    /**
     * Grab the current snapshot of the video its show
     */
    private void grabSnapshot()
    {
        try
        {
            // make capture
            Robot robot = new Robot();
            // Robot copies the screen pixels under the preview component, so the capture is
            // whatever is drawn there, including any window covering it.
            Point location = videoContainer.getLocationOnScreen();
            BufferedImage bi = robot.createScreenCapture(
                  new Rectangle(location.x, location.y,
                  videoContainer.getWidth(), videoContainer.getHeight()));

            grabbedImage = ImageUtils.toByteArray(bi);
        }
        catch (Throwable e)
        {
            // Catches any Throwable, so failures such as getLocationOnScreen on a component that
            // is not showing are only logged, and grabbedImage keeps its previous value.
            logger.error("Cannot create snapshot!", e);
        }
    }

    /**
     * Returns the image(a snapshot).
     *
     * @return a byte array containing an image
     */
    public byte[] getGrabbedImage()
    {
        return grabbedImage;
    }

    /**
     * Plays the snapshot sound to notify user.
     */
    private void playSound()
    {
        // The sound is looked up by the resource key WEBCAM_SNAPSHOT and played through the audio
        // notifier.
        String soundKey
            = GuiActivator.getResources().getSoundPath("WEBCAM_SNAPSHOT");

        SCAudioClip audio
            = GuiActivator.getAudioNotifier().createAudio(soundKey);
        audio.play();
    }

    /**
     * Clearing videoContainer lets the Timer treat the dialog as closed; hiding does not dispose,
     * which the button handlers do right after.
     */
    protected void close(boolean isEscaped)
    {
        videoContainer = null;
        setVisible(false);
     }

    public void actionPerformed(ActionEvent e) {
        // Dispatch uses the component name from createButton, not the action command; the cast
        // holds because only buttons from createButton register this listener.
        String actName = ((JButton)e.getSource()).getName();
        if (actName.equals("grab")) {
            // Grab is disabled and its panel hidden while the snapshot is taken, so a second click
            // cannot start another capture.
            grabBtn.setEnabled(false);
            shootPanel.setVisible(false);

            playSound();
            grabSnapshot();
            // With no captured image the shoot controls come back so the user can try again.
            if (getGrabbedImage() == null) {
                grabBtn.setEnabled(true);
                shootPanel.setVisible(true);
                return;
            }
            // ImageIcon decodes the bytes produced by ImageUtils.toByteArray; the still is shown
            // on the glass pane while videoPanel is hidden.
            ImageIcon ico = new ImageIcon(getGrabbedImage());

            previewImage.setIcon(ico);
            previewImage.setVisible(true);
            glass.setVisible(true);

            sendPanel.setVisible(true);
            videoPanel.setVisible(false);

        } else if (actName.equals("send")) {
            // Only send sets toSend; cancel and any other name leave it false.
            toSend = true;
            close(false);
            dispose();
        } else if (actName.equals("save")) {

            // export the image into a file
            SipCommFileChooser fc = GenericFileDialog.create(null, 
                    GuiActivator.getResources().getI18NString("service.gui.SAVE"),
                    SipCommFileChooser.SAVE_FILE_OPERATION);
            // The filter only narrows what the chooser lists; the name the user types can still
            // carry another extension.
            fc.addFilter(new PNGFileFilter());

            File f = fc.getFileFromDialog();

            if (f != null) {
                // A name with no usable extension gets ".png" appended, e.g. "shot" becomes
                // "shot.png"; a name such as "shot.jpg" is kept and still written as PNG.
                if (PNGFileFilter.getExtension(f) == null) {
                    f = new File(f.getAbsolutePath() + ".png");
                }
                try {
                    // The image is taken back from the preview icon, not from grabbedImage, and
                    // encoded with ImageIO's png writer.
                    BufferedImage bi = ImageUtils.iconToImage(previewImage.getIcon());
                    ImageIO.write(bi, "png", f);
                } catch (IOException ex) {
                    // A write failure shows a generic warning and logs the exception; the dialog
                    // stays open on the send panel.
                    new ErrorDialog(null,
                            GuiActivator.getResources().getI18NString("service.gui.WARNING"),
                            GuiActivator.getResources().getI18NString("service.gui.MSG_DELIVERY_UNKNOWN_ERROR")).showDialog();
                    logger.error(ex);
                }
            }

        } else if (actName.equals("restart")) {
            // Returns to the shooting state: live preview and grab button come back, and the still
            // and glass pane are hidden; grabbedImage keeps the last still until the next grab.
            grabBtn.setEnabled(true);
            sendPanel.setVisible(false);
            shootPanel.setVisible(true);
            videoPanel.setVisible(true);
            glass.setVisible(false);
        } else  {
            // Reached by cancel and any other name, closing without setting toSend.
            close(false);
            dispose();
        }
    }

    /**
     * Button creator
     *
     * @param txt the button txt
     * @param iconid the icon id resource
     * @param command the name of the button
     */
    private JButton createButton(String txt, String iconid, String command) {

        // All buttons share the same background image; iconid may be null for a text-only button.
        BackgroundButton b = new BackgroundButton(
                res_.getImage("service.gui.buttons.BGN90PX").getImage(),
                txt,
                iconid != null?res_.getImage(iconid):null,
                0,0);
        b.setFont(Constants.FONT.deriveFont(11.0f));
        // The name is the dispatch key read by actionPerformed, e.g. "grab" or "restart".
        b.setName(command);
        b.addActionListener(this);
        return b;
    }

    /**
     * Used to filter the png file
     */
    private static class PNGFileFilter
        extends SipCommFileFilter
    {
        /**
         * Accepted extensions
         */
        String[] acceptedExt = {"png"};

        /**
         * Creates an instance of <tt>PNGFileFilter</tt>.
         */
        public PNGFileFilter()
        {}

        public boolean accept(File f)
        {
            // Directories are accepted so the chooser can navigate into them.
            if(f.isDirectory())
            {
                return true;
            }

            String extension = getExtension(f);
            // Matching ignores case because getExtension lowercases, so "Photo.PNG" passes.
            if (extension != null && acceptedExt != null)
            {
                for (String e : acceptedExt)
                    if (extension.equals(e))
                        return true;
            }

            return false;
        }

        public String getDescription()
        {
            String ext = "";
            if (acceptedExt != null)
            {
                for (String i : acceptedExt)
                    ext += (ext.length() == 0? "" : ", ") + "*." + i;
            }
            // With the single extension this yields "file (*.png)"; more entries would be joined
            // with ", ".
            ext = " (" + ext + ")";

            return "file" + ext;
        }

        /**
         * Gets the extension of a file.
         *
         * @param f the file to analyze
         * @return the extension of the file
         */
        public static String getExtension(File f)
        {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            // A dot at index 0 or as the last character gives no extension: ".png" and "photo."
            // both return null, while "a.b.JPG" returns "jpg".
            if (i > 0 && i < s.length() - 1)
            {
                ext = s.substring(i + 1).toLowerCase();
            }

            return ext;
        }
    }
}
