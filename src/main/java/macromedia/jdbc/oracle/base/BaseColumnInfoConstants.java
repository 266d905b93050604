package macromedia.jdbc.oracle.base;

/**
 * Column descriptions shared by all values.
 */
public final class BaseColumnInfoConstants
{
	/**
	 * No column: a value built only for its type.
	 */
	public static final BaseColumnInfo NONE = new BaseColumnInfo()
	{
		@Override
		public int getMaxLength()
		{
			return 0;
		}
	};
}
