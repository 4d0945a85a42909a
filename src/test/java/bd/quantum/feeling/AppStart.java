package bd.quantum.feeling;

import bd.quantum.feeling.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here (README: mvn test -Dtest=AppStart): creates
 * FeelingsApplication and the launcher with the stand-in server behind it, runs the services the
 * app starts, opens the launcher again as a user would once the first sync is done, and saves
 * target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        host.runStartedServices();

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        host.runStartedServices();
        AppHost.idleFor(2000);
        AppHost.screenshot(launcher, "target/launcher.png");
        System.out.println("Launcher shown, screenshot saved to target/launcher.png");
        host.close();
    }
}
