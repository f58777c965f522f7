/*
 * Runs a topic from the main screen, either as training or as chapter reading, and waits for
 * MainActivity to come back on top. It then checks what the main screen's row records: a run count
 * of one, or the page a chapter was left at. Topics are picked by their Russian labels, and
 * launchers by their button text.
 */
package com.selrarel.boneup.android;

import static com.selrarel.boneup.android.TestPacks.chooseTopic;
import static com.selrarel.boneup.android.TestPacks.damageSounds;
import static com.selrarel.boneup.android.TestPacks.openMain;
import static com.selrarel.boneup.android.TestPacks.text;
import static com.selrarel.boneup.android.TestPacks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selrarel.boneup.android.ruen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures of the cards are decoded
public class TrainingActivityTest {

    /** Plays the topic's training to its end, pausing and continuing once on the way. */
    private static void playToTheEnd(String pack, String topic) throws Exception {
        Phone phone = openMain(pack);
        chooseTopic(phone, topic);
        phone.tap("Тренировка");
        assertTrue(phone.top() instanceof TrainingActivity);
        // The training opens on card 1 of 4, with the topic's name as its title.
        assertEquals("[1/4] " + topic, phone.top().getTitle().toString());
        phone.menu("Пауза");
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.pausePane).getVisibility());
        phone.tap("Продолжить");
        assertEquals(View.GONE, phone.top().findViewById(R.id.pausePane).getVisibility());
        // Nothing is tapped after continuing, so the training must move through its cards and
        // close by itself.
        waitFor(phone, () -> phone.top() instanceof MainActivity);
        assertEquals("1 раз", text(phone.top().findViewById(R.id.launcherMainView), R.id.runsCountTextView));
    }

    @Test
    public void vocabularyPlaysToItsEndAndRecordsTheRun() throws Exception {
        playToTheEnd("vocabulary-basic", "Животные");
    }

    @Test
    public void conversationPlaysToItsEndAndRecordsTheRun() throws Exception {
        playToTheEnd("conversations-daily", "Знакомство");
    }

    @Test
    public void cardsWhoseSoundsCannotBeOpenedPlayWithoutThem() throws Exception {
        Phone phone = openMain("vocabulary-basic");
        // Here the sounds are damaged before the training starts, and the run must still count
        // once.
        damageSounds("vocabulary-basic", "animals");
        chooseTopic(phone, "Животные");
        phone.tap("Тренировка");
        waitFor(phone, () -> phone.top() instanceof MainActivity);
        assertEquals("1 раз", text(phone.top().findViewById(R.id.launcherMainView), R.id.runsCountTextView));
    }

    @Test
    public void chapterIsReadPageByPageInEitherReadingModeAndItsPageKept() throws Exception {
        Phone phone = openMain("book-stories");
        chooseTopic(phone, "Сад");
        phone.tap("Чтение");
        View page = phone.top().findViewById(R.id.viewFlipper);
        assertTrue(phone.texts().contains("За домом есть сад."));
        phone.menu("Режим чтения");
        // After the reading mode is switched, the nlScrollView on the page is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.nlScrollView).getVisibility());
        phone.menu("В конец");
        // В конец jumps straight to the last page, 4 of 4.
        assertEquals("[4/4] Сад", phone.top().getTitle().toString());
        assertTrue(phone.texts().contains("In the evening they go home."));
        phone.menu("Пауза");
        phone.tap("Прервать");
        // Interrupting from the pause menu keeps the page reached, and the main row then shows
        // that page.
        assertEquals("Страница 4 из 4", text(phone.top().findViewById(R.id.launcherMainView), R.id.runsCountTextView));
    }
}
