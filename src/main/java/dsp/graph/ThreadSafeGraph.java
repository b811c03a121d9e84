/*
 * Wraps every structural change (adding or removing components and junctions, connecting and
 * disconnecting ports) in the write lock, and the init, execute and end calls in the read lock.
 * Edits therefore never overlap a run of the graph, while several lifecycle calls may overlap each
 * other. The context given to init is kept until end, so a component added in between is
 * initialized with it as it joins.
 */
package dsp.graph;

import dsp.DspContext;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Provides a thread-safe graph implementation
 *
 */
public class ThreadSafeGraph extends Graph {

    /**
     * A single lock shared by every overridden method. Because it is reentrant, a thread holding
     * the write lock may also take the read lock.
     */
    ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set when init completes and cleared at end; addComponent reads it to decide whether a newly
     * added component must be initialized.
     */
    DspContext initDspCtx;

    /**
     * constructor for the thread-safe graph
     *
     * @param name graph name
     */
    public ThreadSafeGraph(String name) {
        super(name);
    }

    @Override
    public void addComponent(Component component) {
        lock.writeLock().lock();
        try {
            super.addComponent(component);
            if (initDspCtx != null) component.init(initDspCtx);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void removeComponent(Component component) {
        lock.writeLock().lock();
        try {
            super.removeComponent(component);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void addJunction(Junction junction) {
        lock.writeLock().lock();
        try {
            super.addJunction(junction);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void removeJunction(Junction junction) {
        lock.writeLock().lock();
        try {
            super.removeJunction(junction);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void connect(OutputPort output, InputPort input) {
        lock.writeLock().lock();
        try {
            super.connect(output, input);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void disconnect(InputPort inport, OutputPort outport) {
        lock.writeLock().lock();
        try {
            super.disconnect(inport, outport);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void init(DspContext ctx) {
        lock.readLock().lock();
        try {
            super.init(ctx);
            // Stored only after super.init returns, so when init throws, later additions are not
            // initialized.
            initDspCtx=ctx;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void execute() {
        lock.readLock().lock();
        try {
            super.execute();
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void end(DspContext ctx) {
        lock.readLock().lock();
        try {
            super.end(ctx);
        } finally {
            // Cleared in finally, so later components are never initialized with an ended context,
            // even when super.end throws.
            initDspCtx = null;
            lock.readLock().unlock();
        }
    }
}
