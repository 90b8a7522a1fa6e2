package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * STAND-IN for the support library's NotificationCompat (support-v4 r7, the newest on Maven
 * Central, has no Builder.build()): the builder calls the app makes, over the platform builder.
 */
public class NotificationCompat {
	public static class Builder {
		private final Notification.Builder _builder;

		public Builder(Context context) {
			_builder = new Notification.Builder(context);
		}

		public Builder setLargeIcon(Bitmap icon) {
			_builder.setLargeIcon(icon);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			_builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			_builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			_builder.setContentText(text);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			_builder.setOngoing(ongoing);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			_builder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			return _builder.build();
		}
	}
}
