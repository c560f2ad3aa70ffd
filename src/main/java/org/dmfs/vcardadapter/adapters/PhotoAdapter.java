package org.dmfs.vcardadapter.adapters;

import java.util.Base64;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.PhotoProperty;


/**
 * Adapter of the vCard property PHOTO with inline (base64) data or a URI (VALUE=uri), which the photo sync downloads. The type (e.g. "jpeg") is the
 * format of the image.
 */
public final class PhotoAdapter extends PropertyAdapter implements PhotoProperty
{
	public PhotoAdapter(MimeDirEntity entity)
	{
		super(entity);
	}


	public PhotoAdapter(Property property)
	{
		super("PHOTO", ((PhotoProperty) property).getFormat(), property.getValue() != null ? property.getValue()
			: ((PhotoProperty) property).getPhotoData() == null ? null : Base64.getEncoder().encodeToString(((PhotoProperty) property).getPhotoData()));
	}


	/**
	 * @return the image, <code>null</code> if the value is no base64 data (e.g. a URI).
	 */
	@Override
	public byte[] getPhotoData()
	{
		String data = component(0);
		try
		{
			return data == null ? null : Base64.getDecoder().decode(data);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}


	/**
	 * @return the URI of the image, <code>null</code> for inline data.
	 */
	@Override
	public String getValue()
	{
		return getPhotoData() == null ? component(0) : null;
	}


	@Override
	public String getEncoding()
	{
		return "b";
	}


	@Override
	public String getFormat()
	{
		return getName();
	}


	@Override
	public String getRawValue()
	{
		return getName();
	}


	@Override
	protected void writeParameters(MimeDirProperty newEntity)
	{
		if (getPhotoData() == null)
		{
			newEntity.setParameter("VALUE", "uri");
		}
		else
		{
			newEntity.setParameter("ENCODING", "b");
		}
	}
}
