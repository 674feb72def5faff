/*
 * The parsing worker of an import: on a pool thread, under the import's request context, it reads
 * the local copy of the file into the starter's parse queue. Whether the read ends normally or
 * fails, the starter is then marked ended and notified, so the validation thread drains the queue
 * and the starter stops waiting; a failure also ends the import with that failure.
 */
package kd.hrmp.hies.entry.core.parse;

import java.io.File;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

public class EntryParser implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(EntryParser.class);

    private final EntryImportStarter importStarter;

    public EntryParser(EntryImportStarter importStarter) {
        this.importStarter = importStarter;
    }

    @Override
    public String call() {
        try {
            MethodUtil.syncRequestTraceId(importStarter.getImportContext().getRc());
            new EntryEasyExcelReader(importStarter).read(new File(importStarter.getImportContext().getFileLocalPath()));
        } catch (Throwable exception) {
            LOGGER.error("EntryParser-call() error:", exception);
            importStarter.end(true, true, exception);
        } finally {
            importStarter.setEnd(true);
            importStarter.notifyWhenEnd();
        }
        return null;
    }
}
