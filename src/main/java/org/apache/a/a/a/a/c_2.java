package org.apache.a.a.a.a;

import java.io.IOException;
import java.io.Writer;

/**
 * Translates a text of a given code point.
 */
public abstract class c_2 extends b_2 {

    /**
     * {@inheritDoc}
     */
    @Override
    public final int a( CharSequence input, int index, Writer out )
        throws IOException
    {
        // The whole code point is read, so a surrogate pair arrives as one value. A match always
        // reports exactly one code point consumed.
        int cp = Character.codePointAt( input, index );
        boolean s = a( cp, out );
        return s ? 1 : 0;
    }

    /**
     * Translates a text of a given code point, doesn't need to worry about pairs.
     * @param input
     *           input code point
     * @param out
     *           Writer to translate the text to
     * @return Whether translation occurred or not
     * @throws IOException
     *            if and only if the Writer produces an IOException
     */
    public abstract boolean a( int input, final Writer out )
        throws IOException;

}
