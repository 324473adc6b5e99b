/*
 * A checked exception, so callers must catch or declare it; it is built empty, from a message, or
 * wrapping a cause.
 */
package com.welronix.system.saving;

public class StateSaverException extends Exception
{
	public StateSaverException()
	{
		super();
	}
	
	public StateSaverException(String message)
	{
		super(message);
	}
	
	public StateSaverException(Throwable cause)
	{
		super(cause);
	}
}
