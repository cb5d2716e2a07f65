package net.java.dalvinix.communicator.plugin.mailbox;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.history.HistoryServiceImpl;
import net.java.dalvinix.communicator.service.gui.ConfigurationForm;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.PopupDialog;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.history.HistoryService;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.fileaccess.FileAccessServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.fileaccess.FileAccessService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Jobs: with fax in use (Japanese locale), the fax plugin starts from the
 * program's start (Help menu items, settings form), receives the faxes
 * waiting in the gateway's mailbox (POP3) into the chosen folder and sends a
 * fax (a document mailed to the gateway over SMTP) from its window; both go
 * in the fax history. The gateway and its mail server are the stand-in in
 * stubs/mail.
 */
public class TestMailboxJobs
{
    /**
     * JUnit deletes this folder after each test; spool, home and faxes all live inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Services are found through this mock by type name, as stubbed by register.
     */
    private final BundleContext context = mock(BundleContext.class);
    /**
     * Backs the mocked ConfigurationService. Getters read from it, falling back to their default,
     * and setProperty writes to it, so values the plugin saves are read back later.
     */
    private final Map<String, Object> settings = new HashMap<>();
    private Process standIn;
    private File spool;

    /**
     * Stubs getServiceReference(type name) to a new reference and getService(that reference) to
     * the service; registering the same type again replaces the earlier stub.
     */
    private void register(Class<?> type, Object service)
    {
        ServiceReference<?> ref = mock(ServiceReference.class);
        doReturn(ref).when(context).getServiceReference(type.getName());
        doReturn(service).when(context).getService(ref);
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * The script path is relative to the working directory, and stderr is merged into stdout so
     * one reader sees both.
     */
    private Process run(String... args) throws Exception
    {
        String[] command = new String[args.length + 2];
        command[0] = "python3";
        command[1] = "stubs/mail/fax_mail_standin.py";
        System.arraycopy(args, 0, command, 2, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Before
    public void setUp() throws Exception
    {
        // Skips on a headless JVM before any process starts, since the fax window is opened later.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        spool = folder.newFolder("spool");
        int smtpPort = freePort();
        int pop3Port = freePort();
        try
        {
            standIn = run("serve", "--spool", spool.getPath(),
                "--smtp-port", String.valueOf(smtpPort), "--pop3-port", String.valueOf(pop3Port),
                "--fax-address", "fax@pbx.test", "--local-number", "0312345678",
                "--user", "201", "--password", "secret");
        }
        catch (java.io.IOException e)
        {
            // If python3 cannot be launched, the test is skipped, not failed.
            Assume.assumeNoException("python3 is needed for the fax mail stand-in", e);
        }
        // The stand-in prints one line once it listens.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();

        // home's parent and name become the home location below, so the history file lands at
        // folder/home/history/faxmail/records-0.xml.
        File home = folder.newFolder("home");
        settings.put("net.java.dalvinix.communicator.service.resources.DefaultLocale", "ja");
        settings.put("plugin.mailbox.SMTP_SERVER", "127.0.0.1");
        // Ports are stored as Integer; getInt parses String.valueOf of the stored value, so the
        // number goes to text and back to the same int.
        settings.put("plugin.mailbox.SMTP_PORT", smtpPort);
        settings.put("plugin.mailbox.SMTP_ID", "201");
        settings.put("plugin.mailbox.SMTP_PWD", "secret");
        settings.put("plugin.mailbox.FROM", "201@pbx.test");
        settings.put("plugin.mailbox.TO", "fax@pbx.test");
        settings.put("plugin.mailbox.POP_SERVER", "127.0.0.1");
        settings.put("plugin.mailbox.POP_PORT", pop3Port);
        settings.put("plugin.mailbox.POP_ID", "201");
        settings.put("plugin.mailbox.POP_PWD", "secret");
        settings.put("plugin.mailbox.FILE_SAVE_DIR", folder.newFolder("faxes").getPath());
        // Stored as Boolean; getBoolean reads it back through String.valueOf and Boolean.valueOf.
        settings.put("plugin.mailbox.AUTO_RECEIVE", true);

        ScopedConfigurationService global = mock(ScopedConfigurationService.class);
        when(global.getScHomeDirLocation()).thenReturn(home.getParent());
        when(global.getScHomeDirName()).thenReturn(home.getName());
        ConfigurationService config = mock(ConfigurationService.class);
        when(config.global()).thenReturn(global);
        // A missing key gives null here. The two-argument form below instead returns
        // String.valueOf(default), so a null default there becomes the text "null".
        when(config.getString(anyString())).thenAnswer(call ->
            settings.containsKey(call.getArgument(0))
                ? String.valueOf(settings.get(call.<String>getArgument(0))) : null);
        when(config.getString(anyString(), anyString())).thenAnswer(call ->
            String.valueOf(settings.getOrDefault(call.getArgument(0), call.getArgument(1))));
        // A stored value that is not a number makes Integer.valueOf throw NumberFormatException
        // inside the answer.
        when(config.getInt(anyString(), anyInt())).thenAnswer(call ->
            Integer.valueOf(String.valueOf(
                settings.getOrDefault(call.getArgument(0), call.getArgument(1)))));
        when(config.getBoolean(anyString(), anyBoolean())).thenAnswer(call ->
            Boolean.valueOf(String.valueOf(
                settings.getOrDefault(call.getArgument(0), call.getArgument(1)))));
        // setProperty stores the raw object, so later getters see its String.valueOf form.
        doAnswer(call -> settings.put(call.getArgument(0), call.getArgument(1)))
            .when(config).setProperty(anyString(), any());
        UIService uiService = mock(UIService.class);
        // A single PopupDialog mock is returned on every call, so the send-failure message can be
        // verified on it at the end.
        when(uiService.getPopupDialog()).thenReturn(mock(PopupDialog.class));

        // FileAccessServiceImpl takes the home location from the mocked config, and the history
        // service writes through it.
        FileAccessService files = new FileAccessServiceImpl(config);
        register(ConfigurationService.class, config);
        register(ResourceManagementService.class, new ResourceManagementServiceImpl());
        register(FileAccessService.class, files);
        register(UIService.class, uiService);
        register(HistoryService.class, new HistoryServiceImpl(files));
        // Static, so code that looks services up through UtilActivator finds the ones registered
        // above.
        UtilActivator.bundleContext = context;
    }

    @After
    public void tearDown()
    {
        // standIn stays null when setUp was skipped before the process started.
        if (standIn != null)
            standIn.destroy();
    }

    @Test
    public void testReceiveAndSendFax() throws Exception
    {
        // A fax mail whose attachment holds nothing saves no file, so it stays on the server.
        File empty = folder.newFile("empty.pdf");
        // waitFor blocks until the script exits, and exit code 0 is required before the spool is
        // read.
        assertEquals(0, run("receive", "--spool", spool.getPath(),
                            "--from", "0311111111", empty.getPath()).waitFor());
        // Taken while it is the only mail in the inbox, so index 0 is this empty-attachment mail.
        File emptyMail = new File(spool, "inbox").listFiles()[0];

        // A fax came in from outside before the program started.
        byte[] incoming = "%PDF-1.4 incoming fax".getBytes(StandardCharsets.US_ASCII);
        File incomingFile = folder.newFile("incoming.pdf");
        Files.write(incomingFile.toPath(), incoming);
        assertEquals(0, run("receive", "--spool", spool.getPath(),
                            "--from", "0398765432", incomingFile.getPath()).waitFor());

        new MailboxActivator().start(context);
        // atLeast(2) sets only a floor: further plugin components registered by the activator do
        // not fail the check.
        verify(context, atLeast(2)).registerService(eq(PluginComponent.class.getName()),
                                                    any(), any());
        verify(context).registerService(eq(ConfigurationForm.class.getName()), any(), any());

        // Received at start into the fax folder and taken off the server.
        File faxes = new File((String) settings.get("plugin.mailbox.FILE_SAVE_DIR"));
        File[] received = null;
        // Polls up to 100 times at 100 ms, about 10 s, until the fax folder holds a file.
        for (int i = 0; i < 100 && (received == null || received.length == 0); i++)
        {
            Thread.sleep(100);
            received = faxes.listFiles();
        }
        assertEquals(1, received.length);
        // Digits in groups of 4, 2, 2 and 6, then an underscore and the sender number, then a
        // dash, a number and .pdf.
        assertTrue(received[0].getName(), received[0].getName().matches(
            "\\d{4}-\\d{2}-\\d{2}-\\d{6}_0398765432-\\d+\\.pdf"));
        assertArrayEquals(incoming, Files.readAllBytes(received[0].toPath()));
        // Waits, for up to about 10 s, until only one mail is left in the inbox.
        for (int i = 0; i < 100 && new File(spool, "inbox").list().length > 1; i++)
        {
            Thread.sleep(100);
        }
        // Only the empty-attachment mail remains, so the saved fax's mail was deleted and the
        // other was kept.
        assertArrayEquals(new File[] {emptyMail}, new File(spool, "inbox").listFiles());

        // Send a document to a fax number of the PBX from the fax window.
        byte[] outgoing = "%PDF-1.4 outgoing fax".getBytes(StandardCharsets.US_ASCII);
        File document = folder.newFile("quote.pdf");
        Files.write(document.toPath(), outgoing);
        // Window work runs on the event thread. Reflective failures are rethrown as
        // AssertionError, which invokeAndWait passes back wrapped in InvocationTargetException,
        // failing the test.
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                Mailbox.openWindow();
                sendMail(chooseFaxDocument(document));
            }
            catch (ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
        });

        File sent = new File(spool, "sent");
        File[] mails = null;
        for (int i = 0; i < 100 && (mails == null || mails.length == 0); i++)
        {
            Thread.sleep(100);
            mails = sent.listFiles();
        }
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.US_ASCII);
        // The fax number typed into the window becomes the mail subject.
        assertTrue(mail, mail.contains("Subject:0312345678"));
        // The 21 document bytes encode to 28 Base64 characters, short enough to appear unbroken in
        // the raw mail.
        assertTrue(mail, mail.contains(
            java.util.Base64.getEncoder().encodeToString(outgoing)));

        // Both faxes are in the history.
        File history = new File(folder.getRoot(), "home/history/faxmail/records-0.xml");
        String records = "";
        // Polls up to about 5 s until the outgoing number is in the history file; a file not yet
        // written reads as empty.
        for (int i = 0; i < 50 && !records.contains("0312345678"); i++)
        {
            Thread.sleep(100);
            records = history.exists() ? new String(Files.readAllBytes(history.toPath()),
                                                    StandardCharsets.UTF_8) : "";
        }
        assertTrue(records, records.contains("0398765432") && records.contains("0312345678"));

        // A mail server that greets, then closes the connection on USER, has not logged in.
        try (ServerSocket server = new ServerSocket(0))
        {
            // Points POP at this local socket for the MailPop3 connected below.
            settings.put("plugin.mailbox.POP_PORT", server.getLocalPort());
            // Sends a +OK greeting and reads one line, the USER command. It then shuts its output
            // so the client reads end of stream, and drains input until the client closes.
            Thread closing = new Thread(() ->
            {
                try (java.net.Socket s = server.accept())
                {
                    s.getOutputStream().write("+OK\r\n".getBytes(StandardCharsets.US_ASCII));
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    in.readLine();
                    s.shutdownOutput();
                    while (in.readLine() != null);
                }
                catch (java.io.IOException e) {}
            });
            // A daemon thread, so it cannot keep the JVM alive if the client never connects.
            closing.setDaemon(true);
            closing.start();
            // connectServer runs on the test thread against the closing server, and the test
            // expects exactly -20 from it.
            assertEquals(-20, new MailPop3().connectServer());
        }

        // A document gone by the time Send is pressed is not sent: the error shows and Send
        // stays enabled for another try.
        File gone = folder.newFile("gone.pdf");
        Files.write(gone.toPath(), outgoing);
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                // The document exists when chosen and is deleted before Send, so only the send
                // step sees it missing.
                Mailbox mailbox = chooseFaxDocument(gone);
                assertTrue(gone.delete());
                sendMail(mailbox);
                assertTrue(((javax.swing.JButton) field(mailbox, "sendButton")).isEnabled());

                // A cover letter preview so wide that its scaled height rounds to zero still shows.
                Object templates = field(new CoverLetterDialog(mailbox), "templateConfig");
                // getResizedImage is private on the template config's class, so it is reached by
                // reflection.
                Method resize = templates.getClass().getDeclaredMethod("getResizedImage",
                    java.awt.image.BufferedImage.class, javax.swing.JComponent.class);
                resize.setAccessible(true);
                javax.swing.JLabel view = new javax.swing.JLabel();
                view.setPreferredSize(new java.awt.Dimension(150, 150));
                // A 1000 by 1 image in a 150 by 150 view: scaled to width 150, its height is 1 ×
                // 150 / 1000 = 0.15, which rounds to zero.
                assertNotNull(resize.invoke(templates, new java.awt.image.BufferedImage(
                    1000, 1, java.awt.image.BufferedImage.TYPE_INT_RGB), view));
            }
            catch (ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
        });
        // Checked on the same shared PopupDialog mock: the message starts with the SEND_NG text
        // and a newline, with a null title and the error type.
        verify(MailboxActivator.getUIService().getPopupDialog()).showMessagePopupDialog(
            startsWith(Resources.getString("plugin.mailbox.SEND_NG") + "\n"), isNull(), eq(PopupDialog.ERROR_MESSAGE));
    }

    /** Chooses the document and fax number in the fax window, as a user does. */
    private static Mailbox chooseFaxDocument(File document) throws ReflectiveOperationException
    {
        // getInstance is private and static, hence invoke with a null target.
        Method getInstance = Mailbox.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        Mailbox mailbox = (Mailbox) getInstance.invoke(null);
        ((JTextField) field(mailbox, "faxNumField")).setText("0312345678");
        Method setFileName = Mailbox.class.getDeclaredMethod(
            "setFileName", JTextArea.class, java.util.List.class);
        setFileName.setAccessible(true);
        // setFileName takes the path text area and a list of files, the same input a file pick
        // gives it.
        setFileName.invoke(mailbox, field(mailbox, "filePathField"), Arrays.asList(document));
        return mailbox;
    }

    /** Presses Send in the fax window. */
    private static void sendMail(Mailbox mailbox) throws ReflectiveOperationException
    {
        // Calls the private sendMail directly, on the event thread when called from the test.
        Method sendMail = Mailbox.class.getDeclaredMethod("sendMail");
        sendMail.setAccessible(true);
        sendMail.invoke(mailbox);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException
    {
        // getDeclaredField finds only fields declared on the object's own class, so an inherited
        // field throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
