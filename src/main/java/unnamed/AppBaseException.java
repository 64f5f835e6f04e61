package unnamed;

/**
 * Unchecked base of the application's runtime errors (AppException).
 */
public class AppBaseException extends RuntimeException
{
	public AppBaseException()
	{
	}

	public AppBaseException(String msg)
	{
		super(msg);
	}
}
