/*
 * Collects a chat message and sends it, with two helper screens that append text to the field: a
 * phrase list and a face picker. commandAction dispatches on the MIDP command type (4 OK, 8 ITEM,
 * 1 SCREEN, 2 BACK), and each helper screen reports back through onResult, which appends the
 * chosen text and shows this form again. The parent listener receives requestId with 4 after a
 * send or with 2 on back.
 */
package app;

import chat.PhotoGridCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 聊天输入表单
 */
public final class ChatInputForm extends Form implements CommandListener, ResultListener
{

    public ChatInputForm(int id, ResultListener callback)
    {
        super("\u804A\u5929");
        // pendingCode 1 is the result code handed to the phrase list and faceMode 2 the code
        // handed to the face picker, so onResult can tell which screen answered.
        pendingCode = 1;
        faceMode = 2;
        requestId = id;
        listener = callback;
        inputField = new TextField("\u8F93\u5165\u5185\u5BB9", null, 100, 0);
        append(inputField);
        addCommand(new Command("\u53D1\u9001", 4, 1));
        addCommand(new Command("\u8868\u60C5", 8, 1));
        addCommand(new Command("\u5E38\u7528\u8BED", 1, 1));
        addCommand(new Command("\u8FD4\u56DE", 2, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        int type = command.getCommandType();
        String text = inputField.getString();
        // A send with empty or whitespace-only text matches none of the branches and does nothing.
        if (type == 4 && text != null && text.trim().length() > 0)
        {
            ChatHistory.sendMessage(text);
            inputField.setString("");
            listener.onResult(requestId, 4);
            return;
        }
        if (type == 1)
        {
            SelectionScreen phraseList = new SelectionScreen("\u5E38\u7528\u8BED", pendingCode, this);
            phraseList.setItems(MainCanvas.chatNames);
            MM.display.setCurrent(phraseList);
            return;
        }
        if (type == 2)
        {
            listener.onResult(requestId, 2);
            return;
        }
        if (type == 8)
        {
            PhotoGridCanvas facePicker = new PhotoGridCanvas("/u/images/faces.png", "\u8868\u60C5\u9009\u62E9", 11, 2, 0, faceMode, this);
            MM.display.setCurrent(facePicker);
        }
    }

    public final void onResult(int requestCode, int result)
    {
        // Any code other than pendingCode is treated as the face picker, and only result 99
        // changes the field. For example, text "hi" with face index 3 becomes "hi/f3/". The phrase
        // branch appends chatNames at the static SelectionScreen.selected.
        if (pendingCode == requestCode)
        {
            if (result == 99)
            {
                String text = (new StringBuffer()).append(inputField.getString()).append(MainCanvas.chatNames[SelectionScreen.selected]).toString();
                inputField.setString(text);
            }
        } else
        if (result == 99)
        {
            String text = (new StringBuffer()).append(inputField.getString()).append("/f").append(PhotoGridCanvas.selectIndex).append("/").toString();
            inputField.setString(text);
        }
        // The form is shown again whatever the result, so cancelling a helper screen also returns
        // here.
        MM.display.setCurrent(this);
    }

    int requestId;
    int pendingCode;
    int faceMode;
    ResultListener listener;
    TextField inputField;
    static ChatInputForm instance;
}
