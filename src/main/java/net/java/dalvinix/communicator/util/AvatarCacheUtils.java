package net.java.dalvinix.communicator.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.protocol.Contact;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * Keeps the avatars of contacts once read, by the contact's address, so that
 * notifications need not read them again.
 */
public class AvatarCacheUtils
{
    private static final Map<String, BufferedImageFuture> avatars = new ConcurrentHashMap<>();

    /**
     * @param contact a contact
     * @return the avatar cached for the contact, or null
     */
    public static BufferedImageFuture getCachedAvatar(Contact contact)
    {
        return avatars.get(contact.getAddress());
    }

    /**
     * Caches the avatar of a contact.
     *
     * @param contact the contact
     * @param avatar its avatar
     */
    public static void cacheAvatar(Contact contact, BufferedImageFuture avatar)
    {
        avatars.put(contact.getAddress(), avatar);
    }
}
