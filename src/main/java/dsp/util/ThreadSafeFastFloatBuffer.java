/*
 * Synchronizes append, resize, zero and checknfire on this instance, so writes from several
 * threads don't interleave; listener callbacks run while the lock is held.
 */
package dsp.util;

public class ThreadSafeFastFloatBuffer extends FastFloatBuffer {
	
	public ThreadSafeFastFloatBuffer(int id) {
		super(id);
	}


	public ThreadSafeFastFloatBuffer(int id, int sz) {
		super(id, sz);
	}


	@Override
	public synchronized void resize(int newsz) {
		super.resize(newsz);
	}


	@Override
	public synchronized void append(float f) {
		super.append(f);
	}


	@Override
	protected synchronized void checknfire() {
		super.checknfire();
	}


	@Override
	public synchronized void zero() {
		super.zero();
	}

	

}
