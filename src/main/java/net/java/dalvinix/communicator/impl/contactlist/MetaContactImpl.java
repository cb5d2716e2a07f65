package net.java.dalvinix.communicator.impl.contactlist;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.*;

import net.java.dalvinix.communicator.impl.protocol.jabber.ProtocolProviderServiceJabberImpl;
import net.java.dalvinix.communicator.service.contactlist.*;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.*;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.*;
import net.java.dalvinix.communicator.util.ContactLogger;

import org.jitsi.service.resources.*;

/**
 * A meta contact: the protocol contacts that stand for one person, with
 * details of its own. Its name is the one the user gave it, else the name
 * found in its contacts (see {@link #findDisplayNameFromContacts}).
 */
public class MetaContactImpl
    implements MetaContact
{
    private static final ContactLogger contactLogger = ContactLogger.getLogger();

    /** The name of the detail marking a favourite. */
    static final String FAVORITE_DETAIL = "contact_is_favorite";

    /** The protocol of business-group directory contacts. */
    private static final String BG_PROTOCOL = "BG_CommPortal";

    /** The protocols of personal contacts. */
    private static final List<String> PERSONAL_PROTOCOLS = Arrays.asList("CommPortal", "CSProtocol");

    /** The protocol of group contacts. */
    private static final String GROUP_CONTACTS_PROTOCOL = "GroupContacts";

    /** The ID of the meta contact. */
    private final String metaUID;

    /** The protocol contacts. */
    private final List<Contact> contacts = new CopyOnWriteArrayList<>();

    /** The details of the meta contact, by name. */
    private final Map<String, List<String>> details = new LinkedHashMap<>();

    /** The group holding the meta contact. */
    private volatile MetaContactGroupImpl parentGroup;

    /** The name the user gave, null if none. */
    private volatile String userDisplayName;

    /** Whether the meta contact is typing to the user. */
    private volatile boolean typing;

    /** The list told of changes of the details, may be null. */
    private final MetaContactListServiceImpl contactList;

    /**
     * Creates an empty meta contact, in no list, with a new ID.
     */
    public MetaContactImpl()
    {
        this(null);
    }

    /**
     * Creates an empty meta contact with a new ID.
     *
     * @param contactList the list to tell of changes of the details, may be
     * null
     */
    MetaContactImpl(MetaContactListServiceImpl contactList)
    {
        this(contactList, UUID.randomUUID().toString());
    }

    /**
     * Creates an empty meta contact with the ID it was stored with.
     *
     * @param contactList the list to tell of changes of the details
     * @param metaUID the ID
     */
    MetaContactImpl(MetaContactListServiceImpl contactList, String metaUID)
    {
        this.metaUID = metaUID;
        this.contactList = contactList;
    }

    /**
     * @return the name the user gave the meta contact, or null
     */
    String getUserDisplayName()
    {
        return userDisplayName;
    }

    /**
     * Puts back the details stored with the meta contact, telling no one.
     *
     * @param stored the details, by name
     */
    void restoreDetails(Map<String, List<String>> stored)
    {
        synchronized (details)
        {
            for (Map.Entry<String, List<String>> entry : stored.entrySet())
                details.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    @Override
    public String getMetaUID()
    {
        return metaUID;
    }

    @Override
    public String getDisplayName()
    {
        String name = userDisplayName;
        if (name != null && name.trim().length() > 0)
            return name;
        name = findDisplayNameFromContacts(contacts.iterator());
        return name == null ? "" : name;
    }

    /**
     * Sets the name the user gave the meta contact.
     *
     * @param displayName the name, null to use the contacts' names
     */
    void setDisplayName(String displayName)
    {
        userDisplayName = displayName;
    }

    /**
     * Picks the name to show from contacts: the name of a contact whose
     * protocol has an empty display name wins if it is not blank; else the
     * first name of a non-IM contact; else the name of the IM contact.
     *
     * @param contactsIter the contacts
     * @return the name, or null if no contact has one
     */
    String findDisplayNameFromContacts(Iterator<? extends Contact> contactsIter)
    {
        String nonImName = null;
        String imName = null;

        while (contactsIter.hasNext())
        {
            Contact contact = contactsIter.next();
            ProtocolProviderService provider = contact.getProtocolProvider();
            String protocolDisplayName = provider == null ? null : provider.getProtocolDisplayName();

            if ("".equals(protocolDisplayName))
            {
                String name = contact.getDisplayName();
                if (!isBlank(name))
                    return name;
            }
            else if (isImProvider(provider))
            {
                if (imName == null)
                {
                    String name = contact.getDisplayName();
                    if (!isBlank(name))
                        imName = name;
                }
            }
            else if (nonImName == null)
            {
                String name = contact.getDisplayName();
                if (!isBlank(name))
                    nonImName = name;
            }
        }

        return nonImName != null ? nonImName : imName;
    }

    @Override
    public Iterator<Contact> getContacts()
    {
        return new ArrayList<>(contacts).iterator();
    }

    @Override
    public int getContactCount()
    {
        return contacts.size();
    }

    @Override
    public Contact getContact(String contactAddress, ProtocolProviderService ownerProvider)
    {
        for (Contact contact : contacts)
        {
            if (contact.getProtocolProvider() == ownerProvider
                && Objects.equals(contact.getAddress(), contactAddress))
            {
                return contact;
            }
        }
        return null;
    }

    @Override
    public Iterator<Contact> getContactsForProvider(ProtocolProviderService provider)
    {
        List<Contact> result = new ArrayList<>();
        for (Contact contact : contacts)
        {
            if (contact.getProtocolProvider() == provider)
                result.add(contact);
        }
        return result.iterator();
    }

    @Override
    public boolean containsContact(Contact protocolContact)
    {
        return contacts.contains(protocolContact);
    }

    /**
     * The most available contact.
     */
    @Override
    public Contact getDefaultContact()
    {
        return mostAvailable(contacts);
    }

    /**
     * The most available contact whose provider offers the operation set.
     */
    @Override
    public Contact getDefaultContact(Class<? extends OperationSet> operationSet)
    {
        List<Contact> capable = new ArrayList<>();
        for (Contact contact : contacts)
        {
            ProtocolProviderService provider = contact.getProtocolProvider();
            if (provider != null && provider.getOperationSet(operationSet) != null)
                capable.add(contact);
        }
        return mostAvailable(capable);
    }

    @Override
    public Contact getIMContact()
    {
        for (Contact contact : contacts)
        {
            if (isImProvider(contact.getProtocolProvider()))
                return contact;
        }
        return null;
    }

    @Override
    public Contact getBGContact()
    {
        return findByProtocol(Collections.singletonList(BG_PROTOCOL));
    }

    @Override
    public Contact getPersonalContact()
    {
        return findByProtocol(PERSONAL_PROTOCOLS);
    }

    @Override
    public Contact getGroupContact()
    {
        return findByProtocol(Collections.singletonList(GROUP_CONTACTS_PROTOCOL));
    }

    @Override
    public Contact getContactForSmsNumber(String smsNumber)
    {
        String wanted = normalise(smsNumber);
        for (Contact contact : contacts)
        {
            Iterator<PhoneNumberDetail> numbers = getContactDetails(contact, PhoneNumberDetail.class);
            while (numbers.hasNext())
            {
                if (Objects.equals(wanted, normalise(numbers.next().getNumber())))
                    return contact;
            }
        }
        return null;
    }

    /**
     * The phone numbers the phone number service says SMS can be sent to.
     */
    @Override
    public Set<String> getSmsNumbers()
    {
        Set<String> smsNumbers = new LinkedHashSet<>();
        PhoneNumberUtilsService phoneUtils = ContactlistActivator.getPhoneNumberUtils();
        if (phoneUtils == null)
            return smsNumbers;

        for (GenericDetail detail : getPhoneNumberDetails())
        {
            String number = ((PhoneNumberDetail) detail).getNumber();
            if (number != null && phoneUtils.isValidSmsNumber(number))
                smsNumbers.add(number);
        }
        return smsNumbers;
    }

    @Override
    public MetaContactGroup getParentMetaContactGroup()
    {
        return parentGroup;
    }

    void setParentGroup(MetaContactGroupImpl parentGroup)
    {
        this.parentGroup = parentGroup;
    }

    @Override
    public boolean isImCapable()
    {
        Contact imContact = getIMContact();
        if (imContact == null)
            return false;
        OperationSetBasicInstantMessaging im = imContact.getProtocolProvider()
            .getOperationSet(OperationSetBasicInstantMessaging.class);
        return im != null && im.isContactImCapable(imContact);
    }

    @Override
    public boolean canBeMessaged()
    {
        return isImCapable() || !getSmsNumbers().isEmpty();
    }

    @Override
    public BufferedImageFuture getAvatar()
    {
        return getAvatar(false);
    }

    /**
     * The avatar of the IM contact if it has one, else of the first other
     * contact that has one.
     */
    @Override
    public BufferedImageFuture getAvatar(boolean isLazy)
    {
        Contact imContact = getIMContact();
        if (imContact != null && imContact.getImage() != null)
            return imContact.getImage();
        for (Contact contact : contacts)
        {
            BufferedImageFuture image = contact.getImage();
            if (image != null)
                return image;
        }
        return null;
    }

    /**
     * Draws the overlays of the contacts (e.g. the business-group badge) on
     * an avatar. An avatar that resolves to nothing is given back as it is.
     */
    @Override
    public ImageIconFuture addOverlayToAvatar(ImageIconFuture avatar)
    {
        ImageIcon avatarIcon = avatar == null ? null : avatar.resolve();
        if (avatarIcon == null || avatarIcon.getIconWidth() <= 0 || avatarIcon.getIconHeight() <= 0)
            return avatar;

        Dimension size = new Dimension(avatarIcon.getIconWidth(), avatarIcon.getIconHeight());
        BufferedImage combined = null;
        for (Contact contact : contacts)
        {
            ImageIconFuture overlay = contact.getOverlay(size);
            ImageIcon overlayIcon = overlay == null ? null : overlay.resolve();
            if (overlayIcon == null)
                continue;

            if (combined == null)
            {
                combined = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = combined.createGraphics();
                g.drawImage(avatarIcon.getImage(), 0, 0, null);
                g.dispose();
            }
            Graphics2D g = combined.createGraphics();
            g.drawImage(overlayIcon.getImage(),
                        size.width - overlayIcon.getIconWidth(),
                        size.height - overlayIcon.getIconHeight(),
                        null);
            g.dispose();
        }

        return combined == null ? avatar : new ResolvedImageIcon(new ImageIcon(combined));
    }

    @Override
    public void addDetail(String name, String value)
    {
        synchronized (details)
        {
            details.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        contactLogger.debug(this, "Added detail " + name);
        fireModified(name, null, value);
    }

    @Override
    public void setDetail(String name, String value)
    {
        String oldValue;
        synchronized (details)
        {
            oldValue = getDetail(name);
            List<String> values = new ArrayList<>();
            values.add(value);
            details.put(name, values);
        }
        contactLogger.debug(this, "Set detail " + name);
        fireModified(name, oldValue, value);
    }

    @Override
    public void changeDetail(String name, String oldValue, String newValue)
    {
        synchronized (details)
        {
            List<String> values = details.get(name);
            int index = values == null ? -1 : values.indexOf(oldValue);
            if (index < 0)
                return;
            values.set(index, newValue);
        }
        contactLogger.debug(this, "Changed detail " + name);
        fireModified(name, oldValue, newValue);
    }

    /**
     * Tells the list that a detail changed.
     */
    private void fireModified(String name, String oldValue, String newValue)
    {
        if (contactList != null)
            contactList.fireMetaContactModified(this, name, oldValue, newValue);
    }


    @Override
    public String getDetail(String name)
    {
        synchronized (details)
        {
            List<String> values = details.get(name);
            return (values == null || values.isEmpty()) ? null : values.get(0);
        }
    }

    @Override
    public List<String> getDetails(String name)
    {
        synchronized (details)
        {
            List<String> values = details.get(name);
            return values == null ? new ArrayList<>() : new ArrayList<>(values);
        }
    }

    @Override
    public Map<String, List<String>> getAllDetails()
    {
        synchronized (details)
        {
            Map<String, List<String>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : details.entrySet())
                copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            return copy;
        }
    }

    @Override
    public boolean isFavourite()
    {
        return Boolean.parseBoolean(getDetail(FAVORITE_DETAIL));
    }

    @Override
    public String getFirstName()
    {
        return getFirstString(FirstNameDetail.class);
    }

    @Override
    public String getLastName()
    {
        return getFirstString(LastNameDetail.class);
    }

    @Override
    public String getNickname()
    {
        return getFirstString(NicknameDetail.class);
    }

    @Override
    public String getJobTitle()
    {
        String title = getFirstString(WorkTitleDetail.class);
        return title == null ? "" : title;
    }

    @Override
    public String getOrganisation()
    {
        String organisation = getFirstString(WorkOrganizationNameDetail.class);
        return organisation == null ? "" : organisation;
    }

    @Override
    public List<String> getEmails()
    {
        List<String> emails = new ArrayList<>();
        for (Contact contact : contacts)
        {
            Iterator<EmailAddressDetail> it = getContactDetails(contact, EmailAddressDetail.class);
            while (it.hasNext())
            {
                String email = it.next().getEMailAddress();
                if (!isBlank(email) && !emails.contains(email))
                    emails.add(email);
            }
        }
        return emails;
    }

    @Override
    public List<String> getHomeAddress()
    {
        return getAddressLines(AddressDetail.class, CityDetail.class, ProvinceDetail.class,
                               PostalCodeDetail.class, CountryDetail.class);
    }

    @Override
    public List<String> getWorkAddress()
    {
        return getAddressLines(WorkAddressDetail.class, WorkCityDetail.class,
                               WorkProvinceDetail.class, WorkPostalCodeDetail.class,
                               WorkCountryDetail.class);
    }

    @Override
    public String getIMAddress()
    {
        Contact imContact = getIMContact();
        if (imContact != null)
            return imContact.getAddress();
        return getFirstString(IMDetail.class);
    }

    @Override
    public Set<GenericDetail> getPhoneNumberDetails()
    {
        Set<GenericDetail> numbers = new LinkedHashSet<>();
        for (Contact contact : contacts)
        {
            // A contact store keeps a detail for each kind of number, set or not: only the
            // numbers that are set are the contact's numbers.
            Iterator<PhoneNumberDetail> it = getContactDetails(contact, PhoneNumberDetail.class);
            while (it.hasNext())
            {
                PhoneNumberDetail number = it.next();
                if (!isBlank(number.getNumber()))
                    numbers.add(number);
            }
        }
        return numbers;
    }

    /**
     * The number the PreferredNumberDetail names (by the kind of number,
     * e.g. "WorkPhone", or by the number itself), else the first number.
     */
    @Override
    public String getPreferredPhoneNumber()
    {
        Set<GenericDetail> numbers = getPhoneNumberDetails();
        String preferred = getFirstString(PreferredNumberDetail.class);
        if (preferred != null)
        {
            for (GenericDetail detail : numbers)
            {
                String kind = detail.getClass().getSimpleName().replace("Detail", "");
                String number = ((PhoneNumberDetail) detail).getNumber();
                if (preferred.equalsIgnoreCase(kind) || preferred.equals(number))
                    return number;
            }
        }
        for (GenericDetail detail : numbers)
        {
            String number = ((PhoneNumberDetail) detail).getNumber();
            if (!isBlank(number))
                return number;
        }
        return null;
    }

    @Override
    public PresenceStatus getPresence()
    {
        Contact imContact = getIMContact();
        return imContact == null ? null : imContact.getPresenceStatus();
    }

    @Override
    public String getCustomStatus()
    {
        Contact imContact = getIMContact();
        return imContact == null ? null : imContact.getStatusMessage();
    }

    @Override
    public boolean isTyping()
    {
        return typing;
    }

    /**
     * Sets whether the meta contact is typing to the user.
     *
     * @param typing whether it is
     */
    public void setTyping(boolean typing)
    {
        this.typing = typing;
    }

    void addProtoContact(Contact contact)
    {
        if (!contacts.contains(contact))
            contacts.add(contact);
    }

    boolean removeProtoContact(Contact contact)
    {
        return contacts.remove(contact);
    }

    /**
     * Removes the contacts of a provider.
     *
     * @param provider the provider
     * @return the contacts removed
     */
    List<Contact> removeContactsForProvider(ProtocolProviderService provider)
    {
        List<Contact> removed = new ArrayList<>();
        for (Contact contact : contacts)
        {
            if (contact.getProtocolProvider() == provider)
            {
                contacts.remove(contact);
                removed.add(contact);
            }
        }
        return removed;
    }

    @Override
    public String toString()
    {
        return "MetaContact[" + metaUID + "]";
    }

    private static boolean isImProvider(ProtocolProviderService provider)
    {
        return provider instanceof ProtocolProviderServiceJabberImpl;
    }

    private static boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    private Contact findByProtocol(List<String> protocols)
    {
        for (Contact contact : contacts)
        {
            ProtocolProviderService provider = contact.getProtocolProvider();
            if (provider != null && protocols.contains(provider.getProtocolName()))
                return contact;
        }
        return null;
    }

    private static Contact mostAvailable(List<Contact> candidates)
    {
        Contact best = null;
        int bestStatus = -1;
        for (Contact contact : candidates)
        {
            PresenceStatus status = contact.getPresenceStatus();
            int level = status == null ? 0 : status.getStatus();
            if (best == null || level > bestStatus)
            {
                best = contact;
                bestStatus = level;
            }
        }
        return best;
    }

    /**
     * Returns the server-stored details of a contact of a class and its
     * subclasses.
     */
    private static <T extends GenericDetail> Iterator<T> getContactDetails(Contact contact,
                                                                           Class<T> detailClass)
    {
        ProtocolProviderService provider = contact.getProtocolProvider();
        OperationSetServerStoredContactInfo info = provider == null ? null
            : provider.getOperationSet(OperationSetServerStoredContactInfo.class);
        Iterator<T> it = info == null ? null : info.getDetailsAndDescendants(contact, detailClass);
        return it == null ? Collections.<T>emptyIterator() : it;
    }

    /**
     * Returns the first non-blank value of a detail class in the contacts.
     */
    private String getFirstString(Class<? extends StringDetail> detailClass)
    {
        for (Contact contact : contacts)
        {
            Iterator<? extends StringDetail> it = getContactDetails(contact, detailClass);
            while (it.hasNext())
            {
                StringDetail detail = it.next();
                if (detail.getClass().equals(detailClass) && !isBlank(detail.getString()))
                    return detail.getString();
            }
        }
        return null;
    }

    /**
     * Returns the non-blank values of address detail classes, in order.
     */
    @SafeVarargs
    private final List<String> getAddressLines(Class<? extends StringDetail>... fields)
    {
        List<String> lines = new ArrayList<>();
        for (Class<? extends StringDetail> field : fields)
        {
            String value = getFirstString(field);
            if (value != null)
                lines.add(value);
        }
        return lines;
    }

    /**
     * Returns a number in E.164, or its digits if there is no phone number
     * service.
     */
    private static String normalise(String number)
    {
        if (number == null)
            return null;
        PhoneNumberUtilsService phoneUtils = ContactlistActivator.getPhoneNumberUtils();
        String formatted = phoneUtils == null ? null : phoneUtils.formatNumberToE164(number);
        return formatted != null ? formatted : number.replaceAll("[^0-9+]", "");
    }

    /**
     * An avatar drawn here, already resolved.
     */
    private static class ResolvedImageIcon
        implements ImageIconFuture
    {
        private final ImageIcon icon;

        ResolvedImageIcon(ImageIcon icon)
        {
            this.icon = icon;
        }

        @Override
        public ImageIcon resolve()
        {
            return icon;
        }

        @Override
        public BufferedImageFuture getImage()
        {
            return null;
        }

        @Override
        public void onUiResolve(Resolution<ImageIcon> resolution)
        {
            SwingUtilities.invokeLater(() -> resolution.onResolution(icon));
        }

        @Override
        public JLabel addToLabel(JLabel label)
        {
            label.setIcon(icon);
            return label;
        }

        @Override
        public void addToButton(AbstractButton button)
        {
            button.setIcon(icon);
        }

        @Override
        public void addToButtonAsRollover(AbstractButton button)
        {
            button.setRolloverIcon(icon);
        }

        @Override
        public void addToButtonAsPressed(AbstractButton button)
        {
            button.setPressedIcon(icon);
        }

        @Override
        public void addToButtonAsDisabled(AbstractButton button)
        {
            button.setDisabledIcon(icon);
        }
    }
}
