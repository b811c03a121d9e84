/*
 * Runs a schematic model on its own thread, one model.execute call per sample, until a stop flag
 * is set. One shared instance is reached through static start, stop, pause, step and resume
 * methods. These change the running, pause and step flags that the run loop polls, and the pause
 * flag also serves as the lock the loop waits on. The class also acts as the model's context: it
 * reports sample rate, channel counts and elapsed sample time from the active audio system's
 * config, and it builds a resource context rooted at the project folder and caches it.
 */
package dsp.runner;

import dsp.DspContext;
import dsp.DspContextListener;
import dsp.audio.AudioManager;
import dsp.graph.Component;
import dsp.model.SchematicModel;
import dsp.res.ResourceContext;
import dsp.res.ResourceContextBase;
import dsp.res.ResourceManager;
import dsp.util.Logger;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the schematic model on a playback thread
 *
 */
public class Runner implements DspContext
{
    /**
     * True from _start until stopped() runs; stopSync polls it to learn when the run thread has
     * finished.
     */
    volatile AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Also the monitor the run loop waits on while paused, so _step and _resume notify on it to
     * wake the loop at once.
     */
    volatile AtomicBoolean pause = new AtomicBoolean(false);

    /**
     * When set while paused, the loop runs exactly one more model.execute, then clears it again.
     */
    volatile AtomicBoolean step = new AtomicBoolean(false);

    SchematicModel model;

    RunnerThread thread = null;

    /**
     * Number of model.execute calls since the run began; reset to zero both when the run starts
     * and in stopped().
     */
    long samplePosition = 0;

    static Runner instance;
    
    /**
     * Nanoseconds per sample, set when the run starts; for example 1e9 / 48000 is about 20833.3
     * ns.
     */
    double playTimeDelta;

    /**
     * Only takes effect when no component in the model is clocked; then the loop sleeps to keep
     * pace with real time.
     */
    private boolean forceExecutionTiming;
    
    /**
     * Static, so it is shared by every caller and may be null.
     */
    static RunnerListener listener;

    /**
     * Internal start
     */
    private void _start ( )
    {
        // A thread from an earlier run is stopped and waited for before a new one is created.
        if ( thread != null )
        {
            thread.stopSync ( );
        }

        thread = new RunnerThread ( );
        // set before the thread starts, so a stop right after this start reaches it
        running.set ( true );
        thread.start ( );
    }

    /**
     * Internal stop
     */
    private void _stop ( )
    {
        // When nothing is running, stopped() is still called, so flags are reset and the listener
        // still hears that the run ended.
        if ( running.get ( ) )
        {
            if ( thread == null )
            {
                stopped ( ); // the thread has already been allowed to exit
            }
            else
            {
                thread.stopSync ( );
            }
        }
        else
        {
            stopped ( ); // the thread has already been allowed to exit
        }
    }

    /**
     * Internal pause
     */
    private void _pause ( )
    {
        pause.set ( true );
        
        // The active audio system is paused as well as the run loop.
        AudioManager.getInstance().getActiveAudioSystem().pause();
    }

    /**
     * Internal single step
     */
    private void _step ( )
    {
        step.set ( true );

        // Without the notify, the loop would only see the step after its 100 ms wait ran out.
        synchronized ( pause )
        {
            pause.notifyAll ( );
        }
    }

    /**
     * Internal resume
     */
    private void _resume ( )
    {
        pause.set ( false );
        synchronized ( pause ) 
        {
            pause.notifyAll ( );
        }
        
        AudioManager.getInstance().getActiveAudioSystem().resume();
    }


    /**
     * @return the forceExecutionTiming
     */
    public boolean isForceExecutionTiming ( )
    {
        return forceExecutionTiming;
    }

    /**
     * @param forceExecutionTiming the forceExecutionTiming to set
     */
    public void setForceExecutionTiming ( boolean forceExecutionTiming )
    {
        this.forceExecutionTiming = forceExecutionTiming;
    }


    /**
     * The actual runner code
     */
    class RunnerThread extends Thread
    {
        /**
         * Owned by this thread alone; a later thread gets a fresh flag, so stopping one run never
         * affects the next.
         */
        AtomicBoolean stop = new AtomicBoolean ( false );

        public RunnerThread ( )
        {
            super ( "Playback thread" );
        }

