/*
 * Declares a callback contract with start and stop notifications for implementers.
 */
package solrivia;

public interface AdStateListener {
    void onStart();
    void onStop();
}
