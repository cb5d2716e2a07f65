/*
 * Represents a CommPortal contact that is built from a JSON object and written back to one. On
 * parsing, each constant of the nested enum reads the top-level key spelled like its own name and
 * wraps that string in a detail, and CPContactAddress adds five details for each address type.
 * toJson goes the other way: CPContactDetailMap picks each key and groups address fields into
 * HomeAddress or WorkAddress sub-objects. Favourite state travels separately as IsFavorite and
 * FavoriteChangeTime name/data pairs in the "Custom" array, and setFavorite re-serialises the
 * whole contact so the change is stored.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import java.util.ArrayList;
import java.util.HashMap;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContact;
import net.java.dalvinix.communicator.impl.protocol.commportal.CPPresenceStatus;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.EmailAddress1Detail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.EmailAddress2Detail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.HomePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.IMDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.OtherPhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.PreferredEmailDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.PreferredNumberDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.WorkTitleDetail;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.FaxDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.FirstNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.LastNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.MobilePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.NicknameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.PhoneNumberDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkOrganizationNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkPhoneDetail;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPContact extends AbstractCPContact
{
    private static final Logger sLog = Logger.getLogger(CPContact.class);

    /**
     * The constant name is the JSON key, because an enum constant's toString() returns its name.
     * Renaming a constant changes which key is read, and the matching string in CPContactDetailMap
     * must change too or toJson will write a different key.
     */
    private enum CommPortalDataTypeEnum
    {
        GivenName()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                return new FirstNameDetail(dataValue);
            }
        },
        FamilyName()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                return new LastNameDetail(dataValue);
            }
        },
        Nickname()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                return new NicknameDetail(dataValue);
            }
        },
        JobTitle()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                return new WorkTitleDetail(dataValue);
            }
        },
        Organization()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                return new WorkOrganizationNameDetail(dataValue);
            }
        },
        WorkPhone()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                // The five phone fields are passed through the phone number service before they
                // are stored, so the detail holds the edit-and-store form. toJson converts it back
                // with formatNumberToSendToCommPortal.
                dataValue = CommPortalProtocolActivator.getPhoneNumberUtils().formatNumberToEditAndStore(dataValue);
                return new WorkPhoneDetail(dataValue);
            }
        },
        HomePhone()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                dataValue = CommPortalProtocolActivator.getPhoneNumberUtils().formatNumberToEditAndStore(dataValue);
                return new HomePhoneDetail(dataValue);
            }
        },
        CellPhone()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                dataValue = CommPortalProtocolActivator.getPhoneNumberUtils().formatNumberToEditAndStore(dataValue);
                return new MobilePhoneDetail(dataValue);
            }
        },
        Fax()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                dataValue = CommPortalProtocolActivator.getPhoneNumberUtils().formatNumberToEditAndStore(dataValue);
                return new FaxDetail(dataValue);
            }
        },
        OtherPhone()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                dataValue = CommPortalProtocolActivator.getPhoneNumberUtils().formatNumberToEditAndStore(dataValue);
                return new OtherPhoneDetail(dataValue);
            }
        },
        Email1()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                return new EmailAddress1Detail(dataValue);
            }
        },
        Email2()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                return new EmailAddress2Detail(dataValue);
            }
        },
        PreferredPhone()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                // Unlike the phone fields above, the preferred phone value is stored as given,
                // with no number formatting.
                return new PreferredNumberDetail(dataValue);
            }
        },
        PreferredEmail()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                return new PreferredEmailDetail(dataValue);
            }
        },
        SMS()
        {
            @Override
            GenericDetail createDetailForType(String dataValue)
            {
                // CPContactDetailMap maps IMDetail back to "SMS", so this field round-trips under
                // the same key.
                return new IMDetail(dataValue, "");
            }
        };

        abstract GenericDetail createDetailForType(String dataValue);

        /**
         * Reads this constant's key with a null default, so a missing field still yields a detail,
         * holding null. For example, {"GivenName":"Ann"} gives GivenName a FirstNameDetail holding
         * "Ann"; with no GivenName key it holds null, and toJson later skips it.
         */
        GenericDetail createDetailForType(JSONObject jsonData)
        {
            String dataValue = jsonData.optString(this.toString(), null);
            return createDetailForType(dataValue);
        }
    }

    private boolean mIsFavourite = false;
    /**
     * Is 0 by default and -1 for resolved contacts until the Custom array supplies a value. toJson
     * writes the favourite entries only when this is above zero, so both 0 and -1 leave them out.
     */
    private long mFavouriteChangeTime = 0;

    /**
     * Creates a contact from its CommPortal JSON data.
     *
     * @param jsonData the JSON data describing this contact
     * @param parentProtocolProvider the protocol provider of this contact
     * @param parentGroup the ContactGroup containing this contact
     * @param isResolved whether this contact is resolved
     */
    public CPContact(JSONObject jsonData,
                     ProtocolProviderService parentProtocolProvider,
                     ContactGroup parentGroup,
                     boolean isResolved)
    {
        super(jsonData, parentProtocolProvider, parentGroup, isResolved);

        // The -1 is set before the Custom array is read, so a FavoriteChangeTime entry overrides
        // it.
        if (isResolved)
        {
            mFavouriteChangeTime = -1; // For sync against server
        }

        // Only the IsFavorite and FavoriteChangeTime names are used, and other custom entries are
        // ignored. For example,
        // [{"Name":"IsFavorite","Data":"true"},{"Name":"FavoriteChangeTime","Data":"1500"}] gives
        // true and 1500.
        JSONArray customDetails = jsonData.optJSONArray("Custom");
        if (customDetails != null)
        {
            for (int i = 0 ; i < customDetails.length() ; i++)
            {
                JSONObject customDetail = customDetails.optJSONObject(i);
                String name = customDetail.optString("Name");
                String data = customDetail.optString("Data");
                if ("IsFavorite".equals(name))
                {
                    // Boolean.parseBoolean gives true only for "true" in any case, and any other
                    // Data gives false.
                    mIsFavourite = Boolean.parseBoolean(data);
                }
                else if ("FavoriteChangeTime".equals(name))
                {
                    // Long.parseLong throws NumberFormatException for non-numeric Data, and that
                    // exception propagates out of the constructor.
                    mFavouriteChangeTime = Long.parseLong(data);
                }
            }
        }
    }


    /**
     * Creates a contact in the given group with the given address.
     *
     * @param contactGroup the ContactGroup containing this contact
     * @param sipAddress the address of this contact
     * @param parentProvider the protocol provider of this contact
     */
    public CPContact(ContactGroup contactGroup,
                     String sipAddress,
                     ProtocolProviderService parentProvider)
    {
        // Both favourite fields keep their defaults, false and 0, so no Custom array is written
        // until setFavorite receives a positive time.
        super(contactGroup, sipAddress, parentProvider);
    }

    /**
     * Create a new copy of the contact.
     * @param contact
     */
    public CPContact(CPContact contact)
    {
        super(contact);
        // The favourite fields are private to this class, so they are copied here rather than by
        // the superclass copy.
        mIsFavourite = contact.mIsFavourite;
        mFavouriteChangeTime = contact.mFavouriteChangeTime;
    }

    @Override
    protected String createUID(JSONObject data)
    {
        return data.optString("UID");
    }

    /**
     * Always yields 25 details in declaration order: one per CommPortalDataTypeEnum constant (15),
     * then five each for HomeAddress and WorkAddress. Fields missing from the JSON still produce a
     * detail holding null.
     */
    @Override
    protected ArrayList<GenericDetail> createDetails(JSONObject data)
    {
        ArrayList<GenericDetail> details = new ArrayList<GenericDetail>();

        for (CommPortalDataTypeEnum dataType : CommPortalDataTypeEnum.values())
        {
            details.add(dataType.createDetailForType(data));
        }

        for (CPContactAddress.CPContactAddressType dataType : CPContactAddress.CPContactAddressType.values())
        {
            // optJSONObject gives null for a missing address object, and CPContactAddress still
            // creates its five details, each holding null.
            JSONObject jsonAddr = data.optJSONObject(dataType.toString());
            CPContactAddress address = new CPContactAddress(jsonAddr, dataType);
            details.addAll(address.getDetails());
        }

        return details;
    }

    @Override
    protected String createDisplayName(JSONObject data)
    {
        // optString returns an empty string for a missing key. So "Ann" and "Lee" give "Ann Lee",
        // only "Lee" gives "Lee", and only "Ann" gives "Ann".
        String firstName = data.optString(CommPortalDataTypeEnum.GivenName.toString());
        String surname = data.optString(CommPortalDataTypeEnum.FamilyName.toString());

        String displayName;
        if (firstName == null || firstName.length() == 0)
        {
            displayName = surname;
        }
        else
        {
            if (surname == null || surname.length() == 0)
            {
                displayName = firstName;
            }
            else
            {
                displayName = firstName + " " + surname;
            }
        }
        return displayName;
    }


    @Override
    public JSONObject toJson()
    {
        // Keys come only from the current details, UID and favourites, so input keys that
        // CPContactDetailMap does not cover are not carried over. A JSONException is logged, and
        // the partly filled object is still returned.
        JSONObject json = new JSONObject();

        try
        {
            // Put in the UID
            json.putOpt("UID", getUID());

            // Fetch the current details object, and populate from this
            HashMap<String, JSONObject> addressDetails = new HashMap<String, JSONObject>();
            PhoneNumberUtilsService phoneNumberUtils = CommPortalProtocolActivator.getPhoneNumberUtils();

            for (GenericDetail detail : getDetails())
            {
                // The address type is checked before the name, because address details also have
                // names. AddressDetail and WorkAddressDetail both map to "Street", and only the
                // address type keeps them apart.
                String addressType = CPContactDetailMap.getCPAddressTypeForDetail(detail);
                String detailName = CPContactDetailMap.getCPNameForDetail(detail);
                Object value = detail.getDetailValue();

                if (detail instanceof PhoneNumberDetail)
                {
                    // The conversion happens before the null check, so that check tests the
                    // converted value.
                    value = phoneNumberUtils.formatNumberToSendToCommPortal((String) value);
                }

                if (value == null)
                {
                    // Do nothing - this detail has not been set
                }
                else if (addressType != null)
                {
                    // Gathers address fields into one object per type. For example, AddressDetail
                    // "1 High St" and CityDetail "Town" give {"HomeAddress":{"Street":"1 High
                    // St","Locality":"Town"}}.
                    if (!addressDetails.containsKey(addressType))
                    {
                        addressDetails.put(addressType, new JSONObject());
                    }
                    addressDetails.get(addressType).put(detailName, value);
                }
                else if (detailName != null)
                {
                    json.put(detailName, value);
                }
                else
                {
                    // Details missing from both maps are logged and left out.
                    sLog.warn("Unknown data type " + value);
                }
            }

            // Finally, add address objects
            for (String addressType : addressDetails.keySet())
            {
                // Only address types that had at least one non-null field get a key.
                JSONObject address = addressDetails.get(addressType);
                json.put(addressType, address);
            }

            // Add favorites
            if (mFavouriteChangeTime > 0)
            {
                // The Data values are written as strings, which is the form the constructor
                // parses. For example, false and 1500 give
                // [{"Name":"IsFavorite","Data":"false"},{"Name":"FavoriteChangeTime","Data":"1500"}].
                JSONObject favourite = new JSONObject();
                favourite.put("Name", "IsFavorite");
                favourite.put("Data", String.valueOf(mIsFavourite));

                JSONObject favouriteTime = new JSONObject();
                favouriteTime.put("Name", "FavoriteChangeTime");
                favouriteTime.put("Data", String.valueOf(mFavouriteChangeTime));

                JSONArray customData = new JSONArray();
                customData.put(favourite);
                customData.put(favouriteTime);

                json.put("Custom", customData);
            }
        }
        catch (JSONException e)
        {
            sLog.error("Unexpected JSON error while converting contact", e);
        }
        return json;
    }


    /**
     * Returns the presence status of this contact, which is always the
     * CommPortal status.
     *
     * @return the CommPortal presence status.
     */
    public PresenceStatus getPresenceStatus()
    {
        // All CP contacts are cool as ice.
        return CPPresenceStatus.CP;
    }


    public boolean isFavorite()
    {
        return mIsFavourite;
    }


    /**
     * The fields are set first because toJson reads them before the result is persisted through
     * setPersistentData. A time of 0 or less stores JSON with no Custom array, so the flag is not
     * kept.
     */
    public void setFavorite(boolean favorite, long favoriteChangeTime)
    {
        mIsFavourite = favorite;
        mFavouriteChangeTime = favoriteChangeTime;

        // Persist the change
        setPersistentData(toJson().toString());
    }

    /**
     * Returns the raw value, which is -1 for a resolved contact or 0 for one never given a time.
     */
    public long getFavUpdateTime()
    {
        return mFavouriteChangeTime;
    }
}
