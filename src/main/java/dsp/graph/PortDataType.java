package dsp.graph;

import dsp.midi.MidiDataType;

import java.util.HashMap;

public abstract class PortDataType<E> {
	/**
	 * Lookups and registrations share this plain HashMap without locking.
	 */
	static HashMap<String,PortDataType<?>> registeredTypes = new HashMap<>();
	static {
		MidiDataType mdt = new MidiDataType();
		registeredTypes.put(mdt.getTypeName(), mdt);
	}
	
	String name;

	public PortDataType(String name) {
		this.name = name;
	}
	
	public String getTypeName() {
		return name;
	}
	
	public abstract E convert(float value);

	public abstract float convert(E value);
	
	public static void registerDataType(PortDataType<?> type) {
		registeredTypes.put(type.getTypeName(), type);
	}
	
	/**
	 * Returns null for a name that was never registered.
	 */
	public static PortDataType<?> getDataType(String name) {
		return registeredTypes.get(name);
	}
	
	public String toString() {
		return name;
	}
	
	public boolean equals(Object o) {
		if(o == null)
			return false;
		if(!(o instanceof PortDataType))
			return false;
		PortDataType p = (PortDataType)o;
		return name.equals(p.getTypeName());
	}
}
