/*
 * Checks the two static mappings between XMPP chat states and typing states. The mappings are not
 * inverses of each other: several chat states fold into one typing state, so a round trip does not
 * always return where it started.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;


import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications.TypingState;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.junit.Assert;
import org.junit.Test;

public final class TestOperationSetTypingNotificationsJabberImpl
{
    @Test
    public void testMappingChatToTypingState()
    {
        // active, inactive and gone all map to NOT_TYPING, so inactive and gone are lost after one
        // conversion.
        Assert.assertEquals(TypingState.NOT_TYPING,
            OperationSetTypingNotificationsJabberImpl.chatStateToTypingState(ChatState.active));
        
        Assert.assertEquals(TypingState.NOT_TYPING,
            OperationSetTypingNotificationsJabberImpl.chatStateToTypingState(ChatState.inactive));
        
        Assert.assertEquals(TypingState.NOT_TYPING,
            OperationSetTypingNotificationsJabberImpl.chatStateToTypingState(ChatState.gone));
        
        Assert.assertEquals(TypingState.PAUSED,
            OperationSetTypingNotificationsJabberImpl.chatStateToTypingState(ChatState.paused));
        
        Assert.assertEquals(TypingState.TYPING,
            OperationSetTypingNotificationsJabberImpl.chatStateToTypingState(ChatState.composing));
    }
    
    @Test
    public void testMappingTypingToChatState()
    {
        // NOT_TYPING maps back to active, so inactive or gone goes to NOT_TYPING and comes back as
        // active.
        Assert.assertEquals(ChatState.active,
            OperationSetTypingNotificationsJabberImpl
                .typingStateToChatState(TypingState.NOT_TYPING));
        
        // UNKNOWN maps to gone, which then maps to NOT_TYPING, not back to UNKNOWN.
        Assert.assertEquals(ChatState.gone,
            OperationSetTypingNotificationsJabberImpl.typingStateToChatState(TypingState.UNKNOWN));
        
        Assert.assertEquals(ChatState.paused,
            OperationSetTypingNotificationsJabberImpl.typingStateToChatState(TypingState.PAUSED));
        
        Assert.assertEquals(ChatState.composing,
            OperationSetTypingNotificationsJabberImpl.typingStateToChatState(TypingState.TYPING));
    }
}
