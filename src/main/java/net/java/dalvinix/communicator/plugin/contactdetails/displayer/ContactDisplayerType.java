package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsActivator;
import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;

/**
 * Enumeration of the contact details window styles.
 * <p>
 * Also has a factory method to create an instance of the displayer for the type
 * and requirements to show the UI.
 * 
 */
public enum ContactDisplayerType
{
    /**
     * Type is used for View contact window.
     */
    VIEW
    {
        // Each call records one VIEW_CONTACT event, so the count follows displayers created, not
        // windows shown.
        @Override
        AbstractContactDisplayer createDisplayer(
                                              ContactDetailsWindow detailsWindow,
                                              MetaContact metaContact)
        {
            AnalyticsService analytics = ContactDetailsActivator.getAnalyticsService();
            analytics.onEvent(AnalyticsEventType.VIEW_CONTACT);
            return new ViewContactDisplayer(detailsWindow, metaContact);
        }
        
        @Override
        public boolean requiresProvidersToBeRegistered()
        {
            return false;
        }
        
        @Override
        public boolean requiresAtLeastOneProvider()
        {
            return false;
        }
        
        // View windows are kept after closing and reused.
        @Override
        public boolean isWindowCached()
        {
            return true;
        }
    },

    /**
     * Type is used for alerts when contact becomes available.
     */
    ALERT
    {
        // Unlike the other types, alerts record no analytics event.
        @Override
        AbstractContactDisplayer createDisplayer(
                                              ContactDetailsWindow detailsWindow,
                                              MetaContact metaContact)
        {
            return new AlertContactDisplayer(detailsWindow, metaContact);
        }
        
        @Override
        public boolean requiresProvidersToBeRegistered()
        {
            return false;
        }
        
        @Override
        public boolean requiresAtLeastOneProvider()
        {
            return false;
        }
        
        // Alerts are not cached, so every alert builds a new window.
        @Override
        public boolean isWindowCached()
        {
            return false;
        }
    },
    
    /**
     * Type is used for the Edit contact window.
     */
    EDIT
    {
        @Override
        AbstractContactDisplayer createDisplayer(
                                              ContactDetailsWindow detailsWindow,
                                              MetaContact metaContact)
        {
            AnalyticsService analytics = ContactDetailsActivator.getAnalyticsService();
            analytics.onEvent(AnalyticsEventType.EDIT_CONTACT);
            return new EditContactDisplayer(detailsWindow, metaContact);
        }
        
        // EDIT is the only type that needs registered providers, and it also needs at least one to
        // exist.
        @Override
        public boolean requiresProvidersToBeRegistered()
        {
            return true;
        }
        
        @Override
        public boolean requiresAtLeastOneProvider()
        {
            return true;
        }
        
        @Override
        public boolean isWindowCached()
        {
            return true;
        }
    },
    
    /**
     * Type is used for the Add contact window.
     */
    ADD
    {
        @Override
        AbstractContactDisplayer createDisplayer(
                                              ContactDetailsWindow detailsWindow,
                                              MetaContact metaContact)
        {
            AnalyticsService analytics = ContactDetailsActivator.getAnalyticsService();
            analytics.onEvent(AnalyticsEventType.ADD_CONTACT);
            return new AddContactDisplayer(detailsWindow, metaContact);
        }
        
        // Adding needs an account to exist but not to be registered.
        @Override
        public boolean requiresProvidersToBeRegistered()
        {
            return false;
        }
        
        @Override
        public boolean requiresAtLeastOneProvider()
        {
            return true;
        }
        
        @Override
        public boolean isWindowCached()
        {
            // Not cached, so each add starts with a new window.
            return false;
        }
    };

    /**
     * Creates a new {@code AbstractContactDisplayer} implementation instance
     * specific to the enumeration type.
     * 
     * @param detailsWindow The parent window.
     * @param metaContact The meta contact being displayed.
     * @return A new {@code AbstractContactDisplayer} instance specific to the
     *          enumeration type.
     */
    abstract AbstractContactDisplayer createDisplayer(
            ContactDetailsWindow detailsWindow, MetaContact metaContact);
    
    /**
     * Checks whether or not this output type requires protocol providers to be
     * registered in order to be displayed.
     * @return a boolean value indicating whether this type of dialog requires
     * at least one registered account in order to be displayed. Otherwise the
     * method returns {@code false}.
     */
    public abstract boolean requiresProvidersToBeRegistered();
    
    /**
     * Checks whether or not this output type requires at least one protocol
     * providers to exist in order to be displayed.
     * @return a boolean value indicating whether this type of dialog requires
     * at least one account in order to be displayed. Otherwise the
     * method returns {@code false}.
     */
    public abstract boolean requiresAtLeastOneProvider();
    
    /**
     * Checks whether or not windows of this type should be cached when they
     * are closed.
     * @return A boolean value indicating whether the window should be cached.
     */
    abstract public boolean isWindowCached();
}
