/*
 * Tests that provisioning links are parsed back into the same cdap ID, subscriber and password
 * they were built from. The test builds a login URI for every combination of the value and style
 * arrays with the nested LoginUri builder, passes it to ProvisioningParams.parseProvisioningLink,
 * and reads the values back through static getters. Because that state is static and shared across
 * iterations, clear() runs after each case, before the next link is parsed.
 */
package net.java.dalvinix.communicator.util.launchutils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.java.dalvinix.communicator.util.Logger;

import org.junit.Assert;
import org.junit.Test;

public class TestProvisioningParams
{
    private static final Logger sLog = Logger.getLogger(TestProvisioningParams.class);

    /**
     * A null entry means the builder leaves the parameter out of the link, so the matching getter
     * is expected to return null.
     */
    String[] mCdapIDs = {
            null,
            "97001",
            "abcdefGHIJKLMNO",
            "93249832fsfdshdjfh34"
    };

    String[] mSubscribers = {
            null,
            "123456789",
            "adkfjskdjfsd",
            "1",
            "66666666666666666666666666666666"
    };

    /**
     * The last entry checks that the percent-encoding applied by LoginUri.password is undone by
     * the parser, since the assertion compares against this raw text.
     */
    String[] mPasswords = {
            null,
            "thisisapassword",
            "MaX",
            "thisisareallylongpasswordsoLETSCHECKITPARSES",
            "314159265358979",
            "%$%£^£%£$%^£$^^%%%%//\\\\"
    };

    LoginUri.ParameterKeyStyle[] mParameterKeyStyles = {
            LoginUri.ParameterKeyStyle.CAMELCASE,
            LoginUri.ParameterKeyStyle.CAPITALISED,
            LoginUri.ParameterKeyStyle.LOWERCASE,
            LoginUri.ParameterKeyStyle.UPPERCASE
    };

    LoginUri.ParameterOrdering[] mParameterOrderings = {
            LoginUri.ParameterOrdering.CDAPID_SUBSCRIBER_PASSWORD,
            LoginUri.ParameterOrdering.CDAPID_PASSWORD_SUBSCRIBER,
            LoginUri.ParameterOrdering.SUBSCRIBER_CDAPID_PASSWORD,
            LoginUri.ParameterOrdering.SUBSCRIBER_PASSWORD_CDAPID,
            LoginUri.ParameterOrdering.PASSWORD_SUBSCRIBER_CDAPID,
            LoginUri.ParameterOrdering.PASSWORD_CDAPID_SUBSCRIBER
    };

