/*
 * Splits a string into tokens separated by any character from a delimiter set, exposed both
 * directly and as an Enumeration. position marks how far tokens have been consumed. hasMoreTokens
 * stores the end of the delimiter run it skipped in delimiterEnd, and the next nextToken starts
 * there without scanning again. maxDelimChar lets characters above the largest delimiter skip the
 * indexOf lookup. Both public constructors pass false for returnDelims, so delimiters are always
 * skipped and never returned as tokens.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Tokenize a string.
 * Splits a string into tokens (delimited substrings).
 * Delimiters are a single char or a string of chars.
 * By default a space, tab, newline, return and formfeed are delimiters.
 */
public final class Tokenizer implements Enumeration {
    
    private String delimiters;
    private String input;
    private int position = 0;
    private int length;
    private boolean peeked = false;
    /**
     * -1 means no delimiter skip is cached from hasMoreTokens.
     */
    private int delimiterEnd = -1;
    private char maxDelimChar;
    private boolean returnDelims;

    /** Creates a new instance of Tokenizer */
    private Tokenizer(String in, String delims, boolean returnDelims) {
        input = in;
        length = in.length();
        delimiters = delims;
        this.returnDelims = returnDelims;
        computeMaxDelimChar();
    }

    
    public Tokenizer(String in, String delims) {
        this(in, delims, false);
    }


    public Tokenizer(String in) {
        this(in, " \t\n\r\f", false);
    }
    
    private int skipDelimiters(int startPos) {

        if (delimiters == null) 
            throw new NullPointerException();
        
        int position = startPos;
        // When returnDelims is set nothing is skipped, so each delimiter can be returned as a
        // token.
        while ((!returnDelims) && (position < length)) {
            char c = input.charAt(position);
            if (c > maxDelimChar) // hot path, and doesn't match
                break;
            if (delimiters.indexOf(c) >= 0)
                position++;
            else
                break;
        }
        return position;
    }
    
    private int scanToken(int startPos) {
        int position = startPos;
        while (position < length) {
            char c = input.charAt(position);
            if (c > maxDelimChar) // hot path, and doesn't match
                position++;
            else if (delimiters.indexOf(c) >= 0)
                break;
            else
                position++;
        }
        // In returnDelims mode, a scan that stops on a delimiter at its start consumes that single
        // character as a token.
        if (returnDelims && (startPos == position)) {
            char c = input.charAt(position);
            if (c <= maxDelimChar && (delimiters.indexOf(c) >= 0))
                position++;
        }
        return position;            
    }
    
    private void computeMaxDelimChar() {
        if (delimiters == null) {
            maxDelimChar = 0;
        } else {
            char m = 0;
            for (int i = 0; i < delimiters.length(); i++) {
                char c = delimiters.charAt(i);
                if (m < c)
                    m = c;
            }
            maxDelimChar = m;
        }
    }
    
    public boolean hasMoreTokens() {
        delimiterEnd = skipDelimiters(position);
        if (delimiterEnd < length) 
            return true;
        else
            return false;
    }
    
    public String nextToken() {
        // Example with "a  b": the first call returns "a" and leaves position at 1. hasMoreTokens
        // then caches delimiterEnd 3, so this call starts at 3 and returns "b".
        position = (delimiterEnd >= 0 && (!peeked)) ? delimiterEnd : skipDelimiters(position);
        peeked = false;
        delimiterEnd = -1;
        if (position >= length) 
            throw new NoSuchElementException();
        int start = position;
        position = scanToken(position);
        return input.substring(start, position);
    }
    
    public boolean hasMoreElements() {
        return hasMoreTokens();
    }
    
    public Object nextElement() {
        return nextToken();
    }
    
    /**
     * Counts from the current position on a local copy, so the tokenizer's state is unchanged. For
     * example, "a b" gives 2.
     */
    public int countTokens() {
        int count = 0;
        int pos = position;
        while(pos < length) {
            int nextStart = skipDelimiters(pos);
            if (nextStart >= length) { // no more tokens
                break;
            } else
                count++;
            pos = scanToken(nextStart);
        }
        return count;
    }
}
