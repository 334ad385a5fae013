/*
 * Lets other apps read APK files kept in the app's private files/update directory through content
 * URIs of the form <package>.fileprovider/update/<name>. openFile checks that the URI matches,
 * that the name ends in .apk, that the canonical path stays inside that directory and that the
 * file exists, then opens it read-only. getType always reports the APK MIME type, and every write
 * or query method does nothing.
 */
package com.tallavia.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateProvider extends ContentProvider {
    private static final int CODE_APK = 1;
    /**
     * Static and built in onCreate; openFile rebuilds it if it is still null.
     */
    private static UriMatcher MATCHER;
    private static final String AUTHORITY_SUFFIX = ".fileprovider";

    @Override public boolean onCreate() {
        MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        String auth = getContext().getPackageName() + AUTHORITY_SUFFIX;
        MATCHER.addURI(auth, "update/*", CODE_APK);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // MATCHER 尚未初始化时惰性兜底
        if (MATCHER == null) onCreate();
        if (MATCHER.match(uri) != CODE_APK) throw new FileNotFoundException("unknown uri: " + uri);
        String name = uri.getLastPathSegment();
        if (name == null || !name.endsWith(".apk")) throw new FileNotFoundException("not apk");
        File base = new File(getContext().getFilesDir(), "update");
        File f = new File(base, name);
        // 防路径穿越：规范化路径必须落在 update 目录下
        try {
            String path = f.getCanonicalPath();
            String basePath = base.getCanonicalPath();
            // The appended separator rejects siblings such as files/update2/x.apk, and
            // canonicalizing turns "../x.apk" into a path outside the base directory. Any
            // exception here, this one included, is rethrown as "bad path".
            if (!path.startsWith(basePath + File.separator)) throw new FileNotFoundException("path traversal");
        } catch (Exception e) { throw new FileNotFoundException("bad path"); }
        if (!f.exists()) throw new FileNotFoundException("missing: " + name);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    /**
     * Writes and queries are unsupported; each returns 0 or null without touching files.
     */
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String sort) { return null; }
}
