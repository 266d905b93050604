package macromedia.jdbc.oracle.util;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils
{
	/**
	 * Returns the file for a path.
	 */
	public static File getFile(String path)
	{
		return new File(path);
	}
}
