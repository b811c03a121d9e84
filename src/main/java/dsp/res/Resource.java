/*
 * Describes one named asset (text, audio or raw file) by its type and locations, and derives an
 * integer id from the name that decides equality and hashing. The resource context fills in the
 * runtime location and byte size during resolution and transformation. When no size has been set,
 * it is fetched lazily from the resource manager.
 */
package dsp.res;

import dsp.util.Logger;

import java.util.Arrays;
import java.util.Optional;

public class Resource {
	public static enum ResourceType {
		String(0), Audio(1), RawFile(2);
		private final int value;

		ResourceType(int value) {
			this.value = value;
		}

		/**
		 * Looks up a type by its numeric code (0 String, 1 Audio, 2 RawFile); an unknown code
		 * gives an empty Optional.
		 */
		public static Optional<ResourceType> valueOf(int value) {
			return Arrays.stream(ResourceType.values()).filter(t -> t.value == value).findFirst();
		}

	}

	String name;
	int id;
	ResourceType type;
	String designLocation;
	String runtimeVersion;
	String exportLocation;
	int runtimeSize=-1;

	public Resource(ResourceType type, String name, String designLocation) {
		this(type, name, designLocation, null);
	}

	public Resource(String type, String name, String designLocation, String runtimeVersion) {
		// Uses the enum's built-in name lookup, so the text must match a constant exactly, such as
		// "Audio"; any other text throws IllegalArgumentException.
		this(ResourceType.valueOf(type), name, designLocation, runtimeVersion);
	}

	public Resource(ResourceType type, String name, String designLocation, String runtimeVersion) {
		this.type = type;
		this.name = name;
		this.designLocation = designLocation;
		this.runtimeVersion = runtimeVersion;
		// The name must be non-null, and two resources whose names share a hash code count as
		// equal.
		this.id = name.hashCode();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.id = name.hashCode();
	}

	public ResourceType getType() {
		return type;
	}

	public void setType(ResourceType type) {
		this.type = type;
	}

	public String getDesignLocation() {
		return designLocation;
	}

	public void setDesignLocation(String designLocation) {
		this.designLocation = designLocation;
	}

	public String getRuntimeVersion() {
		return runtimeVersion;
	}

	public void setRuntimeVersion(String runtimeVersion) {
		this.runtimeVersion = runtimeVersion;
	}

	public int getID() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Resource) {
			return ((Resource) o).id == this.id;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * 
	 * @return the runtime size in bytes, asking the resource manager for it
	 *         the first time if it has not been set yet
	 */
	public int getRuntimeSize() {
		// -1 marks an unknown size; if the manager throws, the value stays -1 and the lookup is
		// retried on the next call.
		if (runtimeSize==-1) {
			try {
				runtimeSize= ResourceManager.getResourceSize(ResourceContext.ExecutionStage.Run, this);
			} catch (ResourceException e) {
				Logger.logSevere(e,"Resource runtime size is -1 when requested, and resource manager couldn't determine size");
			}
		}
		return runtimeSize;
	}

	public void setRuntimeSize(int runtimeSize) {
		this.runtimeSize = runtimeSize;
	}

	public String getExportLocation() {
		return exportLocation;
	}

	public void setExportLocation(String exportLocation) {
		this.exportLocation=exportLocation;
		
	}

}
