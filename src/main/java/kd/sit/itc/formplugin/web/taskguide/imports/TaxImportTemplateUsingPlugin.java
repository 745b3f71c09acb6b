/*
 * Runs a modal form where the user picks an import template and a tax unit, downloads an empty
 * template workbook, uploads a filled Excel file and confirms. Defaults come from the show
 * parameters taxgroup, scene and taxUnitId, and the same taxgroup and scene pair selects the
 * template that gates every button except cancel, fills the unique-field text and builds the
 * download. An upload is read row by row: the header row is checked against the template's import
 * fields and its tax items' enable state, and the results are passed through page cache flags that
 * validateImportFile reads once reading ends. Confirming returns a one-entry map of tax unit id to
 * file path to the parent view and closes the form. Columns for the downloaded workbook come from
 * getImportTemplate, which resolves each entry's property from entity metadata or builds one from
 * the tax item's data type.
 */
package kd.sit.itc.formplugin.web.taskguide.imports;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxtaskguide.imports.TaxImportExportTmpDBHelper;
import kd.sit.itc.common.model.ImportField;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.TaxTemplateImportTaxDataEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 纳税数据导入使用 表单插件
 */
public class TaxImportTemplateUsingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {

	private static final Log logger = LogFactory.getLog(TaxImportTemplateUsingPlugin.class);

	/**
	 * Maps eleven data precision ids to decimal scales 0 through 10; createFieldProp looks it up
	 * by the tax item's dataprecision.id for number items, and ids outside these eleven are not in
	 * the map.
	 */
	private static final Map<Long, Integer> dataprecisionMap = new HashMap<>(16);

	static {
		dataprecisionMap.put(1010L, 0);
		dataprecisionMap.put(1020L, 1);
		dataprecisionMap.put(1030L, 2);
		dataprecisionMap.put(1040L, 3);
		dataprecisionMap.put(1050L, 4);
		dataprecisionMap.put(1060L, 5);
		dataprecisionMap.put(1070L, 6);
		dataprecisionMap.put(1080L, 7);
		dataprecisionMap.put(1090L, 8);
		dataprecisionMap.put(1100L, 9);
		dataprecisionMap.put(1110L, 10);
	}

	/**
	 * The upload button gets both a click listener and an upload listener, so its upload events
	 * reach upload() as well as click().
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		this.addClickListeners("btnok", "btncancel", "btndelete", "btndownload", "bntedittemplate");
		// 绑定 添加 基础资料插件控件 的 选择前 过滤事件
		BasedataEdit taxTemplate = this.getView().getControl("taxtemplate");
		BasedataEdit taxUnit = this.getView().getControl("taxunit");
		taxTemplate.addBeforeF7SelectListener(this);
		taxUnit.addBeforeF7SelectListener(this);
		//文件上传
		this.addClickListeners("btnuploadexcel");
		Button button = this.getControl("btnuploadexcel");
		button.addUploadListener(this);

	}

	/**
	 * Fills the template, unique-field text and tax unit before the first bind, so the F7 fields
	 * show defaults without user action.
	 */
	@Override
	public void beforeBindData(EventObject evt) {
		// 回填默认单据模板
		super.beforeBindData(evt);
		selectTemplate();
		setTaxUnit();
	}

	/**
	 * 纳税单位控件默认赋值
	 * @return void
	 */
	private void setTaxUnit() {
		// 参数存在才默认设置纳税单位
		FormShowParameter params = this.getView().getFormShowParameter();
		// The parameter is optional; when absent the tax unit stays empty and clickOK decides
		// whether that is allowed.
		Long id = params.getCustomParam("taxUnitId");
		if (null == id){ return;}
		this.getModel().setValue("taxunit", id);
	}

