/*
 * Assigns share-ordering ranks to a fixed list of package names. getRank looks a package up in a
 * map built once from that list in a static initializer, and returns 9999 for any package that is
 * not listed.
 */
package com.ixdedex.handmirror;

import java.util.HashMap;

public class ShareTargets {
    public static final int MAX_TARGETS = 10;

    static public class ShareTarget {
        public int rank = 9999;
        public String packageName = null;

        public ShareTarget(final String packageName, final int rank) {
            this.packageName = packageName;
            this.rank = rank;
        }
    }

    /**
     * Ranks need not be contiguous; the list jumps from 6 to 11. In ShareHelper a lower rank sorts
     * earlier.
     */
    public static ShareTarget[] TARGETS = {
        new ShareTarget("com.kakao.talk", 1),
        new ShareTarget("com.kakao.story", 2),
        new ShareTarget("jp.naver.line.android", 3),
        new ShareTarget("net.daum.android.air", 4),
        new ShareTarget("kr.co.tictocplus", 5),
        new ShareTarget("com.tencent.mm", 6),
        new ShareTarget("com.facebook.katana", 11),
        new ShareTarget("com.twitter.android", 12),
    };

    public static HashMap<String, ShareTarget> TARGETS_BY_PACKAGE = new HashMap<String, ShareTarget>();

    static {
        for (ShareTarget e : TARGETS) {
            TARGETS_BY_PACKAGE.put(e.packageName, e);
        }
    }

    public static int getRank(final String packageName) {
        ShareTarget t = TARGETS_BY_PACKAGE.get(packageName);
        return t == null ? 9999 : t.rank;
    }
}
