/*
 * After a risk is converted into a work order, copies the source risk's id into the riskidlong
 * field of each generated bill of the target entity. When there are several source rows, the last
 * row's id is used.
 */
package kd.data.rsa.formplugin.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 风险单据生成派工单
 */
public class RiskToWorkConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String targetEntityNumber = getTgtMainType().getName(); //获取目标单据标识
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber); //获取目标单据数据包
        for (ExtendedDataEntity billDataEntity : billDataEntitys) { //循环处理目标单据数据包
            List<DynamicObject> srcDyList = (List<DynamicObject>) billDataEntity.getValue("ConvertSource"); //获取源单数据包
            Object riskId = null;
            for (DynamicObject srcDy : srcDyList) { //循环处理风险源单，取最后一个源单的id
                riskId = srcDy.get("id");
            }
            DynamicObject targetBill = billDataEntity.getDataEntity(); //获取目标单据数据包的数据实体
            // If the bill has no source rows, riskId stays null and the field is set to null.
            targetBill.set("riskidlong", riskId);
        }
    }

}
