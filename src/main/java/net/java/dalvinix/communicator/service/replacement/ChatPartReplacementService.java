package net.java.dalvinix.communicator.service.replacement;

import java.util.List;

import net.java.dalvinix.communicator.impl.gui.main.chat.DisplayablePartOfMessage;
import net.java.dalvinix.communicator.impl.gui.main.chat.TextPartOfMessage;

/**
 * Services of this type process parts of a message, one part being a string or a picture,
 * and produce the parts that replace them.
 */
public interface ChatPartReplacementService
{
    /**
     * Interface fields are implicitly public, static and final. TabbedImagesSelectorService
     * declares a field with the same name, so a reference through that type resolves to its own
     * constant instead of this one.
     */
    public static final String SOURCE_NAME = "SOURCE";

    /**
     * The name of the service containing this image ex : "Smiley".
     */
    public String getServiceName();

    /**
     * Processes this part of the message and generates a replacement part
     * @param sourceText the initial part
     * @return new list of parts that will replace the initial one. If the initial one is not modified then just add
     *          the initial one as first element of the list
     */
    public List<DisplayablePartOfMessage> replaceText(TextPartOfMessage sourceText);
}
