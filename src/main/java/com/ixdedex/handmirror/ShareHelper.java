/*
 * Shows a ranked chooser of the apps that can handle a share intent, dropping any package matched
 * by an exclude pattern. The matching activities are sorted by ShareTargets rank and wrapped as
 * options with a label and icon. With no option nothing happens, with one option it is used
 * directly, and with several the user picks from a dialog list with icons. The chosen component is
 * set on the caller's intent and logged as a share event. The intent is then handed to the
 * callback or started for a result.
 */
package com.ixdedex.handmirror;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ShareHelper {
    public static interface ShareCallback {
        void onShareResult(final Activity activity, final Intent intent, final int requestCode);
    }

    public static void share(final Activity activity, final Intent intent, final int requestCode, final String[] excludePatterns, final ShareCallback callback, final Analytics.EventLogger logger) {
        final PackageManager manager = activity.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);

        // Lower ranks sort first, and every unlisted package gets 9999. Collections.sort is
        // stable, so unlisted apps keep the order the package manager returned them in; rank 1
        // comes before rank 11, which comes before any unlisted app.
        Collections.sort(list, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                    int lv = ShareTargets.getRank(lhs.activityInfo.packageName);
                    int rv = ShareTargets.getRank(rhs.activityInfo.packageName);
                    if (lv > rv) return 1;
                    else if (lv < rv) return -1;
                    return 0;
                }
            });
        // ArrayAdapter shows each item's toString in the text view, so the label is what the user
        // sees.
        final class ShareOption {
            public final String label;
            public final Drawable icon;
            public final String packageName;
            public final String className;
            public final String labelForResource;

            public ShareOption(final String label, final Drawable icon, final String packageName, final String className, final String labelForResource) {
                this.label = label;
                this.icon = icon;
                this.packageName = packageName;
                this.className = className;
                this.labelForResource = labelForResource;
            }
            @Override
            public String toString() {
                return this.label;
            }
        }

        final ArrayList<ShareOption> shareOptions = new ArrayList<ShareOption>();
        for (Iterator<ResolveInfo> it = list.iterator(); it.hasNext(); ) {
            ResolveInfo rinfo = it.next();
            String packageName = rinfo.activityInfo.packageName;
            if (packageName == null) continue; // 패키지 이름이 없는 건 패쓰

            if (excludePatterns != null) {
                boolean exclude = false;
                for (String pattern : excludePatterns) {
                    // Patterns are plain substrings, not regular expressions. A pattern such as
                    // ".mail" drops every package whose name contains that text.
                    if (packageName.contains(pattern)) {
                        exclude = true; // 예외 문자열 걸린 경우 패쓰
                        break;
                    }
                }
                if (exclude) continue;
            }

            String className = rinfo.activityInfo.name;
            // Holds the package name, and this is what the share event logs as its label.
            String labelForResource = rinfo.activityInfo.packageName;
            CharSequence label = rinfo.loadLabel(manager);
            Drawable icon = rinfo.loadIcon(manager);
            shareOptions.add(new ShareOption(label.toString(), icon, packageName, className, labelForResource));
        }

        if (shareOptions.size() == 1) { 
            intent.setClassName(shareOptions.get(0).packageName, shareOptions.get(0).className);
            // The logger is dereferenced here and in the dialog click, so it must not be null
            // whenever a target is chosen.
            logger.logEvent("info", "share", shareOptions.get(0).labelForResource, null);
            // A callback, if given, replaces starting the activity, leaving the launch to the
            // caller. requestCode is passed through unchanged.
            if (callback != null) callback.onShareResult(activity, intent, requestCode);
            else activity.startActivityForResult(intent, requestCode);
        } else if (shareOptions.size() > 1) {
            ArrayAdapter<ShareOption> adapter = new ArrayAdapter<ShareOption>(activity, android.R.layout.select_dialog_item, android.R.id.text1, shareOptions) {
                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView)v.findViewById(android.R.id.text1);
                    final float scale = activity.getResources().getDisplayMetrics().density;
                    // Converts dp to pixels with rounding. At density 2.0, 32 dp gives (int)64.5 =
                    // 64 px, and the 5 dp padding below gives 10 px.
                    int iconSize = (int) (32 * scale + 0.5f);
                    // setCompoundDrawables uses the drawable's existing bounds, so the bounds must
                    // be set first or the icon may not appear.
                    shareOptions.get(position).icon.setBounds(0, 0, iconSize, iconSize);
                    tv.setCompoundDrawables(shareOptions.get(position).icon, null, null, null);
                    tv.setCompoundDrawablePadding((int) (5 * scale + 0.5f));
                    return v;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.chooser_title);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();                        
                        intent.setClassName(shareOptions.get(position).packageName, shareOptions.get(position).className);
                        logger.logEvent("info", "share", shareOptions.get(position).labelForResource, null);                        
                        if (callback != null) callback.onShareResult(activity, intent, requestCode);
                        else activity.startActivityForResult(intent, requestCode);
                    }
                });
            // Choosing an item calls dismiss, which does not trigger this listener, so it fires
            // only when the user backs out or taps outside. That case reports a null intent, and
            // without a callback it does nothing.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) callback.onShareResult(activity, null, requestCode);
                    }
                });
            AlertDialog dialog = builder.create();
            dialog.show();            
        }
    }
}
