/*
 * Records video frames, and optionally audio, into a file through the FFmpeg native bindings. Each
 * public call hands a reflected do* method to the ActiveObject base through Do or WaitDo, and
 * Execute runs it. OpenContext builds the output format, streams, codecs and buffers and writes
 * the header; CloseContext writes the trailer and frees them. Incoming video bytes overwrite one
 * shared picture buffer, and a timer encodes that buffer every 40 ms, so arrival rate does not set
 * the output frame rate. Audio bytes are gathered into fixed-size frames, and each full frame is
 * encoded at once.
 */
package jalletec;

import it.dravatia.mammooth.ActiveObject;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.impl.neomedia.codec.FFmpeg;
import net.java.dalvinix.communicator.util.Logger;

public class VideoFileWriter extends ActiveObject{

    private final Logger logger = Logger.getLogger(VideoFileWriter.class.getName());
    /**
     * Handles to the do* methods, looked up by name in the static block and passed to Do or
     * WaitDo; a null here means that lookup failed.
     */
    private static java.lang.reflect.Method doWriteVideoFrame_;
    private static java.lang.reflect.Method doWriteAudioFrame_;
    private static java.lang.reflect.Method doOnTimerWriteVideoFrame_;
    private static java.lang.reflect.Method doCloseContext_;
    private static java.lang.reflect.Method doOpenContext_;
    private static java.lang.reflect.Method doSetHasAudio_;
    private Timer newframetimer;
    /**
     * True until the first frame of a context starts the clock and schedules the timer;
     * doOpenContext sets it back to true.
     */
    boolean bfirst = true;
    long start_pts_msec = 0;
    /**
     * Native handles held as long values, where 0 means not allocated: oc is the format context,
     * and video_st and audio_st are the streams added to it.
     */
    long oc = 0;
    long video_st = 0;
    long audio_st = 0;

    /**
     * These are static, so every instance reads and overwrites the same buffers and sizes; width,
     * height and pix_fmt come from the opened codec context, not from the caller's arguments.
     */
    public static long video_outbuf = 0;
    public static int video_outbuf_size = 0;
    public static long picture = 0;
    public static long tmp_picture = 0;
    public static int pix_fmt = 0;
    public static int width = 0;
    public static int height = 0;
    public static long picture_buf = 0;
    public static long tmp_picture_buf = 0;
    public static int video_size = 0;
    public static int audio_size = 0;
    public static int tmp_size = 0;
     
    public static long audio_outbuf = 0;
    public static int audio_outbuf_size = 0;
    public static long samples = 0;

    /**
     * Number of samples already buffered in samples toward the next audio frame; each sample takes
     * two bytes there.
     */
    int samples_end_index = 0;

    public int getWidth() {
         return width;
     }

     public int getHeight() {
         return height;
     }

     public int getVideoFmt() {
         return pix_fmt;
     }

    int bitRate_ = 1200000;
    boolean hasAudio = false;
    public void setHasAudio(){
        Do(doSetHasAudio_);
    }
    public void doSetHasAudio(){
        hasAudio = true;
    }
    boolean isrunning = false;
    /**
     * Runs the method handed to Do or WaitDo on this object with the given arguments; any
     * exception, including one thrown inside that method, is logged and null is returned, which
     * the write wrappers turn into 0.
     */
    @Override
    protected Object Execute(Method m, Object[] params) {

        Object res = null;
        try {
            res = m.invoke(this, params);
        }
        catch(Exception e)
        {
           logger.error("[Execute<" +m.toString()  + "]", e );
        }
        return res;
    }

    /**
     * Blocks in WaitDo until doOpenContext has run; an interruption is only logged, and the caller
     * gets no sign of whether the context opened.
     */
    public void OpenContext(String filename, String shortname, Integer width, Integer height, Integer bitrate)
    {
        try {
            WaitDo(doOpenContext_, filename, shortname, width, height, bitrate);
        } catch (InterruptedException ex) {
           logger.warn("Cannot close the context", ex);
        }
    }

