/*
 * Pairs update and error outcomes, each in forced and optional variants, beside up to date.
 */
package net.java.dalvinix.communicator.service.update;

public enum UpdateState
{
	UP_TO_DATE,
	UPDATE_FORCED,
	UPDATE_OPTIONAL,
	ERROR_FORCED,
	ERROR_OPTIONAL
}
