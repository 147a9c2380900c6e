/*
 * Stand-in for the loci.formats library: writes an image to its file as a one-frame PNG through
 * javax.imageio.
 */
package loci.formats.out;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import loci.formats.FormatException;
import loci.formats.meta.MetadataRetrieve;

public class APNGWriter {

    private String id;

    /** The PNG holds pixels only, so the metadata is not used. */
    public void setMetadataRetrieve(MetadataRetrieve retrieve) {
    }

    public void setId(String id) throws FormatException, IOException {
        this.id = id;
    }

    /**
     * Each call overwrites the file; Bio-Formats appends frames.
     */
    public void saveImage(BufferedImage image, boolean last) throws FormatException, IOException {
        ImageIO.write(image, "png", new File(id));
    }

    /** Each image is written whole by saveImage, so nothing is left open. */
    public void close() throws IOException {
    }
}
