/*
 * Runs an entry Excel import as a scheduled task. execute builds an EntryImportContext, fills it
 * from the task's parameter map and hands it to an EntryImportStarter to start. initImportContext
 * restores the submitting RequestContext on the worker thread and optionally loads a template with
 * its field settings and unique keys. It then copies file, form and sheet details from the map,
 * resolves the form view and entry field metadata, and builds user plugins. The afterInitContext
 * plugin event is fired last. On any failure the starter is ended with the error, which is
 * rethrown as a KDException, and progress is always reported as 100.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextDto;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;

public class EntryExcelImportTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(EntryExcelImportTask.class);

	/**
	 * Returns no message handler for this task.
	 */
	@Override
	public MessageHandler getMessageHandle() {
		return null;
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The context and starter are created outside the try so that catch and finally can reach
		// them even when initialisation fails partway.
		EntryImportContext importContext = new EntryImportContext();
		// Set here as well as in initImportContext, so the starter still knows the task id if
		// initialisation throws before reaching that point.
		importContext.setTaskid(this.taskId);
		EntryImportStarter importStart = new EntryImportStarter(importContext);
		try {
			// Initialisation, including the afterInitContext plugin event, must finish before
			// start; if it throws, the import is never started.
			initImportContext(importStart, map);
			importStart.start();

		} catch (Throwable e) {
			LOGGER.error("EntryExcelImportTask_recievered_Exception", e);
			try {
				// The failure is passed to the starter; an error thrown by this cleanup is only
				// logged, so the original throwable is still the one rethrown.
				importStart.end(true, true, e);
			} catch (Exception ee) {
				LOGGER.error(ee);
			}
			// Catching Throwable means JVM errors are also wrapped, with the original kept as the
			// cause.
			throw new KDException(new ErrorCode("001", "BigExcelImportTask_start failed."), "", e);
		} finally {
			// Runs on both success and failure, so the end time is recorded either way.
			importContext.getExtOption().put("userEndTime", System.currentTimeMillis());
			feedbackProgress(100);
		}
	}

	/**
	 * Mutates the map: requestContext is removed, then the remaining keys (formId, pageId,
	 * fileUrl, fileSize, totalRow, startRowNum, effectSheetNames and others) are copied into the
	 * context.
	 */
	private void initImportContext(EntryImportStarter importStart, Map<String, Object> map) {
		EntryImportContext importContext = importStart.getImportContext();

		// 读取系统参数中设置的字段置空标记符
		QFilter[] qFilters = null;
		// With no filters, a single record of the system parameter entity is loaded; if none
		// exists, the set-null marker stays unset.
		DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
		if (sysparam != null) {
			String setNullIdentify = sysparam.getString("setnullparam");
			importContext.setSetNullIdentify(setNullIdentify);
		}

		// 储存request_context
		Object sourceRc = map.remove("requestContext");
		// The value may arrive as a RequestContext object or as its JSON text; either way it
		// becomes the current thread's context, so later service calls run under the submitting
		// user.
		if (sourceRc instanceof RequestContext) {
			RequestContext.set((RequestContext) sourceRc);
		} else {
			RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
		}
		MethodUtil.syncRequestTraceId(RequestContext.get());
		LOGGER.info("BigExcelImportTask_started!trace_id={}", RequestContext.get().getTraceId());
		LOGGER.info("EntryExcelImportTask_execute(),map:{}", map);

		importContext.setRc(RequestContext.get());
		importContext.setImportLog(new ImportLog());
		importContext.setExtOption(initExtOption(map));
		importContext.setTaskid(this.taskId);

		// 模板设置
		String tplpkid = (String) map.get("tplpkid");
		if (HRStringUtils.isNotEmpty(tplpkid)) {
			importContext.setTplPkid(Long.parseLong(tplpkid));
			importContext.setTpl(EntryTemplateConfService.load(importContext.getTplPkid()));
			importContext.setTplFieldConfig(EntryTemplateConfService.getTplFieldConfig(importContext.getTpl()));
			importContext.setTplType("config");

			String mainentityuniqueval = importContext.getTpl().getString("mainentityuniqueval");
			if (HRStringUtils.isNotEmpty(mainentityuniqueval)) {
				// The template's unique-field setting is comma-separated, e.g. "number,name" gives
				// the list [number, name].
				String[] split = HRStringUtils.split(mainentityuniqueval, true, ',');
				importContext.setUniqueFields(MethodUtil.arrayToList(split));
			}
		} else {
			// Appends to the context's default empty list rather than replacing it.
			importContext.getUniqueFields().add("id");
		}
		// 组织映射
		importContext.setOrgMap((Map) map.get("orgMap"));
		importContext.setEntryKey((String) map.get("entryKey"));
		importContext.setAppId((String) map.get("appId"));
		importContext.setServiceAppId((String) map.get("ServiceAppId"));
		importContext.setMainFormId((String) map.get("formId"));
		importContext.setPageId((String) map.get("pageId"));
		Object fileSize = map.get("fileSize");
		// Going through String.valueOf accepts either a number or its text, e.g. 2048 or "2048"
		// both become 2048L.
		importContext.setFileSize(Long.valueOf(String.valueOf(fileSize)));
		importContext.setFilePath((String) map.get("fileUrl"));
		importContext.setFileLocalPath((String) map.get("fileLocalUrl"));
		importContext.setFileName((String) map.get("fileName"));
		importContext.setTotalRowCount((Integer) map.get("totalRow"));
		importContext.setDefaultBaseinfoformat((String) map.get("defaultBaseinfoFormat"));
		// The extension keeps its dot: a path ending "data.xlsx" gives ".xlsx"; the path must
		// contain a dot.
		importContext.setFileType(
				importContext.getFilePath().substring(importContext.getFilePath().lastIndexOf(".")));
		// The entity type is read again in initUserPlugin, so it must be set before that call.
		importContext.setEntityType(MetadataServiceHelper.getDataEntityType(importContext.getMainFormId()));
		importContext.setTask(this);
		// The view must exist before the base-data and entry-field lookups below and before plugin
		// creation, all of which read it.
		importContext.setFormView(initFormView((String) map.get("pageId"), (String) map.get("formId")));
		// Unboxed into an int, so startRowNum must be present; it replaces the context default of
		// 5.
		importContext.setStartRowNum((Integer) map.get("startRowNum"));
		importContext.setCaptions((List) map.get("entryHeader"));
		importContext.setEntryName((String) map.get("entryName"));

		// effectSheetNames is JSON array text; the first entry becomes the working sheet, e.g.
		// ["Sheet1","Sheet2"] gives Sheet1.
		importContext.setEffectSheetNames(JSONObject.parseArray((String) map.get("effectSheetNames"), String.class));
		importContext.setSheetName(importContext.getEffectSheetNames().get(0));
		// 设置分录的baseData主类字段
		importContext.setBdFieldMainPropName(
				ExportEntryDataHelper.getEntryBdMainProp(importContext.getFormView(), importContext.getEntryKey()));
		// 设置分录的字段信息
		importContext.setEntryAllFields(
				ExportEntryDataHelper.getEntryAllField(importContext.getFormView(), importContext.getEntryKey()));

		// Called after the template, ext options, entity type, entry key and form view are set,
		// because plugin creation reads all of them.
		initUserPlugin(importContext, (String) map.get("importPlugin"));

		AfterInitContextDto dto = new AfterInitContextDto(importContext);
		// Fired last so plugins see a fully populated context and can adjust it before the import
		// starts.
		HREntryImpPluginEngine.fireImptPluginEvent(importStart, "afterInitContext", dto);
	}

	/**
	 * Reuses the page's open view from the session when there is one, otherwise creates a fresh
	 * view of the main form; in both cases the controller's listeners are registered.
	 */
	private IFormView initFormView(String pageId, String mainFormId) {
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			view = HIESUtil.createEntityFormView(mainFormId);
		}
		IFormController srv = view.getService(IFormController.class);
		srv.registerListener();
		return view;
	}

	/**
	 * Only userStartTime and extParam are carried over from the map; submitOP is always "save".
	 */
	private Map<String, Object> initExtOption(Map<String, Object> map) {
		Map<String, Object> option = new HashMap<>();
		option.put("userStartTime", map.get("userStartTime"));
		option.put("extParam", map.get("extParam"));
		option.put("submitOP", "save");
		return option;
	}

	/**
	 * Template plugins are read only when a template was loaded; oPlugins comes from the map's
	 * importPlugin entry.
	 */
	private void initUserPlugin(EntryImportContext entryImportContext, String oPlugins) {

		String tplPlugins = null;
		if (entryImportContext.getTpl() != null) {
			tplPlugins = entryImportContext.getTpl().getString("plugin");
		}

		List<HREntryImportPlugin> hrImportPlugin = UserEntryImportPluginUtil.getHREntryImportPlugin(oPlugins, tplPlugins,
				(String) entryImportContext.getExtOption().get("extParam"), entryImportContext.getCustomParams(),
				entryImportContext.getEntityType().getName(), entryImportContext.getEntryKey(),
				entryImportContext.getFormView(), entryImportContext.getFormView().getModel(),
				entryImportContext.getTplType());

		entryImportContext.setUserPluginInstances(hrImportPlugin);
	}

}
