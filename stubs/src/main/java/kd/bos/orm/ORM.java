// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.StoreQuery;

/** Query entry point over the store (plain rows as QueryServiceHelper returns them). */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entity, fields, filters, orderBy, -1);
    }

    /** Rows start .. start+limit-1 of the query (limit &lt;= 0: all from start). */
    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
            int start, int limit) {
        int top = limit <= 0 ? -1 : Math.max(start, 0) + limit;
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, orderBy, top);
        if (start <= 0) {
            return ds;
        }
        List<Object[]> values = rows(ds);
        ds.close();
        return new MemDataSet(ds.getFieldNames(), values.subList(Math.min(start, values.size()), values.size()));
    }

    /** The rows of a DataSet as plain DynamicObjects with one property per column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return StoreQuery.toCollection("dataset", Arrays.asList(ds.getFieldNames()), rows(ds));
    }

    /** The remaining rows of a DataSet as value arrays (consumes it). */
    private static List<Object[]> rows(DataSet ds) {
        String[] names = ds.getFieldNames();
        List<Object[]> values = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = new Object[names.length];
            for (int k = 0; k < names.length; k++) {
                v[k] = r.get(k);
            }
            values.add(v);
        }
        return values;
    }
}
