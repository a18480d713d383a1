package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Engine canvas. A loop thread ticks every interval: it starts the screen set by setScreen, lets a
 * loading screen finish once GameCanvas.running is cleared, and feeds an active screen (status 101)
 * its queued keys, the held keys and update. paint shows the loading scene until then, afterwards
 * the screen itself; a step and a paint never overlap. Screens hand messages on through
 * sendMessage.
 */
public abstract class GameContext extends Canvas implements Runnable {
	public AppBase midlet;
	public volatile Screen currentScreen;
	public volatile boolean ready;

	private final int clearColor;
	private int tickInterval = 50;
	private volatile Thread loop;
	private Screen nextScreen;
	private boolean nextLocked;
	private final Vector pressedKeys = new Vector();
	private final Vector heldKeys = new Vector();
	private String[] copyrightLines;
	private int glyphCount;

	public GameContext(int clearColor, AppBase midlet) {
		setFullScreenMode(true);
		this.clearColor = clearColor;
		this.midlet = midlet;
	}

	public abstract void tick();

	public abstract void drawScene(Graphics g, int progress);

	public abstract void handleMessage(Message msg);

	public abstract void openScreen(Message msg);

	public final void setTickInterval(int ms) {
		tickInterval = ms;
	}

	public final void setCopyrightLines(String[] lines, int glyphs) {
		copyrightLines = lines;
		glyphCount = glyphs;
	}

	/**
	 * The screen starts on the loop's next step, after the screen that asked for it has closed
	 * itself, so the two never share the canvas's panels and sprites.
	 */
	public final void setScreen(Screen screen, boolean locked) {
		nextScreen = screen;
		nextLocked = locked;
	}

	public final void sendMessage(Message msg) {
		handleMessage(msg);
	}

	/**
	 * The screen of that name is finished and disposed.
	 */
	public final void sendMessage(String name) {
		Screen screen = currentScreen;
		if (screen != null && screen.name.equals(name)) {
			currentScreen = null;
			screen.phase = Screen.STATE_DISPOSED;
			screen.dispose();
		}
	}

	/**
	 * A message naming the current screen changes it in place; one with no values builds the next
	 * screen.
	 */
	public final void dispatchMessage(Message msg) {
		Screen screen = currentScreen;
		if (screen != null && msg.getFirstValue().equals(screen.name)) {
			screen.onMessage(msg);
		} else if (msg.getFirstValue().length() == 0) {
			openScreen(msg);
		}
	}

	public final void startLoop() {
		loop = new Thread(this);
		loop.start();
	}

	public final void stopLoop() {
		loop = null;
	}

	public final synchronized void pauseGame() {
		Screen screen = currentScreen;
		if (screen != null && screen.phase == Screen.STATE_ACTIVE) {
			screen.lastPhase = screen.phase;
			screen.onStop();
		}
	}

	public final synchronized void resumeGame() {
		Screen screen = currentScreen;
		if (screen != null && screen.phase == Screen.STATE_STOPPED) {
			screen.phase = screen.lastPhase;
			screen.onShow();
		}
	}

	public final synchronized void shutdown() {
		stopLoop();
		nextScreen = null;
		if (currentScreen != null) {
			sendMessage(currentScreen.name);
		}
	}

	public final void run() {
		while (loop == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			try {
				Thread.sleep(Math.max(1, tickInterval - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	private synchronized void step() {
		tick();
		if (nextScreen != null) {
			Screen screen = nextScreen;
			nextScreen = null;
			GameCanvas.running = true;
			ready = false;
			pressedKeys.removeAllElements();
			screen.startAsync(nextLocked);
		}
		Screen screen = currentScreen;
		if (screen == null) {
			return;
		}
		if (screen.status < 101) {
			ready = screen.status >= 100 && !GameCanvas.running;
			return;
		}
		if (screen.phase == Screen.STATE_LOADING) {
			screen.phase = Screen.STATE_ACTIVE;
		}
		while (!pressedKeys.isEmpty() && screen == currentScreen) {
			int code = ((Integer) pressedKeys.elementAt(0)).intValue();
			pressedKeys.removeElementAt(0);
			if (code == -6 || code == -7) {
				String label = code == -6 ? screen.title : screen.subtitle;
				if (label != null) {
					screen.handleCommand(code, label);
				}
			} else {
				screen.handleKeys(new int[] { code });
			}
		}
		if (screen == currentScreen && !heldKeys.isEmpty()) {
			int[] held;
			synchronized (heldKeys) {
				held = new int[heldKeys.size()];
				for (int i = 0; i < held.length; i++) {
					held[i] = ((Integer) heldKeys.elementAt(i)).intValue();
				}
			}
			screen.handlePointer(held);
		}
		if (screen == currentScreen) {
			screen.update();
		}
	}

	public synchronized void paint(Graphics g) {
		g.setColor(clearColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		Screen screen = currentScreen;
		if (screen == null) {
			return;
		}
		if (screen.status < 101) {
			drawScene(g, Math.min(screen.status, 100));
		} else {
			screen.render(g);
		}
	}

	/**
	 * Keys reach only an active screen; they run on the loop thread.
	 */
	public void keyPressed(int keyCode) {
		Screen screen = currentScreen;
		if (screen != null && screen.status >= 101) {
			pressedKeys.addElement(new Integer(keyCode));
		}
		if (!heldKeys.contains(new Integer(keyCode))) {
			heldKeys.addElement(new Integer(keyCode));
		}
	}

	public void keyReleased(int keyCode) {
		heldKeys.removeElement(new Integer(keyCode));
	}

	public void showNotify() {
		resumeGame();
	}

	public void hideNotify() {
		pauseGame();
	}
}
