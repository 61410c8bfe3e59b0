/*
 * Maps ProductOrder objects to and from rows of the product_order table in the user database.
 * buildContentValues and getResultFromRow use the same six column names as the columns array, so
 * the fields written by insertOrUpdate are the ones getOrdersByDealId reads back. insertOrUpdate
 * can also store an order's vouchers through VoucherDAO inside one transaction opened on this DAO.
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

public class ProductOrderDAO extends DAO implements DAOResultIterator<ProductOrder> {
    private final String tableName = "product_order";
    /**
     * Projection used by getOrdersByDealId; each name must match a key read in getResultFromRow,
     * or that getter asks the cursor for a column it lacks.
     */
    private String columns[] = {
            "dealId",
            "order_id",
            "total_price",
            "receipt_url",
            "email_sent",
            "order_date"
    };

    public ProductOrderDAO(Context context) {
        super(context, UserDBConnectionHelper.getInstance(context));
    }

    public ContentValues buildContentValues(ProductOrder productOrder) {
        ContentValues content = new ContentValues();
        content.put("dealId", productOrder.getDealID());
        content.put("order_id", productOrder.getOrderId());
        content.put("total_price", productOrder.getTotalPrice());
        content.put("receipt_url", productOrder.getReceiptUrl());
        content.put("email_sent", productOrder.isReceiptSent());
        // The date is written through putDate and read back through getDate, so both sides share
        // the DAO's date encoding.
        content.put("order_date", putDate(productOrder.getOrderDate()));
        return content;
    }

    @Override
    public ProductOrder getResultFromRow(Cursor cursor) {
        ProductOrder order = new ProductOrder();
        order.setDealID(getLong(cursor, "dealId"));
        order.setOrderId(getLong(cursor, "order_id"));
        order.setTotalPrice(getString(cursor, "total_price"));
        order.setReceiptUrl(getString(cursor, "receipt_url"));
        order.setReceiptSent(getBoolean(cursor, "email_sent"));
        order.setOrderDate(getDate(cursor, "order_date"));
        return order;
    }


    public List<ProductOrder> getOrdersByDealId(long dealId) {
        QueryBuilder builder = new QueryBuilder();
        builder.table(tableName).columns(columns)
                .where("dealId=?")
                .whereArgs(String.valueOf(dealId));
        // retrieve runs the query, and DAOResultFactory builds the list by calling this DAO's
        // getResultFromRow for each row.
        return new DAOResultFactory<ProductOrder>(retrieve(builder), this).toArray();
    }

    public void insertOrUpdate(ProductOrder productOrder, boolean insertVouchers) {
        // Vouchers are written only when the caller asks and the order carries a list; then the
        // order row and every voucher row are committed in one transaction, otherwise only the
        // order row is written.
        if (insertVouchers && productOrder.getVouchers() != null) {
            beginTransaction();
            insertWithOnConflict(tableName, buildContentValues(productOrder));
            for (Voucher voucher : productOrder.getVouchers())
                new VoucherDAO(getContext()).insert(voucher);
            commitTransaction();
            endTransaction();
        } else {
            insertWithOnConflict(tableName, buildContentValues(productOrder));
        }

    }


    private void insert(ProductOrder productOrder) {
        insert(tableName, buildContentValues(productOrder));
    }


    public void deleteAll() {
        delete(tableName, null);
    }
}
