package net.java.dalvinix.communicator.service.protocol;

/**
 * Parks calls in orbits, to be picked up from another phone.
 */
public interface OperationSetCallPark
    extends OperationSet
{
    /**
     * Whether call park is available to the account.
     *
     * @return whether it is
     */
    boolean isCallParkAvailable();

    /**
     * Whether the user turned call park on.
     *
     * @return whether it is on
     */
    boolean isEnabled();
}
