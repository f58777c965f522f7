/*
 * Test helpers that serve the packs from a local Python script, install pack files by handing
 * their URIs straight to ProcessDownloadsService, mark welcome dialogs as seen, and open the main
 * screen on a chosen pack. One server process is shared by the tests in a JVM: serve starts it
 * only when nothing answers on its port, and a shutdown hook destroys it at exit. waitFor lets a
 * Phone idle until a condition holds.
 */
package com.selrarel.boneup.android;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.selrarel.boneup.android.data.AppPreferences;
import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Storage;
import com.selrarel.boneup.android.util.WelcomeDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The repository stand-in's packs for the tests: serves them and installs them as files the user adds. */
public final class TestPacks {
    private static Process server;

    /**
     * Any successful connect counts as the server being up, whichever process owns the port.
     */
    private static boolean serverAnswers() {
        try (Socket ignored = new Socket("localhost", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void serve() throws Exception {
        if (serverAnswers()) {
            return;
        }
        // The script path is relative to the working directory. Its output is discarded so the
        // child process never blocks on a full pipe.
        server = new ProcessBuilder("python3", "stubs/repository/serve.py").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls at most 100 times at 100 ms each, about ten seconds, and returns even if the
        // server never answers.
        for (int i = 0; i < 100 && !serverAnswers(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Stops only a server this JVM started; one that was already answering is left running.
     */
    public static synchronized void stopServing() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    public static File file(String id) throws Exception {
        serve();
        return new File("stubs/repository", id + ".lp").getAbsoluteFile();
    }

    public static void install(String... ids) throws Exception {
        for (String id : ids) {
            install(file(id));
        }
    }

    public static void install(File pack) {
        // Runs the install work on the calling thread, so the pack is unpacked when this returns;
        // the uri extra names the file.
        Robolectric.setupService(ProcessDownloadsService.class).onHandleWork(new Intent().putExtra("uri", Uri.fromFile(pack)));
    }

    public static void skipWelcomes() {
        for (WelcomeDialog.WelcomeScreen screen : WelcomeDialog.WelcomeScreen.values()) {
            // Every screen's welcome is marked shown, so no dialog opens over the first screen a
            // test reads.
            AppPreferences.from(RuntimeEnvironment.getApplication()).markWelcomeShown(screen);
        }
    }

    /** Installs the pack, makes it current and starts the app on its main screen. */
    public static Phone openMain(String id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        skipWelcomes();
        install(id);
        AppPreferences.from(app).setCurrentBundle(id);
        Phone phone = new Phone();
        phone.launch(new Intent(app, MainActivity.class));
        return phone;
    }

    /** Makes the sound files of the topic's cards ones the media player can't open, as damaged files are. */
    public static void damageSounds(String id, String topicId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Card card : Storage.loadCards(app, id, topicId)) {
            // Each card's audio file, once given to the media player as a data source, makes it
            // throw an IOException.
            ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(card.getAudioFile())), new IOException("damaged"));
        }
    }

    /** Opens the drawer and taps the topic. */
    public static void chooseTopic(Phone phone, String topic) {
        phone.tap("Открыть темы");
        phone.tap(topic);
    }

    public static void waitFor(Phone phone, BooleanSupplier condition) {
        // Checks before each round and allows at most 300 rounds of 500 ms of main-thread time,
        // which is 150 simulated seconds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            phone.idleFor(Duration.ofMillis(500));
        }
        if (!condition.getAsBoolean()) {
            // The failure names the top activity, to show which screen the app stopped on.
            throw new AssertionError("waited in vain on " + phone.top());
        }
    }

    public static String text(View root, int id) {
        // Throws ClassCastException if the found view is not a TextView, and NullPointerException
        // if no view has the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
