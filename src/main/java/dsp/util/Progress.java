/*
 * Holds a progress value that counts as complete at 100 or more, plus an action prefix and the
 * last message. Each change goes to the listeners with the action prepended, so "Saving " and
 * "file" give "Saving file"; complete also wakes threads in waitFor.
 */
package dsp.util;

import java.util.HashSet;
import java.util.Set;

public class Progress {
	public interface Listener {
		void update(int progress, String message);

		void complete(String message);
	}

	int progress = 0;
	String action = "";
	String message = "";
	Set<Listener> listeners = new HashSet<Listener>();


	public void setAction(String action) {
		this.action = action;
	}


	/**
	 * Only values above 100 are capped; reaching 100 here sends update, not complete, and wakes no
	 * waiter.
	 */
	public void update(int progress, String message) {
		if (progress > 100)
			progress = 100;
		this.progress = progress;
		this.message = message;
		for (Listener l : listeners) {
			l.update(progress, action + message);
		}
	}


	public void increment(int delta, String message) {
		// Not capped; a total of 100 or more counts as complete.
		progress += delta;
		this.message = message;
		for (Listener l : listeners) {
			l.update(progress, action + message);
		}
	}

	
	public synchronized void complete(String message){
		this.progress = 100;
		this.message = message;
		for (Listener l : listeners) {
			l.complete(action + message);
		}
		this.notifyAll();
	}

	
	/**
	 * The timed wait lets waiters notice completion reached through update, increment or
	 * setProgress, which never notify, within one period.
	 */
	public synchronized void waitFor(long checkPeriodMillis){
		while(!isComplete()){
			try{
				wait(checkPeriodMillis);
			} catch(InterruptedException e){
				// an interrupt cancels the wait and stays set for the caller
				Thread.currentThread().interrupt();
				return;
			}
		}
	}


	public boolean isComplete() {
		return (progress >= 100);
	}

	
	public void addListener(Listener l) {
		listeners.add(l);
	}


	public int getProgress() {
		return progress;
	}


	public void setProgress(int progress) {
		this.progress = progress;
	}

}
