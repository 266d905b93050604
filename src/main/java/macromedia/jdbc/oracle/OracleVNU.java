package macromedia.jdbc.oracle;

import java.math.BigDecimal;
import java.math.MathContext;

import macromedia.jdbc.oracle.base.BaseExceptions;

/**
 * The encoder of Oracle NUMBER values.
 */
public class OracleVNU
{
	/**
	 * Writes the value as an Oracle NUMBER and returns its byte count: an exponent byte (base
	 * 100), then up to 20 base-100 digits, each plus 1; a negative value has its bytes
	 * complemented (101 minus each digit) and, under 20 digits, a trailing 102. Zero is 0x80. A
	 * value with more digits is rounded to fit.
	 */
	public static int writeNumber(byte[] buf, int off, BigDecimal value, OracleImplConnection implConn, BaseExceptions ef)
	{
		if (value.signum() == 0)
		{
			buf[off] = (byte) 0x80;
			return 1;
		}
		boolean negative = value.signum() < 0;
		BigDecimal abs = value.abs().stripTrailingZeros();
		String digits;
		int exp10;
		int pad;
		while (true)
		{
			digits = abs.unscaledValue().toString();
			// the power of ten of the first digit; an even one starts its base-100 digit with 0
			exp10 = digits.length() - 1 - abs.scale();
			pad = exp10 % 2 == 0 ? 1 : 0;
			if (digits.length() + pad <= 40)
				break;
			abs = abs.round(new MathContext(40 - pad)).stripTrailingZeros();
		}
		if (pad == 1)
			digits = "0" + digits;
		if (digits.length() % 2 != 0)
			digits += "0";
		int exp100 = Math.floorDiv(exp10, 2);
		int n = digits.length() / 2;
		buf[off] = (byte) (negative ? 62 - exp100 : exp100 + 193);
		for (int i = 0; i < n; i++)
		{
			int d = Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
			buf[off + 1 + i] = (byte) (negative ? 101 - d : d + 1);
		}
		if (negative && n < 20)
		{
			buf[off + 1 + n] = (byte) 102;
			return n + 2;
		}
		return n + 1;
	}
}
