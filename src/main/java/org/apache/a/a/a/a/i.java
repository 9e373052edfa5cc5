/*
 * Decodes one backslash-u escape at index into a single char and returns how many chars it used,
 * or 0 when index holds no such escape. After the backslash it skips every following 'u' and one
 * optional '+', then requires exactly four hex digits. If fewer than four chars remain, or they do
 * not parse as hex, it throws IllegalArgumentException.
 */
package org.apache.a.a.a.a;

import java.io.IOException;
import java.io.Writer;

/**
 * Translate escaped Unicode values of the form &#92;u+XXXX. The '+' may be omitted.
 */
public class i extends b_2 {

    /**
     * {@inheritDoc}
     */
    @Override
    public int a( CharSequence input, int index, Writer out )
        throws IOException
    {
        if ( input.charAt( index ) == '\\' && index + 1 < input.length()
                              && input.charAt( index + 1 ) == 'u' )
        {
            // Any number of 'u' characters may follow the backslash
            int nextIndex = 2;
            while ( index + nextIndex < input.length()
                                  && input.charAt( index + nextIndex ) == 'u' )
            {
                nextIndex++;
            }
            
            if ( index + nextIndex < input.length() && input.charAt( index + nextIndex ) == '+' )
            {
                nextIndex++;
            }
            
            if ( index + nextIndex + 4 <= input.length() )
            {
                CharSequence subSequence = input.subSequence( index + nextIndex, index + nextIndex + 4 );
                try
                {
                    int val = Integer.parseInt( subSequence.toString(), 16 );
                    out.write( (char)val );
                    return nextIndex + 4;
                }
                catch ( NumberFormatException nfe )
                {
                    throw new IllegalArgumentException( "Unable to parse unicode value: " + subSequence, nfe );
                }
            }
            throw new IllegalArgumentException( "Less than 4 hex digits in unicode value: '"
                                  + input.subSequence( index,
                                                       input.length() )
                                  + "' due to end of CharSequence" );
            
        }
        return 0;
    }

}
