package com.zentetix.miacore.testsupport;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): launches AppSplashActivity under Robolectric against the stand-in backend,
 * waits for the first screen, prints its visible text and writes target/first-screen.png.
 * Not a test: surefire does not match its name; `mvn test-compile exec:exec@start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent first = AppDriver.startFromSplash(null);
        Activity screen = AppDriver.open(first);
        System.out.println("First screen: " + screen.getClass().getName());
        for (String text : AppDriver.visibleText(screen)) System.out.println("  " + text);
        File png = new File("target/first-screen.png");
        AppDriver.screenshot(screen, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
