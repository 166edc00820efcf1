/*
 * Returns the root on the first call, then one entry listed directly under it on each later call,
 * and null once the listing is used up. The listing is taken on the second call and cached in
 * files.
 */
package unnamed;

import java.io.File;

public final class FileIterator extends FileBackedStore {
    public boolean started;
    public File[] files;
    public int index;

    @Override // unnamed.FileBackedStore
    public final File nextFile() {
        File file = root;
        if (started) {
            File[] fileArray = files;
            if (fileArray == null || index < fileArray.length) {
                if (fileArray == null) {
                    File[] listFiles = file.listFiles();
                    files = listFiles;
                    // A null listing (root not a listable directory, or an I/O error) and an empty
                    // listing both end iteration at once.
                    if (listFiles == null || listFiles.length == 0) {
                        return null;
                    }
                }
                File[] fileArray2 = files;
                int i = index;
                index = i + 1;
                return fileArray2[i];
            }
            return null;
        }
        started = true;
        return file;
    }

    public FileIterator(File root) {
        super(root);
    }
}
