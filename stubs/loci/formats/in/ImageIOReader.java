/*
 * Stand-in for the loci.formats library: reads any file that javax.imageio reads (TIFF, PNG, JPEG,
 * BMP, GIF) as one series whose pages are its planes, in uint8 or uint16, 16-bit samples as
 * big-endian bytes. Where the first TIFF page's ImageDescription holds OME-XML, the sizes, order,
 * pixel type, physical sizes, time increment and date come from its first Image and Pixels.
 */
package loci.formats.in;

import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.meta.MetadataStore;

public class ImageIOReader implements IFormatReader {

    private static final String TIFF_METADATA = "javax_imageio_tiff_image_1.0";

    private boolean collectMetadata = true;
    private MetadataStore store;
    private String id;
    private int sizeX, sizeY, sizeZ, sizeC, sizeT, samples, bytesPerSample;
    private String order;

    public void setMetadataCollected(boolean collect) {
        collectMetadata = collect;
    }

    /** This reader keeps no original (format-specific) metadata, so there is nothing to populate. */
    public void setOriginalMetadataPopulated(boolean populate) {
    }

    /** This reader's metadata values are parsed numbers and names, so there is nothing to filter. */
    public void setMetadataFiltered(boolean filter) {
    }

    public void setMetadataStore(MetadataStore store) {
        this.store = store;
    }

    public MetadataStore getMetadataStore() {
        return store;
    }

    public void setId(String id) throws FormatException, IOException {
        ImageReader pages = open(id);
        try {
            Raster first = pages.read(0).getRaster();
            sizeX = first.getWidth();
            sizeY = first.getHeight();
            samples = first.getNumBands();
            bytesPerSample = first.getSampleModel().getSampleSize(0) > 8 ? 2 : 1;
            sizeZ = pages.getNumImages(true);
            sizeC = samples;
            sizeT = 1;
            order = "XYZCT";
            String type = bytesPerSample == 2 ? "uint16" : "uint8";
            Element image = null;
            Element pixels = null;
            IIOMetadata metadata = pages.getImageMetadata(0);
            if (metadata != null && TIFF_METADATA.equals(metadata.getNativeMetadataFormatName())) {
                TIFFField description = TIFFDirectory.createFromMetadata(metadata).getTIFFField(BaselineTIFFTagSet.TAG_IMAGE_DESCRIPTION);
                if (description != null && description.getAsString(0).contains("<OME")) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    image = (Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(description.getAsString(0))))
                        .getElementsByTagNameNS("*", "Image").item(0);
                    pixels = (Element) image.getElementsByTagNameNS("*", "Pixels").item(0);
                    sizeZ = Integer.parseInt(pixels.getAttribute("SizeZ"));
                    sizeC = Integer.parseInt(pixels.getAttribute("SizeC"));
                    sizeT = Integer.parseInt(pixels.getAttribute("SizeT"));
                    order = pixels.getAttribute("DimensionOrder");
                    type = pixels.getAttribute("Type");
                }
            }
            this.id = id;
            if (collectMetadata) {
                store.setPixelsSizeX(sizeX, 0, 0);
                store.setPixelsSizeY(sizeY, 0, 0);
                store.setPixelsSizeZ(sizeZ, 0, 0);
                store.setPixelsSizeC(sizeC, 0, 0);
                store.setPixelsSizeT(sizeT, 0, 0);
                store.setPixelsDimensionOrder(order, 0, 0);
                store.setPixelsPixelType(type, 0, 0);
                store.setDimensionsPhysicalSizeX(number(pixels, "PhysicalSizeX"), 0, 0);
                store.setDimensionsPhysicalSizeY(number(pixels, "PhysicalSizeY"), 0, 0);
                store.setDimensionsPhysicalSizeZ(number(pixels, "PhysicalSizeZ"), 0, 0);
                store.setDimensionsTimeIncrement(number(pixels, "TimeIncrement"), 0, 0);
                NodeList date = image == null ? null : image.getElementsByTagNameNS("*", "AcquisitionDate");
                store.setImageCreationDate(date == null || date.getLength() == 0 ? null : date.item(0).getTextContent(), 0);
            }
        } catch (SAXException | ParserConfigurationException exc) {
            throw new FormatException(id + ": " + exc);
        } finally {
            close(pages);
        }
    }

    /** An attribute of the OME-XML Pixels as a number, or null where there is none. */
    private static Float number(Element pixels, String name) {
        return pixels == null || pixels.getAttribute(name).length() == 0 ? null : Float.valueOf(pixels.getAttribute(name));
    }

    public int getSeriesCount() {
        return 1;
    }

    /** Every file is one series. */
    public void setSeries(int series) {
    }

    public int getImageCount() {
        return sizeZ * sizeC / samples * sizeT;
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    public int getSizeC() {
        return sizeC;
    }

    public int getSizeT() {
        return sizeT;
    }

    public int getRGBChannelCount() {
        return samples;
    }

    public String getDimensionOrder() {
        return order;
    }

    /** The plane of (z, c, t) in the dimension order, with c counting planes, not samples. */
    public int getIndex(int z, int c, int t) {
        // This stub does no range check, so an out-of-range z, c or t gives a wrong index or one
        // past the last plane, whereas the library's getIndex throws IllegalArgumentException.
        int[] position = {z, c, t};
        int[] length = {sizeZ, sizeC / samples, sizeT};
        int index = 0;
        for (int k = 4; k >= 2; k--) {
            int dimension = "ZCT".indexOf(order.charAt(k));
            index = index * length[dimension] + position[dimension];
        }
        return index;
    }

    /** Reads page no from the file: every pixel's samples in turn, row by row. */
    public byte[] openBytes(int no) throws FormatException, IOException {
        // This stub does not check no, so an invalid plane number fails inside javax.imageio,
        // whereas the library throws a FormatException for an invalid image number.
        ImageReader pages = open(id);
        try {
            Raster raster = pages.read(no).getRaster();
            byte[] plane = new byte[sizeX * sizeY * samples * bytesPerSample];
            int p = 0;
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    for (int b = 0; b < samples; b++) {
                        int value = raster.getSample(x, y, b);
                        if (bytesPerSample == 2) {
                            plane[p++] = (byte) (value >> 8);
                        }
                        plane[p++] = (byte) value;
                    }
                }
            }
            return plane;
        } finally {
            close(pages);
        }
    }

    /** Each call opens the file and closes it again, so nothing is left open. */
    public void close() {
    }

    private static ImageReader open(String id) throws FormatException, IOException {
        ImageInputStream input = ImageIO.createImageInputStream(new File(id));
        if (input == null) {
            throw new IOException("Could not open " + id);
        }
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        if (!readers.hasNext()) {
            input.close();
            throw new FormatException(id + " is not an image that javax.imageio reads");
        }
        ImageReader pages = readers.next();
        pages.setInput(input);
        return pages;
    }

    private static void close(ImageReader pages) throws IOException {
        ((ImageInputStream) pages.getInput()).close();
        pages.dispose();
    }
}
