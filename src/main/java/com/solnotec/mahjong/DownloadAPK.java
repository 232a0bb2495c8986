/*
 * Downloads an APK into the app cache directory behind a progress dialog, then launches the system
 * installer for it. showDownloadDialog builds the dialog on the UI thread and starts a worker
 * thread that streams the file. The static fields are the state shared by the UI thread, the
 * worker and installApk. Results reach the script callback as codes: "0" when the download ends
 * and installApk runs, "1" on URL, network or file errors, "2" when the user cancels.
 */
package com.solnotec.mahjong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.ruby.rummy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DownloadAPK {

    /**
     * Read once when the class loads, so this holds whatever Mahjong.instance was at that moment.
     */
    private static Cocos2dxActivity context = Mahjong.instance;
    private static int callbackId;
    private static String downloadUrl;
    private static AlertDialog downloadDialog;
    private static ProgressBar mProgress;
    private static String apkName;
    /**
     * Cancel signal shared with the worker thread; the loop checks it after each written chunk.
     */
    private static boolean interceptFlag = false;

    public static void showDownloadDialog(int mCallbackId, String mUrl, String mapkName) {

        // The file name depends on the version code, not on mapkName, which is only used as the
        // dialog title; the worker and installApk rebuild the same path from it.
        apkName = "rummy_" + Helper.getVersionCode() + ".apk";
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //1.定义callbackid
                callbackId = mCallbackId;
                //2.下载路徑
                downloadUrl = mUrl;
                // Cleared so a cancel from an earlier dialog does not stop this download.
                interceptFlag = false;

                //3.定义dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(mapkName);
                //4.view
                final LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.progress, null);
                mProgress = view.findViewById(R.id.progress);
                builder.setView(view);
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The worker sees this after its current chunk and leaves the loop without
                        // installing.
                        interceptFlag = true;
                        Helper.executeScriptHandler( callbackId, "2", false);
                    }
                });
                //5Dialog
                downloadDialog = builder.create();
                downloadDialog.show();
                downloadDialog.setCanceledOnTouchOutside(false);
                downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consumes a Back press with no repeats so it does not act on the dialog;
                        // other key events get default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                //6 downloadApk
                downloadApk();
            }
        });
    }

    private static void downloadApk() {
        // Each call starts a new thread running the shared Runnable, which reads the static URL
        // and file name when it runs.
        new Thread(mdownApkRunnable).start();
    }

    private static Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                URL url = new URL(downloadUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int length = conn.getContentLength();
                File file = new File(context.getCacheDir(), apkName);
                // Both streams are closed when the loop ends, and the finally block then
                // disconnects.
                try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    int count = 0;
                    byte[] buf = new byte[1024];
                    do {
                        int numRead = is.read(buf);
                        count += numRead;
                        // Percent done is bytes read over the reported length: 256000 of 1024000
                        // bytes gives 25.
                        mProgress.setProgress((int) (((float) count / length) * 100));
                        //下载完成
                        if (numRead <= 0) {
                            installApk();
                            break;
                        }
                        fos.write(buf, 0, numRead);
                    } while (!interceptFlag);
                } finally {
                    conn.disconnect();
                }
            } catch (MalformedURLException e) {
                // A bad URL and network or file errors both report code "1".
                Helper.executeScriptHandler( callbackId, "1", false);
                e.printStackTrace();
            } catch (IOException e) {
                Helper.executeScriptHandler( callbackId, "1", false);
                e.printStackTrace();
            }
        }
    };

    /**
     * Dismisses the progress dialog, reports "0" to the callback, and starts the installer only
     * when the cached file exists.
     */
    public static void installApk() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        Helper.executeScriptHandler( callbackId, "0", false);
        File apkFile = new File(context.getCacheDir(), apkName);
        if (!apkFile.exists()) {
            return;
        }
        Log.d("cwyn", apkName);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {
            Uri apkUri = FileProvider.getUriForFile(context, "com.ruby.rummy.fileprovider", apkFile);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }else {
            install.setDataAndType(Uri.fromFile( apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(install);
    }
}
