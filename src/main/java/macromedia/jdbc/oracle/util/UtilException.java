package macromedia.jdbc.oracle.util;

/**
 * A failure of a buffer or a reader of the util and net8 layers.
 */
public class UtilException extends Exception
{
	public UtilException(String message)
	{
		super(message);
	}
}
