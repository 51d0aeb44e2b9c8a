/*
 * Builds and shows a long, centered custom toast for DownloadService, with the given message, an
 * optional title, and the service's icon or a default one. Toast.show needs a thread with a
 * Looper, such as the main thread, so this runnable must be posted to one.
 */
package com.solsatra.microwidget.pss;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsatra.microwidget.R;

final class ToastRunnable implements Runnable {
	private DownloadService service;
	private String message;
	private String title;

	ToastRunnable(DownloadService service, String message,
				  String title) {
		this.service = service;
		this.message = message;
		this.title = title;
	}

	@Override
	public final void run() {
		LayoutInflater inflater = (LayoutInflater) this.service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.pss_download_toast_message, null);
		TextView messageView = (TextView) view.findViewById(R.id.data_downloader_toast_message);
		ImageView iconView = (ImageView) view.findViewById(R.id.imageView1);
		// A null service icon falls back to the bundled default drawable.
		if (this.service.icon != null) {
			iconView.setImageBitmap(this.service.icon);
		} else {
			iconView.setImageResource(R.drawable.icon);
		}
		messageView.setText(this.message);
		// A null title leaves the layout's title view with whatever text it was inflated with.
		if (this.title != null) {
			TextView titleView = (TextView) view.findViewById(R.id.data_downloader_toast_title);
			titleView.setText(this.title);
		}
		Toast toast = new Toast(this.service.getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();
	}
}
