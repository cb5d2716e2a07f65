package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.mockito.Mockito.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;
import javax.swing.*;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.contactlist.ContactlistActivator;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatPanel;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatWindowManager;
import net.java.dalvinix.communicator.impl.gui.main.chat.conference.ConferenceChatManager;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.gui.StandardUIServiceImpl;
import net.java.dalvinix.communicator.impl.phonenumberutils.PhoneNumberUtilsActivator;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.protocol.contactauth.AuthorizationActivator;
import net.java.dalvinix.communicator.impl.protocol.jabber.JabberActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The contact jobs of alice's XMPP account against the XMPP server (prosody,
 * stubs/prosody; skipped without it), with group contacts supported: buddy
 * requests decided by the authorisation rules, and group contacts.
 */
public class TestXmppContactJobs
{
    /**
     * Stays null if start skips the test before creating it, so tearDown then has nothing to stop.
     */
    private JobFramework mJobs;

    /**
     * Temporary data directory handed to prosody. tearDown reads prosody.pid from it to kill the
     * server.
     */
    private File mProsodyData;

    /**
     * Bob's connection. testGroupContacts sets it to null after disconnecting him so that tearDown
     * skips it.
     */
    private XMPPTCPConnection mBob;

    private int mPort;

    /**
     * A mock UI service registered into the program; testGroupContacts verifies the group chat it
     * is asked to start.
     */
    private UIService mUi = mock(UIService.class);

    /**
     * The program's UI service, which makes the group contact windows.
     */
    private final StandardUIServiceImpl mUiService = new StandardUIServiceImpl();

    private BundleContext mContext;

    private ProtocolProviderService mJabber;

    private MetaContactListService mContactList;

    /**
     * Filled from Smack's listener threads while tests read it, hence the synchronized list.
     */
    private final List<String> mBobStanzas = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() throws Exception
    {
        if (mBob != null)
            mBob.disconnect();
        if (mJobs != null)
            mJobs.stop();
        // Disposing on the event dispatch thread and waiting for it keeps one test's windows out
        // of the next test's component searches.
        SwingUtilities.invokeAndWait(() ->
        {
            for (Window window : Window.getWindows())
                window.dispose();
        });
        // Reset because testGroupChatWindowFollowsRoom sets this static field, and it would
        // otherwise outlive the test.
        GuiActivator.bundleContext = null;
        // prosody is killed only if its pid file exists; a skipped or failed start leaves none.
        if (mProsodyData != null && new File(mProsodyData, "prosody.pid").isFile())
        {
            String pid = new String(Files.readAllBytes(new File(mProsodyData, "prosody.pid").toPath())).trim();
            new ProcessBuilder("kill", pid).start().waitFor();
        }
    }

    /**
     * Starts prosody and the program with alice's XMPP account signed in.
     *
     * @param directory whether the CommPortal stand-in and the subscriber's
     *        business-group directory come too (the CommPortal service starts
     *        once in a test run)
     */
    private void start(boolean directory) throws Exception
    {
        // The socket is opened on port 0 only to learn a free port number, then closed before
        // prosody is told to use it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            mPort = socket.getLocalPort();
        }
        mProsodyData = Files.createTempDirectory("prosody").toFile();
        ProcessBuilder prosody = new ProcessBuilder("stubs/prosody/start.sh").inheritIO();
        prosody.environment().put("PROSODY_PORT", String.valueOf(mPort));
        prosody.environment().put("PROSODY_DATA", mProsodyData.getPath());
        int started;
        try
        {
            // The script's exit code: 0 means prosody started. Any other code, or -1 when the
            // script cannot run, skips the test.
            started = prosody.start().waitFor();
        }
        catch (Exception e)
        {
            started = -1;
        }
        Assume.assumeTrue("prosody is needed (stubs/prosody)", started == 0);

