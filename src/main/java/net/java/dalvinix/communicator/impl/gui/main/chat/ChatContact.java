package net.java.dalvinix.communicator.impl.gui.main.chat;

/**
 * A participant of a chat, wrapping what stands for it (a meta contact, an
 * SMS number, ...).
 *
 * @param <T> the type of what stands for the participant
 */
public class ChatContact<T>
{
    /**
     * What stands for the participant.
     */
    private final T descriptor;

    /**
     * The name shown for the participant.
     */
    private final String name;

    /**
     * @param descriptor what stands for the participant
     * @param name the name shown for the participant
     */
    public ChatContact(T descriptor, String name)
    {
        this.descriptor = descriptor;
        this.name = name;
    }

    /**
     * @return what stands for the participant
     */
    public T getDescriptor()
    {
        return descriptor;
    }

    /**
     * @return the name shown for the participant
     */
    public String getName()
    {
        return name;
    }
}
