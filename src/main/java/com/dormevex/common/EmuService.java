package com.dormevex.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

/**
 * Keeps a notification while a ROM is open in the core. openROM opens the ROM and starts the
 * service; closeROM closes it and stops the service.
 */
public class EmuService extends Service {
	/** Broadcast by the emulator after it wrote an auto save */
	public static final String ACTION_SYNC = "com.dormevex.common.EmuService.ACTION_SYNC";

	private static final String CHANNEL_ID = "emulation";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Opens a ROM in the core and starts the service
	 * 
	 * @return false when the core refuses the file
	 */
	public static boolean openROM(Context context, String path, String saveDir) {
		if (!EmuEngine.openROM(path, saveDir))
			return false;

		context.startService(new Intent(context, EmuService.class));
		return true;
	}

	/** Closes the ROM and stops the service */
	public static void closeROM(Context context) {
		EmuEngine.closeROM();
		context.stopService(new Intent(context, EmuService.class));
	}

	/** The channel of the notification, needed from Android 8 on */
	public static void createNotificationChannel(Context context) {
		if (EmuEnvironment.isOreoOrLater()) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.msg_notify_title),
					NotificationManager.IMPORTANCE_LOW);
			getNotificationManager(context).createNotificationChannel(channel);
		}
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Notification.Builder builder;
		if (EmuEnvironment.isOreoOrLater())
			builder = new Notification.Builder(this, CHANNEL_ID);
		else
			builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.msg_notify_title))
				.setContentText(getString(R.string.msg_notify_running))
				.setOngoing(true);
		getNotificationManager(this).notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		getNotificationManager(this).cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
