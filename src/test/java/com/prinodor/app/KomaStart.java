/*
 * Starts the app on this machine (see README): launches MainActivity from the launcher intent, or
 * from the deep link in -Dkoma.link, lets it start the site through the Node.js stand-in, and
 * prints the pages the WebView loads and the app's diagnostic log.
 */
package com.prinodor.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KomaStart {
    @Test
    public void start() throws Exception {
        MainActivity activity = Koma.start(System.getProperty("koma.link")).get();
        System.out.println("loaded " + Koma.web(activity).getLastLoadedUrl());
        try {
            System.out.println("loaded " + Koma.loadSite(activity));
        } finally {
            System.out.println(new String(Files.readAllBytes(Paths.get(activity.getFilesDir().getPath(), "koma-log.txt"))));
        }
    }
}
