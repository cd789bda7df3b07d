/*
 * Finds and unpacks the game file. getFolder gives the files/data directory, creating it when
 * needed, and getFileGame returns the first entry there whose path ends in bin, gba or zip.
 * extract looks in the external Android/obb/<package> directory, takes the first .obb, and
 * extractAll opens it with zip4j as a password-protected zip. Extraction runs on a zip4j thread
 * while an AsyncTask polls its ProgressMonitor, drives the ProgressDialog and reports the outcome
 * through ExtractFileCallback.
 */
package com.GalleNor.BallUltimatess.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

public class FileUtils {

    /**
     * Get folder to store obb and other necessary files.
     *
     * @param context The Context
     * @return A File which is the data folder of app.
     */
    private static File getFolder(Context context) {
        // The directory sits under the app's internal files directory, and extracted files land
        // here, which is where getFileGame searches.
        final File folder = new File(context.getFilesDir(), "data");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Search in folder data, with path /data/data/com.app.com/files/data. If found any file end with
     * gba, bin or zip -> it is the game.
     *
     * @param context The Context.
     * @return The path of file if found else return null which means does not have any game.
     */
    public static String getFileGame(Context context) {
        final File folder = getFolder(context);
        // getFolder has already tried to create the folder, so this check usually finds it
        // present.
        if (!folder.exists()) {
            folder.mkdir();
        }

        // File.listFiles gives no order, so if several entries match, whichever comes first in the
        // listing is returned.
        for (File fileEntry : folder.listFiles()) {
            final String path = fileEntry.getAbsolutePath();
            // The suffixes have no dot, so "game.gba" and "rom.zip" match, but so would any name
            // merely ending in those letters.
            if (path.endsWith("bin") || path.endsWith("gba") || path.endsWith("zip")) {
                return fileEntry.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Extract file obb.
     *
     * @param activity       The Activity.
     * @param progressDialog The ProgressDialog.
     * @param password       The password of file obb.
     */
    public static void extract(Activity activity, @NonNull ProgressDialog progressDialog, @NonNull String password,
                               @NonNull ExtractFileCallback callback) {
        // The obb directory is on shared external storage, which is why MainActivity asks for the
        // storage write permission.
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName());
        // If the folder is missing or empty, or holds no .obb, nothing runs and the callback is
        // never called.
        if (folder.exists() && folder.list().length > 0) {
            for (File fileEntry : folder.listFiles()) {
                if (fileEntry.getAbsolutePath().endsWith(".obb")) {
                    extractAll(activity, fileEntry.getAbsolutePath(), progressDialog, password, callback);
                    break;
                }
            }
        }
    }

    /**
     * Extract file obb in the thread.
     *
     * @param activity      The Activity,
     * @param dataPath      The path of obb file.
     * @param progressDialog The ProgressDialog.
     * @param password      The password of obb file.
     */
    private static void extractAll(final Activity activity, String dataPath, final ProgressDialog progressDialog,
                                   final String password, final ExtractFileCallback callback) {
        try {
            ZipFile zipFile = new ZipFile(dataPath);
            // In thread mode, extractAll returns at once and the work goes on in the background;
            // its progress can only be read through the ProgressMonitor.
            zipFile.setRunInThread(true);
            zipFile.setPassword(password);
            zipFile.extractAll(getFolder(activity).getAbsolutePath());
            // The zip's ProgressMonitor is passed as the task's only parameter and read as
            // progressMonitors[0].
            AsyncTaskExecutor.executeConcurrently(new AsyncTask<ProgressMonitor, Integer, Boolean>() {

                private boolean running = true;

                @Override
                protected Boolean doInBackground(ProgressMonitor... progressMonitors) {
                    ProgressMonitor progressMonitor = progressMonitors[0];
                    // Each pass reads the monitor state: ready returns whether the result was
                    // success, busy publishes the percentage and loops again, and any other state
                    // or exception returns false.
                    while (running) {
                        try {
                            switch (progressMonitor.getState()) {
                                case ProgressMonitor.STATE_READY:
                                    running = false;
                                    return progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
                                case ProgressMonitor.STATE_BUSY:
                                    publishProgress(progressMonitor.getPercentDone());
                                    break;
                                default:
                                    running = false;
                                    return false;
                            }
                        } catch (Exception e) {
                            running = false;
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                    // At 100 percent or more, files may still be finishing, so the bar switches to
                    // indeterminate; below that, it shows the exact percentage and leaves
                    // indeterminate mode.
                    if (values[0] >= 100) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setIndeterminate(true);
                            }
                        });
                    } else {
                        progressDialog.setProgress(values[0]);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isIndeterminate()) {
                                    progressDialog.setIndeterminate(false);
                                }
                            }
                        });
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog starts indeterminate until the first busy update gives a
                    // percentage.
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    // The dialog is dismissed before the callback, so the next screen is not
                    // covered by it.
                    progressDialog.dismiss();
                    callback.onExtractFinished(aBoolean);
                }
            }, zipFile.getProgressMonitor());
        } catch (Exception e) {
            e.printStackTrace();
            // If the zip cannot be opened or started, the callback gets false right away, on the
            // calling thread and without the dialog.
            callback.onExtractFinished(false);
        }
    }

    /**
     * Implemented by MainActivity, which gets the success flag once extraction ends.
     */
    public interface ExtractFileCallback {
        void onExtractFinished(boolean result);
    }

}
