/*
 * Tests how stored dimension values, a JSON array of dimensionId/value pairs, are turned into
 * readable text. processInEdit gives one column per known dimension for the edit form, and
 * processInList gives one joined text per key for the list. The expected texts follow from the
 * names saved in setup. Unknown dimension ids are dropped, and values without a name show "-" or
 * their raw code depending on the dimension type and the flag.
 */
package kd.data.rsa.formplugin.helper;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.formplugin.RsaTestBase;
import kd.data.rsa.formplugin.model.DimensionColumn;

class DimensionValueHelperTest extends RsaTestBase {

    private long east;
    private long grade1;
    private long region;
    private long grade;
    private long product;
    private long note;

    /** Dimensions of each type: org base data, assistant data, combo (A, B) and text. */
    @BeforeEach
    void dimensions() {
        // The bos_org entity record is saved first so the region dimension can name it as its
        // source.
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        source.set("id", "bos_org");
        source.set("number", "bos_org");
        SaveServiceHelper.save(new DynamicObject[]{source});
        east = save("bos_org", "number", "e", "name", "华东", "parent", rootOrgId);
        grade1 = save("bos_assistantdata_detail", "number", "g1", "name", "一级");
        region = save("pa_dimension", "number", "region", "name", "地区", "dimensiontype", "1", "dimensionsource", "bos_org");
        grade = save("pa_dimension", "number", "grade", "name", "等级", "dimensiontype", "2");
        DynamicObject combo = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        combo.set("number", "product");
        combo.set("name", "产品");
        combo.set("dimensiontype", "3");
        for (String v : new String[]{"A", "B"}) {
            DynamicObject item = combo.getDynamicObjectCollection("entryentityenums").addNew();
            item.set("value", v);
            item.set("title", "产品" + v);
        }
        SaveServiceHelper.save(new DynamicObject[]{combo});
        product = (Long) combo.getPkValue();
        note = save("pa_dimension", "number", "note", "name", "备注", "dimensiontype", "4");
    }

    /**
     * Pairs are dimension id then value. Strings are quoted without escaping and anything else,
     * null included, is appended as is, so json(region, null) yields a value of null.
     */
    private static String json(Object... idValues) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < idValues.length; i += 2) {
            Object v = idValues[i + 1];
            sb.append(i == 0 ? "" : ",").append("{\"dimensionId\":").append(idValues[i]).append(",\"value\":")
                    .append(v instanceof String ? "\"" + v + "\"" : v).append('}');
        }
        return sb.append(']').toString();
    }

    @Test
    void editColumnsShowNamesOfEachDimensionType() {
        // 999 is a dimension id with no saved dimension, so no column is expected for it.
        String stored = json(region, east, grade, grade1, product, "B", note, "大客户", 999L, 1);

        List<DimensionColumn> columns = DimensionValueHelper.processInEdit(stored, false);

        List<List<Object>> got = new ArrayList<>();
        // the edit form keeps the columns as fastjson text in its page cache
        for (DimensionColumn c : JSON.parseArray(JSON.toJSONString(columns), DimensionColumn.class)) {
            got.add(asList(c.getKey(), c.getName(), c.getValue()));
        }
        // Keys are entry_ plus the dimension number. Values are the organization name, the
        // assistant-data name, the option title for B, and the text as stored.
        assertEquals(asList(asList("entry_region", "地区", "华东"), asList("entry_grade", "等级", "一级"),
                asList("entry_product", "产品", "产品B"), asList("entry_note", "备注", "大客户")), got);
    }

    @Test
    void editColumnsShowRawOrDashForValuesWithoutNames() {
        // Organization id 12345 is never saved, and option Z is not among A and B.
        List<DimensionColumn> columns = DimensionValueHelper.processInEdit(json(region, 12345L, product, "Z", note, ""), false);
        List<DimensionColumn> kept = DimensionValueHelper.processInEdit(json(region, 12345L, note, ""), true);

        // Without the flag, an unknown base-data id and empty text both show "-", while an unknown
        // option shows its raw code.
        assertEquals(asList("-", "Z", "-"), asList(columns.get(0).getValue(), columns.get(1).getValue(), columns.get(2).getValue()));
        // With the flag set, the unknown id comes back as null and the empty text stays empty.
        assertEquals(asList(null, ""), asList(kept.get(0).getValue(), kept.get(1).getValue()));
        // a base-data dimension stored without a value
        assertEquals("-", DimensionValueHelper.processInEdit(json(region, null, note, "大客户"), false).get(0).getValue());
    }

    @Test
    void listTextsJoinDimensionAndValueNamesPerKey() {
        Map<Object, String> stored = new HashMap<>();
        stored.put("E-1", json(region, east, 999L, 1, product, "A")); // 999: an unknown dimension, left out
        stored.put("E-2", json(grade, grade1, note, "大客户"));
        // An empty string produces no entry at all, so E-3 is absent from the expected map.
        stored.put("E-3", "");
        stored.put("E-4", json(region, null));

        Map<Object, String> texts = DimensionValueHelper.processInList(stored, false);

        // Each pair is joined as dimension name, colon and value text, and pairs are separated by
        // commas in stored order.
        Map<Object, String> expected = new HashMap<>();
        expected.put("E-1", "地区:华东,产品:产品A");
        expected.put("E-2", "等级:一级,备注:大客户");
        expected.put("E-4", "地区:-");
        assertEquals(expected, texts);
    }

    @Test
    void emptyInputGivesNullColumnsAndAnEmptyMap() {
        // Both an empty string and an empty array give null, not an empty list.
        assertNull(DimensionValueHelper.processInEdit("", false));
        assertNull(DimensionValueHelper.processInEdit("[]", false));
        assertTrue(DimensionValueHelper.processInList(null, false).isEmpty());
    }
}
