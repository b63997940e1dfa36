/*
 * Drives a dialog that closes a batch of risk records. When the form opens, init reads the
 * caller's risk ids as a JSON array of longs, checks them and stores the raw JSON in the model
 * field riskjson_tag. Pressing btnok runs submitCloseRisk, which parses that field again and
 * requires a close explanation. It rejects the batch if any risk still has an unfinished
 * evaluation, then moves every selected risk from status C to D, recording the explanation, time
 * and current user. On success "submit" goes back to the parent and the dialog closes; any failure
 * is shown as an error notification and logged.
 */
package kd.data.rsa.formplugin.risksetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.helper.RiskHelper;

/**
 * 风险关闭
 */
public class RiskCloseFormPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(RiskCloseFormPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//初始化
		this.init();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//添加点击监听
		this.addClickListeners("btnok");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IFormView view = this.getView();
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		//确定
		if (StringUtils.equals("btnok", key)) {
			// Business errors show their own message, while any other exception is wrapped in a
			// generic message with its text; in both cases the dialog stays open so the user can
			// correct the input.
			try {
				//处理提交关闭逻辑
				this.submitCloseRisk();
				// Reached only when submitCloseRisk throws nothing, so the parent gets "submit"
				// only after the records are saved.
				view.returnDataToParent("submit");
				view.close();
			} catch (KDBizException e) {
				view.showErrorNotification(e.getMessage());
				logger.error("[DATA-RSA] SubmitCloseRisk operate error!", e);
			}catch (Exception e) {
				view.showErrorNotification(String.format(ResManager.loadKDString("操作异常。错误信息:%s", "RiskCloseFormPlugin_0", "data-rsa-formplugin", new Object[0]), e.getMessage()));
				logger.error("[DATA-RSA] SubmitCloseRisk operate error!", e);
			}
		}
	}

	/**
	 * @description 初始化
	 */
	private void init() {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String riskJson = view.getFormShowParameter().getCustomParam("riskjson");
		// On a missing parameter, an empty list or JSON that does not parse, riskjson_tag is never
		// set, so a later submit fails with the empty risk data error.
		if(StringUtils.isEmpty(riskJson)) {
			view.showErrorNotification(ResManager.loadKDString("初始化失败。", "RiskCloseFormPlugin_1", "data-rsa-formplugin", new Object[0]));
			logger.error("[DATA-RSA] CloseRisk init error!");
			return;
		}
		try {
			List<Long> riskIdList = JSON.parseObject(riskJson, new TypeReference<List<Long>>() {
			}, new Feature[0]);
			if(riskIdList.isEmpty()) {
				view.showErrorNotification(ResManager.loadKDString("初始化失败。", "RiskCloseFormPlugin_1", "data-rsa-formplugin", new Object[0]));
				logger.error("[DATA-RSA] CloseRisk riskIdList isEmpty!");
				return;
			}
		}catch (Exception e) {
			view.showErrorNotification(ResManager.loadKDString("初始化失败。", "RiskCloseFormPlugin_1", "data-rsa-formplugin", new Object[0]));
			logger.error("[DATA-RSA] CloseRisk Json parse error!", e);
			return;
		}
		// The string is stored rather than the parsed list, which is why submitCloseRisk parses it
		// a second time.
		model.setValue("riskjson_tag", riskJson);

	}
	
	/**
	 * @description 处理提交关闭逻辑
	 */
	private void submitCloseRisk() {
		IDataModel model = this.getModel();
		// One timestamp and one user id are taken up front and written to every record in the
		// batch.
		Date date = new Date();
		long userId =  RequestContext.get().getCurrUserId();
		String riskJson = (String) model.getValue("riskjson_tag");
		String closeExplain = (String) model.getValue("closeexplain");
		// The explanation is checked before the ids, so a dialog with both missing reports the
		// empty explanation.
		if(StringUtils.isEmpty(closeExplain)) {
			logger.error("[DATA-RSA] SubmitCloseRisk closeExplain isEmpty!");
			throw new KDBizException(ResManager.loadKDString("关闭说明为空，请查看对应数据。", "RiskCloseFormPlugin_2", "data-rsa-formplugin", new Object[0]));
		}
		if(StringUtils.isEmpty(riskJson)) {
			logger.error("[DATA-RSA] SubmitCloseRisk riskJson isEmpty!");
			throw new KDBizException(ResManager.loadKDString("风险数据为空。", "RiskCloseFormPlugin_3", "data-rsa-formplugin", new Object[0]));
		}
		List<Long> riskIdList;
		try {
			riskIdList = JSON.parseObject(riskJson, new TypeReference<List<Long>>() {
			}, new Feature[0]);
		}catch (Exception e) {
			logger.error("[DATA-RSA] SubmitCloseRisk Json parse error!", e);
			throw new KDBizException(ResManager.loadKDString("解析风险编号集合失败，请查看对应json数据。", "RiskCloseFormPlugin_4", "data-rsa-formplugin", new Object[0]));
		}
		//检查有无未完成的风险评估流程
		List<Map<String, String>> riskMapList = RiskHelper.checkDoingEval(riskIdList);
		// Any entry returned by RiskHelper.checkDoingEval blocks the whole batch, and no record is
		// changed.
		if(!riskMapList.isEmpty()) {
			logger.error("[DATA-RSA] SubmitCloseRisk checkDoingEval error!");
			throw new KDBizException(ResManager.loadKDString("所选的风险还有未完成的风险评估流程。", "RiskCloseFormPlugin_5", "data-rsa-formplugin", new Object[0]));
		}
		QFilter idFilter = new QFilter("id", "in", riskIdList);
		//只处理已登记状态的风险
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        Map<Object, DynamicObject> riskDyMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", new QFilter[]{idFilter, billStatusFilter});
        // All-or-nothing: the number of records matching both an id and status C must equal the
        // number of ids. For example, ids [1,2,3] where 3 is no longer in C give 2 matches, so
        // nothing is updated and the error below is thrown.
        if(!riskDyMap.isEmpty() && riskDyMap.size() == riskIdList.size()) {
        	// The same two filters reload the records with only the fields being written, and
        	// these loaded objects are the ones saved.
        	DynamicObject[] riskDys = BusinessDataServiceHelper.load("rsa_risk", "id,billstatus,closedesc,modifytime,modifier", new QFilter[]{idFilter, billStatusFilter});
            for (DynamicObject riskDy : riskDys) {
            	riskDy.set("closedesc", closeExplain);
            	riskDy.set("billstatus", "D");
            	riskDy.set("modifytime", date);
            	riskDy.set("modifier", userId);
			}
            // A single update saves the whole batch after every record's fields are set.
            SaveServiceHelper.update(riskDys);
        }else {
        	logger.error("[DATA-RSA] SubmitCloseRisk riskIdList data size is error!");
			throw new KDBizException(ResManager.loadKDString("所选的风险存在数据被删除或单据状态不是已登记状态的情况，请重新选择。", "RiskCloseFormPlugin_6", "data-rsa-formplugin", new Object[0]));
        }
	}
}
