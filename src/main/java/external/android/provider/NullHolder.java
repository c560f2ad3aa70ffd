package external.android.provider;

/**
 * Holds a typed <code>null</code> Integer.
 *
 */
public interface NullHolder
{

	/**
	 * A typed null selects Integer overloads where a bare null is ambiguous.
	 */
	public final static Integer nullInteger = null;

}
