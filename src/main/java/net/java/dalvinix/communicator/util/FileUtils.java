package net.java.dalvinix.communicator.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers, kept in one place so tests can replace them.
 */
public class FileUtils
{
    public static File createFile(String parent, String child)
    {
        return new File(parent, child);
    }

    public static File createFile(File parent, String child)
    {
        return new File(parent, child);
    }

    public static void copyFile(File source, File dest)
        throws IOException
    {
        Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Opens the file or folder with the desktop's handler for it. */
    public static void openFileOrFolder(File file)
        throws IOException
    {
        Desktop.getDesktop().open(file);
    }

    /** The text after the last dot of the file name, or "". */
    public static String getExtension(String fileName)
    {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
