/*
 * Supplies the home-address detail classes for the five address fields and is the factory held by
 * CPContactAddressType.HomeAddress. Each class it creates maps back to "HomeAddress" in
 * CPContactDetailMap, so toJson writes the fields into the same object they were read from. Each
 * method only wraps the string it is given, which is null when the field was absent.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.CountryDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.AddressDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.CityDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.PostalCodeDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.ProvinceDetail;

class CPContactHomeAddressFactory extends CPContactAddressFactory
{
    CPContactHomeAddressFactory()
    {
        super();
    }

    @Override
    GenericDetail createStreetDetails(String data)
    {
        return new AddressDetail(data);
    }

    @Override
    GenericDetail createPostalCodeDetails(String data)
    {
        return new PostalCodeDetail(data);
    }

    @Override
    GenericDetail createRegionDetails(String data)
    {
        return new ProvinceDetail(data);
    }

    @Override
    GenericDetail createLocalityDetails(String data)
    {
        return new CityDetail(data);
    }

    @Override
    GenericDetail createCountryDetails(String data)
    {
        return new CountryDetail(data);
    }
}
