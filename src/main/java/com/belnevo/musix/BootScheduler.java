/*
 * Picks at most one deferred task per app start and runs it once the main activity is resumed,
 * keeping per-id records in CachedPrefs. start() increments the stored run count, detects a
 * version change, then polls the main looper until MainActivity.resumed and calls firePending.
 * Between start() and that moment, callers offer Runnables through requestSchedule. A lower type
 * number replaces a pending higher one, so type 1 (version change) beats 2 (elapsed time), which
 * beats 4 (run count). block() drops the pending task and refuses new ones until the next start().
 */
package com.belnevo.musix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.belnevo.musix.billing.VersionInfo;
import com.belnevo.musix.preference.CachedPrefs;

public class BootScheduler {

    /**
     * Delay before the first check and between rechecks while the activity is not resumed.
     */
    public static int checkIntervalMs = 5000;
    private static BootScheduler instance;
    Handler handler;
    private long startTime = -1;
    /**
     * Stored run count after start() incremented it; -1 until start() has run.
     */
    private long runCount = -1;
    /**
     * True when the pending task's id arrived above 1000. firePending then records -1 instead of
     * the current time for type 2.
     */
    private boolean singleFire = false;
    private boolean versionIncremented = false;
    private boolean blocked = false;
    private Runnable pendingTask = null;
    private int pendingId = -1;
    private int pendingType = -1;
    /**
     * Set once a task has run. start() does not clear it, so one instance runs at most one task; a
     * new one comes from getInstance after clearInstance.
     */
    private boolean taskDone = false;
    private Context context;

    /**
     * Built from the first caller's context; a later ctx is ignored while the instance exists.
     */
    public static BootScheduler getInstance(Context ctx){
        if (instance == null) instance = new BootScheduler(ctx);
        return instance;
    }

    private BootScheduler(Context ctx) {
        context = ctx;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        runCount = incrementRunCount();

        pendingTask = null;
        pendingId = -1;
        pendingType = -1;
        blocked = false;
        singleFire = false;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int curVersion = pInfo.versionCode;

            int installVersion = VersionInfo.getInstance().getLastVersionCode();
            int savedVersion = VersionInfo.getInstance().getPreviousVersionCode();

            // True only when the installed versionCode differs from both stored codes. Example:
            // current 12, last 11, previous 11 gives true; previous 12 gives false. If the lookup
            // throws, the earlier value is kept (false on a new instance).
            versionIncremented = curVersion != installVersion && savedVersion != curVersion;
        }
        catch(Exception e){e.printStackTrace();}

        if(versionIncremented){
            // Move the old global show date to item 100
            CachedPrefs prefs = CachedPrefs.getInstance(context);
            long showDate = prefs.getLong("show_date", 0);
            // This key equals the one getShowDateForId(100) reads. A value of -1 there marks a
            // finished single-fire item, which blocks the move.
            long showDateId = prefs.getLong("show_date_" + "id_" + 100, 0);
            if(showDate != 0 && showDateId >= 0){
                prefs.putLong("show_date", 0);
                prefs.putLong("show_date_" + "id_" + 100, showDate);
                prefs.flush();
            }
        }

        Log.d("BootScheduler","runTime="+startTime+" curRunCount="+runCount+" wasVersionInc="+versionIncremented);

