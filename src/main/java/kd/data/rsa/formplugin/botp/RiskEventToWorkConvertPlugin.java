/*
 * After a risk event is converted into a work order, fills each generated target bill with the id
 * of its source risk event and the id of the risk linked to that event. For every target bill it
 * walks the source rows, loads each risk event from rsa_riskevent, and writes the last values
 * found into riskeventidlong and riskidlong.
 */
package kd.data.rsa.formplugin.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 风险事件单据生成派工单
 */
public class RiskEventToWorkConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String targetEntityNumber = getTgtMainType().getName(); //获取目标单据标识
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber); //获取目标单据数据包
        for (ExtendedDataEntity billDataEntity : billDataEntitys) { //循环处理目标单据数据包
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource"); //获取源单数据包
            Object riskEventId = null;
            Object riskId = null;
            for (DynamicObject srcDy : srcData) { //循环处理风险事件源单，取最后一个源单的值
                riskEventId = srcDy.get("id");
                if (riskEventId != null) {
                    // Each source row costs one load from rsa_riskevent, which is needed to reach
                    // the event's risk reference.
                    DynamicObject riskEvent = BusinessDataServiceHelper.loadSingle(riskEventId, "rsa_riskevent");
                    if (riskEvent.get("risk") != null) {
                        // riskId is not cleared per row, so a later event with no risk keeps the
                        // risk id found for an earlier one.
                        riskId = riskEvent.get("risk_id");
                    }
                }
            }
            DynamicObject targetBill = billDataEntity.getDataEntity(); //获取目标单据数据包的数据实体
            // With no source rows, both fields are set to null.
            targetBill.set("riskidlong", riskId);
            targetBill.set("riskeventidlong", riskEventId);
        }
    }

}
