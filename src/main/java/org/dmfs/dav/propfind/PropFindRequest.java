package org.dmfs.dav.propfind;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.dav.elements.Depth;
import org.dmfs.dav.elements.PropFind;
import org.dmfs.davxml.ParserProvider;
import org.dmfs.davxml.XmlRequestBody;
import org.dmfs.http2.HeaderSink;
import org.dmfs.http2.HttpMethod;
import org.dmfs.http2.RequestBody;
import org.dmfs.http2.Response;
import org.dmfs.http2.ResponseHandler;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.XmlContext;

/**
 * A Http PROPFIND request
 */
public final class PropFindRequest extends org.dmfs.davxml.AbstractEntity
{
    private final PropFind properties;
    private final Depth depth;


    /**
     * Create a propfind without any property names. Use {@link #addProperties(ElementDescriptor[])} to add the properties later.
     */
    private PropFindRequest(ParserProvider parseFactory, Depth depth)
    {
        super(parseFactory);
        this.depth = depth;
        this.properties = new PropFind();
        this.properties.clearAllProp();
        this.properties.clearPropName();
    }


    /**
     * Create a new Propfind request.
     */
    public PropFindRequest(ParserProvider parseFactory, Depth depth, ElementDescriptor... properties)
    {
        this(parseFactory, depth);
        this.addProperties(properties);
    }


    /**
     * Add a list of properties to the propfind request.
     *
     * @param properties
     *            The properties to add.
     * @return the instance of the propfind request.
     */
    public final PropFindRequest addProperties(ElementDescriptor... properties)
    {
        if (this.properties.isPropName())
        {
            throw new IllegalStateException("no properties allowed in a propname request.");
        }
        if (properties != null)
        {
            for (ElementDescriptor property : properties)
            {
                this.properties.addProperty(property);
            }
        }
        return this;
    }


    @Override
    public final HttpMethod getMethod()
    {
        return DavElements.PROPFIND_METHOD;
    }


    @Override
    public final ResponseHandler execute(Response response)
    {
        // only a multistatus response carries the requested properties
        return response.getStatusCode() == 207 ? holder.getParser() : null;
    }


    @Override
    public final void applyHeaders(HeaderSink headerSink)
    {
        if (this.depth != null)
        {
            headerSink.setHeader("Depth", this.depth.toString());
        }
    }


    @Override
    public final RequestBody getBody()
    {
        return new XmlRequestBody(XmlContext.DEFAULT, DavElements.propFind, this.properties, this.properties.getPropertyNames());
    }
}
