/*
 * Converts timestamps to and from UTC ISO 8601 strings with milliseconds. The epoch-millisecond
 * and Date overloads pass through an Instant, become a UTC LocalDateTime and are printed with the
 * shared formatter, while parsing goes the other way.
 */
package net.java.dalvinix.communicator.plugin.wispa.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import net.java.dalvinix.communicator.util.Logger;

public class DateConverter
{
	
	private final static Logger sLog = Logger.getLogger(DateConverter.class);

	/**
	 * ISO 8601 format with milliseconds, in UTC
	 */
	private final static DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	    
	
	   public static String convertToISO(LocalDateTime date)
	   {
		   // The date's fields are printed unchanged and the trailing Z is a literal, so the value
		   // is taken to be UTC already.
		   return ISO_FORMAT.format(date);
	   }
	   
	   public static String convertToISO(long epochTimeInMilli)
	   {
		   // For example, 0 gives 1970-01-01T00:00:00.000Z.
		   return convertToISO(Instant.ofEpochMilli(epochTimeInMilli));
	   }
	   
	   public static String convertToISO(Date date)
	   {
		   return convertToISO(date.toInstant());
	   }
	   
	   private static String convertToISO(Instant instant)
	   {
		   LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
		   return convertToISO(dateTime);
	   }
	   
	   
	   public static LocalDateTime convertToDate(String iso)
	   {
		   LocalDateTime date = null;
		   try
		{
			date = LocalDateTime.parse(iso, ISO_FORMAT);
		}
		catch (DateTimeParseException e)
		{
			// A failed parse is only logged, so this returns null and callers must check for it.
			sLog.error("Error formatting date "+e);
		}
		   
		   return date;
	   }

}
