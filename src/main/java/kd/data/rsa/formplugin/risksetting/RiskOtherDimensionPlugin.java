/*
 * Builds one locked text field for each entry of the otherdimension custom parameter and adds them
 * to contentpanel while the form loads its control metadata. The parameter is a JSON object
 * mapping captions to tip texts. getOtherDimInfo reads it and returns an empty map when it is
 * absent, in which case nothing is added. Otherwise createDynamicPanel lays out the fields, and
 * only the resulting panel's items are passed on.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;

/**
 * @描述 其他维度输入表单插件
 */
public class RiskOtherDimensionPlugin extends AbstractFormPlugin {

    /**
     * Key prefix: fields are named key_autotext0, key_autotext1 and so on, in the map's iteration
     * order.
     */
    private static final String KEY_AUTOTEXT = "key_autotext";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter fsp = (FormShowParameter) e.getSource();
        Map<String, String> otherDimInfo = getOtherDimInfo(fsp);
        if (otherDimInfo.isEmpty()) {
            return;
        }

        FlexPanelAp headAp = createDynamicPanel(otherDimInfo);
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "contentpanel");
        // Only the built panel's items are used; they are added under the id contentpanel.
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    private Map<String,String> getOtherDimInfo(FormShowParameter formShowParameter){
        String paramStr = formShowParameter.getCustomParam("otherdimension");
        if (StringUtils.isEmpty(paramStr)){
           return new HashMap<>(0);
        }
        // Keys become field captions, and values become the tip shown while the field is locked
        // and empty.
        return (Map<String, String>)SerializationUtils.fromJsonString(paramStr, Map.class);
    }

    private FlexPanelAp createDynamicPanel(Map<String, String> otherDimInfo){

        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");

        int i = 0;
        for (Map.Entry<String, String> entry: otherDimInfo.entrySet()){
            FieldAp fieldAp = new FieldAp();
            fieldAp.setWidth(new LocaleString("35%"));
            // The appearance and its text field share the same numbered id and key.
            fieldAp.setId(KEY_AUTOTEXT + i);
            fieldAp.setKey(KEY_AUTOTEXT + i);
            fieldAp.setName(new LocaleString(entry.getKey()));
            fieldAp.setBackColor("#FFFFFF");
            // Locked in the new, edit, view, submit and audit statuses, so the field shows only
            // its tip, while setFireUpdEvt(true) lets it raise update events.
            fieldAp.setLock("new,edit,view,submit,audit");
            fieldAp.setFireUpdEvt(true);

            TextField textField = new TextField();
            textField.setId(KEY_AUTOTEXT + i);
            textField.setKey(KEY_AUTOTEXT + i);
            textField.setLockedEmptyTip(new LocaleString(entry.getValue()));

            fieldAp.setField(textField);
            headPanelAp.getItems().add(fieldAp);
            i++;
        }

        return headPanelAp;
    }

}
