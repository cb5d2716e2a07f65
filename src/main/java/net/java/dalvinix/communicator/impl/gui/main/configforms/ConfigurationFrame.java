package net.java.dalvinix.communicator.impl.gui.main.configforms;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ConfigurationPanel;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.ConfigurationForm;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * The settings window: the titles of the configuration forms registered by
 * other bundles on the left, the chosen form on the right. Forms come and go
 * with their services. Closing the window hides it.
 */
public class ConfigurationFrame
    extends SIPCommDialog
    implements ConfigurationContainer, ServiceListener
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(ConfigurationFrame.class);

    /**
     * The forms shown, in the order they came.
     */
    private final List<ConfigurationForm> forms = new ArrayList<>();

    private final DefaultListModel<String> titles = new DefaultListModel<>();

    private final JList<String> titleList = new JList<>(titles);

    private final CardLayout formLayout = new CardLayout();

    private final JPanel formPanel = new JPanel(formLayout);

    /**
     * The form shown, null before one is chosen.
     */
    private ConfigurationForm shownForm;

    /**
     * Makes the window with the forms registered now. Call on the event thread.
     */
    public ConfigurationFrame()
    {
        super(true);
        setTitle(GuiActivator.getResources().getI18NString("service.gui.SETTINGS"));
        setSize(new Dimension(700, 500));

        titleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        titleList.addListSelectionListener(e ->
        {
            String title = titleList.getSelectedValue();
            if (title != null)
            {
                deactivateShownForm();
                formLayout.show(formPanel, title);
                shownForm = forms.get(titles.indexOf(title));
            }
        });

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(titleList), BorderLayout.WEST);
        getContentPane().add(formPanel, BorderLayout.CENTER);

        BundleContext context = GuiActivator.bundleContext;
        if (context == null)
            return;

        try
        {
            context.addServiceListener(this,
                "(objectClass=" + ConfigurationForm.class.getName() + ")");
            ServiceReference<?>[] references =
                context.getServiceReferences(ConfigurationForm.class.getName(), null);
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    addForm((ConfigurationForm) context.getService(reference));
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Cannot look up the configuration forms", e);
        }
    }

    @Override
    public void setVisible(final boolean isVisible)
    {
        onEventThread(() ->
        {
            if (isVisible && titleList.isSelectionEmpty() && !titles.isEmpty())
                titleList.setSelectedIndex(0);
            // A window taken off the screen (unmapped or destroyed) outside
            // Java is still visible to Java, and showing it again would do
            // nothing: it is hidden first, and one whose native window is gone
            // (AWT refuses to hide it) gets a new one.
            if (isVisible && isVisible())
            {
                try
                {
                    super.setVisible(false);
                }
                catch (IllegalArgumentException e)
                {
                    logger.info("Settings window gone from the screen: made anew");
                    super.dispose();
                }
            }
            super.setVisible(isVisible);
        });
    }

    /**
     * Shows the form with the given title.
     *
     * @param title the title of the form
     */
    @Override
    public void setSelected(final String title)
    {
        onEventThread(() ->
        {
            int index = titles.indexOf(title);
            if (index < 0)
            {
                logger.warn("No configuration form " + title);
                return;
            }
            titleList.setSelectedIndex(index);
        });
    }

    /**
     * Shows the window in front, on the form with the given title.
     *
     * @param title the title of the form
     */
    @Override
    public void bringToFront(String title)
    {
        setSelected(title);
        setVisible(true);
        onEventThread(this::toFront);
    }

    @Override
    protected void close(boolean isEscaped)
    {
        deactivateShownForm();
        setVisible(false);
    }

    /**
     * Tells the form shown that the user leaves it.
     */
    private void deactivateShownForm()
    {
        if (shownForm != null && shownForm.getForm() instanceof ConfigurationPanel)
            ((ConfigurationPanel) shownForm.getForm()).onDeactivated();
    }

    /**
     * Stops following the forms and closes the window.
     */
    @Override
    public void dispose()
    {
        if (GuiActivator.bundleContext != null)
            GuiActivator.bundleContext.removeServiceListener(this);
        super.dispose();
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        Object service = GuiActivator.bundleContext.getService(event.getServiceReference());
        if (!(service instanceof ConfigurationForm))
            return;

        final ConfigurationForm form = (ConfigurationForm) service;
        final int type = event.getType();
        onEventThread(() ->
        {
            if (type == ServiceEvent.REGISTERED)
                addForm(form);
            else if (type == ServiceEvent.UNREGISTERING)
                removeForm(form);
        });
    }

    /**
     * Adds a form; one whose component can't be made (e.g. on a platform its
     * plugin does not serve) is logged and left out.
     */
    private void addForm(ConfigurationForm form)
    {
        Object component;
        try
        {
            component = form.getForm();
        }
        catch (RuntimeException | LinkageError e)
        {
            logger.error("Configuration form " + form.getTitle() + " left out", e);
            return;
        }
        if (forms.contains(form) || !(component instanceof Component))
            return;

        logger.info("Adding configuration form " + form.getTitle());
        forms.add(form);
        titles.addElement(form.getTitle());
        formPanel.add((Component) component, form.getTitle());
    }

    private void removeForm(ConfigurationForm form)
    {
        int index = forms.indexOf(form);
        if (index < 0)
            return;

        logger.info("Removing configuration form " + form.getTitle());
        if (form == shownForm)
            shownForm = null;
        forms.remove(index);
        titles.remove(index);
        formPanel.remove((Component) form.getForm());
    }

    private static void onEventThread(Runnable task)
    {
        if (SwingUtilities.isEventDispatchThread())
            task.run();
        else
            SwingUtilities.invokeLater(task);
    }
}
