/*
 * Runs as a worker task that keeps taking batches of parsed import rows from the starter's parse
 * queue, validates each batch and hands it to the starter's success list until the import is
 * stopped or ended. For every batch, a beforeValidate plugin event fires first. The validation
 * parameters are then rebuilt from the import context: required fields, template default values,
 * countries, and phone, email and range controls. Plugins may then add or swap handlers, and the
 * validator enum entries run in order. The parameters, custom handlers and flags are instance
 * fields reset per batch, so one instance serves one thread.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.util.ValidatorUtils;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

import org.apache.commons.beanutils.ConvertUtils;
import org.springframework.util.MultiValueMap;

/**
 * 入职信息数据校验管理服务
 */
public class EntryDataValidateManager implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(EntryDataValidateManager.class);

    private EntryImportStarter importStarter;
    /**
     * Prefix only; the constructor appends the caller's suffix, and the result is used in the
     * end-of-run log line.
     */
    private String name = "EntryDataValidateManager_";

    /**
     * Replaced with a new object for every batch in beforeValidate, so nothing from an earlier
     * batch carries over but the rows the repeat check has seen; handlers and
     * getTplFieldDefValue read it.
     */
    private EntryDataValidateParams dataValidateParams;

    // 重复校验已见行，跨批次保留
    private final List<byte[]> dataJsonList = new ArrayList<>();

    /**
     * Filled by the beforeInitValidator plugin event, keyed by built-in validator; a list may run
     * before or after, replace or ignore the built-in handler of that key.
     */
    private MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> customValidateHandlers = null;

    /**
     * Starts false and is handed to the plugin event each batch, which may change it; it decides
     * whether the data-rule permission validator is built.
     */
    private boolean isEnableDataRuleValidator = false;

    /**
     * Built-in validator, chosen by a plugin, whose instance is marked to disable next validation
     * so that later handlers see only rows that passed it.
     */
    private EntryValidatorEnum disableNextValidator;


    public EntryDataValidateManager(EntryImportStarter importStarter, String name) {
        this.importStarter = importStarter;
        this.name = this.name + name;
    }

    @Override
    public String call() throws Exception {
        String result = null;
        try {
            // Called with the context's request context before any work, so it applies to the
            // thread running this task.
            MethodUtil.syncRequestTraceId(importStarter.getImportContext().getRc());
            result = doBusiness();
        } catch (Throwable exception) {
            // Throwable is caught, including errors, so the starter is ended with the cause
            // instead of the task failing silently.
            LOGGER.error("EntryDataValidateManager-call() error:", exception);
            importStarter.end(true, true, exception);
        } finally {
            LOGGER.info("{},notifyWhenEnd", name);
            // In finally, so the starter is notified on both normal and failed exit.
            importStarter.notifyWhenEnd();
        }
        // Always null: doBusiness returns null, and a failure leaves the initial value.
        return result;
    }

    /***
     * 循环获取解析队列中的数据并进行校验
     * @throws Throwable
     */
    private String doBusiness() throws Throwable {
        // Polls until stopped; drainDataFromParseQueue fills the given list and returns -1 when no
        // batch was taken, in which case the worker sleeps 500 ms before polling again.
        while (!importStarter.isStoped()) {
            List<ImportBillData> billDataList = new LinkedList<>();
            int currBatchIndex = importStarter.drainDataFromParseQueue(billDataList);
            if (currBatchIndex == -1) {
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException interruptedException) {
                    // The interruption is only logged; the loop goes on polling.
                    LOGGER.error("EntryDataValidateManager has been interrupted.", interruptedException);
                }
            } else {
                handleAndStore(billDataList, currBatchIndex);
            }

            // Once the starter reports end, the queue is drained until -1 so batches queued before
            // the end are still validated, and only then does the loop exit.
            if (importStarter.isEnd()) {
                while (true) {
                    billDataList = new LinkedList<>();
                    currBatchIndex = importStarter.drainDataFromParseQueue(billDataList);
                    if (currBatchIndex == -1) {
                        break;
                    }
                    handleAndStore(billDataList, currBatchIndex);
                }
                break;
            }
        }
        return null;
    }

    /***
     * 数据校验
     * @param billDataList
     * @param currBatchIndex
     */
    private void handleAndStore(List<ImportBillData> billDataList, int currBatchIndex) throws Throwable {
        // An empty batch fires no plugin events and adds nothing to the success list.
        if (billDataList.isEmpty()) {
            return;
        }

        LOGGER.info("EntryDataValidateManager.handleAndStore,"
                + "billDataList size;" + billDataList.size());

		/** 校验数据前执行业务插件 */
        BeforeValidateEventArgs beforeValidateArgs = new BeforeValidateEventArgs(importStarter.getImportContext());
        beforeValidateArgs.setBillDatas(billDataList);
        // Plugins get the batch list itself and may fill the F7 external unique value maps read
        // below.
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeValidate", beforeValidateArgs);
        /** 执行前的初始化工作 **/
        this.beforeValidate();
        // 模板默认值：行中未带的字段取模板的默认值
        JSONObject tplFieldDefValue = this.dataValidateParams.getTplFieldDefValue();
        if (tplFieldDefValue != null) {
            billDataList.forEach(billData -> tplFieldDefValue.forEach((entity, defValues) -> {
                JSONObject row = billData.getData().getJSONObject(entity);
                if (row != null) {
                    ((JSONObject) defValues).forEach(row::putIfAbsent);
                }
            }));
        }

        // Must follow beforeValidate, which creates a new parameter object; copying the F7 maps
        // earlier would lose them.
        this.dataValidateParams.setF7ExtUniqueValMap(beforeValidateArgs.getF7ExtUniqueValMap());
        this.dataValidateParams.setF7ExtUniqueValFieldMap(beforeValidateArgs.getF7ExtUniqueValFieldMap());
        /** 执行数据校验 */
        this.handleBatchData(billDataList);

		/** 校验数据后执行业务插件 */
        AfterValidateEventArgs args = new AfterValidateEventArgs(importStarter.getImportContext());
        args.setBillDatas(billDataList);
        // afterValidate sees the same list object that was validated.
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "afterValidate", args);
        //添加校验通过数据
        importStarter.putToSuccessDataList(billDataList);
        // The size logged is that of the list passed to putToSuccessDataList, the same object
        // given to handleBatchData; the filtered lists handleBatchData builds are held only in its
        // own parameter.
        LOGGER.info("EntryDataValidateManager.handleAndStore,"
                + "succeed billDataList size;" + billDataList.size());

    }



    /**
     * Rebuilds the per-batch parameters and re-reads plugin settings; the order matters because
     * getTplFieldDefValue writes into the new BaseDataContainer.
     */
    private void beforeValidate() {
        EntryImportContext importContext = this.importStarter.getImportContext();
        // A fresh BaseDataContainer per batch means basedata records cached for one batch are not
        // reused by the next.
        this.dataValidateParams = new EntryDataValidateParams();
        this.dataValidateParams.setDataJsonList(this.dataJsonList);
        this.dataValidateParams.setIgnoreValidateField(importContext.getIgnoreValidateField());
        this.dataValidateParams.setBaseDataContainer(new BaseDataContainer());
        this.dataValidateParams.setOrgMap(importContext.getOrgMap());
        this.dataValidateParams.setCellIndexOfEntities(importContext.getCellIndexOfEntities());
        this.dataValidateParams.setCellNameIndexOfEntities(importContext.getCellNameIndexOfEntities());
        this.dataValidateParams.setImportStarter(this.importStarter);

        /**获取各级子实体必填字段**/
        Map<String, List<IDataEntityProperty>> entity2MustFillInFields = new HashMap<>();
        Map<String, IDataEntityProperty> fields = this.importStarter.getImportContext().getEntryAllFields();

        /**获取子分录必填字段**/
        List<IDataEntityProperty> collect;
        // In config mode the required fields come from template tree rows flagged isfield,
        // ismustinput and isimport, not from metadata flags.
        if (importContext.getTplType().equals("config")) {
            /** 任务类型为配置方案 **/
            DynamicObject tplDy = importContext.getTpl();
            DynamicObjectCollection fieldEntryCollection = tplDy.getDynamicObjectCollection("tpltreeentryentity");
            String mainEntity = tplDy.getString("entity.number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntity);
            Map<String, IDataEntityProperty> allFieldsOfEntities = mainType.getAllFields();
            Map<String, EntityType> allEntities = mainType.getAllEntities();
            collect = fieldEntryCollection.stream()
                    .filter(field -> field.getBoolean("isfield") && field.getBoolean("ismustinput") && field.getBoolean("isimport"))
                    .map(field -> {
                        // A custom field has no metadata property, so a bare TextProp carrying
                        // just its field number stands in for it.
                        if (field.getBoolean("iscusfield")) {
                            TextProp textProp = new TextProp();
                            textProp.setName(field.getString("fieldnumber"));
                            return textProp;
                        }
                        IDataEntityProperty iDataEntityProperty = allFieldsOfEntities.get(field.getString("fieldnumber"));
                        // A number not found among the main entity's fields that equals the entry
                        // key plus ".id", such as "entry.id" for key "entry", resolves to that
                        // entity's id property; other misses leave null in the list.
                        if (iDataEntityProperty == null && field.getString("fieldnumber").equals(importContext.getEntryKey().concat(".id"))) {
                            iDataEntityProperty = allEntities.get(importContext.getEntryKey()).getProperty("id");
                        }
                        return iDataEntityProperty;
                    }).collect(Collectors.toList());

        } else {
            // Otherwise every entry field is kept when its own isMustInput is true;
            // MulBasedataProp is tested before BasedataProp, and any other type is cast to
            // FieldProp.
            collect = fields.values().stream().filter(fieldProp -> {
                if (fieldProp instanceof MulBasedataProp) {
                    return ((MulBasedataProp) fieldProp).isMustInput();
                } else if (fieldProp instanceof BasedataProp) {
                    return ((BasedataProp) fieldProp).isMustInput();
                }else if (fieldProp instanceof RefBillProp) {
                    return ((RefBillProp) fieldProp).isMustInput();
                }
                return ((FieldProp) fieldProp).isMustInput();
            }).collect(Collectors.toList());
        }
        // The map only ever holds one key, the entry key.
        entity2MustFillInFields.put(this.importStarter.getImportContext().getEntryKey(), collect);

        this.dataValidateParams.setEntity2MustFillInFields(entity2MustFillInFields);

        // 配置模式获取模板默认值
        if ("config".equals(importContext.getTplType())) {
            // Default values exist only in config templates, so other modes leave them unset.
            this.dataValidateParams.setTplFieldDefValue(getTplFieldDefValue(importContext.getTpl()));
        }

        // 直接获取一次国家，提高性能
        this.dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());

        // 获取本基础资料表单的电话、邮箱、范围等字段
        IFormView mainEntityFormView = importContext.getFormView();
        // The root control's items are scanned by ValidatorUtils, with the entity's field control
        // map, to collect phone and email field keys, date and time range pairs, and marks.
        List<Control> contains = ((FormRoot) mainEntityFormView.getRootControl()).getItems();

        List<String> allTelephoneControls = new ArrayList<>();
        List<String> allEmailControls = new ArrayList<>();
        Map<String, String> allTimeRangeControls = new HashMap<>();
        Map<String, String> allDateRangeControls = new HashMap<>();
        Map<String, String> marks = new HashMap<>();

        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(mainEntityFormView.getEntityId());
        ValidatorUtils.getControlsFromContains(contains, allTelephoneControls, allEmailControls, allDateRangeControls, allTimeRangeControls, fieldApMap, marks);

        this.dataValidateParams.addNeedFormatTelFields(allTelephoneControls);
        this.dataValidateParams.addNeedFormatEmailFields(allEmailControls);
        this.dataValidateParams.setDateRangeFields(allDateRangeControls);
        this.dataValidateParams.setTimeRangeFields(allTimeRangeControls);
        this.dataValidateParams.setMarksMap(marks);

        BeforeInitValidatorEventArgs beforeInitArgs = new BeforeInitValidatorEventArgs(importStarter.getImportContext());
        // The plugin sees the current flag and may override it; the returned handlers, flag and
        // disabled-next validator replace the previous batch's values.
        beforeInitArgs.setEnableDataRuleValidator(isEnableDataRuleValidator);
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeInitValidator", beforeInitArgs);
        customValidateHandlers = beforeInitArgs.getAbstractValidateHandler();
        isEnableDataRuleValidator = beforeInitArgs.isEnableDataRuleValidator();
        disableNextValidator = beforeInitArgs.getDisableNextValidator();
    }

    /***
     * 依次执行所有校验规则
     * @param billDataList
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    protected void handleBatchData(List<ImportBillData> billDataList)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Validators run in ascending getOrder, whatever their declaration order.
        List<EntryValidatorEnum> toSort = Lists.newArrayList(EntryValidatorEnum.values());
        toSort.sort(Comparator.comparing(EntryValidatorEnum::getOrder));
        for (EntryValidatorEnum validator: toSort) {
            AbstractEntryValidateHandler validateHandler = null;
            List<AbstractEntryValidateHandler> list = new LinkedList<>();
            // A built-in handler is made only when a class name is set, and the data-rule
            // permission validator only when data-rule validation is enabled; reflection needs a
            // public no-arg constructor.
            if (!HRStringUtils.isBlank(validator.getClassName()) && (validator.getOrder() != EntryValidatorEnum.DATA_RULE_PERM_VALIDATOR.getOrder() || isEnableDataRuleValidator)) {
                // 获取校验类实例
                Class<?> validatorClass = Class.forName(validator.getClassName());
                validateHandler = (AbstractEntryValidateHandler) validatorClass.newInstance();
                if(validator == disableNextValidator){
                    validateHandler.setDisableNextValidate(true);
                }
            }

            if (Objects.nonNull(customValidateHandlers) && Objects.nonNull(customValidateHandlers.get(validator))) {
                List<AbstractEntryValidateHandler> customHandlers = customValidateHandlers.get(validator);
                // If any custom handler for this key is REPLACE or IGNORE, the built-in handler is
                // left out.
                boolean skipBuiltIn = customHandlers.stream().anyMatch(x -> x.getValidatorOrderEnum() == ValidatorOrderEnum.REPLACE
                        || x.getValidatorOrderEnum() == ValidatorOrderEnum.IGNORE);
                if(!skipBuiltIn && Objects.nonNull(validateHandler)){
                    list.add(validateHandler);
                }
                list.addAll(customHandlers);
                //按执行顺序排序
                list.sort(Comparator.comparing(AbstractEntryValidateHandler::getValidatorOrderEnum));
            } else if(Objects.nonNull(validateHandler)){
                list.add(validateHandler);
            }

            for (AbstractEntryValidateHandler validatorTemp : list) {
                //校验过程中停止，直接结束
                if (this.importStarter.isStoped()) {
                    return;
                }
                long start = System.currentTimeMillis();
                // 1.设置数据校验所需参数
                if (validatorTemp instanceof InnerEntryValidateHandler) {
                    // Inner handlers always get the shared parameters and always validate,
                    // whatever their order enum.
                    InnerEntryValidateHandler handler = (InnerEntryValidateHandler) validatorTemp;
                    handler.setCustomParams(this.dataValidateParams);
                    // 2.执行数据校验
                    validatorTemp.validate(billDataList, this.importStarter.getImportContext().getImportLog());
                }else {
                    // Non-inner handlers marked IGNORE never run; their only effect is suppressing
                    // the built-in handler above.
                    if(validatorTemp.getValidatorOrderEnum() != ValidatorOrderEnum.IGNORE){
                        // 2.执行数据校验
                        validatorTemp.validate(billDataList, this.importStarter.getImportContext().getImportLog());
                    }
                }
                // Elapsed milliseconds per handler, logged with the class's simple name.
                long cost = System.currentTimeMillis() - start;
                LOGGER.info(validatorTemp.getClass().getSimpleName()+"_validator_end.cost="+cost);
                // 3.如果没有后续校验，将当前校验成功后的单据进行后续校验处理
                if (validatorTemp.isDisableNextValidate()) {
                    // Later handlers, for this and later validators, then get only the rows that
                    // passed; the reassignment is local to this method.
                    billDataList = EntryImportUtil.getPassedBillData(billDataList, this.importStarter.getImportContext());
                }

            }
        }
    }

    /**
     * Builds a JSON object of entity number to field number to typed default value, taken from
     * template rows that are neither imported nor custom and have a non-blank defvalprop.
     */
    @ExcludeFromJacocoGeneratedReport
    private JSONObject getTplFieldDefValue(DynamicObject tpl) {
        JSONObject result = new JSONObject();
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // Non-field rows are entity nodes; this maps node id to entity number so a field row's pid
        // finds its entity, and duplicate ids keep the first.
        Map<Long, String> idToEntity = templateEntry.stream().filter(dy -> !dy.getBoolean("isfield"))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("fieldnumber"), (x1, x2) -> x1));
        Map<String, List<DynamicObject>> entityToFields = templateEntry.stream().filter(dy -> !dy.getBoolean("isimport") && !dy.getBoolean("iscusfield")
                && HRStringUtils.isNotBlank(dy.getString("defvalprop")))
                .collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));
        // With no default-valued rows, the empty object is returned before any metadata load.
        if (entityToFields.size() == 0) {
            return result;
        }
        String entityKey = tpl.getString("entity.number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

        // The grouping by childentity only batches the rows; the output key comes from the pid
        // lookup.
        for (Map.Entry<String, List<DynamicObject>> entry : entityToFields.entrySet()) {
            entry.getValue().forEach(dy -> {
                String entityKeyTemp = idToEntity.get(dy.getLong("pid"));
                // The entity's map is created on first use and written back at the end of each
                // row, so later fields of the same entity add to it.
                JSONObject mapTemp = (JSONObject) result.getOrDefault(entityKeyTemp, new JSONObject());
                String fieldNumber = dy.getString("fieldnumber");
                String defVal = dy.getString("defvalprop");
                IDataEntityProperty property = allFields.get(fieldNumber);
                // Values carrying the dynamic marker are kept as raw text whatever the field type.
                if (defVal.contains("$dynamicFlag_")) {
                    mapTemp.put(fieldNumber, defVal);
                } else if (property instanceof LongProp || property instanceof BigIntProp) {
                    mapTemp.put(fieldNumber, Long.valueOf(defVal));
                } else if (property instanceof IntegerProp) {
                    mapTemp.put(fieldNumber, Integer.valueOf(defVal));
                } else if (property instanceof DecimalProp) {
                    mapTemp.put(fieldNumber, new BigDecimal(defVal));
                } else if (property instanceof MuliLangTextProp) {
                    mapTemp.put(fieldNumber, JSONObject.parseObject(defVal));
                } else if (property instanceof DateTimeProp) {
                    // Date-time defaults are epoch milliseconds; time defaults are seconds of the
                    // day, so "3600" becomes 01:00.
                    mapTemp.put(fieldNumber, new Timestamp(Long.parseLong(defVal)));
                } else if (property instanceof TimeProp) {
                    mapTemp.put(fieldNumber, LocalTime.ofSecondOfDay(Long.parseLong(defVal)));
                } else if (property instanceof MulComboProp) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String[] split = defVal.split(",");
                    for (String key : split) {
                        ((ComboProp) property).getComboItems().forEach(valueMapItem -> {
                            if (valueMapItem.getValue().equals(key)) {
                                stringBuilder.append(valueMapItem.getName().getLocaleValue()).append(",");
                            }
                        });
                    }
                    mapTemp.put(fieldNumber, stringBuilder.toString());
                } else if (property instanceof ComboProp) {
                    ((ComboProp) property).getComboItems().forEach(valueMapItem -> {
                        // With no matching item the field gets no entry, though the entity's map
                        // is still stored.
                        if (valueMapItem.getValue().equals(defVal)) {
                            mapTemp.put(fieldNumber, valueMapItem.getName().getLocaleValue());
                        }
                    });
                } else if (property instanceof BasedataProp) {
                    JSONObject jsonObject = new JSONObject();
                    String basedataId = ((BasedataProp) property).getBaseEntityId();
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(basedataId);
                    DynamicObject singleDy = null;
                    Object id = defVal;
                    try {
                        // A numeric default is loaded by long id; otherwise the raw string is used
                        // as the id.
                        id = Long.parseLong(defVal);
                        singleDy = helper.loadSingle(id);
                    } catch (NumberFormatException e) {
                        singleDy = helper.loadSingle(id);
                    }
                    if (singleDy != null) {
                        Map<String, Map<String, Object>> entityBdFieldMainPropName =
                                importStarter.getImportContext().getBdFieldMainPropName();
                        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(property.getName());
                        // Number and name are read through the property keys the context maps for
                        // this field, not fixed keys.
                        String realNumber = (String) bdFieldMainPropName.get("number");
                        String realName = (String) bdFieldMainPropName.get("name");
                        jsonObject.put("number", singleDy.getString(realNumber));
                        jsonObject.put("name", singleDy.getString(realName));
                        jsonObject.put("$basedataentity", basedataId);
                        jsonObject.put("$basedataBelongEntity", entityKey);
                        // The loaded record is registered in the batch container so later basedata
                        // validation can find it by number.
                        dataValidateParams.getBaseDataContainer().addBaseDataDy(entityKey, basedataId, property.getName(), singleDy.getString(realNumber), Collections.singletonList(singleDy));
                    }
                    // The id is written even when nothing was loaded, leaving number and name
                    // absent.
                    jsonObject.put("id", id);
                    mapTemp.put(fieldNumber, jsonObject);
                } else if (property instanceof MulBasedataProp) {
                    JSONArray jsonArray = new JSONArray();
                    // Comma-separated ids are passed as an Object array of strings for the bulk
                    // load.
                    Object[] split = (Object[]) ConvertUtils.convert(defVal.split(","), Object.class);
                    String basedataId = ((MulBasedataProp) property).getBaseEntityId();
                    DynamicObject[] dynamicObjects = new HRBaseServiceHelper(basedataId).loadDynamicObjectArray(split);
                    if (dynamicObjects != null) {
                        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                            Map<String, Map<String, Object>> entityBdFieldMainPropName =
                                    importStarter.getImportContext().getBdFieldMainPropName();
                            Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(property.getName());
                            String realNumber = (String) bdFieldMainPropName.get("number");
                            String realName = (String) bdFieldMainPropName.get("name");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("number", dynamicObject.getString(realNumber));
                            jsonObject.put("name", dynamicObject.getString(realName));
                            jsonObject.put("$basedataentity", basedataId);
                            jsonObject.put("$basedataBelongEntity", entityKey);
                            jsonObject.put("id", dynamicObject.get("id"));
                            jsonArray.add(jsonObject);
                            // Each record is registered separately by its own number.
                            dataValidateParams.getBaseDataContainer().addBaseDataDy(entityKey, basedataId, property.getName(), dynamicObject.getString(realNumber), Collections.singletonList(dynamicObject));
                        });
                    }
                    mapTemp.put(fieldNumber, jsonArray);
                } else {
                    // Any other field type keeps the default as its raw string.
                    mapTemp.put(fieldNumber, defVal);
                }
                result.put(entityKeyTemp, mapTemp);
            });
        }
        return result;
    }

}
