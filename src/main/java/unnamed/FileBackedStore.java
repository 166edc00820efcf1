/*
 * An abstract file-backed base that passes its file straight to FileBase.
 */
package unnamed;

import java.io.File;

public abstract class FileBackedStore extends FileBase {
    public FileBackedStore(File file) {
        super(file);
    }
}
