/*
 * Stand-in for the loci.formats library: the exception thrown when a file's format is not understood.
 */
package loci.formats;

public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }
}
