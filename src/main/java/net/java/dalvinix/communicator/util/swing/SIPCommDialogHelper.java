package net.java.dalvinix.communicator.util.swing;

/**
 * Empty package-private class with no members.
 */
class SIPCommDialogHelper
{
}
