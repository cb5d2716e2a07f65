package net.java.dalvinix.communicator.impl.protocol.commportal;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.PreferredEmailDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.PreferredNumberDetail;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.MobilePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.PhoneNumberDetail;
import net.java.dalvinix.communicator.service.protocol.event.ContactResourceListener;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.util.Hasher;
import org.json.JSONObject;

/**
 * The AbstractCommPortalContact class represents a CommPortalContact object. Contact objects are created when
 * data is received in JSON format from the CommPortal server (or if we need to create a dummy "unresolved" contact
 * to stash persistent data against). The AbstractCommPortalContact class, and its subclasses, form a model of this
 * data, and also handle converting the data between persistent JSON data and the ContactDetail
 * objects which are used throughout the rest of SIP Communicator.
 */
public abstract class AbstractCPContact implements Contact
{
  /**
   * Constant for setting email addresses as the primary contact details
   */
  protected static final String EMAIL = "Email1";

  /**
   * Constant for setting the default matching phone number as the primary contact details
   */
  protected static final String HOME = "Home";

  /**
   * A list of all this contact's details.
   */
  private ArrayList<GenericDetail> mDetails = new ArrayList<GenericDetail>();

  /**
   * The display name for this contact
   */
  private String mDisplayName;

  /**
   * The unique identifier for this contact
   */
  private final String mUID;

  /**
   * Whether this contact is an additional number
   */
  private boolean mIsAdditionalNumber;

  /**
   * The unique address for this contact. If this contact is an additional number, this is not the same as its UID.
   */
  private final String mAddress;

  /**
   * The entire contact object serialised as JSON
   */
  private String mPersistentData;

  /**
   * The resolved state of the contact
   */
  private boolean mResolved;

  /**
   * A reference to the service provider
   */
  private final ProtocolProviderService mProvider;

  /**
   * A reference to the contact's parent contact group
   */
  private ContactGroup mGroup;

  /**
   * Constructs an Abstract Comm Portal Contact from its JSON data
   * @param data The CommPortal JSON data
   * @param provider The protocol provider service for this contact
   * @param group The contact group this contact is contained within
   * @param resolved Whether this contact is currently resolved
   */
  public AbstractCPContact(JSONObject data, ProtocolProviderService provider, ContactGroup group, boolean resolved)
  {
    // Subclass createUID, createDetails and createDisplayName run here, before the subclass's own
    // fields are initialised, so their implementations must work from the JSON argument alone.
    mPersistentData = data.toString();
    mGroup = group;
    mProvider = provider;
    mResolved = resolved;
    // The UID must be set before the address, because the address is built from it.
    mUID = createUID(data); // Subclasses create the UIDs themselves
    // For example, a UID of "1234" gives the address "CommPortal@1234". Contacts are keyed by this
    // address, not by the UID.
    mAddress = "CommPortal@" + mUID;
    // This replaces the empty list from the field initialiser.
    mDetails = createDetails(data); // Subclasses create the details themselves
    mDisplayName = createDisplayName(data); // Subclasses create the display name themselves
    // A missing "AdditionalNumber" key reads as false.
    mIsAdditionalNumber = data.optBoolean("AdditionalNumber");
  }

  /**
   * Constructs an Abstract Comm Portal Contact with the minimum information needed to create a dummy, unresolved contact.
   * Persistent data can then be added.
   * @param group The contact group this contact is contained within.
   * @param address The contact's (i.e. service #, UID) address.
   * @param provider The protocol provider service.
   */
  public AbstractCPContact(ContactGroup group,
                           String address,
                           ProtocolProviderService provider)
  {
    // A dummy contact has a null UID, keeps the empty details list from the initialiser, and takes
    // its address exactly as given, with no "CommPortal@" prefix. equals() copes with the null UID
    // through stringsEqual.
    mUID = null;
    mGroup = group;
    mAddress = address;
    mProvider = provider;
    mPersistentData = "";
    mDisplayName = "";
    mIsAdditionalNumber = false;
    mResolved = false;
  }

  /**
   * Constructs an Abstract Comm Portal Contact from another contact, copying all of its fields.
   * @param contact The original contact used to copy this contact from.
   */
  public AbstractCPContact(AbstractCPContact contact)
  {
    // The details list object is shared, not duplicated, so addAdditionalNumber or a later
    // getDetails(null) change made through either contact is seen by both.
    mDetails = contact.mDetails;
    mDisplayName = contact.mDisplayName;
    mUID = contact.mUID;
    mAddress = contact.mAddress;
    mPersistentData = contact.mPersistentData;
    mResolved = contact.mResolved;
    mProvider = contact.mProvider;
    mGroup = contact.mGroup;
    mIsAdditionalNumber = contact.mIsAdditionalNumber;
  }

