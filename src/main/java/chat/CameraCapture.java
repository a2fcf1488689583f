/*
 * Camera screen that shows a live viewfinder, takes a PNG snapshot on a background thread, and
 * reports to a ResultListener with the caller's id and 99 (accepted) or 98 (back or failed). state
 * 0 is live view, and run switches it to 1 once a snapshot is taken. The image and bytes are
 * static, so the caller reads them after receiving 99. startCamera must run before the capture
 * thread, which uses videoControl.
 */
package chat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import app.BaseCanvas;
import app.ResultListener;
import app.Widgets;

public final class CameraCapture extends BaseCanvas implements Runnable {

	Player player;
	VideoControl videoControl;
	int callerId = 0;
	ResultListener listener;
	int state = 0;
	public static Image snapshot;
	public static byte[] snapshotBytes;
	boolean failed = false;
	public static int snapshotWidth = 1;

	public CameraCapture(int resultId, ResultListener listener) {
		callerId = 0;
		state = 0;
		failed = false;
		callerId = resultId;
		this.listener = listener;
	}

	public final boolean startCamera() {
		snapshotBytes = null;
		snapshot = null;
		boolean started = false;
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
			Widgets.sleepMillis(30L);
			if ((videoControl = (VideoControl) player
					.getControl("VideoControl")) == null)
				return false;
			// Mode 1 is VideoControl.USE_DIRECT_VIDEO, which draws the video directly onto this
			// canvas.
			videoControl.initDisplayMode(1, this);
			int width = videoControl.getDisplayWidth();
			int height = videoControl.getDisplayHeight();
			if (width > BaseCanvas.screenWidth)
				width = BaseCanvas.screenWidth;
			// The video box is clamped to the screen width and to the height minus 56, then
			// centred below a 27-pixel offset. For example, a 320×240 video on a 240×320 screen
			// becomes 240×240 at (0, 39).
			int maxHeight = screenHeight - 29 - 27;
			if (height > maxHeight)
				height = maxHeight;
			try {
				videoControl.setDisplaySize(width, height);
				videoControl.setDisplayLocation((BaseCanvas.screenWidth - width)
						/ 2, 27 + (maxHeight - height) / 2);
			} catch (Exception exception) {
			}
			videoControl.setVisible(true);
			player.start();
			started = true;
		} catch (Exception e) {
			e.toString();
		}
		return started;
	}

	protected final void paint(Graphics g) {
		g.setFont(defaultFont);
		g.setColor(0);
		g.fillRect(0, 0, BaseCanvas.screenWidth, screenHeight);
		Widgets.drawTitleBar(g, "\u7167\u7247");
		if (state == 0) {
			Widgets.drawSoftKeys(g, "\u62CD\u7167", "\u8FD4\u56DE");
		} else {
			if (snapshot != null)
				g.drawImage(snapshot,
						(BaseCanvas.screenWidth - snapshot.getWidth()) / 2,
						(screenHeight - snapshot.getHeight()) / 2, 20);
			Widgets.drawSoftKeys(g, "\u786E\u5B9A", "\u91CD\u62CD");
		}
	}

	/**
	 * Key code 49 ('1') means OK, and 51 or 55 ('3', '7') mean back; fire also counts as OK. In
	 * live view, OK starts the capture thread. After capture, OK reports 99 (or 98 if capture
	 * failed) and back reopens the camera.
	 */
	public final void onKeyPress(int i, int j) {
		playKeySound(j);
		if (i == 49)
			j = 99;
		else if (i == 51 || i == 55)
			j = 98;
		if (j == 8)
			j = 99;
		if (state == 0) {
			if (j == 99) {
				new Thread(this).start();
			} else if (j == 98) {
				stopCamera();
				listener.onResult(callerId, 98);
			}
		} else if (state == 1)
			if (j == 99) {
				stopCamera();
				if (!failed)
					listener.onResult(callerId, 99);
				else
					listener.onResult(callerId, 98);
			} else if (j == 98)
				try {
					startCamera();
					state = 0;
					repaint();
				} catch (Exception exception) {
				}
	}

	public final void onPointerRelease(int x, int y) {
		if (Widgets.isInSoftKeyArea(x, y, true)) {
			// 999 matches none of the digit codes, so the action argument is used as given.
			onKeyPress(999, 99);
		} else if (Widgets.isInSoftKeyArea(x, y, false)) {
			onKeyPress(999, 98);
		}
	}

	/**
	 * Tries five fixed PNG sizes and then the device default, in order. The first call that does
	 * not throw is used. If every call throws, the loop ends with state still 0 and no snapshot.
	 */
	public final void run() {
		try {
			failed = false;
			snapshot = null;
			// 依次尝试各种快照尺寸，直到成功
			for (int i = 0; i < 6; i++) {
				try {
					switch (i) {
					case 0:
						snapshotBytes = videoControl
								.getSnapshot("encoding=png&width=240&height=320");
						break;

					case 1:
						snapshotBytes = videoControl
								.getSnapshot("encoding=png&width=240&height=180");
						break;

					case 2:
						snapshotBytes = videoControl
								.getSnapshot("encoding=png&width=176&height=144");
						break;

					case 3:
						snapshotBytes = videoControl
								.getSnapshot("encoding=png&width=160&height=120");
						break;

					case 4:
						snapshotBytes = videoControl
								.getSnapshot("encoding=png&width=240&height=432");
						break;

					default:
						snapshotBytes = videoControl.getSnapshot(null);
						break;
					}
				} catch (Exception exception) {
					continue;
				}
				// state is set before decoding, so if createImage throws, the outer catch marks
				// failed and a later OK reports 98.
				state = 1;
				snapshot = Image.createImage(snapshotBytes, 0, snapshotBytes.length);
				snapshotWidth = snapshot.getWidth();
				stopCamera();
				break;
			}

		} catch (Exception e) {
			failed = true;
			stopCamera();
			e.printStackTrace();
		}
		repaint();
	}

	/**
	 * The player is stopped and closed but the field is not cleared; only videoControl is nulled.
	 */
	public final void stopCamera() {
		try {
			if (player != null) {
				player.stop();
				player.close();
			}
			videoControl = null;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
