package net.java.dalvinix.communicator.service.protocol;

import java.util.Arrays;
import java.util.Objects;

/**
 * The details (names, numbers, addresses, ...) of contacts and accounts as
 * stored on a server, one class per kind. The classes form a hierarchy so
 * that, e.g., all phone numbers are {@link PhoneNumberDetail}s.
 */
public class ServerStoredDetails
{
    /**
     * A detail: a name to show and a value. Two details are equal when they
     * are of the same class and have equal names and values.
     */
    public static class GenericDetail
    {
        /** The value of the detail. */
        protected Object value;

        /** The name of the detail, to show. */
        protected String detailDisplayName;

        /**
         * Creates a detail.
         *
         * @param detailDisplayName the name to show
         * @param value the value
         */
        public GenericDetail(String detailDisplayName, Object value)
        {
            this.detailDisplayName = detailDisplayName;
            this.value = value;
        }

        /**
         * Returns the value.
         *
         * @return the value
         */
        public Object getDetailValue()
        {
            return value;
        }

        /**
         * Sets the value.
         *
         * @param value the value
         */
        public void setDetailValue(Object value)
        {
            this.value = value;
        }

        /**
         * Returns the name to show.
         *
         * @return the name
         */
        public String getDetailDisplayName()
        {
            return detailDisplayName;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null || !getClass().equals(obj.getClass()))
                return false;
            GenericDetail other = (GenericDetail) obj;
            return Objects.equals(detailDisplayName, other.detailDisplayName)
                && Objects.deepEquals(value, other.value);
        }

        @Override
        public int hashCode()
        {
            return Arrays.deepHashCode(
                new Object[] { getClass().getName(), detailDisplayName, value });
        }

