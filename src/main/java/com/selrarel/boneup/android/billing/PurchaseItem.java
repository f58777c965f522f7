/*
 * Holds the values BillingManager.getItem sets for display. The constructor and setters are
 * package-private, so only code in the billing package fills an item; other callers can only read
 * it.
 */
package com.selrarel.boneup.android.billing;

/** A purchasable item: its SKU, store title and display resources. */
public class PurchaseItem {
  private String title;
  private int captionRes;
  private int descriptionRes;
  private String sku;

  PurchaseItem() {
  }

  public int getCaptionRes() {
    return captionRes;
  }

  void setCaptionRes(int captionRes) {
    this.captionRes = captionRes;
  }

  void setSku(String sku) {
    this.sku = sku;
  }

  public int getDescriptionRes() {
    return descriptionRes;
  }

  void setDescriptionRes(int descriptionRes) {
    this.descriptionRes = descriptionRes;
  }

  void setTitle(String title) {
    this.title = title;
  }

  public String getSku() {
    return sku;
  }

  public String getTitle() {
    return title;
  }

}
