/*
 * Connects the DSP system to a JACK server through JNAJack. init opens a client and registers one
 * JACK port per configured input and output channel. start copies the server's sample rate and
 * buffer size into the config, creates input and output queues of twice the period size, and
 * launches a thread. That thread installs the process and shutdown callbacks, activates the
 * client, optionally wires the ports to physical ones, then idles until the state leaves Active.
 * Each process callback pushes the period's input samples into the input queue and pulls output
 * frames from the output queue, or writes silence while paused.
 */
package dsp.audio;

import dsp.util.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jaudiolibs.jnajack.Jack;
import org.jaudiolibs.jnajack.JackClient;
import org.jaudiolibs.jnajack.JackException;
import org.jaudiolibs.jnajack.JackOptions;
import org.jaudiolibs.jnajack.JackPort;
import org.jaudiolibs.jnajack.JackPortFlags;
import org.jaudiolibs.jnajack.JackPortType;
import org.jaudiolibs.jnajack.JackProcessCallback;
import org.jaudiolibs.jnajack.JackShutdownCallback;
import org.jaudiolibs.jnajack.JackStatus;

public class JackAudioSystem implements AudioSystem
	{
	/**
	 * Null until initialise falls back to the default config or setConfig supplies one; start then
	 * overwrites its rate, channel counts, buffer size and names with the values the server
	 * reports.
	 */
	AudioConfig config;
		
		/**
		 * New is set by the constructor, stop and uninit; Initialising by init; Active by
		 * JackThread; Closing by a failing callback, the shutdown hook or stop; Terminated by
		 * JackThread when its idle loop ends.
		 */
		enum State {New, Initialising, Active, Closing, Terminated};

		private Jack jack;
		private JackClient jackclient;


		private JackPort[] inputPorts;
		/**
		 * Refilled from each port's getFloatBuffer on every period, because JACK hands out fresh
		 * buffers per period; sized to the configured channel count in initialise.
		 */
		private FloatBuffer inputBuffers[];

		private JackPort[] outputPorts;
		private FloatBuffer outputBuffers[];

		private AtomicReference<State> state;

		/**
		 * Read by initialise to choose which directions are auto-connected, and by processBuffers
		 * on every period to decide which directions are serviced.
		 */
		private boolean enableInput = true;
		private boolean enableOutput = true;

		private Connections connections;
		
		/**
		 * Requested name only; JACK may grant a different one, which start copies back into
		 * clientId.
		 */
		public static final String defaultClientId = "Spektar";
		String clientId = defaultClientId;

		AudioConfig defaultConfig = new AudioConfig();

		/**
		 * Also passed to output.getData as its breakLoop, so a pause that lands mid-period makes
		 * that loop return early.
		 */
		AtomicBoolean paused = new AtomicBoolean(false);

		/**
		 * Both queues are created in start, so these stay null until the first successful start.
		 */
		FloatAudioInput input = null;

		FloatAudioOutput output = null;

		public JackAudioSystem()
			{
				defaultConfig.setAudioDriver("Jack");
				// 2205 frames at 44100 Hz last 50 ms, the same figure as the latency set below.
				defaultConfig.setBufferSize(2205);
				defaultConfig.setNumberOfInputChannels(2);
				defaultConfig.setNumberOfOutputChannels(2);
				defaultConfig.setSampleRate(44100);
				defaultConfig.setBitsPerSample(16);
				defaultConfig.setLatency(50);				
				state = new AtomicReference<State>(State.New);
				
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#init()
		 */
		@Override
		public void init() throws Exception
			{
				// Only a caller that finds the state New goes on; a repeated init, or one made
				// while running, returns without doing anything.
				if(!state.compareAndSet(State.New, State.Initialising))
					return;
				
				try
					{
						initialise();
					}
				catch(Exception ex)
					{
						// stop closes any client that was already opened and puts the state back
						// to New, so init can be tried again.
						stop();
						throw new Exception("Can't init Jack - is jack installed?", ex);
					}

			}

		/**
		 * @throws JackException
		 */
		private void initialise() throws JackException
			{
				// Takes the default object itself, not a copy, so the setters in start later
				// change defaultConfig as well.
				if(config == null)
					config = getDefaultConfig();
				
				// Each enabled direction is wired to physical ports after activation.
				connections = new Connections(enableInput, enableOutput);
				
				jack = Jack.getInstance();
				
				EnumSet<JackOptions> options;
				
				// When neither direction is to be wired, JackNoStartServer tells JACK not to start
				// a server; otherwise JACK may start one.
				if(connections.isConnectInputs() || connections.isConnectOutputs())
					options = EnumSet.noneOf(JackOptions.class);
				else
					options = EnumSet.of(JackOptions.JackNoStartServer);
						
				// Receives status flags from openClient; nothing reads them afterwards.
				EnumSet<JackStatus> status = EnumSet.noneOf(JackStatus.class);

				try
					{
						jackclient = jack.openClient(clientId, options, status);
					}
				catch(JackException ex)
					{
						Logger.log(Logger.Severity.Medium_GuiLog, "Exception creating JACK client");
						// Rethrown so that init can call stop and wrap the cause.
						throw ex;
					}
				Logger.logDebug("JACK client created");

				int count;

				count = config.getNumberOfInputChannels();
				inputPorts = new JackPort[count];
				inputBuffers = new FloatBuffer[count];
				// Port names count from 1, so two channels give Input_1 and Input_2.
				for(int i = 0; i < count; i++)
					{
						inputPorts[i] = jackclient.registerPort("Input_" + (i + 1), JackPortType.AUDIO,
								JackPortFlags.JackPortIsInput);
					}

				count = config.getNumberOfOutputChannels();
				outputPorts = new JackPort[count];
				outputBuffers = new FloatBuffer[count];
				for(int i = 0; i < count; i++)
					{
						outputPorts[i] = jackclient.registerPort("Output_" + (i + 1), JackPortType.AUDIO,
								JackPortFlags.JackPortIsOutput);
					}
				// Listeners hear of initialisation once the ports exist, before the client is
				// activated.
				fireInitialisationChange();				
			}

		/**
		 * Guards start against repeated or concurrent calls; stop, uninit and the end of
		 * JackThread clear it again.
		 */
		AtomicBoolean started = new AtomicBoolean(false);

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#start()
		 */
		@Override
		public void start()
			{
				if(started.getAndSet(true))
					return;
				
				// New triggers an init first, Initialising goes straight on, and Active, Closing
				// or Terminated throw.
				if(state.get() != State.Initialising)
					{
						switch(state.get())
							{
							case New:
								try
									{
										init();
									}
								catch(Exception e)
									{
										throw new IllegalStateException(e);
									}
								break;
								
							default: throw new IllegalStateException(state.get().toString());														
							}
					}
				try
					{
						String actualID = jackclient.getName();
						if(!clientId.equals(actualID))
							clientId = actualID;
												
						// The config takes the server's actual rate and period size; setConfig
						// then notifies listeners of the change.
						config.setSampleRate(jackclient.getSampleRate());
						config.setNumberOfInputChannels(inputPorts.length);
						config.setNumberOfOutputChannels(outputPorts.length);
						config.setBufferSize(jackclient.getBufferSize());
						config.setAudioSystem(getName());
						config.setAudioDriver(clientId);
						setConfig(config);
										
						// Capacity is two periods, e.g. a 256-frame period gives queues of 512
						// frames.
						input = new FloatAudioInput(2 * config.getBufferSize());
						output = new FloatAudioOutput(2 * config.getBufferSize());
						input.setNumberOfChannels(inputPorts.length);
						output.setNumberOfChannels(outputPorts.length);

						// Activation happens on this thread, so start returns without waiting for
						// audio to run.
						Thread jt = new Thread(new JackThread(), "Jack");
						jt.start();

					}
				catch(Exception e)
					{
						Logger.logSevere(e);						
						// A failure here closes the client and resets the state to New.
						stop();
					}
			}

		class JackThread implements Runnable
			{
				@Override
				public void run()
					{
						try
							{
								// Skips straight to cleanup if stop has already moved the state
								// away from Initialising.
								if(state.compareAndSet(State.Initialising, State.Active))
									{
										// Callbacks are installed before activate so the very
										// first period already finds them.
										jackclient.setProcessCallback(new Callback());
										jackclient.onShutdown(new ShutDownHook());

										jackclient.activate();
										// Ports are connected only after activation, which JACK
										// requires.
										if(connections.isConnectInputs())
											connectInputs();
										if(connections.isConnectOutputs())
										connectOutputs();
									
										fireRunningChange();
										// Polls every 100 ms; the loop ends when a failing
										// callback, the shutdown hook or stop changes the state.
										while(state.get() == State.Active)
											Thread.sleep(100);
									}
							}
						catch(Exception e)
							{
								Logger.logSevere(e);
							}
						
						// Terminated makes stop's compare-and-set loop leave the state alone; stop
						// then closes the client, fires a running change and resets to New.
						state.set(State.Terminated);
						try
							{
								stop();
							}
						catch(Exception e)
							{
							}
						started.set(false);								
					}
			}

		/**
		 * Runs on JACK's process thread once per period, with nframes as the number of frames in
		 * that period.
		 */
		private void processBuffers(int nframes)
			{
				boolean mute = false;
				// Process input

				int numin = inputPorts.length;
				int numout = outputPorts.length;

				if(enableInput)
					{
						for(int i = 0; i < numin; i++)
							inputBuffers[i] = inputPorts[i].getFloatBuffer();

						if(mute)
							{
								for(int i = 0; i < numin; i++)
									{
										inputBuffers[i].reset();
										inputBuffers[i].put(new float[nframes]);
									}
							}
						
						// While paused, the input samples of the period are dropped rather than
						// queued.
						if(!paused.get())
							input.pushData(inputBuffers, nframes);
					}

				// Process output
				if(enableOutput)
					{
						if(!paused.get())																
							{
								for(int i = 0; i < outputPorts.length; i++)
									outputBuffers[i] = outputPorts[i].getFloatBuffer();
								// On an empty queue getData writes a zero for each channel, so
								// every frame position of the period is still written.
								output.getData(outputBuffers, paused, nframes);
							}
						else
							{
								// Writes silence into this period's buffers.
								for(int i = 0; i < numout; i++)
									{
										outputBuffers[i] = outputPorts[i].getFloatBuffer();
										// Rewinding first makes the zeros start at position 0, and
										// nframes zeros cover the whole period.
										outputBuffers[i].rewind();
										outputBuffers[i].put(new float[nframes]);
									}
							}
					}
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#pause()
		 */
		@Override
		public void pause()
			{
				paused.set(true);
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#resume()
		 */
		@Override
		public void resume()
			{
				paused.set(false);
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#getInput()
		 */
		@Override
		public FloatAudioInput getInput()
			{
				return input;
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#getOutput()
		 */
		@Override
		public FloatAudioOutput getOutput()
			{
				return output;
			}

		/**
		 * Pairs ports by index; with four physical capture ports and two registered inputs, only
		 * the first two are connected. Failures are logged, not thrown.
		 */
		private void connectInputs()
			{
				try
					{
						// Physical ports flagged as outputs are capture sources whose signal flows
						// into this client's inputs.
						String[] ins = jack.getPorts(jackclient, null, JackPortType.AUDIO,
								EnumSet.of(JackPortFlags.JackPortIsOutput, JackPortFlags.JackPortIsPhysical));
						int inCount = Math.min(ins.length, inputPorts.length);

						for(int i = 0; i < inCount; i++)
							jack.connect(jackclient, ins[i], inputPorts[i].getName());

					}
				catch(JackException ex)
					{
						Logger.logSevere(ex);
					}
			}

		private void connectOutputs()
			{
				try
					{
						// Physical ports flagged as inputs are playback sinks, fed from this
						// client's outputs.
						String[] outs = jack.getPorts(jackclient, null,  JackPortType.AUDIO,
								EnumSet.of(JackPortFlags.JackPortIsInput, JackPortFlags.JackPortIsPhysical));
						int outCount = Math.min(outs.length, outputPorts.length);

						for(int i = 0; i < outCount; i++)
							jack.connect(jackclient, outputPorts[i].getName(), outs[i]);
					}
				catch(JackException ex)
					{
						Logger.logSevere(ex);
					}
			}

		private class Callback implements JackProcessCallback
			{
				public boolean process(JackClient client, int nframes)
					{
						// Returns false outside Active, so no buffers are touched during
						// initialisation or shutdown.
						if(state.get() != State.Active)
							return false;

						try
							{
								processBuffers(nframes);
								return true;
							}
						catch(Exception ex)
							{
								Logger.logDebug(ex);
								// Any failure in the process callback shuts the whole client down: JackThread
								// closes it, as a client can't be closed from its own callbacks.
								state.compareAndSet(State.Active, State.Closing);
								return false;
							}
					}
			}

		/**
		 * Only marks the state Closing; JackThread's idle loop then ends and runs the cleanup.
		 */
		private class ShutDownHook implements JackShutdownCallback
			{
				public void clientShutdown(JackClient client)
					{
						state.compareAndSet(State.Active, State.Closing);
					}
			}


		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#isInitialised()
		 */
		@Override
		public boolean isInitialised()
			{				
				State st = state.get();
				return st == State.Active || st == State.Initialising;
			}

		@Override		
		public void uninit()
			{
				// All JACK references are dropped after stop, so the next init opens a new client
				// and registers new ports.
				stop();
				jack = null;
				jackclient = null;
				inputPorts = null;
				inputBuffers = null;
				outputPorts = null;
				outputBuffers = null;
				started.set(false);
				state.set(State.New);			
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#isRunning()
		 */
		@Override
		public boolean isRunning()
			{				
				State st = state.get();
				return st == State.Active || st == State.Closing;
			}

		@Override
		public void stop()
			{
				try
					{
						// Closing the client here also ends its process callbacks before the state
						// changes.
						if(jackclient != null)					
							jackclient.close();
					}
				catch(Exception t)
					{
						Logger.logToGui(t);
					}
				
				try
					{
						// Move to Closing unless already terminated or closing
						State st = null;
						// Retries whenever another thread changes the state between get and
						// compareAndSet; Terminated and Closing are left as they are.
						do { st = state.get(); } while (st != State.Terminated && st != State.Closing && !state.compareAndSet(st, State.Closing));
					}
				catch(Exception t)
					{
						Logger.logToGui(t);
					}
				// Fired on every stop, even when nothing was running.
				fireRunningChange();
				started.set(false);
				state.set(State.New);
			}



		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#getDefaultConfig()
		 */
		@Override
		public AudioConfig getDefaultConfig()
			{				
				return defaultConfig;			
			}	




		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#getName()
		 */
		@Override
		public String getName()
			{				
				return "Jack";
			}





		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#isConfigured()
		 */
		@Override
		public boolean isConfigured()
			{				
				return config != null;
			}


		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#getDrivers(dsp.audio.AudioSystem.DriverType)
		 */
		@Override
		public List<String> getDrivers(DriverType type)
			{
				// Opens a throwaway client that won't start a server, lists the physical audio
				// port names for the requested type, and always closes it again.
				EnumSet<JackPortFlags> inflags = EnumSet.noneOf(JackPortFlags.class);
				EnumSet<JackPortFlags> outflags = EnumSet.noneOf(JackPortFlags.class);

				switch(type)
					{
					case INPUT:
						inflags.add(JackPortFlags.JackPortIsInput);
						break;

					case OUTPUT:
						outflags.add(JackPortFlags.JackPortIsOutput);
						break;

					case BOTH:
						inflags.add(JackPortFlags.JackPortIsInput);
						outflags.add(JackPortFlags.JackPortIsOutput);
						break;
					}

				// Restricts both lists to hardware ports; for INPUT the output list, holding only
				// this flag, is queried but not returned.
				inflags.add(JackPortFlags.JackPortIsPhysical);

				outflags.add(JackPortFlags.JackPortIsPhysical);
				
				JackClient client = null;
				try
					{
						client = Jack.getInstance().openClient("__jnajack__", EnumSet.of(JackOptions.JackNoStartServer), null);
						
						String inports[] = Jack.getInstance().getPorts(client, null, JackPortType.AUDIO, inflags);
						String outports[] = Jack.getInstance().getPorts(client, null, JackPortType.AUDIO, outflags);
						List<String> ret = new ArrayList<String>();
						if(type != DriverType.OUTPUT) ret.addAll(Arrays.asList(inports));
						if(type != DriverType.INPUT) ret.addAll(Arrays.asList(outports));
						return ret;
					}
				catch(Exception e)
					{
						e.printStackTrace();
						// An unreachable server or any other failure yields an empty list.
						return new ArrayList<String>();
					}
				finally
					{
						if(client != null)
							try { client.close(); }catch(Exception e){}
					}					
			}

		
		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#setConfig(dsp.audio.AudioConfig)
		 */
		@Override
		public void setConfig(AudioConfig config)
			{
				this.config = config;				
				fireConfigChange();
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#getConfig()
		 */
		@Override
		public AudioConfig getConfig()
			{
				// Before any config is set, callers see the default config object.
				if(config == null)
					return getDefaultConfig();
				return config;
			}

		
		
		
		
		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#setEnableInput(boolean)
		 */
		@Override
		public void setEnableInput(boolean enable)
			{
				enableInput = enable;
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#setEnableOutput(boolean)
		 */
		@Override
		public void setEnableOutput(boolean enable)
			{
				enableOutput = enable;

			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#isEnableInput()
		 */
		@Override
		public boolean isEnableInput()
			{
				return enableInput;
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#isEnableOutput()
		 */
		@Override
		public boolean isEnableOutput()
			{
				return enableOutput;
			}


		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#getAvailableSampleRates(java.lang.String)
		 */
		@Override
		public List<Double> getAvailableSampleRates(String driver)
			{
				// Holds only the rate of the open client; with no client, the exception is
				// swallowed and the list stays empty.
				ArrayList<Double> ret = new ArrayList<Double>();
				try
					{
						ret.add(Double.valueOf(jackclient.getSampleRate()));
					}
				catch(Exception e)
					{	
					}
				return ret;
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#getAvailableBufferSizes(java.lang.String)
		 */
		@Override
		public List<Float> getAvailableBufferSizes(String driver)
			{
				// Same single-value scheme as getAvailableSampleRates, using the client's current
				// period size.
				ArrayList<Float> ret = new ArrayList<Float>();
				try
					{
						ret.add((float)jackclient.getBufferSize());
					}
				catch(Exception e)
					{	
					}
				return ret;
			}


		
		/**
		 * Each fire method catches listener exceptions, so a failing listener doesn't stop the
		 * others from being notified.
		 */
		List<AudioSystemListener> listeners = new ArrayList<AudioSystemListener>();
		
		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#addAudioSystemListener(dsp.audio.AudioSystemListener)
		 */
		@Override
		public void addAudioSystemListener(AudioSystemListener asl)
			{
				listeners.add(asl);				
			}


		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#removeAudioSystemListener(dsp.audio.AudioSystemListener)
		 */
		@Override
		public void removeAudioSystemListener(AudioSystemListener asl)
			{
				listeners.remove(asl);				
			}

		private void fireConfigChange()
			{
				for(AudioSystemListener l : listeners)
					try
						{
							l.configurationStateChanged(this);
						}						
					catch(Exception e){}
			}

		private void fireInitialisationChange()
			{
				for(AudioSystemListener l : listeners)
					try
						{
							l.initialisationStateChanged(this);
						}						
					catch(Exception e){}
			}

		private void fireRunningChange()
			{
				for(AudioSystemListener l : listeners)
					try
						{
							l.runningStateChanged(this);
						}						
					catch(Exception e){}
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#hasControlPanel()
		 */
		@Override
		public boolean hasControlPanel()
			{
				return false;
			}

		/* (non-Javadoc)
		 * @see dsp.audio.AudioSystem#launchControlPanel()
		 */
		@Override
		public void launchControlPanel()
			{				
			}
		
		
		/**
		 * Immutable pair of flags; equals compares values, since initialise builds new instances
		 * instead of reusing the constants.
		 */
		static class Connections
			{
				public static final Connections NONE = new Connections(false, false);
				public static final Connections INPUT = new Connections(true, false);
				public static final Connections OUTPUT = new Connections(false, true);
				public static final Connections ALL = new Connections(true, true);				
				
				private final boolean connectInputs;
				private final boolean connectOutputs;

				
				private Connections(boolean connectInputs, boolean connectOutputs)
					{
						this.connectInputs = connectInputs;
						this.connectOutputs = connectOutputs;
					}
				
				public boolean isConnectInputs()
					{
						return connectInputs;
					}

				public boolean isConnectOutputs()
					{
						return connectOutputs;
					}

				@Override
				public boolean equals(Object obj)
					{
						if(obj == null)
							return false;
						if(getClass() != obj.getClass())
							return false;
						final Connections other = (Connections) obj;
						if(this.connectInputs != other.connectInputs)
							return false;
						if(this.connectOutputs != other.connectOutputs)
							return false;
						return true;
					}

				@Override
				public int hashCode()
					{
						// For ALL: 7*29+1 = 204, then 204*29+1 = 5917; for NONE the result is
						// 203*29 = 5887.
						int hash = 7;
						hash = 29 * hash + (this.connectInputs ? 1 : 0);
						hash = 29 * hash + (this.connectOutputs ? 1 : 0);
						return hash;
					}

				@Override
				public String toString()
					{
						if(connectInputs)
							{
								if(connectOutputs)
									return "Connections.ALL";
								else
									return "Connections.INPUT";
							}						
						else if(connectOutputs)
							return "Connections.OUTPUT";							
						else				
							return "Connections.NONE";											
					}								
			}
	}
