package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start command (README): starts the stand-in backend, launches the app twice (a first start
 * with the first-run download, then a second one), prints the activities each start passed
 * through and writes a picture of each screen reached to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        for (int run = 1; run <= 2; run++) {
            AppRun app = new AppRun();
            app.screens = new File("target/screens/start" + run);
            Activity reached = app.launch(current -> current instanceof Ac_MP
                    && current.findViewById(R.id.ll_loading).getVisibility() == View.GONE, 60000);
            AppRun.run(3000);
            AppRun.screenshot(reached, new File(app.screens, "reached-" + reached.getClass().getSimpleName() + ".png"));
            StringBuilder path = new StringBuilder("start " + run + ":");
            for (Activity activity : app.passed) path.append(' ').append(activity.getClass().getSimpleName());
            System.out.println(path);
        }
    }
}
