/*
 * Validation parameter holder that adds the import starter to the inherited base parameters, so
 * handlers given these parameters can reach the running import; the manager sets it for each
 * batch.
 */
package kd.hrmp.hies.entry.core.validate;

import kd.hrmp.hies.entry.common.dto.EntryBaseDataValidateParams;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * 入职信息数据校验参数类，传递数据校验所需参数
 */
public class EntryDataValidateParams extends EntryBaseDataValidateParams {

    // 入职信息导入启动器
    private EntryImportStarter importStarter;

    /**
     * 获取 入职信息导入启动器
     *
     * @return importStarter : 入职信息导入启动器
     */
    public EntryImportStarter getImportStarter() {
        return importStarter;
    }

    /**
     * 设置 入职信息导入启动器
     *
     * @param importStarter 入职信息导入启动器
     */
    public void setImportStarter(EntryImportStarter importStarter) {
        this.importStarter = importStarter;
    }
}
