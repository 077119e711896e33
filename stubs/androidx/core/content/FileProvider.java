/*
 * Stand-in for androidx.core's FileProvider, which the package registries here do not serve. It maps
 * files under the roots that its provider's android.support.FILE_PROVIDER_PATHS xml names
 * (files-path, external-files-path) to content:// URIs; it serves no file contents itself.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Maps files under the files-path and external-files-path roots of a provider's paths xml to
 * content URIs; the provider itself serves nothing.
 */
public class FileProvider extends ContentProvider {

    /**
     * content://authority/ROOT_NAME/relative/path for a file under one of the provider's roots.
     *
     * @throws IllegalArgumentException when no provider has that authority or no root holds the file
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No provider with authority " + authority);
        }
        try (XmlResourceParser paths = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            if (paths == null) {
                throw new IllegalArgumentException("Provider " + authority + " names no paths xml");
            }
            String path = file.getCanonicalPath();
            // The first root in xml order that holds the file wins, whereas androidx takes the
            // longest match and also reads cache-path and external-path.
            for (int type = paths.next(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
                File base = type != XmlPullParser.START_TAG ? null
                        : paths.getName().equals("files-path") ? context.getFilesDir()
                        : paths.getName().equals("external-files-path") ? context.getExternalFilesDir(null)
                        : null;
                if (base == null) {
                    continue;
                }
                String root = new File(base, paths.getAttributeValue(null, "path")).getCanonicalPath();
                if (path.startsWith(root + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(paths.getAttributeValue(null, "name"))
                            .appendEncodedPath(Uri.encode(path.substring(root.length() + 1), "/")).build();
                }
            }
            throw new IllegalArgumentException("No root of " + authority + " holds " + path);
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null here, whereas androidx returns a cursor with the file's name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
