package hci.five.eyeguardian.model;

/**
 * This class holds static state shared between components.
 *
 */
public class StaticClass {
	/**
	 * Shared mutable flag with no synchronisation; readers see whatever was written last.
	 */
	public static boolean alreadyLeave = false;
}
