/*
 * Prepares and runs an entry export against a shared EntryExportContext. initContext must be
 * called first. It restores the RequestContext from the parameters, opens the page's form view and
 * parses the page's custom parameters. It also optionally loads a configured template and builds
 * the user export plugins. Then one of two start methods runs. startCurrentTpl builds headers from
 * the form, lets plugins change them and writes the workbook with EntryExcelCurrentTplGenerator.
 * startConfigTpl builds, fills and uploads a workbook from the loaded template. Both write the
 * download url and elapsed seconds into the caller's map and rethrow any failure after logging it.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.template.EntryExcelCfgTplGenerator;
import kd.hrmp.hies.entry.business.template.EntryExcelCurrentTplGenerator;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextDto;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class EntryExportStarter {
	private static final Log LOGGER = LogFactory.getLog(EntryExportStarter.class);

	/**
	 * Filled by initContext and read by both start methods, so initContext must run first.
	 */
	private EntryExportContext entryExportContext;

	public EntryExportStarter(EntryExportContext context) {
		this.entryExportContext = context;
	}

	public void initContext(Map<String, Object> params) {

		// Removed before the parameters are serialized to the log, so the context is not logged.
		Object sourceRc = params.remove("requestContext");
		LOGGER.info("startExportExcel_params:" + JSONObject.toJSONString(params));
		if (sourceRc instanceof RequestContext) {
			RequestContext.set((RequestContext) sourceRc);
		} else {
			RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
		}
		entryExportContext.setRc(RequestContext.get());
		MethodUtil.syncRequestTraceId(RequestContext.get());

		entryExportContext.setTotalRow((Integer) params.get("totalRow"));

		IFormView iFormView = MethodUtil.initFormView((String) params.get("pageId"));
		// customParams arrives as JSON text; the entity id is then taken from its formId entry,
		// not from a top-level parameter.
		entryExportContext
				.setPageParams(JSONObject.parseObject((String) params.get("customParams"), Map.class));
		entryExportContext.setEntityId((String) entryExportContext.getPageParams().get("formId"));
		entryExportContext.setEntryKey((String) params.get("entryKey"));
		entryExportContext.setFormView(iFormView);
		entryExportContext.setAppId(iFormView.getFormShowParameter().getAppId());
		entryExportContext.setServiceAppId((String) entryExportContext.getCustomParams().get("ServiceAppId"));
		entryExportContext.setTaskId((String) params.get("taskPkId"));
		entryExportContext.setSheetName((String) params.get("sheetName"));
		entryExportContext.setDownLoadFileName((String) params.get("downLoadFileName"));
		String tplpkid = (String) params.get("tplpkid");
		String tplPlugins = null;
		// Without a template id, tpl stays unset and tplPlugins stays null, so only the page's
		// exportPlugin setting is used.
		if (HRStringUtils.isNotEmpty(tplpkid)) {
			entryExportContext.setTplPkid(Long.parseLong(tplpkid));
			entryExportContext.setTpl(EntryTemplateConfService.load(tplpkid));
			entryExportContext.setTplFieldConfig(EntryTemplateConfService.getTplFieldConfig(entryExportContext.getTpl()));
			entryExportContext.setTplType("config");
			tplPlugins = entryExportContext.getTpl().getString("plugin");
		}

		// Built after the template is loaded so that the template's plugin setting can be
		// included.
		List<HREntryExportPlugin> hrEntryExportPlugin = UserEntryExportPluginUtil.getHREntryExportPlugin((String) entryExportContext.getPageParams().get("exportPlugin"),
				tplPlugins, entryExportContext);
		entryExportContext.setUserPluginInstances(hrEntryExportPlugin);
	}

	/**
	 * Export from the form's current layout; needs initContext to have run.
	 */
	public void startCurrentTpl(Map<String, Object> resultInfo) throws Exception {
		LOGGER.info("expStart_start.");
		long startTime = System.currentTimeMillis();
		try {

			Map<String, Object> pageParams = entryExportContext.getPageParams();
			IFormView formView = entryExportContext.getFormView();

			AfterInitContextDto dto = new AfterInitContextDto(entryExportContext);
			// Fired at export start rather than in initContext, so plugins see the fully
			// initialised context.
			UserEntryExportPluginEngine.fireUserPluginEvent(entryExportContext, "afterInitContext", dto);

			List<KeyValue> expHeader = ExportEntryDataHelper.getExpHeader(pageParams, formView,
					entryExportContext.getDefaultBaseinfoformat(), entryExportContext.getF7formatCfg());

			String entryKey = entryExportContext.getEntryKey();
			String entityId = (String) pageParams.get("formId");
			BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(entryExportContext);
			args.setFieldCaptions(expHeader);
			args.setEntryKey(entryKey);
			// Plugins may edit or replace the captions in args; the generator is given
			// args.getFieldCaptions() rather than expHeader, so those changes take effect.
			UserEntryExportPluginEngine.fireUserPluginEvent(entryExportContext, "beforeCreateHeaderColumn", args);

			HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityId,
					(String) pageParams.get("ServiceAppId"));
			// Passes the plugin instances and the EXPORT source marker to the generator.
			Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(2);
			mapParam.put("userPlugins", entryExportContext.getUserPluginInstances());
			mapParam.put("source", OprType.EXPORT.getValue());
			Object startRowNum = pageParams.get("startRowNum");

			String entryName = ExportEntryDataHelper.getEntryName(entryKey, formView.getModel());
			// The start row defaults to 4 when the page parameter is missing or empty, e.g. absent
			// gives 4 and 6 gives 6; a present value must be an Integer for the cast.
			EntryExcelCurrentTplGenerator exporter = new EntryExcelCurrentTplGenerator(entryName,
					args.getFieldCaptions(), ObjectUtils.isEmpty(startRowNum) ? 4 : (int) startRowNum, true, entityId,
					entryExportContext.getDownLoadFileName(), formView, entryExportContext.getAppId());
			exporter.setEntryExpStarter(entryExportContext);
			exporter.setExportSheetStyle(
					ExcelStyleUtil.getGlobalSheetStyle(Sets.newHashSet(entityId), exporter.getWb()));
			exporter.setEntryKey(entryKey);
			exporter.setMapParam(mapParam);
			exporter.setHasPermOrg(hasPermOrg);
			Map<String, Object> result = exporter.genExportExcel(entryKey, pageParams, formView);
			// All generator results are copied, then url is written again explicitly.
			resultInfo.putAll(result);
			// 返回结果
			resultInfo.put("url", result.get("url"));
			// Holds elapsed time in whole seconds: 2500 ms gives 2.
			resultInfo.put("timeRemaining", (System.currentTimeMillis() - startTime) / 1000);

		} catch (Throwable exception) {
			LOGGER.error("EntryExport_Exception:", exception);
			throw exception;
		}
	}

	/**
	 * Export through the configured template; needs tpl to have been loaded by initContext.
	 */
	public void startConfigTpl(Map<String, Object> resultInfo) throws Exception {
		LOGGER.info("expStart_start.");
		long startTime = System.currentTimeMillis();
		SXSSFWorkbook wb = null;
		try {

			// Carries inputs to the template generator and also receives its outputs; total is
			// read back from it after writing.
			Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(16);
			mapParam.put("pageId", entryExportContext.getPageParams().get("pageId"));
			mapParam.put("extParam", "");
			mapParam.put("appId", entryExportContext.getAppId());
			mapParam.put("source", OprType.EXPORT.getValue());
			mapParam.put("exportContext", entryExportContext);

			// The workbook is created, filled and then saved and uploaded, in that order; the
			// upload returns the download url.
			wb = EntryExcelCfgTplGenerator.getSXSSFWorkbook(entryExportContext.getTpl(), mapParam);
			EntryExcelCfgTplGenerator.writeData(wb, mapParam);

			String url = EntryExcelCfgTplGenerator.saveAndUploadFile(wb, entryExportContext.getTpl(), mapParam);

			resultInfo.put("url", url);
			resultInfo.put("total", mapParam.get("total"));
			resultInfo.put("timeRemaining", (System.currentTimeMillis() - startTime) / 1000);
		} catch (Throwable exception) {
			LOGGER.error("EntryExport_Exception:", exception);
			throw exception;
		} finally {
			// Runs on both success and failure, releasing the streaming workbook's temporary
			// files.
			if (wb != null) {
				wb.dispose();
			}
		}
	}

}
