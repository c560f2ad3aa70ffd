/*
 * Adapts one vCard stored on a CardDAV server into a group of property adapters, so a sync engine
 * can read, merge and write the card's fields as generic properties. A static registry maps vCard
 * property names and property classes to adapter classes, based on CardDavSettings. Reading goes
 * through getEntities, which downloads the card once and wraps each known vCard entity in an
 * adapter. Writing goes through parseFrom or addEntity, which wrap foreign properties, and commit
 * then writes every adapter into the vCard and creates, updates or deletes the card on the server.
 * isValid releases the adapters and drops the cached card so the next read downloads it again.
 */
package org.dmfs.vcardadapter;

import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.carddav.CardDavSettings;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.log.Log2;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.InvalidValueException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.TextListEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.EntityException;
import org.dmfs.sync.EntitySink;
import org.dmfs.sync.EntitySource;
import org.dmfs.properties.Property;
import org.dmfs.properties.text.AddressProperty;
import org.dmfs.properties.text.BirthdayProperty;
import org.dmfs.sync.properties.contact.CommentProperty;
import org.dmfs.properties.text.CompanyProperty;
import org.dmfs.properties.text.DateProperty;
import org.dmfs.properties.text.EmailProperty;
import org.dmfs.properties.text.GroupProperty;
import org.dmfs.properties.text.NameComponentsProperty;
import org.dmfs.properties.text.NameProperty;
import org.dmfs.sync.properties.contact.NicknameProperty;
import org.dmfs.properties.text.NoteProperty;
import org.dmfs.properties.text.PhoneProperty;
import org.dmfs.sync.properties.contact.PhoneticFirstNameProperty;
import org.dmfs.properties.text.PhotoProperty;
import org.dmfs.properties.text.PositionProperty;
import org.dmfs.sync.properties.contact.PostalAddressProperty;
import org.dmfs.properties.text.RoleProperty;
import org.dmfs.properties.text.StreetProperty;
import org.dmfs.properties.text.SummaryProperty;
import org.dmfs.properties.text.TitleProperty;
import org.dmfs.properties.text.UidProperty;
import org.dmfs.properties.text.UrlProperty;
import org.dmfs.text.FormatException;
import org.dmfs.text.TextFormatter;
import org.dmfs.vcardadapter.adapters.AddressAdapter;
import org.dmfs.vcardadapter.adapters.AnniversaryAdapter;
import org.dmfs.vcardadapter.adapters.BirthdayAdapter;
import org.dmfs.vcardadapter.adapters.CategoriesAdapter;
import org.dmfs.vcardadapter.adapters.EmailAdapter;
import org.dmfs.vcardadapter.adapters.FormattedNameAdapter;
import org.dmfs.vcardadapter.adapters.ImppAdapter;
import org.dmfs.vcardadapter.adapters.MemberAdapter;
import org.dmfs.vcardadapter.adapters.NameAdapter;
import org.dmfs.vcardadapter.adapters.NicknameAdapter;
import org.dmfs.vcardadapter.adapters.NoteAdapter;
import org.dmfs.vcardadapter.adapters.OrganizationAdapter;
import org.dmfs.vcardadapter.adapters.PhoneticFirstNameAdapter;
import org.dmfs.vcardadapter.adapters.PhoneticLastNameAdapter;
import org.dmfs.vcardadapter.adapters.PhoneticMiddleNameAdapter;
import org.dmfs.vcardadapter.adapters.PhotoAdapter;
import org.dmfs.vcardadapter.adapters.PropertyAdapter;
import org.dmfs.vcardadapter.adapters.RelatedNamesAdapter;
import org.dmfs.vcardadapter.adapters.RoleAdapter;
import org.dmfs.vcardadapter.adapters.TelephoneAdapter;
import org.dmfs.vcardadapter.adapters.TitleAdapter;
import org.dmfs.vcardadapter.adapters.UrlAdapter;

/**
 * An {@link Property} implementation that represents a vCard resource.
 */
public final class VCardAdapter implements GroupProperty, EntitySource {
    /**
     * A map of adapter classes, indexed by the represented property class.
     */
    private static final Map adapterClasses;
    /**
     * A map of adapter classes, indexed by the property name.
     */
    private static final Map adapterClassesByName;
    /**
     * Set only once registerAllAdapters has run with CardDavSettings.basicFields on; while it
     * stays false, each constructor registers the adapters again.
     */
    private static boolean initialized;

    static {
        // The maps must exist before registerAllAdapters runs, because registerAdapter writes
        // straight into them; VCard.initialize follows after the adapters are registered.
        adapterClasses = new HashMap();
        adapterClassesByName = new HashMap();
        initialized = false;
        registerAllAdapters();
        VCard.initialize();
    }

