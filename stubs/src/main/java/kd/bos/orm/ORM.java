// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        String[] names = ds.getFieldNames();
        List<Object[]> values = new ArrayList<>();
        int i = 0;
        for (Row r : ds) {
            if (i++ >= start) {
                Object[] v = new Object[names.length];
                for (int k = 0; k < names.length; k++) {
                    v[k] = r.get(k);
                }
                values.add(v);
            }
        }
        ds.close();
        return new MemDataSet(names, values);
    }

    /** The rows of a DataSet as plain DynamicObjects with one property per column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        String[] names = ds.getFieldNames();
        DynamicObjectType t = new DynamicObjectType("dataset");
        for (String n : names) {
            t.addProperty(new DynamicProperty(n));
        }
        DynamicObjectCollection c = new DynamicObjectCollection(t, null);
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(t);
            for (int k = 0; k < names.length; k++) {
                o.setRawValue(names[k], r.get(k));
            }
            c.add(o);
        }
        return c;
    }
}
