package macromedia.jdbc.oracle.util;

/**
 * A failure while converting or buffering data.
 */
public class BufferException extends Exception
{
	public BufferException(Throwable cause)
	{
		super(cause);
	}
}
