package unnamed;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator of FileTree. It keeps a stack of FileIterator steps, one per directory being
 * listed: each step yields its directory and then the direct children, and a child that is a
 * directory gets its own step on top of the stack. A root that does not exist yields nothing.
 */
public final class FileTreeIterator implements Iterator {
    private final ArrayDeque<FileIterator> steps = new ArrayDeque<>();
    private File nextFile;
    private boolean computed;

    public FileTreeIterator(FileTree tree) {
        if (tree.root.exists()) {
            this.steps.push(new FileIterator(tree.root));
        }
    }

    @Override
    public final boolean hasNext() {
        if (!this.computed) {
            this.nextFile = computeNext();
            this.computed = true;
        }
        return this.nextFile != null;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        this.computed = false;
        return this.nextFile;
    }

    private File computeNext() {
        while (!this.steps.isEmpty()) {
            FileIterator step = this.steps.peek();
            File file = step.nextFile();
            if (file == null) {
                this.steps.pop();
            } else if (file.equals(step.root) || !file.isDirectory()) {
                return file;
            } else {
                this.steps.push(new FileIterator(file));
            }
        }
        return null;
    }
}
