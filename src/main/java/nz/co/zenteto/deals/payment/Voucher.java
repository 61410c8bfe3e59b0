/*
 * Holds one voucher code with the deal and order ids it belongs to; VoucherDAO stores it, and it
 * passes between components as a Parcelable.
 */
package nz.co.zenteto.deals.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class Voucher implements Parcelable {

    private long orderId;
    private long dealId;
    private String voucherCode;

    /**
     * Reads dealId before orderId, matching writeToParcel rather than the field declaration order;
     * both sides must change together.
     */
    public Voucher(Parcel in) {
        this.dealId = in.readLong();
        this.orderId = in.readLong();
        this.voucherCode = in.readString();
    }

    public Voucher() {
    }

    public long getDealId() {
        return dealId;
    }

    public void setDealId(long dealId) {
        this.dealId = dealId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the Parcel constructor expects: dealId, orderId,
        // voucherCode.
        dest.writeLong(dealId);
        dest.writeLong(orderId);
        dest.writeString(voucherCode);
    }

    /**
     * CREATOR lets Parcel and Bundle rebuild vouchers, for example when they are read back with
     * getParcelable.
     */
    public static final Parcelable.Creator<Voucher> CREATOR = new Parcelable.Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(Parcel in) {
            return new Voucher(in);
        }

        @Override
        public Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };
}
