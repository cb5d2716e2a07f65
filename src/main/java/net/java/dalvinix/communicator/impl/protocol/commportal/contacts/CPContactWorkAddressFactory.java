/*
 * Supplies the work-address detail classes for the five address fields and is the factory held by
 * CPContactAddressType.WorkAddress. These classes are distinct from the home ones, and
 * CPContactDetailMap maps each to "WorkAddress", so a work street and a home street never collide
 * in toJson. Each method only wraps the string it is given, which is null when the field was
 * absent.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.WorkCountryDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkAddressDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkCityDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkPostalCodeDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkProvinceDetail;

class CPContactWorkAddressFactory extends CPContactAddressFactory
{
    CPContactWorkAddressFactory()
    {
        super();
    }

    @Override
    GenericDetail createStreetDetails(String data)
    {
        return new WorkAddressDetail(data);
    }

    @Override
    GenericDetail createPostalCodeDetails(String data)
    {
        return new WorkPostalCodeDetail(data);
    }

    @Override
    GenericDetail createRegionDetails(String data)
    {
        return new WorkProvinceDetail(data);
    }

    @Override
    GenericDetail createLocalityDetails(String data)
    {
        return new WorkCityDetail(data);
    }

    @Override
    GenericDetail createCountryDetails(String data)
    {
        return new WorkCountryDetail(data);
    }
}
