/*
 * Each test builds a fresh 12-plane OME-TIFF input and writes a settings file. It then runs Main's
 * main method in a class loader of its own while capturing standard output. Finally it reopens
 * every expected file under OUT with ImageIOReader and compares sizes, plane count and bytes
 * against plane(), which gives each pixel of each plane a distinct value, so a plane that is
 * misplaced or swapped shows up. makeInput runs before each test because Main reads IN and writes
 * OUT in the working directory. The last test checks the printed messages rather than images.
 */
package aldevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import loci.formats.MetadataTools;
import loci.formats.in.ImageIOReader;
import loci.formats.ome.OMEXMLMetadata;
import loci.formats.out.OMETiffWriter;

/**
 * Runs the program as a user does, in the working directory that surefire starts the tests in:
 * each test writes settings.txt and IN/cells.ome.tif (4x3 pixels, Z 3, C 2, T 2, uint8, XYZCT),
 * then reads what lands in OUT/ back through the stand-in's reader.
 */
public class MainTest {

    /**
     * Main writes the outputs of IN/cells.ome.tif under this folder; the tests expect the file
     * name with its dots turned into underscores, as rgb.png goes to OUT/rgb_png.
     */
    private static final String OUT = "OUT/cells_ome_tif/";

    /** Plane (z, c, t) of the input: pixel p holds its plane index times 12 plus p. */
    private static byte[] plane(int z, int c, int t) {
        byte[] plane = new byte[12];
        for (int p = 0; p < 12; p++) {
            // The plane index z + 3c + 6t matches XYZCT with Z 3 and C 2. For example, z 1, c 1, t
            // 1 is index 10, so its pixels run from 120 to 131. The highest value, 143, wraps to a
            // negative byte, which does not matter because planes are compared byte for byte.
            plane[p] = (byte) ((z + 3 * c + 6 * t) * 12 + p);
        }
        return plane;
    }

