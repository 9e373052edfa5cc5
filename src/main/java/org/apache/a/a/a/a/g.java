package org.apache.a.a.a.a;

import java.io.IOException;
import java.io.Writer;

/**
 * Translate octal Unicode into character equivalents.
 * <p>
 * For example, the string "&#92;45" becomes "%" and the string "&#92;377" becomes the single character with code 255.
 */
public class g extends b_2 {

    /** The largest octal escape, compared as a decimal number. */
    private static int a = 377;

    /**
     * {@inheritDoc}
     */
    @Override
    public int a( CharSequence input, int index, Writer out )
        throws IOException
    {
        // A backslash as the last char is not an escape, and the length check keeps charAt(index +
        // 1) in range.
        if ( input.charAt( index ) == '\\' && index < input.length() - 1
                              /* we care if \0 is the last bit of text or not... */
                              && isOctalDigit( input.charAt( index + 1 ) ))
        {
            // So we are in an octal sequence
            // We will chomp until we are out of the octal sequence
            int start = index + 1;
            int end = index + 2;
            // A digit is added only while the digits read as decimal stay at most 377, so "\3777"
            // stops after "377" and "\400" stops after "40".
            for (; end < input.length() && isOctalDigit( input.charAt( end ) ); end++ )
            {
                // Take the next digit only while the value stays in range
                if (Integer.parseInt( input.subSequence( start, end+1 ).toString(), 10 ) <= a ){
                    continue;
                }
                break;
            }
            // The kept digits are then read as octal, so "\45" gives 37, which is '%'.
            int value = Integer.parseInt( input.subSequence( start, end ).toString(), 8 );
            out.write( value );
            // The count includes the backslash, so "\45" returns 3.
            return end - start + 1 /* Because we start AT the backslash */;
        }
        return 0;
    }

    /**
     * Checks whether a char is an octal digit, '0' to '7'.
     */
    private static boolean isOctalDigit( char ch )
    {
        return ch >= '0' && ch <= '7';
    }
}
