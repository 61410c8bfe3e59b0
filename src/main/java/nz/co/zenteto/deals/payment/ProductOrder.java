/*
 * Holds one completed payment order: its deal and order ids, receipt URL, total price text, order
 * date, email state and the vouchers bought. It is Parcelable so it can travel in Intents and
 * Bundles. Only the ids, receipt URL, receipt-sent flag, order date and total price are written to
 * a Parcel, so email, vouchers and the email-receipt flag come back as null or false after a round
 * trip.
 */
package nz.co.zenteto.deals.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class ProductOrder implements Parcelable {

    private long dealID;
    private long orderId;
    private Date orderDate;
    private String receiptUrl;
    private boolean receiptSent;
    private String email;
    private String totalPrice;
    private List<Voucher> vouchers;
    private boolean emailReceiptSuccessfullySent;


    /**
     * Adding a field means adding its read and its write at the same position in both methods, or
     * later values are read from the wrong offsets.
     */
    public ProductOrder(Parcel in) {
        // same order as writeToParcel
        this.dealID = in.readLong();
        this.orderId  = in.readLong();
        this.receiptUrl = in.readString();
        // The boolean is carried as an int: 1 for true and 0 for false.
        this.receiptSent = in.readInt() > 0;
        // orderDate may be null; writeSerializable and readSerializable carry a null through
        // unchanged.
        this.orderDate = (Date) in.readSerializable();
        this.totalPrice = in.readString();
    }

    /**
     * Used when building an order from a payment response, with the fields then filled through the
     * setters.
     */
    public ProductOrder(){}

    public long getDealID() {
        return dealID;
    }

    public void setDealID(long dealId) {
        this.dealID = dealId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isReceiptSent() {
        return receiptSent;
    }

    public void setReceiptSent(boolean receiptSent) {
        this.receiptSent = receiptSent;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(String totalPrice) {
        this.totalPrice = totalPrice;
    }

    public List<Voucher> getVouchers() {
        return vouchers;
    }

    public void setVouchers(List<Voucher> vouchers) {
        this.vouchers = vouchers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dealID);
        dest.writeLong(orderId);
        dest.writeString(receiptUrl);
        dest.writeInt(this.receiptSent ? 1 : 0);
        dest.writeSerializable(orderDate);
        dest.writeString(totalPrice);
    }

    /**
     * Lets Android rebuild ProductOrder objects, and arrays of them, from a Parcel.
     */
    public static final Creator<ProductOrder> CREATOR = new Creator<ProductOrder>() {
        @Override
        public ProductOrder createFromParcel(Parcel in) {
            return new ProductOrder(in);
        }

        @Override
        public ProductOrder[] newArray(int size) {
            return new ProductOrder[size];
        }
    };

    public boolean isEmailReceiptSuccessfullySent() {
        return emailReceiptSuccessfullySent;
    }

    public void setEmailReceiptSuccessfullySent(boolean isEmailReceiptSuccessfullySent) {
        this.emailReceiptSuccessfullySent = isEmailReceiptSuccessfullySent;
    }

}