    public void doOpenContext(String filename, String shortname, Integer width_, Integer height_, Integer bitrate)
    {
        // Opening again while a context is running does nothing. The timer is created, and the
        // context marked running, only once the output file has been opened.
        if(isrunning)
            return;
        bitRate_ = bitrate;
        bfirst = true;
        start_pts_msec = 0;

        ///////// format creation

        shortname = "mp4";
        // The shortname argument is overwritten with mp4 just above, so the container is mp4 when
        // FFmpeg knows it and mpeg otherwise; with neither, nothing is opened.
        long fmt = FFmpeg.av_guess_format(shortname);
        if (fmt == 0)
        {
           fmt = FFmpeg.av_guess_format("mpeg");
        }

        // From here each failed step returns with isrunning still false, so no timer exists,
        // writes return 0 and CloseContext does nothing.
        if (fmt == 0)
            return;

        oc = FFmpeg.avformat_alloc_context();
        if (oc == 0)
            return;

        FFmpeg.avformatcontext_set_oformat(oc, fmt);

        FFmpeg.avformatcontext_set_filename(oc, filename);

        ////////////////  add stream video/audio
        int videocodecid = FFmpeg.avoutputformat_get_video_codec(fmt);
        if (videocodecid != 0)
        {
           video_st = FFmpeg.add_video_stream(oc, videocodecid, width_, height_, bitRate_, 25, 1);
        }

        int audiocodecid = FFmpeg.avoutputformat_get_audio_codec(fmt);
        // The audio stream is added whatever codec id the format reports; audio_st being 0
        // afterwards is what skips the audio setup below.
        audio_st = FFmpeg.add_audio_stream(oc, audiocodecid);

        if(FFmpeg.av_set_parameters(oc, 0) < 0)
            return;

        if (video_st != 0)
        {

            long c = FFmpeg.avstream_get_codec(video_st);

            long codec = FFmpeg.avcodec_find_encoder(FFmpeg.avcodeccontext_get_codec_id(c));
            if (codec == 0)
                return;


            FFmpeg.avcodeccontext_set_bit_rate(c, bitRate_);


            /* open the codec */
            if(FFmpeg.avcodec_open(c, codec) < 0)
                return;


            /* allocate output buffer */
            video_outbuf = 0;
            // The 200000-byte output buffer is allocated only when bit 0x0020 of the format flags
            // is clear; otherwise video_outbuf stays 0 and is passed to write_video_frame as 0.
            if ((FFmpeg.avoutputformat_get_flags(fmt) & 0x0020) == 0)
            {
               video_outbuf_size = 200000;
               video_outbuf = FFmpeg.av_malloc(video_outbuf_size);
            }


            // Frame geometry is read back from the codec context after opening, and these values
            // size the buffers below and feed the getters.
            pix_fmt = FFmpeg.avcodeccontext_get_pix_fmt(c);
            width = FFmpeg.avcodeccontext_get_width(c);
            height = FFmpeg.avcodeccontext_get_height(c);

            /* allocate the encoded raw picture */
            picture = FFmpeg.avcodec_alloc_frame();
            if (picture == 0)
                return;


            video_size = FFmpeg.avpicture_get_size(pix_fmt, width, height);
            // picture_buf is where doWriteVideoFrame copies raw frame bytes, so each incoming
            // frame must fit in video_size bytes, laid out as pix_fmt at width by height.
            picture_buf = FFmpeg.av_malloc(video_size);
            if (picture_buf == 0) {
               FFmpeg.av_free(picture);
                return;
            }

            FFmpeg.avpicture_fill(picture, picture_buf,
                    pix_fmt, width, height);

            if (picture == 0)
               return;

            /* if the output format is not PIX_FMT_YUV420P, then a temporary YUV420P
                       picture is needed too. It is then converted to the required
                       output format */
            tmp_picture = 0;
            if (pix_fmt != 0)
            {
                tmp_picture = FFmpeg.avcodec_alloc_frame();
                if (tmp_picture == 0)
                    return;


                tmp_size = FFmpeg.avpicture_get_size(0, width, height);
                tmp_picture_buf = FFmpeg.av_malloc(tmp_size);
                if (tmp_picture_buf == 0)
                {
                   FFmpeg.av_free(tmp_picture);
                    return;
                }

                FFmpeg.avpicture_fill(tmp_picture, tmp_picture_buf,
                        0, width, height);

                if (tmp_picture == 0)
                    return;

            }
        }

        if (audio_st != 0)
        {


            long c = FFmpeg.avstream_get_codec(audio_st);

            long codec = FFmpeg.avcodec_find_encoder(FFmpeg.avcodeccontext_get_codec_id(c));
            if (codec == 0)
                return;


            /* open the codec */
            if(FFmpeg.avcodec_open(c, codec) < 0)
                return;

            // audio_outbuf is a fixed 10000 bytes; audio_size, the stream's frame size, sets how
            // many samples doWriteAudioFrame gathers before each encode.
            audio_outbuf_size = 10000;
            audio_outbuf = FFmpeg.av_malloc(audio_outbuf_size);

            audio_size = FFmpeg.avstream_get_audioframe_size(audio_st);

            samples = FFmpeg.avstream_alloc_audioframe(audio_st, audio_size);

        }

        /* open the output file */
        int res = FFmpeg.url_fopen(oc, filename);
        if (res < 0)
            return;


        /* write the stream header, if any */
        FFmpeg.av_write_header(oc);

        // The timer is created here but only scheduled by the first frame written, so nothing is
        // encoded before data arrives.
        newframetimer = new Timer("NewVideoFrame");
        isrunning = true;

        
    }

