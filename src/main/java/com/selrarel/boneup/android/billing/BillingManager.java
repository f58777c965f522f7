/*
 * Tracks which in-app products the user owns and decides which lessons stay locked. The
 * constructor starts the Play billing connection and, in the same call, loads the purchased SKUs
 * cached in a private file, so isLocked can answer before the connection is ready. Once setup
 * succeeds, purchases are queried again from the client and written back to the cache, and the
 * store title of the library product is fetched. Every setup result and every successful purchase
 * update ends by running onUpdate so the caller can redraw. dispose ends the connection and drops
 * any pending reconnect.
 */
package com.selrarel.boneup.android.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.selrarel.boneup.android.ruen.R;
import com.selrarel.boneup.android.data.BookBundle;
import com.selrarel.boneup.android.data.BookItem;
import com.selrarel.boneup.android.data.BundleType;
import com.selrarel.boneup.android.data.Chapter;
import com.selrarel.boneup.android.data.ConversationBundle;
import com.selrarel.boneup.android.data.LibraryItem;
import com.selrarel.boneup.android.data.Unit;
import com.selrarel.boneup.android.util.AppUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public final class BillingManager {

  /**
   * Maps a bundle type to the SKU that unlocks that whole type; a type with no entry can only be
   * unlocked by the library SKU.
   */
  private static final Map<BundleType, String> PRODUCT_NAMES;

  static {
    PRODUCT_NAMES = new EnumMap<>(BundleType.class);
    PRODUCT_NAMES.put(BundleType.VOCABULARY, "vocabulary");
    PRODUCT_NAMES.put(BundleType.CONVERSATIONS, "conversations");
    PRODUCT_NAMES.put(BundleType.BOOK, "book");
  }

  /**
   * SKUs the user owns, first filled from the cache file and then replaced as a whole by
   * refreshPurchases.
   */
  private final Set<String> purchasedSkus = new HashSet<>();
  /**
   * Store titles keyed by SKU, filled asynchronously by queryInappDetails; empty until that query
   * succeeds.
   */
  private final Map<String, String> skuTitles = new HashMap<>();
  private final Context context;
  private final BillingClient billingClient;
  private final Runnable onUpdate;
  /**
   * Created on the first disconnect, so reconnect attempts run on that thread's looper; dispose
   * clears it.
   */
  private Handler handler;
  /**
   * String resource for the last setup failure, or 0 after a successful setup.
   */
  private int registrationErrorRes;

  public BillingManager(Context context, Runnable onUpdate) {
    this.context = context;
    BillingClient.Builder builder = BillingClient.newBuilder(context);
    builder.setListener(
        (responseCode, purchases) -> {
          // The purchase list passed to this callback is not used; on success a full query runs,
          // so the set and the cache mirror the client's complete purchase list.
          if (responseCode == 0) {
            refreshPurchases();
            onUpdate.run();
          }
        });
    billingClient = builder.build();
    this.onUpdate = onUpdate;
    // The connection is asynchronous, so lock checks use the cached purchases until the client
    // reports back.
    billingClient.startConnection(createListener());
    loadPurchases();
  }

  private BillingClientStateListener createListener() {
    return new BillingClientStateListener() {
      @Override
      public void onBillingServiceDisconnected() {
        if (handler == null) {
          handler = new Handler();
        }
        // Reconnect after a short pause unless the client is ready again.
        handler.postDelayed(
            () -> {
              if (isReady()) {
                return;
              }
              // Each attempt gets a fresh listener. A -1 setup result calls
              // onBillingServiceDisconnected again, so attempts repeat every 1.5 s until setup
              // reports a different result or dispose removes the pending callback.
              billingClient.startConnection(createListener());
            },
            1500L);
      }

      @Override
      public void onBillingSetupFinished(int responseCode) {
        // Response codes: 0 ok, -1 service disconnected, 2 service unavailable, 3 billing unavailable.
        if (responseCode == 0) {
          registrationErrorRes = 0;
          // Both calls return early while the client is not ready, so this is the first point
          // where they can do their work.
          refreshPurchases();
          queryInappDetails();
        } else if (responseCode == -1) {
          registrationErrorRes = R.string.registration_error_service_disconnected;
          onBillingServiceDisconnected();
        } else if (responseCode == 2) {
          registrationErrorRes = R.string.registration_error_service_unavailable;
        } else if (responseCode == 3) {
          registrationErrorRes = R.string.registration_error_billing_unavailable;
        } else {
          registrationErrorRes = R.string.registration_error_unknown;
          Log.e("reg", "unknown error, code=" + responseCode);
        }
        // Runs for errors too, so the UI can show the message from getErrorRes.
        onUpdate.run();
      }
    };
  }

  /**
   * Adds cached SKUs to the set. A missing file, as on first run, leaves the set empty without
   * logging; any other read or cast failure is only logged.
   */
  private void loadPurchases() {
    ObjectInputStream stream = null;
    try {
      stream = new ObjectInputStream(context.openFileInput("purchases.ser"));
      String[] skus = (String[]) stream.readObject();
      if (skus != null) {
        Collections.addAll(purchasedSkus, skus);
      }
    } catch (FileNotFoundException e) {
      // Cache file missing.
    } catch (Exception e) {
      Log.e("reg", "failed loading purchases cache", e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignored) {
          // Can't do anything about that.
        }
      }
    }
  }

  private void queryInappDetails() {
    if (!isReady()) {
      // Too early.
      return;
    }
    SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
    // Only the library SKU is requested, so skuTitles holds at most that one entry.
    builder.setSkusList(Collections.singletonList("library"));
    builder.setType("inapp");
    billingClient.querySkuDetailsAsync(
        builder.build(),
        (code, skuDetailsList) -> {
          // Cleared before the code is checked, so after a failed query getItem returns a null
          // title.
          skuTitles.clear();
          if (code != 0) {
            return;
          }
          for (SkuDetails item : skuDetailsList) {
            String itemTitle = item.getTitle();
            // Blank store titles are skipped, so the key stays absent instead of mapping to empty
            // text.
            if (!AppUtils.isBlank(itemTitle)) {
              skuTitles.put(item.getSku(), itemTitle);
            }
          }
        });
  }

  private void refreshPurchases() {
    if (!isReady()) {
      // Too early.
      return;
    }
    Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
    // On failure the previous set and cache are kept instead of being wiped.
    if (result.getResponseCode() != 0) {
      // Failed loading purchases.
      return;
    }
    // The set is replaced, not merged, so a purchase the client no longer lists drops out of both
    // the set and the cache.
    purchasedSkus.clear();
    for (Purchase purchase : result.getPurchasesList()) {
      purchasedSkus.add(purchase.getSku());
    }
    savePurchases();
  }

  private void savePurchases() {
    // MODE_PRIVATE overwrites the cache on each save. The data is written as a String[], which is
    // the type loadPurchases casts it back to.
    try (ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput("purchases.ser", Context.MODE_PRIVATE))) {
      stream.writeObject(purchasedSkus.toArray(new String[purchasedSkus.size()]));
    } catch (Exception e) {
      // Can't do anything about this.
      Log.e("reg", "failed saving purchases cache", e);
    }
  }

  /**
   * Builds a new item on each call around the library SKU; its title stays null until
   * queryInappDetails has stored one.
   */
  public PurchaseItem getItem(BundleType bundleType) {
    PurchaseItem item = new PurchaseItem();
    String productType = "library";
    item.setSku(productType);
    item.setTitle(skuTitles.get(productType));
    item.setCaptionRes(R.string.registration_purchase_item_library_buy_caption);
    item.setDescriptionRes(R.string.registration_purchase_item_library_description);
    return item;
  }

  public void dispose() {
    billingClient.endConnection();
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
  }

  /**
   * Does nothing while the client is not connected. The result arrives through the purchases
   * listener set in the constructor, which refreshes purchases and runs onUpdate on success.
   */
  public void launchPurchase(Activity activity, String sku) {
    if (!isReady()) {
      // Billing client is not connected.
      return;
    }
    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
    builder.setSku(sku);
    builder.setType("inapp");
    billingClient.launchBillingFlow(activity, builder.build());
  }

  /**
   * A chapter is open when the library SKU is owned, when its bundle type's SKU is owned, or when
   * it falls in the free sample for its kind of bundle; anything not matched below stays locked.
   */
  public boolean isLocked(LibraryItem bundle, Chapter chapter) {
    if (purchasedSkus.contains("library")) {
      // Full library is purchased.
      return false;
    }
    if (PRODUCT_NAMES.containsKey(bundle.getType()) && purchasedSkus.contains(PRODUCT_NAMES.get(bundle.getType()))) {
      // This bundle is purchased.
      return false;
    }
    if (bundle instanceof BookItem) {
      List<Chapter> chapters = new ArrayList<>(((BookItem) bundle).getChapters());
      // Book chapters are ranked by name, not by list order. String.valueOf lets a null name sort
      // as text instead of throwing.
      Collections.sort(chapters, (file1, file2) -> String.valueOf(file1.getName()).compareTo(String.valueOf(file2.getName())));
      int chapterIndex = chapters.indexOf(chapter);
      // The first five chapters by name are free. In a book of seven chapters, indexes 0 to 4 are
      // open and 5 and 6 are locked; a chapter not in the book gives -1 and is locked.
      return chapterIndex < 0 || chapterIndex > 4;
    }
    if (bundle instanceof ConversationBundle) {
      // Conversation chapters keep their list order and follow the same first-five rule.
      List<Chapter> chapters = ((ConversationBundle) bundle).getChapters();
      int chapterIndex = chapters.indexOf(chapter);
      return chapterIndex < 0 || chapterIndex > 4;
    }
    if (bundle instanceof BookBundle) {
      BookBundle fullBundle = (BookBundle) bundle;
      int chapterIndex = fullBundle.getVocabulary().indexOf(chapter);
      // Only the first vocabulary lesson is free.
      if (chapterIndex != -1) {
        // This is a vocabulary lesson.
        return chapterIndex > 0;
      }
      // A chapter that is neither a vocabulary lesson nor part of any story is locked, here and
      // after the loop.
      if (fullBundle.getStories().isEmpty()) {
        return true;
      }
      for (Unit unit : fullBundle.getStories()) {
        chapterIndex = unit.getChapters().indexOf(chapter);
        if (chapterIndex != -1) {
          // A single chapter is always at index 0 of its unit, so here the unit's position decides
          // and only the first story is free. In a longer unit, only its first chapter is free.
          if (unit.getChapters().size() == 1) {
            // This is a single-chapter story. Look for it in the bundle.
            return fullBundle.getStories().indexOf(unit) > 0;
          }
          return chapterIndex > 0;
        }
      }
    }
    return true;
  }

  /**
   * Also 0 before any setup has finished.
   */
  public int getErrorRes() {
    return registrationErrorRes;
  }

  public boolean isReady() {
    return billingClient.isReady();
  }

}
