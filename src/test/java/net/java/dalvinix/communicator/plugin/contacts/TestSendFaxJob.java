package net.java.dalvinix.communicator.plugin.contacts;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.waitFor;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.JTextField;

import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.mailbox.Mailbox;
import net.java.dalvinix.communicator.plugin.mailbox.MailboxActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.fileaccess.FileAccessActivator;
import org.junit.*;

/**
 * Job: with fax in use, "Send fax" on an address-book contact opens the fax
 * window with the contact's fax number, though the address book registers
 * its plugin component before the fax plugin does (as in the start list).
 */
public class TestSendFaxJob
{
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        if (mJobs != null)
            mJobs.stop();
    }

    @Test
    public void testSendFaxOpensFaxWindowWithNumber() throws Exception
    {
        Assume.assumeFalse("needs a display", java.awt.GraphicsEnvironment.isHeadless());
        mJobs = new JobFramework("sendfax");
        mJobs.config.global().setProperty(
            "net.java.dalvinix.communicator.service.resources.DefaultLocale", "ja");
        mJobs.start(mJobs.core(), new FileAccessActivator(), new UtilActivator(),
            new ContactListActivator(), new MailboxActivator());

        ContactImpl contact = new ContactImpl();
        contact.setFaxNum("03-1234-5678");
        contact.sendFaxMail();

        waitFor("the fax window", () -> faxWindow() != null);
        Field number = Mailbox.class.getDeclaredField("faxNumField");
        number.setAccessible(true);
        Assert.assertEquals("0312345678", ((JTextField) number.get(faxWindow())).getText());
    }

    private static Mailbox faxWindow()
    {
        return (Mailbox) Arrays.stream(Frame.getFrames())
            .filter(f -> f instanceof Mailbox && f.isShowing()).findFirst().orElse(null);
    }
}
