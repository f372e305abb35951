// Stand-in for play-services-oss-licenses com.google.android.gms.oss.licenses.OssLicensesMenuActivity: the real one
// lists the licences its Gradle plugin collects at build time; this build has no such list, so the screen says so.
// The app's manifest declares it.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {
    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) setTitle(activityTitle);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Open source licences: no licence list was collected for this build.");
        setContentView(text);
    }
}
