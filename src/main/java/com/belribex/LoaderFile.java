package com.belribex;

/**
 * One file the applet launcher downloads: where from, where to, and how far
 * its download has got.
 */
public class LoaderFile
{
    private final String link;

    private final String destination;

    /**
     * -1 not started, 0 downloading, 1 done, 2 failed.
     */
    private int status = -1;

    private int size;

    private int downloadedSize;

    private String error;

    /**
     * @param link the URL the file is downloaded from
     * @param destination the path the file is written to
     */
    public LoaderFile(String link, String destination)
    {
        this.link = link;
        this.destination = destination;
    }

    public String getLink()
    {
        return link;
    }

    public String getDestination()
    {
        return destination;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public int getDownloadedSize()
    {
        return downloadedSize;
    }

    public void setDownloadedSize(int downloadedSize)
    {
        this.downloadedSize = downloadedSize;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }
}
