/*
 * Before data binding, copies three task counts from a map the opener passed in as a custom
 * parameter into the form's fields.
 */
package kd.sit.itc.formplugin.web.taxtask;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TaxTaskProcessViewPlugin extends AbstractFormPlugin {
	
	@SuppressWarnings("unchecked")
	@Override
	public void beforeBindData(EventObject eventObject) {
		FormShowParameter param = this.getView().getFormShowParameter();
		Map<String, Integer> resultMap = (Map<String, Integer>)param.getCustomParam("resultMap");
		// Without the map, the fields keep their existing model values.
		if (resultMap==null)
			return;
		Integer finishedNum = resultMap.get("finishedNum");
		Integer notdeclaredNum = resultMap.get("notdeclaredNum");
		Integer declaredNum = resultMap.get("declaredNum");
		// A missing count shows as 0. For example, a map holding only declaredNum=5 sets
		// finishedNum and notdeclaredNum to 0.
		this.getModel().setValue("finishedNum", finishedNum==null ? 0 : finishedNum);
		this.getModel().setValue("notdeclaredNum", notdeclaredNum==null ? 0 : notdeclaredNum);
		this.getModel().setValue("declaredNum", declaredNum==null ? 0 : declaredNum);
	}
	
}
