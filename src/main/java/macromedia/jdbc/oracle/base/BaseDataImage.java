package macromedia.jdbc.oracle.base;

import macromedia.jdbc.oracle.util.BinaryBuffer;

/**
 * A value kept as an image of bytes and decoded when a getter asks.
 */
public abstract class BaseDataImage extends BaseData
{
	protected BinaryBuffer image;

	// A value decoded from the image, kept while converted is true.
	protected boolean converted;
	protected Object convertedValue;

	protected BaseDataImage(BaseConnection connection, int type)
	{
		super(connection, type);
	}
}
