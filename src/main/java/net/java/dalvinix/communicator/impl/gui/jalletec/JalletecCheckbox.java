/*
 * Swing check box that draws its states with images from the shared resource service instead of
 * the look-and-feel defaults. Every constructor leads to the no-argument one, which turns off
 * opacity and installs the state icons before any text, selection or action is applied.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import org.jitsi.service.resources.ResourceManagementService;

public class JalletecCheckbox extends JCheckBox {

    /**
     * Fetched once when the class is loaded and shared by every instance; the icon setup below
     * depends on it.
     */
    private static ResourceManagementService res_ = ProtocolProviderActivator.getResourceService();
    
    
    /**
     * Rollover has to be enabled for the rollover and selected-rollover images to appear. Each
     * resource key is resolved to an image straight away.
     */
    private void _setCustomIcons() {
        // manage icons
        setRolloverEnabled(true);
        setIcon(res_.getImage("jalletec.gui.checkbox.enabled").resolve());
        setDisabledIcon(res_.getImage("jalletec.gui.checkbox.disabled").resolve());
        setRolloverIcon(res_.getImage("jalletec.gui.checkbox.rollover").resolve());
        setRolloverSelectedIcon(res_.getImage("jalletec.gui.checkbox.selectedrollover").resolve());
        setSelectedIcon(res_.getImage("jalletec.gui.checkbox.selected").resolve());
    }
      
    
    public JalletecCheckbox() {
        super();
        this.setOpaque(false);
        _setCustomIcons();
    }

    public JalletecCheckbox(String text) {
        this();
        this.setText(text);
    }


    public JalletecCheckbox(String text, boolean selected) {
        this(text);
        this.setSelected(selected);
    }


    public JalletecCheckbox(String text, Icon icon, boolean selected) {
        this(text, selected);
    }


    public JalletecCheckbox(String text, Icon icon) {
        this(text);
    }


    public JalletecCheckbox(Action a) {
        this();
        this.setAction(a);
    }


    public JalletecCheckbox(Icon icon, boolean selected) {
        this();
        this.setSelected(selected);
    }


    public JalletecCheckbox(Icon icon) {
        this();
    }



}
