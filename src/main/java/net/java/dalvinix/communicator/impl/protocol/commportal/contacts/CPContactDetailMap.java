/*
 * Reverses the parsing done in CPContact and CPContactAddress. Given a detail, it returns the
 * CommPortal field name to write and, for address fields, the address object to write it inside.
 * Both lookups use static maps that are filled once at class initialisation and keyed on the
 * detail's exact runtime class, so a subclass of a mapped class gets null. The strings must stay
 * equal to the enum constant names used for parsing, or toJson will write keys that are not read
 * back.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import java.util.HashMap;

import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.CountryDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.EmailAddress1Detail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.EmailAddress2Detail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.HomePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.IMDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.OtherPhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.PreferredEmailDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.PreferredNumberDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.WorkCountryDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.WorkTitleDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.AddressDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.CityDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.FaxDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.FirstNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.LastNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.MobilePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.NicknameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.PostalCodeDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.ProvinceDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkAddressDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkCityDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkOrganizationNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkPhoneDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkPostalCodeDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkProvinceDetail;

/**
 * Class for calculating the CommPortal name corresponding to a Jitsi Detail.
 *
 */
public class CPContactDetailMap
{
    /**
     * Maps each detail class to its field name, covering top-level fields and the fields inside
     * address objects.
     */
    private static final HashMap<Class<? extends GenericDetail>, String> DETAIL_CP_NAME_MAP =
            new HashMap<Class<? extends GenericDetail>, String>();

    /**
     * Maps each detail class to the address object key, HomeAddress or WorkAddress. A class that
     * has no entry here is written at top level.
     */
    private static final HashMap<Class<? extends GenericDetail>, String> DETAIL_CP_ADDRESS_NAME_MAP;

    static
    {
        // Personal details
        DETAIL_CP_NAME_MAP.put(FirstNameDetail.class, "GivenName");
        DETAIL_CP_NAME_MAP.put(LastNameDetail.class, "FamilyName");
        DETAIL_CP_NAME_MAP.put(NicknameDetail.class, "Nickname");
        DETAIL_CP_NAME_MAP.put(WorkTitleDetail.class, "JobTitle");
        DETAIL_CP_NAME_MAP.put(WorkOrganizationNameDetail.class, "Organization");

        DETAIL_CP_NAME_MAP.put(HomePhoneDetail.class, "HomePhone");
        DETAIL_CP_NAME_MAP.put(WorkPhoneDetail.class, "WorkPhone");
        DETAIL_CP_NAME_MAP.put(MobilePhoneDetail.class, "CellPhone");
        DETAIL_CP_NAME_MAP.put(FaxDetail.class, "Fax");
        DETAIL_CP_NAME_MAP.put(OtherPhoneDetail.class, "OtherPhone");
        DETAIL_CP_NAME_MAP.put(PreferredNumberDetail.class, "PreferredPhone");

        DETAIL_CP_NAME_MAP.put(EmailAddress1Detail.class, "Email1");
        DETAIL_CP_NAME_MAP.put(EmailAddress2Detail.class, "Email2");
        DETAIL_CP_NAME_MAP.put(PreferredEmailDetail.class, "PreferredEmail");
        // IMDetail is written under "SMS", the same key as the SMS constant that created it.
        DETAIL_CP_NAME_MAP.put(IMDetail.class, "SMS");

        // Address details
        // Note that these details are handled differently: they are grouped
        // by address type, as given by DETAIL_CP_ADDRESS_NAME_MAP
        DETAIL_CP_NAME_MAP.put(AddressDetail.class, "Street");
        // Home and work classes share names in pairs, so five names serve ten classes.
        // getCPAddressTypeForDetail supplies the enclosing object that tells them apart.
        DETAIL_CP_NAME_MAP.put(WorkAddressDetail.class, "Street");
        DETAIL_CP_NAME_MAP.put(PostalCodeDetail.class, "PostalCode");
        DETAIL_CP_NAME_MAP.put(WorkPostalCodeDetail.class, "PostalCode");
        DETAIL_CP_NAME_MAP.put(ProvinceDetail.class, "Region");
        DETAIL_CP_NAME_MAP.put(WorkProvinceDetail.class, "Region");
        DETAIL_CP_NAME_MAP.put(CityDetail.class, "Locality");
        DETAIL_CP_NAME_MAP.put(WorkCityDetail.class, "Locality");
        DETAIL_CP_NAME_MAP.put(CountryDetail.class, "Country");
        DETAIL_CP_NAME_MAP.put(WorkCountryDetail.class, "Country");

        // Map what address type to which the detail belongs
        DETAIL_CP_ADDRESS_NAME_MAP = new HashMap<Class<? extends GenericDetail>, String>();
        // Every address class must appear here as well. Without an entry, toJson would write the
        // field at top level, where JSONObject.put would let home and work values overwrite one
        // another.
        DETAIL_CP_ADDRESS_NAME_MAP.put(AddressDetail.class, "HomeAddress");
        DETAIL_CP_ADDRESS_NAME_MAP.put(PostalCodeDetail.class, "HomeAddress");
        DETAIL_CP_ADDRESS_NAME_MAP.put(ProvinceDetail.class, "HomeAddress");
        DETAIL_CP_ADDRESS_NAME_MAP.put(CityDetail.class, "HomeAddress");
        DETAIL_CP_ADDRESS_NAME_MAP.put(CountryDetail.class, "HomeAddress");
        DETAIL_CP_ADDRESS_NAME_MAP.put(WorkAddressDetail.class, "WorkAddress");
        DETAIL_CP_ADDRESS_NAME_MAP.put(WorkPostalCodeDetail.class, "WorkAddress");
        DETAIL_CP_ADDRESS_NAME_MAP.put(WorkProvinceDetail.class, "WorkAddress");
        DETAIL_CP_ADDRESS_NAME_MAP.put(WorkCityDetail.class, "WorkAddress");
        DETAIL_CP_ADDRESS_NAME_MAP.put(WorkCountryDetail.class, "WorkAddress");
    }

    /**
     * Returns the CommPortal name for the given detail, or null if unknown.
     */
    public static String getCPNameForDetail(GenericDetail detail)
    {
        // For example, WorkCityDetail gives "Locality", and an unmapped class gives null, which
        // toJson logs and skips.
        return DETAIL_CP_NAME_MAP.get(detail.getClass());
    }

    /**
     * Returns the CommPortal address type the given detail belongs to, or
     * null if it is not an address detail.
     */
    public static String getCPAddressTypeForDetail(GenericDetail detail)
    {
        // For example, WorkCityDetail gives "WorkAddress", while FirstNameDetail gives null, so
        // toJson writes it at top level.
        return DETAIL_CP_ADDRESS_NAME_MAP.get(detail.getClass());
    }
}