    public void CloseContext()
    {
        try {
            WaitDo(doCloseContext_);
        } catch (InterruptedException ex) {
           logger.warn("Cannot close the context", ex);
        }
    }

    public void doCloseContext()
    {
        if (! isrunning)
            return;
        firstvideo = true;
        // The timer is cancelled before the trailer is written and the buffers are freed, so it
        // schedules no further encodes; resetting firstvideo and hasAudio makes the next context
        // wait for a fresh frame and a new setHasAudio call.
        newframetimer.cancel();
        newframetimer = null;
        isrunning = false;
        hasAudio = false;
        FFmpeg.av_write_trailer(oc);
        if (video_st != 0)
        {
            /* close each codec */
            FFmpeg.avcodec_close(FFmpeg.avstream_get_codec(video_st));
            FFmpeg.avpicture_free(picture);
            picture = 0;
            if (tmp_picture != 0)
            {
                FFmpeg.avpicture_free(tmp_picture);
                tmp_picture = 0;
            }
            FFmpeg.av_free(video_outbuf);
        }

        if (audio_st != 0)
        {
           FFmpeg.avcodec_close(FFmpeg.avstream_get_codec(audio_st));
           FFmpeg.av_free(samples);
            FFmpeg.av_free(audio_outbuf);
        }

        // Close the output file.
        FFmpeg.url_fclose(oc);

        // Free the output context.
        FFmpeg.avformatcontext_free(oc);
        start_pts_msec = 0;


    }

    /**
     * Returns the result of doWriteVideoFrame, or 0 when the call yields null or the wait is
     * interrupted; -1 means the context has no video stream.
     */
    public int WriteVideoFrame(Object bytearray, Integer dstLength)
    {
    
        Integer res = 0;
        
        try {
             Integer r = (Integer)WaitDo(doWriteVideoFrame_, bytearray, dstLength);
             if (r != null)
                 res = r;
        } catch (InterruptedException ex) {
            logger.error("Cannot write video frame", ex);
        }
         

        return res;
    }

    public int WriteAudioFrame(Object bytearray, Integer dstLength)
    {

        Integer res = 0;

        try {
            Integer r = (Integer) WaitDo(doWriteAudioFrame_, bytearray, dstLength);
            if (r != null)
                res = r;
        } catch (InterruptedException ex) {
            logger.error("Cannot write audio frame", ex);
        }

        return res;
    }

