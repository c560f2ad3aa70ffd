package org.dmfs.contacts;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.dmfs.properties.Property;
import org.dmfs.properties.text.AddressProperty;
import org.dmfs.properties.text.BirthdayProperty;
import org.dmfs.properties.text.CompanyProperty;
import org.dmfs.properties.text.DateProperty;
import org.dmfs.properties.text.EmailProperty;
import org.dmfs.properties.text.NameComponentsProperty;
import org.dmfs.properties.text.NameProperty;
import org.dmfs.properties.text.PhoneProperty;
import org.dmfs.properties.text.PhotoProperty;
import org.dmfs.properties.text.PositionProperty;
import org.dmfs.properties.text.RoleProperty;
import org.dmfs.properties.text.StreetProperty;
import org.dmfs.properties.text.SummaryProperty;
import org.dmfs.properties.text.TitleProperty;
import org.dmfs.properties.text.UidProperty;
import org.dmfs.properties.text.UrlProperty;
import org.dmfs.sync.properties.contact.CommentProperty;
import org.dmfs.sync.properties.contact.NicknameProperty;
import org.dmfs.sync.properties.contact.PhoneticFirstNameProperty;
import org.dmfs.sync.properties.contact.PostalAddressProperty;


/**
 * How a property interface of a contact value maps to the columns of a data row of the contacts provider. A data row may stand for several values
 * (the structured name row holds N, FN and the phonetic names), and several kinds may share a MIME type (birthday and anniversary events).
 */
final class DataKind
{
	/**
	 * The pseudo column of the type of a value: the provider's type column, or its label column for a type the table doesn't know.
	 */
	final static String TYPE = "#type";

	private final static String PREFIX = "vnd.android.cursor.item/";

	private final static String HOME_WORK = "1=home,2=work,3=other";

	final static DataKind[] KINDS = {
		new DataKind(NameComponentsProperty.class, "name", true, null, null, null, "getAlias=data3", "getNickname=data2", "getMiddleName=data5",
			"getPrefix=data4", "getSuffix=data6"),
		new DataKind(SummaryProperty.class, "name", true, null, null, null, "getSummary=data1"),
		new DataKind(PhoneticFirstNameProperty.class, "name", true, null, null, null, "getPhoneticFirstName=data7"),
		new DataKind(StreetProperty.class, "name", true, null, null, null, "getStreet=data8"),
		new DataKind(PhoneProperty.class, "name", true, null, null, null, "getPhone=data9"),
		new DataKind(AddressProperty.class, "phone_v2", false, null, "getRegion", "1=home,2=cell,3=work,4=fax,6=pager,7=other", "getPostalCode=data1",
			"getCity=is_primary", "getRegion=#type"),
		new DataKind(EmailProperty.class, "email_v2", false, null, "getName", HOME_WORK, "getEmail=data1"),
		new DataKind(PostalAddressProperty.class, "postal-address_v2", false, null, "getName", HOME_WORK, "getStreet=data4", "getPoBox=data5",
			"getNeighborhood=data6", "getCity=data7", "getRegion=data8", "getPostcode=data9", "getCountry=data10"),
		new DataKind(NameProperty.class, "organization", true, null, null, null, "getFirstName=data1", "getLastName=data5"),
		new DataKind(TitleProperty.class, "organization", true, null, null, null, "getTitle=data4"),
		new DataKind(RoleProperty.class, "organization", true, null, null, null, "getJobRole=data6"),
		new DataKind(CommentProperty.class, "note", false, null, null, null, "getComment=data1"),
		new DataKind(BirthdayProperty.class, "contact_event", false, "3", null, null, "getBirthday=data1"),
		new DataKind(DateProperty.class, "contact_event", false, "1", null, null, "getDate=data1"),
		new DataKind(UrlProperty.class, "website", false, null, "getName", "1=homepage,2=blog,3=profile,4=home,5=work,6=ftp,7=other", "getUrl=data1"),
		new DataKind(NicknameProperty.class, "nickname", false, null, null, null, "getNickname=data1"),
		new DataKind(UidProperty.class, "group_membership", false, null, null, null, "getUid=data1"),
		new DataKind(PositionProperty.class, "im", false, null, "getLabel", "0=aim,1=msn,2=yahoo,3=skype,4=qq,6=icq,7=jabber,-1=custom",
			"getDescription=data1", "getLabel=#type"),
		new DataKind(CompanyProperty.class, "relation", false, null, "getDepartment",
			"1=assistant,2=brother,3=child,4=domestic_partner,5=father,6=friend,7=manager,8=mother,9=parent,10=partner,11=referred_by,12=relative,"
				+ "13=sister,14=spouse,0=custom", "getCompanyName=data1", "getDepartment=#type"),
		new DataKind(PhotoProperty.class, "photo", false, null, null, null, "getPhotoData=data15", "getValue=data_sync2",
			"getFormat=data_sync4") };

	/**
	 * The property interface of the values of this kind.
	 */
	final Class<? extends Property> type;

	final String mimeType;

	/**
	 * Whether the values of all kinds of this MIME type share one data row.
	 */
	final boolean shared;

