package com.zentetix.miacore.testsupport;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches AppSplashActivity under Robolectric against the stand-in backend,
 * waits for the first screen, prints its visible text and writes target/first-screen.png (and, for a tab bar,
 * those of its first tab: target/first-tab.png).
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
        // Robolectric's TabHost holds its tabs' intents without starting them: the first tab is opened as the bar would.
        TabHost host = screen.findViewById(android.R.id.tabhost);
        if (host == null) return;
        Activity tab = AppDriver.open(shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent());
        AppDriver.idle(2000);
        System.out.println("Its first tab: " + tab.getClass().getName());
        for (String text : AppDriver.visibleText(tab)) System.out.println("  " + text);
        png = new File("target/first-tab.png");
        AppDriver.screenshot(tab, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
