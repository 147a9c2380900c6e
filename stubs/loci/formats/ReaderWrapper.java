/*
 * Stand-in for the loci.formats library: a reader that passes every call on to the reader it wraps.
 */
package loci.formats;

import java.io.IOException;

import loci.formats.meta.MetadataStore;

public class ReaderWrapper implements IFormatReader {

    protected IFormatReader reader;

    /**
     * This stub stores a null reader and fails only on the first forwarded call, whereas the
     * library's ReaderWrapper throws IllegalArgumentException for a null reader.
     */
    public ReaderWrapper(IFormatReader reader) {
        this.reader = reader;
    }

    public void setMetadataCollected(boolean collect) {
        reader.setMetadataCollected(collect);
    }

    public void setOriginalMetadataPopulated(boolean populate) {
        reader.setOriginalMetadataPopulated(populate);
    }

    public void setMetadataFiltered(boolean filter) {
        reader.setMetadataFiltered(filter);
    }

    public void setMetadataStore(MetadataStore store) {
        reader.setMetadataStore(store);
    }

    public MetadataStore getMetadataStore() {
        return reader.getMetadataStore();
    }

    public void setId(String id) throws FormatException, IOException {
        reader.setId(id);
    }

    public int getSeriesCount() {
        return reader.getSeriesCount();
    }

    public void setSeries(int series) {
        reader.setSeries(series);
    }

    public int getImageCount() {
        return reader.getImageCount();
    }

    public int getSizeX() {
        return reader.getSizeX();
    }

    public int getSizeY() {
        return reader.getSizeY();
    }

    public int getSizeZ() {
        return reader.getSizeZ();
    }

    public int getSizeC() {
        return reader.getSizeC();
    }

    public int getSizeT() {
        return reader.getSizeT();
    }

    public int getRGBChannelCount() {
        return reader.getRGBChannelCount();
    }

    public String getDimensionOrder() {
        return reader.getDimensionOrder();
    }

    public int getIndex(int z, int c, int t) {
        return reader.getIndex(z, c, t);
    }

    public byte[] openBytes(int no) throws FormatException, IOException {
        return reader.openBytes(no);
    }

    public void close() throws IOException {
        reader.close();
    }
}
