/*
 * Stand-in for the loci.formats library: reads a list of class names, one a line, with # comments,
 * from a resource beside this class, and keeps the classes that implement the given base type.
 */
package loci.formats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ClassList {

    private final List<Class> classes = new ArrayList<Class>();

    public ClassList(String file, Class base) throws IOException, ClassNotFoundException {
        BufferedReader input = new BufferedReader(new InputStreamReader(ClassList.class.getResourceAsStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = input.readLine()) != null) {
                int comment = line.indexOf('#');
                if (comment != -1) {
                    line = line.substring(0, comment);
                }
                line = line.trim();
                if (line.length() > 0) {
                    Class listed = Class.forName(line);
                    if (base.isAssignableFrom(listed)) {
                        classes.add(listed);
                    }
                }
            }
        } finally {
            input.close();
        }
    }

    public Class[] getClasses() {
        return classes.toArray(new Class[0]);
    }
}
