package jp.weltedex.f23a266.amazon.iap;

/**
 * Amazon Appstore の購入レコード
 */
public class Purchase {
    private int id;
    private String uid;
    private String sku;
    private String purchaseDate;
    private String itemType;
    private String receiptId;
    /**
     * A receipt is looked up together with this user, so the same receipt ID under another user is
     * not found.
     */
    private String userId;
    /**
     * A record is PAID until the server grants the receipt, then FULFILLED.
     */
    private PurchaseDao.PurchaseStatus status;
    private String created;
    private String updated;

    /**
     * id, purchaseDate, itemType, created and updated have setters only; nothing here reads them
     * back.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PurchaseDao.PurchaseStatus getStatus() {
        return status;
    }

    public void setStatus(PurchaseDao.PurchaseStatus status) {
        this.status = status;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
