/*
 * Checks the data rules behind the screens. It covers how PackUtils matches typed answers and
 * picks similar options, and how errors turn into scores and survive a save in TrackStore. It also
 * covers which topics BillingManager locks, when AppPreferences asks for a rating, how
 * LibraryMerger combines installed and remote packs, and how RemoteLibraryCache falls back on its
 * saved copy. Cards and chapters are built straight from JSON. Packs and the stub's purchases live
 * in the Robolectric application's storage.
 */
package com.selrarel.boneup.android.data;

import static com.selrarel.boneup.android.TestPacks.install;
import static com.selrarel.boneup.android.TestPacks.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.selrarel.boneup.android.TestPacks;
import com.selrarel.boneup.android.billing.BillingManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Card card(String id, String fl, String nl) throws Exception {
        return new Card(new JSONObject().put("id", id).put("fl", fl).put("nl", nl), new File("."));
    }

    private static Chapter chapter(String id, int cardsCount) throws Exception {
        return new Chapter(new JSONObject().put("id", id).put("cardsCount", cardsCount));
    }

    @Test
    public void typedAnswerMatchesAnyAlternativeIgnoringCaseSpacesAndPunctuation() throws Exception {
        Card card = card("1", "mother/mom", "мать");
        // A slash separates alternatives, and each one matches, as does the whole text. Case,
        // outer spaces and the exclamation mark are ignored. A mere prefix such as moth does not
        // match, and neither does blank input.
        assertTrue(PackUtils.matchesName(card, "  Mom! "));
        assertTrue(PackUtils.matchesName(card, "Mother"));
        assertTrue(PackUtils.matchesName(card, "mother/mom"));
        assertFalse(PackUtils.matchesName(card, "moth"));
        assertFalse(PackUtils.matchesName(card, " "));
    }

    @Test
    public void similarOptionsLeaveOutTheCardAndItsTwinsMostSimilarFirst() throws Exception {
        Card cat = card("1", "cat", "кошка");
        List<Card> cards = Arrays.asList(cat, card("2", "dog", "собака"), card("3", "cart", "тележка"),
                card("4", "cat", "кот"), card("5", "car", "машина"), card("6", "sun", "солнце"));
        // Card 4 shares the text cat, so both cat cards are left out. Three of the remaining four
        // cards come back, led by car and cart, each one letter away from cat, with car first.
        List<String> similar = PackUtils.findSimilar(cat, cards, true);
        assertEquals(3, similar.size());
        assertFalse(similar.contains("cat"));
        assertEquals("car", similar.get(0));
        assertEquals("cart", similar.get(1));
    }

    @Test
    public void prioritizeMovesTheCardsWithErrorsToTheFront() throws Exception {
        List<Card> cards = Arrays.asList(card("1", "a", "а"), card("2", "b", "б"), card("3", "c", "в"), card("4", "d", "г"));
        // The card whose id is in the error set, 3, moves to the front, and the list keeps its
        // four cards.
        List<Card> ordered = PackUtils.prioritize(cards, Collections.singleton("3"));
        assertEquals("3", ordered.get(0).getId());
        assertEquals(4, ordered.size());
    }

    @Test
    public void scoresFollowTheErrorsAndTheTrackStoreReadsThemBack() throws Exception {
        Chapter chapter = chapter("animals", 4);
        File file = new File(app.getFilesDir(), "tracks/pack");
        TrackStore store = TrackStore.load(file);
        TrainingProgress progress = store.getTrack(chapter);
        // A test with no recorded errors scores 0.0, which formatRating turns into null (see
        // UtilTest).
        assertEquals(0.0, progress.trackScore(TestingType.TESTING_3, chapter), 0.0);
        progress.recordErrors(TestingType.TESTING_3, List.of("cat"));
        progress.recordErrors(TestingType.TESTING_4, List.of());
        progress.recordErrors(TestingType.TESTING_6, List.of("a", "b", "c", "d"));
        // With four cards, one error gives 3.75, no errors give 5.0 and four errors give 1.0.
        assertEquals(3.75, progress.trackScore(TestingType.TESTING_3, chapter), 0.0);
        assertEquals(5.0, progress.trackScore(TestingType.TESTING_4, chapter), 0.0);
        assertEquals(1.0, progress.trackScore(TestingType.TESTING_6, chapter), 0.0);
        // tests 3, 4, 6 and 7 are available without audio
        assertEquals((3.75 + 5.0 + 1.0) / 5.0 / 4, progress.overallScore(chapter), 1e-9);
        progress.recordRun();
        progress.setTrainingCard("cow", 3);
        store.setSelectedTopicId("animals");
        // Saving and then loading the same file checks that every value set above comes back.
        store.save();

        TrackStore read = TrackStore.load(file);
        TrainingProgress back = read.getTrack(chapter);
        assertEquals("animals", read.getSelectedTopicId());
        assertEquals(Collections.singleton("cat"), back.getErrors(TestingType.TESTING_3));
        assertEquals(1, back.getTrainingRunsCount());
        assertEquals(3, back.getTrainingCardIndex());
        // d was recorded only under test 6, so hasError looks across all test types.
        assertTrue(back.hasError("d"));
        assertEquals(3.75, back.trackScore(TestingType.TESTING_3, chapter), 0.0);
    }

    @Test
    public void topicsPastTheFreeOnesAreLockedForEachPackType() throws Exception {
        install("vocabulary-basic", "conversations-daily", "book-stories");
        BillingManager billing = new BillingManager(app, () -> { });
        // The billing stub posts its setup to the main looper, so idling runs it before isLocked
        // is asked.
        shadowOf(Looper.getMainLooper()).idle();
        BookItem vocabulary = (BookItem) Storage.loadBundle(app, "vocabulary-basic");
        List<String> locked = new ArrayList<>();
        for (Chapter chapter : vocabulary.getChapters()) {
            if (billing.isLocked(vocabulary, chapter)) {
                locked.add(chapter.getName());
            }
        }
        // In the vocabulary pack, only the chapter named Числа is locked.
        assertEquals(List.of("Числа"), locked);
        ConversationBundle conversations = (ConversationBundle) Storage.loadBundle(app, "conversations-daily");
        assertFalse(billing.isLocked(conversations, conversations.getChapters().get(1)));
        // A vocabulary chapter checked against the conversations bundle is reported as locked.
        assertTrue(billing.isLocked(conversations, vocabulary.getChapters().get(0)));
        BookBundle book = (BookBundle) Storage.loadBundle(app, "book-stories");
        assertFalse(billing.isLocked(book, book.getVocabulary().get(0)));
        assertFalse(billing.isLocked(book, book.getStories().get(0).getChapters().get(0)));
        assertFalse(billing.isLocked(book, book.getStories().get(1).getChapters().get(0)));
        // In the book, the vocabulary and each story's first chapter are free, but the second
        // story's second chapter is locked.
        assertTrue(billing.isLocked(book, book.getStories().get(1).getChapters().get(1)));

        // addPurchase stores the SKU in the stub's preferences. A new BillingManager is built so
        // that the purchases are queried again.
        BillingClient.addPurchase(app, "vocabulary");
        billing = new BillingManager(app, () -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.isLocked(vocabulary, vocabulary.getChapters().get(5)));
        // Buying vocabulary unlocks vocabulary chapter 5 but leaves the book chapter locked.
        assertTrue(billing.isLocked(book, book.getStories().get(1).getChapters().get(1)));
    }

    @Test
    public void ratingIsAskedAfterSevenRunsUnlessPutOffOrRefused() {
        AppPreferences preferences = AppPreferences.from(app);
        for (int i = 0; i < 6; i++) {
            preferences.incrementRunsCount();
        }
        assertFalse(preferences.shouldAskForRating());
        preferences.incrementRunsCount();
        // The seventh run is the first one that brings the prompt.
        assertTrue(preferences.shouldAskForRating());
        preferences.setRateReminder(true);
        for (int i = 0; i < 7; i++) {
            preferences.incrementRunsCount();
        }
        // After setRateReminder(true), seven more runs, fourteen in all, still bring no prompt.
        // setRateReminder(false) brings none either.
        assertFalse(preferences.shouldAskForRating());
        preferences.setRateReminder(false);
        assertFalse(preferences.shouldAskForRating());
    }

    @Test
    public void mergerPutsAnInstalledPackInPlaceOfItsRemoteEntryAndANewOneOnTop() throws Exception {
        File pack = new File(app.getCacheDir(), "own.lp");
        Files.copy(TestPacks.file("vocabulary-basic").toPath(), pack.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Closing the zip file system writes the changed bundle.xml back into own.lp, so this must
        // happen before the pack is installed. The new id own matches no other entry.
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + pack.toURI()), Map.of())) {
            Path bundle = zip.getPath("bundle.xml");
            Files.writeString(bundle, Files.readString(bundle).replace("id=\"vocabulary-basic\"", "id=\"own\""));
        }
        install("book-stories");
        TestPacks.install(pack);

        List<LibraryEntry> entries = LibraryMerger.loadLibraries(app);
        // The new pack own comes first. book-stories is installed, so it stays at index 3 but
        // becomes local, while index 1 is still a remote entry.
        assertEquals(4, entries.size());
        assertEquals("own", entries.get(0).getId());
        assertTrue(entries.get(0).isLocal());
        assertEquals("book-stories", entries.get(3).getId());
        assertTrue(entries.get(3).isLocal());
        assertFalse(entries.get(1).isLocal());
    }

    @Test
    public void remoteListKeepsItsCopyWhenTheServerFailsAndFailsWithoutOne() throws Exception {
        serve();
        RemoteLibraryCache cache = RemoteLibraryCache.load(app);
        assertEquals(3, cache.getItems().size());
        // the copy is out of date, a week old
        Field lastUpdated = RemoteLibraryCache.class.getDeclaredField("lastUpdated");
        lastUpdated.setAccessible(true);
        // Setting the time eight days back makes the saved copy out of date, so the next load
        // tries the server.
        lastUpdated.setLong(cache, System.currentTimeMillis() - Duration.ofDays(8).toMillis());
        // The cache is written with Java serialization to lib-remote.ser, the copy the later loads
        // fall back on.
        try (ObjectOutputStream stream = new ObjectOutputStream(app.openFileOutput("lib-remote.ser", 0))) {
            stream.writeObject(cache);
        }
        TestPacks.stopServing();
        try {
            assertEquals(3, RemoteLibraryCache.load(app).getItems().size());
            // The error toast is posted to the main looper, so it appears only after idling.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка: "));
            // deleteFile returns true only if the copy existed.
            assertTrue(app.deleteFile("lib-remote.ser"));
            try {
                RemoteLibraryCache.load(app);
                fail("loaded with no server and no copy");
            } catch (Exception expected) {
                // the server can't be reached
            }
        } finally {
            // The server is started again even when an assertion fails.
            serve();
        }
    }
}
