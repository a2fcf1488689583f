package app;

import java.util.TimerTask;

/**
 * 定时刷新任务
 */
public final class RefreshTask extends TimerTask {

  /**
   * 容器
   */
  BaseCanvas owner;

  /**
   * constructor.
   * 
   * @param canvas
   *          canvas
   */
  public RefreshTask(BaseCanvas canvas) {
    this.owner = canvas;
  }

  /**
   * 刷新
   */
  public final void run() {
    // Runs on the Timer's background thread each time the task fires.
    this.owner.onTick();
  }

}
