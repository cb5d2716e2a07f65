package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Special (hidden) messages: a message whose body is
 * {@code <type>.accession.metaswitch.com:<content>} is not shown but handed
 * to the handler registered for its type (e.g. the conference service's
 * meeting invites).
 */
public class OperationSetSpecialMessagingJabberImpl
    implements OperationSetSpecialMessaging
{
    private static final Logger logger
        = Logger.getLogger(OperationSetSpecialMessagingJabberImpl.class);

    /** What follows the type at the start of a special message's body. */
    static final String TYPE_SUFFIX = ".accession.metaswitch.com:";

    /** The handlers by message type. */
    private final Map<String, SpecialMessageHandler> handlers = new HashMap<>();

    @Override
    public ImMessage createSpecialMessage(String type, String content)
    {
        return new MessageJabberImpl(type + TYPE_SUFFIX + content,
            ImMessage.DEFAULT_MIME_TYPE, "UTF-8", null, null);
    }

    @Override
    public synchronized void registerSpecialMessageHandler(SpecialMessageHandler handler,
                                                           String... types)
    {
        for (String type : types)
        {
            logger.info("Handler registered for special messages of type " + type);
            handlers.put(type, handler);
        }
    }

    @Override
    public synchronized void removeSpecialMessageHandler(String... types)
    {
        for (String type : types)
            handlers.remove(type);
    }

    /**
     * @param type a message type
     * @return its handler, or null
     */
    public synchronized SpecialMessageHandler getSpecialMessageHandler(String type)
    {
        return handlers.get(type);
    }

    /**
     * @param body a message body
     * @return its special-message type, or null if it is not a special message
     */
    static String getType(String body)
    {
        int end = body == null ? -1 : body.indexOf(TYPE_SUFFIX);
        return (end <= 0 || body.substring(0, end).contains(" ")) ? null : body.substring(0, end);
    }

    /**
     * @param body a special message's body
     * @return its content
     */
    static String getContent(String body)
    {
        return body.substring(body.indexOf(TYPE_SUFFIX) + TYPE_SUFFIX.length());
    }
}
