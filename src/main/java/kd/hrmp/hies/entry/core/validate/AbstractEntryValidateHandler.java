/*
 * Base type for import validators: a subclass gives its priority through setValidatorRole and
 * checks rows in validate, writing errors into the ImportLog. getValidatorOrderEnum only delegates
 * to setValidatorRole. disableNextValidate is a plain settable flag that callers or subclasses can
 * read.
 */
package kd.hrmp.hies.entry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.sdk.annotation.SdkPublic;

/**
 * AbstractEntryValidateHandler name:数据导入校验基类 description:<业务代码中实现数据校验接口/工程内置的校验实现/>
 *
 */
@SdkPublic(scriptName = "校验器基类")
public abstract class AbstractEntryValidateHandler {

  protected boolean disableNextValidate;

  public boolean isDisableNextValidate() {
    return disableNextValidate;
  }

  public void setDisableNextValidate(boolean disableNextValidate) {
    this.disableNextValidate = disableNextValidate;
  }

  /** 设置校验器优先级 */
  public abstract ValidatorOrderEnum setValidatorRole();

  /**
   * 执行校验
   *
   * @param billDataList 待校验数据
   * @param errorLog 错误日志收集器,将错误信息写入收集器的数据模型以最终构造错误excel
   */
  public abstract void validate(List<ImportBillData> billDataList, ImportLog errorLog);

  public ValidatorOrderEnum getValidatorOrderEnum() {
    return this.setValidatorRole();
  }
}
