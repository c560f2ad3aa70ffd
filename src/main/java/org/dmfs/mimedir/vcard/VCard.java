package org.dmfs.mimedir.vcard;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.EntityFactory;
import org.dmfs.mimedir.MimeDirComponent;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.MimeDirProperty;


/**
 * A vCard (RFC 6350, read leniently for 3.0 and 2.1) together with the ETag of the resource it was loaded from. It holds the table that
 * gives each property name its class; any name not in it is a {@link TextEntity}.
 */
public class VCard extends MimeDirComponent
{
	private final static Map<String, Class<?>> PROPERTY_CLASSES = new HashMap<String, Class<?>>();

	static
	{
		for (String name : new String[] { "N", "ADR", "ORG", "GENDER", "CLIENTPIDMAP" })
		{
			PROPERTY_CLASSES.put(name, StructuredTextEntity.class);
		}
		PROPERTY_CLASSES.put("CATEGORIES", TextListEntity.class);
		PROPERTY_CLASSES.put("NICKNAME", TextListEntity.class);
	}

	private String etag;


	/**
	 * Creates an empty vCard, as the parser does.
	 */
	public VCard()
	{
		this(0);
	}


	/**
	 * Creates an empty vCard.
	 * 
	 * @param flags
	 *            Flags of the creator; a vCard is built the same whatever they are.
	 */
	public VCard(int flags)
	{
		super("VCARD");
	}


	/**
	 * Registers the vCard component with the {@link EntityFactory}. Calling it again does no harm.
	 */
	public static void initialize()
	{
		EntityFactory.registerComponent("VCARD", VCard.class);
	}


	/**
	 * Creates a property of the class the table gives for its name.
	 * 
	 * @param group
	 *            The group, "" for none.
	 * @param name
	 *            The name.
	 * @param value
	 *            A {@link String} (unescaped), a {@link String} array (components of a structured value or values of a list) or a
	 *            {@link java.util.Collection} (values of a list).
	 */
	public static MimeDirEntity createEntity(String group, String name, Object value)
	{
		Class<?> propertyClass = PROPERTY_CLASSES.get(name.toUpperCase());
		MimeDirProperty result = MimeDirProperty.create(propertyClass == null ? TextEntity.class : propertyClass, group, name);
		result.setValue(value);
		return result;
	}


	@Override
	protected Class<?> getPropertyClass(String propertyName)
	{
		Class<?> result = PROPERTY_CLASSES.get(propertyName);
		return result == null ? TextEntity.class : result;
	}


	public String getEtag()
	{
		return etag;
	}


	public void setEtag(String etag)
	{
		this.etag = etag;
	}


	@Override
	public String getContentType()
	{
		return "text/vcard; charset=utf-8";
	}
}
