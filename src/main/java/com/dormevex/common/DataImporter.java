package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.dormevex.johngbalite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies the save files of the ROMs in the saved ROM list between the ROMs' folders and the app's
 * folder, as the save data screen asks, with a progress dialog.
 */
public class DataImporter {
	/** Message to the handler: a file could not be copied */
	private static final int HANDLER_COPY_ERROR = 1;

	private Activity mActivity = null;
	private Handler mHandler = null;

	public DataImporter(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * Show the copy dialog
	 * 
	 * @param sameDirFirst
	 *            the caller's choice of the app's folder; the copy goes from the ROMs' folders
	 *            into it
	 */
	public void showImportDlg(final boolean sameDirFirst) {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.save_data_copy_dlg, null);
		final CheckBox deleteSrc = (CheckBox) view
				.findViewById(R.id.checkBox_delete_src);
		final CheckBox overwriteDst = (CheckBox) view
				.findViewById(R.id.checkBox_overwrite_dst);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.title_copy_data);
		builder.setMessage(R.string.msg_copy_data_to_john_dir);
		builder.setView(view);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startCopy(overwriteDst.isChecked(),
								deleteSrc.isChecked());
					}
				});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	/** Copy the files of every ROM in the list on a thread */
	private void startCopy(final boolean overwrite,
			final boolean deleteSrc) {
		// The same file beside the ROM and in the app's folder, pair by pair
		final ArrayList<String> srcList = new ArrayList<String>();
		final ArrayList<String> dstList = new ArrayList<String>();
		ArrayList<String> romList = RomListActivity
				.getRomPathList(PreferenceManager
						.getDefaultSharedPreferences(mActivity));
		for (int i = 0; i < romList.size(); i++) {
			srcList.addAll(SaveFileName.createSaveFileList(romList.get(i), false));
			dstList.addAll(SaveFileName.createSaveFileList(romList.get(i), true));
		}

		final ProgressDialog progressDlg = new ProgressDialog(mActivity);
		progressDlg.setTitle(R.string.title_copy_data);
		progressDlg.setMessage(mActivity
				.getString(R.string.msg_copy_data_progress));
		progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDlg.setMax(srcList.size());
		progressDlg.setCancelable(false);
		progressDlg.show();

		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < srcList.size(); i++) {
					copySaveFile(new File(srcList.get(i)),
							new File(dstList.get(i)), overwrite, deleteSrc);

					final int progress = i + 1;
					mHandler.post(new Runnable() {
						public void run() {
							progressDlg.setProgress(progress);
						}
					});
				}

				mHandler.post(new Runnable() {
					public void run() {
						progressDlg.dismiss();
					}
				});
			}
		}).start();
	}

	/**
	 * An absent source is skipped, and so is an existing destination unless overwrite is asked;
	 * the source is deleted only once it is copied.
	 */
	private void copySaveFile(File src, File dst, boolean overwrite,
			boolean deleteSrc) {
		if (!src.exists() || (dst.exists() && !overwrite))
			return;

		try {
			dst.getParentFile().mkdirs();
			copyFile(src, dst);
			if (deleteSrc)
				src.delete();
		} catch (IOException e) {
			mHandler.sendEmptyMessage(HANDLER_COPY_ERROR);
		}
	}

	/** Copy a file, replacing the destination */
	public static void copyFile(File src, File dst) throws IOException {
		try (FileInputStream in = new FileInputStream(src);
				FileOutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		}
	}
}
