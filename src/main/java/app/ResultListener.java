package app;

/**
 * 对话框回调接口
 * 子页面完成后通过此接口通知父页面
 */
public interface ResultListener
{

    /**
     * 对话框回调
     * @param source  来源 id
     * @param buttonId 被点击的按钮id
     */
    void onResult(int source, int buttonId);
}
