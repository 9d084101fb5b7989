package stubs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.meltara.smartnotify.R;

import stubs.providers.StandInProviders;
import unnamed.BaseActivity;

/**
 * The host's start of the app: fills the device's providers (stand-ins) from a small data file,
 * grants the runtime permissions the app asks for, runs the launcher activity of the manifest and
 * writes a PNG of its window to target/start.png: its three pages, side by side, as the page
 * header shows them. Run it with {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    /** Fills the call log, SMS and contacts stand-ins from the lines of a data file. */
    public static void fill(File data) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long now = System.currentTimeMillis();
        List<String> threads = new ArrayList<>();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            ContentValues v = new ContentValues();
            if (f[0].equals("contact")) {
                v.put("display_name", f[1]);
                Uri contact = resolver.insert(ContactsContract.Contacts.CONTENT_URI, v);
                v = new ContentValues();
                v.put("contact_id", Long.parseLong(contact.getLastPathSegment()));
                v.put("raw_contact_id", Long.parseLong(contact.getLastPathSegment()));
                v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                v.put("data1", f[2]);
                v.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                resolver.insert(ContactsContract.Data.CONTENT_URI, v);
            } else if (f[0].equals("call")) {
                v.put("number", f[1]);
                v.put("type", Integer.parseInt(f[2]));
                v.put("date", now - Long.parseLong(f[3]) * 60000L);
                v.put("duration", Long.parseLong(f[4]));
                resolver.insert(CallLog.Calls.CONTENT_URI, v);
            } else if (f[0].equals("sms")) {
                // the device keeps one conversation (thread) per address
                if (!threads.contains(f[1])) threads.add(f[1]);
                v.put("thread_id", threads.indexOf(f[1]) + 1);
                v.put("address", f[1]);
                v.put("type", Integer.parseInt(f[2]));
                v.put("date", now - Long.parseLong(f[3]) * 60000L);
                v.put("body", f[4]);
                v.put("read", 0);
                resolver.insert(Uri.parse("content://sms"), v);
            }
        }
    }

    @Test
    public void start() throws Exception {
        StandInProviders.register();
        fill(new File("stubs/host/resources/start-data.txt"));
        // the user grants what the app asks for
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(new BaseActivity() {}.allPermissions);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // the main screen's entry; the dialer, messages and calls entries beside it only open its dialpad or a page
        ResolveInfo main = found.stream().filter(r -> r.activityInfo.name.endsWith(".SmartNotifyMain")).findFirst().get();
        launch.setClassName(main.activityInfo.packageName, main.activityInfo.name);
        Class<? extends Activity> launcher = Class.forName(main.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // the three pages as the user sees them, switched by the page header: messages, home, calls
        View window = activity.getWindow().getDecorView();
        int[] headers = {R.id.messagesbutton, R.id.activitybutton, R.id.callsbutton};
        Bitmap all = Bitmap.createBitmap(window.getWidth() * headers.length, window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(all);
        for (int id : headers) {
            activity.findViewById(id).performClick();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            window.draw(canvas);
            canvas.translate(window.getWidth(), 0);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            all.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
