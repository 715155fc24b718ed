/*
 * Runs the game as a MIDlet. The first startApp builds one full-screen GameCanvas and starts its
 * loop on a new thread, which updates and repaints the scene every 50 ms until running is cleared.
 * Key presses go into GameScene2's static lastKey, with keyHandled cleared, for the scene to read
 * on its next update. quit reaches the MIDlet through the static instance, so the constructor must
 * have run first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// 程序入口：全屏画布，游戏循环在自己的线程里
public final class GameMIDlet extends MIDlet {

	private static GameMIDlet instance;
	private GameCanvas canvas;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp also runs when the MIDlet resumes, and this check keeps it to one canvas and
		// one loop thread.
		if (canvas == null) {
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.running = false;
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}

final class GameCanvas extends Canvas implements Runnable {

	final GameScene scene;
	volatile boolean running = true;

	GameCanvas() {
		setFullScreenMode(true);
		scene = new GameScene();
	}

	public void run() {
		while (running) {
			scene.update();
			// 退出后不再画
			if (running) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		scene.render(g);
	}

	protected void keyPressed(int keyCode) {
		GameScene2.lastKey = keyCode;
		GameScene2.keyHandled = false;
	}

	protected void hideNotify() {
		scene.pauseGame();
	}

	protected void showNotify() {
		scene.resumeGame();
	}
}
