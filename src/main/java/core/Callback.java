/*
 * Core alias of the common ResultCallback, adding no methods of its own.
 */
package core;

public interface Callback<T> extends common.ResultCallback<T> {
}