        /**
         * Stop
         */
        public void stopSync ( )
        {
            stop.set ( true );
            // Clearing the pause wakes a paused loop, so it can see the stop flag and leave.
            _resume();

            int count = 0;
            // Polls every 100 ms; once count has passed 20, about 2.2 s in, the thread is forced
            // to stop and stopped() clears running, which ends this loop.
            while ( running.get ( ) )
            {
                try
                {
                    Thread.sleep ( 100 );
                }
                catch (Exception e)
                {
                }
                if ( count++ > 20 )
                {
                    stop ( );       // force the thread to stop
                    stopped();      // clean state, has been killed already
                }
            }
        }

        /**
         * The run code loop
         */
        @Override
        public void run ( )
        {
            running.set ( true );
            
            // The sample rate is read once per run, from the active audio config.
            playTimeDelta = 1.0e9 / getSampleRate (); // in nano seconds

            samplePosition = 0;

            Logger.log ( "Execution started" );
            
            AudioManager.getInstance().getActiveAudioSystem().setEnableInput(false);
            AudioManager.getInstance().getActiveAudioSystem().setEnableOutput(false);

            try
            {
                model.init ( Runner.this );

                // Throttling is used only if forcing is on and no component is clocked.
                final boolean injectSleep = !scanForExecutionTimer() && forceExecutionTiming;
                final int periodMs = 33;
                // Samples per 33 ms period; at 44100 Hz this gives (int)1455.3 = 1455.
                final int injectSleepCounterMax = (int)(periodMs * getSampleRate() / 1000.0d);
                int injectSleepCounter = 0;
                
                long startNano = System.nanoTime();
                
                while ( !stop.get ( ) )
                {
                    model.execute ( );
                    ++samplePosition;
                    
                    if ( injectSleep )
                    {
                        if ( injectSleepCounter >= injectSleepCounterMax )
                        {
                            // Elapsed milliseconds since the period began, truncated; at or above
                            // 33 no sleep occurs.
                            long timeItTook = (long)((System.nanoTime() - startNano) / 1.0e6);
                            if ( timeItTook < periodMs )
                            {
                                // throttle to roughly one period of real time
                                try
                                {
                                    Thread.sleep (periodMs - timeItTook );
                                }
                                catch ( Exception ex )
                                {
                                }
                            }
                            
                            injectSleepCounter = 0;
                            startNano = System.nanoTime();
                        }
                        
                        // Incremented after the check, so the first period runs max+1 samples and
                        // each later period runs max, since the counter restarts at 1.
                        ++ injectSleepCounter;
                    }

                    // Waits in 100 ms slices so a missed notify costs at most one slice.
                    while ( pause.get ( ) && !step.get ( ) )
                    {
                        synchronized ( pause ) 
                        {
                            try
                            {
                                pause.wait ( 100 );
                            }
                            catch ( Exception ex )
                            {
                            }
                        }
                        // Restarting the period clock keeps paused time from counting as work, so
                        // no short sleep follows a resume.
                        startNano = System.nanoTime();
                    }
                    

                    step.set ( false );
                }
            }
            catch ( Exception ex )
            {
                // An exception from init or execute ends the run; it is logged and cleanup still
                // happens.
                Logger.logSevere ( ex );
            }
            finally
            {
                try
                {
                    // Errors from end are ignored so that stopped() and the log line still run.
                    model.end ( Runner.this );
                } 
                catch ( Exception exx )
                {
                }
                
                stopped();
                Logger.log ( "Execution ended" );
                System.gc();
            }
        }
    }

    
    public static void setListener(RunnerListener l)
    {
        listener = l;
    }
    
    /**
     * Notify listeners that the runner has stopped
     */
    private void stopped()
    {
        // Resets all flags, so a later start begins unpaused at sample zero.
        running.set ( false );
        pause.set(false);
        step.set(false);
        samplePosition = 0;
        
        if ( listener != null )
        {
            listener.notifyRunEnded();
        }
    }

    
    // static stuff
    public static Runner getInstance ( )
    {
        // The instance is created on first use; the constructor is private.
        if ( instance == null )
        {
            instance = new Runner ( );
        }
        return instance;
    }

    public static void start ( )
    {
        getInstance ( )._start ( );
    }

    public static void stop ( )
    {
        getInstance ( )._stop ( );
    }

    public static void pause ( )
    {
        getInstance ( )._pause ( );
        
        // Only pause and resume notify a play-state change; step and start do not.
        if ( listener != null )
        {
            listener.notifyPlayStateChange();
        }
    }