    /**
     * Stays true until a video frame has been copied into picture_buf; the timer encodes nothing
     * while it is true, so no frame is taken from an unfilled buffer.
     */
    boolean firstvideo = true;
    private Integer doWriteVideoFrame(Object bytearray, Integer dstLength)
    {
        if (! isrunning)
            return 0;
        if (video_st == 0)
            return -1;

        java.util.Date d = new java.util.Date();
        long pts = 0;
        if (bfirst)
        {
            // While audio is expected, video frames are dropped until the first audio frame starts
            // the clock and the timer. hasAudio starts false, is set by setHasAudio and is cleared
            // by doCloseContext, so each context that has audio sets it again, and video alone
            // starts them otherwise.
            if (hasAudio)
                return 0;
            // Fixed-rate ticks every 40 ms, which is 25 per second, each encode the current
            // contents of picture; a frame arriving between ticks replaces the previous one, and
            // without new frames the same picture is encoded again.
            newframetimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    ontimerWriteVideoFrame();

                }
            }, 40, 40);


            start_pts_msec = d.getTime();
            bfirst = false;
            pts = 0;
        }
        else{
            pts = d.getTime() - start_pts_msec;
        }

        byte [] dst = (byte [])bytearray;

        // Copies dstLength bytes from the start of the array into picture_buf; encoding waits for
        // the next timer tick.
        FFmpeg.memcpy(picture_buf, dst, 0, dstLength);

      

        if (firstvideo)
        {

           firstvideo = false;
        }

        return 0;
    }

    /**
     * Called on the timer thread; it routes the encode through WaitDo so that Execute runs it like
     * the other do* methods, and an interruption is only logged.
     */
    private Integer ontimerWriteVideoFrame()
    {
        Integer res = 0;

        try {
            res = (Integer) WaitDo(doOnTimerWriteVideoFrame_);
        } catch (InterruptedException ex) {
            logger.error("Cannot write audio frame", ex);
        }


        return res;
    }

    private float time = 0;
    private Integer doOntimerWriteVideoFrame()
    {
        if (firstvideo)
            return 0;

        // Encodes the shared picture, passing tmp_picture, which is 0 when the codec's pixel
        // format is 0, and the output buffer set up at open.
        int res = FFmpeg.write_video_frame(oc, video_st, picture, tmp_picture, video_outbuf, video_outbuf_size);
        return res;
    }

    static {
        try {
            // Lookups use exact method names and parameter types, so renaming a do* method or
            // changing its signature leaves its field null, since both exceptions are swallowed.
            VideoFileWriter.doWriteVideoFrame_ = VideoFileWriter.class.getDeclaredMethod("doWriteVideoFrame", Object.class, Integer.class);
            VideoFileWriter.doWriteAudioFrame_ = VideoFileWriter.class.getDeclaredMethod("doWriteAudioFrame", Object.class, Integer.class);
            VideoFileWriter.doOnTimerWriteVideoFrame_ = VideoFileWriter.class.getDeclaredMethod("doOntimerWriteVideoFrame");
            VideoFileWriter.doCloseContext_ = VideoFileWriter.class.getDeclaredMethod("doCloseContext");
            VideoFileWriter.doOpenContext_ = VideoFileWriter.class.getDeclaredMethod("doOpenContext", String.class, String.class, Integer.class, Integer.class, Integer .class);
            VideoFileWriter.doSetHasAudio_ = VideoFileWriter.class.getDeclaredMethod("doSetHasAudio");
        } catch (NoSuchMethodException ex) {
        } catch (SecurityException ex) {
        }
    }

    private Integer doWriteAudioFrame(Object bytearray, Integer dstLength)
    {
        if (! isrunning)
            return 0;
        byte [] dst = (byte [])bytearray;
        int res = 0;

        // Samples still needed to complete the partly filled frame, which holds audio_size samples
        // of two bytes each.
        int residual_samples_size = audio_size - samples_end_index;
        int residual_bytes_size = 2 * residual_samples_size;


        
        /* the first frame starts the clock and the video frame timer */
        if (bfirst)
        {
            java.util.Date d = new java.util.Date();
            start_pts_msec = d.getTime();
            bfirst = false;

            newframetimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    ontimerWriteVideoFrame();

                }
            }, 40, 40);
        }

        int dstindex = 0;
        // Each pass tops up the buffered frame from the input and encodes it. With audio_size
        // 1024, samples_end_index 1000 and dstLength 4096: 48 bytes complete the frame, then one
        // full 2048-byte frame follows, leaving 2000 bytes, or 1000 samples, kept below for the
        // next call.
        while (residual_samples_size > 0 && residual_bytes_size <= dstLength)
        {
            FFmpeg.memcpy(samples + 2 * samples_end_index, dst, dstindex, residual_bytes_size);
            samples_end_index = 0;

           // res keeps only the last encode's result, so an earlier failure is logged but not
           // returned; when no frame is completed, 0 is returned.
           res = FFmpeg.write_audio_frame(oc, audio_st, samples, audio_outbuf, audio_outbuf_size);
            if (res != 0)
                Logger.getLogger(VideoFileWriter.class).error("doProcess write_audio_frame res: " + res);
            dstindex += residual_bytes_size;
            dstLength -= residual_bytes_size;
            residual_samples_size = audio_size;
            residual_bytes_size = 2 * residual_samples_size;
        }


        int bytes_size = dstLength;
        if(bytes_size == 0)
            return res;
        byte[] residual_bytes = new byte[bytes_size];
        System.arraycopy(dst, dstindex, residual_bytes, 0, bytes_size);

        
        FFmpeg.memcpy(samples + 2 * samples_end_index, residual_bytes, 0, bytes_size);
        // An odd leftover byte count is halved downward, so samples_end_index counts whole samples
        // only.
        samples_end_index += bytes_size/ 2;
        return res;
    }
  
}
