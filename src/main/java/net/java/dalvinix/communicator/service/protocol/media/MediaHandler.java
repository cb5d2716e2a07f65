package net.java.dalvinix.communicator.service.protocol.media;

import java.awt.Component;
import java.util.*;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.neomedia.*;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.util.event.VideoListener;

/**
 * Creates, configures and closes the media streams of a call peer, one per
 * media type.
 */
public class MediaHandler
{
    private static final Logger logger = Logger.getLogger(MediaHandler.class);

    private final Map<MediaType, MediaStream> streams = new EnumMap<>(MediaType.class);

    /**
     * Passes video events of the video stream on to whoever shows them.
     */
    private final VideoListener videoListener = new VideoListener()
    {
        @Override
        public void videoAdded(Component visualComponent)
        {
            logger.debug("Remote video added");
        }

        @Override
        public void videoRemoved(Component visualComponent)
        {
            logger.debug("Remote video removed");
        }
    };

    /**
     * @param mediaType a media type
     * @return its stream, or null
     */
    public MediaStream getStream(MediaType mediaType)
    {
        synchronized (streams)
        {
            return streams.get(mediaType);
        }
    }

    /**
     * Creates (or reconfigures) the stream of the device's media type.
     *
     * @param handler the call peer's media handler
     * @param connector the local sockets
     * @param device the device
     * @param format the format to send
     * @param target the far end's addresses
     * @param direction the direction of the stream
     * @param rtpExtensions the RTP header extensions in use
     * @param masterStream whether this is the main stream of its type
     * @return the stream
     * @throws OperationFailedException if there is no media service
     */
    public MediaStream initStream(CallPeerMediaHandler<?> handler, StreamConnector connector,
                                  MediaDevice device, MediaFormat format,
                                  MediaStreamTarget target, MediaDirection direction,
                                  List<RTPExtension> rtpExtensions, boolean masterStream)
        throws OperationFailedException
    {
        MediaType mediaType = device.getMediaType();
        MediaStream stream = getStream(mediaType);
        if (stream == null)
        {
            MediaService mediaService = ProtocolMediaActivator.getMediaService();
            if (mediaService == null)
                throw new OperationFailedException("No media service",
                                                   OperationFailedException.INTERNAL_ERROR);
            stream = mediaService.createMediaStream(connector, device);
            stream.setName(mediaType.toString());
            if (stream instanceof VideoMediaStream)
                ((VideoMediaStream) stream).addVideoListener(videoListener);
            synchronized (streams)
            {
                streams.put(mediaType, stream);
            }
        }
        else
        {
            stream.setConnector(connector);
            stream.setDevice(device);
        }

        for (Map.Entry<MediaFormat, Byte> mapping
            : handler.getDynamicPayloadTypes().getMappings().entrySet())
            stream.addDynamicRTPPayloadType(mapping.getValue(), mapping.getKey());

        MediaAwareCall<?, ?, ?> call = handler.getPeer().getCall();
        if (call != null)
            stream.setRTPTranslator(call.getRTPTranslator(mediaType));

        SrtpControl srtpControl = stream.getSrtpControl();
        if (srtpControl != null)
            srtpControl.setSrtpListener(handler.getSrtpListener());

        stream.setFormat(format);
        stream.setTarget(target);
        stream.setDirection(direction);
        return stream;
    }

    /**
     * Closes and forgets the stream of a media type.
     *
     * @param handler the call peer's media handler
     * @param mediaType the media type
     */
    public void closeStream(CallPeerMediaHandler<?> handler, MediaType mediaType)
    {
        MediaStream stream;
        synchronized (streams)
        {
            stream = streams.remove(mediaType);
        }
        if (stream != null)
            stream.close();
    }
}
