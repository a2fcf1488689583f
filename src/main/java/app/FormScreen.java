package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 表单.
 * 
 */
public final class FormScreen extends Form implements CommandListener,
    ResultListener {
  /**
   * 表单.
   */
  public static FormScreen current;

  /**
   * 选择id.
   */
  public int ownerId;

  /**
   * 监听器.
   */
  public ResultListener listener;

  /**
   * constructor.
   * 
   * @param title
   *          name
   * @param id
   *          id
   * @param callback
   *          c
   */
  public FormScreen(String title, int id, ResultListener callback) {
    super(title);
    current = null;
    // Only the most recently constructed form is reachable through current, and getTextField reads
    // from it.
    current = this;
    current.ownerId = id;
    current.listener = callback;
    current.setCommandListener(this);
  }

  /**
   * 命令.
   * 
   * @param command
   *          c
   * @param displayable
   *          d
   */
  public final void commandAction(Command command, Displayable displayable) {
    // The command type, such as Command.OK or BACK, is passed on as the result code.
    this.listener.onResult(this.ownerId, command.getCommandType());
  }

  /**
   * 获取文本.
   * 
   * @param index
   *          index
   * @return text
   */
  public static final String getTextField(int index) {
    // index counts only items whose class name contains "TextField". null is returned when there
    // are fewer such items.
    int j = 0;
    for (int i = 0; i < current.size(); i++) {
      if (current.get(i).getClass().getName().indexOf("TextField") > -1) {
        if (j == index) {
          return ((TextField) current.get(i)).getString();
        }
        j++;
      }
    }
    return null;
  }

  /**
   * 回调.
   * 
   * @param requestId
   *          uid
   * @param result
   *          d
   */
  public final void onResult(int requestId, int result) {
    // Any result redisplays this form.
    MM.display.setCurrent(this);
  }
}
