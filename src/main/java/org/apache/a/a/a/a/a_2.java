package org.apache.a.a.a.a;

import java.io.IOException;
import java.io.Writer;

/**
 * Executes a sequence of translators one after the other. Execution ends whenever
 * the first translator consumes code points from the input.
 */
public class a_2 extends b_2 {

    private final b_2[] a;

    public a_2(b_2... translators) {
        this.a = org.apache.commons.lang3.ArrayUtils.clone( translators );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int a( CharSequence input, int index, Writer out )
        throws IOException
    {
        b_2[] translatorArray;
        // Translators are tried in array order and the first non-zero count wins, so earlier
        // entries take priority over later ones for the same input.
        int j = (translatorArray = this.a).length;
        for ( int i = 0; i < j; i++ )
        {
            b_2 translator = translatorArray[i];
            int consumed = translator.a( input, index, out );
            if ( consumed != 0 )
            {
                return consumed;
            }
        }
        // Zero tells the caller nothing matched, so it copies one code point through unchanged.
        return 0;
    }

}
