/*
 * Two static wipes for a signed-out account. clearDatabase empties the tables and then the
 * in-memory caches. clearSharedPreference clears SPManager first, then UserSPUtil.
 */
package com.ellelor.iglucopro.activity.more.account;

import android.content.Context;

import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

/**
 * Wipes the signed-out account's local data: every table of the database with the readings the
 * charts and My Plan keep in memory from it, and the preferences
 * that hold its settings (units, ranges, goals, plans, articles) and its last sync time. The
 * callers clear the user name, id and tokens themselves.
 */
public class AccountDataCleaner {

    public static void clearDatabase(Context context) {
        new DataBaseTools(context).clearData();
        // Without this, the charts could still show readings from the emptied tables until their
        // caches were rebuilt.
        TrendsDataManager.clearAllCaches();
    }

    public static void clearSharedPreference(Context context) {
        SPManager.clear();
        UserSPUtil.clear(context);
    }
}
