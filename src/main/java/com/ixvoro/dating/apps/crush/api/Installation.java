/*
 * Produces a per-install device identifier and keeps it in a static field. The first id call
 * writes a file in the app's files directory, built from the device model, board, SDK level and
 * the Secure ANDROID_ID. Later calls, including those after a restart, read that same file back,
 * so the value stays fixed while the file exists.
 */
package com.ixvoro.dating.apps.crush.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Installation {
    private static String sID = null;
    private static final String INSTALLATION = ".INSTALLATION";
    private static final String DefuatAndroidId = "9774d56d682e549c";

    /**
     * Being synchronized, concurrent first callers create and read the file only once. Any I/O
     * failure is rethrown unchecked and leaves sID null, so the next call tries again.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            //获取application DIR。
            File installation = new File(getCacheFile(context), INSTALLATION);
            Log.d("Installation", installation.getAbsolutePath());
            try {
                if (!installation.exists())
                    writeInstallationFile(installation, context);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static File getCacheFile(Context context){
        //返回的dir为：/data/data/包名/files
        return context.getFilesDir();
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decoded with the platform default charset, which matches getBytes on the write side.
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation, Context context) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Spaces become hyphens. Example: model "ABC 1", board "xyz", SDK 33 and id "abc" give
        // "ABC-1-xyz-33-abc".
        out.write(String.format("%s-%s-%s-%s",Build.MODEL, Build.BOARD, Build.VERSION.SDK_INT, id).replaceAll(" ","-").getBytes());
        out.close();
    }
}
