package org.dmfs.dav.bind;

import org.dmfs.http2.HttpMethod;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Properties used for BIND.
 */
public final class BindProperties
{

    /**
     * These are declared unsafe but idempotent, so the same request repeated has the same effect
     * as sending it once.
     */
    public final static HttpMethod bind = HttpMethod.ofUnsafeIdempotent("BIND");
    public final static HttpMethod unbind = HttpMethod.ofUnsafeIdempotent("UNBIND");
    public final static HttpMethod rebind = HttpMethod.ofUnsafeIdempotent("REBIND");

    /**
     * The identifier of a resource that does not change after various operations like MOVE or BIND.
     */
    static final ElementDescriptor resourceId = ElementDescriptor.register(QualifiedName.get("DAV:", "resource-id"), StringObjectBuilder.INSTANCE);

}
