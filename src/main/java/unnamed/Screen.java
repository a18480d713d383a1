/*
 * Base for the game's screens: it holds a name, two labels, a lifecycle phase and a load status,
 * and declares the hooks subclasses implement for loading, updating, drawing, input, commands and
 * messages. startAsync makes the screen the current one and runs load, either on the caller's
 * thread or on a new one. status reaches 101 once loading is done and, on the threaded path, once
 * game.ready is true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public GameContext game;
	public String name;
	public String title;
	public String subtitle;
	public static byte STATE_NEW = 1;
	public static byte STATE_LOADING = 2;
	public static byte STATE_ACTIVE = 3;
	public static byte STATE_PAUSED = 4;
	public static byte STATE_STOPPED = 6;
	public static byte STATE_DISPOSED = 8;
	public byte phase;
	public byte lastPhase;
	public boolean visible = true;
	/**
	 * volatile because the loader thread writes it while another thread polls it through
	 * getStatus.
	 */
	public volatile int status;
	public boolean ready;
	public boolean closing;

	public Screen(String name, String title, String subtitle, GameContext game) {
		this.name = name;
		this.title = title;
		this.subtitle = subtitle;
		this.game = game;
		this.phase = STATE_NEW;
	}

	public int getStatus() {
		return status;
	}

	public final void setLabels(String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

	/**
	 * With locked set, load runs on the caller's thread and status goes straight to 101. Otherwise
	 * a new thread sets 100 after load, then yields until game.ready before setting 101, so a
	 * poller sees 100 as loaded but not yet released.
	 */
	public final void startAsync(boolean locked) {
		game.currentScreen = this;
		phase = STATE_LOADING;
		if (!locked) {
			Thread loadThread = new Thread() {
				public final void run() {
					load();
					status = 100;
					while (!game.ready) {
						Thread.yield();
					}
					status = 101;
				}
			};
			loadThread.start();
		} else {
			load();
			status = 101;
		}
	}

	public void onShow() {
	}

	public void onStop() {
		phase = STATE_STOPPED;
	}

	public abstract void dispose();

	public abstract void load();

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void handleKeys(int[] event);

	public abstract void handlePointer(int[] event);

	public abstract void handleCommand(int input, String label);

	public abstract void onMessage(Message msg);

	/**
	 * Walks an Object[] depth-first, recursing into nested arrays before nulling each slot. It
	 * stops at the first null slot, because instanceof is false for null. Primitive arrays such as
	 * int[] fail the cast, and the caught ClassCastException leaves them untouched.
	 */
	public final void releaseArrays(Object source) {
		if (source == null) {
			return;
		}
		if (source.getClass().isArray()) {
			try {
				Object arr[] = (Object[]) source;
				for (int i = 0; i < arr.length; i++) {
					if (!(arr[i] instanceof Object)) {
						break;
					}
					if (arr[i].getClass().isArray()) {
						releaseArrays(arr[i]);
					}
					arr[i] = null;
				}
			} catch (ClassCastException cce) {
			}
		}
	}
}
