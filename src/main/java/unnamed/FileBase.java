package unnamed;

import java.io.File;

/** A walk over the files under root: nextFile gives the next file, or null when done. */
public abstract class FileBase {
    public final File root;

    public FileBase(File root) {
        this.root = root;
    }

    public abstract File nextFile();
}
