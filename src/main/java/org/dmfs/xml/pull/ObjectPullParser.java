package org.dmfs.xml.pull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.parser.ParserContext;
import org.dmfs.xml.parser.ParserException;
import org.dmfs.xml.parser.XmlObjectParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Reads a document element by element: {@link #moveToNext(ElementDescriptor, ElementPath)} finds the next element of a kind
 * at a place in the document, {@link #pull(ElementDescriptor, ElementPath)} builds it into an object. Elements are built as by
 * {@link XmlObjectParser}, with the default {@link org.dmfs.xml.XmlContext}.
 */
public final class ObjectPullParser
{
	private final XmlPullParser mParser;

	private final ParserContext mContext;

	private final XmlObjectParser mObjectParser;

	/**
	 * The names of the open elements, from the root down.
	 */
	private final List<QualifiedName> mOpen = new ArrayList<QualifiedName>(8);

	/**
	 * Whether the parser stands on the start tag of the last open element.
	 */
	private boolean mAtStartTag;


	public ObjectPullParser(XmlPullParser parser, ParserContext context)
	{
		mParser = parser;
		mContext = context;
		mObjectParser = new XmlObjectParser(parser, null);
	}


	/**
	 * Moves to the start tag of the next element of the given descriptor whose open ancestors are the given path. Stays on such
	 * a start tag if the parser already stands on one.
	 * 
	 * @return <code>false</code> if the element that encloses the path or the document ends first.
	 */
	public boolean moveToNext(ElementDescriptor element, ElementPath path) throws XmlPullParserException, IOException, ParserException
	{
		while (!(mAtStartTag && isAt(element, path)))
		{
			int event = mParser.next();
			mAtStartTag = false;
			if (event == XmlPullParser.START_TAG)
			{
				mOpen.add(QualifiedName.get(mParser.getNamespace(), mParser.getName()));
				mAtStartTag = true;
			}
			else if (event == XmlPullParser.END_TAG)
			{
				mOpen.remove(mOpen.size() - 1);
				if (mOpen.size() < path.size())
				{
					return false;
				}
			}
			else if (event == XmlPullParser.END_DOCUMENT)
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Builds the next element of the given descriptor whose open ancestors are the given path. If the parser is inside such an
	 * element, the rest of that element is built.
	 * 
	 * @return The object or <code>null</code> if there is no such element.
	 */
	public Object pull(ElementDescriptor element, ElementPath path) throws XmlPullParserException, IOException, ParserException
	{
		int depth = path.size();
		if (!mAtStartTag && mOpen.size() == depth + 1 && mOpen.get(depth) == element.name && path.isPrefixOf(mOpen))
		{
			// resume the open element
			Object object = element.builder == null ? null : element.builder.get(element, null);
			object = mObjectParser.readContent(element, object, mContext);
			mOpen.remove(depth);
			return object;
		}
		if (!moveToNext(element, path))
		{
			return null;
		}
		Object result = mObjectParser.readElement(element, mContext);
		mOpen.remove(mOpen.size() - 1);
		mAtStartTag = false;
		return result;
	}


	private boolean isAt(ElementDescriptor element, ElementPath path)
	{
		int depth = mOpen.size() - 1;
		return depth == path.size() && mOpen.get(depth) == element.name && path.isPrefixOf(mOpen);
	}
}
