package dsp.audio;

import java.nio.FloatBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A blocking queue for float[] buffers used to communicate between audio hardware and DSP system.
 *
 * 
 */
public class FloatAudioOutput
	{
		/**
		 * Capacity of the frame queue; each queue entry is one frame holding one float per
		 * channel.
		 */
		private int bufferSize;
		private LinkedBlockingQueue<float[]> buffer;


		boolean closed = false;

		long underruns = 0;
		int numberOfChannels;

		public FloatAudioOutput()
			{
				this(64);
			}


		/**
		 * @param buffSize
		 */
		public FloatAudioOutput(int buffSize)
			{
				setBufferSize(buffSize);

			}

		/**
		 * @param sz
		 */
		public void setBufferSize(int sz)
			{
				bufferSize = sz;
				// Replacing the queue drops any frames still queued, so changing the size while
				// audio is flowing loses data.
				buffer = new LinkedBlockingQueue<float[]>(bufferSize);

			}

		private long framesIn;
		private long framesOut;

		/**
		 * @param channelFloatBuffers
		 *            buffer for channel to be written out. Size of buffer defines number of frames. If the
		 *            queue doesn't contain enough data the underrun count is incremented.
		 * @see #getUnderruns()
		 *
		 */
		public int getData(float[][] channelFloatBuffers)
			{
				return getData(channelFloatBuffers, null);
			}

		/**
		 * Fills one frame per index of channelFloatBuffers[0]; each polled frame must not have
		 * more entries than there are channel arrays. A missing frame counts as an underrun and
		 * leaves that slot untouched, but still counts toward the return value.
		 */
		public int getData(float[][] channelFloatBuffers, AtomicBoolean breakLoop)
			{
				int count = 0;

				try
					{
						for(int i = 0; i < channelFloatBuffers[0].length; i++)
							{
								if(closed)
									return count;

								if(breakLoop != null && breakLoop.get())
									return count;

								// The 1 ms wait bounds how long each frame can stall the caller,
								// so a 64-frame request waits at most about 64 ms on an empty
								// queue.
								float[] buf = buffer.poll(1, TimeUnit.MILLISECONDS);
								if(buf != null)
									{
										for(int j = 0; j < buf.length; j++)
											channelFloatBuffers[j][i] = buf[j];
										framesIn++;
									}
								else
									underruns++;
								count++;
							}
					}
				catch(InterruptedException e)
					{
						if(!closed)
							underruns++;
					}
				return count;
			}

		/**
		 * @param channelFloatBuffers
		 *            buffer for channel to be written out. If the
		 *            queue doesn't contain enough data the underrun count is incremented. If breakLoop is
		 *            set to true it will return immediately even if there isn't enough data to fill the buffer.
		 * @param nsamples
		 *            number of frames to fill.
		 * @see #getUnderruns()
		 */
		public int getData(FloatBuffer[] channelFloatBuffers, AtomicBoolean breakLoop, int nsamples)
			{
				int count = 0;
				try
					{
						for(int i = 0; i < nsamples; i++)
							{
								if(closed)
									return count;
								if(breakLoop != null && breakLoop.get())
									return count;

								float[] buf = buffer.poll(1, TimeUnit.MILLISECONDS);
								if(buf != null)
									{
										for(int j = 0; j < buf.length; j++)
											channelFloatBuffers[j].put(buf[j]);

										framesIn++;
									}
								else
									{
										// a missing frame is written as silence, so later frames keep their place
										for(int j = 0; j < channelFloatBuffers.length; j++)
											channelFloatBuffers[j].put(0f);
										underruns++;
									}
								count++;
							}
					}
				catch(InterruptedException e)
					{
						if(!closed)
							underruns++;
					}
				return count;
			}


		/**
		 * Queues one frame (one float per channel). If the queue stays full for 100 ms the offer
		 * fails and the frame is dropped, yet framesOut is still incremented.
		 */
		public void write(float[] channelFloats)
			{
				if(closed)
					throw new RuntimeException("Called write on closed FAOutput");
				try
					{
						buffer.offer(channelFloats, 100L, TimeUnit.MILLISECONDS);
						framesOut++;
					}
				catch(InterruptedException e)
					{
						// An interrupt while waiting is counted as an underrun unless the output
						// was closed.
						if(!closed)
							underruns++;
					}
			}

		public void close()
			{
				closed = true;
			}

		public boolean isClosed()
			{
				return closed;
			}

		public long getUnderruns()
			{
				return underruns;
			}

		public int getNumberOfChannels()
			{
				return numberOfChannels;
			}

		public void setNumberOfChannels(int numberOfChannels)
			{
				this.numberOfChannels = numberOfChannels;
			}

	}
