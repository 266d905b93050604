package macromedia.jdbc.broker.utilities;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one log message at a time and writes it to the wrapped logger. Each part goes on a line
 * of its own; a title starts a new message.
 */
public class BrokerLogger {
    private final Logger logger;
    private final StringBuilder message = new StringBuilder();

    public BrokerLogger(Logger logger) {
        this.logger = logger;
    }

    public boolean isSevereLoggable() {
        return logger.isLoggable(Level.SEVERE);
    }

    public boolean isConfigLoggable() {
        return logger.isLoggable(Level.CONFIG);
    }

    public boolean isInfoLoggable() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean isFinestLoggable() {
        return logger.isLoggable(Level.FINEST);
    }

    /** Starts a new message with this title. */
    public void setTitle(String title) {
        message.setLength(0);
        message.append(title);
    }

    public void addLine(String line) {
        if (message.length() > 0) {
            message.append('\n');
        }
        message.append(line);
    }

    public void addProperty(String name, String value) {
        addLine(name + ": " + value);
    }

    public void addIntProperty(String name, int value) {
        addLine(name + ": " + value);
    }

    public void addArrayProperty(String name, String[] values) {
        addLine(name + ": " + Arrays.toString(values));
    }

    public void startMessage(String title) {
        setTitle(title);
    }

    public void appendMessage(String line) {
        addLine(line);
    }

    public void addString(String name, String value) {
        addProperty(name, value);
    }

    public void addValue(String name, Object value) {
        addLine(name + ": " + value);
    }

    /** Writes the message built so far and starts empty. */
    public void log(Level level, String sourceMethod) {
        int dot = sourceMethod.lastIndexOf('.');
        logger.logp(level, sourceMethod.substring(0, Math.max(dot, 0)), sourceMethod.substring(dot + 1),
                message.toString());
        message.setLength(0);
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