    private static void delete(String path) throws Exception {
        // A missing path is skipped, because Files.walk throws on a start that does not exist.
        if (new File(path).exists()) {
            try (Stream<Path> files = Files.walk(new File(path).toPath())) {
                // Reverse order deletes children before their parents, so each folder is empty by
                // the time it is deleted; a failed delete returns false and is ignored.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    @Before
    public void makeInput() throws Exception {
        // Both folders are emptied so that files left by an earlier test cannot satisfy this
        // test's checks.
        delete("IN");
        delete("OUT");
        new File("IN").mkdir();
        new File("OUT").mkdir();
        OMEXMLMetadata meta = MetadataTools.createOMEXMLMetadata();
        meta.setPixelsSizeX(4, 0, 0);
        meta.setPixelsSizeY(3, 0, 0);
        meta.setPixelsSizeZ(3, 0, 0);
        meta.setPixelsSizeC(2, 0, 0);
        meta.setPixelsSizeT(2, 0, 0);
        meta.setPixelsDimensionOrder("XYZCT", 0, 0);
        meta.setPixelsPixelType("uint8", 0, 0);
        meta.setDimensionsPhysicalSizeX(0.5f, 0, 0);
        // No physical size Y is set here, yet the metadata check expects Main to report Y 0.5.
        meta.setDimensionsPhysicalSizeZ(2f, 0, 0);
        OMETiffWriter writer = new OMETiffWriter();
        writer.setMetadataRetrieve(meta);
        writer.setId("IN/cells.ome.tif");
        for (int i = 0; i < 12; i++) {
            // Plane i goes to z = i % 3, c = i / 3 % 2, t = i / 6, which is XYZCT order; for
            // example, i 7 gives z 1, c 0, t 1. The true flag marks the twelfth plane as the last.
            writer.saveBytes(plane(i % 3, i / 3 % 2, i / 6), i == 11);
        }
    }

    /** Starts Main in a class loader of its own, so each run starts the program anew, and returns what it printed. */
    private static String run(String settings) throws Exception {
        // Main reads settings.txt from the working directory, so each run overwrites the settings
        // of the one before.
        Files.writeString(new File("settings.txt").toPath(), settings);
        URL classes = Main.class.getProtectionDomain().getCodeSource().getLocation();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // The platform loader as parent cannot see the application class path, so classes found at
        // Main's code location are defined again by this loader and no static state of an earlier
        // run carries over.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            // The cast passes the empty array as the one argument of main instead of spreading it
            // as zero varargs.
            loader.loadClass("aldevan.Main").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            // Standard output is restored even when main throws.
            System.setOut(console);
        }
        return printed.toString();
    }

    /** Asserts that the file reads back with sizes Z, C and T and exactly the given planes, in order. */
    private static void assertPlanes(String file, int sizeZ, int sizeC, int sizeT, byte[]... planes) throws Exception {
        ImageIOReader reader = new ImageIOReader();
        reader.setMetadataStore(MetadataTools.createOMEXMLMetadata());
        reader.setId(file);
        // Comparing one joined string puts Z, C, T and the plane count in a single failure
        // message.
        assertEquals(file, sizeZ + " " + sizeC + " " + sizeT + " " + planes.length,
            reader.getSizeZ() + " " + reader.getSizeC() + " " + reader.getSizeT() + " " + reader.getImageCount());
        for (int i = 0; i < planes.length; i++) {
            // Planes are read by index in the reader's own order, so this also checks their order.
            assertArrayEquals(file + " plane " + i, planes[i], reader.openBytes(i));
        }
    }

    @Test
    public void singleTiffsHoldOnePlaneEach() throws Exception {
        run("savemode: TIFF\nstackmode: SINGLE_TIFFS\n");
        for (int t = 0; t < 2; t++) {
            for (int c = 0; c < 2; c++) {
                String channel = OUT + "S000_T00" + t + "/C00" + c + "/";
                // Each channel folder must hold both text files beside its Z planes.
                assertTrue(new File(channel + "voxelscale.txt").exists() && new File(channel + "voxelspacing.txt").exists());
                for (int z = 0; z < 3; z++) {
                    assertPlanes(channel + "cells_ome_tif_T00" + t + "_Z00" + z + "_C00" + c + ".tif", 1, 1, 1, plane(z, c, t));
                }
            }
        }
    }

    @Test
    public void zStacksHoldTheZPlanesOfEachChannelAndRgbIsSplit() throws Exception {
        BufferedImage rgb = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int p = 0; p < 12; p++) {
            // Pixel p holds red p, green 100 + p and blue 200 + p, so after the split channel c
            // holds 100c + p; for example, p 5 gives 5, 105 and 205.
            rgb.setRGB(p % 4, p / 4, p << 16 | (100 + p) << 8 | (200 + p));
        }
        ImageIO.write(rgb, "png", new File("IN/rgb.png"));
        run("savemode: TIFF\nstackmode: Z_STACK_TIFFS\n");
        for (int t = 0; t < 2; t++) {
            for (int c = 0; c < 2; c++) {
                // Each Z stack holds the three Z planes of one (C, T) pair, with Z ascending.
                assertPlanes(OUT + "S000_T00" + t + "_C00" + c + "_cells_ome_tif.tiff", 3, 1, 1, plane(0, c, t), plane(1, c, t), plane(2, c, t));
            }
        }
        for (int c = 0; c < 3; c++) {
            byte[] channel = new byte[12];
            for (int p = 0; p < 12; p++) {
                channel[p] = (byte) (100 * c + p);
            }
            assertPlanes("OUT/rgb_png/S000_T000_C00" + c + "_rgb_png.tiff", 1, 1, 1, channel);
        }
    }

    @Test
    public void zcStacksHoldEveryZOfEachChannelInTurn() throws Exception {
        run("savemode: TIFF\nstackmode: ZC_STACK_TIFFS\n");
        for (int t = 0; t < 2; t++) {
            // Within each T, all Z planes of channel 0 come before those of channel 1.
            assertPlanes(OUT + "S000_T00" + t + "_cells_ome_tif.tiff", 3, 2, 1,
                plane(0, 0, t), plane(1, 0, t), plane(2, 0, t), plane(0, 1, t), plane(1, 1, t), plane(2, 1, t));
        }
        // The file's raw bytes are read as text to search the OME-XML it embeds, which must
        // declare one sample per pixel.
        String tiff = new String(Files.readAllBytes(new File(OUT + "S000_T000_cells_ome_tif.tiff").toPath()));
        assertTrue(tiff.contains("SamplesPerPixel=\"1\""));
        String metadata = Files.readString(new File(OUT + "S000_metadata.txt").toPath());
        // Only the start of the report is fixed: the sizes of the input followed by the voxel
        // sizes.
        assertTrue(metadata, metadata.startsWith("Image Dimensions (XYZ)(CT): (4,3,3) (2,2)\nVoxel Physical Size X: 0.5 Y: 0.5 Z: 2.0\n"));
    }

    @Test
    public void zctStackHoldsAllPlanesByTThenCThenZ() throws Exception {
        run("savemode: TIFF\nstackmode: ZCT_STACK_TIFFS\n");
        byte[][] planes = new byte[12][];
        for (int i = 0; i < 12; i++) {
            // The single stack keeps the input's XYZCT order, so the expected planes are built
            // with the same mapping as makeInput.
            planes[i] = plane(i % 3, i / 3 % 2, i / 6);
        }
        assertPlanes(OUT + "S000_cells_ome_tif.tiff", 3, 2, 2, planes);
    }

    @Test
    public void pngModeWritesOnePngAPlane() throws Exception {
        run("savemode: PNG\nstackmode: SINGLE_TIFFS\n");
        for (int t = 0; t < 2; t++) {
            for (int z = 0; z < 3; z++) {
                for (int c = 0; c < 2; c++) {
                    // PNG output uses OUT/T…/C…/ folders with the series in the file name, unlike
                    // the TIFF layout with its S000_T… folders.
                    assertPlanes(OUT + "T00" + t + "/C00" + c + "/cells_ome_tif_S000_T00" + t + "_Z00" + z + "_C00" + c + ".png", 1, 1, 1, plane(z, c, t));
                }
            }
        }
    }

    @Test
    public void runStopsOnBadSettingsOrMissingInAndGoesPastUnreadableFiles() throws Exception {
        // Settings without a stackmode must stop the run with an error before anything is written
        // to OUT.
        assertTrue(run("savemode: TIFF\n").contains("ERROR: Reading the Setting.txt file"));
        assertEquals(0, new File("OUT").list().length);

        // A file that no reader opens must be named and passed over, while the run still finishes
        // and writes the stack of the readable image.
        Files.writeString(new File("IN/notes.txt").toPath(), "not an image");
        String printed = run("savemode: TIFF\nstackmode: ZCT_STACK_TIFFS\n");
        assertTrue(printed, printed.contains("CURRENT FILE: IN/notes.txt") && printed.contains("Finished..."));
        assertTrue(new File(OUT + "S000_cells_ome_tif.tiff").exists());

        delete("IN");
        // With IN gone, the run must report it and end without printing "Finished...".
        printed = run("savemode: TIFF\nstackmode: ZCT_STACK_TIFFS\n");
        assertTrue(printed.contains("ERROR: Could not find the IN/ directory!"));
        assertFalse(printed.contains("Finished..."));
    }
}
