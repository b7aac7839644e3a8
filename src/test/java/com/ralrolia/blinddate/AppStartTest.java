package com.ralrolia.blinddate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralrolia.blinddate.screens.BDLoginActivity;
import com.ralrolia.blinddate.screens.BDMainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The app's start (README): BDSplashActivity runs the start-up chain against the backend stand-in; prints the screen
 * it ends on and writes a PNG of it to target/start-screen.png. -Dstart.member=<e-mail> first logs that member in
 * (-Dstart.password, Test1234 by default, as the seed members have), so the app starts with the stored login token.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    @Test
    public void startsOnLoginOrMain() throws Exception {
        String member = System.getProperty("start.member", "");
        if (!member.isEmpty()) {
            launchAs(member, System.getProperty("start.password", "Test1234"));
        }
        launch();
        Class<? extends Activity> expected = member.isEmpty() ? BDLoginActivity.class : BDMainActivity.class;
        Activity screen = next(expected);
        idle(1000);
        System.out.println("Screen showing: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(expected, screen.getClass());
    }
}
