/*
 * Searches a Dictionary built in the background and plays an entry's recording when it is tapped.
 * The search field starts disabled. When the loader finishes, the progress bar hides, and the
 * field is enabled, or the empty text is shown if the index is empty. Pressing enter replaces the
 * list with the dictionary's results for the field's text. At most one MediaPlayer is kept in
 * player; it is released before the next one is made and when the activity is destroyed.
 */
package com.selrarel.boneup.android;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selrarel.boneup.android.data.dict.Dictionary;
import com.selrarel.boneup.android.data.dict.DictionaryEntry;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.Result;
import com.selrarel.boneup.android.util.ResultLoader;
import com.selrarel.boneup.android.util.WelcomeDialog;

import java.io.File;

/**
 * {@link AppCompatActivity} searching the words of the installed vocabulary packs.
 */
public class DictionaryActivity extends AppCompatActivity {

    /**
     * Null until the loader delivers; the enter action reads it, which only happens once the field
     * has been enabled after a successful load.
     */
    private Dictionary dictionary;
    /**
     * The one player kept; null before the first playable tap or when MediaPlayer.create fails.
     */
    private MediaPlayer player;

    private void playEntry(DictionaryEntry entry) {
        // Entries without a media path play nothing, and the player already sounding keeps going.
        if (entry.getMediaPath() == null) {
            return;
        }
        if (player != null) {
            // The previous player is freed first, so two recordings never overlap.
            player.release();
        }
        player = MediaPlayer.create(this, Uri.fromFile(new File(entry.getMediaPath())));
        // MediaPlayer.create gives null when it cannot prepare the source, such as a missing file.
        if (player != null) {
            player.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dictionary);

        setTitle(R.string.dict_activity_title);

        final EditText searchText = findViewById(R.id.editText);
        final TextView emptyTextView = findViewById(R.id.emptyTextView);
        final View progressBar = findViewById(R.id.progressBar);
        // Two-line rows. For example, the word cat with transcription kæt shows "cat [kæt]" on
        // top, and below it the meaning, a dash and the unit id.
        final ArrayAdapter<DictionaryEntry> adapter = new ArrayAdapter<DictionaryEntry>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final DictionaryEntry entry = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(AppUtils.isBlank(entry.getTranscription()) ?
                        entry.getWord() : entry.getWord() + " [" + entry.getTranscription() + "]");
                ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getMeaning() + " — " + entry.getUnitId());
                return view;
            }
        };
        final ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> playEntry(adapter.getItem(position)));

        // Kept disabled until loading succeeds, because the enter action calls into dictionary.
        searchText.setEnabled(false);
        AppUtils.setOnEnterAction(searchText, () -> {
            // Clearing first makes each search replace the results instead of appending to them.
            adapter.clear();
            adapter.addAll(dictionary.search(searchText.getText().toString()));
        });

        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Result<Dictionary>>() {
            @Override
            public Loader<Result<Dictionary>> onCreateLoader(int id, Bundle args) {
                return new DictionaryLoader(DictionaryActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<Result<Dictionary>> loader, Result<Dictionary> result) {
                progressBar.setVisibility(View.GONE);
                if (result.getError() != null) {
                    AppUtils.showError(DictionaryActivity.this, result.getError());
                    return;
                }
                dictionary = result.getValue();
                // An empty index leaves the field disabled for the activity's life and shows the
                // empty text instead.
                if (dictionary.isIndexEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    searchText.setEnabled(true);
                }
            }

            @Override
            public void onLoaderReset(Loader<Result<Dictionary>> loader) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only on creation; WelcomeDialog is given the DICTIONARY
        // screen.
        WelcomeDialog.showWelcomeDialog(this, WelcomeDialog.WelcomeScreen.DICTIONARY);
    }

    @Override
    protected void onDestroy() {
        // Frees the last player, which otherwise outlives the activity.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    private static class DictionaryLoader extends ResultLoader<Dictionary> {
        DictionaryLoader(Context context) {
            super(context);
        }

        @Override
        public Result<Dictionary> loadInBackground() {
            try {
                // Any exception from Dictionary.load becomes an error Result, which onLoadFinished
                // shows and then returns from.
                return new Result<>(Dictionary.load(getContext()));
            } catch (Exception ex) {
                return new Result<>(ex);
            }
        }
    }
}
