package app;

/**
 * 按钮持续触发线程
 */
public final class ActionThread extends Thread
{
    public ActionThread(int action, BaseCanvas target)
    {
        this.action = action;
        this.target = target;
    }

    /**
     * Makes one runAction call on this thread and then ends.
     */
    public final void run()
    {
        target.runAction(action);
    }

    int action;
    BaseCanvas target;
}
