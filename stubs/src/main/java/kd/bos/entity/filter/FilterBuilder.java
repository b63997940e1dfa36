// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PropUtil;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Turns a FilterCondition of "in" rows into a QFilter: rows joined left to right by their logic ("1"/"or" = or, else and).
 * A base data field without a sub path compares ids; id values given as digit strings become Longs.
 */
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** Builds the filter; throws KDBizException for a row without field, with an unknown compare type or no values. */
    public void buildFilter(boolean flag) {
        QFilter result = null;
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                QFilter q = toQFilter(row);
                if (result == null) {
                    result = q;
                } else if ("1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic())) {
                    result.or(q);
                } else {
                    result.and(q);
                }
            }
        }
        qFilter = result;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    private QFilter toQFilter(SimpleFilterRow row) {
        String field = row.getFieldName();
        if (field == null || field.trim().isEmpty()) {
            throw new KDBizException("Filter row without field name");
        }
        field = field.trim();
        CompareTypeEnum cmp = CompareTypeEnum.getCompareTypeById(row.getCompareType());
        if (cmp == null) {
            throw new KDBizException("Unknown compare type " + row.getCompareType() + " for " + field);
        }
        IDataEntityProperty p = type == null || field.contains(".") ? null : type.findProperty(field);
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            field = field + ".id";
        }
        boolean idField = "id".equals(field) || field.endsWith(".id") || field.endsWith("_id");
        List<FilterValue> src = !row.getBaseDataIds().isEmpty() ? row.getBaseDataIds() : row.getValue();
        List<Object> values = new ArrayList<>();
        for (FilterValue v : src) {
            Object x = v.getValue();
            if (x == null || x.toString().isEmpty()) {
                continue;
            }
            values.add(idField && x instanceof String && PropUtil.isInteger((String) x) ? (Object) Long.valueOf((String) x) : x);
        }
        if (values.isEmpty()) {
            throw new KDBizException("Filter " + field + " in has no values");
        }
        return new QFilter(field, "in", values);
    }
}
