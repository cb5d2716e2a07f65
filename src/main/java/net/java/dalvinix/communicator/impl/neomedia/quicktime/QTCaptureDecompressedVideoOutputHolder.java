/*
 * Declares an empty package-private class that has no fields or methods.
 */
package net.java.dalvinix.communicator.impl.neomedia.quicktime;

class QTCaptureDecompressedVideoOutputHolder
{
}
