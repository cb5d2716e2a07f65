package net.java.dalvinix.communicator.util.launchutils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.SubmissionPublisher;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The values of an {@code accessionlogin:login?cdapID=..&subscriber=..&password=..}
 * link the program was started with. Keys are matched in any case and the
 * password is URL-decoded. Each parsed link's CDAP ID is published to
 * subscribers of {@link #publisher}.
 */
public final class ProvisioningParams
{
    private static final Logger sLog = Logger.getLogger(ProvisioningParams.class);

    public static final String LOGIN_SCHEME = "accessionlogin:";

    public static SubmissionPublisher<String> publisher = new SubmissionPublisher<>();

    private static String sCdapID;

    private static String sSubscriber;

    private static String sPassword;

    private ProvisioningParams()
    {
    }

    /**
     * Reads the values of a login link. A link that is not a login link, or
     * that names none of the values, is refused and leaves nothing set.
     */
    public static synchronized void parseProvisioningLink(String link)
    {
        int query = link == null ? -1 : link.indexOf('?');
        if (query < 0 || !link.toLowerCase().startsWith(LOGIN_SCHEME))
        {
            sLog.warn("Refused login link without parameters");
            return;
        }

        String cdapID = null, subscriber = null, password = null;
        for (String pair : link.substring(query + 1).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            String key = pair.substring(0, eq).toLowerCase();
            String value = pair.substring(eq + 1);
            switch (key)
            {
            case "cdapid":
                cdapID = value;
                break;
            case "subscriber":
                subscriber = value;
                break;
            case "password":
                try
                {
                    password = URLDecoder.decode(value, "UTF-8");
                }
                catch (UnsupportedEncodingException | IllegalArgumentException e)
                {
                    sLog.error("Refused login link with a badly encoded password");
                    return;
                }
                break;
            default:
                sLog.debug("Ignored login link parameter ", key);
            }
        }

        if (cdapID == null && subscriber == null && password == null)
        {
            sLog.warn("Refused login link without parameters");
            return;
        }

        sCdapID = cdapID;
        sSubscriber = subscriber;
        sPassword = password;
        sLog.info("Parsed login link for CDAP ID " + cdapID);
        publisher.submit(cdapID == null ? "" : cdapID);
    }

    public static synchronized String getCdapID()
    {
        return sCdapID;
    }

    public static synchronized String getSubscriber()
    {
        return sSubscriber;
    }

    public static synchronized String getPassword()
    {
        return sPassword;
    }

    /** Whether the link gave what is needed to log in without asking. */
    public static synchronized boolean shouldAutomaticallyLoginViaLink()
    {
        return sSubscriber != null && sPassword != null;
    }

    public static synchronized void clear()
    {
        sCdapID = null;
        sSubscriber = null;
        sPassword = null;
    }
}
