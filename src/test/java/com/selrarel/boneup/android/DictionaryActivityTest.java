/*
 * Drives the dictionary screen through Phone. Packs are installed by calling the install service
 * directly, every welcome dialog is skipped, and DictionaryActivity is launched so the tests can
 * check search results and the disabled field.
 */
package com.selrarel.boneup.android;

import static com.selrarel.boneup.android.TestPacks.install;
import static com.selrarel.boneup.android.TestPacks.skipWelcomes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.selrarel.boneup.android.ruen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryActivityTest {

    /**
     * Welcomes are marked shown before the Phone is made, because views() looks inside a showing
     * dialog first, so type() would otherwise search the dialog for a field.
     */
    private static Phone openDictionary() {
        skipWelcomes();
        Phone phone = new Phone();
        phone.launch(new Intent(RuntimeEnvironment.getApplication(), DictionaryActivity.class));
        return phone;
    }

    @Test
    public void findsWordsOfInstalledVocabularyAndNothingForAnEmptyQuery() throws Exception {
        install("vocabulary-basic");
        Phone phone = openDictionary();
        phone.type("кош");
        assertTrue(phone.texts().contains("cat [kæt]"));
        assertTrue(phone.texts().contains("кошка — Животные"));
        // Typing an empty string replaces the earlier query, and the list adapter must then hold
        // zero rows.
        phone.type("");
        assertEquals(0, ((ListView) phone.top().findViewById(R.id.listView)).getCount());
    }

    @Test
    public void saysSoWhenNoVocabularyPackIsInstalled() throws Exception {
        // Only a conversations pack is installed, so there is no vocabulary to search and the
        // field must be disabled.
        install("conversations-daily");
        Phone phone = openDictionary();
        assertTrue(phone.texts().contains("Не установлен ни один словарный пакет."));
        assertFalse(phone.top().findViewById(R.id.editText).isEnabled());
    }
}
