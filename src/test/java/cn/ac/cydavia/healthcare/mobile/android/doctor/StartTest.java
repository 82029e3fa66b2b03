/*
 * Finds the one activity the manifest marks as launcher by querying the package manager with a
 * MAIN/LAUNCHER intent limited to the app's own package. It starts that activity through AppTest's
 * startIntent under native graphics, draws its decor view into an ARGB bitmap, and checks that the
 * login button reads 登录.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The start: the backend stand-in runs (AppTest), the manifest's launcher activity starts, and
 * what the screen shows is saved as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void launcherShowsLoginScreen() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Fails unless exactly one launcher activity resolves, so get(0) below is the only
		// candidate.
		assertEquals(1, found.size());
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Activity a = startIntent(main);
		View root = a.getWindow().getDecorView();
		// Uses the decor view's laid-out size; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals("登录", ((android.widget.Button) a.findViewById(R.id.login_btn)).getText().toString());
	}
}
