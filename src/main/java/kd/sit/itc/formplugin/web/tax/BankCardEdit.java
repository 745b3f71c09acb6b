/*
 * Edits the tax file's bank card record, which refers to a person's bank card and copies the
 * holder name, deposit-bank province and card version from it. These values are filled from
 * hrpi_perbankcard when the form opens in view or add-new mode. They are filled again when a card
 * is picked from the sitbs_perbankcardf7 list, which opens on a click on the username field.
 * Blanking the username clears every copied field.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 银行卡表单插件
 */
public class BankCardEdit extends AbstractTaxFileBasePlugin {
	private static final String USER_NAME = "username";
	private static final String BANK_CALLBACK = "bank_callback";
	private static final String HRPI_PERBANKCARD = "hrpi_perbankcard";
	private static final String BANK_CARD_F7 = "sitbs_perbankcardf7";
	private static final String PERBANKCARDVID = "perbankcardvid";
	private static String PROVINCENAME = "provincename";
	private static String PERBANKCARD= "perbankcard";
	private static String TAXFILEID = "taxfileid";
	/**
	 * 注册事件监听
	 * 
	 * @param eventObject
	 *            事件对象
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		this.addClickListeners(USER_NAME);
	}

	/**
	 * 数据绑定之前
	 * 
	 * @param eventObject
	 *            事件对象
	 */
	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
		// 如果是查看状态下
		if(viewStatus.equals(OperationStatus.VIEW)) {
			// 页面传参数
			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			// In view mode, a positive itc_bankcard id in relateFileIds is used directly when
			// taxDataBasicId is present. Otherwise the current version for the taxfileboid file is
			// queried.
			if(map != null && map.get(TAXFILEID) != null) {
				Object taxDataBasic = map.get("taxDataBasicId");
				HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_bankcard");
				Map<String, Long> relateFileIds = (Map<String,Long>)map.get("relateFileIds");
				QFilter filter;
				if(null != taxDataBasic && null != relateFileIds &&  null !=relateFileIds.get("itc_bankcard") && BaseDataConverter.convert(relateFileIds.get("itc_bankcard"), Long.class)>0){
					filter = new QFilter("id", "=", relateFileIds.get("itc_bankcard"));
				}else{
					filter = new QFilter("taxfile", "=", BaseDataConverter.convert(map.get("taxfileboid"), Long.class) );
					filter.and("iscurrentversion", "=", "1");
				}

				// Rows are ordered by createtime and only the first row's card is used. With no
				// rows, the form keeps its bound values.
				DynamicObject[] dynamicObjects = serviceHelper.query("id,taxfile,perbankcard", new QFilter[]{filter}, "createtime");
				if(dynamicObjects != null && dynamicObjects.length > 0) {
					long perbankcard = dynamicObjects[0].getLong("perbankcard.id");
					queryBankInfoAndInit(perbankcard);
				}
			}
		} else if(viewStatus.equals(OperationStatus.ADDNEW)){
			IDataModel model = this.getView().getModel();
			// In add-new mode, a card already in the model is re-read so the copied fields get
			// filled. The changed flag is then reset so this fill does not count as an edit.
			if(model.getValue(PERBANKCARD) != null){
				 DynamicObject dynamicObject = (DynamicObject)model.getValue(PERBANKCARD);
				 queryBankInfoAndInit(dynamicObject.getLong("id"));
				this.getModel().setDataChanged(false);
			}
		}
	}

	/**
	 * Copies holder name, localized province name and source version from the card into the model;
	 * a missing name or province becomes an empty string. An id of 0 means no card, and nothing
	 * changes.
	 */
	private void queryBankInfoAndInit(long perbankcard) {
		if(perbankcard == 0) {
			return;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
		DynamicObject bankCard = helper.queryOne("id,boid,username,bankdeposit,bankdeposit.province,bankdeposit.province.name, sourcevid", new QFilter[] { new QFilter("id", "=", perbankcard)});
		Object name = bankCard.get("bankdeposit.province.name");
		String username = bankCard.getString("username");
		IDataModel model = this.getView().getModel();
		model.setValue(PROVINCENAME, name == null ? "" : ((OrmLocaleValue) name).getLocaleValue());
		model.setValue(PERBANKCARD, perbankcard);
		model.setValue(USER_NAME, username == null ? "" : username);
		model.setValue(PERBANKCARDVID, bankCard.getLong("sourcevid"));
	}

	/**
	 * 控件点击事件
	 * 
	 * @param evt
	 *            事件对象
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// Only the username control opens the card list; registerListener subscribes it to clicks.
		if (USER_NAME.equals(control.getKey())) {
			openList();
		}
	}

	/**
	 * 属性值变化
	 * 
	 * @param e
	 *            属性值变化事件对象
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		switch (name) {
		case USER_NAME:
			String username = (String) this.getModel().getValue(USER_NAME);
			// An empty or whitespace-only name clears card, card version and province together, so
			// the record never keeps a card without a holder.
			if (StringUtils.isBlank(username)) {
				// 户名清空时，同时清空银行卡及省份
				this.getModel().setValue(PERBANKCARD, null);
				this.getModel().setValue(PERBANKCARDVID, null);
				this.getModel().setValue(PROVINCENAME, null);
				this.getView().updateView();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 打开银行卡f7列表
	 */
	private void openList() {
		// The list opens single-select, and the chosen rows come back in closedCallBack under
		// BANK_CALLBACK.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(BANK_CARD_F7, false, 2);
		listShowParameter.setCaption(ResManager.loadKDString("请选择银行卡", "BankCardEdit_1", "sit-itc-formplugin", new Object[0]));
		listShowParameter.setCloseCallBack(new CloseCallBack(this, BANK_CALLBACK));
		// 添加过滤条件，银行卡当前生效、非删除状态
		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
		// Limits the list to non-deleted, current-version cards. When a personid parameter is
		// given, it also limits to that person's cards; personid must be a numeric String because
		// it is cast and parsed.
		filters.add(new QFilter("isdelete", "=", "0"));
		filters.add(new QFilter("iscurrentversion", "=", "1"));
		// 用于过滤人员本人的卡
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		if (map != null && map.get("personid") != null) {
			filters.add(new QFilter("person.id", "=", Long.valueOf((String) map.get("personid"))));
		}
		this.getView().showForm(listShowParameter);
	}
	/**
	 * 弹出框关闭回调
	 *
	 * @param closedCallBackEvent
	 *            事件对象
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case BANK_CALLBACK:
				setBankCardParam(closedCallBackEvent);
				break;
			default:
				break;
		}
	}
	/**
	 * 设置银行卡参数
	 *
	 * @param closedCallBackEvent
	 *            事件对象
	 */
	private void setBankCardParam(ClosedCallBackEvent closedCallBackEvent) {
		ListSelectedRowCollection returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		// Only the first selected row is used. A null or empty selection changes nothing but still
		// refreshes the view.
		if(returnDataCollection != null && returnDataCollection.size() > 0) {
			long perbankcardId = (Long) returnDataCollection.get(0).getPrimaryKeyValue();
			HRBaseServiceHelper helper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
			QFilter qFilter = new QFilter("id", "=", perbankcardId);
			DynamicObject bankCard = helper.queryOne("id,boid,username,bankdeposit,bankdeposit.province,bankdeposit.province.name,sourcevid", qFilter);
			IDataModel model = this.getView().getModel();
			Object name = bankCard.get("bankdeposit.province.name");
			String username = bankCard.getString(USER_NAME);
			model.setValue(PERBANKCARD, perbankcardId);
			model.setValue(PERBANKCARDVID, bankCard.getLong("sourcevid"));
			model.setValue(PROVINCENAME, name == null ? "" : ((OrmLocaleValue) name).getLocaleValue());
			model.setValue(USER_NAME, username == null ? "" : username);

			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			// After the card fields are copied as in queryBankInfoAndInit, the taxfileid custom
			// param, when present, also sets taxfile.
			if (map != null && map.get(TAXFILEID) != null) {
				model.setValue("taxfile", map.get(TAXFILEID));
			}
		}
		this.getView().updateView();
	}
}
