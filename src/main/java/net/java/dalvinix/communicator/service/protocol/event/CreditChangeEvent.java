package net.java.dalvinix.communicator.service.protocol.event;

import java.util.Currency;
import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.OperationSetCreditInfo;

/**
 * An account's credit changed.
 */
public class CreditChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 0L;

    private final double credit;

    private final Currency currency;

    /**
     * @param source the credit operation set of the account
     * @param credit the new credit
     * @param currency its currency
     */
    public CreditChangeEvent(OperationSetCreditInfo source, double credit, Currency currency)
    {
        super(source);
        this.credit = credit;
        this.currency = currency;
    }

    /**
     * @return the new credit
     */
    public double getCredit()
    {
        return credit;
    }

    /**
     * @return its currency
     */
    public Currency getCurrency()
    {
        return currency;
    }

    /**
     * @return the credit operation set of the account
     */
    public OperationSetCreditInfo getSourceOpSet()
    {
        return (OperationSetCreditInfo) getSource();
    }
}
