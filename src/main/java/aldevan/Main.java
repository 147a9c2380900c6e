/*
 * Converts every file in the IN/ directory into image files under OUT/, using Bio-Formats readers
 * for input and OME-TIFF or PNG writers for output. main first calls readSettings, which fills the
 * static savemode and stackmode from settings.txt; main then picks one save method per file from
 * those two values. Each save method opens its own reader, configured by the three shared metadata
 * flags and wrapped in a ChannelSeparator so that each plane holds one channel. It then walks
 * every series and its time, channel and slice indices, and maps each index triple to a plane
 * number with getIndex. The OME-TIFF methods differ in how many planes go into one output file:
 * one plane, one Z-stack, one Z-by-channel block, or a whole series. The PNG method writes each
 * plane as an 8-bit grayscale image built by toBufferedImage.
 */
package aldevan;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import loci.formats.ChannelSeparator;
import loci.formats.ClassList;
import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;
import loci.formats.out.APNGWriter;
import loci.formats.out.OMETiffWriter;

public class Main {
    
    private static boolean imageopen = false;
    private static String filename = "";
    /**
     * Together with the next two flags, this is passed to every reader that a save method builds,
     * before setId, so it decides how much metadata is read: collected metadata on, original
     * (format-specific) metadata off, filtering on.
     */
    private static boolean collectmeta = true;
    private static boolean collectmetaorig = false;
    private static boolean filtermeta = true;
    
    //Save modes
    private static int savemode = 0;
    /**
     * Both savemode (just above) and stackmode stay 0 until readSettings finds a recognised value.
     * savemode 1 is TIFF and 2 is PNG; stackmode 1 to 4 is single planes, Z-stacks, ZC-stacks or
     * ZCT-stacks. main treats a 0 in either one as a settings error.
     */
    private static int stackmode = 0;

    /**
     * Prints percentage progress for the zero-based plane index i out of size planes, on one
     * console line. Example: i = 0, size = 3 gives 1/3 * 100 = 33.333..., rounded to 33.33.
     */
    public static void progress(int i, int size) {
        // The cast to float comes before the division, so this is not integer division; with
        // integer division every plane but the last would show 0.
        float prog = (float) (i + 1) / size*100f;

        prog=Round(prog, 2);        
        // The carriage returns move the cursor back to the start of the line, so each update
        // overwrites the previous one and does not scroll.
        System.out.print("\r\r      Progress = " + prog + " %");
        // The exact float comparison works because (float) size / size * 100f is exactly 100.0
        // when i + 1 equals size. The newline then ends the line that the carriage returns kept
        // rewriting.
        if (prog == 100) {
            System.out.println("\n");
        }
    }

    /**
     * Rounds to Rpl decimal places by scaling, rounding to the nearest whole number and scaling
     * back. Example: Rval = 33.3333, Rpl = 2 gives p = 100, then 3333.33, then 3333, then 33.33.
     * The result is still a float, so it can print with small binary artefacts.
     */
    public static float Round(float Rval, int Rpl) {
        float p = (float) Math.pow(10, Rpl);
        Rval = Rval * p;
        float tmp = Math.round(Rval);
        return tmp / p;
    }

    /**
     * Writes each plane of each series as its own OME-TIFF file, in a directory tree of
     * series-and-time folders with one channel subfolder each. out_dn is used as a plain prefix,
     * so it must end with a path separator. The empty-string checks print a message and return; a
     * failure in setId or in a writer is thrown to the caller.
     */
    public static void saveImageToOMETIFF(String in_fn, String out_dn) throws Exception {

        if (in_fn.length() == 0) {
            System.out.println("\nERROR: Input filename is NULL!\n");
            return;
        }

        if (out_dn.length() == 0) {
            System.out.println("\nERROR: Output dirname is NULL!\n");
            return;
        }


        //Load the image
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();
        // The reader only tries the reader classes listed in the readers.txt class list, not every
        // format the library knows.
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);
        // The metadata flags and the store must be set before setId. setId is where the file is
        // parsed and the store gets filled.
        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        // The wrapper is added after the store is set on the inner reader. From here on, each
        // openBytes call returns a single channel of one plane.
        myimagereader = new ChannelSeparator(myimagereader);

        // Unlike the stack methods, this method does not catch a FormatException or IOException
        // here. Either one goes up to main and ends the whole batch.
        myimagereader.setId(in_fn);

        MetadataStore metarestore;
        MetadataRetrieve metaretrieve;
        metarestore = myimagereader.getMetadataStore();
        // metarestore and metaretrieve are the same object seen through two interfaces. Sizes
        // written through metarestore later are what the writer reads through metaretrieve.
        metaretrieve = (MetadataRetrieve) metarestore;

        //Getting the filename
        int index = in_fn.lastIndexOf("/");
        // Keeps only the part after the last forward slash, then turns every dot into an
        // underscore. Example: "IN/cell.01.lif" becomes "cell_01_lif". Only '/' is searched for,
        // which matches the paths that main builds.
        String infilname;
        if (index != -1) {
            infilname = in_fn.substring(index + 1, in_fn.length());
        } else {
            infilname = in_fn;
        }
        //Removing the .
        infilname = infilname.replace('.', '_');

        BufferedImage buffimage = null;
        boolean eofiles = false;

