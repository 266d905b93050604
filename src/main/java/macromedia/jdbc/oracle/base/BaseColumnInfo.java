package macromedia.jdbc.oracle.base;

/**
 * What a data value needs to know of its column.
 */
public interface BaseColumnInfo
{
	int getMaxLength();
}
