package org.dmfs.contacts;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.properties.Property;


/**
 * A data row of a local contact. Each value it holds is handed to the sync engine as a {@link Property} that implements the property interface of its
 * {@link DataKind}, reading the row's columns.
 */
final class LocalData
{
	/**
	 * The id of the row, -1 for a row not stored yet.
	 */
	final long id;

	String mimeType;

	/**
	 * The columns, texts or (data15 of a photo) images.
	 */
	final Map<String, Object> values = new HashMap<String, Object>();


	LocalData(long id, String mimeType)
	{
		this.id = id;
		this.mimeType = mimeType;
	}


	/**
	 * Returns the value of the given kind that this row holds.
	 * 
	 * @param groups
	 *            The groups of the account, which give the titles of group memberships.
	 */
	Property asProperty(final DataKind kind, final LocalGroups groups)
	{
		return (Property) Proxy.newProxyInstance(kind.type.getClassLoader(), new Class<?>[] { kind.type }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				String name = method.getName();
				String column = kind.columns.get(name);
				if (DataKind.TYPE.equals(column) || "getName".equals(name) && "getName".equals(kind.typeGetter))
				{
					return kind.getType(LocalData.this);
				}
				if ("vnd.android.cursor.item/group_membership".equals(kind.mimeType) && column != null)
				{
					return groups.getTitle(Long.parseLong(values.get(column).toString()));
				}
				if (column != null)
				{
					return DataKind.fromColumn(values.get(column), method);
				}
				if ("getValue".equals(name) || "getRawValue".equals(name))
				{
					Object value = values.get(kind.mainColumn);
					return value == null ? null : value.toString();
				}
				if ("isCompatibleWith".equals(name))
				{
					return kind.type.isInstance(args[0]);
				}
				if ("isEqualTo".equals(name) || "equals".equals(name))
				{
					return proxy == args[0];
				}
				if ("hashCode".equals(name))
				{
					return System.identityHashCode(proxy);
				}
				if ("toString".equals(name))
				{
					return kind.mimeType + values;
				}
				if ("parseFrom".equals(name))
				{
					throw new UnsupportedOperationException("local values are written by their contact");
				}
				// supports, getLength, isValid and getters this kind doesn't store
				if (method.getReturnType() == boolean.class)
				{
					return "isValid".equals(name);
				}
				return DataKind.fromColumn(null, method);
			}
		});
	}
}
