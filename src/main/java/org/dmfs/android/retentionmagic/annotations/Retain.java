package org.dmfs.android.retentionmagic.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value is kept when a {@link org.dmfs.android.retentionmagic.FragmentActivity} or a
 * {@link org.dmfs.android.retentionmagic.RetentionFragment} is recreated (e.g. on rotation).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Retain
{
	/**
	 * The key to keep the value under; the field name if empty.
	 */
	String key() default "";


	/**
	 * Whether the value is also kept in the shared preferences, so that a new instance starts with it.
	 */
	boolean permanent() default false;
}
