/*
 * Declares no members of its own.
 */
package unnamed;

public class Skin {
}