    /**
     * Runs 4 × 5 × 6 × 4 × 6 = 2880 round trips, so any one failing combination stops the whole
     * test.
     */
    @Test
    public void testParseURIs()
    {
        for(String cdapID : mCdapIDs)
        {
            for(String subscriber : mSubscribers)
            {
                for(String password : mPasswords)
                {
                    for(LoginUri.ParameterKeyStyle parameterKeyStyle : mParameterKeyStyles)
                    {
                        for(LoginUri.ParameterOrdering parameterOrdering : mParameterOrderings)
                        {
                            String loginURI = LoginUri.builder()
                                    .cdapID(cdapID)
                                    .subscriber(subscriber)
                                    .password(password)
                                    .parameterKeyStyle(parameterKeyStyle)
                                    .parameterOrdering(parameterOrdering)
                                    .build();

                            // The link carries the password URL-encoded but the cdap ID and
                            // subscriber as given; the test values for those two are plain letters
                            // and digits, so they need no escaping.
                            ProvisioningParams.parseProvisioningLink(loginURI);

                            Assert.assertEquals(ProvisioningParams.getCdapID(), cdapID);
                            Assert.assertEquals(ProvisioningParams.getSubscriber(), subscriber);
                            Assert.assertEquals(ProvisioningParams.getPassword(), password);

                            // This is not reached when an assertion fails, but the test ends at
                            // that point anyway.
                            ProvisioningParams.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fluent builder for "accessionlogin:login?" links, with a chosen key spelling and parameter
     * order so the parser is checked against both.
     */
    private static class LoginUri
    {
        /**
         * Each key holds its name in four spellings, set in the static block after the constants
         * exist. The camel-case and lowercase spellings differ only for the cdap ID ("cdapID" vs
         * "cdapid").
         */
        private enum ParameterKey {
            PARAMETER_CDAP_ID,
            PARAMETER_SUBSCRIBER,
            PARAMETER_PASSWORD;

            private String capitalised;
            private String lowercase;
            private String uppercase;
            private String camelCase;

            static
            {
                PARAMETER_CDAP_ID.capitalised = "Cdapid";
                PARAMETER_CDAP_ID.lowercase = "cdapid";
                PARAMETER_CDAP_ID.uppercase = "CDAPID";
                PARAMETER_CDAP_ID.camelCase = "cdapID";
                PARAMETER_SUBSCRIBER.capitalised = "Subscriber";
                PARAMETER_SUBSCRIBER.lowercase = "subscriber";
                PARAMETER_SUBSCRIBER.uppercase = "SUBSCRIBER";
                PARAMETER_SUBSCRIBER.camelCase = "subscriber";
                PARAMETER_PASSWORD.capitalised = "Password";
                PARAMETER_PASSWORD.lowercase = "password";
                PARAMETER_PASSWORD.uppercase = "PASSWORD";
                PARAMETER_PASSWORD.camelCase = "password";
            }

            private String withStyle(ParameterKeyStyle parameterKeyStyle)
            {
                switch(parameterKeyStyle)
                {
                    case CAPITALISED:
                        return capitalised;
                    case LOWERCASE:
                        return lowercase;
                    case UPPERCASE:
                        return uppercase;
                    case CAMELCASE:
                        return camelCase;
                }

                // The switch covers every style, so this return only satisfies the compiler and
                // falls back to the camel-case name.
                return camelCase;
            }
        }

        private enum ParameterKeyStyle {
            CAPITALISED,
            LOWERCASE,
            UPPERCASE,
            CAMELCASE
        }

        /**
         * The six constants cover every permutation of the three keys. Each constant's array lists
         * the order in which build() writes the parameters.
         */
        private enum ParameterOrdering {
            CDAPID_SUBSCRIBER_PASSWORD,
            CDAPID_PASSWORD_SUBSCRIBER,
            SUBSCRIBER_CDAPID_PASSWORD,
            SUBSCRIBER_PASSWORD_CDAPID,
            PASSWORD_CDAPID_SUBSCRIBER,
            PASSWORD_SUBSCRIBER_CDAPID;

            private ParameterKey[] parameterKeyOrderList;
            static
            {
                CDAPID_SUBSCRIBER_PASSWORD.parameterKeyOrderList = new ParameterKey[] {
                        ParameterKey.PARAMETER_CDAP_ID,
                        ParameterKey.PARAMETER_SUBSCRIBER,
                        ParameterKey.PARAMETER_PASSWORD
                };

                CDAPID_PASSWORD_SUBSCRIBER.parameterKeyOrderList = new ParameterKey[]{
                        ParameterKey.PARAMETER_CDAP_ID,
                        ParameterKey.PARAMETER_PASSWORD,
                        ParameterKey.PARAMETER_SUBSCRIBER
                };

                SUBSCRIBER_CDAPID_PASSWORD.parameterKeyOrderList = new ParameterKey[]{
                        ParameterKey.PARAMETER_SUBSCRIBER,
                        ParameterKey.PARAMETER_CDAP_ID,
                        ParameterKey.PARAMETER_PASSWORD
                };

                SUBSCRIBER_PASSWORD_CDAPID.parameterKeyOrderList = new ParameterKey[]{
                        ParameterKey.PARAMETER_SUBSCRIBER,
                        ParameterKey.PARAMETER_PASSWORD,
                        ParameterKey.PARAMETER_CDAP_ID
                };

                PASSWORD_CDAPID_SUBSCRIBER.parameterKeyOrderList = new ParameterKey[]{
                        ParameterKey.PARAMETER_PASSWORD,
                        ParameterKey.PARAMETER_CDAP_ID,
                        ParameterKey.PARAMETER_SUBSCRIBER
                };

                PASSWORD_SUBSCRIBER_CDAPID.parameterKeyOrderList = new ParameterKey[]{
                        ParameterKey.PARAMETER_PASSWORD,
                        ParameterKey.PARAMETER_SUBSCRIBER,
                        ParameterKey.PARAMETER_CDAP_ID
                };
            }

            private ParameterKey[] getParameterKeyOrderList()
            {
                return parameterKeyOrderList;
            }
        }

        /**
         * Holds at most one value per key; calling a setter again replaces the value, and a null
         * value makes build() skip the key.
         */
        private HashMap<ParameterKey, String> mParameters = new HashMap<>();
        private ParameterKeyStyle mParameterKeyStyle = ParameterKeyStyle.CAMELCASE;
        private ParameterOrdering mParameterOrdering = ParameterOrdering.CDAPID_SUBSCRIBER_PASSWORD;

        /**
         * Returns a fresh instance whose defaults are camel-case keys and cdap ID, subscriber,
         * password order.
         */
        public static LoginUri builder()
        {
            return new LoginUri();
        }

        private LoginUri cdapID(String cdapID)
        {
            mParameters.put(ParameterKey.PARAMETER_CDAP_ID, cdapID);
            return this;
        }

        private LoginUri subscriber(String subscriber)
        {
            mParameters.put(ParameterKey.PARAMETER_SUBSCRIBER, subscriber);
            return this;
        }

        /**
         * Stores the password already percent-encoded as UTF-8, so build() writes it unchanged.
         * For example, "/" becomes "%2F" and "\" becomes "%5C", while "MaX" is left as it is.
         */
        private LoginUri password(String password)
        {
            if(password == null)
            {
                mParameters.put(ParameterKey.PARAMETER_PASSWORD, null);
                return this;
            }

            try
            {
                String encodedPassword = URLEncoder.encode(password, "utf-8");
                mParameters.put(ParameterKey.PARAMETER_PASSWORD, encodedPassword);
            }
            catch(UnsupportedEncodingException e)
            {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; if it did, the map would keep any earlier password value.
                sLog.error(e);
            }
            return this;
        }

        private LoginUri parameterKeyStyle(ParameterKeyStyle parameterKeyStyle)
        {
            this.mParameterKeyStyle = parameterKeyStyle;
            return this;
        }

        private LoginUri parameterOrdering(ParameterOrdering parameterOrdering)
        {
            this.mParameterOrdering = parameterOrdering;
            return this;
        }

        /**
         * Walks the keys in the chosen order and joins the non-null ones as key=value pairs with
         * "&". For example, cdap ID "97001", no subscriber, password "MaX", UPPERCASE style and
         * PASSWORD_CDAPID_SUBSCRIBER order give "accessionlogin:login?PASSWORD=MaX&CDAPID=97001".
         */
        private String build()
        {
            ArrayList<String> queryParams = new ArrayList<>();
            ParameterKey[] parameterKeyOrderList = mParameterOrdering.getParameterKeyOrderList();

            for(ParameterKey parameterKey : parameterKeyOrderList )
            {
                String parameterValue = mParameters.get(parameterKey);
                if(parameterValue != null)
                {
                    String styledParameterKey = parameterKey.withStyle(mParameterKeyStyle);
                    queryParams.add(styledParameterKey + "=" + parameterValue);
                }
            }

            // With every value null the query list is empty, and the result is just
            // "accessionlogin:login?".
            return "accessionlogin:login?" + String.join("&",queryParams);

        }
    }
}