        // The runnable reposts itself only while the activity is not resumed. The first time it
        // sees the activity resumed, it calls firePending once and polling ends, so
        // requestSchedule must be called before then.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("BootScheduler","Firing");
                if(MainActivity.resumed){
                    firePending();
                }
                else{
                    handler.postDelayed(this, checkIntervalMs);
                }
            }
        }, checkIntervalMs);
    }

    /**
     * Clears the candidate as well as setting the flag, so a task already chosen also never runs.
     */
    public void block(){
        Log.d("BootScheduler", "Blockin everything");
        blocked = true;
        pendingTask = null;
        pendingId = -1;
        pendingType = -1;
    }

    public void clearInstance(){
        instance = null;
    }

    /**
     * Rechecks resumed and taskDone, then records the run so the same id won't qualify again in
     * the same way. For type 2 it stores the current time, restarting the interval, or -1, which
     * fails the showDate > 0 test forever. For type 4 it stores runCount - 1. For type 1 it stores
     * 1, which is no longer -1.
     */
    private void firePending() {
        if (!taskDone && pendingTask != null && MainActivity.resumed) {
            pendingTask.run();

            if (pendingType == 2) {
                if (singleFire) setShowDateForId(pendingId, -1);
                else setShowDateForId(pendingId, System.currentTimeMillis());
            }
            else if(pendingType == 4){
                // Example: run 10 stores 9. With threshold 3, run 12 gives 12 - 9 = 3, which is
                // not above 3, and run 13 gives 4, which fires.
                setRunCountForId(pendingId, runCount - 1);
            }
            else if(pendingType == 1){
                setRunCountForId(pendingId, 1);
            }

            taskDone = true;
        }
    }

    /**
     * Counts a start only while WRITE_EXTERNAL_STORAGE is granted. Otherwise it returns the stored
     * value unchanged, 0 if none.
     */
    private long incrementRunCount() {
        boolean hasFSPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        long runCount = CachedPrefs.getInstance(context).getLong("run_count",0);
        if(hasFSPermission) {
            ++runCount;
            CachedPrefs.getInstance(context).putLong("run_count", runCount);
            CachedPrefs.getInstance(context).flush();
            Log.d("BootScheduler","Run count " + runCount);
        }
        else{
            Log.d("BootScheduler","Run count inc blocked by FS permission "+runCount);
        }

        return runCount;
    }

    /**
     * -1 means the id has never fired.
     */
    private long getRunCountForId(int id){
        return CachedPrefs.getInstance(context).getLong("run_count_id_"+id, -1);
    }

    private void setRunCountForId(int id, long runCount) {
        CachedPrefs.getInstance(context).putLong("run_count_id_"+id, runCount);
        CachedPrefs.getInstance(context).flush();
    }

    /**
     * 0 means no date stored for the id.
     */
    private long getShowDateForId(int id) {
        return CachedPrefs.getInstance(context).getLong("show_date_id_"+id, 0);
    }

    private void setShowDateForId(int id, long date) {
        CachedPrefs.getInstance(context).putLong("show_date_id_"+id, date);
        CachedPrefs.getInstance(context).flush();
    }

    /**
     * threshold is milliseconds for type 2 and a run count for type 4; type 1 ignores it. Other
     * type values change nothing.
     */
    public void requestSchedule(int id, int type, int threshold, Runnable task) {
        Log.d("BootScheduler","Asked for id=" + id + " type=" + type + " at " + threshold + " with block=" + blocked + " askerRun=" + pendingTask + " askerType=" + pendingType);
        if (!blocked && (pendingTask == null || pendingType > type)) {
            // Ids above 1000 fire only once
            boolean singleFire = id > 1000;
            // Ids 1005 and 5 therefore share the same prefs keys; 1005 means id 5 fired once only.
            if (singleFire) id -= 1000;

            if (type == 1 && (pendingType == -1 || pendingType > type)) {
                long runnedCount = getRunCountForId(id);

                // Type 1 qualifies only on a start that saw a version change, and only for an id
                // that has never fired.
                if (runnedCount == -1 & versionIncremented) {
                    Log.d("BootScheduler", "Scheduling on version increment");
                    pendingTask = task;
                    pendingId = id;
                    pendingType = type;
                } else {
                    Log.d("BootScheduler", "Refused on version increment runnedCount=" + runnedCount + " wasVersionInc=" + versionIncremented);
                }
            } else if (type == 2 && (pendingType == -1 || pendingType > type)) {
                long showDate = getShowDateForId(id);
                // First sighting of a repeating id only records now, so its first run waits
                // threshold ms. A single-fire id with no date falls to the last branch and is
                // never scheduled.
                if (showDate == 0 && !singleFire) {
                    Log.d("BootScheduler", "Skipping time passed since no time saved");
                    setShowDateForId(id, System.currentTimeMillis());
                } else if (showDate > 0 && (System.currentTimeMillis() - showDate) > threshold) {
                    Log.d("BootScheduler", "Scheduling on time passed");
                    pendingTask = task;
                    pendingId = id;
                    pendingType = type;
                    this.singleFire = singleFire;
                } else {
                    Log.d("BootScheduler", "Skipping on time passed singleFire=" + singleFire + " diff=" + (System.currentTimeMillis() - showDate));
                }
            } else if(type == 4){
                long runnedCount = getRunCountForId(id);
                // Example with threshold 5: single-fire needs a never-fired id and runCount at
                // least 5. A repeating never-fired id gives runCount - (-1), so 5 - (-1) = 6 > 5
                // also fires at run 5.
                if ((singleFire && runnedCount == -1 && runCount >= threshold) ||
                        (!singleFire && (runCount - runnedCount) > threshold)) {
                    Log.d("BootScheduler", "Scheduling on run count");
                    pendingTask = task;
                    pendingId = id;
                    pendingType = type;
                    this.singleFire = singleFire;
                } else {
                    Log.d("BootScheduler", "Refused on run count singleFire=" + singleFire + " runnedCount=" + runnedCount);
                }
            }
        }
    }

}
