package net.java.dalvinix.communicator.service.protocol.media;

import net.java.dalvinix.communicator.service.protocol.CallConference;

/**
 * A conference that keeps the media of its calls.
 */
public class MediaAwareCallConference
    extends CallConference
{
}
