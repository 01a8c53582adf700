// Host stand-in (test scope): lets the framework's own TabHost/TabActivity/LocalActivityManager code run under Robolectric.
package wwk.read.it;
import static org.robolectric.util.reflector.Reflector.reflector;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-only shadows (registered in robolectric.properties) that let the REAL TabActivity / TabHost /
 * LocalActivityManager code run, so Intent tabs really start and embed their child activities.
 */
public final class TabShadows {
  private TabShadows() {}

  /** Replaces ShadowTabHost (which only records specs); empty, so the real TabHost runs. Must extend ShadowViewGroup. */
  @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}

  /** Replaces ShadowTabHost.ShadowTabSpec, so setIndicator/setContent fill the real TabSpec strategies. */
  @Implements(TabHost.TabSpec.class) public static class RealTabSpec {}

  /** Replaces ShadowTabActivity, whose getTabHost() returns a new, detached TabHost(context). */
  @Implements(TabActivity.class) public static class RealTabActivity extends ShadowActivity {}

  /** Replaces ShadowActivityGroup, whose getCurrentActivity() returns its own (never set) field. */
  @Implements(ActivityGroup.class) public static class RealActivityGroup extends ShadowActivity {}

  /**
   * ActivityThread.performLaunchActivity (SDK 34+) asks SdkSandboxActivityAuthority about the intent with
   * mSystemContext, which is null under Robolectric (NPE). No app intent is an SDK-sandbox activity intent.
   */
  @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
  public static class NoSdkSandbox {
    @Implementation protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) { return false; }
  }

  /**
   * Optional: ShadowActivity.getParent() returns its own field, not Activity.mParent (which the real launch sets);
   * after the real LocalActivityManager.startActivity, tell the child's ShadowActivity its parent.
   */
  @Implements(LocalActivityManager.class) public static class ChildParent {
    @RealObject LocalActivityManager real;

    @Implementation protected Window startActivity(String id, Intent intent) {
      Window window = reflector(Lam.class, real).startActivity(id, intent);
      Activity child = real.getActivity(id);
      if (child != null) Shadow.<ShadowActivity>extract(child).setParent(reflector(Lam.class, real).getParent());
      return window;
    }

    @ForType(LocalActivityManager.class) interface Lam {
      @Direct Window startActivity(String id, Intent intent);
      @Accessor("mParent") Activity getParent();
    }
  }
}
