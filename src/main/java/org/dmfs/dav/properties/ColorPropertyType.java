/*
 * Converts calendar-color text into a packed ARGB Integer when parsing, and back into #RRGGBBAA
 * text when writing; parsing yields null for missing or non-hex text.
 */
package org.dmfs.dav.properties;

import java.io.IOException;

import org.dmfs.xml.ElementDescriptor;
import org.dmfs.xml.builder.AbstractObjectBuilder;
import org.dmfs.xml.serializer.ChildWriter;
import org.dmfs.xml.serializer.SerializerContext;
import org.dmfs.xml.serializer.SerializerException;

/**
 * Converts colors between their text representation (#RRGGBB, #RRGGBBAA or #RGB, the leading # is optional) and ARGB integers.
 * 
 */
final class ColorPropertyType extends AbstractObjectBuilder
{
    private static Integer parseColor(String value)
    {
        if (value != null)
        {
            if (value.startsWith("#"))
            {
                value = value.substring(1);
            }
            // Empty text and values too long for a long throw NumberFormatException and yield
            // null.
            try
            {
                int len = value.length();
                int color = (int) Long.parseLong(value, 16);
                // For example, 11223344 becomes 0xff112233, and six digits get alpha 0xff. Other
                // lengths such as 1, 2, 4 or 5 are returned as parsed, with alpha 0.
                if (len > 6)
                {
                    // RRGGBBAA, drop the alpha part, full opaque
                    color = (color >> 8) & 0xffffff | 0xff000000;
                }
                else if (len == 6)
                {
                    // RGB -> full opaque
                    color |= 0xff000000;
                }
                else if (len == 3)
                {
                    // RGB -> full opaque, explode
                    int r = (color >> 8) & 0xf;
                    int g = color & 0xf0;
                    int b = color & 0xf;

                    // Each nibble is doubled: abc gives r 0xa, g 0xb0 and b 0xc, which makes
                    // 0xffaabbcc.
                    color = b | (b << 4) | ((r | (r << 4)) << 16 | (g | (g >> 4)) << 8) | 0xff000000;
                }
                return color;
            }
            catch (NumberFormatException e)
            {
                // no color
            }
        }

        return null;
    }


    @Override
    public Object updateText(Object existingValue, String text)
    {
        return parseColor(text);
    }


    @Override
    public void writeChildren(ElementDescriptor property, Object headerValue, ChildWriter target, SerializerContext context) throws IOException,
        SerializerException
    {
        Integer color = (Integer) headerValue;
        if (color != null)
        {
            // compute the alpha value into the last two digits
            int c = Integer.rotateLeft(color, 8);

            // Rotating moves alpha to the low byte, so 0xffaabbcc becomes aabbccff. The substring
            // pads shorter hex with zeros to eight digits, so 0x12 (rotated to 0x1200) prints as
            // #00001200.
            String raw = Integer.toHexString(c);
            target.writeText("#" + "0000000".substring(raw.length() - 1) + raw, context);
        }
    }

}
