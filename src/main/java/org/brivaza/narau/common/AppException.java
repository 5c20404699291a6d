/*
 * Checked exception carrying only a message, for failures callers must handle.
 */
package org.brivaza.narau.common;

public class AppException extends Exception
{
	private static final long serialVersionUID = -5984214580240462094L;

	public AppException(String message)
	{
		super(message);
	}
}
