/*
 * Stand-in for the loci.formats library: keeps an image's metadata by OME-XML name and gives it as
 * OME-XML text. There is one Pixels set an image, so the pixels index is not used.
 */
package loci.formats.ome;

import java.util.HashMap;
import java.util.Map;

import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;

public class OMEXMLMetadata implements MetadataStore, MetadataRetrieve {

    /** The Pixels attributes that the OME-XML text holds, in the order it writes them. */
    private static final String[] PIXELS_ATTRIBUTES = {"DimensionOrder", "Type", "SizeX", "SizeY", "SizeZ", "SizeC", "SizeT",
        "PhysicalSizeX", "PhysicalSizeY", "PhysicalSizeZ", "TimeIncrement"};

    private final Map<String, Object> values = new HashMap<String, Object>();

    private void set(String name, int imageIndex, Object value) {
        values.put(imageIndex + ":" + name, value);
    }

    private Object get(String name, int imageIndex) {
        return values.get(imageIndex + ":" + name);
    }

    public void setPixelsSizeX(Integer sizeX, int imageIndex, int pixelsIndex) {
        set("SizeX", imageIndex, sizeX);
    }

    public void setPixelsSizeY(Integer sizeY, int imageIndex, int pixelsIndex) {
        set("SizeY", imageIndex, sizeY);
    }

    public void setPixelsSizeZ(Integer sizeZ, int imageIndex, int pixelsIndex) {
        set("SizeZ", imageIndex, sizeZ);
    }

    public void setPixelsSizeC(Integer sizeC, int imageIndex, int pixelsIndex) {
        set("SizeC", imageIndex, sizeC);
    }

    public void setPixelsSizeT(Integer sizeT, int imageIndex, int pixelsIndex) {
        set("SizeT", imageIndex, sizeT);
    }

    public void setPixelsPixelType(String pixelType, int imageIndex, int pixelsIndex) {
        set("Type", imageIndex, pixelType);
    }

    public void setPixelsDimensionOrder(String dimensionOrder, int imageIndex, int pixelsIndex) {
        set("DimensionOrder", imageIndex, dimensionOrder);
    }

    public void setDimensionsPhysicalSizeX(Float physicalSizeX, int imageIndex, int pixelsIndex) {
        set("PhysicalSizeX", imageIndex, physicalSizeX);
    }

    public void setDimensionsPhysicalSizeY(Float physicalSizeY, int imageIndex, int pixelsIndex) {
        set("PhysicalSizeY", imageIndex, physicalSizeY);
    }

    public void setDimensionsPhysicalSizeZ(Float physicalSizeZ, int imageIndex, int pixelsIndex) {
        set("PhysicalSizeZ", imageIndex, physicalSizeZ);
    }

    public void setDimensionsTimeIncrement(Float timeIncrement, int imageIndex, int pixelsIndex) {
        set("TimeIncrement", imageIndex, timeIncrement);
    }

    public void setImageCreationDate(String creationDate, int imageIndex) {
        set("AcquisitionDate", imageIndex, creationDate);
    }

    /**
     * This stub ignores the channel index, so one value stands for every channel of the image and
     * getOMEXML writes a single Channel element, whereas the library keeps the value per logical
     * channel.
     */
    public void setLogicalChannelSamplesPerPixel(Integer samplesPerPixel, int imageIndex, int logicalChannelIndex) {
        set("SamplesPerPixel", imageIndex, samplesPerPixel);
    }

    public Integer getPixelsSizeX(int imageIndex, int pixelsIndex) {
        return (Integer) get("SizeX", imageIndex);
    }

    public Integer getPixelsSizeY(int imageIndex, int pixelsIndex) {
        return (Integer) get("SizeY", imageIndex);
    }

    public String getPixelsPixelType(int imageIndex, int pixelsIndex) {
        return (String) get("Type", imageIndex);
    }

    public Float getDimensionsPhysicalSizeX(int imageIndex, int pixelsIndex) {
        return (Float) get("PhysicalSizeX", imageIndex);
    }

    public Float getDimensionsPhysicalSizeY(int imageIndex, int pixelsIndex) {
        return (Float) get("PhysicalSizeY", imageIndex);
    }

    public Float getDimensionsPhysicalSizeZ(int imageIndex, int pixelsIndex) {
        return (Float) get("PhysicalSizeZ", imageIndex);
    }

    public Float getDimensionsTimeIncrement(int imageIndex, int pixelsIndex) {
        return (Float) get("TimeIncrement", imageIndex);
    }

    public String getImageCreationDate(int imageIndex) {
        return (String) get("AcquisitionDate", imageIndex);
    }

    /** The OME-XML text of one image: its acquisition date, the Pixels attributes that are set and the samples per pixel. */
    public String getOMEXML(int imageIndex) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<OME xmlns=\"http://www.openmicroscopy.org/Schemas/OME/2016-06\"><Image ID=\"Image:" + imageIndex + "\">");
        if (get("AcquisitionDate", imageIndex) != null) {
            xml.append("<AcquisitionDate>").append(get("AcquisitionDate", imageIndex)).append("</AcquisitionDate>");
        }
        xml.append("<Pixels ID=\"Pixels:").append(imageIndex).append(":0\"");
        for (String name : PIXELS_ATTRIBUTES) {
            if (get(name, imageIndex) != null) {
                xml.append(' ').append(name).append("=\"").append(get(name, imageIndex)).append('"');
            }
        }
        xml.append('>');
        if (get("SamplesPerPixel", imageIndex) != null) {
            xml.append("<Channel ID=\"Channel:").append(imageIndex).append(":0\" SamplesPerPixel=\"").append(get("SamplesPerPixel", imageIndex)).append("\"/>");
        }
        return xml.append("</Pixels></Image></OME>").toString();
    }
}
