/*
 * Stand-in for the loci.formats library: holds one instance of each listed reader and hands a file
 * to the first of them that opens it.
 */
package loci.formats;

import java.io.IOException;

import loci.formats.meta.MetadataStore;

public class ImageReader extends ReaderWrapper {

    private final IFormatReader[] readers;
    private MetadataStore store;

    public ImageReader(ClassList classes) throws ReflectiveOperationException {
        super(null);
        Class[] listed = classes.getClasses();
        readers = new IFormatReader[listed.length];
        for (int i = 0; i < listed.length; i++) {
            readers[i] = (IFormatReader) listed[i].getDeclaredConstructor().newInstance();
        }
    }

    public void setMetadataCollected(boolean collect) {
        for (IFormatReader each : readers) {
            each.setMetadataCollected(collect);
        }
    }

    public void setOriginalMetadataPopulated(boolean populate) {
        for (IFormatReader each : readers) {
            each.setOriginalMetadataPopulated(populate);
        }
    }

    public void setMetadataFiltered(boolean filter) {
        for (IFormatReader each : readers) {
            each.setMetadataFiltered(filter);
        }
    }

    public void setMetadataStore(MetadataStore store) {
        this.store = store;
        for (IFormatReader each : readers) {
            each.setMetadataStore(store);
        }
    }

    public MetadataStore getMetadataStore() {
        return store;
    }

    /** No series until a reader has opened a file. */
    public int getSeriesCount() {
        return reader == null ? 0 : reader.getSeriesCount();
    }

    public void setId(String id) throws FormatException, IOException {
        for (IFormatReader each : readers) {
            try {
                each.setId(id);
                reader = each;
                return;
            } catch (FormatException notThisType) {
                // the next reader may open it
            }
        }
        throw new FormatException("No reader can open " + id);
    }
}