        mJobs = new JobFramework("xmppcontacts");
        if (directory)
        {
            // The CommPortal service and its accounts are set up before the activators start, and
            // only when the directory is wanted.
            mJobs.startCommPortal();
            mJobs.storeCommPortalAccounts();
        }
        mJobs.config.global().setProperty(
            PREFIX + "impl.protocol.groupcontacts.SUPPORT_GROUP_CONTACTS", "true");
        mJobs.config.user().setProperty(PREFIX + "im.IM_ENABLED", "true");
        String node = PREFIX + "impl.protocol.jabber.acc1";
        mJobs.config.user().setProperty(node, "acc1");
        mJobs.config.user().setProperty(node + ".USER_ID", "alice@xmpp.test");
        mJobs.config.user().setProperty(node + ".ACCOUNT_UID", "Jabber:alice@xmpp.test");
        mJobs.config.user().setProperty(node + ".PROTOCOL_NAME", "Jabber");
        mJobs.config.user().setProperty(node + ".SERVER_ADDRESS", "127.0.0.1");
        mJobs.config.user().setProperty(node + ".SERVER_PORT", String.valueOf(mPort));
        // Lets alice connect without TLS, matching the disabled security mode the Smack clients
        // use.
        mJobs.config.user().setProperty(node + ".ALLOW_NON_SECURE", "true");
        // The activators start in this order, so the core services, threading, credentials and the
        // mock UI come before the providers and contact list that use them.
        List<BundleActivator> activators = new ArrayList<>(Arrays.asList(mJobs.core(),
            new UtilActivator(), new ThreadingActivator(), new CredentialsStorageActivator(),
            new DesktopUtilActivator(),
            register(UIService.class, mUi), new ProtocolProviderActivator(),
            new ContactlistActivator(), new JabberActivator(),
            new GroupContactsProtocolActivator(), new AuthorizationActivator()));
        if (directory)
        {
            activators.addAll(Arrays.asList(new CommPortalActivator(),
                new PhoneNumberUtilsActivator(), new CommPortalProtocolActivator()));
        }
        mContext = mJobs.start(activators.toArray(new BundleActivator[0]));

