/*
 * Tests the vCard-based contact-detail retriever against a faked XMPP stack. JMockit mock-ups
 * empty the retriever and connection constructors, make the connection report itself authenticated
 * and drop sent packets, and make the provider hand out such a connection. Reflection then injects
 * the provider, a reply timeout and an empty cache into the retriever. Each test installs a
 * PacketCollector mock-up whose nextResult supplies the reply (a canned VCard, null or an error
 * packet) and checks what the retriever loads, caches or filters. The canned card is built from a
 * prefix, so each test can predict its own expected strings.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import mockit.Deencapsulation;
import mockit.Invocation;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.*;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestInfoRetreiver
{

    /**
     * Mocked so that the activator expectations below can be given a configuration service without
     * building a real one.
     */
    @Mocked
    ConfigurationService configService;
    
    /**
     * Filled by initDependencies before any mock-up or constructor in init runs.
     */
    ServiceMap serviceMap;
    
    /**
     * Rebuilt before each test, so fields set by one test through setField do not carry into the
     * next.
     */
    protected InfoRetreiver mInfoRetreiver = null;
    
    protected ProtocolProviderServiceJabberImpl mMockProtocolProviderImpl;
    
    /**
     * The mock-ups must be installed before the constructors below are called, because they
     * replace those constructors' bodies.
     */
    @Before
    public void init()
    {
        initDependencies();
        
        // With an empty constructor none of the retriever's fields are set, so every field a test
        // relies on is injected by setField further down.
        new MockUp<InfoRetreiver>()
        {
            @Mock
            public void $init(
                Invocation invocation,
                ProtocolProviderServiceJabberImpl jabberProvider,
                String ownerUin)
            {
            }
        };
        // Since sendPacket discards everything, a request sent by load reaches no server, and the
        // only reply a test sees is whatever its PacketCollector mock-up returns.
        new MockUp<XMPPConnection>()
        {
            @Mock
            public void $init(Invocation invocation, String host)
            {
            }
            
            @Mock
            public boolean isAuthenticated()
            {
                return true;
            }
            
            @Mock
            public void sendPacket(Packet packet)
            {
            }
        };
        // Each call builds a new faked connection, so the connection passed to load is not the one
        // held anywhere else.
        new MockUp<ProtocolProviderServiceJabberImpl>()
        {
            @Mock
            public XMPPConnection getConnection()
            {
                return new XMPPConnection("dummyHost.org");
            }
        };
        
        mMockProtocolProviderImpl = new ProtocolProviderServiceJabberImpl();
        // A null provider is passed because the mocked constructor ignores its arguments; the
        // provider is injected on the next line.
        mInfoRetreiver = new InfoRetreiver(null, "name test");
        Deencapsulation.setField(
            mInfoRetreiver, "jabberProvider", mMockProtocolProviderImpl);
        // Set by hand because the emptied constructor never assigns it.
        Deencapsulation.setField(mInfoRetreiver, "vcardTimeoutReply", 200);
        
        // Starts empty, which is why a lookup with no earlier getContactDetails call finds
        // nothing.
        Deencapsulation.setField(
            mInfoRetreiver, "retreivedDetails", new Hashtable<String, List<GenericDetail>>());
    }
    
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        
        
        serviceMap.put(configService);
        
        // Constructing the expectations object is enough to record them with JMockit; the instance
        // is not kept.
        new JabberActivatorExpectations(serviceMap);
    }
    
    
    
    /**
     * With prefix "dummy" the canned card yields "dummyname", "dummymid" and so on; the card
     * starts empty, so every value checked afterwards arrived through the collector reply.
     */
    @Test
    public void testLoad()
        throws XMPPException
    {
        definePacketCollectorMockUp("dummy");
        
        VCard vcard = new VCard();
        Assert.assertNull(vcard.getFirstName());
        
        mInfoRetreiver.load(
            vcard, mMockProtocolProviderImpl.getConnection(), "dummyUser", 3L);
        
        Assert.assertEquals(vcard.getFirstName(), "dummyname");
        Assert.assertEquals(vcard.getMiddleName(), "dummymid");
        Assert.assertEquals(vcard.getLastName(), "dummylastname");
        // Built as "test@" + "dummy" + "host.org".
        Assert.assertEquals(vcard.getJabberId(), "test@dummyhost.org");
        // Only the first character of the prefix is used: 'd' + "nick" gives "dnick".
        Assert.assertEquals(vcard.getNickName(), "dnick");
        Assert.assertEquals(vcard.getField("TITLE"), "Mr");
        
        Assert.assertEquals(vcard.getAddressFieldHome("LOCALITY"), "dummy city");
        Assert.assertEquals(vcard.getAddressFieldHome("REGION"), "dummy north");
        Assert.assertEquals(vcard.getAddressFieldHome("STREET"), "dummy test street");
        Assert.assertEquals(vcard.getAddressFieldHome("PCODE"), "123456");
        // Home and work phones carry the same fixed numbers, so these checks cannot tell home and
        // work values apart; only the emails and the organization differ.
        Assert.assertEquals(vcard.getPhoneHome("VOICE"), "1112212345678");
        Assert.assertEquals(vcard.getPhoneHome("FAX"), "2112212345678");
        Assert.assertEquals(vcard.getPhoneHome("PAGER"), "3112212345678");
        Assert.assertEquals(vcard.getPhoneHome("CELL"), "4112212345678");
        Assert.assertEquals(vcard.getEmailHome(), "dummy@mail.com");
        
        Assert.assertEquals(vcard.getAddressFieldWork("LOCALITY"), "dummy city");
        Assert.assertEquals(vcard.getAddressFieldWork("REGION"), "dummy north");
        Assert.assertEquals(vcard.getAddressFieldWork("STREET"), "dummy test street");
        Assert.assertEquals(vcard.getAddressFieldWork("PCODE"), "123456");
        Assert.assertEquals(vcard.getPhoneWork("VOICE"), "1112212345678");
        Assert.assertEquals(vcard.getPhoneWork("FAX"), "2112212345678");
        Assert.assertEquals(vcard.getPhoneWork("PAGER"), "3112212345678");
        Assert.assertEquals(vcard.getPhoneWork("CELL"), "4112212345678");
        Assert.assertEquals(vcard.getEmailWork(), "contact@dummycompany.com");
        
        Assert.assertEquals(vcard.getOrganization(), "dummy, s.a");
        Assert.assertEquals(vcard.getOrganizationUnit(), "dummyRH");
        
        // The canned card sets the bytes of "abcdefg" as the avatar, so only presence is checked.
        Assert.assertNotNull(vcard.getAvatar());
    }
    
    /**
     * A null from nextResult stands for no reply within the timeout, and load is expected to turn
     * that into an XMPPException.
     */
    @Test(expected = XMPPException.class)
    public void testLoadTimeout()
        throws XMPPException
    {
        new MockUp<PacketCollector>()
        {
            @Mock
            public Packet nextResult(long timeoutt)
            {
                return null;
            }
        };
        
        VCard vcard = new VCard();
        mInfoRetreiver.load(
            vcard, mMockProtocolProviderImpl.getConnection(), "dummyUser", 3L);
    }
    
    /**
     * The reply arrives but carries remote_server_error, and load is expected to throw instead of
     * copying fields into the caller's card.
     */
    @Test(expected = XMPPException.class)
    public void testLoadError()
        throws XMPPException
    {
        new MockUp<PacketCollector>()
        {
            @Mock
            public Packet nextResult(long timeoutt)
            {
                VCard vcard = new VCard();
                vcard.setError(new XMPPError(XMPPError.Condition.remote_server_error));
                return vcard;
            }
        };
        
        VCard vcard = new VCard();
        mInfoRetreiver.load(
            vcard, mMockProtocolProviderImpl.getConnection(), "dummyUser", 3L);
    }
    
    /**
     * With extra info enabled the full detail list is expected, including address, phone and work
     * entries.
     */
    @Test
    public void testGetContactDetails()
    {
        definePacketCollectorMockUp("dummy");
        Deencapsulation.setField(mInfoRetreiver, "extraInfoDisabled", false);
        
        List<GenericDetail> detailList = mInfoRetreiver.getContactDetails("contactaddr");
        
        DisplayNameDetail displayName = (DisplayNameDetail)
            getInstanceFromList(detailList, DisplayNameDetail.class);
        // The display name is the first, middle and last names joined by single spaces.
        Assert.assertEquals(displayName.getName(), "dummyname dummymid dummylastname");
        FirstNameDetail firstName = (FirstNameDetail)
            getInstanceFromList(detailList, FirstNameDetail.class);
        Assert.assertEquals(firstName.getName(), "dummyname");
        MiddleNameDetail middleName = (MiddleNameDetail)
            getInstanceFromList(detailList, MiddleNameDetail.class);
        Assert.assertEquals(middleName.getName(), "dummymid");
        LastNameDetail lastName = (LastNameDetail)
            getInstanceFromList(detailList, LastNameDetail.class);
        Assert.assertEquals(lastName.getName(), "dummylastname");
        NicknameDetail nickName = (NicknameDetail)
            getInstanceFromList(detailList, NicknameDetail.class);
        Assert.assertEquals(nickName.getName(), "dnick");
        
        // getInstanceFromList matches the exact class, so this finds an AddressDetail itself and
        // never a subclass instance.
        AddressDetail address = (AddressDetail)
            getInstanceFromList(detailList, AddressDetail.class);
        Assert.assertEquals(address.getAddress(), "dummy test street");
        CityDetail city = (CityDetail)
            getInstanceFromList(detailList, CityDetail.class);
        Assert.assertEquals(city.getCity(), "dummy city");
        ProvinceDetail province = (ProvinceDetail)
            getInstanceFromList(detailList, ProvinceDetail.class);
        Assert.assertEquals(province.getProvince(), "dummy north");
        PostalCodeDetail postCode = (PostalCodeDetail)
            getInstanceFromList(detailList, PostalCodeDetail.class);
        Assert.assertEquals(postCode.getPostalCode(), "123456");
        
        PhoneNumberDetail phoneNumber = (PhoneNumberDetail)
            getInstanceFromList(detailList, PhoneNumberDetail.class);
        // Takes the first exact PhoneNumberDetail in the list; the home and work voice numbers are
        // equal, so either would pass.
        Assert.assertEquals(phoneNumber.getNumber(), "1112212345678");
        FaxDetail fax = (FaxDetail)
            getInstanceFromList(detailList, FaxDetail.class);
        Assert.assertEquals(fax.getNumber(), "2112212345678");
        PagerDetail pager = (PagerDetail)
            getInstanceFromList(detailList, PagerDetail.class);
        Assert.assertEquals(pager.getNumber(), "3112212345678");
        MobilePhoneDetail mobilePhone = (MobilePhoneDetail)
            getInstanceFromList(detailList, MobilePhoneDetail.class);
        Assert.assertEquals(mobilePhone.getNumber(), "4112212345678");
        
        EmailAddressDetail emailAddr = (EmailAddressDetail)
            getInstanceFromList(detailList, EmailAddressDetail.class);
        Assert.assertEquals(emailAddr.getEMailAddress(), "dummy@mail.com");
        WorkAddressDetail workAddr = (WorkAddressDetail)
            getInstanceFromList(detailList, WorkAddressDetail.class);
        Assert.assertEquals(workAddr.getAddress(), "dummy test street");
        WorkCityDetail workCity = (WorkCityDetail)
            getInstanceFromList(detailList, WorkCityDetail.class);
        Assert.assertEquals(workCity.getCity(), "dummy city");
        WorkProvinceDetail workProvince = (WorkProvinceDetail)
            getInstanceFromList(detailList, WorkProvinceDetail.class);
        Assert.assertEquals(workProvince.getProvince(), "dummy north");
        WorkPostalCodeDetail workPostalCode = (WorkPostalCodeDetail)
            getInstanceFromList(detailList, WorkPostalCodeDetail.class);
        Assert.assertEquals(workPostalCode.getPostalCode(), "123456");
    }
    
    /**
     * Nothing has been fetched for this user and the cache starts empty, so the expected result is
     * null, not an empty list.
     */
    @Test
    public void testGetCachedContactDetailsMiss()
    {
        List<GenericDetail> details = mInfoRetreiver.getCachedContactDetails("uncachedUser");
        
        Assert.assertNull(details);
    }
    /**
     * getContactDetails must run first; it is what fills the cache read by
     * getCachedContactDetails.
     */
    @Test
    public void testGetCachedContactDetails()
    {
        definePacketCollectorMockUp("cacheduser");
        Deencapsulation.setField(mInfoRetreiver, "extraInfoDisabled", true);
        
        mInfoRetreiver.getContactDetails("cacheduser");
        
        List<GenericDetail> details = mInfoRetreiver.getCachedContactDetails("cacheduser");
        Assert.assertNotNull(details);
        DisplayNameDetail displayName = (DisplayNameDetail)
            getInstanceFromList(details, DisplayNameDetail.class);
        Assert.assertEquals(displayName.getName(),
            "cachedusername cachedusermid cacheduserlastname");
        
    }
    
    /**
     * With extra info disabled the test expects exactly five StringDetail descendants, in list
     * order: display name, first, middle, last name, then nickname.
     */
    @Test
    public void testGetDetailsAndDescendants()
    {
        definePacketCollectorMockUp("testuser");
        Deencapsulation.setField(mInfoRetreiver, "extraInfoDisabled", true);
        
        mInfoRetreiver.getContactDetails("testuser");
        
        Iterator<StringDetail> detailsIter = mInfoRetreiver
            .getDetailsAndDescendants("testuser", StringDetail.class);
        // Prefix "testuser" gives "testusername testusermid testuserlastname"; the nickname is 't'
        // + "nick".
        Assert.assertEquals(detailsIter.next().getString(), "testusername testusermid testuserlastname");
        Assert.assertEquals(detailsIter.next().getString(), "testusername");
        Assert.assertEquals(detailsIter.next().getString(), "testusermid");
        Assert.assertEquals(detailsIter.next().getString(), "testuserlastname");
        Assert.assertEquals(detailsIter.next().getString(), "tnick");
        Assert.assertFalse(detailsIter.hasNext());
    }

    /**
     * The reply card holds only names, so no e-mail detail can be built and the iterator is
     * expected to be empty.
     */
    @Test
    public void testFailtGetDetailsAndDescendants()
    {
        new MockUp<PacketCollector>()
        {
            @Mock
            public Packet nextResult(long timeoutt)
            {
                VCard vcard = new VCard();
                vcard.setFirstName("aname");
                vcard.setMiddleName("amid");
                vcard.setLastName("alastname");
                return vcard;
            }
            
            @Mock
            public void cancel()
            {
            }
        };
        
        Deencapsulation.setField(mInfoRetreiver, "extraInfoDisabled", true);
        
        mInfoRetreiver.getContactDetails("auser");
        
        Iterator<EmailAddressDetail> detailsIter = mInfoRetreiver
            .getDetailsAndDescendants("auser", EmailAddressDetail.class);
        Assert.assertFalse(detailsIter.hasNext());
    }
    

    /**
     * Only the work street, "testuser test street", is expected to match WorkAddressDetail exactly
     * once.
     */
    @Test
    public void testGetDetails()
    {
        definePacketCollectorMockUp("testuser");
        Deencapsulation.setField(mInfoRetreiver, "extraInfoDisabled", false);
        
        mInfoRetreiver.getContactDetails("testuser");
        
        Iterator<GenericDetail> detailsIter = mInfoRetreiver
            .getDetails("testuser", WorkAddressDetail.class);
        GenericDetail g = detailsIter.next();
        String workAddr = (String) g.getDetailValue();
        Assert.assertEquals(workAddr, "testuser test street");
        Assert.assertFalse(detailsIter.hasNext());
    }
    
    /**
     * In contrast with the descendants test, asking for StringDetail here is expected to match
     * nothing, so getDetails is expected to match the exact class only.
     */
    @Test
    public void testFailGetDetails()
    {
        definePacketCollectorMockUp("testuser");
        Deencapsulation.setField(mInfoRetreiver, "extraInfoDisabled", true);
        
        mInfoRetreiver.getContactDetails("testuser");
        
        Iterator<GenericDetail> detailsIter = mInfoRetreiver
            .getDetails("testuser", StringDetail.class);
        
        Assert.assertFalse(detailsIter.hasNext());
    }
    
    /**
     * prx is final because the anonymous mock-up captures it; every nextResult call builds a new
     * card, and cancel is stubbed so the retriever can call it without a real collector.
     */
    private void definePacketCollectorMockUp(final String prx)
    {
        new MockUp<PacketCollector>()
        {
            @Mock
            public Packet nextResult(long timeoutt)
            {
                VCard pcvcard = createDummyVCard(prx);
                return pcvcard;
            }
            @Mock
            public void cancel()
            {
            }
        };
    }
    
    /**
     * Most text values are derived from the prefix, while the postal code and phone numbers are
     * fixed; prx must be non-empty because charAt(0) builds the nickname.
     */
    private VCard createDummyVCard(String prx)
    {
        VCard vcard = new VCard();
        vcard.setFirstName(prx + "name");
        vcard.setMiddleName(prx + "mid");
        vcard.setLastName(prx + "lastname");
        vcard.setJabberId("test@" + prx + "host.org");
        vcard.setNickName(prx.charAt(0) + "nick");
        vcard.setField("TITLE", "Mr");
        
        vcard.setAddressFieldHome("LOCALITY", prx + " city");
        vcard.setAddressFieldHome("REGION", prx + " north");
        vcard.setAddressFieldHome("STREET", prx + " test street");
        vcard.setAddressFieldHome("PCODE", "123456");
        vcard.setPhoneHome("VOICE", "1112212345678");
        vcard.setPhoneHome("FAX", "2112212345678");
        vcard.setPhoneHome("PAGER", "3112212345678");
        vcard.setPhoneHome("CELL", "4112212345678");
        vcard.setEmailHome(prx + "@mail.com");
        
        vcard.setAddressFieldWork("LOCALITY", prx + " city");
        vcard.setAddressFieldWork("REGION", prx + " north");
        vcard.setAddressFieldWork("STREET", prx + " test street");
        vcard.setAddressFieldWork("PCODE", "123456");
        vcard.setPhoneWork("VOICE", "1112212345678");
        vcard.setPhoneWork("FAX", "2112212345678");
        vcard.setPhoneWork("PAGER", "3112212345678");
        vcard.setPhoneWork("CELL", "4112212345678");
        vcard.setEmailWork("contact@" + prx + "company.com");
        
        vcard.setOrganization(prx + ", s.a");
        vcard.setOrganizationUnit(prx + "RH");
        vcard.setAvatar("abcdefg".getBytes());
        return vcard;
    }
    
    /**
     * Compares classes with ==, not instanceof, and returns null when nothing matches, so a
     * missing detail surfaces as a NullPointerException in the caller's assertion.
     */
    private GenericDetail getInstanceFromList(List<GenericDetail> detailList, Class<?> cls)
    {
        for (GenericDetail e : detailList)
        {
            if (e.getClass() == cls) {
                return e;
            }
        }
        return null;
    }
    
}
