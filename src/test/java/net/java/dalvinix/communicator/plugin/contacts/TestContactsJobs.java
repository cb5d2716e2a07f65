package net.java.dalvinix.communicator.plugin.contacts;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.PopupDialog;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.CharCodeUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.fileaccess.FileAccessServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.fileaccess.FileAccessService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Job: the PBX address book starts from the program's start (its item in the
 * contact menu, its service), takes contacts from a phone-book CSV file into
 * the user's group, keeps them in contacts.xml and writes them out again as
 * CSV through its export dialog.
 */
public class TestContactsJobs
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BundleContext context = mock(BundleContext.class);
    private final UIService uiService = mock(UIService.class);
    private final PopupDialog popups = mock(PopupDialog.class);
    private File home;

    private void register(Class<?> type, Object service)
    {
        ServiceReference<?> ref = mock(ServiceReference.class);
        doReturn(ref).when(context).getServiceReference(type.getName());
        doReturn(service).when(context).getService(ref);
    }

    @Before
    public void setUp() throws Exception
    {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        home = folder.newFolder("home");
        ScopedConfigurationService global = mock(ScopedConfigurationService.class);
        when(global.getScHomeDirLocation()).thenReturn(home.getParent());
        when(global.getScHomeDirName()).thenReturn(home.getName());
        ConfigurationService config = mock(ConfigurationService.class);
        when(config.global()).thenReturn(global);
        when(config.getInt(anyString(), anyInt())).thenAnswer(call -> call.getArgument(1));
        when(config.getBoolean(anyString(), anyBoolean())).thenAnswer(call -> call.getArgument(1));
        when(uiService.getPopupDialog()).thenReturn(popups);

        register(ConfigurationService.class, config);
        register(ResourceManagementService.class, new ResourceManagementServiceImpl());
        register(FileAccessService.class, new FileAccessServiceImpl(config));
        register(UIService.class, uiService);
        UtilActivator.bundleContext = context;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void testImportAndExportCsv() throws Exception
    {
        new ContactListActivator().start(context);

        ArgumentCaptor<Object> registered = ArgumentCaptor.forClass(Object.class);
        ArgumentCaptor<Dictionary<String, ?>> properties = ArgumentCaptor.forClass(Dictionary.class);
        verify(context).registerService(eq(PluginComponent.class.getName()),
            registered.capture(), properties.capture());
        assertTrue(registered.getValue() instanceof ContactListPluginComponent);
        assertEquals(Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU.getID(),
            properties.getValue().get(Container.CONTAINER_ID));
        ContactListServiceImpl service = ContactListActivator.getContactListService();

        // The contact menu's item opens the address book window.
        ContactListActivator.openWindow();
        waitFor("the address book window", () -> service.getContactListFrame().isVisible());

        // A phone book of the "S" format: ignored first column, name, reading,
        // preferred flag and number, short and one-touch dial, five numbers and
        // their types, fax, note, group.
        File csv = folder.newFile("phonebook.csv");
        Files.write(csv.toPath(), String.join("\r\n",
            "1,Alice Smith,ALICE,1,0201,01,1,0201,07700900123,,,,0,1,,,,,met at a fair,",
            "2,Bob Jones,BOB,0,0202,02,2,0202,,,,,0,,,,,,,Suppliers").getBytes(StandardCharsets.UTF_8));

        SharedContactUtils.ImportContactsWorker importer =
            new SharedContactUtils.ImportContactsWorker(SharedContactUtils.ParentGroup.OWN,
                csv, Resources.PhoneBookType.SAXA, "UTF-8", null);
        importer.execute();
        assertNull(importer.get());

        ContactGroupImpl own = service.getOwnGroup();
        ContactImpl alice = (ContactImpl) own.getMetaContact(0);
        assertEquals("Alice Smith", alice.getDisplayName());
        assertEquals("0201", alice.getTelNumber(0));
        assertEquals("07700900123", alice.getTelNumber(1));
        assertEquals("met at a fair", alice.getNote());
        assertEquals("Bob went into his group",
            "Suppliers", own.getSubgroupList()[0].getGroupName());
        assertEquals("Bob Jones", own.getSubgroupList()[0].getMetaContact(0).getDisplayName());
        assertFalse("Alice's short dial is taken", service.isEmptyShortCutDialTbl("01", null));

        // The worker stores the contacts and renews the window when it is done, on the event
        // thread, some time after get() has returned.
        File storedFile = new File(home, "contacts.xml");
        waitFor("the contacts stored", () -> read(storedFile).contains("Alice Smith")
                                             && read(storedFile).contains("Suppliers"));
        waitFor("the window lists the contacts",
            () -> service.getContactList().getModel().getSize() >= 2);

        // Two renewals in a row change the list on the event thread, one after the other, so
        // each row is listed once.
        ListModel<?> rows = service.getContactList().getModel();
        int size = rows.getSize();
        List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<>());
        rows.addListDataListener(new ListDataListener()
        {
            public void intervalAdded(ListDataEvent e)
            {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }
            public void intervalRemoved(ListDataEvent e)
            {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
            }
            public void contentsChanged(ListDataEvent e) {}
        });
        service.getContactList().renewList();
        service.getContactList().renewList();
        waitFor("both renewals", () -> onEventThread.size() >= 4 && rows.getSize() == size);
        assertFalse(onEventThread.contains(false));

        // Export the user's group through the dialog.
        File out = new File(folder.getRoot(), "export.csv");
        SwingUtilities.invokeAndWait(ExportContactDialog::openDialog);
        Object dialog = field(ExportContactDialog.class, null, "instance");
        SwingUtilities.invokeAndWait(() ->
        {
            ((JTextField) field(ExportContactDialog.class, dialog, "exportFileField"))
                .setText(out.getPath());
            ((JButton) field(ExportContactDialog.class, dialog, "setButton")).doClick();
        });
        verify(popups, timeout(60000)).showMessagePopupDialog(anyString(), anyString(), anyInt());
        String exported = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("Alice Smith") && exported.contains("07700900123")
            && exported.contains("Bob Jones"));

        // The dialog's Cancel, pressed while an export waits for the group, stops it: nothing is
        // written and no message shown.
        File cancelled = new File(folder.getRoot(), "cancelled.csv");
        SwingUtilities.invokeAndWait(ExportContactDialog::openDialog);
        SwingUtilities.invokeAndWait(() ->
        {
            synchronized (field(ContactGroupImpl.class, own, "childContacts"))
            {
                ((JTextField) field(ExportContactDialog.class, dialog, "exportFileField"))
                    .setText(cancelled.getPath());
                ((JButton) field(ExportContactDialog.class, dialog, "setButton")).doClick();
                ((JButton) field(ExportContactDialog.class, dialog, "cancelButton")).doClick();
            }
        });
        verify(popups, after(2000)).showMessagePopupDialog(anyString(), anyString(), anyInt());
        assertFalse(cancelled.exists());

        // Saving a contact without a name twice shows the error twice, though the first popup
        // was closed by its window (-1) rather than by OK.
        doReturn(-1).when(popups).showConfirmPopupDialog(any(), any(), anyInt());
        SwingUtilities.invokeAndWait(() ->
        {
            EditContactDialog.openDialog();
            Object edit = field(EditContactDialog.class, null, "instance");
            ((JButton) field(EditContactDialog.class, edit, "setButton")).doClick();
            ((JButton) field(EditContactDialog.class, edit, "setButton")).doClick();
        });
        verify(popups, atLeast(2)).showConfirmPopupDialog(any(), any(), anyInt());
        // And so does saving a group without a name.
        clearInvocations(popups);
        SwingUtilities.invokeAndWait(() ->
        {
            EditContactGroupDialog.openDialog();
            Object edit = field(EditContactGroupDialog.class, null, "instance");
            ((JButton) field(EditContactGroupDialog.class, edit, "setButton")).doClick();
            ((JButton) field(EditContactGroupDialog.class, edit, "setButton")).doClick();
        });
        verify(popups, atLeast(2)).showConfirmPopupDialog(any(), any(), anyInt());

        // A search that hides one row and shows another in one pass tells the window's list
        // where each went: replaying its events on the rows seen before gives the rows shown.
        ContactList list = service.getContactList();
        List<Object> seen = new ArrayList<>();
        SwingUtilities.invokeAndWait(() ->
        {
            ListModel<?> model = list.getModel();
            for (int i = 0; i < model.getSize(); i++)
                seen.add(model.getElementAt(i));
            model.addListDataListener(new ListDataListener()
            {
                public void intervalAdded(ListDataEvent e)
                {
                    for (int i = e.getIndex0(); i <= e.getIndex1(); i++)
                        seen.add(i, model.getElementAt(i));
                }
                public void intervalRemoved(ListDataEvent e)
                {
                    seen.subList(e.getIndex0(), e.getIndex1() + 1).clear();
                }
                public void contentsChanged(ListDataEvent e) {}
            });
            list.showContacts(-1, "bob");
            list.showContacts(-1, "alice");
            for (int i = 0; i < model.getSize(); i++)
                assertSame("row " + i, model.getElementAt(i), seen.get(i));
            assertEquals(model.getSize(), seen.size());
        });

        // Removing Alice as the list's menu does frees her short dial.
        service.getStorageManager().removeContactsAndGroups(
            Collections.singleton(alice.getMetaUID()), Collections.emptySet());
        assertTrue("Alice's short dial is free", service.isEmptyShortCutDialTbl("01", null));
    }

    @Test
    public void testHangulNameKeptWhole()
    {
        // The contact dialog stores the name as the control makes it valid.
        CharCodeUtils.CharControl hangul = CharCodeUtils.getCharControlFromCode("EUC-KR");
        String name = "\uae40\ucca0\uc218";
        assertEquals(name, hangul.getValidString(name));
    }

    /**
     * Waits (at most 60 s) until a condition, checked on the event thread, holds, else fails.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        boolean[] holds = new boolean[1];
        while (true)
        {
            SwingUtilities.invokeAndWait(() -> holds[0] = condition.getAsBoolean());
            if (holds[0])
            {
                return;
            }
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * @return the text of a file, or "" while it is not there
     */
    private static String read(File file)
    {
        try
        {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (java.io.IOException e)
        {
            return "";
        }
    }

    private static Object field(Class<?> type, Object owner, String name)
    {
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
