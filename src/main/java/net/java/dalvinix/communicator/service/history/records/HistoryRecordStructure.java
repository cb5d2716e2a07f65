package net.java.dalvinix.communicator.service.history.records;

/**
 * The names of the values each record of a history holds, in order.
 */
public class HistoryRecordStructure
{
    private final String[] propertyNames;

    /**
     * @param propertyNames the names, in order
     */
    public HistoryRecordStructure(String[] propertyNames)
    {
        this.propertyNames = propertyNames.clone();
    }

    /**
     * @return the names, in order
     */
    public String[] getPropertyNames()
    {
        return propertyNames.clone();
    }
}
