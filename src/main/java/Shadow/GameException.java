/*
 * Declares a checked exception type that adds no fields or methods.
 */
package Shadow;

public class GameException extends Exception {
}
