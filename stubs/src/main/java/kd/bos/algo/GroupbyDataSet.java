// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Result of DataSet.groupBy: add aggregates, then finish() into a new DataSet (groups in first-seen order). */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<Object[]> aggs = new ArrayList<>(); // {function, field, alias}

    public GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields.clone();
    }

    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        aggs.add(new Object[]{function, field, alias});
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        while (source.hasNext()) {
            Row r = source.next();
            Object[] key = new Object[groupFields.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = r.get(groupFields[i]);
            }
            groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(r);
        }
        String[] out = new String[groupFields.length + aggs.size()];
        System.arraycopy(groupFields, 0, out, 0, groupFields.length);
        for (int i = 0; i < aggs.size(); i++) {
            out[groupFields.length + i] = (String) aggs.get(i)[2];
        }
        List<Object[]> values = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Row>> g : groups.entrySet()) {
            Object[] v = new Object[out.length];
            for (int i = 0; i < groupFields.length; i++) {
                v[i] = g.getKey().get(i);
            }
            for (int a = 0; a < aggs.size(); a++) {
                CustomAggFunction f = (CustomAggFunction) aggs.get(a)[0];
                String field = (String) aggs.get(a)[1];
                Object acc = f.newAggValue();
                for (Row r : g.getValue()) {
                    acc = f.addValue(acc, r.get(field));
                }
                v[groupFields.length + a] = f.getResult(acc);
            }
            values.add(v);
        }
        source.close();
        return new MemDataSet(out, values);
    }
}
