/*
 * Guards a file across a rewrite by keeping a copy beside it. beginTransaction copies the file to
 * <name>.bak, commit deletes the copy, and rollback moves it back over the file. restoreFile rolls
 * back whenever a copy is found, such as one left when commit never ran; for contacts.xml the copy
 * is contacts.xml.bak.
 */
package org.jitsi.impl.fileaccess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.jitsi.service.fileaccess.FailSafeTransaction;

/**
 * Keeps the copy of the file beside it, as {@code <name>.bak}.
 */
public class FailSafeTransactionImpl
    implements FailSafeTransaction
{
    private final File file;

    private final File backup;

    /**
     * @param file the file to be changed safely
     */
    public FailSafeTransactionImpl(File file)
    {
        this.file = file;
        this.backup = new File(file.getPath() + ".bak");
    }

    @Override
    public void restoreFile() throws IOException
    {
        if (backup.exists())
        {
            rollback();
        }
    }

    @Override
    public void beginTransaction() throws IOException
    {
        if (file.exists())
        {
            // When the file doesn't exist yet, no copy is made, so a later rollback leaves
            // whatever was written.
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void commit()
    {
        // Whether the delete succeeded is not checked.
        backup.delete();
    }

    @Override
    public void rollback() throws IOException
    {
        if (backup.exists())
        {
            Files.move(backup.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
