/*
 * Drives the main screen with a pack installed and set as current. The tests read the topic list
 * from the drawer's recycler view, choose a topic by tapping the drawer button and then the topic,
 * and check which panes the choice shows or hides for vocabulary, conversations and book packs.
 * Further tests cover the redirect to the library when no pack is set, a locked topic with and
 * without a recorded library purchase, the menu's three screens, the page that renders all cards,
 * and when the rating screen appears.
 */
package com.selrarel.boneup.android;

import static com.selrarel.boneup.android.TestPacks.chooseTopic;
import static com.selrarel.boneup.android.TestPacks.openMain;
import static com.selrarel.boneup.android.TestPacks.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.selrarel.boneup.android.data.AppPreferences;
import com.selrarel.boneup.android.ruen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only rows present as children of the recycler view are read, so a topic that was never laid
     * out would be missing.
     */
    private static List<String> topics(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recyclerView);
        List<String> topics = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            topics.add(text(recycler.getChildAt(i), R.id.topicTextView));
        }
        return topics;
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startWithoutPackOpensLibrary() {
        // With no current pack the activity asks to start the library, and that request is read
        // from the shadow before anything runs it.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void vocabularyTopicsAreSortedAndTheChosenOneIsRemembered() throws Exception {
        Phone phone = openMain("vocabulary-basic");
        // The vocabulary topics come back in alphabetical order, not in pack order.
        assertEquals(Arrays.asList("Еда", "Животные", "Погода", "Семья", "Цвета", "Числа"), topics(phone.top()));
        chooseTopic(phone, "Животные");
        Activity main = phone.top();
        assertEquals("Животные", text(main.findViewById(R.id.topicItemPane), R.id.topicTextView));
        assertEquals(View.VISIBLE, visibility(main, R.id.launchersTestingView));
        // A vocabulary topic shows the testing launchers, and the first launcher's description
        // names its exercise.
        assertEquals("Аудирование: английское слово", text(main.findViewById(R.id.launcherTest1View), R.id.descriptionTextView));

        // A separate Phone starts MainActivity afresh, so the topic header must come from the
        // stored choice, not from the running activity.
        Activity again = new Phone().launch(new Intent(main, MainActivity.class));
        assertEquals("Животные", text(again.findViewById(R.id.topicItemPane), R.id.topicTextView));
    }

    @Test
    public void conversationsTopicsShowOnlyTheirTraining() throws Exception {
        Phone phone = openMain("conversations-daily");
        // В comes before З alphabetically, so conversation topics keep the pack's order rather
        // than being sorted.
        assertEquals(Arrays.asList("Знакомство", "В магазине"), topics(phone.top()));
        chooseTopic(phone, "В магазине");
        // Only the main launcher shows, and the testing launchers are gone.
        assertEquals(View.VISIBLE, visibility(phone.top(), R.id.launcherMainView));
        assertEquals(View.GONE, visibility(phone.top(), R.id.launchersTestingView));
    }

    @Test
    public void bookTopicsListStoriesAndTheirChapters() throws Exception {
        Phone phone = openMain("book-stories");
        // The words topic comes first, then the story entries; Сад before Дорога shows these are
        // not sorted either.
        assertEquals(Arrays.asList("Слова к рассказам", "Сад", "Дорога", "Утро", "Вечер"), topics(phone.top()));
        chooseTopic(phone, "Дорога");
        Activity main = phone.top();
        assertEquals(View.VISIBLE, visibility(main, R.id.storyDescriptionView));
        // A story shows its notes in place of the training launcher.
        assertEquals("Рассказ в две главы.", text(main.findViewById(R.id.storyDescriptionView), R.id.storyNotesTextView));
        assertEquals(View.GONE, visibility(main, R.id.launcherMainView));
    }

    @Test
    public void lockedTopicOffersPurchaseThatTheStandInNeverCompletes() throws Exception {
        Phone phone = openMain("vocabulary-basic");
        chooseTopic(phone, "Числа");
        // Without a purchase this topic is locked: the registration pane replaces the launchers.
        assertEquals(View.VISIBLE, visibility(phone.top(), R.id.registrationScrollView));
        assertEquals(View.GONE, visibility(phone.top(), R.id.launchersScrollView));
        // Tapping buy leaves the topic locked, so choosing it again still shows the registration
        // pane.
        phone.tap("Купить библиотеку");
        chooseTopic(phone, "Числа");
        assertEquals(View.VISIBLE, visibility(phone.top(), R.id.registrationScrollView));
    }

    @Test
    public void purchasedLibraryUnlocksEveryTopic() throws Exception {
        // A purchase of the library product is recorded before the app starts, so the same topic
        // opens its launchers.
        BillingClient.addPurchase(RuntimeEnvironment.getApplication(), "library");
        Phone phone = openMain("vocabulary-basic");
        chooseTopic(phone, "Числа");
        assertEquals(View.GONE, visibility(phone.top(), R.id.registrationScrollView));
        assertEquals(View.VISIBLE, visibility(phone.top(), R.id.launchersScrollView));
    }

    @Test
    public void menuOpensLibraryDictionaryAndAboutWithTheVersion() throws Exception {
        Phone phone = openMain("vocabulary-basic");
        // Each menu item opens its screen on top. Back finishes that screen and Phone resumes the
        // main activity beneath it.
        phone.menu("Библиотека");
        assertTrue(phone.top() instanceof LibraryActivity);
        phone.back();
        phone.menu("Словарь");
        assertTrue(phone.top() instanceof DictionaryActivity);
        phone.back();
        phone.menu("О программе");
        assertTrue(phone.top() instanceof AboutActivity);
        assertTrue(phone.texts().contains("Версия 1.0"));
    }

    @Test
    public void allCardsOfTopicAreRendered() throws Exception {
        Phone phone = openMain("vocabulary-basic");
        chooseTopic(phone, "Животные");
        phone.tap("Все карточки темы");
        assertTrue(phone.top() instanceof AllCardsActivity);
        // WebView renders nothing here, so the HTML passed to loadDataWithBaseURL is checked as a
        // string, and the cow line may carry either number.
        String html = shadowOf((WebView) phone.top().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>Животные</h3>"));
        assertTrue(html, html.contains("1. cow") || html.contains("4. cow"));
        assertTrue(html, html.contains("[kæt]") && html.contains("кошка") && html.contains("cat.png"));
    }

    @Test
    public void rateIsAskedAfterEnoughRunsAndRemindLaterPutsItOff() throws Exception {
        AppPreferences preferences = AppPreferences.from(RuntimeEnvironment.getApplication());
        // Five runs are recorded beforehand. The first launch below still lands on the main
        // screen, and only the second brings up the rating screen.
        for (int i = 0; i < 5; i++) {
            preferences.incrementRunsCount();
        }
        Phone phone = openMain("vocabulary-basic");
        assertTrue(phone.top() instanceof MainActivity);

        phone = new Phone();
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(phone.top() instanceof RateActivity);
        // Remind later finishes the rating screen, returns to the main one and stops the app from
        // asking for now.
        phone.tap("Напомнить позже");
        assertTrue(phone.top() instanceof MainActivity);
        assertFalse(preferences.shouldAskForRating());
    }
}
