package net.java.dalvinix.communicator.impl.gui.jalletec.abimport;

import java.awt.BorderLayout;

import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.gui.WizardContainer;
import net.java.dalvinix.communicator.service.gui.WizardPage;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * First page of the Address Book Import wizard.
 *
 */
public class WelcomeVoidContactlist
    implements WizardPage
{

    /**
     * The identifier of the contact list import wizard page.
     */
    public static final String IDENTIFIER = "WELCOME_PANEL";

    /**
     * The resource service.
     */
    private ResourceManagementService res_
            = GuiActivator.getResources();

    /**
     * The contact list import wizard container.
     */
    private WizardContainer wizard;

    /**
     * The panel containing this wizard page.
     */
    private TransparentPanel panel = new TransparentPanel(new BorderLayout());

    /**
     * Creates an instance of <tt>WelcomeVoidContactlist</tt>.
     *
     * @param w the contact list import wizard container
     */
    public WelcomeVoidContactlist(WizardContainer w)
    {
        wizard = w;

        // Add a descriptive text to the panel.
        JLabel message = new JLabel();
        message.setFont(Constants.FONT.deriveFont(12f));
        message.setText("<html>" + res_.getI18NString("jalletec.wizard.listavuota"));

        panel.add(message, BorderLayout.CENTER);
    }

    /**
     * Returns the id of this wizard panel.
     *
     * @return the id of this wizard panel.
     */
    public Object getIdentifier()
    {
        return IDENTIFIER;
    }

    /**
     * Returns the id of the next wizard panel.
     *
     * @return the id of the next wizard panel.
     */
    public Object getNextPageIdentifier()
    {
        return "CHOOSE_PANEL";
    }

    /**
     * Returns the id of the previous wizard panel. In this way we clear the
     * backstory of the wizard and cannot return to this page.
     *
     * @return the id of the previous wizard panel.
     */
    public Object getBackPageIdentifier()
    {
        return null;
    }

    /**
     * Returns the wizard fomr that is described by this page descriptor.
     *
     * @return the wizard fomr that is described by this page descriptor
     */
    public Object getWizardForm()
    {
        return panel;
    }

    /**
     * Notifies the wizard that we're hiding the current panel.
     */
    public void pageHiding()
    {
    }

    /**
     * Notifies the wizard that we're showing the current panel.
     */
    public void pageShown()
    {
    }

    /**
     * Notifies the wizard that we're showing the current page, which is the
     * list panel.
     */
    public void pageShowing()
    {
    }

    /**
     * Implements WizardPage.commitPage(). Nothing to commit.
     */
    public void commitPage()
    {
    }

    /**
     * Nothing to be done when going "Back".
     */
    public void pageBack()
    {
    }
}
