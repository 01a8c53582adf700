// The start of the program (README: mvn -q test -Pstart): runs the app from its launcher activity
// under Robolectric against the replacement server, prints the main screen's texts and saves a
// screenshot to target/start.png.
package wwk.read.it;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Asserts nothing; it only prints the home titles and writes a picture, so it passes whenever
 * start-up and drawing succeed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		MainTabActivity main = AppRun.start();
		View home = main.getCurrentActivity().getWindow().getDecorView();
		AppRun.waitUntil(() -> !AppRun.texts(home, R.id.title).isEmpty(), 15000);
		// An extra second after the first titles appear lets rows still loading settle before
		// texts and picture are taken.
		AppRun.idle(1000);
		List<String> titles = AppRun.texts(home, R.id.title);
		System.out.println("Main screen, home list (" + titles.size() + " rows on the screen):");
		for (String t : titles) System.out.println("  " + t);
		// The outer tab activity's window holds the embedded home screen, so drawing it captures
		// the whole screen.
		View root = main.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
