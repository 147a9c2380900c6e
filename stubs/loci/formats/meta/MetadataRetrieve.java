/*
 * Stand-in for the loci.formats library: where a writer or caller reads an image's metadata.
 */
package loci.formats.meta;

public interface MetadataRetrieve {

    Integer getPixelsSizeX(int imageIndex, int pixelsIndex);

    Integer getPixelsSizeY(int imageIndex, int pixelsIndex);

    String getPixelsPixelType(int imageIndex, int pixelsIndex);

    Float getDimensionsPhysicalSizeX(int imageIndex, int pixelsIndex);

    Float getDimensionsPhysicalSizeY(int imageIndex, int pixelsIndex);

    Float getDimensionsPhysicalSizeZ(int imageIndex, int pixelsIndex);

    Float getDimensionsTimeIncrement(int imageIndex, int pixelsIndex);

    String getImageCreationDate(int imageIndex);
}
