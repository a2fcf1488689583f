/*
 * Abstract full-screen canvas that the app's screens extend. It holds process-wide static settings
 * (screen size, font, soft-key codes, feature flags) and helpers for images, MIDI sound, SMS and
 * platform requests. The final keyPressed and keyReleased pass raw key codes through translateKey,
 * and subclasses override the empty onKeyPress, onKeyRelease and onPointerRelease hooks. Those
 * hooks switch on the action numbers that translateKey returns: 8 fire, 1/2/5/6 directions, 99/98
 * left/right soft key, 97 and 96. Sound uses one shared Player plus the path it was created from,
 * so only one MIDI clip plays at a time.
 */
package app;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public abstract class BaseCanvas extends Canvas implements ResultListener {

	// 聊天列表界面
	public static ChatListener transport;
	public static int connectionType = 2;
	public static int connectionMode = 1;
	// 反转软键
	public static boolean reverseSoftKeys = false;
	public static boolean debugMode = false;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static Font defaultFont;
	public static int fontHeight;
	private static boolean soundInitialized = false;
	// 是否启用声音
	public static boolean soundEnabled = true;
	// 音乐播放器
	private static Player midiPlayer;
	// 当前音乐播放
	private static String currentSound;
	static String[] soundFiles = { "/u/sound/startgame.mid",
			"/u/sound/playout.mid", "/u/sound/otherplayout.mid",
			"/u/sound/stop.mid", "/u/sound/message.mid",
			"/u/sound/loss.mid", "/u/sound/win.mid", "/u/sound/wait.mid",
			"/game/xopool/sound/hitcue.mid", "/game/xopool/sound/pocket.mid" };
	// 前软键信息码
	public static int softKeyLeftCode = -6;
	// 后软键信息码
	public static int softKeyRightCode = -7;
	// 是否有指针事件
	public static boolean hasPointer = false;
	// 终端是否支持短信服务
	public static boolean smsSupported = true;
	public static boolean platformRequestEnabled = true;
	// 是否禁止繁忙
	public static boolean busy = false;

	public BaseCanvas() {
		setFullScreenMode(true);
		// screenWidth and screenHeight are filled only while still zero, so later canvases keep
		// the first values unless sizeChanged enlarges them.
		if (screenWidth == 0)
			screenWidth = getWidth();
		if (screenHeight == 0)
			screenHeight = getHeight();
		// With reversed soft keys the height is raised to at least 116 pixels.
		if (screenHeight < 116 && reverseSoftKeys)
			screenHeight = 116;
		// The else branch runs only when getWidth returned 0. Only then is SMS support probed: it
		// is true if the SMSC property exists or the messaging Message class loads.
		if (screenWidth != 0)
			;
		else {
			String s;
			smsSupported = (s = System
					.getProperty("wireless.messaging.sms.smsc")) != null;
			if (!smsSupported)
				try {
					Class.forName("javax.wireless.messaging.Message");
					smsSupported = true;
				} catch (Throwable throwable) {
				}
		}
		// Once true, hasPointer stays true; pointerReleased also sets it.
		if (!hasPointer)
			hasPointer = hasPointerEvents();
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		fontHeight = defaultFont.getHeight();
	}

	public static final ChatListener getTransport() {
		return transport;
	}

	/**
	 * Returns null on any failure, such as a missing resource, so callers must check the result.
	 */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception exception) {
			System.out.println(exception.toString());
		}
		return null;
	}

	/**
	 * Returns fallback for null or non-numeric input.
	 */
	public static final int parseIntOr(String str, int fallback) {
		// For example, "12" gives 12, while "1x" with fallback 7 gives 7.
		try {
			return Integer.parseInt(str);
		} catch (Exception exception) {
		}
		return fallback;
	}

	/**
	 * Sizes only grow, so a switch to a smaller size keeps the larger values.
	 */
	protected final void sizeChanged(int width, int height) {
		if (width > screenWidth)
			screenWidth = width;
		if (height > screenHeight)
			screenHeight = height;

	}

	public static final boolean canPlaySound() {
		return true;
	}

	// 设置音效
	public static final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!soundEnabled)
			stopSound();
	}

	// 停止音乐播放
	public static final void stopSound() {
		// The player is stopped but kept. Clearing currentSound makes the next playMidi, even with
		// the same path, close this player and build a new one.
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
			} catch (Exception exception) {
			}
			currentSound = null;
		}
	}

	public static final void initSound() {
		try {
			if (canPlaySound() && !soundInitialized)
				soundInitialized = true;
		} catch (Exception exception) {
		}
	}

	/**
	 * The index wraps modulo the table length, so 12 plays soundFiles[2]; i must not be negative.
	 */
	public static final void playSoundIndex(int i) {
		playMidi(soundFiles[(i % soundFiles.length)], 1);
	}

	/**
	 * Returns at once if sound is off or the same path is already playing (state 400 is
	 * Player.STARTED). A new path closes the old player and creates one from the classpath
	 * resource. The same path while stopped reuses the player with a fresh loop count. On any
	 * failure the player is dropped and currentSound cleared, so the next call starts over.
	 */
	public static final void playMidi(String path, int times) {
		if (!soundEnabled)
			return;
		if (!soundInitialized)
			initSound();
		// 当前播放同一首 正在播放
		if ((midiPlayer != null && currentSound != null
				&& currentSound.equals(path) && midiPlayer.getState() == 400)) {
			return;
		}
		// A null currentSound becomes "" so the equals call below cannot fail and any real path
		// counts as new.
		if (currentSound == null)
			currentSound = "";
		try {
			if (!currentSound.equals(path)) {
				if (midiPlayer != null) {
					midiPlayer.stop();
					midiPlayer.close();
					midiPlayer = null;
				}
				// Loads the clip from the application's own resources through the String class's
				// resource lookup.
				midiPlayer = Manager.createPlayer(
						"s".getClass().getResourceAsStream(path),
						"audio/midi");
				currentSound = path;
			}
			midiPlayer.setLoopCount(times);
			midiPlayer.start();
		} catch (Exception exception) {
			currentSound = null;
			try {
				if (midiPlayer != null) {
					midiPlayer.stop();
					midiPlayer.close();
					midiPlayer = null;
				}
			} catch (Throwable throwable) {
			}
		}

	}

	/**
	 * Actions 8 and 99 (fire and left soft key) play one clip, 98 plays another, and any other
	 * action plays nothing.
	 */
	public final void playKeySound(int action) {
		switch (action) {
		case 8:
		case 99:
			playMidi("/u/sound/Fire.mid", 1);
			break;

		case 98:
			playMidi("/u/sound/keyPress.mid", 1);
			break;
		}
	}

	/**
	 * Returns false when platform requests are disabled or platformRequest throws. Otherwise it
	 * returns the MIDlet's own answer, where true means the application must exit before the
	 * request is carried out.
	 */
	public static final boolean openUrl(String url) {
		if (!platformRequestEnabled)
			return false;
		try {
			return ((MIDlet) MM.instance).platformRequest(url);
		} catch (Exception exception) {
		}
		return false;
	}

	/**
	 * 是否禁止繁忙
	 */
	public static final boolean isBusy() {
		return busy;
	}

	public static final void sendRepeated(BaseCanvas target, String url,
			String port, int times) {
		// Everything from the first "&times=" on is replaced. For example, "a=1&times=2&b=3" with
		// times 5 becomes "a=1&times=5".
		if (url.indexOf("&times=") < 0) {
			url = url + "&times=" + times;
			// The rebuilt url goes to sendViaService as its number argument and port as its
			// message.
			sendViaService(target, url, port, connectionType == 1);
		} else {
			String s1 = url.substring(0, url.indexOf("&times="));
			s1 = s1 + "&times=" + times;
			sendViaService(target, s1, port, connectionType == 1);
		}
	}

	public static final void sendMessageTo(BaseCanvas target, String number,
			String message) {
		sendViaService(target, number, message, connectionType == 1);
	}

	public static final boolean sendSmsWithEncoding(BaseCanvas smsCanvas,
			String number, String message) {
		return sendViaService(smsCanvas, number, message,
				connectionType == 1);
	}

	public static final boolean sendViaService(BaseCanvas smsCanvas,
			String number, String message, boolean useEncoder) {
		// The result is whatever sendSmsTo returns for the same number and message.
		return sendSmsTo(message, number);
	}

	public static final boolean sendSmsTo(String message, String number) {
		// Blank numbers and the literal strings "null" and "NULL" are rejected before any
		// connection is opened.
		if (!smsSupported || number == null || number.equals("")
				|| number.equals("null") || number.equals("NULL")) {
			return false;
		}
		boolean flag = true;
		MessageConnection connection = null;
		try {
			String s1 = "sms://" + number;
			connection = (MessageConnection) Connector.open(s1);
			TextMessage textmessage = (TextMessage) connection
					.newMessage(MessageConnection.TEXT_MESSAGE);
			textmessage.setAddress(s1);
			textmessage.setPayloadText(message);
			connection.send(textmessage);
		} catch (Exception exception) {
			exception.printStackTrace();
			flag = false;
		}
		// The connection is closed whether or not sending succeeded; close errors are ignored and
		// do not change the result.
		if (connection != null)
			try {
				connection.close();
			} catch (Exception exception1) {
			}
		return flag;

	}

	public static final boolean dialPhone(String phoneNumber) {
		try {
			((MIDlet) MM.instance).platformRequest("tel:"
					+ phoneNumber);
			// Reports true as soon as platformRequest returns, whatever it returned.
			return true;
		} catch (Exception exception) {
		}
		return false;
	}

	protected final void pointerReleased(int x, int y) {
		hasPointer = true;
		onPointerRelease(x, y);
	}

	public final void keyPressed(int keyCode) {
		onKeyPress(keyCode, translateKey(keyCode));
	}

	public final void keyReleased(int keyCode) {
		onKeyRelease(keyCode, translateKey(keyCode));
	}

	protected void onPointerRelease(int x, int y) {
	}

	protected void onKeyRelease(int keyCode, int action) {
	}

	protected void onKeyPress(int keyCode, int action) {
	}

	protected void onCommand(QueryResponse response) {
	}

	protected void onTick() {
	}

	public void runAction(int action) {
	}

	public void onResult(int commandId, int responseCode) {
	}

	/**
	 * Key codes for digits 5, 2, 4, 8, 6 and 7 are forced to fire 8, up 1, left 2, down 6, right
	 * 5, and 96. Other keys keep getGameAction's result. If that result is 0 or less, the key name
	 * is checked for SOFT1/2/3 (or SOFTKEY1/2/3), giving 99/98/97. As a last resort the code is
	 * compared with the stored soft-key codes. For example, key -7 with no usable name gives 98.
	 */
	public final int translateKey(int gameKeyValue) {
		int i = 0;
		try {
			i = getGameAction(gameKeyValue);
		} catch (Exception exception) {
		}
		if (gameKeyValue == 53) {
			i = 8;
		} else if (gameKeyValue == 50) {
			i = 1;
		} else if (gameKeyValue == 52) {
			i = 2;
		} else if (gameKeyValue == 56) {
			i = 6;
		} else if (gameKeyValue == 54) {
			i = 5;
		} else if (gameKeyValue == 55) {
			i = 96;
		} else {
			try {
				if (i <= 0) {
					String s;
					if ((s = getKeyName(gameKeyValue)) != null) {
						s = s.toUpperCase();
						if ("SOFT1".equals(s) || "SOFTKEY1".equals(s)) {
							// The detected code is stored so the fallback below recognises this
							// key even when a later getKeyName call does not help.
							softKeyLeftCode = gameKeyValue;
							i = 99;
						} else if ("SOFT2".equals(s)
								|| "SOFTKEY2".equals(s)) {
							softKeyRightCode = gameKeyValue;
							i = 98;
						} else if ("SOFT3".equals(s)
								|| "SOFTKEY3".equals(s)) {
							i = 97;
						}
						// Only name-detected soft keys are swapped here; the stored-code fallback
						// below is not affected by reverseSoftKeys.
						if (reverseSoftKeys)
							if (i == 99)
								i = 98;
							else if (i == 98)
								i = 99;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (i <= 0) {
				if (gameKeyValue == softKeyLeftCode)
					i = 99;
				if (gameKeyValue == softKeyRightCode)
					i = 98;
			}
		}
		return i;
	}

	/**
	 * Fills width × height pixels with one ARGB value, keeping alpha. Returns null if creation
	 * fails, for example for a zero or negative size.
	 */
	public final Image createSolidImage(int width, int height, int color) {
		try {
			int colors[] = new int[width * height];
			for (int i = 0; i < colors.length; i++)
				colors[i] = color;
			return Image.createRGBImage(colors, width, height, true);
		} catch (Exception exception) {
			return null;
		}
	}
}
