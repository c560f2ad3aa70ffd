package org.dmfs.carddav.lib;

/**
 * The device lists of the licence check (hex SHA1 of the salted brand, manufacturer, model and product).
 */
public final class InvalidDevices
{
	public static final int brand = R.array.invalid_brands;
	public static final int manufacturer = R.array.invalid_manufacturers;
	public static final int model = R.array.invalid_models;
	public static final int product = R.array.invalid_products;

	private InvalidDevices()
	{
	}
}
