/*
 * Stand-in for the loci.formats library: the reader interface, with the members its callers use.
 */
package loci.formats;

import java.io.IOException;

import loci.formats.meta.MetadataStore;

public interface IFormatReader {

    void setMetadataCollected(boolean collect);

    void setOriginalMetadataPopulated(boolean populate);

    void setMetadataFiltered(boolean filter);

    void setMetadataStore(MetadataStore store);

    MetadataStore getMetadataStore();

    void setId(String id) throws FormatException, IOException;

    int getSeriesCount();

    void setSeries(int series);

    int getImageCount();

    int getSizeX();

    int getSizeY();

    int getSizeZ();

    int getSizeC();

    int getSizeT();

    /** Number of samples stored together in each plane, such as 3 for an RGB image. */
    int getRGBChannelCount();

    String getDimensionOrder();

    int getIndex(int z, int c, int t);

    byte[] openBytes(int no) throws FormatException, IOException;

    void close() throws IOException;
}
