/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package unnamed;

public class WapException extends Exception 
{
	public WapException (String message)
	{
		super(message);
	}
	
	public WapException (Throwable cause) 
	{
		super(cause);
	}
}
