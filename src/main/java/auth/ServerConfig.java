/*
 * Holds one process-wide mutable clientKey that stays null until something assigns it.
 */
package auth;

public class ServerConfig {
    public static String clientKey = null;
}
