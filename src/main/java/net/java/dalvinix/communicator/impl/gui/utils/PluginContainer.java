package net.java.dalvinix.communicator.impl.gui.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Hosts in a Swing component the plugin components registered for one
 * container (by their {@link Container#CONTAINER_ID} service property):
 * those registered already and those registered later, each placed after the
 * component's own children by its position index; one unregistered is taken
 * out again.
 */
public class PluginContainer
    implements ServiceListener
{
    private static final Logger logger = Logger.getLogger(PluginContainer.class);

    private final JComponent component;

    private final Container containerID;

    /**
     * The number of the component's own children, before the plugins.
     */
    private final int ownChildren;

    /**
     * The plugin components hosted, in their order in the component.
     */
    private final List<PluginComponent> plugins = new ArrayList<>();

    /**
     * The service references of the plugin components hosted, held until
     * they are removed or the container is disposed.
     */
    private final Map<PluginComponent, ServiceReference<?>> pluginReferences = new HashMap<>();

    private boolean disposed;

    /**
     * The contact the plugin components act on, or null.
     */
    private final MetaContact currentContact;

    /**
     * Starts hosting. Call on the event thread.
     *
     * @param component the component the plugins go into (a menu, a panel, ...)
     * @param containerID the container the plugins are registered for
     */
    public PluginContainer(JComponent component, Container containerID)
    {
        this(component, containerID, null);
    }

    /**
     * Starts hosting plugin components that act on a contact. Call on the
     * event thread.
     *
     * @param component the component the plugins go into (e.g. a contact's menu)
     * @param containerID the container the plugins are registered for
     * @param metaContact the contact the plugins act on
     */
    public PluginContainer(JComponent component, Container containerID, MetaContact metaContact)
    {
        this.component = component;
        this.currentContact = metaContact;
        this.containerID = containerID;
        ownChildren = childCount();

        BundleContext context = GuiActivator.bundleContext;
        if (context == null)
        {
            return;
        }

        String filter = "(" + Container.CONTAINER_ID + "=" + containerID.getID() + ")";
        try
        {
            context.addServiceListener(this,
                "(&(objectClass=" + PluginComponent.class.getName() + ")" + filter + ")");
            ServiceReference<?>[] references =
                context.getServiceReferences(PluginComponent.class.getName(), filter);
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    hold((PluginComponent) context.getService(reference), reference);
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Bad filter " + filter, e);
        }
    }

    /**
     * Stops following the plugin components.
     */
    public void dispose()
    {
        if (GuiActivator.bundleContext != null)
        {
            GuiActivator.bundleContext.removeServiceListener(this);
            for (ServiceReference<?> reference : pluginReferences.values())
            {
                GuiActivator.bundleContext.ungetService(reference);
            }
        }
        pluginReferences.clear();
        disposed = true;
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        final ServiceReference<?> reference = event.getServiceReference();
        Object service = GuiActivator.bundleContext.getService(reference);
        final int type = event.getType();
        if (type != ServiceEvent.REGISTERED || !(service instanceof PluginComponent))
        {
            GuiActivator.bundleContext.ungetService(reference);
        }
        if (!(service instanceof PluginComponent))
        {
            return;
        }

        final PluginComponent plugin = (PluginComponent) service;
        Runnable change = () ->
        {
            if (type == ServiceEvent.REGISTERED)
                hold(plugin, reference);
            else if (type == ServiceEvent.UNREGISTERING)
                removePluginComponent(plugin);
        };

        if (SwingUtilities.isEventDispatchThread())
            change.run();
        else
            SwingUtilities.invokeLater(change);
    }

    private void addPluginComponent(PluginComponent plugin)
    {
        if (plugins.contains(plugin))
        {
            return;
        }
        if (currentContact != null)
        {
            plugin.setCurrentContact(currentContact);
        }
        if (!(plugin.getComponent() instanceof Component))
        {
            return;
        }

        // Plugins with a position index go first, in its order; the others
        // after them, in the order they came.
        int index = 0;
        while (index < plugins.size() && comesBefore(plugins.get(index), plugin))
        {
            index++;
        }

        logger.info("Adding plugin " + plugin.getName() + " to " + containerID);
        plugins.add(index, plugin);
        Component child = (Component) plugin.getComponent();
        String constraints = plugin.getConstraints();
        if (constraints != null && component.getLayout() instanceof BorderLayout)
        {
            component.add(child, constraints);
        }
        else
        {
            component.add(child, ownChildren + index);
        }
        changed();
    }

    private void hold(PluginComponent plugin, ServiceReference<?> reference)
    {
        addPluginComponent(plugin);
        if (!disposed && plugins.contains(plugin) && !pluginReferences.containsKey(plugin))
            pluginReferences.put(plugin, reference);
        else
            GuiActivator.bundleContext.ungetService(reference);
    }

    private void removePluginComponent(PluginComponent plugin)
    {
        if (plugins.remove(plugin))
        {
            logger.info("Removing plugin " + plugin.getName() + " from " + containerID);
            component.remove((Component) plugin.getComponent());
            changed();
        }
        ServiceReference<?> held = pluginReferences.remove(plugin);
        if (held != null)
        {
            GuiActivator.bundleContext.ungetService(held);
        }
    }

    private static boolean comesBefore(PluginComponent hosted, PluginComponent added)
    {
        int hostedIndex = hosted.getPositionIndex();
        int addedIndex = added.getPositionIndex();
        return addedIndex < 0 || (hostedIndex >= 0 && hostedIndex <= addedIndex);
    }

    private int childCount()
    {
        return component instanceof JMenu
            ? ((JMenu) component).getMenuComponentCount()
            : component.getComponentCount();
    }

    private void changed()
    {
        component.revalidate();
        component.repaint();
    }
}
