// Stand-in for the Kingdee Cosmic platform (not the platform's code): base class of a scheduled task that the scheduler runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /** Runs the task with the request context and the parameters configured on the schedule. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
