/*
 * Drives the three testing screens of the animals topic in the vocabulary-basic pack: a choice
 * test, a typing test and a matching test. Each test gives exactly one wrong answer and then
 * checks the main screen's row for that test. startTest must run first, because it fills the
 * shared phone and translation fields. answerAll and the matching test look the correct answers up
 * in that map.
 */
package com.selrarel.boneup.android;

import static com.selrarel.boneup.android.TestPacks.chooseTopic;
import static com.selrarel.boneup.android.TestPacks.damageSounds;
import static com.selrarel.boneup.android.TestPacks.openMain;
import static com.selrarel.boneup.android.TestPacks.text;
import static com.selrarel.boneup.android.TestPacks.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Storage;
import com.selrarel.boneup.android.ruen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TestingActivityTest {

    private Phone phone;
    /**
     * Holds each card both ways, foreign to native and native to foreign, so a question shown in
     * either language finds its answer. A text that two cards share keeps the later card's
     * translation.
     */
    private final Map<String, String> translation = new HashMap<>();

    private Activity startTest(String name) throws Exception {
        phone = openMain("vocabulary-basic");
        // The answers are read from storage rather than from the screen, so they do not depend on
        // what the test shows.
        for (Card card : Storage.loadCards(RuntimeEnvironment.getApplication(), "vocabulary-basic", "animals")) {
            translation.put(card.getForeignText(), card.getNativeText());
            translation.put(card.getNativeText(), card.getForeignText());
        }
        chooseTopic(phone, "Животные");
        phone.tap(name);
        assertTrue(phone.top() instanceof TestingActivity);
        return phone.top();
    }

    /** Answers the questions until the test ends, the first one wrongly. */
    private void answerAll(Activity testing, boolean typing) {
        View root = testing.getWindow().getDecorView();
        // The loop ends once the testing activity is no longer on top. first is true only on the
        // first pass, which makes that answer the single wrong one.
        for (boolean first = true; phone.top() == testing; first = false) {
            String question = text(root, R.id.questionTextView);
            String answer = translation.get(question);
            if (typing) {
                phone.type(first ? "wrong" : answer);
            } else {
                // Takes the first variant unless it is the right answer, and the second variant
                // otherwise.
                String wrong = text(root, R.id.variantTextView1).equals(answer) ? text(root, R.id.variantTextView2) : text(root, R.id.variantTextView1);
                phone.tap(first ? wrong : answer);
            }
            // Waiting for the question text to change keeps the next pass from answering the same
            // question again. The screen closing after the last answer also ends the wait.
            waitFor(phone, () -> phone.top() != testing || !question.equals(text(root, R.id.questionTextView)));
        }
    }

    /** The main screen's row of the test shows one error and the score it lowered. */
    private void assertOneErrorShown(int rowId) {
        View row = phone.top().findViewById(rowId);
        assertEquals("1 ошибка", text(row, R.id.runsCountTextView));
        // One error among the topic's four cards scores 3.75 (see DataRulesTest), and formatRating
        // shows 3.75 as 4-.
        assertEquals("4-", text(row, R.id.scoreTextView));
    }

    @Test
    public void choiceTestSavesTheWrongAnswerAsError() throws Exception {
        Activity testing = startTest("Перевод с английского");
        answerAll(testing, false);
        assertOneErrorShown(R.id.launcherTest3View);
    }

    @Test
    public void choiceTestGoesOnWhenTheCardsSoundsCannotBeOpened() throws Exception {
        Activity testing = startTest("Перевод с английского");
        // The sounds are damaged after the test screen is already open, so the remaining questions
        // must go on without audio.
        damageSounds("vocabulary-basic", "animals");
        answerAll(testing, false);
        assertOneErrorShown(R.id.launcherTest3View);
    }

    @Test
    public void typingTestSavesTheWrongAnswerAsError() throws Exception {
        Activity testing = startTest("Написание перевода");
        answerAll(testing, true);
        assertOneErrorShown(R.id.launcherTest6View);
    }

    @Test
    public void matchingTestSavesTheWrongPairAsError() throws Exception {
        Activity testing = startTest("Поиск пар");
        // Cat paired with собака is the one wrong pair. In the loop below, cat itself is not
        // tapped again; only its translation is.
        phone.tap("cat");
        phone.tap("собака");
        phone.idleFor(java.time.Duration.ofSeconds(2));
        for (String word : new String[] {"cat", "dog", "horse", "cow"}) {
            if (!word.equals("cat")) {
                phone.tap(word);
            }
            phone.tap(translation.get(word));
        }
        waitFor(phone, () -> phone.top() != testing);
        assertOneErrorShown(R.id.launcherTest7View);
    }
}
