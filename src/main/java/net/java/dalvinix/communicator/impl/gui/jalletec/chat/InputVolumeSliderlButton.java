/*
 * A button that shows or hides a VolumeControlSlider popup for the media service's input volume
 * control. The popup opens below the button, or above it in full-screen mode. Every constructor
 * ends in initVolumeControlButton, which picks background image IDs by mode, sets the tooltip and
 * wires the click handler.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.call.VolumeControlSlider;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecButton;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.service.neomedia.VolumeControl;
import net.java.dalvinix.communicator.service.resources.ImageID;

public class InputVolumeSliderlButton extends JalletecButton
{

    /**
     * Background and pressed image IDs, set in initVolumeControlButton according to the display
     * mode.
     */
    private ImageID bgImage;
    private ImageID pressedImage;
    private ImageID iconImageID;

    public InputVolumeSliderlButton()
    {
        this(false);
    }

    public InputVolumeSliderlButton(boolean fullScreen)
    {
        // Defaults to the microphone icon, outside the settings panel.
        this(ImageLoader.MICROPHONE, fullScreen, false);
    }

    public InputVolumeSliderlButton(
            ImageID iconImageID, boolean fullScreen, boolean inSettingsPanel)
    {
        super(ImageLoader.getImage(iconImageID));
        initVolumeControlButton(
                fullScreen, inSettingsPanel, iconImageID, "service.gui.VOLUME_CONTROL_TOOL_TIP");
    }

    public void initVolumeControlButton(
            final boolean fullScreen,
            final boolean inSettingsPanel,
            ImageID iconImageID,
            String toolTipTextKey)
    {

        this.iconImageID = iconImageID;

        // When fullScreen and inSettingsPanel are both true, the full-screen images win.
        if (fullScreen)
        {
            this.bgImage = ImageLoader.FULL_SCREEN_BUTTON_BG;
            this.pressedImage = ImageLoader.FULL_SCREEN_BUTTON_BG_PRESSED;
        }
        else if (inSettingsPanel)
        {
            this.bgImage = ImageLoader.CALL_SETTING_BUTTON_BG;
            this.pressedImage = ImageLoader.CALL_SETTING_BUTTON_PRESSED_BG;
        }
        else
        {
            this.bgImage = ImageLoader.SOUND_SETTING_BUTTON_BG;
            this.pressedImage = ImageLoader.SOUND_SETTING_BUTTON_PRESSED;
        }

        loadSkin();

        // A null key leaves the tooltip unset.
        if (toolTipTextKey != null)
        {
            this.setToolTipText(GuiActivator.getResources().getI18NString(toolTipTextKey));
        }

        VolumeControl volumeControl = GuiActivator.getMediaService().getInputVolumeControl();
        // Each call creates its own slider and adds another listener. Calling
        // initVolumeControlButton twice leaves two popups toggling on one click.
        final VolumeControlSlider sliderMenu = new VolumeControlSlider(volumeControl);
        sliderMenu.setInvoker(this);

        this.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {

                // Starts at the button's bottom-left corner in its parent's coordinates. It is
                // converted to screen coordinates because the popup is placed on screen.
                Point location
                        = new Point(
                        InputVolumeSliderlButton.this.getX(),
                        InputVolumeSliderlButton.this.getY()
                        + InputVolumeSliderlButton.this.getHeight());

                SwingUtilities.convertPointToScreen(
                        location,
                        InputVolumeSliderlButton.this.getParent());

                // Moves the popup up by its own height plus the button height. For example, a
                // 40-pixel button at screen y 700 gives 740, and a 150-pixel slider then sits at
                // 550, ending where the button begins.
                if (fullScreen)
                {
                    location.setLocation(location.getX(), location.getY()
                            - sliderMenu.getPreferredSize().getHeight()
                            - InputVolumeSliderlButton.this.getHeight());
                }

                sliderMenu.setLocation(location);
                // The same click alternates between showing and hiding the slider.
                sliderMenu.setVisible(!sliderMenu.isVisible());
            }
        });
    }

    public void loadSkin()
    {
    }
}
