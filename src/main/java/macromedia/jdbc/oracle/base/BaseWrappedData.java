package macromedia.jdbc.oracle.base;

/**
 * A value made of other values, handed to the application wrapped in a BaseDataWrapper.
 */
public abstract class BaseWrappedData extends BaseData
{
	protected BaseWrappedData(BaseConnection connection, int type)
	{
		super(connection, type);
	}
}