    /**
     * A map of adapters where properties share the same type. (see {@link #indexByName(PropertyAdapter)})
     */
    private Map adaptersByName;
    /**
     * A Nullable map of label entities, keyed by their group names.
     */
    private Map labelEntities;
    /**
     * A map of adapters for label entities.
     */
    private Map adaptersByLabel;
    /**
     * Adapters created for this card, filled by getEntities or addEntity; always reach it through
     * getEntries, because isValid sets it back to null.
     */
    private Set entries;
    private String uid = null;
    /**
     * Lifecycle code returned by getLength: 6 marks a card built from a foreign property, 1 is set
     * after a successful upload and 4 after deletion; the other constructor takes its value from
     * the caller.
     */
    private int state = 5;
    /**
     * Property this card was last parsed from; commit casts it to EntitySource to report the new
     * etag back.
     */
    private GroupProperty source = null;
    /**
     * Parsed card, downloaded lazily by getEntities or created empty in commit; isValid sets it
     * back to null.
     */
    private VCard vCard = null;
    private String path = null;
    private String etag = null;
    /**
     * True when the card is a contact group; commit skips all server work for such cards.
     */
    private boolean group = false;
    /**
     * "apple" when getEntities detects a group in the downloaded card; otherwise copied from the
     * source's group type in parseFrom.
     */
    private String kind = null;

    /**
     * Set by markDeleted; commit performs the deletion on the server and then clears it.
     */
    private boolean deletePending = false;
    @SuppressWarnings("unused")
	private boolean dirty = false;
    /**
     * Client used for every server call on this card: fetch, create, update, delete and URL
     * resolution.
     */
    private final CardDavClient davResource;

    /**
     * Create a new {@link VCardAdapter} for the resource with the given path.
     *
     * @param davResource A {@link CardDavClient} to access the properties of this vCard.
     * @param path        The path relative to davResource.
     * @param etag        The etag of the resource.
     * @param state       The initial state.
     */
    public VCardAdapter(CardDavClient davResource, String path, String etag, int state) {
        // Running the registration again is harmless, because the class map is keyed by property
        // class and the name map stores sets of classes, so each adapter is recorded only once.
        if (!initialized)
            registerAllAdapters();
        this.path = path;
        this.etag = etag;
        this.davResource = davResource;
        this.state = state;
    }

    /**
     * Create a new {@link VCardAdapter} from a {@link Property}.
     *
     * @param vEntry      The {@link Property} that contains all necessary entries.
     * @param davResource The {@link CardDavClient} of this contacts group.
     * @throws IOException If <code>vEntry</code> is not a {@link GroupProperty}.
     */
    public VCardAdapter(Property vEntry, CardDavClient davResource) throws IOException {
        // Only group properties carry the child properties and the group name this adapter needs.
        if (!GroupProperty.class.isInstance(vEntry))
            throw new IOException("incompatible syncClass");
        if (!initialized)
            registerAllAdapters();
        // The source's raw value becomes the path; it is used later by isCompatibleWith and by
        // commit.
        path = ((GroupProperty) vEntry).getRawValue();
        this.davResource = davResource;
        // state must be 6 before parseFrom runs: parseFrom calls getEntities, which downloads only
        // when state is not 6, so a new card is never fetched from the server.
        state = 6;
        parseFrom(vEntry);
    }

