/*
 * Fetches a SIP account's remaining credit over HTTP and tells registered listeners when the value
 * changes. The URL pattern comes from settings. Only when a pattern is set does the constructor
 * register for call events and start a timer. Both the timer and the call events run CheckTask,
 * which calls getCreditInfo and passes a valid result to fireCurrencyChange. A null or negative
 * result cancels the timer, and because the call handlers check timer for null, that also stops
 * call-triggered checks. lastValue is read and written under the listener-list lock and suppresses
 * notifications of an unchanged balance.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.java.dalvinix.communicator.impl.protocol.sip.security.MessageDigestAlgorithm;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.OperationSetCreditInfo;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.UserCredentials;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.service.protocol.event.CreditChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CreditChangeListener;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

public class OperationSetCreditInfoImpl
	implements
		OperationSetCreditInfo,
        CallListener
{
	/**
	 * Our class logger.
	 */
	private static final Logger logger = Logger.getLogger(OperationSetCreditInfoImpl.class);

	/**
	 * The <tt>ResourceManagementService</tt> used to read the credit check
	 * link setting.
	 */
	private ResourceManagementService resourcesService;

    /**
     * Supplies the account ID, stored password, security manager and telephony operation set used
     * below.
     */
    private final ProtocolProviderServiceSipImpl protocolProvider;

    /**
     * Shared by every instance, and SimpleDateFormat is not thread-safe, so each use synchronizes
     * on it.
     */
    private static SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * A list of listeners to currency changes.
     */
    private final List<CreditChangeListener> creditChangeListeners
        = new Vector<CreditChangeListener>();

    /**
     * MessageFormat pattern; when null, getCreditInfo returns null and no timer or call listener
     * is ever set up.
     */
    private String creditCheckLink = null;

    /**
     * Non-null only while checks are active; the call handlers use it as the on switch.
     */
    private Timer timer = null;

    /**
     * Starts as NaN, and NaN == x is false for every x, so the first valid value always fires an
     * event.
     */
    private double lastValue = Double.NaN;

    OperationSetCreditInfoImpl(ProtocolProviderServiceSipImpl provider)
    {
        this.protocolProvider = provider;

        creditCheckLink = getResources().getSettingsString(
                "impl.protocol.sip.CREDIT_CHECK_LINK");

        // Without a link the object stays inert: no call listener and no timer.
        if (creditCheckLink == null)
            return;

        OperationSetBasicTelephony opSetTelephony =
                protocolProvider.getOperationSet(
                                OperationSetBasicTelephony.class);

        opSetTelephony.addCallListener(this);

        timer = new Timer();
        // First check after 1000 ms, then every 60000 ms, on the timer's own background thread.
        timer.schedule(new CheckTask(), 1000, 60000);
    }

    /**
     * Adds a listener for currency updates.
     *
     * @param listener currency changes listener to add.
     */
    public void addCreditChangeListener(CreditChangeListener listener)
    {
        synchronized(creditChangeListeners)
        {
            // The contains check keeps duplicates out, so each listener is notified once per
            // change.
            if(!creditChangeListeners.contains(listener))
                creditChangeListeners.add(listener);
        }
    }

    /**
     * Removes a currency updates listener.
     *
     * @param listener currency changes listener to remove.
     */
    public void removeCreditChangeListener(CreditChangeListener listener)
    {
        synchronized(creditChangeListeners)
        {
            creditChangeListeners.remove(listener);
        }
    }

    /**
     * Returns null when disabled or on any request or parse failure, -1.0 when no password can be
     * obtained, otherwise the parsed number; CheckTask stops on both null and negatives.
     */
    public Double getCreditInfo()
    {
        if (creditCheckLink == null)
            return null;

        String password = protocolProvider.getAccountID()
                .getAccountPropertyString("PASSWORD");

        // Without a stored password the security authority is asked; a password marked persistent
        // is saved to the account so later checks skip this step.
        if (password == null) {
            UserCredentials credentials = new UserCredentials();
            credentials.setUserName(protocolProvider.getAccountID().getUserID());
            credentials =
                protocolProvider.getSipSecurityManager()
                    .getSecurityAuthority().obtainCredentials("SIP", credentials);
            if (credentials == null)
                return -1.0;

            char[] pass = credentials.getPassword();
            if (pass == null)
                return -1.0;

            password = new String(pass);
            if (credentials.isPasswordPersistent())
                protocolProvider.getAccountID().putAccountProperty(
                                    "PASSWORD", password);
        }

        // the link carries a hash of the password combined with today's date
        synchronized (dataFormat)
        {
            // Appends the eight-digit yyyyMMdd form of the current date, so the value passed to H
            // changes from day to day.
            password += dataFormat.format(new Date());
        }

        String userName = protocolProvider.getAccountID().getUserID();

        // Argument {0} of the pattern receives the user ID and {1} the value H returns for the
        // password plus date.
        String urlStr = MessageFormat.format(creditCheckLink,
                userName, MessageDigestAlgorithm.H(password));

        try {
            URL url = new URL(urlStr);

            BufferedReader in = null;

            try {
                in = new BufferedReader(
                        new InputStreamReader(url.openStream()));

                String line;
                StringBuilder res = new StringBuilder();
                // Lines are joined without separators, so a body "12.5\n" becomes "12.5"; the body
                // must be one number that Double.valueOf accepts, or the exception is caught
                // below.
                while ((line = in.readLine()) != null)
                    res.append(line);

                return Double.valueOf(res.toString());
            } finally {
                // Closing in finally releases the stream on success and on parse failure alike.
                if (in != null)
                    in.close();
            }
        }
        catch(Exception e)
        {
            // Any exception, including a malformed URL built from the pattern, ends here and the
            // method returns null.
            logger.error("Problem requesting or parsing credit info", e);
        }
        return null;
    }

    /**
     * Returns a reference to the ResourceManagementService.
     * @return a reference to the ResourceManagementService.
     */
    private ResourceManagementService getResources() {
    	if (resourcesService == null)
    		resourcesService =
    			SipActivator.getResources();
    	return resourcesService;
    }

    public Currency getCurrency()
    {
        // The same currency for every account: that of the France locale.
        return Currency.getInstance(Locale.FRANCE);
    }

    /**
     * Fires <tt>CreditChangeEvent</tt> if the value differs from the last one.
     * @param value the new credit value
     */
    private void fireCurrencyChange(double value)
    {
        synchronized (creditChangeListeners) {
            // Exact comparison: a run of 12.5 followed by 12.5 notifies once, and the second call
            // returns here.
            if(lastValue == value)
                return;

            lastValue = value;

            CreditChangeEvent evt =
                new CreditChangeEvent(
                    this,
                    value,
                    getCurrency());

            // Listeners are called synchronously while the lock is held, on whichever thread ran
            // the check.
            for (CreditChangeListener l : creditChangeListeners) {
                l.creditChanged(evt);
            }
        }
    }

    public void incomingCallReceived(CallEvent event)
    {
        // Runs the check on the event's thread rather than the timer's, so the HTTP request
        // happens before this handler returns.
        if(timer != null)
            new CheckTask().run();
    }

    public void outgoingCallCreated(CallEvent event)
    {
        if(timer != null)
            new CheckTask().run();
    }

    public void callEnded(CallEvent event)
    {
        if(timer != null)
            new CheckTask().run();
    }

    /**
     * Queries the credit; stops further periodic checks when no valid value
     * can be obtained.
     */
    private class CheckTask
        extends TimerTask
    {
        @Override
        public void run()
        {
            Double val = getCreditInfo();
            // A missing value or a negative one, such as the -1.0 for no password, ends all
            // further checking.
            if (val == null || val < 0)
            {
                synchronized (OperationSetCreditInfoImpl.this)
                {
                    // The null test inside the lock lets only the first failing task cancel and
                    // clear the timer; later failures find it null.
                    if (timer != null)
                    {
                        timer.cancel();
                        timer = null;
                    }
                }
                return;
            }

            fireCurrencyChange(val);
        }
    }

    public double getCreditAlertValue() {
        // Reads the integer setting creditLowLimit and widens it to double.
        return SipActivator.getResources().getSettingsInt(
            "creditLowLimit");
    }

    public String getRechargeLink() {
        return SipActivator.getResources()
                .getSettingsString("rechargeLink");
    }

    public String getCreditInfoString() {
		// Always null.
		return null;
	}

    public ProtocolProviderService getProtocolProvider()
    {
        return protocolProvider;
    }
}
