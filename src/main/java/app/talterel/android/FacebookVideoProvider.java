package app.talterel.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public final class FacebookVideoProvider extends ContentProvider {
    static final String AUTHORITY = "app.talterel.android.facebook-video";

    private static SharedPreferences tickets(Context context) {
        // The application context is used so that every caller reaches the same preferences file.
        return context.getApplicationContext().getSharedPreferences("facebook-video-tickets", Context.MODE_PRIVATE);
    }

    // Issues a one-day ticket URI for a media file inside the app's files directory.
    static Uri grant(Context context, File file) throws Exception {
        File files = context.getApplicationContext().getFilesDir().getCanonicalFile();
        // Both sides are canonicalized, so symlinks and ".." resolve before the check. A file
        // outside the files directory yields a path starting with "..", which validate rejects.
        String relative = files.toPath().relativize(file.getCanonicalFile().toPath()).toString().replace('\\', '/');
        validate(relative);
        // Missing, directory or zero-length files are rejected before any entry is stored.
        if (!file.isFile() || file.length() == 0) throw new FileNotFoundException();
        String id = UUID.randomUUID().toString();
        // expires is an absolute epoch time in milliseconds: now plus 86,400,000.
        JSONObject ticket = new JSONObject().put("path", relative).put("expires", System.currentTimeMillis() + 24L * 60 * 60 * 1000);
        if (!tickets(context).edit().putString(id, ticket.toString()).commit()) throw new IOException();
        // Only the UUID appears in the URI, so the stored path and file name never reach the
        // receiving app.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(id).build();
    }

    static void revokeAll(Context context) {
        // Read permission is revoked for each stored id before the entries are cleared, so a URI
        // handed out earlier stops resolving.
        for (String id : tickets(context).getAll().keySet())
            context.revokeUriPermission(Uri.parse("content://" + AUTHORITY + "/" + id), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        tickets(context).edit().clear().commit();
    }

    private static void validate(String path) throws FileNotFoundException {
        // Accepts, for example, "video/<36 chars>.mp4" or "accounts/<36 chars>/video/<36
        // chars>.png". Any other folder, extension or name length fails.
        if (!path.matches("(accounts/[0-9a-f-]{36}/)?video/[0-9a-f-]{36}\\.(mp4|jpg|png)"))
            throw new FileNotFoundException();
    }

    // Resolves a ticket URI to its file, rejecting unknown, expired or escaping paths.
    private File file(Uri uri) throws FileNotFoundException {
        try {
            // The URI must be exactly one segment of 36 hex digits or dashes, which is the shape
            // grant produces.
            if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1
                    || !uri.getLastPathSegment().matches("[0-9a-f-]{36}")) throw new FileNotFoundException();
            // An unknown id falls back to "{}", so getLong throws and the catch turns that into
            // FileNotFoundException.
            JSONObject ticket = new JSONObject(tickets(getContext()).getString(uri.getLastPathSegment(), "{}"));
            // Expiry is checked on each access, so an entry that is still stored stops working
            // once its time passes.
            if (ticket.getLong("expires") <= System.currentTimeMillis()) throw new FileNotFoundException();
            String path = ticket.getString("path");
            validate(path);
            File files = getContext().getFilesDir().getCanonicalFile();
            File file = new File(files, path).getCanonicalFile();
            // The stored path is re-validated and re-canonicalized here, so a file swapped for a
            // link that leads outside the directory is refused at open time.
            if (!file.toPath().startsWith(files.toPath()) || !file.isFile()) throw new FileNotFoundException();
            return file;
        } catch (Exception error) {
            // Every failure, whatever its cause, becomes one localized FileNotFoundException.
            throw new FileNotFoundException(AppLanguage.text(R.string.text_be13c9c335, "Файл недоступен. Откройте публикацию заново в Talterel."));
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        try {
            String name = file(uri).getName();
            // The type comes from the extension; since validate admits only mp4, jpg and png,
            // anything else here is mp4.
            return name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".png") ? "image/png" : "video/mp4";
        } catch (FileNotFoundException error) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain "r" is refused, including "rw".
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] queryProjection, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            // With no projection given, name and size are returned. DISPLAY_NAME becomes
            // "Talterel" plus the extension, e.g. "Talterel.mp4", and unknown columns are null.
            String[] projection = queryProjection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : queryProjection;
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? "Talterel" + file.getName().substring(file.getName().lastIndexOf('.'))
                        : OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(file.length()) : null;
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) {
            // Unresolvable URIs yield a null cursor rather than an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