  /**
   * Creates a unique identifier for this contact.
   * @param data The CommPortal JSON data
   * @return The contact's UID (as a string)
   */
  protected abstract String createUID(JSONObject data);

  /**
   * Creates a list of contact details from the CommPortal JSON data
   * @param data The CommPortal JSON data
   * @return The list of contact details for this contact
   */
  protected abstract ArrayList<GenericDetail> createDetails(JSONObject data);

  /**
   * Creates the display name from the CommPortal JSON data
   * @param data The CommPortal JSON data
   * @return The display name for this contact
   */
  protected abstract String createDisplayName(JSONObject data);

  /**
   * Retrieves the contact address.
   * @return The contact address for this contact
   */
  @Override
  public String getAddress()
  {
    return mAddress;
  }

  /**
   * Get whether this contact is an additional number.
   * @return True if this contact is an additional number, false otherwise.
   */
    public boolean getIsAdditionalNumber()
  {
    return mIsAdditionalNumber;
  }

  /**
   * Get the user ID (UID). This can differ from the contact address if the contact is an additional number.
   * @return The contact's UID.
   */
  public String getUID()
  {
    return mUID;
  }

  /**
   * Converts the contact to its persistent data in JSON form
   * @return A JSONObject containing the contact's persistent data in JSON form
   */
  public abstract JSONObject toJson();

  /**
   * Returns a list of the specified type of contact detail.
   * @param detailClass The contact detail class we are after, or null for all details
   * @return A list of contact details for this contact of the specified type
   */
  public ArrayList<GenericDetail> getDetails(Class<? extends GenericDetail> detailClass)
  {
    ArrayList<GenericDetail> details;
    // With null the internal list itself is returned, so a caller that changes it changes this
    // contact.
    if (detailClass == null)
    {
      details = mDetails;
    }
    else
    {
      details = new ArrayList<GenericDetail>();
      for (GenericDetail detail : mDetails)
      {
        // Only an exact class match counts; subclasses of detailClass are left out, unlike
        // getDetailsAndDescendants in the data handler.
        if (detail.getClass().equals(detailClass))
        {
          details.add(detail);
        }
      }
    }
    return details;
  }

  /**
   * Equality covers UID, display name and details only. Address, resolved state, group and
   * persistent data are ignored, so a dummy contact and a resolved one can compare equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;

    if (!(obj instanceof AbstractCPContact))
      return false;

    AbstractCPContact contact = (AbstractCPContact)obj;

    if ( !stringsEqual(mUID, contact.getUID()) )
      return false;

    if ( !stringsEqual(mDisplayName, contact.getDisplayName()) )
      return false;

    if ( !detailsEqual(contact) )
      return false;

    return true;
  }

  /**
   * Hashes the UID and display name only, so that contacts which are equal hash alike whatever
   * the order of their details.
   */
  @Override
  public int hashCode()
  {
    int result = (mUID == null) ? 0 : mUID.hashCode();
    result = 31 * result + ((mDisplayName == null) ? 0 : mDisplayName.hashCode());
    return result;
  }

  /** Convenience function to compare a pair of strings which might be null. */
  private boolean stringsEqual(String a, String b)
  {
    // Two nulls are equal; a null and a non-null value are not.
    return (a == null && b == null) ||
            (a != null && a.equals(b));
  }

