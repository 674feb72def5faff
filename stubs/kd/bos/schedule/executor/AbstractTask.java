/*
 * Stand-in for the host scheduler's task: the scheduler sets the task id and calls execute.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackProgress(int progress) {
        // the stand-in scheduler shows no progress; the import keeps its own in the app cache
    }

    public abstract MessageHandler getMessageHandle();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
