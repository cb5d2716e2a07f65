package net.java.dalvinix.communicator.service.protocol;

import java.util.Currency;

import net.java.dalvinix.communicator.service.protocol.event.CreditChangeListener;

/**
 * The prepaid credit of an account, as its provider reports it.
 */
public interface OperationSetCreditInfo
    extends OperationSet
{
    /**
     * @param listener told when the credit changes
     */
    void addCreditChangeListener(CreditChangeListener listener);

    /**
     * @param listener no longer told
     */
    void removeCreditChangeListener(CreditChangeListener listener);

    /**
     * Asks the provider's credit service for the credit now.
     *
     * @return the credit, a negative value if it can't be asked for, or
     * null if it isn't known
     */
    Double getCreditInfo();

    /**
     * @return the credit as the provider words it, or null to show the
     * formatted value
     */
    String getCreditInfoString();

    /**
     * @return the currency of the credit
     */
    Currency getCurrency();

    /**
     * @return the credit at or below which the user is warned
     */
    double getCreditAlertValue();

    /**
     * @return the page where the credit is recharged, or null
     */
    String getRechargeLink();

    /**
     * @return the provider of the account
     */
    ProtocolProviderService getProtocolProvider();
}
