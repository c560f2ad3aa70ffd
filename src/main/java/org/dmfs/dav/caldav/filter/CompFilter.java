package org.dmfs.dav.caldav.filter;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;

/**
 * A CalDAV comp-filter element.
 * 
 * <pre>
 * <!ELEMENT comp-filter ((is-not-defined | (time-range?, prop-filter*, comp-filter*))>
 * <!ATTLIST comp-filter name CDATA #REQUIRED>
 * </pre>
 * 
 */
public final class CompFilter extends FilterItem
{
	/**
	 * The name of the component.
	 */
	public String componentName;

	/**
	 * <code>true</code> if this filter must match components that are not defined.
	 */
	public boolean notDefined;

	/**
	 * An optional <code>time-range</code> element.
	 */
	public TimeRange timeRange;

	/**
	 * The list of sub-filters that apply to this component. These filters can be of type <code>prop-filter</code> or <code>comp-filter</code>.
	 */
	public FilterItem[] filters;

	/**
	 * The qualified name of the <code>name</code> attribute.
	 */
	static final QualifiedName NAME = QualifiedName.get("name");

	/**
	 * The property for <code>comp-filter</code> elements.
	 */
	public final static ElementDescriptor COMP_FILTER = ElementDescriptor.create(QualifiedName.get("urn:ietf:params:xml:ns:caldav", "comp-filter"),
		new CompFilterHandler());


	/**
	 * Returns the descriptor under which this filter is written. CompFilterHandler calls
	 * getProperty() on every sub-filter, so each FilterItem subclass must return the descriptor of
	 * its own element.
	 */
	@Override
	public final ElementDescriptor getProperty()
	{
		return COMP_FILTER;
	}

}