	@Override
	public void click(EventObject evt) {
		//添加点击事件
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		//校验模板是否维护
		if (!validateTemplateIsNull(key)) {
			return;
		}
		switch (key) {
			case "btndownload":
				// 下载单据模板
				this.downloadFileTemplate();
				break;
			// Clearing filepath is what makes clickOK refuse to confirm until a new file is
			// uploaded; the upload button is shown again to allow it.
			case "btndelete":
				this.getView().setVisible(Boolean.FALSE, "btndelete", "filename");
				this.getModel().setValue("filename", null);
				this.getModel().setValue("filepath", null);
				this.getView().setVisible(Boolean.TRUE, "btnuploadexcel");
				break;
			case "btnok":
				this.clickOK();
				break;
			case "btncancel":
				this.clickCancel();
				break;
			// No break follows, but control only falls into default, which does nothing further.
			case "bntedittemplate":
				this.editTemplate();
			default:
				break;
		}
	}


	/**
	 * Narrows the two F7 lookups: templates to enabled ones of the caller's tax group and scene,
	 * tax units to the ids the caller passed in taxUnitIds.
	 */
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		// 获取当前基础资料字段唯一标识name
		String fieldKey = arg.getProperty().getName();
		// 获取插件参数对象（该插件的窗体视图）
		FormShowParameter params = this.getView().getFormShowParameter();
		// 获取F7列表显示参数
		ListShowParameter listShowParameter = (ListShowParameter) arg.getFormShowParameter();

