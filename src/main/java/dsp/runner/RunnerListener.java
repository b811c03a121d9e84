package dsp.runner;

/**
 * Callbacks for run end and pause/resume state changes; one static listener is held by the runner.
 */
public interface RunnerListener
{
    /**
     * Notify the listener that the run has stopped, either naturally 
     * or by request.
     */
    void notifyRunEnded ( );
    
    /**
     * The play state has changed;
     */
    void notifyPlayStateChange();
    
}
