// Stand-in for material-about-library com.danielstone.materialaboutlibrary.ConvenienceBuilder: ready-made rows that
// show the app version, open the store page, write an e-mail or open a web page.
package com.danielstone.materialaboutlibrary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem;

public final class ConvenienceBuilder {
    private ConvenienceBuilder() {
    }

    /** Sub text: the version name, with " (versionCode)" when includeVersionCode. */
    public static MaterialAboutActionItem createVersionActionItem(Context c, Drawable icon, CharSequence text,
                                                                  boolean includeVersionCode) {
        String version = "";
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = info.versionName + (includeVersionCode ? " (" + info.getLongVersionCode() + ")" : "");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new MaterialAboutActionItem.Builder().text(text).subText(version).icon(icon).build();
    }

    /** Opens the app's store page (market://, else the web page). */
    public static MaterialAboutActionItem createRateActionItem(Context c, Drawable icon, CharSequence text,
                                                               CharSequence subText) {
        return new MaterialAboutActionItem.Builder().text(text).subText(subText).icon(icon)
                .setOnClickAction(() -> {
                    Intent market = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + c.getPackageName()));
                    try {
                        c.startActivity(market);
                    } catch (ActivityNotFoundException e) {
                        c.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + c.getPackageName())));
                    }
                }).build();
    }

    /** Sub text: the address when showEmail. A click offers the mail apps, addressed with the subject. */
    public static MaterialAboutActionItem createEmailItem(Context c, Drawable icon, CharSequence text,
                                                          boolean showEmail, String email, String emailSubject) {
        return new MaterialAboutActionItem.Builder().text(text).subText(showEmail ? email : null).icon(icon)
                .setOnClickAction(() -> {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                    intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    c.startActivity(Intent.createChooser(intent, text));
                }).build();
    }

    /** Sub text: the address when showAddress. A click opens websiteUrl. */
    public static MaterialAboutActionItem createWebsiteActionItem(Context c, Drawable icon, CharSequence text,
                                                                  boolean showAddress, Uri websiteUrl) {
        return new MaterialAboutActionItem.Builder().text(text).subText(showAddress ? websiteUrl.toString() : null)
                .icon(icon)
                .setOnClickAction(() -> c.startActivity(new Intent(Intent.ACTION_VIEW, websiteUrl)))
                .build();
    }
}
