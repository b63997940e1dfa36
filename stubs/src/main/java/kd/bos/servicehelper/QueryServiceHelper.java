// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Queries returning plain rows whose columns are named as selected ("dutyorg.id", "x as y"). */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    /**
     * This stub reads rows from the in-memory store through StoreQuery, not from a database as the
     * platform's query service does.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        LinkedHashMap<String, String> cols = StoreQuery.parseSelect(fields);
        return StoreQuery.toCollection(entity, new ArrayList<>(cols.keySet()), rows(entity, cols, filters, orderBy, top));
    }

    /** First row or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, fields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !StoreQuery.find(entity, filters, null).isEmpty();
    }

    /** Primary keys of the matching objects (a new mutable list); top <= 0 means all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : StoreQuery.find(entity, filters, orderBy)) {
            if (top > 0 && pks.size() >= top) {
                break;
            }
            pks.add(o.getPkValue());
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, fields, filters, orderBy, -1);
    }

    /**
     * The algoKey argument is ignored in this stub, and the DataSet is built in memory from the
     * projected rows, not read from a database.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        LinkedHashMap<String, String> cols = StoreQuery.parseSelect(fields);
        return StoreQuery.toDataSet(new ArrayList<>(cols.keySet()), rows(entity, cols, filters, orderBy, top));
    }

    private static List<Object[]> rows(String entity, LinkedHashMap<String, String> cols, QFilter[] filters, String orderBy, int top) {
        return StoreQuery.project(StoreQuery.find(entity, filters, orderBy), cols, filters, top);
    }
}
