package app;

/**
 * 按钮持续触发线程
 */
public final class ActionThread extends Thread
{
    public ActionThread(int i, BaseCanvas gamecanvas)
    {
        index = i;
        target = gamecanvas;
    }

    /**
     * Makes one onKeyHeld call on this thread and then ends.
     */
    public final void run()
    {
        target.onKeyHeld(index);
    }

    int index;
    BaseCanvas target;
}
