/*
 * Declares the WISPAMotion enum, whose only constant is SHUTDOWN.
 */
package net.java.dalvinix.communicator.service.wispaservice;

public enum WISPAMotion 
{
	SHUTDOWN,
}
