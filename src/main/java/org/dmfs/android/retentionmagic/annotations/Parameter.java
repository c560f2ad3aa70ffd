package org.dmfs.android.retentionmagic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is set from the intent extras of a {@link org.dmfs.android.retentionmagic.FragmentActivity} or the arguments of a
 * {@link org.dmfs.android.retentionmagic.RetentionFragment} when it is created.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter
{
	/**
	 * The key of the extra or argument.
	 */
	String key();
}
