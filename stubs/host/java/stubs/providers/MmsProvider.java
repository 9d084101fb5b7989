package stubs.providers;

import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stand-in for the device's MMS provider (authority mms): the pdu table (Telephony.Mms columns;
 * the folders inbox, sent, drafts and outbox are its msg_box values), the part table
 * (Telephony.Mms.Part; a part's data is a file opened through mms/part/ID) and the addr table
 * (Telephony.Mms.Addr, under mms/ID/addr).
 */
public class MmsProvider extends SqliteProvider {
    public static final String AUTHORITY = "mms";

    static final String[] FOLDERS = {"all", "inbox", "sent", "drafts", "outbox"};

    @Override
    protected String[] schema() {
        // No triggers tie these tables together, so deleting a pdu row leaves its part and addr
        // rows, while the device's database removes a message's parts along with it.
        return new String[] {
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER,"
                + " pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER,"
                + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, sim_id INTEGER DEFAULT -1, creator TEXT)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                + " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER, address TEXT,"
                + " type INTEGER, charset INTEGER)"
        };
    }

    @Override
    protected Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty()) return new Route("pdu");
        String first = path.get(0);
        if (first.equals("part")) {
            if (path.size() > 1) return new Route("part", "_id=?", Long.toString(id(uri, 1)));
            return new Route("part");
        }
        int box = java.util.Arrays.asList(FOLDERS).indexOf(first);
        if (box > 0) {
            if (path.size() > 1) return new Route("pdu", "msg_box=? AND _id=?", Integer.toString(box), Long.toString(id(uri, 1))).with("msg_box", box);
            return new Route("pdu", "msg_box=?", Integer.toString(box)).with("msg_box", box);
        }
        if (box == 0) return new Route("pdu");
        long id = id(uri, 0);
        if (id < 0) return null;
        if (path.size() == 1) return new Route("pdu", "_id=?", Long.toString(id));
        if (path.get(1).equals("part")) return new Route("part", "mid=?", Long.toString(id)).with("mid", id);
        if (path.get(1).equals("addr")) return new Route("addr", "msg_id=?", Long.toString(id)).with("msg_id", id);
        return null;
    }

    /** A part inserted under mms/ID/part comes back as mms/part/PARTID, the URI its data is opened by. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri inserted = super.insert(uri, values);
        List<String> path = uri.getPathSegments();
        if (inserted == null || path.size() != 2 || !path.get(1).equals("part")) return inserted;
        return Uri.parse("content://" + AUTHORITY + "/part/" + inserted.getLastPathSegment());
    }

    /** A part's data file: made on first open and named in the part's _data column. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !path.get(0).equals("part") || id(uri, 1) < 0) throw new FileNotFoundException(uri.toString());
        File dir = new File(getContext().getCacheDir(), "mms-parts");
        dir.mkdirs();
        File file = new File(dir, "part" + id(uri, 1));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        db.update("part", values, "_id=?", new String[] {Long.toString(id(uri, 1))});
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
