// Stand-in for Sentry's transport gate interface (shrunk name): tells whether events may be sent now.
package io.sentry.transport;

public interface q_2 {
    boolean isConnected();
}
