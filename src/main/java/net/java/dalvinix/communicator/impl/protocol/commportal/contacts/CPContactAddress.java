/*
 * Turns one address sub-object of a contact's JSON into five field details, always in the order
 * Street, PostalCode, Region, Locality, Country. CPContactAddressType pairs each address key with
 * a factory, so the same field list yields home detail classes for HomeAddress and work classes
 * for WorkAddress. CPContact.createDetails builds one of these per type.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import java.util.ArrayList;

import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;

import org.json.JSONObject;

/**
 * Wrapper for a group of address details.
 *
 */
class CPContactAddress
{
    /**
     * The constant names are the keys CPContact.createDetails reads and must equal the address
     * type strings in CPContactDetailMap. Each constant holds a single factory for its lifetime.
     */
    enum CPContactAddressType
    {
        HomeAddress(new CPContactHomeAddressFactory()),
        WorkAddress(new CPContactWorkAddressFactory());

        private final CPContactAddressFactory mAddressFactory;

        private CPContactAddressType(CPContactAddressFactory addressFactory)
        {
            mAddressFactory = addressFactory;
        }

        CPContactAddressFactory getAddressFactory()
        {
            return mAddressFactory;
        }
    }

    /**
     * The constant names are the keys read inside an address object and must match the field names
     * in CPContactDetailMap.
     */
    private enum CPContactAddressDetails
    {
        Street()
        {
            @Override
            GenericDetail createDetail(String data, CPContactAddressFactory factory)
            {
                return factory.createStreetDetails(data);
            }
        },
        PostalCode()
        {
            @Override
            GenericDetail createDetail(String data, CPContactAddressFactory factory)
            {
                return factory.createPostalCodeDetails(data);
            }
        },
        Region()
        {
            @Override
            GenericDetail createDetail(String data, CPContactAddressFactory factory)
            {
                return factory.createRegionDetails(data);
            }
        },
        Locality()
        {
            @Override
            GenericDetail createDetail(String data, CPContactAddressFactory factory)
            {
                return factory.createLocalityDetails(data);
            }
        },
        Country()
        {
            @Override
            GenericDetail createDetail(String data, CPContactAddressFactory factory)
            {
                return factory.createCountryDetails(data);
            }
        };

        GenericDetail maybeCreateDetail(JSONObject jsonData, CPContactAddressFactory factory)
        {
            // A missing address object and a missing field both give null, and a detail is created
            // either way.
            String data = (jsonData == null) ? null : jsonData.optString(toString(), null);
            return createDetail(data, factory);
        }

        abstract GenericDetail createDetail(String data, CPContactAddressFactory factory);
    }

    private final ArrayList<GenericDetail> mDetails;

    CPContactAddress(JSONObject data, CPContactAddressType addressType)
    {
        mDetails = new ArrayList<GenericDetail>();

        CPContactAddressFactory factory = addressType.getAddressFactory();

        // Get the data value from the AddressDetails object, if available
        for (CPContactAddressDetails addressDetail : CPContactAddressDetails.values())
        {
            mDetails.add(addressDetail.maybeCreateDetail(data, factory));
        }
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes alter this object's details.
     */
    ArrayList<GenericDetail> getDetails()
    {
        return mDetails;
    }
}
