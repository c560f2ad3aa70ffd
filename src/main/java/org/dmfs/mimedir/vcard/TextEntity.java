package org.dmfs.mimedir.vcard;

import org.dmfs.mimedir.MimeDirProperty;


/**
 * A vCard property with a TEXT value (FN, TEL, EMAIL, NOTE, ...) or a value read as text (BDAY, REV, URL, ...). {@link #getValue()}
 * returns it unescaped, base64 values (ENCODING=b, e.g. PHOTO) as they are.
 */
public class TextEntity extends MimeDirProperty
{
}
