/*
 * Creates the app's storage folders and helps open, locate and copy files. Viewer apps are found
 * by turning the extension of a name or URL into a MIME type through Android's MimeTypeMap. Files
 * are handed to those apps as FileProvider URIs on Android 7 and above. The shared instance is
 * created lazily, and creating it makes the folders.
 */
package com.briroza.platform.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.briroza.platform.common.constants.CommConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    private static FileUtils instance;

    /**
     * Creates the app's folders on the SD card.
     */
    public FileUtils() {
        // mkdirs also creates missing parent folders and leaves existing folders as they are.
        new File(CommConstants.SD_CARD).mkdirs();
        new File(CommConstants.SD_CARD_IMPICTURES).mkdirs();
        new File(CommConstants.SD_DOWNLOAD).mkdirs();
        new File(CommConstants.SD_DATA_PIC).mkdirs();
        new File(CommConstants.SD_DATA_VIDEO).mkdirs();
    }

    /**
     * Creates the shared instance lazily under the class lock; the constructor is public, so new
     * FileUtils() also works and makes the folders again.
     */
    public static synchronized FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * True when the file type (from the extension of the name or URL) is known and some
     * installed app can view it.
     */
    public boolean existSoftwareForTheFile(Context context, String nameOrUrl) {
        String ext = getExtension(nameOrUrl);
        String mime = getMimeType(ext);
        if (mime == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI only gives the intent a path with the extension to match against, and no such
        // file needs to exist.
        intent.setDataAndType(Uri.parse("file:///file." + ext), mime);
        // queryIntentActivities with flags 0 lists every activity whose intent filter matches, so
        // any matching viewer makes this true.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Opens the file in a viewer app chosen by its MIME type.
     */
    public void openFile(Context context, File file) {
        String mime = getMimeType(getExtension(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a context that is not an Activity start the viewer, and the read grant
        // lets the viewer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(getFileUri(context, file.getAbsolutePath()), mime == null ? "*/*" : mime);
        context.startActivity(intent);
    }

    /**
     * A FileProvider URI (authority package + ".fileprovider") on Android 7+, a file URI below.
     */
    public static Uri getFileUri(Context context, String path) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a provider declared in the manifest whose paths cover the
            // file; otherwise FileProvider throws IllegalArgumentException.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The file path of a file:// or content:// URI (the media "_data" column), or null.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A content URI is resolved by asking its provider for the MediaStore data column, and the
        // value in the first row is returned.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                // An empty result gives null, and the finally closes the cursor on every return
                // path.
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
                return null;
            } finally {
                cursor.close();
            }
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Copies a file; false if anything fails.
     */
    public static boolean copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            // An existing destination file is overwritten, and its parent folder must already
            // exist.
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // true is returned before the finally closes the streams, so a failure while closing
            // is only printed.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The lower-case extension of the last path segment, without query or fragment. */
    private static String getExtension(String nameOrUrl) {
        String name = nameOrUrl == null ? "" : nameOrUrl;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        // For example, a/Report.PDF?x=1#top loses its query and fragment, keeps Report.PDF and
        // gives pdf, while README gives the empty string.
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String getMimeType(String ext) {
        // No extension means no type, and callers treat a null type as unknown.
        if (ext.length() == 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
