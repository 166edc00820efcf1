package unnamed;

import java.io.File;
import java.util.Iterator;

/**
 * A top-down walk over a file tree: the root first, then every file and directory below it, each
 * directory before its contents. FileTreeIterator is its iterator.
 */
public final class FileTree implements Iterable {
    public final File root;

    public FileTree(File root) {
        this.root = root;
    }

    @Override
    public final Iterator iterator() {
        return new FileTreeIterator(this);
    }
}
