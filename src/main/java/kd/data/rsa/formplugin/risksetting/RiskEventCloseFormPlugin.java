/*
 * Collects a close explanation in a child form and, when btnok is clicked, returns it to the
 * parent in a map together with the pkid custom parameter from the show parameters, then closes
 * the form.
 */
package kd.data.rsa.formplugin.risksetting;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RiskEventCloseFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			returnData();
		}
	}

	protected void returnData() {
		IFormView view = this.getView();
		Map<String, Object> para = new HashMap<>();
		para.put("closeexplain", getModel().getValue("closeexplain"));
		para.put("pkid", view.getFormShowParameter().getCustomParam("pkid"));
		// The parent reads the keys closeexplain and pkid from this map.
		this.getView().returnDataToParent(para);
		this.getView().close();
	}
}
