package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.text.DateFormat;
import java.util.Date;

/**
 * Date-time logger.
 * <p>
 * Adds date (and time) to log message and pass it to chained logger (if any).
 */
public final class DateTimeLogger implements ILogger
{
	private final ILogger     logger ;

	private final DateFormat format ;

	/**
	 * Creates new instance of ILogger.
	 * <p>
	 * Date format is set to {@link DateFormat#getDateTimeInstance(int, int)} with
	 * DateFormat.SHORT and DateFormat.MEDIUM values.
	 */
	public DateTimeLogger( final ILogger logger )
	{
		this( java.text.DateFormat.getDateTimeInstance( java.text.DateFormat.SHORT , java.text.DateFormat.MEDIUM ) , logger ) ;
	}

	/**
	 * Creates new instance of ILogger.
	 * 
	 * @param format
	 * @param logger
	 */
	public DateTimeLogger( final java.text.DateFormat format , final ILogger logger )
	{
		this.format = format ;
		// There is no null check, so a null logger or format fails only when log is called.
		this.logger = logger ;
	}

	/*
	 * ILogger
	 */

	public void log( final int type , final String msg , final Throwable cause , final Object ... params )
	{
		// The current time is formatted on each call and joined to msg by one space; type, cause
		// and params pass through unchanged.
		logger.log( type , format.format( new Date() ) + " " + msg , cause , params ) ;
	}
}
