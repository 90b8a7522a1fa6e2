package rs.core;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import rs.core.ui.Extensions;

/**
 * Starts the app under Robolectric as Android would on a Urovo handheld with the example bundle
 * in external storage (mvn -B test -Dtest=Launcher), prints what the service reports and writes
 * a screenshot of the Extensions screen to target/extensions.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		Host.device("Urovo", "i6200S");
		Host.bundle(new File(Host.rsFolder(), "hello.bundle"), new File("examples/hello"));
		CoreInterface core = Host.boot();
		System.out.println("getExtensions: " + core.getExtensions().replaceAll("\"Icon\":\"[^\"]*\"", "\"Icon\":\"...\""));
		System.out.println("availableDevices: " + core.availableDevices());
		System.out.println("getDeviceModel: " + core.getDeviceModel());
		System.out.println("getDeviceId: " + core.getDeviceId());
		System.out.println("screenshot: " + screenshot(Robolectric.buildActivity(Extensions.class).setup().get(), "extensions"));
	}

	/** Draws the activity's window into target/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception
	{
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
