/*
 * Content provider whose only working operation is openFile, which maps a URI's last path segment
 * to a file in the cache directory and opens it in the caller's mode. query, insert, delete and
 * update do nothing, and every URI reports the MMS message MIME type.
 */
package com.meltara.smartnotify;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provider of authority com.meltara.smartnotify.MmsFileProvider: content://.../<name> is the file
 * <name> in the app's cache folder, where MMS PDUs are downloaded (MmsDownloadTask) and written
 * for sending (MmsSupport). The system MMS service reads and writes them through openFile.
 */
public class MmsFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the last segment names the file and it may hold no slash, so no path can leave the cache folder.
		String name = uri.getLastPathSegment();
		// Null, empty and ".." names are rejected before any path is built, and a rejected URI
		// throws FileNotFoundException just as a missing file would.
		if (name == null || name.length() == 0 || name.equals("..") || name.indexOf('/') >= 0) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(getContext().getCacheDir(), name);
		// parseMode turns strings such as "r" or "rw" into open flags; an unknown mode string
		// throws IllegalArgumentException.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Returning null tells callers that no rows are offered.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// The type ignores the URI, so every file is typed as an MMS message.
		return "application/vnd.wap.mms-message";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
