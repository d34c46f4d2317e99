/*
 * Collects a diagnostic report in the background and offers it through the system share chooser.
 * send() stores the context and extra text in static fields and starts CollectLogTask. The task
 * shows a cancelable progress dialog, writes the output of a fixed set of shell commands to a
 * timestamped file through Utils.executeShell, then builds an ACTION_SEND intent with that file
 * attached. Cancelling the dialog cancels the task, and the dialog is closed either way. The
 * static fields hold one send at a time, so a new call replaces the earlier context and task.
 */
package com.welriza.plugin.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.welriza.plugin.R;

import java.io.File;

public class Logcat {

    private static final String TAG = "TBPlayer/Logcat";

    private static ProgressDialog mProgressDialog;
    private static Context mContext;
    private static String mAdditionParams;
    private static CollectLogTask mCollectLogTask;

    public static void send(Context context,String additionParams) {
        mContext = context;
        mAdditionParams = additionParams;
        mCollectLogTask = (CollectLogTask) new CollectLogTask().execute();
    }

    private static class CollectLogTask extends AsyncTask<Void, Void, File> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected File doInBackground(Void... params) {
            // kk is the 1-24 hour, so names take the form report_<yyyyMMdd>_<kkmmss>.log.
            CharSequence timestamp = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis());
            String filename = String.format("report_%s.log", timestamp);
            // A null result means there is no report file, and onPostExecute shows a toast in that
            // case.
            File file = Utils.executeShell(filename,
                "cat /proc/version",
                "cat /proc/cpuinfo",
                "cat /proc/stat",
                "cat /proc/meminfo",
                "cat /proc/mounts",
                "df",
                "cat /system/build.prop",
                "logcat -v time -d");
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            dismissProgressDialog();

            if (file != null) {
                // The prefilled body lists the version name, version code and extra params, and
                // ends with a prompt for the user's own message.
                String text = String.format("Version application: %s (%d)\n\nAddition params: %s\n\nYour message: ", Utils.getVersionName(), Utils.getVersionCode(), mAdditionParams);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "error@support.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, Utils.getDeviceID());
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                mContext.startActivity(Intent.createChooser(intent, "Select"));
            } else {
                Toast.makeText(mContext, R.string.toast_cannot_send_logs, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs in place of onPostExecute after a cancel, so only the dialog is closed and nothing
         * is sent.
         */
        @Override
        protected void onCancelled() {
            dismissProgressDialog();
        }
    }

    private static void showProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Send logs...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelCollectTask();
			}
		});
        mProgressDialog.show();
    }

    /**
     * The field is cleared only when the dialog was showing.
     */
    private static void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

	/**
	 * Only a RUNNING task is cancelled; cancel(true) also interrupts the thread that runs
	 * doInBackground.
	 */
	private static void cancelCollectTask() {
		if (mCollectLogTask != null && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCollectLogTask.cancel(true);
			mCollectLogTask = null;
		}
	}
}
