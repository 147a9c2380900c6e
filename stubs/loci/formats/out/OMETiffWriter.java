/*
 * Stand-in for the loci.formats library: writes planes as the pages of an uncompressed big-endian
 * TIFF whose first page's ImageDescription holds the OME-XML of image 0. Each plane is appended
 * and the file closed again, so the file on disk is a whole TIFF after every call.
 */
package loci.formats.out;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import loci.formats.FormatException;
import loci.formats.meta.MetadataRetrieve;
import loci.formats.ome.OMEXMLMetadata;

public class OMETiffWriter {

    private static final int SHORT = 3;
    private static final int LONG = 4;

    private MetadataRetrieve retrieve;
    private String id;
    /** Where the file holds the offset of the next page's directory, to be set when it is written. */
    private long nextDirectoryPointer;

    public void setMetadataRetrieve(MetadataRetrieve retrieve) {
        this.retrieve = retrieve;
    }

    public void setId(String id) throws FormatException, IOException {
        this.id = id;
        new File(id).delete();
        nextDirectoryPointer = 4;
    }

    public void saveBytes(byte[] bytes, boolean last) throws FormatException, IOException {
        // Every plane takes image 0's size here; the real writer uses the current series.
        int width = retrieve.getPixelsSizeX(0, 0);
        int height = retrieve.getPixelsSizeY(0, 0);
        // Pixel types other than uint16 are tagged 8-bit here; the real writer supports each OME
        // type.
        int bits = "uint16".equals(retrieve.getPixelsPixelType(0, 0)) ? 16 : 8;
        RandomAccessFile out = new RandomAccessFile(id, "rw");
        try {
            boolean first = out.length() == 0;
            if (first) {
                out.writeShort(0x4d4d);
                out.writeShort(42);
                out.writeInt(0);
            }
            long pixels = out.length();
            out.seek(pixels);
            out.write(bytes);
            long description = out.length();
            byte[] xml = null;
            if (first) {
                xml = (((OMEXMLMetadata) retrieve).getOMEXML(0) + "\0").getBytes(StandardCharsets.UTF_8);
                out.write(xml);
            }
            if (out.length() % 2 == 1) {
                out.write(0);
            }
            long directory = out.length();
            out.writeShort(first ? 10 : 9);
            entry(out, 256, LONG, 1, width);
            entry(out, 257, LONG, 1, height);
            entry(out, 258, SHORT, 1, bits);
            entry(out, 259, SHORT, 1, 1);
            entry(out, 262, SHORT, 1, 1);
            if (first) {
                entry(out, 270, 2, xml.length, description);
            }
            entry(out, 273, LONG, 1, pixels);
            entry(out, 277, SHORT, 1, 1);
            entry(out, 278, LONG, 1, height);
            entry(out, 279, LONG, 1, bytes.length);
            out.writeInt(0);
            out.seek(nextDirectoryPointer);
            out.writeInt((int) directory);
            nextDirectoryPointer = out.length() - 4;
        } finally {
            out.close();
        }
    }

    /** One 12-byte directory entry: tag, type, count and a value or offset. */
    private static void entry(RandomAccessFile out, int tag, int type, int count, long value) throws IOException {
        out.writeShort(tag);
        out.writeShort(type);
        out.writeInt(count);
        if (type == SHORT) {
            out.writeShort((int) value);
            out.writeShort(0);
        } else {
            out.writeInt((int) value);
        }
    }
}
