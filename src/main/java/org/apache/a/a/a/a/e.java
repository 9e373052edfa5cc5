package org.apache.a.a.a.a;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

/**
 * Translates a value using a lookup table.
 */
public class e extends b_2 {

    /** The mapping to be used in translation. */
    private final HashMap<CharSequence, CharSequence> a;
    /** The length of the shortest key in the lookup map. */
    private final int b;
    /** The length of the longest key in the lookup map. */
    private final int c;

    /**
     * Define the lookup table to be used in translation
     *
     * @param lookup CharSequence[][] table of size [*][2]
     */
    public e( CharSequence[]... lookup )
    {

        this.a = new HashMap<CharSequence,CharSequence>();
        // With a null or empty table the minimum stays Integer.MAX_VALUE and the maximum 0, so the
        // lookup loop never runs and nothing is translated.
        int _minKeyLength = Integer.MAX_VALUE;
        int _maxKeyLength = 0;
        if ( lookup != null )
        {
            for ( CharSequence[] seq : lookup )
            {
                // A later row with an equal key replaces the earlier value. Every row needs at
                // least two entries.
                this.a.put( seq[0], seq[1] );
                final int sz = seq[0].length();
                // The length of the shortest key.
                if ( sz < _minKeyLength )
                {
                    _minKeyLength = sz;
                }
                // The length of the longest key.
                if ( sz > _maxKeyLength )
                {
                    _maxKeyLength = sz;
                }
            }
        }
        b = _minKeyLength;
        c = _maxKeyLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int a( final CharSequence input, final int index, final Writer out)
            throws IOException {
        // check if translation exists for the input at position index
        // We start from the longest candidate.
        int len = Math.min( c, input.length() - index );
        // The longest match is tried first. With keys "&" and "&amp;", the input "&amp;" matches
        // the 5-char key. The upper bound is capped at the chars left, so subSequence never runs
        // past the end.
        for ( int i = len; i >= b; i-- )
        {
            CharSequence subSeq = input.subSequence( index, index + i );
            CharSequence result = a.get( subSeq );
            if ( result != null )
            {
                out.write( result.toString() );
                return i;
            }
        }
        return 0;
    }
}
