package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Uploads the finished error reports: a thread that looks in the home folder
 * for the report files the zipper wrote (report-*.xml with its .zip), sends
 * each pair to the error report server and deletes them once the server has
 * them. Reports are kept while data sending is off or the server can't be
 * reached, and sent on a later pass.
 */
public class ErrorReportSender
    extends Thread
{
    private static final Logger sLog = Logger.getLogger(ErrorReportSender.class);

    /**
     * The global property naming the URL the reports are posted to; each
     * file goes to URL/<file name>.
     */
    private static final String PROPERTY_UPLOAD_URL =
        "net.java.dalvinix.communicator.plugin.errorreport.UPLOAD_URL";

    private static final long CHECK_INTERVAL_MS = 10000;

    private static final int TIMEOUT_MS = 60000;

    public ErrorReportSender()
    {
        super("Error report sender");
        setDaemon(true);
    }

    @Override
    public void run()
    {
        sLog.info("Error report sender started");
        while (true)
        {
            try
            {
                sendReports();
                Thread.sleep(CHECK_INTERVAL_MS);
            }
            catch (InterruptedException e)
            {
                sLog.info("Error report sender stopped");
                return;
            }
            catch (Exception e)
            {
                sLog.error("Failed to send error reports", e);
            }
        }
    }

    /**
     * Sends every finished report in the home folder.
     */
    void sendReports()
    {
        ScopedConfigurationService global =
            ErrorReportActivator.getConfigurationService().global();
        String url = global.getString(PROPERTY_UPLOAD_URL);
        if (url == null || !ConfigurationUtils.isDataSendingEnabled())
        {
            return;
        }

        File home = new File(global.getScHomeDirLocation(), global.getScHomeDirName());
        File[] reports = home.listFiles(
            (dir, name) -> name.startsWith("report-") && name.endsWith(".xml"));
        if (reports == null)
        {
            return;
        }
        Arrays.sort(reports);
        for (File xml : reports)
        {
            String base = xml.getName().substring(0, xml.getName().length() - 4);
            File zip = new File(home, base + ".zip");
            if (!zip.exists())
            {
                continue;
            }
            try
            {
                upload(url, zip);
                upload(url, xml);
                sLog.info("Sent error report " + base);
                delete(zip);
                delete(xml);
            }
            catch (IOException e)
            {
                sLog.warn("Failed to send error report " + base + ": " + e.getMessage());
                return;
            }
        }
    }

    private static void upload(String url, File file)
        throws IOException
    {
        String target = url + (url.endsWith("/") ? "" : "/") +
            URLEncoder.encode(file.getName(), StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", file.getName().endsWith(".zip") ?
            "application/zip" : "application/xml");
        connection.setFixedLengthStreamingMode(file.length());
        try (OutputStream out = connection.getOutputStream())
        {
            Files.copy(file.toPath(), out);
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2)
        {
            throw new IOException("HTTP " + status + " for " + file.getName());
        }
    }

    private static void delete(File file)
    {
        if (!file.delete())
        {
            sLog.error("Failed to delete sent report file " + file.getName());
        }
    }
}
