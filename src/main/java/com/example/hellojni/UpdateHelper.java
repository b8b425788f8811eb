/*
 * Drives the native-library update flow for the game. init caches the context, initialises the
 * helper classes and then loads either the bundled libgame or the updated copy recorded by
 * ElfUtil. Once a new library is in place, showReloadAlert makes the user restart or quit. reload
 * then schedules a relaunch through AlarmManager and exits the process. All static methods that
 * use _ctx need init to have run first.
 */
package com.example.hellojni;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.welririx.fantasyTown.FantasyTown;

import java.io.IOException;
import java.io.InputStream;

public class UpdateHelper {

    private static final String TAG = UpdateHelper.class.getSimpleName();

    private static Context _ctx = null;
    private static UpdateHelper _instance = null;
    /**
     * Lazily created without locking, so it assumes calls from a single thread.
     */
    public static UpdateHelper getInstance(){
        if (_instance == null){
            _instance = new UpdateHelper();
        }
        return _instance;
    }

    public static boolean hasAssetsFile(String assetsFilePath){
        InputStream is = null;
        boolean hasFile = false;
        try {
            is = _ctx.getAssets().open(assetsFilePath);
            // An empty asset counts as absent; a missing asset throws, is logged and also gives
            // false.
            hasFile = is.available() > 0;
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hasFile;
    }

    private UpdateHelper(){
    }

    public static void init(Context ctx){
        _ctx = ctx;

        ElfUtil.init(ctx);
        SqliteDBUtil.init(ctx);

        // AndroidSPUtil must get its context before loadDynamic, which reads the saved library
        // path from preferences.
        AndroidSPUtil.init(ctx);

        loadDynamic();
    }

    private static String _writeablePath = null;
    public static void cacheWriteablePath(String path){
        _writeablePath = path;
    }

    public static String getWriteablePath(){
        // Null until cacheWriteablePath has been called.
        return _writeablePath;
    }

    public static void crc32(){
        ElfUtil.getLocalCrc32();
    }

    public void load_so(){

    }

    public void showReloadAlert() {

            AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
            builder.setTitle("重启游戏");
            builder.setMessage("游戏核心文件已更新完毕，需要重启生效！");
            builder.setPositiveButton("立即重启", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();

                    UpdateHelper.reload();
                }
            });

            builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();

                    FantasyTown.nativeExitGame();

                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            AlertDialog dialog = builder.create();
            // Neither back nor outside taps close the dialog, so the user must choose restart or
            // exit.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();

    }
    private static void loadDynamic(){

        // Set by ElfUtil.copySoToLibs; null means no update has been installed.
        String pathToLoad = ElfUtil.readSoPathToLoad();

        if (pathToLoad == null){
            Log.e(TAG, "loadDynamic origin");
            // loadLibrary("game") resolves to libgame.so in the app's bundled library directory.
            System.loadLibrary("game");
        } else {
            Log.e(TAG, "loadDynamic updated " + pathToLoad);
            // load needs the absolute path that copySoToLibs stored.
            System.load(pathToLoad);
        }
    }

    // Schedules a relaunch of the current activity shortly after the process exits.
    public static void reload() {

        Context context = _ctx;
        // The intent targets the class of the stored context, so _ctx must be an activity for the
        // relaunch to reopen it.
        PendingIntent intentWrapped = PendingIntent.getActivity(context,
                954,
                new Intent(context, context.getClass()),
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms after now, which gives System.exit time to end this process
        // first.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intentWrapped);

        System.exit(0);
    }
}
