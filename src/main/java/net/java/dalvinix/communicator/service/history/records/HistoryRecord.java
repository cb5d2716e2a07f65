package net.java.dalvinix.communicator.service.history.records;

import java.util.Date;

/**
 * One dated record of a history: values by name.
 */
public class HistoryRecord
{
    private final String[] propertyNames;

    private final String[] propertyValues;

    private final Date timestamp;

    /**
     * Makes a record dated now.
     *
     * @param propertyNames the names of the values
     * @param propertyValues the values, in the same order
     */
    public HistoryRecord(String[] propertyNames, String[] propertyValues)
    {
        this(propertyNames, propertyValues, new Date());
    }

    /**
     * @param propertyNames the names of the values
     * @param propertyValues the values, in the same order
     * @param timestamp when the record was made
     */
    public HistoryRecord(String[] propertyNames, String[] propertyValues, Date timestamp)
    {
        this.propertyNames = propertyNames.clone();
        this.propertyValues = propertyValues.clone();
        this.timestamp = timestamp;
    }

    /**
     * @return the names of the values
     */
    public String[] getPropertyNames()
    {
        return propertyNames.clone();
    }

    /**
     * @return the values, in the order of the names
     */
    public String[] getPropertyValues()
    {
        return propertyValues.clone();
    }

    /**
     * @return when the record was made
     */
    public Date getTimestamp()
    {
        return timestamp;
    }
}