        @Override
        public String toString()
        {
            return value == null ? null : value.toString();
        }
    }

    /**
     * A detail whose value is a string.
     */
    public static class StringDetail
        extends GenericDetail
    {
        /**
         * Creates a detail.
         *
         * @param detailDisplayName the name to show
         * @param value the value
         */
        public StringDetail(String detailDisplayName, String value)
        {
            super(detailDisplayName, value);
        }

        /**
         * Returns the value.
         *
         * @return the value
         */
        public String getString()
        {
            return (String) value;
        }
    }

    /**
     * A name of a person.
     */
    public static class NameDetail
        extends StringDetail
    {
        /**
         * Creates a detail.
         *
         * @param detailDisplayName the name to show
         * @param name the name
         */
        public NameDetail(String detailDisplayName, String name)
        {
            super(detailDisplayName, name);
        }

        /**
         * Returns the name.
         *
         * @return the name
         */
        public String getName()
        {
            return getString();
        }
    }

    /** A first name. */
    public static class FirstNameDetail
        extends NameDetail
    {
        /**
         * @param firstName the first name
         */
        public FirstNameDetail(String firstName)
        {
            super("First Name", firstName);
        }
    }

    /** A last name. */
    public static class LastNameDetail
        extends NameDetail
    {
        /**
         * @param lastName the last name
         */
        public LastNameDetail(String lastName)
        {
            super("Last Name", lastName);
        }
    }

    /** A nickname. */
    public static class NicknameDetail
        extends NameDetail
    {
        /**
         * @param nickname the nickname
         */
        public NicknameDetail(String nickname)
        {
            super("Nickname", nickname);
        }
    }

    /** The name to show. */
    public static class DisplayNameDetail
        extends NameDetail
    {
        /**
         * @param displayName the name
         */
        public DisplayNameDetail(String displayName)
        {
            super("Display Name", displayName);
        }
    }

    /** A street address. */
    public static class AddressDetail
        extends StringDetail
    {
        /**
         * @param address the address
         */
        public AddressDetail(String address)
        {
            super("Address", address);
        }

        /**
         * Creates a detail with another name.
         *
         * @param detailDisplayName the name to show
         * @param address the address
         */
        protected AddressDetail(String detailDisplayName, String address)
        {
            super(detailDisplayName, address);
        }

        /**
         * Returns the address.
         *
         * @return the address
         */
        public String getAddress()
        {
            return getString();
        }
    }

    /** A city. */
    public static class CityDetail
        extends StringDetail
    {
        /**
         * @param city the city
         */
        public CityDetail(String city)
        {
            super("City", city);
        }

        /**
         * Creates a detail with another name.
         *
         * @param detailDisplayName the name to show
         * @param city the city
         */
        protected CityDetail(String detailDisplayName, String city)
        {
            super(detailDisplayName, city);
        }
    }

    /** A province or state. */
    public static class ProvinceDetail
        extends StringDetail
    {
        /**
         * @param province the province
         */
        public ProvinceDetail(String province)
        {
            super("Region/Province/State", province);
        }

        /**
         * Creates a detail with another name.
         *
         * @param detailDisplayName the name to show
         * @param province the province
         */
        protected ProvinceDetail(String detailDisplayName, String province)
        {
            super(detailDisplayName, province);
        }
    }

    /** A postal code. */
    public static class PostalCodeDetail
        extends StringDetail
    {
        /**
         * @param postalCode the postal code
         */
        public PostalCodeDetail(String postalCode)
        {
            super("Postal/Zip Code", postalCode);
        }

        /**
         * Creates a detail with another name.
         *
         * @param detailDisplayName the name to show
         * @param postalCode the postal code
         */
        protected PostalCodeDetail(String detailDisplayName, String postalCode)
        {
            super(detailDisplayName, postalCode);
        }
    }

    /** A work street address. */
    public static class WorkAddressDetail
        extends AddressDetail
    {
        /**
         * @param address the address
         */
        public WorkAddressDetail(String address)
        {
            super("Work Address", address);
        }
    }

    /** A work city. */
    public static class WorkCityDetail
        extends CityDetail
    {
        /**
         * @param city the city
         */
        public WorkCityDetail(String city)
        {
            super("Work City", city);
        }
    }

    /** A work province or state. */
    public static class WorkProvinceDetail
        extends ProvinceDetail
    {
        /**
         * @param province the province
         */
        public WorkProvinceDetail(String province)
        {
            super("Work Region/Province/State", province);
        }
    }

    /** A work postal code. */
    public static class WorkPostalCodeDetail
        extends PostalCodeDetail
    {
        /**
         * @param postalCode the postal code
         */
        public WorkPostalCodeDetail(String postalCode)
        {
            super("Work Postal/Zip Code", postalCode);
        }
    }

    /** The name of the organisation a person works for. */
    public static class WorkOrganizationNameDetail
        extends StringDetail
    {
        /**
         * @param name the organisation's name
         */
        public WorkOrganizationNameDetail(String name)
        {
            super("Work Organization Name", name);
        }
    }

    /** A phone number. */
    public static class PhoneNumberDetail
        extends StringDetail
    {
        /**
         * @param number the number
         */
        public PhoneNumberDetail(String number)
        {
            super("Phone", number);
        }

        /**
         * Creates a detail with another name.
         *
         * @param detailDisplayName the name to show
         * @param number the number
         */
        protected PhoneNumberDetail(String detailDisplayName, String number)
        {
            super(detailDisplayName, number);
        }

        /**
         * Returns the number.
         *
         * @return the number
         */
        public String getNumber()
        {
            return getString();
        }
    }

    /** A work phone number. */
    public static class WorkPhoneDetail
        extends PhoneNumberDetail
    {
        /**
         * @param number the number
         */
        public WorkPhoneDetail(String number)
        {
            super("Work Phone", number);
        }
    }

    /** A mobile phone number. */
    public static class MobilePhoneDetail
        extends PhoneNumberDetail
    {
        /**
         * @param number the number
         */
        public MobilePhoneDetail(String number)
        {
            super("Mobile Phone", number);
        }
    }

    /** A fax number. */
    public static class FaxDetail
        extends PhoneNumberDetail
    {
        /**
         * @param number the number
         */
        public FaxDetail(String number)
        {
            super("Fax", number);
        }
    }

    /** An e-mail address. */
    public static class EmailAddressDetail
        extends StringDetail
    {
        /**
         * @param address the address
         */
        public EmailAddressDetail(String address)
        {
            super("e-mail", address);
        }

        /**
         * Creates a detail with another name.
         *
         * @param detailDisplayName the name to show
         * @param address the address
         */
        protected EmailAddressDetail(String detailDisplayName, String address)
        {
            super(detailDisplayName, address);
        }

        /**
         * Returns the address.
         *
         * @return the address
         */
        public String getEMailAddress()
        {
            return getString();
        }
    }

    /** The e-mail address of a person's directory (Azure AD) account. */
    public static class AADEmailAddressDetail
        extends EmailAddressDetail
    {
        /**
         * @param address the address
         */
        public AADEmailAddressDetail(String address)
        {
            super("AAD e-mail", address);
        }
    }

    /**
     * An image (e.g. a vCard photo), as its encoded bytes.
     */
    public static class ImageDetail
        extends GenericDetail
    {
        /**
         * @param description the name to show
         * @param image the image's bytes
         */
        public ImageDetail(String description, byte[] image)
        {
            super(description, image);
        }

        /**
         * @return the image's bytes
         */
        public byte[] getBytes()
        {
            return (byte[]) getDetailValue();
        }
    }
}
