package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Extracts the JPEG thumbnail stored in the EXIF block (APP1) of a JPEG file, for pictures too
 * large to decode whole.
 */
public final class ExifReader
{
    /** The thumbnail bytes (a complete JPEG), or null if the file holds none. */
    public byte[] thumbnail = null;

    public ExifReader()
    {
    }

    /**
     * Reads JPEG markers up to the first EXIF block and takes the thumbnail from its second IFD
     * (tags 0x0201 offset and 0x0202 length, counted from the TIFF header).
     *
     * @param in the JPEG file, positioned at its start.
     */
    public final void parse(DataInputStream in) throws IOException
    {
        this.thumbnail = null;
        if (in.readUnsignedShort() != 0xFFD8)
        {
            return;
        }
        while (true)
        {
            int marker = in.readUnsignedShort();
            // start of scan or end of image: no EXIF block before the picture data
            if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9)
            {
                return;
            }
            int length = in.readUnsignedShort() - 2;
            if (length < 0)
            {
                return;
            }
            byte[] segment = new byte[length];
            in.readFully(segment);
            if (marker == 0xFFE1 && length > 14 && segment[0] == 'E' && segment[1] == 'x'
                && segment[2] == 'i' && segment[3] == 'f' && segment[4] == 0 && segment[5] == 0)
            {
                readThumbnail(segment, 6);
                return;
            }
        }
    }

    // walks the TIFF structure that starts at base in the segment
    private void readThumbnail(byte[] b, int base)
    {
        boolean motorola;
        if (b[base] == 'M' && b[base + 1] == 'M')
        {
            motorola = true;
        }
        else if (b[base] == 'I' && b[base + 1] == 'I')
        {
            motorola = false;
        }
        else
        {
            return;
        }
        // IFD0, then the offset of IFD1 that follows its entries
        int ifd = readInt(b, base + 4, 4, motorola);
        if (ifd <= 0 || base + ifd + 2 > b.length)
        {
            return;
        }
        int count = readInt(b, base + ifd, 2, motorola);
        int next = base + ifd + 2 + count * 12;
        if (next + 4 > b.length)
        {
            return;
        }
        ifd = readInt(b, next, 4, motorola);
        if (ifd <= 0 || base + ifd + 2 > b.length)
        {
            return;
        }
        count = readInt(b, base + ifd, 2, motorola);
        int offset = -1;
        int length = -1;
        for (int i = 0; i < count; i++)
        {
            int entry = base + ifd + 2 + i * 12;
            if (entry + 12 > b.length)
            {
                break;
            }
            int tag = readInt(b, entry, 2, motorola);
            int type = readInt(b, entry + 2, 2, motorola);
            // the value is a LONG (type 4) or a SHORT (type 3) in the entry's value field
            int value = (type == 3) ? readInt(b, entry + 8, 2, motorola) : readInt(b, entry + 8, 4, motorola);
            if (tag == 0x0201)
            {
                offset = value;
            }
            else if (tag == 0x0202)
            {
                length = value;
            }
        }
        if (offset > 0 && length > 0 && base + offset + length <= b.length)
        {
            this.thumbnail = new byte[length];
            System.arraycopy(b, base + offset, this.thumbnail, 0, length);
        }
    }

    // reads an unsigned value of n bytes in the given byte order
    private static int readInt(byte[] b, int pos, int n, boolean motorola)
    {
        int v = 0;
        for (int i = 0; i < n; i++)
        {
            int shift = motorola ? (n - 1 - i) * 8 : i * 8;
            v |= (b[pos + i] & 0xFF) << shift;
        }
        return v;
    }
}