    public static void step ( )
    {
        getInstance ( )._step ( );
    }

    public static void resume ( )
    {
        getInstance ( )._resume ( );
        
        if ( listener != null )
        {
            listener.notifyPlayStateChange();
        }
    }

    public static boolean isRunning ( )
    {
        return getInstance ( ).running.get ( );
    }

    private Runner ( )
    {
    }

    public SchematicModel getModel ( )
    {
        return model;
    }

    public void setModel ( SchematicModel model )
    {
        this.model = model;
    }

    @Override
    public double getSampleRate ( )
    {
        return AudioManager.getInstance().getActiveAudioSystem().getConfig().getSampleRate ( );
    }

    @Override
    public int getBufferSize ( )
    {
        return AudioManager.getInstance().getActiveAudioSystem().getConfig().getBufferSize ( );
    }

    @Override
    public long getSampleTime ( )
    {
        if ( isRunning() )
        {
            // For example, 48000 samples at 48 kHz gives 48000 × 20833.3 ≈ 1e9 ns, one second.
            return (long)(samplePosition * playTimeDelta);
        }
        else
        {
            return 0;
        }
    }

    @Override
    public long getSamplePosition ( )
    {
        return samplePosition;
    }

    @Override
    public int getNumberOfInputChannels ( )
    {
        return AudioManager.getInstance().getActiveAudioSystem().getConfig().getNumberOfInputChannels ( );
    }

    @Override
    public int getNumberOfOutputChannels ( )
    {
        return AudioManager.getInstance().getActiveAudioSystem().getConfig().getNumberOfOutputChannels ( );
    }

    @Override
    public void addDspContextListener ( DspContextListener dcl )
    {
    }

    @Override
    public void removeDspContextListener ( DspContextListener dcl )
    {
    }

    @Override
    public File promptForFile ( boolean save, String startDir, Set<String> extensions ) 
    {
        // No dialog is shown; callers always receive null.
        Logger.logToGui("Skipping prompt for file");
        return null;
    }
    
    
    /**
     * Check if its required to add a clock speed to the model
     * @return true if any component in the model is clocked
     */
    public boolean scanForExecutionTimer( )
    {
        // Needs a model to be set; returns true as soon as one clocked component is found.
        for( Component c : model.getAllComponents() )
        {
            if ( c.isClocked() )
            {
                return true;
            }
        }
        
        return false;
    }
    
    
    public static boolean isPaused()
    {
        return getInstance().pause.get();
    }
    
    ResourceContext rctx = null;
    private String projectFolder;

    /**
     * @return the projectFolder
     */
    public String getProjectFolder ( )
    {
        return projectFolder;
    }

    /**
     * @param projectFolder the projectFolder to set
     */
    public void setProjectFolder ( String projectFolder )
    {
        this.projectFolder = projectFolder;
    }
    
    @Override
    public ResourceContext getResourceContext() 
    {
        // Built on first call and cached; later calls return the cache until clear() or
        // setResourceContext replaces it.
        if ( this.rctx == null )
        {
            ResourceContextBase rctx = ResourceManager.getContext(); 
            // Design and Run are both supported, but the context is left in the Run stage.
            EnumSet<ResourceContext.ExecutionStage> es = EnumSet.of ( ResourceContext.ExecutionStage.Design, ResourceContext.ExecutionStage.Run );
            rctx.setSupportedStages ( es );
            rctx.setCurrentStage ( ResourceContext.ExecutionStage.Run );

            // Without a project folder the three targets are left as the resource manager set
            // them.
            if ( projectFolder != null )
            {
                File proj = new File (projectFolder );
                rctx.setDesignTarget ( proj.getAbsolutePath() );
                rctx.setRuntimeTarget ( proj.getAbsolutePath() );
                rctx.setExportTarget ( proj.getAbsolutePath() );
            }

            this.rctx = rctx;
        }
        
        return rctx;
    }
    
    public static void clear ( )
    {
        // Dropping the cache makes the next getResourceContext rebuild it, for example after the
        // project folder changes.
        if ( instance == null ) return;
        
        instance.rctx = null;
    }
    

    @Override
    public void setResourceContext ( ResourceContext resCtx )
    {
        // Writes to the shared instance's cache, which is this object, since the constructor is
        // private.
        if ( instance == null ) return;
        
        instance.rctx = resCtx;
    }
}
