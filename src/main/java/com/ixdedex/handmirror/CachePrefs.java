/*
 * Wraps a private SharedPreferences file with an in-memory map, so repeated int reads skip the
 * store. init must run before getInstance returns anything but null.
 */
package com.ixdedex.handmirror;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class CachePrefs {
    static CachePrefs INSTANCE = null;
    Context context = null;
    HashMap<String, Object> cache = new HashMap<>();
    
    private CachePrefs(Context context) {
       this.context = context;        
    }

    public static CachePrefs getInstance() {
        return INSTANCE;
    }

    public static void init(final Context context) {
        INSTANCE= new CachePrefs(context);
    }

    public void putInt(final String key, final int value) {
        // Keys are lowercased in both putInt and getInt, so "Count" and "count" share one entry.
        String _key = key.toLowerCase();
        SharedPreferences.Editor editor = prefs().edit();
        editor.putInt(_key, value);
        editor.commit();
        cache.put(_key, value);
    }
    
    public int getInt(final String key, final int defVal) {
        String _key = key.toLowerCase();
        int val = defVal;
        if (cache.containsKey(_key)) {
            // A cached value wins even if the file was changed outside this class. The cast
            // assumes only ints are stored under the key.
            val = (Integer)cache.get(_key);
        } else {
            val = prefs().getInt(_key, defVal);
            cache.put(_key, val);
        }
        return val;
    }
    
    public SharedPreferences prefs() {
        return context.getSharedPreferences("cachepref", Context.MODE_PRIVATE); 
    }
}
