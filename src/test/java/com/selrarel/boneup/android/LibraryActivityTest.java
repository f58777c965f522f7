/*
 * Exercises the library screen and the pack installer end to end. Packs are served over HTTP by a
 * local Python script, installed by running ProcessDownloadsService's work directly, and the
 * screen is driven by Phone's taps. The tests cover listing remote and installed packs; queueing,
 * cancelling and finishing a download; adding a pack file opened from outside; refusing a pack
 * with an entry outside its folder; opening or deleting an installed pack; and showing each
 * welcome dialog once. Installed folders, preferences, broadcasts and notifications are read back
 * to confirm each outcome.
 */
package com.selrarel.boneup.android;

import static com.selrarel.boneup.android.TestPacks.file;
import static com.selrarel.boneup.android.TestPacks.install;
import static com.selrarel.boneup.android.TestPacks.serve;
import static com.selrarel.boneup.android.TestPacks.skipWelcomes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.selrarel.boneup.android.data.AppPreferences;
import com.selrarel.boneup.android.data.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The server has to answer before launch, since the remote entries that the tests read come
     * from it. Welcomes are skipped so no dialog covers the list.
     */
    private Phone openLibrary() throws Exception {
        serve();
        skipWelcomes();
        Phone phone = new Phone();
        phone.launch(new Intent(app, LibraryActivity.class));
        return phone;
    }

    /**
     * Counts exact matches, so a button label repeated on several rows is counted once per row.
     */
    private static long count(List<String> texts, String text) {
        return texts.stream().filter(text::equals).count();
    }

    @Test
    public void listsRemotePacksWithAnInstalledOneInPlaceOfItsRemoteEntry() throws Exception {
        install("conversations-daily");
        Phone phone = openLibrary();
        List<String> texts = phone.texts();
        // The sum must be 3. If the installed conversations pack were listed both as installed and
        // as remote, its title would be counted twice, giving 4. The list itself is the failure
        // message.
        assertEquals(texts.toString(), 3, texts.stream().filter(Arrays.asList("Основные слова английского языка",
                "Повседневные разговоры", "Короткие рассказы для чтения")::contains).count());
        assertTrue(texts.containsAll(Arrays.asList("2 КБ", "2 темы\n8 карточек", "Открыть", "Удалить")));
        // Of the three packs one is installed, so two rows offer a download and one offers to
        // open.
        assertEquals(2, count(texts, "Загрузить"));
        assertEquals(1, count(texts, "Открыть"));

        // A tap by id hits the first view with that id in tree order, here the first row's button,
        // and opens a dialog whose texts() come after the activity's.
        phone.tap("#imageButton");
        assertTrue(phone.texts().contains("Пакет: словарный запас"));
        assertTrue(phone.texts().contains("Шесть тем: животные, еда, цвета, семья, погода, числа."));
        phone.tap("OK");
        // Tapping the link text starts an intent for another app, which Phone records in outside
        // instead of starting.
        phone.tap("boneup.example");
        assertEquals(Uri.parse("https://boneup.example/packs/vocabulary-basic"), phone.outside.get(0).getData());
    }

    @Test
    public void downloadIsQueuedCancelledAndOnceFinishedInstalled() throws Exception {
        Phone phone = openLibrary();
        phone.tap("Загрузить");
        // After the tap the download is only queued, and queryDownloads reports its source URI on
        // the local server.
        assertEquals("http://localhost:8765/vocabulary-basic.lp", ProcessDownloadsService.DownloadEntry.queryDownloads(app).get(0).uri);
        // Cancelling must remove the entry from the download list entirely.
        phone.tap("Отменить");
        assertTrue(ProcessDownloadsService.DownloadEntry.queryDownloads(app).isEmpty());

        phone.tap("Загрузить");
        // finishDownloads fetches the file and broadcasts completion. DownloadCompleteReceiver
        // then enqueues the install work, which Phone's settle runs, so the pack is unpacked
        // before the checks below.
        phone.finishDownloads();
        assertTrue(new File(Storage.getPacksDir(app), "vocabulary-basic/index.json").isFile());
        // The row now shows the installed pack's topic and card counts.
        assertTrue(phone.texts().contains("6 тем\n24 карточки"));
    }

    @Test
    public void packFileOpenedWithTheAppIsAddedOnlyWhenAsked() throws Exception {
        List<Intent> updates = new ArrayList<>();
        // Records every local updateUI broadcast so that the installer's last message can be
        // checked.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("updateUI"));
        // A copy under a fresh temporary folder leaves the served file untouched and gives the
        // view intent a file URI with the .lp name.
        File pack = new File(Files.createTempDirectory("packs.").toFile(), "book-stories.lp");
        Files.copy(file("book-stories").toPath(), pack.toPath());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pack));
        Phone phone = new Phone();
        // resolveActivity picks the app activity that handles the view intent, because Phone only
        // starts intents whose component is in the app's package.
        phone.launch(view.setComponent(view.resolveActivity(app.getPackageManager())));
        assertTrue(phone.texts().contains("Добавить этот пакет в библиотеку?"));
        // Declining finishes the only activity, so Phone's stack empties and top() returns null.
        phone.tap("Не добавлять");
        assertNull(phone.top());
        assertFalse(new File(Storage.getPacksDir(app), "book-stories").exists());

        // The same intent, already carrying its component, is launched again onto the empty stack.
        phone.launch(view);
        phone.tap("Добавить");
        assertTrue(new File(Storage.getPacksDir(app), "book-stories/garden-1.json").isFile());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The success title is read from the standard title extra of the first notification
        // posted.
        assertEquals("Пакет установлен", shadowOf(notifications).getNotification(0).extras.getString("android.title"));
        assertEquals("Пакет установлен в библиотеку", updates.get(updates.size() - 1).getStringExtra("message"));
    }

    @Test
    public void packWithAnEntryOutsideItsFolderIsRefused() throws Exception {
        File pack = new File(app.getCacheDir(), "evil.lp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            // The entry name climbs out of the pack's folder with two parent steps, aiming at the
            // packs folder.
            zip.putNextEntry(new ZipEntry("../../files/packs/evil/index.json"));
            zip.write("{}".getBytes());
            zip.closeEntry();
        }
        // Installed straight through the service, not through a download.
        install(pack);
        assertFalse(new File(Storage.getPacksDir(app), "evil").exists());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("Ошибка установки", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void installedPackIsOpenedAsCurrentOrDeleted() throws Exception {
        install("vocabulary-basic");
        Phone phone = openLibrary();
        // Opening stores the pack as the current one in preferences.
        phone.tap("Открыть");
        assertEquals("vocabulary-basic", AppPreferences.from(app).getCurrentBundle());

        // A new Phone starts the library on a fresh stack, so the installed row is shown again.
        phone = openLibrary();
        phone.tap("Удалить");
        assertFalse(new File(Storage.getPacksDir(app), "vocabulary-basic").exists());
        // Deleting the current pack also clears the current choice, and its row goes back to a
        // download button, which makes three.
        assertNull(AppPreferences.from(app).getCurrentBundle());
        assertEquals(3, count(phone.texts(), "Загрузить"));
    }

    @Test
    public void welcomeIsShownOncePerScreen() throws Exception {
        // Welcomes are not skipped here: each screen must show its dialog on the first launch and
        // not after OK.
        serve();
        install("vocabulary-basic");
        AppPreferences.from(app).setCurrentBundle("vocabulary-basic");
        // MainActivity needs a current pack, or it goes to the library, so one is installed and
        // set beforehand.
        for (Class<?> screen : Arrays.asList(LibraryActivity.class, MainActivity.class, DictionaryActivity.class)) {
            Phone phone = new Phone();
            phone.launch(new Intent(app, screen));
            assertTrue(screen.getSimpleName(), phone.texts().contains("Информация"));
            phone.tap("OK");
            // The relaunch pushes a second activity of the same class, and the mark stored by the
            // first OK keeps the dialog away.
            phone.launch(new Intent(app, screen));
            assertFalse(screen.getSimpleName(), phone.texts().contains("Информация"));
        }
    }
}
