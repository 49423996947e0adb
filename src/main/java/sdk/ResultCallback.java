/*
 * Names core.Callback in the sdk package without adding any methods.
 */
package sdk;

public interface ResultCallback<T> extends core.Callback<T> {
}