        mJabber = provider(mContext, "Jabber");
        // The login callback puts the password secret into the defaults it is given and returns
        // them.
        mJabber.register((realm, defaults) ->
        {
            defaults.setPassword("secret".toCharArray());
            return defaults;
        });
        waitFor("alice signed in", mJabber::isRegistered);
        mContactList = ServiceUtils.getService(mContext, MetaContactListService.class);
        // Bob connects only after alice is signed in, so his requests and presence reach a running
        // account.
        connectBob();
    }

    /**
     * Bob signs in (and takes every request to see his presence).
     */
    private void connectBob() throws Exception
    {
        mBob = connect("bob");
        mBob.addAsyncStanzaListener(stanza -> mBobStanzas.add(stanza.toXML().toString()),
                                    stanza -> true);
    }

    /**
     * A test user signs in (and takes every request to see their presence).
     */
    private XMPPTCPConnection connect(String user) throws Exception
    {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(user, "secret").setXmppDomain("xmpp.test")
            .setHost("127.0.0.1").setPort(mPort)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        // accept_all makes these test clients grant every subscription request without the test
        // answering it.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        connection.connect().login();
        return connection;
    }

    @Test
    public void testBuddyRequests() throws Exception
    {
        // With default settings, a request from someone outside the business group and the
        // directory is refused.
        start(false);
        // Someone outside the business group and the directory is refused.
        mBob.sendStanza(mBob.getStanzaFactory().buildPresenceStanza()
            .ofType(Presence.Type.subscribe).to(JidCreate.bareFrom("alice@xmpp.test")).build());
        waitFor("refused", () -> mBobStanzas.toString().contains("type='unsubscribed'"));
        // A refusal must not leave a persistent bob in alice's list.
        Assert.assertNull(bobOfAlice());

        // With chats from outside allowed, the request is accepted and bob becomes a contact.
        mJobs.config.user().setProperty(
            PREFIX + "impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT", "false");
        mBob.sendStanza(mBob.getStanzaFactory().buildPresenceStanza()
            .ofType(Presence.Type.subscribe).to(JidCreate.bareFrom("alice@xmpp.test")).build());
        // The quote before subscribed keeps the earlier type='unsubscribed' stanza from matching
        // this check.
        waitFor("accepted", () -> mBobStanzas.toString().contains("type='subscribed'"));
        waitFor("bob a contact of alice", () -> bobOfAlice() != null);
    }

    @Test
    public void testBusinessGroupBuddyRequests() throws Exception
    {
        start(true);
        // With BG contacts on and the directory loaded, bob, whose address a colleague in the
        // directory has, is accepted though chats from outside stay blocked.
        mJobs.config.user().setProperty(PREFIX + "BG_CONTACTS_ENABLED", "true");
        // The BG_CommPortal account is signed in, and the directory must have at least one contact
        // before bob's request is sent.
        ProtocolProviderService bg = signIn(mContext, "BG_CommPortal");
        OperationSetPersistentPresence directory
            = bg.getOperationSet(OperationSetPersistentPresence.class);
        waitFor("directory loaded", () -> directory.numberContacts() > 0);
        mBob.sendStanza(mBob.getStanzaFactory().buildPresenceStanza()
            .ofType(Presence.Type.subscribe).to(JidCreate.bareFrom("alice@xmpp.test")).build());
        waitFor("accepted", () -> mBobStanzas.toString().contains("type='subscribed'"));
        waitFor("bob a contact of alice", () -> bobOfAlice() != null);

        // Carol, in no directory, is refused.
        XMPPTCPConnection carol = connect("carol");
        List<String> carolStanzas = Collections.synchronizedList(new ArrayList<>());
        carol.addAsyncStanzaListener(stanza -> carolStanzas.add(stanza.toXML().toString()),
                                     stanza -> true);
        carol.sendStanza(carol.getStanzaFactory().buildPresenceStanza()
            .ofType(Presence.Type.subscribe).to(JidCreate.bareFrom("alice@xmpp.test")).build());
        // Carol has her own stanza list, so bob's earlier stanzas cannot satisfy this wait.
        waitFor("refused", () -> carolStanzas.toString().contains("type='unsubscribed'"));
        carol.disconnect();
    }

    @Test
    public void testGroupChatWindowFollowsRoom() throws Exception
    {
        start(false);
        // The group chat classes find the program's services through this static field; tearDown
        // sets it back to null.
        GuiActivator.bundleContext = mContext;
        ConferenceChatManager rooms = new ChatWindowManager().getConferenceChatManager();
        ChatRoom room = mJabber.getOperationSet(OperationSetMultiUserChat.class)
            .createChatRoom(null, null);
        // Opens the chat window for the new room before bob joins, so the members pane can be
        // watched from the start.
        ChatPanel chat = rooms.startGroupChat(room.getIdentifier(), false);
        MultiUserChat bobInRoom = MultiUserChatManager.getInstanceFor(mBob)
            .getMultiUserChat(JidCreate.entityBareFrom(room.getIdentifier()));

        // Bob joins, the subject changes, bob is removed; he joins again and leaves.
        bobInRoom.join(Resourcepart.from("bob"));
        waitFor("bob listed", () -> shownMembers(chat).contains("bob"));
        room.setSubject("Plans");
        waitFor("title", () -> "Plans".equals(
            ((Frame) chat.getConversationContainerWindow()).getTitle()));
        // Finds bob among the room members by name; get() throws if he is not listed.
        room.kickParticipant(room.getMembers().stream()
            .filter(member -> "bob".equals(member.getName())).findFirst().get(), null);
        waitFor("bob removed", () -> !shownMembers(chat).contains("bob"));
        bobInRoom.join(Resourcepart.from("bob"));
        waitFor("bob back", () -> shownMembers(chat).contains("bob"));
        bobInRoom.leave();
        waitFor("bob left", () -> !shownMembers(chat).contains("bob"));

        // The user leaves: no one is listed.
        room.leave();
        // After the user leaves, the pane must list no one at all, not just drop bob.
        waitFor("room left", () -> shownMembers(chat).isEmpty());
    }

    /**
     * @return the names the members pane of a group chat shows
     */
    private static List<String> shownMembers(Container container)
    {
        // Collects the entries of every JList anywhere under the container, in component order, as
        // their string values.
        List<String> names = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            if (component instanceof JList)
            {
                ListModel<?> model = ((JList<?>) component).getModel();
                for (int i = 0; i < model.getSize(); i++)
                    names.add(String.valueOf(model.getElementAt(i)));
            }
            else if (component instanceof Container)
            {
                names.addAll(shownMembers((Container) component));
            }
        }
        return names;
    }

    @Test
    public void testContactAvatar() throws Exception
    {
        start(false);
        // Bob's vCard has a photo; once bob is in alice's roster, his meta contact shows it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 RGB image encoded as PNG; only its bytes matter, since the check below compares
        // them exactly.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] photo = png.toByteArray();
        VCard card = new VCard();
        card.setAvatar(photo, "image/png");
        VCardManager.getInstanceFor(mBob).saveVCard(card);
        // Adding bob to alice's contacts is what makes his vCard photo reach his meta contact.
        mContactList.createMetaContact(mJabber, mContactList.getRoot(), "bob@xmpp.test");
        waitFor("bob's photo", () -> bobOfAlice() != null
            && mContactList.findMetaContactByContact(bobOfAlice()).getAvatar() != null);
        // The avatar must be the exact bytes bob saved, not a re-encoded image.
        Assert.assertArrayEquals(photo,
            mContactList.findMetaContactByContact(bobOfAlice()).getAvatar().getBytes());
    }

    /**
     * @return bob's persistent contact in alice's contact list, or null
     */
    private Contact bobOfAlice()
    {
        // Looks bob up by his address within alice's account, identified by its account UID.
        MetaContact metaContact
            = mContactList.findMetaContactByContact("bob@xmpp.test", "Jabber:alice@xmpp.test");
        Contact contact = metaContact == null ? null
            : metaContact.getContact("bob@xmpp.test", mJabber);
        // Only a persistent contact counts; a bob contact that is not persistent is treated as
        // absent.
        return contact != null && contact.isPersistent() ? contact : null;
    }

    @Test
    public void testGroupContacts() throws Exception
    {
        start(false);
        // Alice adds bob to her contacts.
        MetaContactListService contactList = mContactList;
        contactList.createMetaContact(mJabber, contactList.getRoot(), "bob@xmpp.test");
        waitFor("bob in alice's contacts",
                () -> contactList.findMetaContactByContact("bob@xmpp.test",
                                                            "Jabber:alice@xmpp.test") != null);
        MetaContact bob = contactList.findMetaContactByContact("bob@xmpp.test", "Jabber:alice@xmpp.test");

        // The group contacts account followed alice's; a group contact of bob is made in its
        // window, which refuses an empty name.
        ProtocolProviderService groups = provider(mContext, "GroupContacts");
        OperationSetGroupContacts opSet = groups.getOperationSet(OperationSetGroupContacts.class);
        Set<MetaContact> members = new HashSet<>(Collections.singleton(bob));
        // A name of just a space is refused: the dialog stays displayable after OK, and no group
        // contact is made.
        JDialog unnamed = pressOk(mUiService.createEditGroupContactDialog(null, " ", members, false));
        Assert.assertTrue(unnamed.isDisplayable());
        Assert.assertFalse(contactList.findAllMetaContactsForProvider(groups).hasNext());
        // The refused dialog is disposed by hand, since pressing OK did not close it.
        SwingUtilities.invokeAndWait(unnamed::dispose);
        pressOk(mUiService.createEditGroupContactDialog(null, "Team", members, false));
        waitFor("group contact listed", () -> contactList.findAllMetaContactsForProvider(groups)
            .hasNext());
        // The first meta contact of the group contacts provider is taken as Team; it is the only
        // one made so far.
        Contact team = contactList.findAllMetaContactsForProvider(groups).next().getGroupContact();
        Assert.assertEquals("Team", team.getDisplayName());
        // The members are compared as a set, so the check ignores order.
        Assert.assertEquals(members, opSet.getMetaContactMembers(team));

        // Its presence follows bob's.
        mBob.sendStanza(mBob.getStanzaFactory().buildPresenceStanza()
            .ofType(Presence.Type.available).build());
        // The group's presence is computed from its members; with bob available it must read
        // Everyone online.
        waitFor("everyone online", () -> "Everyone online".equals(
            team.getPresenceStatus().getStatusName()));
        // The view dialog must show the status label and list bob's display name as its first
        // member.
        JDialog view = mUiService.createViewGroupContactDialog(team);
        Assert.assertNotNull(find(view, JLabel.class, "Everyone online"));
        Assert.assertEquals(bob.getDisplayName(),
            find(view, JList.class, null).getModel().getElementAt(0));
        SwingUtilities.invokeAndWait(view::dispose);
        // Bob's available presence must also make the group report a member who can chat.
        waitFor("an IM-capable member", () -> opSet.hasImCapableMembers(team));
        mBob.sendStanza(mBob.getStanzaFactory().buildPresenceStanza()
            .ofType(Presence.Type.available).setMode(Presence.Mode.away).build());
        mBob.disconnect();
        // Bob has disconnected, so his connection is cleared here; tearDown then skips him and
        // connectBob makes a new one.
        mBob = null;
        waitFor("no one online", () -> "No one online".equals(
            team.getPresenceStatus().getStatusName()));

        // A group chat with the members: a new room, bob invited, the chat opened.
        connectBob();
        // Bob is reconnected first, so the room invitation reaches him and shows in his stanzas.
        opSet.startGroupChat(team);
        waitFor("bob invited", () -> mBobStanzas.toString().contains("<invite"));
        // The UI must be asked, within 30 seconds, to open a chat for some room with false as its
        // second argument and a title starting with Team - .
        verify(mUi, timeout(30000)).startGroupChat(anyString(), eq(false), startsWith("Team - "));

        // Renamed, and emptied of members, in its window.
        pressOk(mUiService.createEditGroupContactDialog(team, "Team B", new HashSet<>(), false));
        // Renaming and emptying the group happen in one OK press; afterwards no members remain, so
        // none can chat.
        waitFor("renamed", () -> "Team B".equals(
            contactList.findMetaContactByContact(team).getDisplayName()));
        Assert.assertTrue(opSet.getMetaContactMembers(team).isEmpty());
        Assert.assertFalse(opSet.hasImCapableMembers(team));
    }

    /**
     * Shows the dialog and presses its OK button.
     *
     * @return the dialog
     */
    private static JDialog pressOk(JDialog dialog) throws Exception
    {
        // Both steps run as one task on the event dispatch thread, and the caller waits until it
        // finishes.
        SwingUtilities.invokeAndWait(() ->
        {
            dialog.setVisible(true);
            find(dialog, JButton.class, "OK").doClick();
        });
        return dialog;
    }

    /**
     * @return the first component of the type in the container (with the
     * text, unless null), or null
     */
    private static <T extends java.awt.Component> T find(java.awt.Container container,
                                                         Class<T> type, String text)
    {
        // Depth first; the first component of the type wins. When text is given, only a JLabel or
        // button with exactly that text can match.
        for (java.awt.Component child : container.getComponents())
        {
            if (type.isInstance(child) && (text == null
                || (child instanceof JLabel && text.equals(((JLabel) child).getText()))
                || (child instanceof AbstractButton
                    && text.equals(((AbstractButton) child).getText()))))
                return type.cast(child);
            if (child instanceof java.awt.Container)
            {
                T found = find((java.awt.Container) child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Polls every registered ProtocolProviderService for one with this protocol name. If several
     * match, the last one seen is kept.
     */
    private static ProtocolProviderService provider(BundleContext context, String protocol)
    {
        ProtocolProviderService[] found = new ProtocolProviderService[1];
        waitFor(protocol + " provider", () ->
        {
            try
            {
                for (org.osgi.framework.ServiceReference<ProtocolProviderService> reference
                    : context.getServiceReferences(ProtocolProviderService.class, null))
                {
                    ProtocolProviderService provider = context.getService(reference);
                    if (protocol.equals(provider.getProtocolName()))
                        found[0] = provider;
                }
            }
            catch (Exception e)
            {
                // Checked exceptions from the lookup cannot leave the lambda, so they are wrapped
                // in an unchecked exception, which fails the test.
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
