/*
 * Maps Voucher objects to and from rows of the voucher table in the user database. Rows are
 * written one at a time by insert, which ProductOrderDAO calls inside its own transaction.
 * getVouchersByDealId reads them back per deal, and getResultFromRow turns each cursor row into a
 * Voucher.
 */
package nz.co.zenteto.deals.payment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import nz.co.zenteto.db.UserDBConnectionHelper;
import nz.co.zenteto.db.dao.DAO;
import nz.co.zenteto.db.dao.DAOResultFactory;
import nz.co.zenteto.db.dao.DAOResultIterator;

public class VoucherDAO extends DAO implements DAOResultIterator<Voucher> {


    private final String tableName = "voucher";

    /**
     * Projection for getVouchersByDealId; the names must match those read in getResultFromRow.
     */
    private String columns[] = {
            "dealId",
            "order_id",
            "voucher_code"
    };

    public VoucherDAO(Context context) {
        super(context, UserDBConnectionHelper.getInstance(context));
    }

    public ContentValues buildContentValues(Voucher voucher) {
        ContentValues content = new ContentValues();
        content.put("dealId", voucher.getDealId());
        content.put("order_id", voucher.getOrderId());
        content.put("voucher_code", voucher.getVoucherCode());
        return content;
    }

    @Override
    public Voucher getResultFromRow(Cursor cursor) {
        Voucher voucher = new Voucher();
        voucher.setDealId(getLong(cursor, "dealId"));
        voucher.setOrderId(getLong(cursor, "order_id"));
        voucher.setVoucherCode(getString(cursor, "voucher_code"));
        return voucher;
    }


    /**
     * The deal id is bound as a string argument to dealId=?, so every voucher of that deal is
     * returned whatever order it belongs to.
     */
    public List<Voucher> getVouchersByDealId(long dealId) {
        QueryBuilder builder = new QueryBuilder();
        builder.table(tableName).columns(columns)
                .where("dealId=?")
                .whereArgs(String.valueOf(dealId));
        return new DAOResultFactory<Voucher>(retrieve(builder), this).toArray();
    }

    public void insert(Voucher voucher) {
        insert(tableName, buildContentValues(voucher));
    }


    public void deleteAll() {
        delete(tableName, null);
    }


}
