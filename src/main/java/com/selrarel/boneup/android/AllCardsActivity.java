/*
 * Shows every card of one topic as an HTML page. The intent's extras give the title (topicName)
 * and serve as the loader's arguments (bundleId, topicId, topicName). A background loader reads
 * the cards from Storage and turns each into a map of escaped strings. It renders the
 * all_cards.html asset template with them and wraps either the page or any exception in a Result.
 * Back on the main thread, the page goes into the web view, or the error goes to
 * AppUtils.showError.
 */
package com.selrarel.boneup.android;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.selrarel.boneup.android.data.Card;
import com.selrarel.boneup.android.data.Storage;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.util.AppUtils;
import com.selrarel.boneup.android.util.Result;
import com.selrarel.boneup.android.util.ResultLoader;
import com.selrarel.boneup.android.util.TemplateEngine;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link AppCompatActivity} showing every card of a topic, rendered from the all_cards.html template.
 */
public class AllCardsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_cards);

        setTitle(getIntent().getStringExtra("topicName"));

        final WebView webView = findViewById(R.id.webView);

        // Loader id 0 gets the whole extras bundle; initLoader reuses a loader already running
        // under this id rather than starting another.
        getLoaderManager().initLoader(0, getIntent().getExtras(), new LoaderManager.LoaderCallbacks<Result<String>>() {
            @Override
            public Loader<Result<String>> onCreateLoader(int id, Bundle args) {
                return new CardsLoader(AllCardsActivity.this, args);
            }

            @Override
            public void onLoadFinished(Loader<Result<String>> loader, Result<String> result) {
                if (result.getError() != null) {
                    AppUtils.showError(AllCardsActivity.this, result.getError());
                } else {
                    webView.loadDataWithBaseURL("file:///", result.getValue(), "text/html", "utf-8", null);
                }
            }

            @Override
            public void onLoaderReset(Loader<Result<String>> loader) {
            }
        });
    }

    private static class CardsLoader extends ResultLoader<String> {
        private final Bundle args;

        CardsLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        public Result<String> loadInBackground() {
            try {
                final List<Map<String, Object>> cards = new ArrayList<>();
                for (Card card : Storage.loadCards(getContext(), args.getString("bundleId"), args.getString("topicId"))) {
                    final Map<String, Object> item = new HashMap<>();
                    // String.valueOf turns a null text into the word "null" before escaping;
                    // values are HTML-escaped here, so "a < b" reaches the template as "a &lt; b".
                    item.put("fl", TextUtils.htmlEncode(String.valueOf(card.getForeignText())));
                    item.put("nl", TextUtils.htmlEncode(String.valueOf(card.getNativeText())));
                    // A blank transcription leaves the key out of the map entirely instead of
                    // storing an empty string.
                    if (!AppUtils.isBlank(card.getTranscription())) {
                        item.put("transcription", TextUtils.htmlEncode(card.getTranscription()));
                    }
                    if (card.hasImage()) {
                        item.put("image", Uri.fromFile(card.getImageFile()).toString());
                    }
                    cards.add(item);
                }
                final Map<String, Object> data = new HashMap<>();
                data.put("title", TextUtils.htmlEncode(args.getString("topicName")));
                data.put("cards", cards);
                final Context context = getContext();
                // Each template name the engine asks for is opened from the app's assets as UTF-8;
                // the checked IOException is wrapped so it can leave the lambda.
                final TemplateEngine engine = new TemplateEngine(name -> {
                    try {
                        return new InputStreamReader(context.getAssets().open(name), "utf-8");
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                return new Result<>(engine.render("all_cards.html", data));
            } catch (Exception ex) {
                return new Result<>(ex);
            }
        }
    }
}
