package macromedia.jdbc.oracle;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * Encoders of the DATE, nanosecond, BINARY_FLOAT and BINARY_DOUBLE bytes. Each returns the byte
 * count it wrote.
 */
public class OracleUtility
{
	/**
	 * Seven bytes: century+100, year of century+100, month, day, hour+1, minute+1, second+1.
	 */
	public static int writeDate(Timestamp ts, byte[] buf, int off)
	{
		LocalDateTime t = ts.toLocalDateTime();
		buf[off] = (byte) (t.getYear() / 100 + 100);
		buf[off + 1] = (byte) (t.getYear() % 100 + 100);
		buf[off + 2] = (byte) t.getMonthValue();
		buf[off + 3] = (byte) t.getDayOfMonth();
		buf[off + 4] = (byte) (t.getHour() + 1);
		buf[off + 5] = (byte) (t.getMinute() + 1);
		buf[off + 6] = (byte) (t.getSecond() + 1);
		return 7;
	}

	/**
	 * Four bytes, big-endian.
	 */
	public static int writeNanos(int nanos, byte[] buf, int off)
	{
		return writeBits(nanos, 4, buf, off);
	}

	/**
	 * The IEEE bits, big-endian, with the sign bit flipped for a non-negative value and all bits
	 * flipped for a negative one, so that the bytes sort as the values do.
	 */
	public static int writeFloat(float f, byte[] buf, int off)
	{
		int bits = Float.floatToIntBits(f);
		return writeBits(bits < 0 ? ~bits : bits ^ 0x80000000, 4, buf, off);
	}

	public static int writeDouble(double d, byte[] buf, int off)
	{
		long bits = Double.doubleToLongBits(d);
		return writeBits(bits < 0 ? ~bits : bits ^ Long.MIN_VALUE, 8, buf, off);
	}

	private static int writeBits(long bits, int count, byte[] buf, int off)
	{
		for (int i = 0; i < count; i++)
			buf[off + i] = (byte) (bits >> (8 * (count - 1 - i)));
		return count;
	}
}
