/*
 * Gives a named, empty subclass of java.util.Observable with no added behavior.
 */
package solrivia;

import java.util.Observable;

public class ObservableState extends Observable {
}
