package net.java.dalvinix.communicator.service.certificate;

/**
 * A kind of key store that client certificates can be loaded from.
 */
public class KeyStoreType
{
}
