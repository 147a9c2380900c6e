/*
 * Stand-in for the loci.formats library: splits planes that hold interleaved samples (RGB) so that
 * each plane holds one channel. Plane i of the wrapped reader becomes planes i * n .. i * n + n - 1,
 * where n is its samples per plane.
 */
package loci.formats;

import java.io.IOException;

public class ChannelSeparator extends ReaderWrapper {

    public ChannelSeparator(IFormatReader reader) {
        super(reader);
    }

    public int getImageCount() {
        return reader.getImageCount() * reader.getRGBChannelCount();
    }

    public int getIndex(int z, int c, int t) {
        int samples = reader.getRGBChannelCount();
        return reader.getIndex(z, c / samples, t) * samples + c % samples;
    }

    public byte[] openBytes(int no) throws FormatException, IOException {
        int samples = reader.getRGBChannelCount();
        byte[] plane = reader.openBytes(no / samples);
        byte[] channel = new byte[plane.length / samples];
        int bytes = channel.length / (getSizeX() * getSizeY());
        for (int p = 0; p < channel.length; p += bytes) {
            System.arraycopy(plane, p * samples + no % samples * bytes, channel, p, bytes);
        }
        return channel;
    }
}
