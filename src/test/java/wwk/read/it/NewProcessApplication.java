// Host stand-in (test scope, robolectric.properties "application="): each test is a new process of
// the app. Robolectric keeps one class loader for all tests, so the app's static state (singletons,
// flags) is set back to a new process's before the real TheApplication.onCreate runs.
package wwk.read.it;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import com.nostra13.universalimageloader.core.ImageLoader;

import wwk.read.it.engine.TheApplication;

public class NewProcessApplication extends TheApplication {
	@Override
	public void onCreate() {
		// Walks the compiled app classes relative to the working directory. A path becomes a class
		// name, so target/classes/wwk/read/it/X.class becomes wwk.read.it.X.
		Path classes = Paths.get("target/classes");
		try (Stream<Path> files = Files.walk(classes.resolve("wwk"))) {
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
				String name = classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
				// Loading with initialize false leaves the static initialisers unrun.
				for (Field f : Class.forName(name, false, getClassLoader()).getDeclaredFields()) {
					int m = f.getModifiers();
					Class<?> t = f.getType();
					// Resets only static non-final fields of boolean or object type, excluding
					// String: booleans become false and the rest null. Other primitives and
					// Strings keep their values.
					if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (t == boolean.class || !t.isPrimitive() && t != String.class)) {
						f.setAccessible(true);
						f.set(null, t == boolean.class ? false : null);
					}
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Destroys an image loader left initialised by an earlier test before super.onCreate runs.
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
		super.onCreate();
	}
}
