package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.meltara.smartnotify.SmartNotifySelectApps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Adds the installed apps that are not listed yet to the app list of SmartNotifySelectApps, as
 * unselected entries of group 1 sorted by name, then tells the screen's handler (message 2).
 */
public final class AppScanner extends Thread {
    public final SmartNotifySelectApps activity;

    public AppScanner(SmartNotifySelectApps activity) {
        this.activity = activity;
        activity.scanning = true;
    }

    @Override
    public final void run() {
        final AppListAdapter adapter = activity.adapter;
        PackageManager pm = activity.getPackageManager();
        HashSet<String> listed = new HashSet<>();
        for (Object app : adapter.apps) {
            listed.add(((AppInfo) app).packageName);
        }
        final ArrayList<AppInfo> found = new ArrayList<>();
        List<ApplicationInfo> installed = pm.getInstalledApplications(0);
        for (ApplicationInfo info : installed) {
            if (listed.contains(info.packageName) || info.packageName.equals(activity.getPackageName())) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.packageName = info.packageName;
            app.name = pm.getApplicationLabel(info).toString();
            app.group = 1;
            found.add(app);
        }
        Collections.sort(found, new ItemComparator(2));
        // The list is changed on the main thread, where the adapter reads it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.apps.addAll(found);
                activity.controller.handler.sendEmptyMessage(2);
            }
        });
    }
}
