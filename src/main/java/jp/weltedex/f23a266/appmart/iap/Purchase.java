package jp.weltedex.f23a266.appmart.iap;

/**
 * Appmart の購入レコード
 */
public class Purchase {
    private int id;
    private String uid;
    private String serviceId;
    /**
     * The server grant is keyed by this transaction ID.
     */
    private String transactionId;
    /**
     * PAID until the server grants the transaction, then FULFILLED.
     */
    private PurchaseDao.PurchaseStatus status;
    private String created;
    private String updated;

    /**
     * id, created and updated are only set; this class never reads them back.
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

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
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