		switch (fieldKey) {
			case "taxtemplate":
				Object scene = params.getCustomParam("scene");
				Object taxGroup = params.getCustomParam("taxgroup");
				// 需要过滤掉不同场景下绑定的模板
				QFilter qFilter = new QFilter("enable", "=", "1");
				qFilter.and("taxgroup.id", "=", taxGroup);
				qFilter.and("scene", "=", scene);
				listShowParameter.getListFilterParameter().setFilter(qFilter);
				break;
			case "taxunit":
				this.setTaxUnitFilter(params, listShowParameter);
				break;
			default:
				break;
		}
	}

	/**
	 * 纳税单位 过虑
	 *
	 * @param params            参数
	 * @param listShowParameter 表单参数
	 * @return void
	 */
	private void setTaxUnitFilter(FormShowParameter params, ListShowParameter listShowParameter) {
		// The filter is applied as given; whatever taxUnitIds holds decides which tax units can be
		// picked.
		Object ids = params.getCustomParam("taxUnitIds");
		QFilter qFilter = new QFilter("id", "in", ids);
		listShowParameter.getListFilterParameter().setFilter(qFilter);
	}

	@Override
	public void upload(UploadEvent evt) {
		//校验模板是否维护
		if (!validateTemplateIsNull("upload")) {
			return;
		}
		UploadListener.super.upload(evt);
		// Only the first uploaded URL is used; any further files in the same event are ignored.
		Object[] urls = evt.getUrls();
		if (urls.length > 0) {
			IFormView view = this.getView();
			//excel路径
			String url = (String) urls[0];
			IDataModel model = this.getModel();
			//文件服务实例
			FileService service = FileServiceFactory.getAttachmentFileService();
			//校验模板格式
			boolean isSuccess = validateImportFile(view, service, url);
			// On failure the model and button visibility are left as they were, so an earlier
			// accepted file stays in place.
			if (isSuccess) {
				view.setVisible(Boolean.FALSE, "buttonap");
				this.getView().setVisible(Boolean.TRUE, "btndelete", "filename");
				this.getView().setVisible(Boolean.FALSE, "btnuploadexcel");
				//修改控件名称（短文件名）
				model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
				//保存文件全路径到模型
				model.setValue("filepath", url);
			}

		}
	}

	/**
	 * getFileUrlByTemplate returns null when no template matches, in which case no download action
	 * is sent to the client.
	 */
	private void downloadFileTemplate() {
		String downUrl = this.getFileUrlByTemplate();
		if (!StringUtils.isEmpty(downUrl)) {
			IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
			clientViewProxy.addAction("download", downUrl);
		}
	}

	/**
	 * 校验导入文件
	 */
	private boolean validateImportFile(IFormView view, FileService service, String url) {
		boolean isSuccess;
		// The three flags are removed first so results from an earlier upload cannot make this
		// file pass or fail.
		IPageCache pageCache = this.getView().getPageCache();
		pageCache.remove("templatevalidate");
		pageCache.remove("isEmpty");
		pageCache.remove("taxitemenable");
		try (InputStream in = service.getInputStream(url)) {
			// handleRow is called per parsed row; the header check inside it either throws or sets
			// templatevalidate, and a row count below two sets isEmpty.
			new ExcelReader().read(in, new SheetHandler() {
				@Override
				public void handleRow(ParsedRow row) {
					validateTheFirstLineImportFile(row);
					int rowCount = this.getRowCount();
					if (2 > rowCount) {
						pageCache.put("isEmpty", "true");
					}
				}
			});
			// Flags are read only after the whole sheet has been read; a missing key parses as
			// false, so a file whose header row was never reached fails the format check.
			boolean startValidate = Boolean.parseBoolean(pageCache.get("templatevalidate"));
			boolean isEmpty = Boolean.parseBoolean(pageCache.get("isEmpty"));
			String taxItemEnable = pageCache.get("taxitemenable");
			// Order of checks matters: format first, then emptiness, then disabled tax items, so
			// only the first failing condition is reported.
			if (!startValidate) {
				throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板",
						"TaxImportTemplateUsingPlugin_1", "sit-sitbs-formplugin", new Object[0]));
			}
			if (isEmpty) {
				throw new KDBizException(ResManager.loadKDString("上传Excel中未包含任何有效数据，请检查文件内容是否正确后再试。",
						"TaxImportTemplateUsingPlugin_2", "sit-sitbs-formplugin", new Object[0]));
			}
			// taxitemenable holds the disabled item names joined by a full-width comma, put there
			// by checkTaxItemEnable during the header row.
			if (StringUtils.isNotBlank(taxItemEnable)) {
				throw new KDBizException(MessageFormat.format(ResManager.loadKDString("{0}个税项目不是启用状态无法上传，如要上传需启用个税项目，如无需上传请修改导入导出方案配置模板。",
						"TaxImportTemplateUsingPlugin_5", "sit-itc-formplugin", new Object[0]), taxItemEnable));
			}
			isSuccess = true;
		} catch (KDException e) {
			view.showErrorNotification(e.getMessage());
			isSuccess = false;
		} catch (Exception e) {
			logger.error(e);
			view.showErrorNotification(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。",
					"TaxImportTemplateUsingPlugin_1", "sit-sitbs-formplugin", new Object[0]));
			isSuccess = false;
		}
		return isSuccess;
	}


	/**
	 * 选择模板（回填默认单据模板）
	 *
	 * @return void
	 */
	private void selectTemplate() {
		// Queries the same template that validateTemplateIsNull and getFileUrlByTemplate use, from
		// the taxgroup and scene parameters.
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object taxGroup = showParameter.getCustomParam("taxgroup");
		//使用场景
		Object scene = showParameter.getCustomParam("scene");
		DynamicObject template = TaxImportExportTmpDBHelper.queryOneTemplateForTaxImport(taxGroup, scene);
		StringBuilder buffer = new StringBuilder();
		String comma = MultiLangHelper.getMultiLangCommaDelimiter();
		if (null != template) {
			this.getModel().setValue("taxtemplate", template.get("id"));
			DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entries) {
				String isOnly = entry.getString("isonly");
				// Only entries flagged isonly "1" are listed, e.g. entries A (isonly 1), B (0), C
				// (1) give "A" + delimiter + "C".
				if (StringUtils.equals("1", isOnly)) {
					buffer.append(entry.getString("importfield")).append(comma);
				}
			}
		}
		// Removes the last character so the list does not end with the delimiter appended after
		// the final field; with no flagged entries onlyfield is left untouched.
		if (buffer.length() != 0) {
			buffer.deleteCharAt(buffer.length() - 1);
			this.getModel().setValue("onlyfield", buffer.toString());
		}
		// Delete button and file name start hidden because no file has been uploaded yet.
		this.getView().setVisible(Boolean.FALSE, "btndelete", "filename");
	}

	/**
	 * 取消按钮
	 *
	 * @return void
	 */
	private void clickCancel() {
		this.getView().close();
	}

	/**
	 * 确认按钮
	 *
	 * @return void
	 */
	private void clickOK() {

		// filepath is set only by a successful upload and cleared by btndelete, so a blank value
		// means no accepted file.
		String filepath = this.getModel().getDataEntity().getString("filepath");
		// An unset tax unit reads as 0 here and is still returned to the parent as key 0 when the
		// field is not mandatory.
		long taxUnitId = this.getModel().getDataEntity().getLong("taxunit.id");
		if (StringUtils.isBlank(filepath)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请上传文件", "TaxImportTemplateUsingPlugin_0", "sit-sitbs-formplugin", new Object[0]));
			return;
		}
		//获取实体属性
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
		//遍历属性
		for (IDataEntityProperty property : properties) {
			//获取属性名称
			String name = property.getName();
			// The tax unit is required only when its property is marked must-input; the cast
			// assumes the taxunit property is a BasedataProp.
			if ("taxunit".equals(name) && ((BasedataProp) property).isMustInput() && taxUnitId == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择纳税单位", "TaxImportTemplateUsingPlugin_6", "sit-sitbs-formplugin", new Object[0]));
				return;
			}
		}
		// The parent receives a single entry: tax unit id as key, uploaded file path as value.
		Map<Long, String> map =Maps.newHashMapWithExpectedSize(1);
		map.put(taxUnitId, filepath);
		this.getView().returnDataToParent(map);
		this.getView().close();
	}

	/**
	 * 编辑模板
	 *
	 * @return void
	 */
	private void editTemplate() {
		// The null check covers the boxed value; an unselected template reads as 0 and opens
		// nothing.
		Long id = this.getModel().getDataEntity().getLong("taxtemplate.id");
		if (null == id || 0 == id) {
			return;
		}
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("sitbs_taxtemplateview");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxtemplate");
		DynamicObject template = helper.queryOne("issyspreset", id);
		boolean isSysPreset = template.getBoolean("issyspreset");
		// Non-preset templates open editable; preset templates are downgraded to read-only view.
		showParameter.setStatus(OperationStatus.EDIT);
		if (isSysPreset) {
			// 内置的不能编辑
			showParameter.setStatus(OperationStatus.VIEW);
		}
		showParameter.setPkId(id);
		this.getView().showForm(showParameter);
	}


	/**
	 * 校验上传文件的标题行
	 *
	 * @return void
	 */
	private void validateTheFirstLineImportFile(SheetHandler.ParsedRow row) {
		// Uses the template currently selected on the form, which is what the uploaded header is
		// compared against.
		DynamicObject taxTemplate = this.getModel().getDataEntity().getDynamicObject("taxtemplate");
		int headerLine = taxTemplate.getInt("headerlinenumber");
		// Only the row whose number equals the template's header line number is checked; all other
		// rows pass through without validation.
		if (row.getRowNum() == headerLine) {
			//校验个税项目是否全部启用
			checkTaxItemEnable(taxTemplate);
			// The tax item check runs first and only records names in the page cache, so a header
			// that also mismatches still throws the format error.
			if (row.isEmpty() || !checkTemplate(row, this.getModel().getDataEntity().getDynamicObject("taxtemplate"))) {
				throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。",
						"ExportTemplateUsingPlugin_1", "sit-sitbs-formplugin", new Object[0]));
			}
			// Setting this flag is the only way validateImportFile accepts the format.
			IPageCache pageCache = this.getPageCache();
			pageCache.put("templatevalidate", "true");
		}
	}


	/**
	 * 根据选择的模板 校验导入的文件是否符合条件
	 *
	 * @param row      文件标题行数据
	 * @param template 模板
	 * @return boolean
	 */
	private boolean checkTemplate(SheetHandler.ParsedRow row, DynamicObject template) {
		//源数据集合
		DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
		// A set of template field titles, so duplicate titles in entries count once.
		Set<String> templateFields = new HashSet<>(entries.size());
		//遍历源数据
		for (DynamicObject entry : entries) {
			String title = entry.getString("importfield");
			templateFields.add(title);
		}
		//比较数据，取row数据行
		Map<Integer, String> data = row.getData();
		//取行数中数，不重复
		Set<String> valueSet = new HashSet<>(data.values());
		Set<String> headValueSet = new HashSet<>(data.values());
		//处理数据，若数据中含*
		for (String headValue : valueSet) {
			// Stripping removes every asterisk once the value starts or ends with one, e.g. "*A*B"
			// becomes "AB"; values without an edge asterisk are kept as is.
			if (headValue.startsWith("*") || headValue.endsWith("*")) {
				headValue = headValue.replaceAll("\\*", "");
			}
			headValueSet.add(headValue);
		}
		//遍历数据集合
		for (String templateValue : templateFields) {
			//判断数据集合（导入文件数据集合）中是否包含数据集合（根据模板列出所有数据信息）
			if (!headValueSet.contains(templateValue)) {
				return false;
			}
		}
		// On success the raw header map, header line number and template id are stored in the
		// parent view's page cache rather than this form's.
		IPageCache pageCache = this.getView().getParentView().getPageCache();
		String json = JSON.toJSONString(data);
		pageCache.put("head", json);
		pageCache.put("headerLineNumber", template.getString("headerlinenumber"));
		pageCache.put("templateId", template.getString("id"));
		return true;
	}

	/**
	 * 校验个税项目是否全部启用
	 *
	 * @param taxTemplate taxTemplate动态对象
	 */
	private void checkTaxItemEnable(DynamicObject taxTemplate) {
		//源数据集合
		DynamicObjectCollection entries = taxTemplate.getDynamicObjectCollection("entryentity");
		// A set, so an item named by several entries is reported once.
		Set<String> disabledItemNames = new HashSet<>(entries.size());
		Set<Long> itemIds = new HashSet<>(entries.size());
		//遍历源数据
		for (DynamicObject entry : entries) {
			// Entries without a tax item are skipped; if none have one, no query is made.
			DynamicObject taxItem = (DynamicObject) entry.get("taxitem");
			if (null != taxItem) {
				itemIds.add(taxItem.getLong("id"));
			}
		}
		if (CollectionUtils.isEmpty(itemIds)) {
			return;
		}
		String selectProperties = "id,name,enable";
		HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxitem");
		QFilter qFilter = new QFilter("id", "in", itemIds);
		QFilter[] qFilters = {qFilter};
		// One query loads all referenced tax items at once by id.
		DynamicObject[] itemArr = helper.query(selectProperties, qFilters);
		for (DynamicObject item : itemArr) {
			boolean enable = item.getBoolean("enable");
			if (!enable) {
				disabledItemNames.add(item.getString("name"));
			}
		}
		// The cache key is set only when at least one item is disabled, which is what makes
		// validateImportFile reject the upload.
		if (!CollectionUtils.isEmpty(disabledItemNames)) {
			IPageCache pageCache = this.getPageCache();
			String[] array = disabledItemNames.toArray(new String[0]);
			pageCache.put("taxitemenable", StringUtils.join(array, "，"));
		}
	}


	/**
	 * 根据选择的模版显示出文件模版。
	 *
	 * @return String
	 */
	private String getFileUrlByTemplate() {
		// Returns null when no template matches taxgroup and scene; otherwise builds a workbook
		// and returns the URL of the stored file.
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object taxGroup = showParameter.getCustomParam("taxgroup");
		// 使用场景
		Object scene = showParameter.getCustomParam("scene");
		logger.info("-------------------------------*****{},{}", taxGroup, scene);
		DynamicObject template = TaxImportExportTmpDBHelper.queryOneTemplateForTaxImport(taxGroup, scene);
		if (null == template) {
			return null;
		}
		logger.info("-------------------------------*****{},{}", template.get("name"));
		Map<String, Object> params = new HashMap<>(4);
		ArrayList<ImportField> list = getImportTemplate(template);
		params.put("template", list);
		params.put("name", template.getString("name"));
		// 设置标题行行号
		params.put("headerlinenumber", template.getInt("headerlinenumber"));
		// Parameters carry the column list, template name and header line number to the named
		// workbook generator.
		WorkbookInfo workbookInfo = WorkbookInfoGenerator.generateWith("sitTaxResultTemplateExport", params);
		Workbook wb = null;
		try {
			// An empty data list means the workbook holds only the template layout, no data rows.
			wb = ExcelHelper.writeData(workbookInfo, Lists.newArrayList(), new ExportResult(0));
			return ExcelHelper.storeFile(wb, getFileName(template.getString("name")));
		} finally {
			if (wb != null) {
				try {
					wb.close();
				} catch (IOException e) {
					logger.error("TaxImportTemplateUsingPlugin.getFileUrlByTemplate close wb error:", e);
				}
			}
		}
	}


	/**
	 * 获取导入模板
	 *
	 * @param template 模板
	 * @return ArrayList<ImportField>
	 */
	private ArrayList<ImportField> getImportTemplate(DynamicObject template) {
		// 初始化
		ArrayList<ImportField> list = new ArrayList<>(16);
		DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject entry = entries.get(i);
			ImportField importField = new ImportField(entry.getString("importfield"), null);
			String fieldKey = entry.getString("fieldkey");
			long taxItemId = entry.getLong("taxitem.id");
			// Column numbers follow entry order, so the first entry becomes column 0.
			importField.setColNum(i);
			importField.setMustInput(entry.getBoolean("ismustinput"));
			importField.setFieldCode(fieldKey);
			importField.setTaxitemId(taxItemId);
			list.add(importField);
			// The field is added to the list before its property is set; the same object is then
			// filled in by getDynamicProperty.
			getDynamicProperty(entry, importField);
		}
		return list;
	}

	/**
	 * 获取文件名
	 *
	 * @param templateName 模板名称
	 * @return String
	 */
	private String getFileName(String templateName) {
		// Year is padded to four digits and month and day to two, so template "Tax" gives "Tax_" +
		// yyyyMMdd + ".xlsx".
		LocalDate now = LocalDate.now();
		String date = String.format(Locale.ROOT, "%04d", now.getYear()) + String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
		return String.format("%s_%s%s", templateName, date, ".xlsx");
	}


	/**
	 * 为导入字段设置属性：系统字段取实体属性，个税项目按数据类型创建属性
	 *
	 * @param entry       模板分录
	 * @param importField 导入字段
	 * @return void
	 */
	private void getDynamicProperty(DynamicObject entry, ImportField importField) {
		Object property = null;
		BasedataEntityType basedataEntityType = null;
		DynamicProperty dynamicProperty = null;
		// A non-empty fieldkey marks a system field resolved from entity metadata; otherwise the
		// field is built from its tax item.
		String fieldkey = entry.getString("fieldkey");
		// --- 1. 系统字段：按字段标识读取实体属性
		DynamicObject taxItem = entry.getDynamicObject("taxitem");
		if (HRStringUtils.isNotEmpty(fieldkey)) {
			logger.info("kd/sit/itc/formplugin/web/taskguide/imports/TaxImportTemplateUsingPlugin.java:fieldkey-----{}", fieldkey);
			TaxTemplateImportTaxDataEnum enumBySystemFieldNumber = TaxTemplateImportTaxDataEnum.getEnumBySystemFieldNumber(fieldkey);
			logger.info("kd/sit/itc/formplugin/web/taskguide/imports/TaxImportTemplateUsingPlugin.java:543-----{}", enumBySystemFieldNumber);
			// A fieldkey with no matching enum value leaves the import field without a property.
			if (null == enumBySystemFieldNumber) {
				return;
			}
			String entityName = enumBySystemFieldNumber.getEntityName();
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
			Map<String, IDataEntityProperty> allFieldProperties = dataEntityType.getAllFields();
			// 字段标识中含主实体名称时去掉该前缀
			if (fieldkey.contains(entityName)) {
				fieldkey = fieldkey.replace(entityName + ".", "");
			}
			String[] fieldCodes = fieldkey.split("\\.");
			// Walks the dotted path: the first segment is read from all fields of the main entity,
			// later ones from the base data type reached so far.
			for (int i = 0; i < fieldCodes.length; i++) {
				String field = fieldCodes[i];
				if (i == 0) {
					property = allFieldProperties.get(field);
				} else {
					if (basedataEntityType != null) {
						property = basedataEntityType.getProperty(field);
					}
				}
				// A base data property moves the lookup into its referenced type, e.g.
				// "org.number" resolves "org" then looks up "number" there; any other
				// DynamicProperty ends the walk.
				if (property instanceof BasedataProp) {
					basedataEntityType = (BasedataEntityType) ((BasedataProp) property).getComplexType();
				} else if (property instanceof DynamicProperty) {
					dynamicProperty = (DynamicProperty) property;
					break;
				}
			}
			// If the path ends on a base data property or a segment is not found, dynamicProperty
			// is still null and null is set.
			importField.setProperty(dynamicProperty);
			return;
		}

		// ---- 2. 创建导入属性
		FieldProp fieldProp = createFieldProp(taxItem);
		importField.setProperty(fieldProp);

	}

	/**
	 * 创建导入属性
	 *
	 * @param taxItemDy 个税项目
	 * @return FieldProp
	 */
	public FieldProp createFieldProp(DynamicObject taxItemDy) {
		// 根据数据类型动态设置字段
		Long dataTypeId = taxItemDy.getLong("datatype.id");

		// Every property is named by the tax item id and aliased by its name; the data type id
		// chooses the property class.
		if (SitDataTypeEnum.NUMBER.getId() == dataTypeId) {
			// 数值型
			DecimalProp decimalProp = new DecimalProp();
			decimalProp.setName(taxItemDy.getString("id"));
			decimalProp.setAlias(taxItemDy.getString("name"));
			// The scale comes from dataprecisionMap via the item's precision id.
			decimalProp.setScale(dataprecisionMap.get(taxItemDy.getLong("dataprecision.id")));
			return decimalProp;
		} else if (SitDataTypeEnum.TEXT.getId() == dataTypeId) {
			// 文本型
			TextProp textProp = new TextProp();
			textProp.setName(taxItemDy.getString("id"));
			textProp.setAlias(taxItemDy.getString("name"));
			return textProp;
		} else if (SitDataTypeEnum.INTEGER.getId() == dataTypeId) {
			// 整形型
			IntegerProp integerProp = new IntegerProp();
			integerProp.setName(taxItemDy.getString("id"));
			integerProp.setAlias(taxItemDy.getString("name"));
			return integerProp;
		} else if (SitDataTypeEnum.DATE.getId() == dataTypeId) {
			// 日期
			DateTimeProp dateTimeProp = new DateTimeProp();
			dateTimeProp.setName(taxItemDy.getString("id"));
			dateTimeProp.setAlias(taxItemDy.getString("name"));
			return dateTimeProp;
		} else if (SitDataTypeEnum.BOOLEAN.getId() == dataTypeId) {
			// 布尔型
			BooleanProp booleanProp = new BooleanProp();
			booleanProp.setName(taxItemDy.getString("id"));
			booleanProp.setAlias(taxItemDy.getString("name"));
			return booleanProp;
		} else  {
			// 数值型;
			DecimalProp decimalProp = new DecimalProp();
			decimalProp.setName(taxItemDy.getString("id"));
			decimalProp.setAlias(taxItemDy.getString("name"));
			decimalProp.setScale(taxItemDy.getInt("currency.amtprecision"));
			return decimalProp;
		}
	}

	/**
	 * 校验单据模板是否维护
	 *
	 * @param key 控件标识
	 * @return boolean
	 */
	private boolean validateTemplateIsNull(String key) {
		// Cancel is exempt so the form can always be closed even with no template configured.
		if (key.equals("btncancel")) {
			return true;
		}
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Object taxGroup = showParameter.getCustomParam("taxgroup");
		// 使用场景
		Object scene = showParameter.getCustomParam("scene");
		// Looks up the template by taxgroup and scene each time it is called, so a template
		// configured while the form is open is found on the next click.
		DynamicObject template = TaxImportExportTmpDBHelper.queryOneTemplateForTaxImport(taxGroup, scene);
		if (null == template) {
			this.getView().showErrorNotification(ResManager.loadKDString("导入模板不存在，请先配置对应的模板。",
					"TaxImportTemplateUsingPlugin_4", "sit-itc-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
}
