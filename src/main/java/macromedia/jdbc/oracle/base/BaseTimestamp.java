package macromedia.jdbc.oracle.base;

import java.sql.Timestamp;

/**
 * A timestamp value of the driver.
 */
public class BaseTimestamp extends Timestamp
{
	public BaseTimestamp(long time)
	{
		super(time);
	}
}
