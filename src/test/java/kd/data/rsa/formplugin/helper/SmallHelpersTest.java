/*
 * Tests three small helpers against an in-memory store: turning queried rows into combo items,
 * building an IN filter condition that the platform FilterBuilder turns into a QFilter, and a
 * custom aggregation that joins each event's user names into one string. Each test saves its own
 * rows through the base class save helper, queries them back and checks the shaped result.
 */
package kd.data.rsa.formplugin.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.rsa.formplugin.RsaTestBase;
import kd.data.rsa.formplugin.model.EventCustomAggFunction;

class SmallHelpersTest extends RsaTestBase {

    @Test
    void comboItemsFromSavedLevels() {
        long high = save("rsa_risklevel", "number", "01", "name", "高");
        save("rsa_risklevel", "number", "02", "name", "低");
        // Rows come back sorted by number, so the 01 row is first. With id,name selected, the
        // helper uses the id as the item value and the name as its caption.
        DynamicObjectCollection levels = QueryServiceHelper.query("rsa_risklevel", "id,name", null, "number", -1);

        List<ComboItem> items = ComboItemHelper.createComboItemList(levels);

        assertEquals(2, items.size());
        assertEquals(String.valueOf(high), items.get(0).getValue());
        assertEquals("高", items.get(0).getCaption().getLocaleValue());
        // An empty collection gives an empty list, not a failure.
        assertTrue(ComboItemHelper.createComboItemList(new ArrayList<>()).isEmpty());
    }

    @Test
    void idInConditionSelectsTheGivenOrgs() {
        long east = save("bos_org", "number", "e", "name", "华东", "parent", rootOrgId);
        save("bos_org", "number", "w", "name", "华西", "parent", rootOrgId);
        // Filter values are passed as strings even though the ids are longs. The IN list names
        // east and the root, so the west org is left out.
        SimpleFilterRow row = FilterConditionHelper.createBasicSimpleFilterRow("id", CompareTypeEnum.IN,
                Arrays.asList(String.valueOf(east), String.valueOf(rootOrgId)));
        FilterCondition condition = FilterConditionHelper.createBasicFilterCondition(Arrays.asList(row));

        FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType("bos_org"), condition);
        // buildFilter is called before getQFilter so the condition is turned into the QFilter that
        // the query below uses.
        builder.buildFilter(false);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "name", new QFilter[]{builder.getQFilter()}, "number", -1);

        // Ordered by number, the east org sorts ahead of the root here, and the excluded 华西 never
        // appears.
        assertEquals(Arrays.asList("华东", "总部"), Arrays.asList(orgs.get(0).getString("name"), orgs.get(1).getString("name")));
        // A null condition gives an empty value list.
        assertTrue(FilterConditionHelper.getBasicFilterValueList(null).isEmpty());
    }

    @Test
    void usersOfEachEventAreJoinedInOneRow() {
        long u1 = save("bos_user", "number", "u1", "name", "甲");
        long u2 = save("bos_user", "number", "u2", "name", "乙");
        // E1 gets two users in its multi-valued user field. E2 gets none, which covers the empty
        // case.
        save("rsa_riskevent", "billno", "E1", "user", new Object[]{u1, u2});
        save("rsa_riskevent", "billno", "E2");

        List<String> joined = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("test", "rsa_riskevent", "billno,user.fbasedataid.name", null, "billno")) {
            // Grouping by billno collapses an event's one-row-per-user result into a single row.
            // The custom aggregation joins the names with commas into the username column, in the
            // order they were saved.
            DataSet grouped = ds.groupBy(new String[]{"billno"})
                    .agg(new EventCustomAggFunction(), "user.fbasedataid.name", "username").finish();
            for (Row row : grouped) {
                joined.add(row.getString("billno") + ":" + row.getString("username"));
            }
        }
        // An event without users still yields a row, with an empty string after the colon.
        assertEquals(Arrays.asList("E1:甲,乙", "E2:"), joined);
    }
}
