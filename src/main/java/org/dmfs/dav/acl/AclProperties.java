/*
 * Registers, once at class load, the element descriptors used to parse WebDAV ACL data: the
 * principal element, four pseudo-principal elements, the privilege element with one child
 * descriptor per privilege name, and the two property descriptors that AclPropertySets
 * republishes. Each pseudo-principal builder ignores its input and returns a constant URI from
 * PseudoPrincipalUris. Privilege names are registered with privilege as their parent, so inside a
 * privilege element each one is built with QualifiedNameObjectBuilder and the set builder collects
 * the results. The current-user-privilege-set property then merges those privilege values through
 * PropertySetMerger.
 */
package org.dmfs.dav.acl;

import org.dmfs.dav.elements.DavElements;
import org.dmfs.dav.propset.PropertySetMerger;
import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.QualifiedNameObjectBuilder;
import org.dmfs.xml.builder.SetObjectBuilder;
import org.dmfs.xml.builder.ChildObjectBuilder;

/**
 * WebDAV ACL properties to read user privileges.
 * 
 */
public final class AclProperties
{
    /**
     * Descriptor of the DAV:principal element.
     */
    public final static ElementDescriptor principal = ElementDescriptor.register(PrincipalName.principalName, new ChildObjectBuilder(
        QualifiedNameObjectBuilder.INSTANCE));

    /**
     * This uses the same name as PrivilegeNames.all, but it is registered without a parent and
     * maps the element to the pseudo-principal URI, while allPrivilege registers that name under
     * privilege.
     */
    public final static ElementDescriptor all = ElementDescriptor.register(QualifiedName.get("DAV:", "all"), new AllPrincipalType());

    /**
     * Like all, this and the two descriptors that follow turn an empty element into a constant URI
     * rather than into a name.
     */
    public final static ElementDescriptor authenticated = ElementDescriptor.register(QualifiedName.get("DAV:", "authenticated"),
        new AuthenticatedPrincipalType());

    public final static ElementDescriptor unauthenticated = ElementDescriptor.register(QualifiedName.get("DAV:", "unauthenticated"),
        new UnauthenticatedPrincipalType());

    public final static ElementDescriptor self = ElementDescriptor.register(QualifiedName.get("DAV:", "self"), new SelfPrincipalType());

    /**
     * Its value is a set built by applying QualifiedNameObjectBuilder to the element's children.
     */
    public final static ElementDescriptor privilege = ElementDescriptor.register(QualifiedName.get("DAV:", "privilege"), new SetObjectBuilder(
        QualifiedNameObjectBuilder.INSTANCE, (byte) 0));

    /**
     * Each privilege below is registered with privilege as its parent, which ties it to the
     * privilege context and makes its value its QualifiedName.
     */
    public final static ElementDescriptor allPrivilege = ElementDescriptor.registerWithParent(PrivilegeNames.all, QualifiedNameObjectBuilder.INSTANCE,
        privilege);

    public final static ElementDescriptor bindPrivilege = ElementDescriptor.registerWithParent(PrivilegeNames.bind, QualifiedNameObjectBuilder.INSTANCE,
        privilege);

    public final static ElementDescriptor readAclPrivilege = ElementDescriptor.registerWithParent(PrivilegeNames.readAcl,
        QualifiedNameObjectBuilder.INSTANCE, privilege);

    public final static ElementDescriptor readCurrentUserPrivilegeSetPrivilege = ElementDescriptor.registerWithParent(
        PrivilegeNames.readCurrentUserPrivilegeSet, QualifiedNameObjectBuilder.INSTANCE, privilege);

    public final static ElementDescriptor writePrivilege = ElementDescriptor.registerWithParent(PrivilegeNames.write, QualifiedNameObjectBuilder.INSTANCE,
        privilege);

    public final static ElementDescriptor writeAclPrivilege = ElementDescriptor.registerWithParent(PrivilegeNames.writeAcl,
        QualifiedNameObjectBuilder.INSTANCE, privilege);

    public final static ElementDescriptor writePropertiesPrivilege = ElementDescriptor.registerWithParent(PrivilegeNames.writeProperties,
        QualifiedNameObjectBuilder.INSTANCE, privilege);

    public final static ElementDescriptor writeContentPrivilege = ElementDescriptor.registerWithParent(PrivilegeNames.writeContent,
        QualifiedNameObjectBuilder.INSTANCE, privilege);

    public final static ElementDescriptor unbindPrivilege = ElementDescriptor.registerWithParent(PrivilegeNames.unbind,
        QualifiedNameObjectBuilder.INSTANCE, privilege);

    public final static ElementDescriptor unlockPrivilege = ElementDescriptor.registerWithParent(PrivilegeNames.unlock,
        QualifiedNameObjectBuilder.INSTANCE, privilege);

    /**
     * The property set definition of DAV:current-user-privilege-set, which contains a DAV:privilege property of each privilege currently held by the current
     * user.
     */
    static final ElementDescriptor currentUserPrivilegeSetProperty = ElementDescriptor.register(QualifiedName.get("DAV:", "current-user-privilege-set"),
        new PropertySetMerger(privilege));

    /**
     * The property set definition of DAV:principal-collection-set, which contains a set of HREFs.
     */
    static final ElementDescriptor principalCollectionSetProperty = ElementDescriptor.register(QualifiedName.get("DAV:", "principal-collection-set"),
        new SetObjectBuilder(DavElements.href, (byte) 0));
}
