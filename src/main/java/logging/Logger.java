/*
 * Forwards each tag and message to core.Logger.info unchanged.
 */
package logging;

public class Logger {
    public static void log(String tag, String msg) {
        core.Logger.info(tag, msg);
    }
}
