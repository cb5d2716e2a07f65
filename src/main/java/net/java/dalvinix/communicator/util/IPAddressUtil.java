package net.java.dalvinix.communicator.util;

/**
 * <tt>IPAddressUtil</tt> inherits from <tt>sun.net.util.IPAddressUtil</tt>,
 * an internal JDK class, and makes its methods available from this package.
 */
public class IPAddressUtil extends sun.net.util.IPAddressUtil{
    
}
