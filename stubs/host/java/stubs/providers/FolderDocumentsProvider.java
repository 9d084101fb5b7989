package stubs.providers;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;

/**
 * Stand-in for the device's storage documents provider: the folder a user picks with
 * ACTION_OPEN_DOCUMENT_TREE. The folder is one directory; its files are its documents.
 */
public final class FolderDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String FOLDER = "primary:";
    static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE };

    File dir;

    /** Registers the provider over dir and returns the tree URI the picker hands back for it. */
    public static Uri register(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get().dir = dir;
        dir.mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, FOLDER);
    }

    File file(String documentId) {
        return documentId.equals(FOLDER) ? dir : new File(dir, documentId.substring(FOLDER.length()));
    }

    /** The row of a document with the columns of the cursor that the caller asked for. */
    MatrixCursor addRow(MatrixCursor cursor, String documentId) {
        File f = file(documentId);
        // Every file gets application/octet-stream here, while the device's storage provider takes
        // the MIME type from the file's extension.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, f.length());
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // The projection is ignored and the row has only these three columns, while the device's
        // provider returns the root columns the caller asks for, such as a title.
        MatrixCursor c = new MatrixCursor(new String[] { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS });
        c.addRow(new Object[] { "primary", FOLDER, Root.FLAG_SUPPORTS_CREATE });
        return c;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        if (!file(documentId).exists()) throw new FileNotFoundException(documentId);
        return addRow(new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS), documentId);
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String[] names = file(parentDocumentId).list();
        if (names != null) for (String name : names) addRow(c, FOLDER + name);
        return c;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        try {
            // The MIME type is ignored here: a directory type still makes a plain file, and an
            // existing name is reused as it stands; the device's provider makes a directory for
            // that type and picks a new name, such as "a (1).txt", when the name is taken.
            new File(file(parentDocumentId), displayName).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return FOLDER + displayName;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // Only the top folder counts as a parent here, so a document inside a subfolder is never a
        // child of that subfolder, while the device's provider checks whether the file lies
        // anywhere under the parent's path.
        return parentDocumentId.equals(FOLDER) && documentId.startsWith(FOLDER);
    }
}