	/**
	 * The value of the type column (data2) that tells this kind from others of the same MIME type, or <code>null</code>.
	 */
	final String fixedType;

	/**
	 * The getter that returns the type of a value, or <code>null</code> for values without a type.
	 */
	final String typeGetter;

	/**
	 * The getters of the property interface, mapped to their columns.
	 */
	final Map<String, String> columns = new HashMap<String, String>();

	/**
	 * The column of the main value, which identifies a value among its kind.
	 */
	final String mainColumn;

	private final Map<String, String> typeNames = new HashMap<String, String>();
	private final Map<String, String> typeValues = new HashMap<String, String>();
	private String defaultType;


	private DataKind(Class<? extends Property> type, String mimeType, boolean shared, String fixedType, String typeGetter, String typeTable,
		String... getterColumns)
	{
		this.type = type;
		this.mimeType = PREFIX + mimeType;
		this.shared = shared;
		this.fixedType = fixedType;
		this.typeGetter = typeGetter;
		mainColumn = getterColumns[0].split("=")[1];
		for (String getterColumn : getterColumns)
		{
			String[] parts = getterColumn.split("=");
			columns.put(parts[0], parts[1]);
		}
		if (typeTable != null)
		{
			for (String entry : typeTable.split(","))
			{
				String[] parts = entry.split("=");
				typeNames.put(parts[0], parts[1]);
				typeValues.put(parts[1], parts[0]);
				defaultType = parts[0];
			}
		}
	}


	/**
	 * The column of the type: the protocol column (data5) for instant messaging, else data2.
	 */
	String typeColumn()
	{
		return "vnd.android.cursor.item/im".equals(mimeType) ? "data5" : "data2";
	}


	/**
	 * The column of a type the table doesn't know: the custom protocol (data6) for instant messaging, else the label (data3).
	 */
	String labelColumn()
	{
		return "vnd.android.cursor.item/im".equals(mimeType) ? "data6" : "data3";
	}


	/**
	 * Returns the kind a value of the other side belongs to, or <code>null</code>.
	 */
	static DataKind of(Property value)
	{
		for (DataKind kind : KINDS)
		{
			if (kind.type.isInstance(value))
			{
				return kind;
			}
		}
		return null;
	}


	/**
	 * Returns whether a data row holds a value of this kind.
	 */
	boolean matches(LocalData row)
	{
		if (!mimeType.equals(row.mimeType) || fixedType != null && !fixedType.equals(String.valueOf(row.values.get("data2"))))
		{
			return false;
		}
		for (String column : columns.values())
		{
			Object value = TYPE.equals(column) ? null : row.values.get(column);
			if (value != null && !"".equals(value) && !"is_primary".equals(column))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns the type of a row as a name (e.g. "work"), its label if the table doesn't know the type.
	 */
	String getType(LocalData row)
	{
		Object label = row.values.get(labelColumn());
		String name = typeNames.get(String.valueOf(row.values.get(typeColumn())));
		return name == null || "custom".equals(name) ? (label == null ? null : label.toString()) : name;
	}


	/**
	 * Stores a type name (e.g. "work") in a row, as a label if the table doesn't know it.
	 */
	void setType(LocalData row, String name)
	{
		if (typeGetter == null)
		{
			return;
		}
		String value = name == null ? defaultType : typeValues.get(name.toLowerCase());
		if (value == null)
		{
			value = typeValues.get("custom") == null ? "0" : typeValues.get("custom");
			row.values.put(labelColumn(), name);
		}
		row.values.put(typeColumn(), value);
	}


	/**
	 * Copies a value of the other side into a row, through the getters of the property interface.
	 */
	void copy(Property value, LocalData row)
	{
		try
		{
			copyValues(value, row);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("can not read " + value, e);
		}
	}


	private void copyValues(Property value, LocalData row) throws ReflectiveOperationException
	{
		row.mimeType = mimeType;
		if (fixedType != null)
		{
			row.values.put("data2", fixedType);
		}
		for (Map.Entry<String, String> entry : columns.entrySet())
		{
			if (!TYPE.equals(entry.getValue()))
			{
				row.values.put(entry.getValue(), toColumn(type.getMethod(entry.getKey()).invoke(value)));
			}
		}
		if (typeGetter != null)
		{
			setType(row, (String) type.getMethod(typeGetter).invoke(value));
		}
	}


	private static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}


	/**
	 * Returns a value in the form a column takes it: texts, numbers and dates as text, images as they are.
	 */
	private static Object toColumn(Object value)
	{
		if (value instanceof Date)
		{
			return dateFormat().format((Date) value);
		}
		return value == null || value instanceof byte[] ? value : value.toString();
	}


	/**
	 * Returns the value of a column in the form a getter returns it.
	 */
	static Object fromColumn(Object value, Method getter)
	{
		Class<?> returnType = getter.getReturnType();
		if (returnType == int.class)
		{
			return value == null || "".equals(value) ? 0 : Integer.parseInt(value.toString());
		}
		if (returnType == Date.class)
		{
			try
			{
				return value == null ? null : dateFormat().parse(value.toString());
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		return value == null || returnType == byte[].class ? value : value.toString();
	}
}
