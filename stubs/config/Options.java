// Stand-in for Sentry's options (shrunk name): only handed to the connectivity check.
package config;

public class Options {
}
