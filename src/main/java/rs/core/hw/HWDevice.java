package rs.core.hw;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.core.api.RSEventHandler;

/**
 * A device of the handheld: it can be switched on and off and hands the data it delivers to its
 * registered handlers.
 */
public abstract class HWDevice {
	private final List<RSEventHandler> _handlers = new CopyOnWriteArrayList<RSEventHandler>();

	public abstract boolean isAvailable();

	public abstract boolean isEnabled();

	public abstract void setEnabled(boolean value);

	/** Gives the next data of the device to the handler, or onTimeout when the time is up. */
	public abstract void read(RSEventHandler handler, long timeout);

	public void registerHandler(RSEventHandler handler) {
		if (handler != null && !_handlers.contains(handler))
			_handlers.add(handler);
	}

	public void unregisterHandler(RSEventHandler handler) {
		_handlers.remove(handler);
	}

	public void clearHandlers() {
		_handlers.clear();
	}

	protected void fire(Object data) {
		for (RSEventHandler h : _handlers)
			h.onEvent(this, data);
	}

	/**
	 * The one-shot read: the next data fired by this device goes to the handler, else onTimeout
	 * once the time is up; done (when given) runs after either.
	 */
	protected void readOnce(RSEventHandler handler, long timeout, Runnable done) {
		if (handler == null)
			return;
		OneShot once = new OneShot(handler, done);
		registerHandler(once);
		once._timer.postDelayed(once, timeout);
	}

	private class OneShot implements RSEventHandler, Runnable {
		private final RSEventHandler _target;
		private final Runnable _done;
		private final Handler _timer = new Handler(Looper.getMainLooper());
		private boolean _finished;

		OneShot(RSEventHandler target, Runnable done) {
			_target = target;
			_done = done;
		}

		private synchronized boolean finish() {
			if (_finished)
				return false;
			_finished = true;
			unregisterHandler(this);
			_timer.removeCallbacks(this);
			if (_done != null)
				_done.run();
			return true;
		}

		@Override
		public void onEvent(HWDevice source, Object data) {
			if (finish())
				_target.onEvent(source, data);
		}

		@Override
		public void onTimeout(HWDevice source) {
			if (finish())
				_target.onTimeout(source);
		}

		@Override
		public void run() {
			onTimeout(HWDevice.this);
		}
	}
}
