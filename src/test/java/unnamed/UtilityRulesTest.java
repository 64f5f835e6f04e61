package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Rules of the small utilities the jobs rest on: string table lines, reply tokens, checksums. */
public class UtilityRulesTest
{
    @Test
    public void lineReaderSplitsAcrossBufferRefills() throws Exception
    {
        // The string table is TAB separated and read through a small buffer.
        LineReader r = new LineReader(new ByteArrayInputStream("ab\tcdef\t\tgh".getBytes("UTF-8")), 4, (byte) 9);
        r.fill();
        assertEquals("ab", r.readLine());
        assertEquals("cdef", r.readLine());
        assertEquals("", r.readLine());
        assertEquals("gh", r.readLine());
        assertNull(r.readLine());
    }

    @Test
    public void lineReaderKeepsMultiByteCharactersWhole() throws Exception
    {
        LineReader r = new LineReader(new ByteArrayInputStream("\u00e9t\u00e9\tx".getBytes("UTF-8")), 3, (byte) 9);
        r.fill();
        assertEquals("\u00e9t\u00e9", r.readLine());
        assertEquals("x", r.readLine());
    }

    @Test
    public void tokenizerSkipsRunsOfDelimiters()
    {
        Tokenizer t = new Tokenizer("  TerminalId:42 \r\n Port:7000  ");
        assertEquals(2, t.countTokens());
        assertEquals("TerminalId:42", t.nextToken());
        assertTrue(t.hasMoreTokens());
        assertEquals("Port:7000", t.nextToken());
        assertFalse(t.hasMoreTokens());
    }

    @Test
    public void crcIsUnseededInverseOfStandardCrc32()
    {
        // Seeded with all ones and not inverted at the end: the complement of the usual CRC-32.
        java.util.zip.CRC32 std = new java.util.zip.CRC32();
        std.update("BEGIN:VCARD".getBytes());
        assertEquals(~(int) std.getValue(), new Crc32().computeCrc("BEGIN:VCARD"));
        assertNotEquals(new Crc32().computeCrc("a"), new Crc32().computeCrc("b"));
    }

    @Test
    public void base64DecodesPlusAndSlashAs62And63() throws Exception
    {
        assertArrayEquals(new byte[] { (byte) 0xFB, (byte) 0xFF, (byte) 0xBF }, Util.base64Decode("+/+/".getBytes("UTF-8")));
    }

    @Test
    public void secureRandomsMadeInTheSameMillisecondDiffer()
    {
        assertNotEquals(new SecureRandom().nextInt(), new SecureRandom().nextInt());
    }
}
