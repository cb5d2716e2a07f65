package net.java.dalvinix.communicator.util;

/**
 * Empty package-private class with no members.
 */
class GenericBufferHelper
{
}
