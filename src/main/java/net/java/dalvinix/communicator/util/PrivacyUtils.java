package net.java.dalvinix.communicator.util;

import java.util.regex.Pattern;

/**
 * Makes personal data safe to write to the logs: addresses and numbers are
 * hashed, the user's name is taken out of paths and secrets out of URLs.
 */
public final class PrivacyUtils
{
    private static final Pattern URL_SECRETS =
        Pattern.compile("((?:session|password|token|DirectoryNumber)=)[^&]*",
                        Pattern.CASE_INSENSITIVE);

    private PrivacyUtils()
    {
    }

    public static String sanitiseChatAddress(String address)
    {
        return Hasher.logHasher(address);
    }

    public static String sanitiseChatRoom(String roomId)
    {
        return Hasher.logHasher(roomId);
    }

    /** Hashes the identifier of a chat room; null for no room. */
    public static String sanitiseChatRoom(
        net.java.dalvinix.communicator.service.protocol.ChatRoom room)
    {
        return room == null ? null : sanitiseChatRoom(room.getIdentifier());
    }

    public static String sanitiseDirectoryNumber(String number)
    {
        return Hasher.logHasher(number);
    }

    public static String sanitisePeerId(String peerId)
    {
        return Hasher.logHasher(peerId);
    }

    /** Hides the text of a message that must not be logged. */
    public static String sanitiseHiddenMessage(String message)
    {
        return message == null ? null : "<message of " + message.length() + " chars>";
    }

    /** Hides the content of a hidden (special) message object. */
    public static String sanitiseHiddenMessage(Object message)
    {
        return message == null ? null : sanitiseHiddenMessage(message.toString());
    }

    /** Replaces the user's account name in a path. */
    public static String sanitiseFilePath(String path)
    {
        String user = System.getProperty("user.name");
        if (path == null || user == null || user.isEmpty())
            return path;
        return path.replace(user, "<USER>");
    }

    /** Removes the session, password and number values from a CommPortal URL. */
    public static String getLoggableCPURL(String url)
    {
        return url == null ? null : URL_SECRETS.matcher(url).replaceAll("$1<redacted>");
    }
}