  /**
   * Compares the details as an unordered multiset. Each local detail must consume a distinct
   * matching detail, so [A, A] against [A, B] is false. Detail order does not matter.
   */
  public boolean detailsEqual(AbstractCPContact contact)
  {
    // The copy keeps the other contact's list untouched while matches are removed. Removing from a
    // CopyOnWriteArrayList during the inner loop cannot throw ConcurrentModificationException,
    // because its iterator works on a snapshot.
    CopyOnWriteArrayList<GenericDetail> contactDetails = new CopyOnWriteArrayList<GenericDetail>(contact.getDetails(null));

    // With equal sizes, every local detail consuming a distinct partner means every detail on the
    // other side was used, so one pass is enough.
    if (mDetails.size() != contactDetails.size())
    {
      return false;
    }

    for (GenericDetail localDetail : mDetails)
    {
      boolean matchFound = false;
      for (GenericDetail contactDetail : contactDetails)
      {
        if (localDetail.equals(contactDetail))
        {
          matchFound = true;
          contactDetails.remove(contactDetail);
          break;
        }
      }
      if (!matchFound)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the avatar image for this contact.
   * @return The avatar image for this contact. Currently always returns null.
   */
  public BufferedImageFuture getImage()
  {
    return null;
  }

  /**
   * Overlay to show on top of the avatar image.
   * @return The overlay icon. Currently always returns null.
   */
  public ImageIconFuture getOverlay(Dimension avatarSize)
  {
    return null;
  }

  /**
   * Returns a reference to the contact group this contact is contained in.
   * @return A reference to the contact's parent contact group
   */
  public ContactGroup getParentContactGroup()
  {
    return mGroup;
  }

  /**
   * Get a reference to this contact's protocol provider service.
   * @return A reference to this contact's protocol provider service.
   */
  public ProtocolProviderService getProtocolProvider()
  {
    return mProvider;
  }

  /**
   * Returns whether this contact is persistent.
   * @return Always true
   */
  public boolean isPersistent()
  {
    return true;
  }

  /**
   * Returns true if this is a resolved contact, otherwise false
   * @return true if this is a resolved contact, otherwise false
   */
  public boolean isResolved()
  {
    return mResolved;
  }

  /**
   * Sets whether this contact is resolved.
   * @param resolved Whether this contact is resolved.
   */
  public void setResolved(boolean resolved)
  {
    mResolved = resolved;
  }

  /**
   * Returns the string used to persist this contact.
   * @return The string used to persist this contact.
   */
  @Override
  public String getPersistentData()
  {
    return mPersistentData;
  }

  /**
   * Sets the persistent data string for this contact. Used to set persistent data on unresolved contacts.
   * @param persistentData The string to set as the persistent data.
   */
  public void setPersistentData(String persistentData)
  {
    mPersistentData = persistentData;
  }

  public String getStatusMessage()
  {
    return "";
  }

  /**
   * Returns the display name of this contact
   * @return The display name string
   */
  @Override
  public String getDisplayName()
  {
    return mDisplayName;
  }

  @Override
  public String toString()
  {
    // Name and address are hashed so that personal data does not reach the logs.
    return "DisplayName: " + Hasher.logHasher(mDisplayName) + ", Address: " + Hasher.logHasher(mAddress);
  }

  /**
   * Adds the mobile phone details for an additional number for this contact
   * @param additionalNumber The additional number
   */
  public void addAdditionalNumber(String additionalNumber)
  {
    // Only the in-memory list changes. The persistent data and display name are not regenerated
    // here.
    mDetails.add(new MobilePhoneDetail(additionalNumber));
  }

  /**
   * Replaces this contact's contact details with the supplied list, and writes the details in the JSON back into
   * the persistent data string.
   * @param details The list of contact details which will replace this contact's current set.
   */
  public void setDetails(ArrayList<GenericDetail> details)
  {
    // Phone numbers are rewritten in place on the caller's detail objects, and the caller's list
    // then becomes this contact's list, defaults included.
    PhoneNumberUtilsService numberUtils = CommPortalProtocolActivator.getPhoneNumberUtils();
    for (GenericDetail detail : details)
    {
      if (detail instanceof PhoneNumberDetail)
      {
        String value = detail.toString();
        detail.setDetailValue(numberUtils.formatNumberToEditAndStore(value));
      }
    }

    mDetails = details;

    ArrayList<GenericDetail> preferenceDetails = getDetails(PreferredEmailDetail.class);

    // A default preferred email ("Email1") and preferred number ("Home") are added only when none
    // is present, so existing preferences are never duplicated or overwritten.
    if (preferenceDetails.size() == 0)
    {
      mDetails.add(new PreferredEmailDetail(EMAIL));
    }

    preferenceDetails = getDetails(PreferredNumberDetail.class);

    if (preferenceDetails.size() == 0)
    {
      mDetails.add(new PreferredNumberDetail(HOME));
    }

    // This must come after the defaults are added, because toJson serialises the current details.
    // The display name is then recomputed from that same JSON so it matches what is persisted.
    JSONObject json = toJson(); // Get the new JSON with lists of the details
    mPersistentData = json.toString();
    mDisplayName = createDisplayName(json);
  }

  // Contact resources aren't used by the CommPortal implementation.

  public boolean supportResources()
  {
    return false;
  }

  public Collection<ContactResource> getResources()
  {
    return null;
  }

  public void addResourceListener(ContactResourceListener listener)
  {
  }

  public void removeResourceListener(ContactResourceListener listener)
  {
  }

  /** {@inheritDoc} */
  public boolean supportsIMAutoPopulation()
  {
    return false;
  }

  /**
   * Returns the contact's details.
   * @return The list of the contact's details
   */
  protected ArrayList<GenericDetail> getDetails()
  {
    return mDetails;
  }
}
