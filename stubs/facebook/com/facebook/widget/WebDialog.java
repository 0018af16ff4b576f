/*
 * Stand-in for the Facebook SDK's feed dialog, which can't be had here (see README): a plain
 * dialog showing the name and link. Share completes with a post_id, Cancel with none. Nothing is
 * posted anywhere.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	private static int postCount = 0;

	private final AlertDialog dialog;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private String name;
		private String link;
		private OnCompleteListener listener;

		/**
		 * The session argument is unused in this stub. The SDK's builder takes the access token
		 * from it for the dialog.
		 */
		public FeedDialogBuilder(Context context, Session session) {
			this.context = context;
		}

		public FeedDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public FeedDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(name)
					.setMessage(link)
					.setPositiveButton("Share", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							Bundle values = new Bundle();
							values.putString("post_id", "post_" + (++postCount));
							complete(values);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							complete(new Bundle());
						}
					})
					.create();
			return new WebDialog(dialog);
		}

		private void complete(Bundle values) {
			if (listener != null) {
				listener.onComplete(values, null);
			}
		}
	}
}
