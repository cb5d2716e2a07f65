/*
 * Downloads a contact list from a URL into a temporary file and imports it into the shared contact
 * group. startDownload returns at once for a null or empty URL, or while the static dlIng flag
 * marks a download as running. It picks a phone book type from the URL's type parameter and opens
 * the connection on the calling thread, then copies the stream on a new thread and passes the file
 * to SharedContactUtils.ImportContactsWorker, whose done step deletes it.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

import net.java.dalvinix.communicator.util.Logger;

public class DownloadGrobalContactManager
{
    private static final Logger logger = Logger.getLogger(DownloadGrobalContactManager.class);

    private static boolean dlIng = false;

    public static void startDownload(String url)
    {
        if (url == null || url.isEmpty())
        {
            return;
        }
        if (dlIng)
        {
            return;
        }
        dlIng = true;
        try
        {
            // Determine the phone book type from the "type" URL parameter
            Resources.PhoneBookType phoneBookType;
            // The lazy group stops at the next ampersand or at the end, e.g. a query ending in
            // type=nky&x=1 gives nky.
            Pattern pattern = Pattern.compile("type=(.+?)(&|$)");
            Matcher matcher = pattern.matcher(url);
            if (matcher.find())
            {
                String gType = matcher.group(1);
                logger.error("Caught Type.[" + gType + "]");
                
                // Matching ignores case; an unrecognised value falls back to SAXA, as a missing
                // parameter does.
                if (gType.compareToIgnoreCase("saxa") == 0)
                {
                    phoneBookType = Resources.PhoneBookType.SAXA;
                }
                else if (gType.compareToIgnoreCase("nky") == 0)
                {
                    phoneBookType = Resources.PhoneBookType.NAKAYO;
                }
                else if (gType.compareToIgnoreCase("cti") == 0)
                {
                    phoneBookType = Resources.PhoneBookType.CTI;
                }
                else
                {
                    phoneBookType = Resources.PhoneBookType.SAXA;
                }
            }
            else
            {
                logger.error("Cannot get Type.Type Set SAXA Force.");
                phoneBookType = Resources.PhoneBookType.SAXA;
            }
            logger.error("Finaly Type.[" + phoneBookType + "]");

            // The URL is parsed and the connection opened on the caller's thread, so a malformed
            // URL or connect failure lands in the outer catch, which clears dlIng.
            URL clUrl = new URL(url);
            URLConnection uConnection = clUrl.openConnection();
            final InputStream iStream = uConnection.getInputStream();
            // The type is copied into a final local so the anonymous Runnable can capture it.
            final Resources.PhoneBookType finaly = phoneBookType;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    File mFile = null;
                    FileOutputStream foutStream = null;
                    try
                    {
                        mFile = File.createTempFile("dlContactList", ".csv");
                        // Passing false opens the file for overwriting rather than appending.
                        foutStream = new FileOutputStream(mFile, false);
                        byte[] bytes = new byte[1024];
                        while (true)
                        {
                            // Only the sLen bytes actually read are written, since a read may fill
                            // part of the buffer; -1 marks the end of the stream.
                            int sLen = iStream.read(bytes);
                            if (sLen == -1)
                            {
                                break;
                            }
                            foutStream.write(bytes, 0, sLen);
                        }
                        iStream.close();
                        foutStream.flush();
                        foutStream.close();
                    }
                    catch (Exception ey)
                    {
                        // A partly written temp file is removed and mFile is cleared, so the
                        // import below does not run.
                        logger.error(ey);
                        try
                        {
                            if (iStream != null) iStream.close();
                            if (foutStream != null) foutStream.close();
                        }
                        catch (IOException ex)
                        {
                            logger.error(ex);
                        }
                        if (mFile != null)
                        {
                            mFile.delete();
                            mFile = null;
                        }
                    }
                    logger.error("Download Process Finished.");
                    // mFile is still set only when the whole copy succeeded.
                    if (mFile != null)
                    {
                        final File file = mFile;
                        SwingWorker worker = new SharedContactUtils.ImportContactsWorker(
                                SharedContactUtils.ParentGroup.SHARED,
                                file, finaly, finaly.getCharCode(), null)
                        {
                            @Override
                            public void done()
                            {
                                // The parent's completion step runs before the file is deleted.
                                super.done();
                                // The temporary file holds personal data, so it goes once read.
                                file.delete();
                            }
                        };
                        worker.execute();
                    }
                    // The flag is cleared once the import has been started, not when it ends, so a
                    // new download can begin while an import is still running.
                    dlIng = false;
                }
            }).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error(e);
            // Clearing the flag after a setup failure lets a later call try again.
            dlIng = false;
        }
    }
}
