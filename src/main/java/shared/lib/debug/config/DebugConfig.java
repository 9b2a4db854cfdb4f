package shared.lib.debug.config;

/**
 * The app's debug-log switch. Off in the app as shipped.
 */
public class DebugConfig {
    public static boolean logEnabled = false;
}
