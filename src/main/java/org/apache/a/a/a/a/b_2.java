package org.apache.a.a.a.a;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

/**
 * Translates code points of CharSequences in one format to another.
 */
public abstract class b_2 {

    /**
     * Upper-case hex with no prefix or padding, e.g. 233 gives "E9". The fixed locale keeps the
     * letters ASCII whatever the default locale is.
     */
    public static String a(int codepoint) {
        return Integer.toHexString( codepoint ).toUpperCase( Locale.ENGLISH );
    }

    /**
     * Translate a set of code points, represented by an int index into a
     * CharSequence, into another set of code points. The number of code points
     * consumed must be returned, and the only IOExceptions thrown must be from
     * interactions with the Writer so that the top level API may reliably ignore
     * StringWriter IOExceptions.
     * 
     * @param input
     *           CharSequence that is being translated
     * @param index
     *           int representing the current point of translation
     * @param out
     *           Writer to translate the text to
     * @return int count of code points consumed
     * @throws IOException
     *            if and only if the Writer produces an IOException
     */
    public abstract int a( CharSequence input, int index, Writer out )
        throws IOException;

    /**
     * Translate an input onto a Writer. This is intentionally final as its algorithm is tightly coupled with the abstract method of this class.
     * 
     * @param input
     *           CharSequence that is being translated
     * @param out
     *           Writer to translate the text to
     * @throws IOException
     *            if and only if the Writer produces an IOException
     */
    public final void a( CharSequence input, Writer out )
        throws IOException
    {
        // The Writer is checked before the input, so a call with both null still throws.
        if ( out == null )
        {
            throw new IllegalArgumentException( "The Writer must not be null" );
        }
        if ( input == null )
        {
            return;
        }
        int pos = 0;
        int len = input.length();
        while ( pos < len )
        {
            int consumed = a( input, pos, out );
            if ( consumed == 0 )
            {
                // No translator matched, so the code point is copied as is. A surrogate pair gives
                // two chars and pos moves by 2.
                char[] c = Character.toChars( Character.codePointAt( input, pos ) );
                out.write( c );
                pos += c.length;
                continue;
            }
            // Skip past the code points the translator consumed
            for ( int i = 0; i < consumed; i++ )
            {
                // The count is in code points, not chars, so each step moves pos by 1 or 2
                // depending on whether a surrogate pair starts there.
                pos += Character.charCount( Character.codePointAt( input, pos ) );
            }
        }
    }

    /**
     * Helper for non-Writer usage.
     * 
     * @param input
     *           CharSequence to be translated
     * @return String output of translation
     */
    public final String a( CharSequence input )
    {
        if ( input == null )
        {
            return null;
        }
        try
        {
            // Twice the input length is only the starting capacity. StringWriter grows past it
            // when needed.
            StringWriter writer = new StringWriter( input.length() * 2 );
            a( input, writer );
            return writer.toString();
        }
        catch ( IOException ioe )
        {
            // this should never ever happen while writing to a StringWriter
            throw new RuntimeException( ioe );
        }
    }

    /**
     * Helper method to create a merged translator of this and the given translators.
     * 
     * @param translators
     *           translators to combine
     * @return translator as a result of combining all the given translators
     */
    public final b_2 a( final b_2... translators )
    {
        // This translator goes first, so it takes priority over the given ones. Two arguments give
        // a three-element array.
        b_2[] newArray = new b_2[translators.length + 1];
        newArray[0] = this;
        System.arraycopy( translators, 0, newArray, 1, translators.length );
        return new a_2( newArray );
    }

}
