package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * A component that a plugin adds to a container of the GUI (a menu, the main
 * window...). It is registered as an OSGi service with the property
 * {@link Container#CONTAINER_ID}.
 */
public interface PluginComponent
{
    /**
     * Returns the name of the component.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the Swing component to add.
     *
     * @return the component
     */
    Object getComponent();

    /**
     * Returns the container the component goes in.
     *
     * @return the container
     */
    Container getContainer();

    /**
     * Returns the layout constraint of the component in its container.
     *
     * @return the constraint, may be null
     */
    String getConstraints();

    /**
     * Returns the position of the component in its container.
     *
     * @return the index, -1 for the end
     */
    int getPositionIndex();

    /**
     * Tells the component which contact it is shown for.
     *
     * @param contact the contact
     */
    void setCurrentContact(Contact contact);

    /**
     * Tells the component which meta contact it is shown for.
     *
     * @param metaContact the meta contact
     */
    void setCurrentContact(MetaContact metaContact);

    /**
     * Tells the component which group it is shown for.
     *
     * @param metaGroup the group
     */
    void setCurrentContactGroup(MetaContactGroup metaGroup);

    /**
     * @return the string key of the component's name, or empty where the
     * name is not a string key
     */
    default String getNameTag()
    {
        return "";
    }
}
