package net.java.dalvinix.communicator.util;

import java.util.logging.Level;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;

/**
 * The logger of contact list changes. Its lines about one contact or meta
 * contact start with who they are about: a meta contact's ID, or a
 * contact's address hashed for privacy.
 */
public class ContactLogger
    extends Logger
{
    /** The one contact logger. */
    private static final ContactLogger sInstance = new ContactLogger(
        java.util.logging.Logger.getLogger("net.java.dalvinix.communicator.contacts"));

    private ContactLogger(java.util.logging.Logger logger)
    {
        super(logger);
    }

    /**
     * Returns the contact logger.
     *
     * @return the logger
     */
    public static ContactLogger getLogger()
    {
        return sInstance;
    }

    /**
     * Logs at note level a line about a meta contact.
     *
     * @param metaContact who the line is about
     * @param msg the line
     */
    public void note(MetaContact metaContact, Object msg)
    {
        log(Level.INFO, new Object[] {describe(metaContact), msg}, null);
    }

    /**
     * Logs at note level a line about a meta contact, with an exception.
     *
     * @param metaContact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void note(MetaContact metaContact, Object msg, Throwable t)
    {
        log(Level.INFO, new Object[] {describe(metaContact), msg}, t);
    }

    /**
     * Logs at note level a line about a contact.
     *
     * @param contact who the line is about
     * @param msg the line
     */
    public void note(Contact contact, Object msg)
    {
        log(Level.INFO, new Object[] {describe(contact), msg}, null);
    }

    /**
     * Logs at note level a line about a contact, with an exception.
     *
     * @param contact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void note(Contact contact, Object msg, Throwable t)
    {
        log(Level.INFO, new Object[] {describe(contact), msg}, t);
    }

    /**
     * Logs at debug level a line about a meta contact.
     *
     * @param metaContact who the line is about
     * @param msg the line
     */
    public void debug(MetaContact metaContact, Object msg)
    {
        log(Level.FINE, new Object[] {describe(metaContact), msg}, null);
    }

    /**
     * Logs at debug level a line about a meta contact, with an exception.
     *
     * @param metaContact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void debug(MetaContact metaContact, Object msg, Throwable t)
    {
        log(Level.FINE, new Object[] {describe(metaContact), msg}, t);
    }

    /**
     * Logs at debug level a line about a contact.
     *
     * @param contact who the line is about
     * @param msg the line
     */
    public void debug(Contact contact, Object msg)
    {
        log(Level.FINE, new Object[] {describe(contact), msg}, null);
    }

    /**
     * Logs at debug level a line about a contact, with an exception.
     *
     * @param contact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void debug(Contact contact, Object msg, Throwable t)
    {
        log(Level.FINE, new Object[] {describe(contact), msg}, t);
    }

    /**
     * Logs at info level a line about a meta contact.
     *
     * @param metaContact who the line is about
     * @param msg the line
     */
    public void info(MetaContact metaContact, Object msg)
    {
        log(Level.INFO, new Object[] {describe(metaContact), msg}, null);
    }

    /**
     * Logs at info level a line about a meta contact, with an exception.
     *
     * @param metaContact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void info(MetaContact metaContact, Object msg, Throwable t)
    {
        log(Level.INFO, new Object[] {describe(metaContact), msg}, t);
    }

    /**
     * Logs at info level a line about a contact.
     *
     * @param contact who the line is about
     * @param msg the line
     */
    public void info(Contact contact, Object msg)
    {
        log(Level.INFO, new Object[] {describe(contact), msg}, null);
    }

    /**
     * Logs at info level a line about a contact, with an exception.
     *
     * @param contact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void info(Contact contact, Object msg, Throwable t)
    {
        log(Level.INFO, new Object[] {describe(contact), msg}, t);
    }

    /**
     * Logs at warn level a line about a meta contact.
     *
     * @param metaContact who the line is about
     * @param msg the line
     */
    public void warn(MetaContact metaContact, Object msg)
    {
        log(Level.WARNING, new Object[] {describe(metaContact), msg}, null);
    }

    /**
     * Logs at warn level a line about a meta contact, with an exception.
     *
     * @param metaContact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void warn(MetaContact metaContact, Object msg, Throwable t)
    {
        log(Level.WARNING, new Object[] {describe(metaContact), msg}, t);
    }

    /**
     * Logs at warn level a line about a contact.
     *
     * @param contact who the line is about
     * @param msg the line
     */
    public void warn(Contact contact, Object msg)
    {
        log(Level.WARNING, new Object[] {describe(contact), msg}, null);
    }

    /**
     * Logs at warn level a line about a contact, with an exception.
     *
     * @param contact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void warn(Contact contact, Object msg, Throwable t)
    {
        log(Level.WARNING, new Object[] {describe(contact), msg}, t);
    }

    /**
     * Logs at error level a line about a meta contact.
     *
     * @param metaContact who the line is about
     * @param msg the line
     */
    public void error(MetaContact metaContact, Object msg)
    {
        log(Level.SEVERE, new Object[] {describe(metaContact), msg}, null);
    }

    /**
     * Logs at error level a line about a meta contact, with an exception.
     *
     * @param metaContact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void error(MetaContact metaContact, Object msg, Throwable t)
    {
        log(Level.SEVERE, new Object[] {describe(metaContact), msg}, t);
    }

    /**
     * Logs at error level a line about a contact.
     *
     * @param contact who the line is about
     * @param msg the line
     */
    public void error(Contact contact, Object msg)
    {
        log(Level.SEVERE, new Object[] {describe(contact), msg}, null);
    }

    /**
     * Logs at error level a line about a contact, with an exception.
     *
     * @param contact who the line is about
     * @param msg the line
     * @param t the exception
     */
    public void error(Contact contact, Object msg, Throwable t)
    {
        log(Level.SEVERE, new Object[] {describe(contact), msg}, t);
    }

    /**
     * Returns how a meta contact is named in the log.
     */
    private static String describe(MetaContact metaContact)
    {
        return metaContact == null ? "[no meta contact] " : "[" + metaContact.getMetaUID() + "] ";
    }

    /**
     * Returns how a contact is named in the log.
     */
    private static String describe(Contact contact)
    {
        return contact == null ? "[no contact] " : "[" + Hasher.logHasher(contact.getAddress()) + "] ";
    }
}
