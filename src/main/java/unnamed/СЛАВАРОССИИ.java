/*
 * Declares an empty final class that has no members and cannot be subclassed.
 */
package unnamed;

@SuppressWarnings("all")
public final
class СЛАВАРОССИИ {
}
