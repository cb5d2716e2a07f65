/*
 * Defines one creation method per address field, each wrapping a raw string, which may be null, in
 * a detail class. Home and work subclasses supply the classes, and getInstance returns the factory
 * held by the given address type.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;

/**
 * Class for creating a detail of the same address type
 *
 */
abstract class CPContactAddressFactory
{
    static CPContactAddressFactory getInstance(CPContactAddress.CPContactAddressType type)
    {
        return type.getAddressFactory();
    }

    abstract GenericDetail createStreetDetails(String data);
    abstract GenericDetail createPostalCodeDetails(String data);
    abstract GenericDetail createRegionDetails(String data);
    abstract GenericDetail createLocalityDetails(String data);
    abstract GenericDetail createCountryDetails(String data);
}