        //Start reading files ================================

        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount());

        // Each series is handled on its own. setSeries changes what the size getters, getIndex and
        // openBytes refer to.
        int series = myimagereader.getSeriesCount();

        for (int s = 0; s < series; s++) {
            myimagereader.setSeries(s);
            metarestore = myimagereader.getMetadataStore();
            metaretrieve = (MetadataRetrieve) metarestore;

            // Builds a series label padded to three digits. Example: 7 becomes "S007" and 42
            // becomes "S042".
            int sdigits = Integer.toString(s).length();
            String snumb = Integer.toString(s);
            if (sdigits == 1) {
                snumb = "S00" + snumb;
            } else if (sdigits == 2) {
                snumb = "S0" + snumb;
            } 

            // The image count is the number of planes in the current series after channel
            // separation. It is the denominator for progress and the bound for the plane numbers
            // from getIndex.
            int numbimgs = myimagereader.getImageCount();

            int xres = myimagereader.getSizeX();
            int yres = myimagereader.getSizeY();
            int zres = myimagereader.getSizeZ();
            int cres = myimagereader.getSizeC();
            int tres = myimagereader.getSizeT();
           
            //Voxel Size
            float zsize = 0f;
            // The physical sizes fall back separately. A missing X gives 0, a missing Y copies X,
            // and a missing Z gives 0. Example: X = 0.2 with no Y or Z gives 0.2, 0.2 and 0.
            float ysize = 0f;
            float xsize = 0f;
            // The (0, 0) metadata indices are read the same way for every series, so every series
            // uses the values stored at those indices.
            if (metaretrieve.getDimensionsPhysicalSizeX(0, 0) != null) {
                xsize = metaretrieve.getDimensionsPhysicalSizeX(0, 0).floatValue();
            }
            if (metaretrieve.getDimensionsPhysicalSizeY(0, 0) != null) {
                ysize = metaretrieve.getDimensionsPhysicalSizeY(0, 0).floatValue();
            } else {
                ysize = xsize;
            }
            if (metaretrieve.getDimensionsPhysicalSizeZ(0, 0) != null) {
                zsize = metaretrieve.getDimensionsPhysicalSizeZ(0, 0).floatValue();
            }

            // The dimension order only goes into the log. Plane positions come from getIndex, so
            // the loops below do not depend on the order.
            String dimorder = myimagereader.getDimensionOrder();

            System.out.println("    Series Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: " + dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            // A missing creation date or time increment prints as the text null, because string
            // concatenation turns null into "null".
            System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
            System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0, 0));
            System.out.println("    =============================================");
            System.out.println("    Saving to OME-TIFF...");

            // Loop order is time, then slice, then channel. Because getIndex maps each triple to
            // its own plane, the order decides only the order of writes and of progress messages.
            for (int t = 0; t < tres; t++) {
                //Time

                //Create new time directory
                int tdigits = Integer.toString(t).length();
                // Pads the time index to three digits, for example 5 becomes "005", so the folder
                // names sort in time order.
                String tnumb = Integer.toString(t);
                if (tdigits == 1) {
                    tnumb = "00" + tnumb;
                } else if (tdigits == 2) {
                    tnumb = "0" + tnumb;
                }
                // Example folder: out_dn + "S000_T005/". mkdir makes only this one level, and it
                // returns false without an error if the folder already exists.
                String timeoutdirname = out_dn + snumb + "_T" + tnumb + "/";
                //Make the dir
                new File(timeoutdirname).mkdir();

                // The slice index is padded the same way, for example 12 becomes "012". It appears
                // only in the file name, not in a folder.
                for (int z = 0; z < zres; z++) {
                    //Slice

                    int zdigits = Integer.toString(z).length();
                    String znumb = Integer.toString(z);
                    if (zdigits == 1) {
                        znumb = "00" + znumb;
                    } else if (zdigits == 2) {
                        znumb = "0" + znumb;
                    } 

                    // Each channel gets its own subfolder inside the time folder, for example
                    // "S000_T005/C002/". The subfolder is created again for every slice, and mkdir
                    // does nothing if it already exists.
                    for (int c = 0; c < cres; c++) {
                        //Channel

                        int cdigits = Integer.toString(c).length();
                        String cnumb = Integer.toString(c);
                        if (cdigits == 1) {
                            cnumb = "00" + cnumb;
                        } else if (cdigits == 2) {
                            cnumb = "0" + cnumb;
                        } 

                        //Create new channel directory
                        String channeloutdirname = timeoutdirname + "C" + cnumb + "/";
                        //Make the dir
                        new File(channeloutdirname).mkdir();
                        // Turns the slice, channel and time indices into the reader's plane number
                        // for the current series, using the reader's dimension order.
                        int i = myimagereader.getIndex(z, c, t);

                        // eofiles is reset for each plane and is not read again in this method.
                        eofiles = false;
                        if (i == numbimgs) {
                            eofiles = true;
                        }

                        //Get bytes
                        byte[] imagebytes = myimagereader.openBytes(i);

                        //File name and path
                        String savefilename = channeloutdirname + infilname + "_T" + tnumb + "_Z" + znumb + "_C" + cnumb + ".tif";

                        // Progress uses the plane number, not a running count. In a dimension
                        // order where the loop order differs, the percentage can jump back and
                        // forth.
                        progress(i, numbimgs);

                        //Voxel scale files are written once per channel directory
                        if (z == 0) {

                            // Because of the z == 0 test, the two text files are written once per
                            // channel folder per time point. Unlike xsize and ysize, the values
                            // written here are the raw metadata objects, so a missing size appears
                            // as null.
                            FileWriter fstream = new FileWriter(channeloutdirname + "voxelscale.txt");
                            BufferedWriter out = new BufferedWriter(fstream);
                            out.write("x " + metaretrieve.getDimensionsPhysicalSizeX(0, 0));
                            out.newLine();
                            out.write("y " + metaretrieve.getDimensionsPhysicalSizeY(0, 0));
                            out.newLine();
                            out.write("z " + metaretrieve.getDimensionsPhysicalSizeZ(0, 0));
                            out.newLine();
                            //Close the output stream
                            out.close();

                            // voxelspacing.txt has the same three lines as voxelscale.txt. It is
                            // rewritten whenever a later time point reaches the same channel
                            // folder name.
                            fstream = new FileWriter(channeloutdirname + "voxelspacing.txt");
                            out = new BufferedWriter(fstream);
                            out.write("x " + metaretrieve.getDimensionsPhysicalSizeX(0, 0));
                            out.newLine();
                            out.write("y " + metaretrieve.getDimensionsPhysicalSizeY(0, 0));
                            out.newLine();
                            out.write("z " + metaretrieve.getDimensionsPhysicalSizeZ(0, 0));
                            out.newLine();
                            //Close the output stream
                            out.close();

                        }

                        //Update metadata
                        metarestore.setPixelsSizeC(1, 0, 0);
                        // With C, T and Z set to 1, the metadata describes a single plane, which
                        // matches the one saveBytes call below. It is set again for every plane,
                        // so the writer always sees these values.
                        metarestore.setPixelsSizeT(1, 0, 0);
                        metarestore.setPixelsSizeZ(1, 0, 0);

                        //Voxel Size Scaling
                        metarestore.setDimensionsPhysicalSizeX(xsize, 0, 0);
                        // The fallback sizes from above are written back, so a missing Y size goes
                        // into the output as the X size.
                        metarestore.setDimensionsPhysicalSizeY(ysize, 0, 0);
                        metarestore.setDimensionsPhysicalSizeZ(zsize, 0, 0);

                        //Save slice to TIFF
                        OMETiffWriter ometiffwriter = new OMETiffWriter();
                        // A new writer is made for every plane and bound to its own file name. It
                        // takes its dimensions from the shared metadata that was just updated.
                        ometiffwriter.setMetadataRetrieve(metaretrieve);
                        ometiffwriter.setId(savefilename);
                        // The true flag marks this plane as the last one for the file, so the
                        // single-plane TIFF is finished in this one call.
                        ometiffwriter.saveBytes(imagebytes, true);
                    }//channel for

                }//slice for
            }//time for
        }//Serie for  
        // The reader is closed only after every series is done. An exception earlier in the loops
        // leaves it open.
        myimagereader.close();
    }

    /**
     * Writes one OME-TIFF per series, time point and channel, holding all Z slices of that
     * channel. Files go straight into out_dn, with no subfolders. If setId fails, the error is
     * printed and the method returns, so main moves on to the next file.
     */
    public static void saveImageToOMETIFF_Zstack(String in_fn, String out_dn) throws Exception {

        if (in_fn.length() == 0) {
            System.out.println("\nERROR: Input filename is NULL!\n");
            return;
        }

        if (out_dn.length() == 0) {
            System.out.println("\nERROR: Output dirname is NULL!\n");
            return;
        }


        //Load the image
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();
        // Reader setup matches saveImageToOMETIFF. The flags and the store are set before the
        // ChannelSeparator wrapper and before setId.
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);
        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        myimagereader = new ChannelSeparator(myimagereader);

        // Only the two exception types that setId declares are caught here. Anything thrown later
        // in the loops still goes up to main.
        try {
            myimagereader.setId(in_fn);
        } catch (FormatException exc) {
            exc.printStackTrace();
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
            return;
        }


        MetadataStore metarestore;
        MetadataRetrieve metaretrieve;
        metarestore = myimagereader.getMetadataStore();
        // The store is read again after setSeries inside the loop; this first read only gives the
        // variables a value.
        metaretrieve = (MetadataRetrieve) metarestore;

        // Set to true only for the top slice of each stack, so the writer knows when a file is
        // complete.
        boolean eostack = false;

        //Getting the filename
        int index = in_fn.lastIndexOf("/");
        // Same name stripping as in saveImageToOMETIFF: the text after the last '/', with dots
        // turned into underscores.
        String infilname;
        if (index != -1) {
            infilname = in_fn.substring(index + 1, in_fn.length());
        } else {
            infilname = in_fn;
        }
        //Removing the .
        infilname = infilname.replace('.', '_');

        //Start reading files ================================

        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount());

        int series = myimagereader.getSeriesCount();
        // Series, time and channel labels are padded to three digits, with the letter inside the
        // label, for example "S000", "T004" and "C001".
        for (int s = 0; s < series; s++) {
            myimagereader.setSeries(s);

            metarestore = myimagereader.getMetadataStore();
            metaretrieve = (MetadataRetrieve) metarestore;

            int sdigits = Integer.toString(s).length();
            String snumb = Integer.toString(s);
            if (sdigits == 1) {
                snumb = "S00" + snumb;
            } else if (sdigits == 2) {
                snumb = "S0" + snumb;
            } 

            // numbimgs serves only as the progress denominator here, because the plane number
            // comes from getIndex.
            int numbimgs = myimagereader.getImageCount();

            int xres = myimagereader.getSizeX();
            int yres = myimagereader.getSizeY();
            int zres = myimagereader.getSizeZ();
            int cres = myimagereader.getSizeC();
            int tres = myimagereader.getSizeT();
           
            //Voxel Size
            float zsize = 0f;
            // The voxel sizes use the same fallback as in saveImageToOMETIFF: a missing Y copies
            // X, and a missing X or Z is 0.
            float ysize = 0f;
            float xsize = 0f;
            if (metaretrieve.getDimensionsPhysicalSizeX(0, 0) != null) {
                xsize = metaretrieve.getDimensionsPhysicalSizeX(0, 0).floatValue();
            }
            if (metaretrieve.getDimensionsPhysicalSizeY(0, 0) != null) {
                ysize = metaretrieve.getDimensionsPhysicalSizeY(0, 0).floatValue();
            } else {
                ysize = xsize;
            }
            if (metaretrieve.getDimensionsPhysicalSizeZ(0, 0) != null) {
                zsize = metaretrieve.getDimensionsPhysicalSizeZ(0, 0).floatValue();
            }

            String dimorder = myimagereader.getDimensionOrder();

            System.out.println("    Series Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: " + dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
            System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0, 0));
            System.out.println("    =============================================");
            System.out.println("    Saving to OME-TIFF...");

            // The outer loops are time then channel. Each pair gets one output file, and the inner
            // loop fills it with slices.
            for (int t = 0; t < tres; t++) {
                //Time

                //Create filename
                int tdigits = Integer.toString(t).length();
                String tnumb = Integer.toString(t);
                if (tdigits == 1) {
                    tnumb = "T00" + tnumb;
                } else if (tdigits == 2) {
                    tnumb = "T0" + tnumb;
                }

                // Channel labels are built the same way as time labels, for example 2 becomes
                // "C002".
                for (int c = 0; c < cres; c++) {
                    //Channel
                    int cdigits = Integer.toString(c).length();
                    // Example output name: out_dn + "S000_T004_C002_cell_01_lif.tiff". The series,
                    // time and channel labels come before the source name.
                    String cnumb = Integer.toString(c);
                    if (cdigits == 1) {
                        cnumb = "C00" + cnumb;
                    } else if (cdigits == 2) {
                        cnumb = "C0" + cnumb;
                    }

                    //File name and path
                    String savefilename = out_dn + snumb + "_" + tnumb + "_" + cnumb + "_" + infilname + ".tiff";

                    //Update metadata
                    metarestore.setPixelsSizeC(1, 0, 0);
                    // T and C are 1 but Z is the full slice count, so the metadata describes one
                    // channel's stack at one time point. This must be set before setId below,
                    // because the writer reads the metadata when it opens the file.
                    metarestore.setPixelsSizeT(1, 0, 0);
                    // Example: a series with 30 slices declares SizeZ = 30, and the inner loop
                    // then writes exactly 30 planes to this file.
                    metarestore.setPixelsSizeZ(zres, 0, 0);
                    //Voxel Size Scaling
                    metarestore.setDimensionsPhysicalSizeX(xsize, 0, 0);
                    // The physical sizes are written back with the fallback values, so the stack
                    // keeps its voxel scale.
                    metarestore.setDimensionsPhysicalSizeY(ysize, 0, 0);
                    metarestore.setDimensionsPhysicalSizeZ(zsize, 0, 0);

                    //create OME-writer
                    OMETiffWriter ometiffwriter = new OMETiffWriter();
                    // One writer covers the whole stack. It is bound to the metadata and the file
                    // name before the first saveBytes call.
                    ometiffwriter.setMetadataRetrieve(metaretrieve);
                    ometiffwriter.setId(savefilename);

                    // Slices are written in order from 0 up, so plane k of the file is slice k.
                    for (int z = 0; z < zres; z++) {

                        // The reader's plane number for this slice, channel and time. It indexes
                        // the source file, not the output file.
                        int i = myimagereader.getIndex(z, c, t);

                        // Progress is driven by the source plane number, so the reported
                        // percentage follows the source order, not the order of writes.
                        progress(i, numbimgs);

                        //Are we at the end of the stack?
                        eostack = false;
                        // The flag is true only for the last slice. Example: with zres = 5,
                        // saveBytes gets false for slices 0 to 3 and true for slice 4.
                        if (z == zres - 1) {
                            eostack = true;
                        }
                        //Get bytes
                        byte[] imagebytes = myimagereader.openBytes(i);

                        //Stack as TIFF
                        ometiffwriter.saveBytes(imagebytes, eostack);
                    }//Z for
                }//C For


            }//T for
        }//Serie for  
        // The reader is closed once, after every series has been written.
        myimagereader.close();
    }

    /**
     * Writes one OME-TIFF per series and time point, holding every channel and slice, plus a text
     * file of metadata for each series. If setId fails, the error is printed and the method
     * returns, so main goes on to the next file.
     */
    public static void saveImageToOMETIFF_ZCstack(String in_fn, String out_dn) throws Exception {

        if (in_fn.length() == 0) {
            System.out.println("\nERROR: Input filename is NULL!\n");
            return;
        }

        if (out_dn.length() == 0) {
            System.out.println("\nERROR: Output dirname is NULL!\n");
            return;
        }


        //Load the image
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();
        // Same reader setup as the other save methods. The order of flags, store, wrapper and then
        // setId is needed for the store to be filled.
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);
        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        // The ChannelSeparator is what lets the C loop below treat each channel as its own
        // grayscale plane.
        myimagereader = new ChannelSeparator(myimagereader);

        try {
            myimagereader.setId(in_fn);
        } catch (FormatException exc) {
            exc.printStackTrace();
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
            return;
        }


        MetadataStore metarestore;
        MetadataRetrieve metaretrieve;
        // Read once here only to give the variables a value. The per-series read after setSeries
        // is the one used below.
        metarestore = myimagereader.getMetadataStore();
        metaretrieve = (MetadataRetrieve) metarestore;

        //Start reading files ================================

        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount());

        int series = myimagereader.getSeriesCount();

        // Reset for each plane below. It is true only for the last channel's last slice.
        boolean eostack = false;

        //Getting the filename
        int index = in_fn.lastIndexOf("/");
        // Same name stripping as the other methods: the text after the last '/', with dots turned
        // into underscores.
        String infilname;
        if (index != -1) {
            infilname = in_fn.substring(index + 1, in_fn.length());
        } else {
            infilname = in_fn;
        }
        //Removing the .
        infilname = infilname.replace('.', '_');

        // Each series gets its own metadata file and its own set of per-time-point stacks.
        for (int s = 0; s < series; s++) {
            myimagereader.setSeries(s);

            metarestore = myimagereader.getMetadataStore();
            metaretrieve = (MetadataRetrieve) metarestore;

            int sdigits = Integer.toString(s).length();
            String snumb = Integer.toString(s);
            if (sdigits == 1) {
                snumb = "S00" + snumb;
            } else if (sdigits == 2) {
                snumb = "S0" + snumb;
            } 

            // numbimgs feeds only the progress display in this method.
            int numbimgs = myimagereader.getImageCount();

            int xres = myimagereader.getSizeX();
            int yres = myimagereader.getSizeY();
            int zres = myimagereader.getSizeZ();
            int cres = myimagereader.getSizeC();
            int tres = myimagereader.getSizeT();
           
            //Voxel Size
            float zsize = 0f;
            // The same voxel fallback as the other methods, so the metadata file below shows 0 or
            // the X size where values are missing.
            float ysize = 0f;
            float xsize = 0f;
            if (metaretrieve.getDimensionsPhysicalSizeX(0, 0) != null) {
                xsize = metaretrieve.getDimensionsPhysicalSizeX(0, 0).floatValue();
            }
            if (metaretrieve.getDimensionsPhysicalSizeY(0, 0) != null) {
                ysize = metaretrieve.getDimensionsPhysicalSizeY(0, 0).floatValue();
            } else {
                ysize = xsize;
            }
            if (metaretrieve.getDimensionsPhysicalSizeZ(0, 0) != null) {
                zsize = metaretrieve.getDimensionsPhysicalSizeZ(0, 0).floatValue();
            }

            // dimorder is only logged. getIndex below handles whatever order the reader reports.
            String dimorder = myimagereader.getDimensionOrder();

            System.out.println("    Series Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: " + dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
            System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0, 0));
            System.out.println("    =============================================");
            System.out.println("    Saving to OME-TIFF...");

            //Saving the metadata to a file
            FileWriter fstream = new FileWriter(out_dn + snumb + "_metadata.txt");
            // The file is named like out_dn + "S000_metadata.txt" and is overwritten if it already
            // exists.
            BufferedWriter out = new BufferedWriter(fstream);
            //Dimensions
            out.write("Image Dimensions (XYZ)(CT): (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
            // Unlike the console log, this writes the fallback voxel values, not the raw metadata
            // objects.
            out.newLine();

            //Voxel size
            out.write("Voxel Physical Size X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            out.newLine();

            //TimeStart
            if (metaretrieve.getImageCreationDate(0) != null) {
                // This line is written only when the creation date exists, but the following
                // newline is always written, so the file keeps the same line layout either way.
                out.write("TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
            }
            // A missing date leaves an empty third line.
            out.newLine();

            //TimeStepsize
            if (metaretrieve.getDimensionsTimeIncrement(0, 0) != null) {
                // No newline follows this line, so the file ends without a line break.
                out.write("TimeStepSize: (sec) " + metaretrieve.getDimensionsTimeIncrement(0, 0));
            }
            //Close the output stream
            out.close();

            // Each time point becomes one file, for example out_dn + "S000_T004_cell_01_lif.tiff".
            for (int t = 0; t < tres; t++) {
                //Time

                //Create filename
                int tdigits = Integer.toString(t).length();
                // Same three-digit time label as the Z-stack method, for example 4 becomes "T004".
                String tnumb = Integer.toString(t);
                if (tdigits == 1) {
                    tnumb = "T00" + tnumb;
                } else if (tdigits == 2) {
                    tnumb = "T0" + tnumb;
                }

                // The channel is missing from the name because all channels go into this one file.
                String savefilename = out_dn + snumb + "_" + tnumb + "_" + infilname + ".tiff";

                //Update metadata
                metarestore.setPixelsSizeC(cres, 0, 0);
                // C and Z are set to the full counts and T to 1, so the metadata matches the cres
                // * zres planes written below. This must be done before setId on the new writer.
                metarestore.setPixelsSizeT(1, 0, 0);
                metarestore.setPixelsSizeZ(zres, 0, 0);

                //Voxel Size Scaling
                metarestore.setDimensionsPhysicalSizeX(xsize, 0, 0);
                // The fallback physical sizes are stored again for every time point, right before
                // the writer reads them.
                metarestore.setDimensionsPhysicalSizeY(ysize, 0, 0);
                metarestore.setDimensionsPhysicalSizeZ(zsize, 0, 0);
                // Each plane holds a single channel, so there is one sample per pixel.
                metarestore.setLogicalChannelSamplesPerPixel(1, 0, 0);

                //create OME-writer
                OMETiffWriter ometiffwriter = new OMETiffWriter();
                // One writer per time point. It reads sizes from the same store that the lines
                // above just changed.
                ometiffwriter.setMetadataRetrieve(metaretrieve);
                // Binding the writer to the file here makes every plane below go into this one
                // TIFF.
                ometiffwriter.setId(savefilename);

                // Channel is the outer loop and slice the inner one, so the file holds all slices
                // of channel 0, then all slices of channel 1, and so on.
                for (int c = 0; c < cres; c++) {
                    // The inner slice loop means that Z changes fastest in the order of writes.
                    for (int z = 0; z < zres; z++) {

                        // Looks up the source plane for this slice, channel and time, whatever the
                        // reader's own dimension order is.
                        int i = myimagereader.getIndex(z, c, t);

                        // Progress is reported against the source plane number for every plane
                        // written.
                        progress(i, numbimgs);

                        //Are we at the end of the stack?
                        eostack = false;
                        // Both indices must be at their maximum. Example: cres = 2 and zres = 3
                        // give six writes, and only the sixth (c = 1, z = 2) passes true.
                        if (z == zres - 1 && c == cres - 1) {
                            eostack = true;
                        }
                        //Get bytes
                        byte[] imagebytes = myimagereader.openBytes(i);

                        //Stack as TIFF
                        ometiffwriter.saveBytes(imagebytes, eostack);
                    }//Z for
                }//C For


            }//T for
        }//Serie for  
        // The single reader for this file is closed after all series and time points are written.
        myimagereader.close();
    }

    /**
     * Writes one OME-TIFF per series that holds every time point, channel and slice. Failures in
     * setId are printed and the method returns, while failures while writing go up to main.
     */
    public static void saveImageToOMETIFF_ZCTstack(String in_fn, String out_dn) throws Exception {

        if (in_fn.length() == 0) {
            System.out.println("\nERROR: Input filename is NULL!\n");
            return;
        }

        if (out_dn.length() == 0) {
            System.out.println("\nERROR: Output dirname is NULL!\n");
            return;
        }


        //Load the image
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();
        // Reader setup matches the other methods: flags and store first, then the ChannelSeparator
        // wrapper, then setId.
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);
        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        // After this line, a plane holds one channel, which is what the three nested loops below
        // expect.
        myimagereader = new ChannelSeparator(myimagereader);

        // Only the exceptions declared by setId are caught. Writer errors below are not caught.
        try {
            myimagereader.setId(in_fn);
        } catch (FormatException exc) {
            exc.printStackTrace();
            return;
        } catch (IOException exc) {
            exc.printStackTrace();
            return;
        }


        MetadataStore metarestore;
        MetadataRetrieve metaretrieve;
        metarestore = myimagereader.getMetadataStore();
        // The first store read only gives the variables a value. Each series reads it again after
        // setSeries.
        metaretrieve = (MetadataRetrieve) metarestore;

        // Turned on only once per series, for the plane whose number equals the total plane count
        // minus one.
        boolean eostack = false;

        //Start reading files ================================

        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount());

        // Each series becomes one output file, so the number of TIFFs per input file equals the
        // series count.
        int series = myimagereader.getSeriesCount();
        // Unlike the other methods, here the file name is computed inside the series loop, because
        // the writer is made once per series.
        for (int s = 0; s < series; s++) {
            myimagereader.setSeries(s);

            metarestore = myimagereader.getMetadataStore();
            metaretrieve = (MetadataRetrieve) metarestore;

            int sdigits = Integer.toString(s).length();
            String snumb = Integer.toString(s);
            if (sdigits == 1) {
                snumb = "S00" + snumb;
            } else if (sdigits == 2) {
                snumb = "S0" + snumb;
            } 

            // numbimgs is used only for progress here. The last-plane check below uses the product
            // of the three sizes instead.
            int numbimgs = myimagereader.getImageCount();

            int xres = myimagereader.getSizeX();
            int yres = myimagereader.getSizeY();
            int zres = myimagereader.getSizeZ();
            int cres = myimagereader.getSizeC();
            int tres = myimagereader.getSizeT();
           
            //Voxel Size
            float zsize = 0f;
            // Same voxel fallback as elsewhere: a missing Y copies X, and a missing X or Z is 0.
            float ysize = 0f;
            float xsize = 0f;
            if (metaretrieve.getDimensionsPhysicalSizeX(0, 0) != null) {
                xsize = metaretrieve.getDimensionsPhysicalSizeX(0, 0).floatValue();
            }
            if (metaretrieve.getDimensionsPhysicalSizeY(0, 0) != null) {
                ysize = metaretrieve.getDimensionsPhysicalSizeY(0, 0).floatValue();
            } else {
                ysize = xsize;
            }
            if (metaretrieve.getDimensionsPhysicalSizeZ(0, 0) != null) {
                zsize = metaretrieve.getDimensionsPhysicalSizeZ(0, 0).floatValue();
            }

            // Only logged. Which plane is read depends on getIndex.
            String dimorder = myimagereader.getDimensionOrder();

            System.out.println("    Series Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: " + dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
            System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0, 0));
            System.out.println("    =============================================");
            System.out.println("    Saving to OME-TIFF...");

            //Getting the filename
            int index = in_fn.lastIndexOf("/");
            // Same name stripping as the other methods: the text after the last '/', with dots
            // turned into underscores.
            String infilname;
            if (index != -1) {
                infilname = in_fn.substring(index + 1, in_fn.length());
            } else {
                infilname = in_fn;
            }
            //Removing the .
            infilname = infilname.replace('.', '_');

            // Example: out_dn + "S001_cell_01_lif.tiff", with no time or channel label because the
            // file holds everything.
            String savefilename = out_dn + snumb + "_" + infilname + ".tiff";

            //Update metadata
            metarestore.setPixelsSizeC(cres, 0, 0);
            // All three sizes are set to the full counts before the writer opens its file. The
            // metadata then declares tres * cres * zres planes, which is the number of saveBytes
            // calls below.
            metarestore.setPixelsSizeT(tres, 0, 0);
            // Example: 4 time points, 2 channels and 10 slices declare 80 planes in one file.
            metarestore.setPixelsSizeZ(zres, 0, 0);

            //Voxel Size Scaling
            metarestore.setDimensionsPhysicalSizeX(xsize, 0, 0);
            // The fallback physical sizes are written into the same store that the writer reads.
            metarestore.setDimensionsPhysicalSizeY(ysize, 0, 0);
            metarestore.setDimensionsPhysicalSizeZ(zsize, 0, 0);

            //create OME-writer
            OMETiffWriter ometiffwriter = new OMETiffWriter();
            // A single writer for the whole series receives every plane, with slices changing
            // fastest, then channels, then time points.
            ometiffwriter.setMetadataRetrieve(metaretrieve);
            // setId comes after the metadata updates, so the writer opens the file with the final
            // dimensions.
            ometiffwriter.setId(savefilename);

            // Time, channel, slice nesting means the output stores planes in the order Z fastest,
            // then C, then T.
            for (int t = 0; t < tres; t++) {
                for (int c = 0; c < cres; c++) {
                    for (int z = 0; z < zres; z++) {
                        // Source plane for this slice, channel and time. Its value also drives the
                        // last-plane test below.
                        int i = myimagereader.getIndex(z, c, t);
                        // Progress follows the source plane number, as in the other methods.
                        progress(i, numbimgs);

                        //Are we at the end of the stack?
                        eostack = false;
                        // Compares the source plane number with the last number in a Z*C*T block.
                        // Example: tres = 2, cres = 3, zres = 4 gives 24 planes, so the flag is
                        // true only when i is 23.
                        if (i == tres * cres * zres - 1) {
                            eostack = true;
                        }

                        //Get bytes
                        byte[] imagebytes = myimagereader.openBytes(i);

                        //Stack as TIFF
                        ometiffwriter.saveBytes(imagebytes, eostack);
                    }//Z for
                }//C For
            }//T for
        }//Serie for  
        // The reader is closed after the last series. An exception earlier leaves it open.
        myimagereader.close();
    }

    /**
     * Writes each plane as a separate 8-bit grayscale PNG, in time and channel folders, together
     * with voxel text files. Series labels go only into the file names, not the folder names.
     * setId errors are not caught, so they end the batch in main.
     */
    public static void saveImageToPNG(String in_fn, String out_dn) throws Exception {

        if (in_fn.length() == 0) {
            System.out.println("\nERROR: Input filename is NULL!\n");
            return;
        }

        if (out_dn.length() == 0) {
            System.out.println("\nERROR: Output dirname is NULL!\n");
            return;
        }


        //Load the image
        MetadataStore meta = MetadataTools.createOMEXMLMetadata();
        // Same reader setup as the OME-TIFF methods: flags and store first, then the
        // ChannelSeparator wrapper, then setId.
        ClassList defaultClasses = new ClassList("readers.txt", IFormatReader.class);
        IFormatReader myimagereader = new ImageReader(defaultClasses);
        myimagereader.setMetadataCollected(collectmeta);
        myimagereader.setOriginalMetadataPopulated(collectmetaorig);
        myimagereader.setMetadataFiltered(filtermeta);
        myimagereader.setMetadataStore(meta);
        // After wrapping, each openBytes call returns one channel, which toBufferedImage needs
        // because it builds a one-band image.
        myimagereader = new ChannelSeparator(myimagereader);

        // This is where the file is parsed. Any FormatException or IOException is thrown straight
        // to main.
        myimagereader.setId(in_fn);

        MetadataStore metarestore;
        MetadataRetrieve metaretrieve;
        // Both variables point to the store that the reader filled.
        metaretrieve = (MetadataRetrieve) myimagereader.getMetadataStore();
        // Read again after setSeries in the loop below. This first read is then overwritten.
        metarestore = myimagereader.getMetadataStore();


        //Getting the filename
        int index = in_fn.lastIndexOf("/");
        // Same name stripping as the other methods: the text after the last '/', with dots turned
        // into underscores.
        String infilname;
        if (index != -1) {
            infilname = in_fn.substring(index + 1, in_fn.length());
        } else {
            infilname = in_fn;
        }
        //Removing the .
        infilname = infilname.replace('.', '_');


        // Holds the image for the current plane. It is replaced on every pass of the channel loop.
        BufferedImage buffimage = null;
        boolean eofiles = false;

        //Start reading files ================================

        System.out.println("Number of Images in Current File: " + myimagereader.getSeriesCount());

        // Series from the same file share the same time and channel folders, and are told apart
        // only by the series label in each PNG file name.
        int series = myimagereader.getSeriesCount();

        // setSeries switches the reader, the sizes and the plane numbers to this series.
        for (int s = 0; s < series; s++) {
            myimagereader.setSeries(s);
            metarestore = myimagereader.getMetadataStore();
            metaretrieve = (MetadataRetrieve) metarestore;

            int sdigits = Integer.toString(s).length();
            String snumb = Integer.toString(s);
            if (sdigits == 1) {
                snumb = "S00" + snumb;
            } else if (sdigits == 2) {
                snumb = "S0" + snumb;
            } 

            // Only the progress display uses this count in this method.
            int numbimgs = myimagereader.getImageCount();

            int xres = myimagereader.getSizeX();
            int yres = myimagereader.getSizeY();
            int zres = myimagereader.getSizeZ();
            int cres = myimagereader.getSizeC();
            int tres = myimagereader.getSizeT();
           
            //Voxel Size
            float zsize = 0f;
            // Same voxel fallback as elsewhere. Here the values are only logged, because the voxel
            // files below write the raw metadata.
            float ysize = 0f;
            float xsize = 0f;
            if (metaretrieve.getDimensionsPhysicalSizeX(0, 0) != null) {
                xsize = metaretrieve.getDimensionsPhysicalSizeX(0, 0).floatValue();
            }
            if (metaretrieve.getDimensionsPhysicalSizeY(0, 0) != null) {
                ysize = metaretrieve.getDimensionsPhysicalSizeY(0, 0).floatValue();
            } else {
                ysize = xsize;
            }
            if (metaretrieve.getDimensionsPhysicalSizeZ(0, 0) != null) {
                zsize = metaretrieve.getDimensionsPhysicalSizeZ(0, 0).floatValue();
            }

            // Logged only. getIndex resolves the plane, whatever the order.
            String dimorder = myimagereader.getDimensionOrder();

            System.out.println("    Series Image " + (s + 1) + " of " + series);
            System.out.println("    =============================================");
            System.out.println("    Image INFO:");
            System.out.println("    (" + xres + "," + yres + "," + zres + ") (" + cres + "," + tres + ")");
            System.out.println("    Number of images to save: " + numbimgs);
            System.out.println("    Dimensions Order: " + dimorder);
            System.out.println("    (voxel size) X: " + xsize + " Y: " + ysize + " Z: " + zsize);
            System.out.println("    TimeStart: (sec) " + metaretrieve.getImageCreationDate(0));
            System.out.println("    TimeStep: (sec) " + metaretrieve.getDimensionsTimeIncrement(0, 0));
            System.out.println("    =============================================");
            System.out.println("    Saving to OME-TIFF...");


            // Loop order is time, slice, channel, the same as the single-plane TIFF method.
            for (int t = 0; t < tres; t++) {
                //Time

                int tdigits = Integer.toString(t).length();
                // Padded time index, for example 5 becomes "005". The folder is out_dn + "T005/".
                String tnumb = Integer.toString(t);
                if (tdigits == 1) {
                    tnumb = "00" + tnumb;
                } else if (tdigits == 2) {
                    tnumb = "0" + tnumb;
                } 

                //Create new time directory
                String timeoutdirname = out_dn + "T" + tnumb + "/";
                //Make the dir
                new File(timeoutdirname).mkdir();

                // Each slice is a separate PNG. The padded slice index goes only into the file
                // name.
                for (int z = 0; z < zres; z++) {
                    //Slice

                    int zdigits = Integer.toString(z).length();
                    // Example: 12 becomes "012".
                    String znumb = Integer.toString(z);
                    if (zdigits == 1) {
                        znumb = "00" + znumb;
                    } else if (zdigits == 2) {
                        znumb = "0" + znumb;
                    } 

                    // Each channel gets its own subfolder inside the time folder, for example
                    // "T005/C001/". It is created again for every slice, and mkdir does nothing if
                    // it exists.
                    for (int c = 0; c < cres; c++) {
                        //Channel

                        int cdigits = Integer.toString(c).length();
                        // Padded channel index, for example 1 becomes "001".
                        String cnumb = Integer.toString(c);
                        if (cdigits == 1) {
                            cnumb = "00" + cnumb;
                        } else if (cdigits == 2) {
                            cnumb = "0" + cnumb;
                        } 

                        //Create new channel directory
                        String channeloutdirname = timeoutdirname + "C" + cnumb + "/";
                        //Make the dir
                        new File(channeloutdirname).mkdir();
                        // Plane number in the current series for this slice, channel and time.
                        int i = myimagereader.getIndex(z, c, t);

                        // Reset for each plane and not read again in this method.
                        eofiles = false;
                        if (i == numbimgs) {
                            eofiles = true;
                        }

                        //Get bytes
                        byte[] imagebytes = myimagereader.openBytes(i);
                        // The raw bytes are read as one 8-bit gray value per pixel, row by row,
                        // with xres pixels per row and yres rows.
                        buffimage = toBufferedImage(xres, yres, imagebytes);

                        //File name and path
                        String savefilename = channeloutdirname + infilname + "_" + snumb + "_T" + tnumb + "_Z" + znumb + "_C" + cnumb + ".png";

                        // Progress follows the source plane number, so it can jump around when the
                        // reader's order differs from the loop order.
                        progress(i, numbimgs);

                        //Voxel scale files are written once per channel directory
                        if (z == 0) {

                            // Written only for slice 0, so once per channel folder for each time
                            // point. Values missing in the metadata are written as null.
                            FileWriter fstream = new FileWriter(channeloutdirname + "voxelscale.txt");
                            BufferedWriter out = new BufferedWriter(fstream);
                            out.write("x " + metaretrieve.getDimensionsPhysicalSizeX(0, 0));
                            out.newLine();
                            out.write("y " + metaretrieve.getDimensionsPhysicalSizeY(0, 0));
                            out.newLine();
                            out.write("z " + metaretrieve.getDimensionsPhysicalSizeZ(0, 0));
                            out.newLine();
                            //Close the output stream
                            out.close();

                            // Same contents as voxelscale.txt, written to a second file name in
                            // the same folder.
                            fstream = new FileWriter(channeloutdirname + "voxelspacing.txt");
                            out = new BufferedWriter(fstream);
                            out.write("x " + metaretrieve.getDimensionsPhysicalSizeX(0, 0));
                            out.newLine();
                            out.write("y " + metaretrieve.getDimensionsPhysicalSizeY(0, 0));
                            out.newLine();
                            out.write("z " + metaretrieve.getDimensionsPhysicalSizeZ(0, 0));
                            out.newLine();
                            //Close the output stream
                            out.close();
                        }

                        //save PNG way

                        APNGWriter pngwriter = new APNGWriter();
                        // The writer gets the store that was filled when the reader opened the
                        // file, through the local meta variable.
                        pngwriter.setMetadataRetrieve((MetadataRetrieve) meta);
                        // Example file: ".../T005/C001/cell_01_lif_S000_T005_Z012_C001.png".
                        pngwriter.setId(savefilename);
                        // The true flag marks this image as the last one, so each PNG holds
                        // exactly one frame.
                        pngwriter.saveImage(buffimage, true);
                        // Each PNG writer is closed right after its one image, so no file stays
                        // open between planes.
                        pngwriter.close();

                    }//channel for

                }//slice for
            }//time for
        }//Serie for  
        // The reader is closed only after the whole file has been converted.
        myimagereader.close();
    }

    /**
     * Wraps a byte array as an opaque 8-bit grayscale image without copying the pixels. The buffer
     * is given a size of w * h, so one byte is read per pixel. Example: w = 512 and h = 256 use
     * 131072 bytes, with each row starting 512 bytes after the one before.
     */
    public static BufferedImage toBufferedImage(int w, int h, byte[] data) {

        // The buffer's declared size is w * h. The interleaved raster reads only that many bytes,
        // with a single sample for each pixel.
        DataBuffer buffer = new DataBufferByte(data, w * h);
        // A pixel stride of 1 means that adjacent pixels in a row are adjacent bytes.
        int pixelStride = 1;
        // The scanline stride equals the width, so rows are packed with no padding between them.
        int scanlineStride = pixelStride * w;
        // A single band offset of 0 makes this a one-band raster, which matches the one-component
        // gray colour space below.
        int[] bandOffsets = {0};
        // A null location places the raster's origin at (0, 0).
        WritableRaster raster = Raster.createInterleavedRaster(buffer, w, h, scanlineStride, pixelStride, bandOffsets, null);
        // The gray colour space has one component, so the colour model expects exactly the single
        // band defined above.
        ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        boolean hasAlpha = false;
        boolean isAlphaPremultiplied = false;
        int transparency = Transparency.OPAQUE;
        int transferType = DataBuffer.TYPE_BYTE;
        // No alpha, opaque transparency and byte transfer type, so each byte is read directly as a
        // gray level from 0 to 255.
        ColorModel colorModel = new ComponentColorModel(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, transferType);

        // No properties are attached. The alpha premultiplied flag is false, matching the colour
        // model.
        return new BufferedImage(colorModel, raster, isAlphaPremultiplied, null);

    }

    /**
     * Reads the whole settings file as text, splits it on white space, and sets savemode and
     * stackmode from pairs like "savemode: TIFF" or "stackmode: Z_STACK_TIFFS". Tokens are
     * case-sensitive. An unknown value leaves the mode as it was, and when a key appears twice,
     * the later recognised value wins.
     */
    public static void readSettings(String fn) {
        //Reading file
        File aFile = new File(fn);
        // Stays empty if the file cannot be read. The tokenizer then finds no tokens and both
        // modes stay 0.
        String filecontents = "";

        // The outer try only reports the read failure. It does not stop the parsing below, which
        // then runs on an empty string.
        try {
            // Each line is added back with a newline, so lines stay apart as white space for the
            // tokenizer.
            BufferedReader input = new BufferedReader(new FileReader(aFile));
            try {
                String line = null;
                // readLine drops the line endings, which is why a newline is added after each
                // line.
                while ((line = input.readLine()) != null) {
                    filecontents += line + "\n";
                }
            } finally {
                // The finally block closes the reader even if reading a line fails partway.
                input.close();
            }
        } catch (IOException ex) {
            // A file that exists but cannot be read ends up here as well, because any IOException
            // is caught.
            System.out.println("ERROR: Settings.txt file could not be found!");
        }

        //read the settings
        StringTokenizer st = new StringTokenizer(filecontents);

        // Split original string using white space i.e. tabs and spaces etc.
        while (st.hasMoreTokens()) {
            // The key and its value must be separate tokens. "savemode:TIFF", without a space, is
            // one token and matches nothing.
            String token = st.nextToken();
            // The hasMoreTokens check stops a key at the very end of the file from reading past
            // the last token.
            if (token.equals("savemode:") && st.hasMoreTokens()) {
                token = st.nextToken();
                // TIFF sets 1 and PNG sets 2. These are the values main checks when it chooses a
                // save method.
                if (token.equals("TIFF")) {
                    System.out.println("savemode: TIFF");
                    savemode = 1;
                } else if (token.equals("PNG")) {
                    System.out.println("savemode: PNG");
                    savemode = 2;
                }
            } else if (token.equals("stackmode:") && st.hasMoreTokens()) {
                // The stackmode value is consumed here, so it is never itself treated as a key.
                token = st.nextToken();
                // SINGLE_TIFFS, Z_STACK_TIFFS, ZC_STACK_TIFFS and ZCT_STACK_TIFFS set 1 to 4,
                // matching the four OME-TIFF methods that main dispatches to.
                if (token.equals("SINGLE_TIFFS")) {
                    System.out.println("tiffmode: single tiffs");
                    stackmode = 1;
                } else if (token.equals("Z_STACK_TIFFS")) {
                    System.out.println("tiffmode: Z_STACK tiffs");
                    stackmode = 2;
                } else if (token.equals("ZC_STACK_TIFFS")) {
                    System.out.println("tiffmode: ZC_STACK tiffs");
                    stackmode = 3;
                } else if (token.equals("ZCT_STACK_TIFFS")) {
                    System.out.println("tiffmode: ZCT_STACK tiffs");
                    stackmode = 4;
                }
            }
        }
    }

    /**
     * Runs the batch. It reads the settings, then converts each entry in IN/ into its own OUT/
     * subfolder with the save method chosen by savemode and stackmode. Paths are relative to the
     * working directory. An exception from a save method ends the whole run.
     */
    public static void main(String[] args) throws Exception {

        System.out.println("=============================================");
        System.out.println("BIOFORMATS CONVERTER v1.5");
        System.out.println("author: Sam Taylor.");
        System.out.println("");
        System.out.println("=============================================");

        // Must run before the mode check below, because both modes start at 0.
        readSettings("settings.txt");

        // Both modes are required, even though savemode 2 (PNG) does not use stackmode.
        if (savemode == 0 || stackmode == 0) {
            System.out.println("ERROR: Reading the Setting.txt file");
        } else {
            System.out.println("=============================================");
            System.out.println("");


            //Reading the running files directory
            String inputdir = "IN/";

            // The input folder is listed without recursion. Every entry, including subfolders, is
            // passed on as an input file.
            File dir = new File(inputdir);
            // list returns null if IN/ does not exist or cannot be read, and the order of names is
            // not guaranteed.
            String[] children = dir.list();
            // A missing folder ends the run with a message. An empty folder gives zero passes of
            // the loop below and goes straight to the finish message.
            if (children == null) {
                System.out.println("ERROR: Could not find the IN/ directory!");
                return;
            } else {
                // Files are handled one at a time, and each save method opens and closes its own
                // reader.
                for (int i = 0; i < children.length; i++) {
                    // Get filename of file or directory
                    String current_file = inputdir + children[i];

                    // The output folder name is the entry name with every dot turned into an
                    // underscore, plus a slash. Example: "cell.01.lif" becomes "cell_01_lif/".
                    String outputsubdir = children[i];
                    // String.replace with CharSequence arguments replaces every match, not just
                    // the first.
                    outputsubdir = outputsubdir.replace(".", "_");
                    outputsubdir = outputsubdir + "/";

                    //Make the outputsubdir
                    new File("OUT/" + outputsubdir).mkdir();

                    // This re-checks each listed entry before it is converted. A missing one stops
                    // the whole batch, not just that file.
                    boolean fileexists = new File(current_file).exists();

                    // The output subfolder was already created above, so a stopped run can leave
                    // an empty folder behind.
                    if (!fileexists) {
                        System.out.println("ERROR: Could not find " + current_file + " !");
                        return;
                    }

                    System.out.println("=============================================");
                    System.out.println("CURRENT FILE: " + current_file);
                    System.out.println("File : " + (i + 1) + " of " + children.length);
                    System.out.println("=============================================");

                    // For TIFF output, stackmode picks one of the four OME-TIFF methods. Any value
                    // outside 1 to 4 writes nothing for this file.
                    if (savemode == 1) {
                        if (stackmode == 1) {
                            saveImageToOMETIFF(current_file, "OUT/" + outputsubdir);
                        } else if (stackmode == 2) {
                            saveImageToOMETIFF_Zstack(current_file, "OUT/" + outputsubdir);
                        } else if (stackmode == 3) {
                            saveImageToOMETIFF_ZCstack(current_file, "OUT/" + outputsubdir);
                        } else if (stackmode == 4) {
                            saveImageToOMETIFF_ZCTstack(current_file, "OUT/" + outputsubdir);
                        }
                    } else if (savemode == 2) {
                        // PNG output ignores stackmode and always writes one PNG per plane.
                        saveImageToPNG(current_file, "OUT/" + outputsubdir);
                    }

                } //file FOR                        

                System.out.println("=============================================");
                System.out.println("Finished...");
                // The return comes after the finish message, so this message is printed only when
                // every listed file has been handled.
                return;

            }
        }
    }
}