    /**
     * Create an adapter for the given entity, indexing X-ABLABEL entries and grouped entities to match labels in the next step.
     *
     * @param property The property to index.
     * @return The created adapter or <code>null</code> if no adapter could be created.
     */
    private Property indexAdapter(MimeDirEntity property) {
        // Called once for each entity during the first pass of getEntities; it fills labelEntities
        // and adaptersByLabel for the label pass that follows.
        String name = property.getName();
        // An X-ABLABEL entity is a label for a sibling in the same group, e.g. "item1.TEL" and
        // "item1.X-ABLABEL" both map to the key "ITEM1"; if a group holds several labels, the last
        // one wins.
        if (TextEntity.class.isInstance(property) && TextUtils.equals(name, "X-ABLABEL")) {
            String group = property.getGroup();
            TextEntity tEntry = (TextEntity) property;
            if (!TextUtils.isEmpty(group)) {
                if (labelEntities == null)
                    labelEntities = new HashMap();
                labelEntities.put(group.toUpperCase(), tEntry);
            }
        }
        // None of the registrations shown covers X-ABLABEL, so a label entity ends up here with no
        // class set and the method returns null.
        Set clazzes = (Set) adapterClassesByName.get(name);

        if (clazzes != null) {
            // The loop tries each class registered for the name; the first one whose MimeDirEntity
            // constructor succeeds is used, and a failing one is only logged before the next is
            // tried.
            for (Iterator i = clazzes.iterator(); i.hasNext(); ) {
                Class clazz = (Class) i.next();
                try {
                    Constructor constructor = clazz.getConstructor(MimeDirEntity.class);

                    // The adapter class must have a public constructor that takes a MimeDirEntity;
                    // if it does not, NoSuchMethodException is printed and the next class is
                    // tried.
                    PropertyAdapter adapter = (PropertyAdapter) constructor.newInstance(property);
                    getEntries().add(adapter);
                    // Only IMPP-style adapters are indexed by value, so removeEntity can later
                    // delete every duplicate that carries the same address.
                    if (adapter instanceof ImppAdapter) {
                        indexByName(adapter);
                    }
                    // Grouped adapters are recorded by their upper-cased group so the label pass
                    // can find them; if several adapters share a group, only the last one is kept.
                    String group = property.getGroup();
                    if (!TextUtils.isEmpty(group)) {
                        if (adaptersByLabel == null)
                            adaptersByLabel = new HashMap();
                        adaptersByLabel.put(group.toUpperCase(), adapter);
                    }
                    // Returning here stops the loop, so at most one adapter is created per entity.
                    return adapter;
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Fills both registry maps: a second call with the same property class replaces the earlier
     * adapter class, while a second call with the same name adds to that name's set.
     */
    private static void registerAdapter(Class adapterClass, Class propertyClass, String entityName) {
        adapterClasses.put(propertyClass, adapterClass);

        // and add it to adapterClassesByName
        Set clazzes = (Set) adapterClassesByName.get(entityName);
        // Each entity name gets its set on first registration; later names such as "X-MS-TEL"
        // reuse the same adapter class under a separate key.
        if (clazzes == null) {
            clazzes = new HashSet();
            adapterClassesByName.put(entityName, clazzes);
        }
        clazzes.add(adapterClass);
    }

    /**
     * Add missing properties required by CardDAV compliant servers.
     *
     * @param vCard The vCard to fix.
     */
    private static void addRequiredProperties(VCard vCard) {
        // Any parse, value or format error is only printed, so the card may be left with some of
        // these fixes applied and others not.
        try {
            // add PRODID
            vCard.setEntity(VCard.createEntity("", "PRODID", "-//vendor.example//mimedir.vcard//EN"));
            // add REV
            Time rev = new Time("UTC");
            // REV is set to the current UTC time each time this runs, so every upload carries a
            // fresh revision stamp.
            rev.setToNow();
            vCard.setEntity(VCard.createEntity("", "REV", rev.format2445()));
            // When there are several CATEGORIES entities, they are replaced by one entity built
            // from the whole collection.
            Collection cats = vCard.getEntities("CATEGORIES");
            if (cats != null && cats.size() > 1)
                vCard.setEntity(VCard.createEntity("", "CATEGORIES", cats));
            TextEntity fn = null;
            String fnValue = null;
            // FN is derived only when it is missing or empty; an existing non-empty FN is left
            // alone.
            if ((fn = (TextEntity) vCard.getEntity("FN")) == null || TextUtils.isEmpty(fn.getValue())) {
                Log2.warn("org.dmfs.vcardadapter.VCardAdapter", "adding FN");
                List<StructuredTextEntity> names = vCard.getEntities("N");
                if (names != null)
                    for (StructuredTextEntity n : names)
                        if (!n.isEmpty()) {
                            // Uses the first non-empty N entity, joining the component indices 3,
                            // 1, 2, 0 and 4 with single spaces.
                            fnValue = TextFormatter.join(n.getValues(), " ", 3, 1, 2, 0, 4);
                            break;
                        }

                // ORG is used only when N produced nothing; the loop overwrites fnValue on each
                // pass, so the first component of the last ORG entity wins.
                List<StructuredTextEntity> orgs = vCard.getEntities("ORG");

                // X-ABSHOWAS=COMPANY is added only when the FN really came from the organization.
                if (TextUtils.isEmpty(fnValue) && orgs != null) {
                    for (StructuredTextEntity n : orgs)
                        fnValue = n.getValue(0);
                    if (!TextUtils.isEmpty(fnValue))
                        vCard.setEntity(VCard.createEntity("", "X-ABSHOWAS", "COMPANY"));
                }
                // With neither N nor ORG, FN is still written, as an empty string.
                if (fnValue == null)
                    fnValue = "";
                vCard.setEntity(VCard.createEntity("", "FN", fnValue));
            }

            // A card without N gets one N entity holding a single empty component.
            if (vCard.getEntities("N").size() == 0) {
                Log2.warn("org.dmfs.vcardadapter.VCardAdapter", "adding N");
                vCard.addEntity(VCard.createEntity("", "N", new String[] {""}));
            }
            else {
                // a non-empty name means this is not shown as a company
                for (MimeDirEntity property : (List<MimeDirEntity>) vCard.getEntities("N")) {
                    // The first non-empty N removes X-ABSHOWAS and ends the method early; the
                    // remaining N entities are not checked.
                    StructuredTextEntity p = (StructuredTextEntity) property;
                    if (!p.isEmpty()) {
                        vCard.removeEntities("X-ABSHOWAS");
                        return;
                    }
                }
            }
        } catch (InvalidValueException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } catch (MimeDirParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index all properties which share the same name to find them later in the merge process.
     *
     * @param adapter The {@link PropertyAdapter} to index.
     */
    private void indexByName(PropertyAdapter adapter) {
        // The index is created lazily and is only filled for ImppAdapter instances.
        if (adaptersByName == null)
            adaptersByName = new HashMap();

        // The key is the adapter's raw value; adapters with equal values share one set, which
        // removeEntity deletes as a whole.
        String p = adapter.getRawValue();
        Set l = (Set) adaptersByName.get(p);

        // A new set is created the first time a value appears; later adapters with that value join
        // it.
        if (l == null) {
            l = new HashSet();
            adaptersByName.put(p, l);
        }

        l.add(adapter);
    }

    /**
     * Lazily recreates the adapter set, which isValid drops, so callers never see null.
     */
    private Set getEntries() {
        if (entries == null)
            entries = new HashSet();
        return entries;
    }

    /**
     * Register all supported property adapters.
     */
    private static void registerAllAdapters() {
        // The settings are read when this runs, so later changes to them have no effect once
        // initialized is true.
        if (CardDavSettings.basicFields) {
            // basic fields
            registerAdapter(AddressAdapter.class, PostalAddressProperty.class, "ADR");
            // BDAY needs syncContacts in addition to basicFields.
            if (CardDavSettings.syncContacts)
                registerAdapter(BirthdayAdapter.class, BirthdayProperty.class, "BDAY");
            registerAdapter(EmailAdapter.class, EmailProperty.class, "EMAIL");
            registerAdapter(FormattedNameAdapter.class, SummaryProperty.class, "FN");
            registerAdapter(NameAdapter.class, NameComponentsProperty.class, "N");
            // PHOTO adapters are registered only when syncEnabled is set.
            if (CardDavSettings.syncEnabled)
                registerAdapter(PhotoAdapter.class, PhotoProperty.class, "PHOTO");
            // TEL and X-MS-TEL both map to TelephoneAdapter; re-registering AddressProperty with
            // the same class leaves the class map unchanged.
            registerAdapter(TelephoneAdapter.class, AddressProperty.class, "TEL");
            registerAdapter(TelephoneAdapter.class, AddressProperty.class, "X-MS-TEL");
            // special fields: groups
            registerAdapter(MemberAdapter.class, NoteProperty.class, "MEMBER");
            registerAdapter(MemberAdapter.class, NoteProperty.class, "X-ADDRESSBOOKSERVER-MEMBER");

            // Every registration below also needs basicFields, because it sits inside that block.
            if (CardDavSettings.extendedFields) {
                // special fields
                registerAdapter(AnniversaryAdapter.class, DateProperty.class, "X-ANNIVERSARY");
                registerAdapter(AnniversaryAdapter.class, DateProperty.class, "ANNIVERSARY");

                // extended fields
                registerAdapter(NoteAdapter.class, CommentProperty.class, "NOTE");
                registerAdapter(OrganizationAdapter.class, NameProperty.class, "ORG");
                registerAdapter(RoleAdapter.class, RoleProperty.class, "ROLE");
                registerAdapter(TitleAdapter.class, TitleProperty.class, "TITLE");
                registerAdapter(UrlAdapter.class, UrlProperty.class, "URL");
                registerAdapter(NicknameAdapter.class, NicknameProperty.class, "NICKNAME");
                registerAdapter(CategoriesAdapter.class, UidProperty.class, "CATEGORIES");

                // instant messaging fields
                registerAdapter(ImppAdapter.class, PositionProperty.class, "IMPP");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-AIM");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-GADUGADU");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-GROUPWISE");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-ICQ");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-JABBER");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-MSN");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-SKYPE");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-SKYPE-USERNAME");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-TWITTER");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-QQ");
                registerAdapter(ImppAdapter.class, PositionProperty.class, "X-YAHOO");

                // phonetic fields
                registerAdapter(PhoneticFirstNameAdapter.class, PhoneticFirstNameProperty.class, "X-PHONETIC-FIRST-NAME");
                registerAdapter(PhoneticMiddleNameAdapter.class, StreetProperty.class, "X-PHONETIC-MIDDLE-NAME");
                registerAdapter(PhoneticLastNameAdapter.class, PhoneProperty.class, "X-PHONETIC-LAST-NAME");

                // relations
                registerAdapter(RelatedNamesAdapter.class, CompanyProperty.class, "X-ABRELATEDNAMES");
            }
            // The flag is set only on this branch; with basicFields off it stays false, and each
            // constructor calls this method again.
            initialized = true;
        }
    }

    /**
     * The value of this group property is the card's etag.
     */
    @Override
    public final String getValue() {
        return etag;
    }

    /**
     * No-op for this class; commit calls updateSync on its source instead.
     */
    @Override
    public final void updateSync(String propertyName, String value) {
    }

    /**
     * No-op; the adapters are built on demand by getEntities.
     */
    @Override
    public final void preload(List list) {
    }

    /**
     * Replaces this card's content with the children of a foreign group property, and rethrows any
     * failure unchecked through sneakyThrow.
     */
    @Override
    public final void parseFrom(Property aEntry) {
        try {
            // A non-group source is turned into an unchecked exception by the catch below.
            if (!GroupProperty.class.isInstance(aEntry))
                throw new Exception("incompatible entity");

            // remove all current entries first
            Property[] currentEntries = getEntities();
            // getEntities may download the card first; each existing adapter is then marked
            // deleted but stays in the entry set, so commit can still write the removal.
            for (Property d : currentEntries)
                ((PropertyAdapter) d).delete();
            // parse all properties from the other property
            Property[] otherEntries = ((GroupProperty) aEntry).getChildren();
            // Each child is wrapped by addEntity; a child with no matching registered property
            // class is skipped.
            for (Property e : otherEntries) {
                addEntity(e);
            }
            // The source is kept so commit can report the new etag back to it.
            source = (GroupProperty) aEntry;
            dirty = true;
            uid = ((GroupProperty) aEntry).getGroupName();
            // and take over the group flag
            group = ((GroupProperty) aEntry).isRepeatable();
            // The group name becomes the uid, which commit uses to build "<uid>.vcf" for a new
            // card.
            kind = ((GroupProperty) aEntry).getGroupType();
        } catch (Exception e) {
            throw VCardAdapter.<RuntimeException>sneakyThrow(e);
        }

    }

    /**
     * True only for 0 or 1: for typeCaps 3, (3 & 1) is 1, which is not 3, so the result is false.
     */
    @Override
    public final boolean supports(int typeCaps) {
        return (typeCaps & 1) == typeCaps;
    }

    /**
     * Returns whether anything was sent to the server; every failure is rethrown unchecked through
     * sneakyThrow.
     */
    @Override
    public final boolean commit(EntitySink recipient) {
        try {
            boolean result = false;

            // no further work for groups
            if (group)
                return result;

            // In the branch where the card is already deleted, this is also the value returned, so
            // a pending delete on such a card still reports true.
            result = deletePending;

            // The delete is sent only once; once state is 4, later commits take the next branch
            // and skip the server.
            if (deletePending && state != 4) {
                davResource.deleteCard(path);
                deletePending = false;
                dirty = false;
                state = 4;
                result = true;
            }
            else if ((state == 4))
                dirty = false;
            else {
                // A brand-new card starts empty with the flag word 0x1d, which is 157 when
                // CardDavClient.syncDeletions is set.
                if (vCard == null) {
                    vCard = new VCard((CardDavClient.syncDeletions ? 128 : 0) | 0x1d);
                }
                // Every adapter writes its changes into the vCard and reports whether it changed
                // anything.
                Iterator<PropertyAdapter> i = getEntries().iterator();

                while (i.hasNext()) {
                    PropertyAdapter adapter = i.next();

                    // writeTo is called before the OR is evaluated, so every adapter writes even
                    // when result is already true.
                    result = adapter.writeTo(vCard) || result;
                }
                // new vCard: set PRODID, REV and upload it
                if ((state == 6) && TextUtils.isEmpty(path)) {
                    // A new card is one built from a foreign property (state 6) that has no server
                    // path yet; it gets its required fields, a path built from the uid and a UID
                    // entity.
                    addRequiredProperties(vCard);
                    // A uid of "abc" resolves the URL for "abc.vcf"; a null uid gives "null.vcf".
                    path = davResource.resolveUrl(uid + ".vcf");
                    vCard.setEntity(VCard.createEntity("", "UID", uid));

                    // Up to three upload attempts: tries goes 3 to 2, 1 and 0, and each network
                    // error is swallowed until the third attempt, when it is rethrown.
                    int tries = 3;
                    boolean result2 = false;
                    // The loop also repeats when createCard returns a null or empty etag without
                    // throwing, and stops once a non-empty etag arrives.
                    do {
                        try {
                            tries--;
                            // A non-empty etag returned by createCard is the only case that ends
                            // the loop early.
                            etag = davResource.createCard(path, vCard);
                            Log2.verbose("org.dmfs.vcardadapter.VCardAdapter", "new etag:" + etag);
                            if (etag != null && etag.length() > 0) {
                                result2 = true;
                            }
                            else {
                                result2 = false;
                            }
                        } catch (ConnectTimeoutException e) {
                            if (tries <= 0)
                                throw e;
                        } catch (java.net.UnknownHostException e) {
                            if (tries <= 0)
                                throw e;
                        } catch (SocketTimeoutException e) {
                            if (tries <= 0)
                                throw e;
                        } catch (SocketException e) {
                            if (tries <= 0)
                                throw e;
                        } catch (SSLProtocolException e) {
                            // SSLProtocolException has to be caught before its superclass
                            // SSLException, or the later catch could never be reached and Java
                            // would reject it.
                            if (tries <= 0)
                                throw e;
                        } catch (SSLException e) {
                            if (tries <= 0)
                                throw e;
                        } catch (DavException ee) {
                            // A DavException is not retried; it is wrapped and rethrown at once.
                            throw (Exception) new Exception("something went terribly wrong!").initCause(ee);
                        } catch (Exception ee) {
                            // Any other exception is logged and retried, and only after the last
                            // attempt is it wrapped as "could not upload new resource".
                            Log2.verbose("org.dmfs.vcardadapter.VCardAdapter", ee.toString());
                            if (tries <= 0)
                                throw (Exception) new Exception("could not upload new resource").initCause(ee);
                        }
                    } while (tries > 0 && !result2);

                    // Reached when all three attempts returned no usable etag without throwing.
                    if (!result2)
                        throw new Exception("could not upload new resource");

                    // When createCard returns the literal text "no etag returned", the sink is
                    // told that the upload gave no etag.
                    if ("no etag returned".equals(etag))
                        recipient.onMissingEtag();

                    // From here on, state 1 means the card exists on the server, so the next
                    // commit takes the update path.
                    state = 1;
                    result = true;
                }
                else {
                    // An existing card is uploaded only when some adapter reported a change, and
                    // the old etag is sent along with it.
                    if (result) {
                        addRequiredProperties(vCard);
                        etag = davResource.updateCard(path, etag, vCard);
                        state = 1;
                    }
                }
                // After a create or update, the source learns the new etag under this card's path.
                if (result && source != null) {
                    // write back the changed etag
                    ((EntitySource) source).updateSync(getRawValue(), etag);
                }
                // dirty is cleared on every path through this branch, whether or not anything was
                // uploaded.
                dirty = false;
            }
            // True after a create, an update or a delete.
            return result;
        } catch (Exception e) {
            throw VCardAdapter.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Only marks the card; the server delete happens in the next commit.
     */
    public final void markDeleted() {
        deletePending = true;
        dirty = true;
    }

    /**
     * True only for masks 0, 1, 4 and 5: for mask 5, (5 & 5) is 5; for mask 2, (2 & 5) is 0, which
     * is not 2.
     */
    @Override
    public final boolean matchesMask(int mask) {
        return (mask & 5) == mask;
    }

    /**
     * Equal means the other side has length 1 (state 1 for this class), the same path and the same
     * etag.
     */
    @Override
    public final boolean isEqualTo(Property p) {
        return p.getLength() == 1 && isCompatibleWith(p) && TextUtils.equals(etag, ((GroupProperty) p).getValue());
    }

    /**
     * Compatibility depends only on the other property being a group with the same path.
     */
    @Override
    public final boolean isCompatibleWith(Property p) {
        return GroupProperty.class.isInstance(p) && TextUtils.equals(path, p.getRawValue());
    }

    /**
     * Downloads and parses the card on first call, builds the adapters and then returns the cached
     * set on each later call.
     */
    @Override
    public final Property[] getEntities() throws EntityException, MimeDirParseException, InvalidValueException, FormatException {
        // A download happens only when no card is cached, the card was not built locally (state 6)
        // and a server path exists.
        if (vCard == null && state != 6 && !TextUtils.isEmpty(path)) {
            try {
                // Download errors are rethrown unwrapped through sneakyThrow.
                vCard = davResource.fetchCard(path);
            } catch (Exception e) {
                // the download errors reach the sync run unwrapped, as those of sync do
                throw VCardAdapter.<RuntimeException>sneakyThrow(e);
            }
            // A fetch that returns null without throwing is reported as an EntityException.
            if (vCard == null) {
                Log2.error("org.dmfs.vcardadapter.VCardAdapter", "no vCard data returned for: " + path);
                throw new EntityException("no vCard data returned for: " + path);
            }
            // An etag already known from the constructor takes precedence over the one in the
            // downloaded card.
            if (TextUtils.isEmpty(etag)) {
                etag = vCard.getEtag();
            }

            // make sure the vCard has a UID
            if (vCard.getEntity("UID") == null) {
                // The UID gets a random UUID, so the uid read below is never null for a downloaded
                // card.
                Log2.warn("org.dmfs.vcardadapter.VCardAdapter", "VCard has no uid! Adding one right now.");
                vCard.addEntity(VCard.createEntity("", "UID", UUID.randomUUID().toString()));
            }

            // A card counts as a group when either X-ADDRESSBOOKSERVER-KIND or KIND equals
            // "group", ignoring case.
            TextEntity xabookkind = (TextEntity) vCard.getEntity("X-ADDRESSBOOKSERVER-KIND");
            TextEntity kindp = (TextEntity) vCard.getEntity("KIND");
            // identify groups
            group = xabookkind != null && "group".equalsIgnoreCase(xabookkind.getValue()) || kindp != null && "group".equalsIgnoreCase(kindp.getValue());
            // Groups found in downloaded data always get the kind "apple".
            if (group)
                kind = "apple";

            // A card is a company when any X-ABSHOWAS is COMPANY, when KIND is ORG, or when ORG is
            // present while N is missing or empty.
            boolean isCompany = false;

            // focus on company property first
            for (MimeDirEntity e : (List<MimeDirEntity>) vCard.getEntities("X-ABSHOWAS")) {
                // The OR keeps isCompany true once any X-ABSHOWAS entity matched.
                isCompany = "COMPANY".equalsIgnoreCase(((TextEntity) e).getValue()) || isCompany;
            }
            // second check vCard 4.0 KIND property
            isCompany = isCompany || kindp != null && "ORG".equalsIgnoreCase(kindp.getValue());

            // third just check if ORG field is set and N is empty
            if (vCard.getEntities("ORG").size() > 0) {
                // Only the N entity returned by getEntity is checked; a card with ORG and no N at
                // all also counts as a company.
                StructuredTextEntity nfp = (StructuredTextEntity) vCard.getEntity("N");
                if (nfp == null || nfp.isEmpty())
                    isCompany = true;
            }

            // FN is dropped from company cards only when extended fields are synced, the setting
            // under which ORG adapters are registered.
            if (isCompany && CardDavSettings.extendedFields) {
                Log2.verbose("org.dmfs.vcardadapter.VCardAdapter", "is company contact");
                // delete FN
                vCard.removeEntities("FN");
            }

            // split CATEGORIES properties with multiple comma separated values into single properties
            // and remove empty ones
            if (CardDavSettings.extendedFields) {
                // Iterates over a copy, because the loop removes and adds CATEGORIES entities on
                // the card itself.
                HashSet<MimeDirEntity> categories = new HashSet(vCard.getEntities("CATEGORIES"));
                for (MimeDirEntity e : categories) {
                    TextListEntity categoryProperty = (TextListEntity) e;
                    // E.g. "a,b" splits into two lists: the original is removed and "a" and "b"
                    // are added as separate entities; an empty or blank single value just removes
                    // the original.
                    TextListEntity[] categoryList = categoryProperty.split(",");
                    String[] values;
                    // A split that yields nothing means the property carries no category.
                    if (categoryList == null || categoryList.length == 0) {
                        // no category at all? remove the property
                        vCard.removeEntity(e);
                        continue;
                    }
                    else if (categoryList.length == 1 && ((values = categoryList[0].getValues(",")).length == 0 || TextUtils.isEmpty(values[0]))) {
                        // a single category but it is empty? remove the property
                        vCard.removeEntity(e);
                        // A single list whose first value is empty is dropped; a single non-empty
                        // list is kept as is.
                        continue;
                    }
                    else if (categoryList.length > 1) {
                        // more than one category?
                        vCard.removeEntity(e);
                        // When several parts exist, the original entity is replaced by one entity
                        // for each non-empty part.
                        Log2.verbose("org.dmfs.vcardadapter.VCardAdapter", "removing " + e.toString());

                        // Parts whose first value is empty are skipped, so "a,,b" adds only "a"
                        // and "b".
                        for (TextListEntity list : categoryList) {
                            // Each part is checked on its own, the same test used for the
                            // single-category case above.
                            if ((values = list.getValues(",")).length == 0 || TextUtils.isEmpty(values[0])) {
                                Log2.verbose("org.dmfs.vcardadapter.VCardAdapter", "not adding empty category");
                                continue;
                            }
                            // The split parts are added to the card itself, so the first pass
                            // below builds adapters for them.
                            vCard.addEntity(list);
                            Log2.verbose("org.dmfs.vcardadapter.VCardAdapter", "adding " + list.toString());
                        }
                    }
                }
            }

            // Any failure here leaves uid at its previous value.
            try {
                uid = ((TextEntity) vCard.getEntity("UID")).getValue();
            } catch (Exception e) {
            }

            // first pass: create adapters for all entities and index labels (X-ABLABEL) and grouped entities.
            ArrayList<MimeDirEntity> entries = (ArrayList<MimeDirEntity>) vCard.getAllEntities();
            // getAllEntities is cast to ArrayList; entities without a registered adapter produce
            // no entry.
            for (MimeDirEntity e : entries) {
                indexAdapter(e);
            }

            // second pass: reverse labeling information: find adapter with same group name and assign label.
            if (labelEntities != null && adaptersByLabel != null) {
                // we got labels
                for (String key : (Set<String>) labelEntities.keySet()) {
                    // Labels are matched to adapters by the same upper-cased group key used in
                    // indexAdapter.
                    TextEntity e = (TextEntity) labelEntities.get(key);
                    PropertyAdapter adapter = (PropertyAdapter) adaptersByLabel.get(key);
                    // A label with no adapter in its group is ignored.
                    if (adapter != null)
                        adapter.setLabel(e);
                }
            }
        }
        // vcard has been parsed, return properties from the set
        return (Property[]) getEntries().toArray(new Property[0]);
    }

    /**
     * This group property has no name; callers identify it by getRawValue or getSyncKey.
     */
    @Override
    public final String getName() {
        return null;
    }

    /**
     * Wraps a foreign property in the adapter registered for its property class; returns null when
     * no registered class matches or construction fails.
     */
    @Override
    public final Property addEntity(Property child) {
        // The map's iteration order decides which registered property class is tried first; the
        // first one the child is an instance of picks the adapter.
        Iterator<Class<?>> supportedClasses = adapterClasses.keySet().iterator();

        PropertyAdapter adapter = null;
        // A failed construction is only printed and the loop moves on to the next property class.
        while (supportedClasses.hasNext()) {
            Class<?> clazz = supportedClasses.next();
            try {
                // The adapter class must have a public constructor that takes a Property.
                if (clazz.isInstance(child)) {
                    // pick a constructor
                    Constructor<?> constructor = ((Class<?>) adapterClasses.get(clazz)).getConstructor(Property.class);

                    // create instance
                    adapter = (PropertyAdapter) constructor.newInstance(child);
                    // The new adapter joins the same set that commit writes and getEntities
                    // returns.
                    getEntries().add(adapter);
                    if (adapter instanceof ImppAdapter) {
                        indexByName(adapter);
                    }
                    dirty = true;
                    // Only one adapter is created for each child.
                    break;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when no registered property class matched the child.
        return (Property) adapter;
    }

    /**
     * The raw value is the resource path, the key used by isCompatibleWith and by updateSync.
     */
    @Override
    public final String getRawValue() {
        return path;
    }

    /**
     * Returns the first adapter that accepts the given property as compatible; order follows the
     * HashSet, and the result is null if none matches.
     */
    @Override
    public final Property findEntity(Property l) {
        // Walks the current adapter set; it does not trigger a download.
        for (PropertyAdapter adapter : (Set<PropertyAdapter>) getEntries()) {
            if (adapter.isCompatibleWith(l))
                return (Property) adapter;
        }
        return null;
    }

    /**
     * The length of this property is its state code, which isEqualTo compares against 1.
     */
    @Override
    public final int getLength() {
        return state;
    }

    /**
     * Only a child held by this card is removed; any other child is ignored.
     */
    @Override
    public final void removeEntity(Property child) {
        // The adapter is marked deleted, not removed from the set, so commit can write the
        // removal.
        if (getEntries().contains(child)) {
            ((PropertyAdapter) child).delete();
            dirty = true;
            // IMPP-style adapters with the same raw value are all deleted together, so duplicates
            // of one address vanish at once.
            if (adaptersByName != null) {
                // The child's raw value looks up the set that indexByName built.
                String name = child.getRawValue();
                Set list = (Set) adaptersByName.get(name);
                if (list != null) {
                    // The set also holds the child, so it is deleted a second time here.
                    for (PropertyAdapter it : (Set<PropertyAdapter>) list)
                        it.delete();
                }
            }
        }
    }

    /**
     * Releases every adapter; the cached card and adapters are dropped only when all of them
     * release.
     */
    @Override
    public final boolean isValid() {
        boolean result = true;

        // Every adapter in the current set is asked to release.
        Iterator<PropertyAdapter> i = getEntries().iterator();

        while (i.hasNext()) {
            // The non-short-circuit & makes sure release runs on every adapter even after one
            // fails.
            result = i.next().release() & result;
        }
        // With the cache cleared, the next getEntities downloads the card again.
        if (result) {
            vCard = null;
            if (entries != null) {
                getEntries().clear();
                entries = null;
            }
        }
        return result;
    }

    /**
     * The sync key is the server path, the same as getRawValue.
     */
    @Override
    public final String getSyncKey() {
        return path;
    }

    /**
     * Children are the adapters from getEntities, which may download the card first.
     */
    @Override
    public final Property[] getChildren() throws EntityException, MimeDirParseException, InvalidValueException, FormatException {
        return getEntities();
    }

    /**
     * group is known only after parsing, so the card is loaded first.
     */
    @Override
    public final boolean isRepeatable() throws EntityException, MimeDirParseException, InvalidValueException, FormatException {
        getEntities();
        return group;
    }

    /**
     * uid comes from the card's UID or from the source's group name.
     */
    @Override
    public final String getGroupName() {
        return uid;
    }

    /**
     * Null, "apple" or the source's group type, depending on how the card was loaded.
     */
    @Override
    public final String getGroupType() {
        return kind;
    }

    /**
     * Rethrows the given throwable without wrapping it, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so any throwable, checked or not,
        // leaves unchanged; the declared return type only lets callers write "throw", and the
        // method never returns normally.
        throw (T) thrown;
    }
}
