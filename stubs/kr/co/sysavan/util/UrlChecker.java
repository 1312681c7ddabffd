// Stand-in for the maker's URL checker: true when an installed app (of packageName, when one is given) can open the URL.
package kr.co.sysavan.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import kr.co.sysavan.core.CoreServices;

public class UrlChecker {
    public static boolean check(String packageName, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        return CoreServices.getApplication().getPackageManager().resolveActivity(intent, 0) != null;
    }
}
