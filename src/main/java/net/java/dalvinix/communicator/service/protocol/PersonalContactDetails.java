package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.*;

/**
 * The details of personal contacts that {@link ServerStoredDetails} does not
 * have.
 */
public class PersonalContactDetails
{
    /** A phone number of another kind. */
    public static class OtherPhoneDetail
        extends PhoneNumberDetail
    {
        /**
         * @param number the number
         */
        public OtherPhoneDetail(String number)
        {
            super("Other Phone", number);
        }
    }

    /** A home phone number. */
    public static class HomePhoneDetail
        extends PhoneNumberDetail
    {
        /**
         * @param number the number
         */
        public HomePhoneDetail(String number)
        {
            super("Home Phone", number);
        }
    }

    /** A job title. */
    public static class WorkTitleDetail
        extends StringDetail
    {
        /**
         * @param title the title
         */
        public WorkTitleDetail(String title)
        {
            super("Job Title", title);
        }
    }

    /** A first e-mail address. */
    public static class EmailAddress1Detail
        extends EmailAddressDetail
    {
        /**
         * @param address the address
         */
        public EmailAddress1Detail(String address)
        {
            super("e-mail 1", address);
        }
    }

    /** A second e-mail address. */
    public static class EmailAddress2Detail
        extends EmailAddressDetail
    {
        /**
         * @param address the address
         */
        public EmailAddress2Detail(String address)
        {
            super("e-mail 2", address);
        }
    }

    /** An instant messaging address. */
    public static class IMDetail
        extends StringDetail
    {
        /** The IM protocol, may be empty. */
        private final String imProtocol;

        /**
         * @param address the IM address
         * @param imProtocol the IM protocol, may be empty
         */
        public IMDetail(String address, String imProtocol)
        {
            super("IM", address);
            this.imProtocol = imProtocol;
        }

        /**
         * Returns the IM protocol.
         *
         * @return the protocol, may be empty
         */
        public String getIMProtocol()
        {
            return imProtocol;
        }
    }

    /** A country. */
    public static class CountryDetail
        extends StringDetail
    {
        /**
         * @param country the country
         */
        public CountryDetail(String country)
        {
            super("Country", country);
        }

        /**
         * Creates a detail with another name.
         *
         * @param detailDisplayName the name to show
         * @param country the country
         */
        protected CountryDetail(String detailDisplayName, String country)
        {
            super(detailDisplayName, country);
        }
    }

    /** A work country. */
    public static class WorkCountryDetail
        extends CountryDetail
    {
        /**
         * @param country the country
         */
        public WorkCountryDetail(String country)
        {
            super("Work Country", country);
        }
    }

    /** Which of the contact's numbers is preferred. */
    public static class PreferredNumberDetail
        extends StringDetail
    {
        /**
         * @param number the preferred number (or its kind)
         */
        public PreferredNumberDetail(String number)
        {
            super("Preferred Number", number);
        }
    }

    /** Which of the contact's e-mail addresses is preferred. */
    public static class PreferredEmailDetail
        extends StringDetail
    {
        /**
         * @param email the preferred address (or its kind)
         */
        public PreferredEmailDetail(String email)
        {
            super("Preferred Email", email);
        }
    }
}
