/*
 * Manages the downloadable libgame.so native library for the hot-update flow. The URL seen by
 * isSoByUrl is cached so that getCrc32FromUrl can later take the checksum prefix from its file
 * name. Paths and the checksum are kept in shared preferences through AndroidSPUtil. copySoToLibs
 * copies the downloaded file into the app's private "libs" directory and records that copy as the
 * path UpdateHelper loads on the next start. init must run before any method that touches _ctx.
 */
package com.example.hellojni;

import android.content.Context;
import android.util.Log;

import com.edroid.common.utils.FileUtils;

import java.io.File;

public class ElfUtil {

    private static Context _ctx = null;

    private static final String SO_SIMPLE_NAME = "libgame";

    public static final String SO_FILE_NAME = SO_SIMPLE_NAME + ".so";

    public static boolean isSoByUrl(String url){
        // Caching the url here is a side effect getCrc32FromUrl depends on, so this must be called
        // first.
        _url = url;
        // Greater than zero, not zero or more: a url that starts with "libgame" is rejected.
        return (url.indexOf(SO_SIMPLE_NAME) > 0);
    }

    public static boolean needUpdated() {
        // Always true, so every matching library is treated as needing an update.
        return true;
    }

    private static String _url = null;

    // Splits the last path segment of the cached url, such as "1a2b3c4d_libgame.so", on "_" and
    // returns its first part, the checksum before the library file name.
    public static String getCrc32FromUrl(){
        String[] names = _url.split("\\/");
        String urlSuffixName = names[names.length - 1];

        // The file name must come after some prefix; a segment that is exactly "libgame.so"
        // returns null here.
        if (urlSuffixName.indexOf(SO_FILE_NAME) <= 0)  return  null;

        names = urlSuffixName.split("_");
        String crc32 = null;
        // Any name with more or fewer than one "_" yields null, for example "a_b_libgame.so".
        if (names.length == 2){
            crc32 = names[0];
        }

        return crc32;
    }

    //dynamic preference key
    private static final String SO_UPDATED_PATH =  "update_elf_path";
    private static final String SO_PATH_TO_LOAD =  "update_elf_path_to_load";
    private static final String ELF_CRC32_KEY =  "elf_crc32";

    public static void writeSoPath(String path){
        Log.e(ElfUtil.class.getSimpleName(),"writeSoPath " + path);
        // The library file name is appended, so path must be a directory ending in a separator.
        AndroidSPUtil.writeString(SO_UPDATED_PATH, path + ElfUtil.SO_FILE_NAME);
    }

    public static String readSoPath(){
        return AndroidSPUtil.readString(SO_UPDATED_PATH);
    }

    public static void writeSoPathToLoad(String path){
        AndroidSPUtil.writeString(SO_PATH_TO_LOAD, path);
    }

    //complete path
    public static String readSoPathToLoad(){
        return AndroidSPUtil.readString(SO_PATH_TO_LOAD);
    }

    public static void init(Context ctx) {
        _ctx = ctx;
    }

    public static void setCrc32ToSp(String crc32){
        AndroidSPUtil.writeString(ELF_CRC32_KEY, crc32);
    }

    private static String getCrc32FromSp(){
        return AndroidSPUtil.readString(ELF_CRC32_KEY);
    }

    public static void getLocalCrc32() {
        String crc32 = getCrc32FromSp();

        if (crc32 == null) {
            // Relies on UpdateHelper.cacheWriteablePath having been called, otherwise the path
            // starts with "null".
            File assetSoFile = new File(UpdateHelper.getWriteablePath() + SO_FILE_NAME);
            if (assetSoFile.exists()) {
                Log.d(ElfUtil.class.getSimpleName(), "assets so exists and crc32 ");
            } else {
                getOriginSoFile();
                Log.d(ElfUtil.class.getSimpleName(), "native so crc32 " );
            }
        }
    }

    private static final String PATH_ORIGIN_SO =  "{rootpath}/lib/{sofilename}";

    public static File getOriginSoFile(){
        String path = PATH_ORIGIN_SO;
        // With a files directory of /a/b/files this gives /a/b/lib/libgame.so.
        path = path.replace("{rootpath}", _ctx.getFilesDir().getParent());
        path = path.replace("{sofilename}", SO_FILE_NAME);

        return new File(path);
    }

    public static void copySoToLibs(){
        File destSoFile = getDestSoFile();
        // An older copy is removed before copying over it.
        if (destSoFile.exists()) destSoFile.delete();

        File readSoFile = new File(readSoPath());
        Log.e(ElfUtil.class.getSimpleName(), readSoFile.getAbsolutePath() + " canRead ? " + readSoFile.canRead());

        FileUtils.copyTo(destSoFile, readSoFile);

        // From now on UpdateHelper.loadDynamic loads this private copy instead of the bundled
        // library.
        writeSoPathToLoad(destSoFile.getAbsolutePath());
    }

    public static File getDestSoFile(){
        return new File(_ctx.getDir("libs", Context.MODE_PRIVATE), SO_FILE_NAME);
    }
}
