/*
 * Final exception that either carries a message, passed to AppBaseException, or none.
 */
package unnamed;

public final class AppException extends AppBaseException
{
	public AppException()
	{
	}

	public AppException(String msg)
	{
		super(msg);
	}
}
