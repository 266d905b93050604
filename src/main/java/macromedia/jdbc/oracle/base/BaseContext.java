package macromedia.jdbc.oracle.base;

/**
 * The context of a call: where its exceptions come from.
 */
public interface BaseContext
{
	BaseExceptions getExceptionFactory();
}
