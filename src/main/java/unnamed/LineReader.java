/*
 * Splits a byte stream into strings at one delimiter byte, decoding each with the encoding field.
 * Call fill first: bytesRead starts at -1, so readLine returns null until a read succeeds.
 * readLine cuts lines in place between delimiters and carries a line that spans reads in
 * lineBuffer. delimPos marks the last delimiter consumed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class LineReader {
    public InputStream in;
    public byte[] buffer;
    public int bufferPos = 0;
    /**
     * Is -1 before the first fill and after end of stream; readLine's loop runs only while it is 0
     * or more.
     */
    public int bytesRead = -1;
    public int delimPos = -1;
    public final byte delimiter;
    public String encoding = "UTF-8";
    public ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(80);

    public LineReader(InputStream in, int bufferSize,
                      byte delimiter) throws Exception {
        this.in = in;
        this.buffer = new byte[bufferSize];
        this.delimiter = delimiter;
    }

    /**
     * Throws EOFException when the stream yields no bytes on this read.
     */
    public final void fill() throws IOException {
        bytesRead = in.read(buffer);
        if (bytesRead < 0) {
            throw new EOFException("File empty !");
        }
    }

    /**
     * Returns the next line without its delimiter, or null at end of stream. With '\n' and buffer
     * "ab\ncd": the first call returns "ab", delimPos 2; the next moves "cd" to lineBuffer, reads
     * again and at end returns "cd"; the next returns null.
     */
    public final String readLine() throws IOException {
        String result = null;
        int delimiterIdx = -1;
        boolean multiLineMode = false;

        while (this.bytesRead > -1 && delimiterIdx < 0) {
            delimiterIdx = indexOf(buffer, delimiter, bufferPos,
                    bytesRead);
            if (delimiterIdx < 0) {
                // No delimiter found - accumulate data and read more
                lineBuffer.write(buffer, delimPos + 1,
                        bytesRead - delimPos - 1);
                bytesRead = in.read(buffer);
                bufferPos = 0;
                delimPos = -1;
                if (bytesRead < 0) {
                    // End of stream reached
                    String str = new String(lineBuffer.toByteArray(), this.encoding);
                    lineBuffer.reset();
                    result = str.length() > 0 ? str : null;
                } else {
                    multiLineMode = true;
                }
            } else if (multiLineMode) {
                // Line spans multiple buffer reads
                multiLineMode = false;
                // Only bytes before the delimiter come from the fresh read, as bufferPos and
                // delimPos were reset after it.
                lineBuffer.write(buffer, 0, delimiterIdx);
                result = new String(lineBuffer.toByteArray(),
                        this.encoding);
                lineBuffer.reset();
                delimPos = delimiterIdx;
            } else {
                // Line fits within single buffer
                result = new String(buffer, delimPos + 1,
                        delimiterIdx - delimPos - 1,
                        this.encoding);
                delimPos = delimiterIdx;
            }
            bufferPos = delimiterIdx + 1;
        }
        return result;
    }

    public final void close() throws IOException {
        in.close();
        lineBuffer.reset();
    }

    private static int indexOf(byte[] data, byte target, int start, int end) {
        int result = -1;
        for (int i = start; i < end; i++) {
            if (data[i] == target) {
                result = i;
                break;
            }
        }
        return result;
    }
}
