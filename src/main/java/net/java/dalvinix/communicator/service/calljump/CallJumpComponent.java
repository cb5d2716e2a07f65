package net.java.dalvinix.communicator.service.calljump;

/**
 * A component that moves calls between the user's devices and is told of the results. Its
 * members are added as their callers come into the build.
 */
public interface CallJumpComponent
{
}
