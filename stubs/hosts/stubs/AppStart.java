/*
 * The start: runs the app as a phone would, as far as Robolectric lets it. The server stand-in
 * serves the sample data, the utility stand-in is installed, ActivitySplash is opened and the host
 * does its part (AppHost). A person's first launch: splash, setup (profile, Next, goals, Next),
 * dashboard, its drawer closed. Each screen's visible text is printed and its picture saved in target/screens/.
 * Not part of the app; not a test (mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false).
 */
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;

import com.tallavik.android.fitness.ActivitySetup;
import com.tallavik.android.fitness.MainActivity;
import com.tallavik.android.fitness.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private AppHost host;

    @Test
    public void start() throws Exception {
        host = new AppHost(SampleData.load());
        try {
            host.launch();
            show("1-splash");
            host.runUntil(() -> host.top() instanceof ActivitySetup && shown(R.id.btnNext)
                    && ((ImageView) host.top().findViewById(R.id.imgAvatar)).getDrawable() instanceof BitmapDrawable, 20000);
            show("2-setup-profile");
            tapNext(() -> shown(R.id.btnBack));
            show("3-setup-goals");
            tapNext(() -> host.top() instanceof MainActivity);
            host.run(3000);
            show("4-dashboard");
            // The drawer opens by itself on a first launch; a person closes it. It slides shut as
            // frames are drawn, and the host draws none itself.
            View decor = host.top().getWindow().getDecorView();
            Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            DrawerLayout drawer = (DrawerLayout) host.top().findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
            host.runUntil(() -> {
                decor.draw(frame);
                return !drawer.isDrawerVisible(GravityCompat.START);
            }, 5000);
            host.run(1000);
            show("5-dashboard");
        } finally {
            host.stop();
        }
    }

    private boolean shown(int id) {
        View v = host.top().findViewById(id);
        return v != null && v.isShown();
    }

    private void tapNext(BooleanSupplier then) {
        host.top().findViewById(R.id.btnNext).performClick();
        host.runUntil(then, 10000);
    }

    private void show(String name) throws Exception {
        Activity a = host.top();
        View root = a.getWindow().getDecorView();
        System.out.println("== " + name + " (" + a.getClass().getSimpleName() + ") -> " + AppHost.screenshot(root, name));
        System.out.println(String.join(" | ", AppHost.texts(root)));
    }
}
