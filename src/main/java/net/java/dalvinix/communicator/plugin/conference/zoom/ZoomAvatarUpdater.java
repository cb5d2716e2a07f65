/*
 * Keeps the user's avatar on CommPortal in step with the global display avatar by uploading it as
 * a JPEG service indication. Avatar change events and the subscriber-exists notice add avatars to
 * a queue. The caller that finds the queue empty processes the head on its own thread, and each
 * later entry is processed by whoever finishes the entry before it. An entry is sent only if its
 * JPEG is under the size limit, it is the newest queued, and it does not match a success recorded
 * within the last week. The reply, success or error, updates the stored checksum, time and waiting
 * flag in user config, then advances the queue.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalAvatarChangeEvent;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayNameChangeEvent;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.json.simple.JSONObject;

public class ZoomAvatarUpdater implements GlobalDisplayDetailsListener
{
    private static final Logger sLog = Logger.getLogger(ZoomAvatarUpdater.class);
    /**
     * 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, so a stored success with the same checksum stops a
     * resend for one week.
     */
    private static final long AVATAR_CACHE_INVALIDATION_TIME_MILLIS = 1000L /* seconds */ * 60 /* min */ * 60 /* hour */ * 24 /* day */ * 7 /* week */;
    /**
     * 20,000 ms, the wait between the subscriber-exists notice and reading the current avatar.
     */
    private static final long ACCOUNT_NOTIFICATION_HOLDOFF_MILLIS = 1000L /* secs */ * 20;
    private static final String PNAME_BASE = "net.java.dalvinix.communicator.plugin.conference.impls.";
    private static final String PNAME_LAST_SUCCESS_CHECKSUM = PNAME_BASE + "ZOOM_AVATAR_LAST_SUCCESS_CHECKSUM";
    private static final String PNAME_LAST_SUCCESS_TIME = PNAME_BASE + "ZOOM_AVATAR_LAST_SUCCESS_TIME";
    /**
     * True from just before a send until its reply arrives; if it is still true at the next start,
     * a reply was never handled.
     */
    private static final String PNAME_WAITING_FOR_REPLY = PNAME_BASE + "ZOOM_AVATAR_WAITING_FOR_REPLY";
    /**
     * 1.0 asks the JPEG writer for its highest quality, which loses little detail but makes larger
     * files.
     */
    private static final float JPG_COMPRESSION_QUALITY = 1.0f;
    /**
     * Encoded JPEGs of this many bytes or more are not sent.
     */
    private static final long MAXIMUM_IMAGE_BYTES = 2000000;
    private static final String SI_NAME = "Msph_Subscriber_CollaborationAvatar";
    private static final ConfigurationService sConfigService = ZoomActivator.getConfigService();
    private final ConferenceServiceZoomImpl mZoomImpl;
    /**
     * Pending avatars, guarded by this object's lock; the head is the one being processed and
     * stays in place until its processing ends.
     */
    private final List<BufferedImageFuture> mUpdateQueue = new ArrayList<>();

    public ZoomAvatarUpdater(final ConferenceServiceZoomImpl zoomImpl)
    {
        mZoomImpl = zoomImpl;
        // The default of true treats a missing flag like an unanswered send, so the first start
        // also clears the stored success. Clearing makes the next avatar be sent instead of
        // skipped as a match for a send whose outcome is unknown.
        if (sConfigService.user().getBoolean(PNAME_WAITING_FOR_REPLY, true)) {
            sLog.debug("Waiting for reply = true in config on startup, clearing config");
            sConfigService.user().removeProperty(PNAME_LAST_SUCCESS_CHECKSUM);
            sConfigService.user().removeProperty(PNAME_LAST_SUCCESS_TIME);
            sConfigService.user().setProperty(PNAME_WAITING_FOR_REPLY, false);
        }
    }

    private boolean haveZoomAccount()
    {
        return mZoomImpl.haveZoomAccount();
    }

    public void registerForNotifications()
    {
        sLog.debug("Registering as a global display details listener");
        GlobalDisplayDetailsService displayDetails = ZoomActivator.getGlobalDisplayDetailsService();
        if (displayDetails == null)
        {
            sLog.warn("No global display details service: the avatar is not kept in step");
            return;
        }
        displayDetails.addGlobalDisplayDetailsListener(this);
    }

    public void unregisterForNotifications()
    {
        sLog.debug("Unregistering as a global display details listener");
        GlobalDisplayDetailsService displayDetails = ZoomActivator.getGlobalDisplayDetailsService();
        if (displayDetails != null)
        {
            displayDetails.removeGlobalDisplayDetailsListener(this);
        }
    }

    @Override
    public void globalDisplayNameChanged(GlobalDisplayNameChangeEvent globalDisplayNameChangeEvent)
    {
    }

    @Override
    public void globalDisplayAvatarChanged(GlobalAvatarChangeEvent event)
    {
        // A disabled service or a missing Zoom account both drop the event without queueing
        // anything.
        if (!mZoomImpl.isFullServiceEnabled()) {
            sLog.debug("Detected global display details avatar change, but not " +
                "updating Zoom avatar because service is disabled");
            return;
        }

        if (haveZoomAccount()) {
            BufferedImageFuture newAvatar = event.getNewAvatar();
            sLog.debug("Received new image as new avatar, starting " +
                "update process");
            queueNewUpdate(newAvatar);
        }
        else {
            sLog.debug("Detected global display details avatar change, but not " +
                "updating Zoom avatar because don't have Zoom account");
        }
    }

    public void onSubscriberExists()
    {
        // Hold off for a while before sending the current avatar
        if (ConfigurationUtils.isImEnabled()) {
            // The wait runs on a new named thread so the caller is not blocked for 20 seconds; an
            // interrupt only cuts the wait short. Without IM enabled nothing is queued here.
            new Thread(ZoomAvatarUpdater.class.getSimpleName()) {
                public void run()
                {
                    sLog.debug("Received notification that Zoom subscriber " +
                        "exists, sleeping for " + ACCOUNT_NOTIFICATION_HOLDOFF_MILLIS + "ms");
                    try {
                        sleep(ACCOUNT_NOTIFICATION_HOLDOFF_MILLIS);
                    } catch (InterruptedException e) {
                        sLog.info("Sleep interrupted unexpectedly, continuing", e);
                    }
                    GlobalDisplayDetailsService displayService = ZoomActivator.getGlobalDisplayDetailsService();
                    if (displayService == null)
                    {
                        sLog.warn("No global display details service: no avatar to send");
                        return;
                    }
                    BufferedImageFuture currentAvatar = displayService.getGlobalDisplayAvatar();
                    sLog.debug("Received notification that Zoom subscriber " +
                        "exists, starting update process with current avatar");
                    queueNewUpdate(currentAvatar);
                }
            }.start();
        }
    }

    public void onSubscriberDoesNotExist()
    {
        sLog.debug("Zoom subscriber does not exist, clearing config");
        sConfigService.user().removeProperty(PNAME_LAST_SUCCESS_CHECKSUM);
        sConfigService.user().removeProperty(PNAME_LAST_SUCCESS_TIME);
        sConfigService.user().removeProperty(PNAME_WAITING_FOR_REPLY);
    }

    /**
     * The emptiness test and the add happen under one lock, so of several concurrent callers only
     * the one that found the queue empty processes. The rest are picked up later by
     * removeFirstInQueueAndDoNext, and processing runs outside the lock on the caller's thread.
     */
    private void queueNewUpdate(BufferedImageFuture avatarFuture)
    {
        boolean shouldProcessNow = false;
        synchronized (this) {
            shouldProcessNow = mUpdateQueue.isEmpty();
            mUpdateQueue.add(avatarFuture);
        }
        if (shouldProcessNow) processUpdate(avatarFuture);
    }

    /**
     * Must be called with the queue's head; any other avatar throws IllegalStateException. A send
     * leaves the head in place until its reply, while every other outcome removes the head at once
     * and moves on to the next entry.
     */
    private void processUpdate(BufferedImageFuture avatarFuture)
    {
        synchronized (this) {
            if (!mUpdateQueue.isEmpty() && mUpdateQueue.get(0) == avatarFuture) {
            } else {
                throw new IllegalStateException("Update triggered with avatar " + avatarFuture +
                    " which is not the first element in mUpdateQueue");
            }
        }

        boolean shouldContinue = true;

        BufferedImage candidateAvatar = avatarFuture.resolve();

        String avatarChecksum = null;
        try {
            avatarChecksum = getImageChecksum(candidateAvatar);
        } catch (IOException e) {
            sLog.error("Couldn't generate checksum for avatar", e);
            shouldContinue = false;
        }

        byte[] jpgImageBytes = null;
        String jpgImageAsBase64 = null;

        if (shouldContinue) {
            try {
                jpgImageBytes = encodeImageAsJpg(candidateAvatar);
                jpgImageAsBase64 = Base64.getEncoder().encodeToString(jpgImageBytes);
            } catch (IOException e) {
                sLog.error("Failed to JPG-encode new avatar", e);
                shouldContinue = false;
            }
        }

        // A checksum or encoding failure skips straight to the next entry, as does a decision not
        // to send.
        if (shouldContinue && shouldSendToCommPortal(jpgImageBytes.length, avatarChecksum)) {
            sendImageToCommPortal(jpgImageAsBase64, avatarChecksum, 0);
        }
        else {
            sLog.info("Not sending this avatar to CommPortal, do next in queue");
            removeFirstInQueueAndDoNext();
        }
    }

    /**
     * The MD5 of a PNG encoding of the pixels, as 32 hex characters; it is compared with the
     * checksum stored after the last successful send.
     */
    private String getImageChecksum(BufferedImage candidateAvatar) throws IOException
    {
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        ImageIO.write(candidateAvatar, "png", byteOutStream);
        byte[] imageBytes = byteOutStream.toByteArray();
        return DigestUtils.md5Hex(imageBytes);
    }

    private byte[] encodeImageAsJpg(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        writeImageAsJpg(image, byteStream);
        return byteStream.toByteArray();
    }

    private void writeImageAsJpg(BufferedImage image, OutputStream outputStream) throws IOException
    {
        // The first writer registered for "jpg" is used.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputStream);
        writer.setOutput(imageOutputStream);

        final JPEGImageWriteParam jpgParameters = new JPEGImageWriteParam(null);
        jpgParameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpgParameters.setCompressionQuality(JPG_COMPRESSION_QUALITY);
        // JPEG holds no alpha, so the image is first flattened onto an opaque RGB copy.
        BufferedImage rgbCorrectedImage = convertImageToRGB(image);

        try {
            writer.write(null, new IIOImage(rgbCorrectedImage, null, null), jpgParameters);
        } finally {
            imageOutputStream.close();
            writer.dispose();
        }
    }

    private BufferedImage convertImageToRGB(BufferedImage image)
    {
        BufferedImage newImage = new BufferedImage(
            image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The white background colour fills transparent pixels, and the image is drawn at its own
        // size from the origin.
        newImage.createGraphics().drawImage(image, 0, 0, Color.WHITE, null);
        return newImage;
    }

    /**
     * Three checks run in order: size, newest in the queue, and a recent identical success. For
     * example, a 2,000,000-byte JPEG is refused because the test is greater-or-equal, while one of
     * 1,999,999 bytes moves on to the next check.
     */
    private boolean shouldSendToCommPortal(long numAvatarBytes, String avatarChecksum)
    {
        if (numAvatarBytes >= MAXIMUM_IMAGE_BYTES) {
            sLog.error("Provided image is " + numAvatarBytes + " long, larger than allowed max " +
                MAXIMUM_IMAGE_BYTES + ". Hence don't send");
            // TODO: Tell someone we couldn't upload an avatar because it's too big
            return false;
        }

        boolean latestUpdate = true;
        synchronized (this) {
            // Another entry behind the head means a newer avatar is waiting, so this one is
            // skipped in favour of it.
            if (mUpdateQueue.size() > 1) latestUpdate = false;
        }
        if (!latestUpdate) {
            sLog.info("Another update in the queue after us, so don't send");
            return false;
        }

        if (isLastSuccessValid(avatarChecksum)) {
            sLog.debug("Last successful avatar update is valid, so don't send this one");
            return false;
        }

        sLog.debug("Should send avatar to CommPortal");
        return true;
    }

    /**
     * True only when a checksum and a nonzero time are stored, the time is not in the future, the
     * checksums match and less than a week has passed. For example, a match stored at time T is
     * valid at T + 604,799,999 ms but not at T + 604,800,000.
     */
    private boolean isLastSuccessValid(String avatarChecksum)
    {
        String lastSuccessChecksum = sConfigService.user().getString(PNAME_LAST_SUCCESS_CHECKSUM);
        // A missing time reads as 0, which the next check treats as no stored success.
        long lastSuccessTime = sConfigService.user().getLong(PNAME_LAST_SUCCESS_TIME, 0);
        long timeNow = System.currentTimeMillis();

        sLog.debug(String.format("Last success: checksum='%s', time='%d'; " +
            "Currently: checksum='%s', time='%d'", lastSuccessChecksum, lastSuccessTime, avatarChecksum, timeNow));

        if (lastSuccessChecksum == null || lastSuccessTime == 0) {
            return false;
        }

        // A stored time later than now, as after the clock is set back, makes the record invalid,
        // so the avatar is sent again.
        if (timeNow < lastSuccessTime) {
            sLog.debug("Last success time is in future, so not valid");
            return false;
        }

        long timeSinceLastSuccessMillis = timeNow - lastSuccessTime;

        return lastSuccessChecksum.equals(avatarChecksum) &&
            timeSinceLastSuccessMillis < AVATAR_CACHE_INVALIDATION_TIME_MILLIS;
    }

    /**
     * Both error callbacks and the success callback end in onCommPortalReply, which removes the
     * head and continues the queue.
     */
    private void sendImageToCommPortal(String imageAsBase64, String avatarChecksum, int numTries)
    {
        sLog.debug("Sending new Zoom avatar to CommPortal");
        CommPortalService cpService = ZoomActivator.getCommPortalService();
        CPDataSenderCallback dataCallback = new CPDataSenderCallback() {
            @Override
            public void onDataError(CPDataError error)
            {
                sLog.error("Data error on sending Zoom avatar to CommPortal: " + error);
                onCommPortalReply(avatarChecksum, false);
            }

            @Override
            public String getSIName()
            {
                return SI_NAME;
            }

            @Override
            public boolean onDataSent(String result)
            {
                sLog.info("Zoom avatar successfully updated. Result: '" + result + "'");
                onCommPortalReply(avatarChecksum, true);
                return true;
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return CPDataCallback.DataFormat.DATA_JS;
            }

            @Override
            public String getData(String siName)
            {
                // Builds {"PicFile":{"Data":{"_":...,
                // "_contentType":"image/jpeg"}},"_Action":"apply"}.
                JSONObject mainObject = new JSONObject();

                // 'PicFile.Data._' is the base64 avatar
                // 'PicFile.Data._contentType' is 'image/jpeg'

                JSONObject payload = new JSONObject();
                payload.put("_", imageAsBase64);
                payload.put("_contentType", "image/jpeg");

                JSONObject picData = new JSONObject();
                picData.put("Data", payload);

                mainObject.put("PicFile", picData);
                mainObject.put("_Action", "apply");

                String data = mainObject.toJSONString();
                sLog.debug(data);
                return data;
            }

            @Override
            public String getCommPortalVersion() {
                return "9.1.10.06";
            }
        };

        CPOnNetworkErrorCallback networkErrorCallback = new CPOnNetworkErrorCallback() {
            @Override
            public void onNetworkError(CPNetworkError error)
            {
                sLog.error("Network error on sending Zoom avatar to CommPortal: " +
                    error.toString());
                onCommPortalReply(avatarChecksum, false);
            }
        };

        // Set before posting, so a restart before the reply makes the constructor clear the stored
        // success.
        sConfigService.user().setProperty(PNAME_WAITING_FOR_REPLY, true);
        cpService.postServiceIndication(dataCallback, networkErrorCallback, false);
    }

    /**
     * The waiting flag is cleared on both outcomes, but only a success records the checksum and
     * the current time for isLastSuccessValid to compare later. The queue advances either way.
     */
    private void onCommPortalReply(String avatarChecksum, boolean success) {
        sLog.debug("Record in config that no longer waiting for reply");
        sConfigService.user().setProperty(PNAME_WAITING_FOR_REPLY, false);
        if (success) {
            sLog.debug("Recording success in config");
            sConfigService.user().setProperty(PNAME_LAST_SUCCESS_CHECKSUM, avatarChecksum);
            sConfigService.user().setProperty(PNAME_LAST_SUCCESS_TIME, System.currentTimeMillis());
        }
        removeFirstInQueueAndDoNext();
    }

    /**
     * Removes the finished head and, if another entry is waiting, processes it on the current
     * thread, nested inside this call. An empty queue here throws IllegalStateException, since
     * only the head's own processing may remove it.
     */
    private void removeFirstInQueueAndDoNext()
    {
        BufferedImageFuture nextAvatar = null;
        synchronized (this) {
            if (!mUpdateQueue.isEmpty()) {
                mUpdateQueue.remove(0);
            } else {
                throw new IllegalStateException("Queue should have been non-empty");
            }
            if (!mUpdateQueue.isEmpty()) nextAvatar = mUpdateQueue.get(0);
        }
        if (nextAvatar != null) {
            sLog.debug("Found next avatar in queue, start processing");
            processUpdate(nextAvatar);
        } else {
            sLog.debug("Avatar update queue now empty");
        }
    }
}
