/*
 * Stand-in for the loci.formats library: where a reader puts an image's metadata.
 */
package loci.formats.meta;

public interface MetadataStore {

    void setPixelsSizeX(Integer sizeX, int imageIndex, int pixelsIndex);

    void setPixelsSizeY(Integer sizeY, int imageIndex, int pixelsIndex);

    void setPixelsSizeZ(Integer sizeZ, int imageIndex, int pixelsIndex);

    void setPixelsSizeC(Integer sizeC, int imageIndex, int pixelsIndex);

    void setPixelsSizeT(Integer sizeT, int imageIndex, int pixelsIndex);

    void setPixelsPixelType(String pixelType, int imageIndex, int pixelsIndex);

    void setPixelsDimensionOrder(String dimensionOrder, int imageIndex, int pixelsIndex);

    void setDimensionsPhysicalSizeX(Float physicalSizeX, int imageIndex, int pixelsIndex);

    void setDimensionsPhysicalSizeY(Float physicalSizeY, int imageIndex, int pixelsIndex);

    void setDimensionsPhysicalSizeZ(Float physicalSizeZ, int imageIndex, int pixelsIndex);

    void setDimensionsTimeIncrement(Float timeIncrement, int imageIndex, int pixelsIndex);

    void setImageCreationDate(String creationDate, int imageIndex);

    void setLogicalChannelSamplesPerPixel(Integer samplesPerPixel, int imageIndex, int logicalChannelIndex);
}
