/*
 * Serves camera capture files to other apps through content URIs of the form captures/<uuid>.jpg
 * under the authority <package>.driver.files. Every method that touches a file (query, getType and
 * openFile) first passes the URI through resolveCameraFile. That method rejects anything but a
 * single matching name, and it confirms the canonical file exists and sits directly in the capture
 * directory. Insert, delete and update always throw, so the provider exposes only file metadata,
 * the JPEG type and file descriptors.
 */
package pl.tallevan.driver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import unnamed.DriverSupport;
import unnamed.ProfileInstallerCodec;

public final class DriverFileProvider extends ContentProvider {
    // Only captures/<uuid>.jpg directly inside the capture directory is served.
    public File resolveCameraFile(@NonNull Uri uri) {
        try {
            Context context = getContext();
            if (context == null) {
                throw new FileNotFoundException("Provider unavailable");
            }
            List<String> segments = uri.getPathSegments();
            // Checks the authority, exactly two segments and a lowercase UUID-shaped name before
            // any filesystem access. For example, captures/a/b.jpg has three segments and fails,
            // and a name with uppercase hex digits fails the pattern.
            if (!Objects.equals(uri.getAuthority(), context.getPackageName() + ".driver.files")
                    || segments.size() != 2
                    || !Objects.equals(segments.get(0), "captures")
                    || !Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.jpg")
                            .matcher(segments.get(1))
                            .matches()) {
                throw new FileNotFoundException("Camera URI unavailable");
            }
            // Both the root and the candidate are canonicalized, so the parent comparison below
            // works on resolved paths. A name that resolves through a link to somewhere else gets
            // a different parent and is refused, as are a directory and a missing file.
            File root = ProfileInstallerCodec.getPendingCaptureFile(context).getCanonicalFile();
            File candidate = new File(root, segments.get(1)).getCanonicalFile();
            if (!Objects.equals(candidate.getParentFile(), root) || !candidate.isFile()) {
                throw new FileNotFoundException("Camera original unavailable");
            }
            return candidate;
        } catch (IOException exception) {
            // sneakyThrow is declared to return RuntimeException, so this throw compiles without a
            // throws clause, while the original IOException (often the FileNotFoundException
            // above) reaches the caller unchanged.
            throw sneakyThrow(exception);
        }
    }

    @Override
    public boolean onCreate() {
        // No setup is needed because each request resolves its paths from the current context.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = resolveCameraFile(uri);
        // A null projection means the two default openable columns. Any other requested column
        // gets null; for example, projection {SIZE, "x"} yields the row [file length, null].
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            values[index] = Objects.equals(columns[index], OpenableColumns.DISPLAY_NAME)
                    ? file.getName()
                    : Objects.equals(columns[index], OpenableColumns.SIZE) ? file.length() : null;
        }
        // The cursor always holds exactly one row, describing the single resolved file.
        cursor.addRow(values);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Called only for its validation: an invalid URI or a missing file makes getType throw
        // instead of reporting a type.
        resolveCameraFile(uri);
        return "image/jpeg";
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Insert is unavailable");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete is unavailable");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Update is unavailable");
    }

    @NonNull
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        // Mode strings outside this set are refused before the URI is resolved. Accepted modes are
        // turned by parseMode into the descriptor's open flags.
        Set<String> allowed = DriverSupport.setOf(new String[]{"r", "w", "wt", "rw", "rwt"});
        if (!allowed.contains(mode)) {
            throw new FileNotFoundException("Unsupported camera file mode");
        }
        return ParcelFileDescriptor.open(resolveCameraFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    // Rethrows a checked exception from methods that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
