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
    private int progress;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public int getProgress() {
        return progress;
    }

    public void feedbackProgress(int progress) {
        this.progress = progress;
    }

    public abstract MessageHandler getMessageHandle();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
