/*
 * Stand-in for the loci.formats library: makes metadata stores.
 */
package loci.formats;

import loci.formats.ome.OMEXMLMetadata;

public class MetadataTools {

    public static OMEXMLMetadata createOMEXMLMetadata() {
        return new OMEXMLMetadata();
    }
}
