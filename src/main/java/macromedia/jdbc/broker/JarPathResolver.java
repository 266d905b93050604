/*
 * Builds a Java classpath from a driver file path: the driver file first, then every other .jar
 * file in the same directory. DataServerMap uses it to start a data server process.
 */
package macromedia.jdbc.broker;

import java.io.File;
import java.io.FileFilter;

/**
 * <p>Title: JarPathResolver</p>
 *
 * <p>Description: Resolves all the jar files that our driver might depend upon. </p>
 */

public class JarPathResolver implements FileFilter {
    public JarPathResolver() {
    }

    /**
     * Returns an empty string when driverPath is not an existing file. For /lib/d.jar with a.jar
     * beside it, the result is /lib/d.jar, then /lib/a.jar, joined by the platform path separator
     * in listFiles order.
     */
    String buildClasspath(String driverPath) {
        StringBuilder b = new StringBuilder(200);

        File [] brokerjars = null;
        File indriver = new File(driverPath);
        if (indriver.isFile()) {
            File parentdir = indriver.getAbsoluteFile().getParentFile();
            if (parentdir.isDirectory()) {
                brokerjars = parentdir.listFiles(this);
            }
        }

        String driverFile = indriver.getAbsolutePath();

        if (brokerjars != null) {
            b.append(driverFile);
            for (int i=0;i<brokerjars.length;i++) {
                // Skips the driver's own entry, since it has already been appended first.
                if (! driverFile.equals(brokerjars[i].getAbsolutePath())) {
                    b.append(File.pathSeparatorChar);
                    b.append(brokerjars[i].getAbsolutePath());
                }
            }
        }
        return b.toString();
    }


    @Override
    public boolean accept(File fileName) {
        return fileName.isFile() && fileName.getName().endsWith(".jar");
    }
}
