package dsp.graph;

import dsp.util.OrderedSet;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class Junction implements Exportable {

	Set<InputPort> drains = new OrderedSet<InputPort>();
	Set<DataCollector> collectors = new HashSet<DataCollector>();
	Port source;
	transient float value;
	transient String exportLabel;

	/**
	 * A second OUTPUT port replaces the current source; an INPUT is added to the drains, and
	 * adding it twice has no further effect.
	 */
	public void connect(Port p) {
		switch (p.getType()) {
		case INPUT:
			drains.add((InputPort) p);
			break;
		case OUTPUT:
			source = p;
			break;
		default:
			break;
		}
		p.setJunction(this);
	}

	public void disconnect(Port p) {
		switch (p.getType()) {
		case INPUT:
			// The port, its peer and its target port are all removed, so a wrapper and its inner
			// port leave the drains together.
			drains.remove(p);
			if (p.getPeer() != null)
				drains.remove(p.getPeer());
			if (p.getTargetPort() != null)
				drains.remove(p.getTargetPort());
			break;
		case OUTPUT:
			if (source == p)
				source = null;
			break;
		default:
			break;
		}
		// The port's junction is cleared even if the port was not found here.
		p.setJunction(null);
	}

	public boolean hasConnections() {
		return hasSource() || hasDrains();
	}

	public boolean hasDrains() {
		return !drains.isEmpty();
	}

	public boolean hasSource() {
		return source != null;
	}

	public float getValue() {
		if (hasSource())
			return source.getValue();
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public Set<InputPort> getDrains() {
		return drains;
	}

	public Port getSource() {
		return source;
	}

	public void update() {
		// Checking outside the lock skips locking when nothing listens.
		if (collectors.isEmpty())
			return;
		synchronized (collectors) {
			for (DataCollector dc : collectors)
				dc.push(getValue());
		}
	}

	public void addDataCollector(DataCollector dc) {
		synchronized (collectors) {
			collectors.add(dc);
		}
	}

	public void removeDataCollector(DataCollector dc) {
		synchronized (collectors) {
			collectors.remove(dc);
		}
	}

	public void setExportLabel(String label) {
		exportLabel = label;
	}

	public String getExportLabel() {
		return exportLabel;
	}

	public String getExportLabelHierarchy() {
		return exportLabel;
	}

	static AtomicLong uuid = new AtomicLong();
	/**
	 * Ids start at 1 and come from a counter shared by every junction.
	 */
	transient long id = uuid.incrementAndGet();

	public long getId() {
		return id;
	}

	public void disconnectAll() {
		if(source != null)
			disconnect(source);
		// The drains are copied because disconnect removes from the set while it is being walked.
		Set<InputPort> drs = new HashSet<>();
		drs.addAll(drains);
		for(InputPort p : drs)
			disconnect(p);
	}

	public boolean has(Port port) {
		if(source == port)
			return true;
		return drains.contains(port);
	}
}
