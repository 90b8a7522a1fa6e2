package rs.core.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import rs.core.CoreInterface;
import rs.core.R;

public class HelpActivity extends Activity {
	private WebView				_wv;
	private String				_extension;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_wv = new WebView(this);
		_extension = getIntent().getStringExtra("Extension");
		setTitle(_extension + ": " + getString(R.string.help));
		setContentView(_wv);
		// Flags 0 omit BIND_AUTO_CREATE, so this bind does not create the service, and
		// onServiceConnected runs only once the service exists.
		bindService(new Intent("rs.core.service"), CORE_CONNECTION, 0);
	}

	@Override
	protected void onDestroy() {
		unbindService(CORE_CONNECTION);
		super.onDestroy();
	}

	private ServiceConnection	CORE_CONNECTION	= new ServiceConnection() {
		private CoreInterface	_core;

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The client is installed before the page is loaded, so every resource request of the
			// page passes through it; _core is assigned before loadData, so it is set by the time
			// requests arrive.
			_wv.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				};

				// Serves rscore://<extension>/<path> resources from the core service
				public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					// Data URLs, including the help page itself loaded through loadData, are left
					// to the WebView.
					if (url.startsWith("data:")) return null;
					Uri u = Uri.parse(url);
					String scheme = u.getScheme();
					String ext = u.getHost();
					if ("rscore".equals(scheme)) {
						if (".".equals(ext)) ext = _extension;
						try {
							byte[] data = _core.readFile(ext, u.getPath());
							// Null data or any failed call falls through to null, and the WebView
							// then loads the URL itself.
							if (data != null) return new WebResourceResponse("application/octet-stream", null, new ByteArrayInputStream(data));
						} catch (Exception ex) {
						}
					}
					return null;
				};
			});
			_core = CoreInterface.Stub.asInterface(binder);
			try {
				byte[] data = _core.readFile(_extension, "help.html");
				if (data != null) {
					// Handed over as base64 of the page's bytes, so '#' and '%' in the page stay text.
					_wv.loadData(Base64.encodeToString(data, Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				finish();
			}
		}
	};
}
