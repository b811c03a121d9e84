/*
 * Finds MIDI ports through MidiSystem once, on first use, and opens them by name for input or
 * output. ensureInitialised fills the name sets and the name-to-Info map. startInput, startOutput,
 * isOpen and stop all look names up in that map. Each opened port's Transmitter or Receiver is
 * kept in openChannels under its name until stop closes it along with the device. Input proxies
 * are cached per name, and a proxy's input is started when it is created.
 */
package dsp.midi;

import dsp.util.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiDevice.Info;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

public class SimpleMidi {

    static SimpleMidi instance;

    /**
     * Set only after the scan has filled every collection; the scan never runs again, so devices
     * attached later are not listed.
     */
    boolean initialised = false;
    /**
     * Port names as built by getName, in MidiSystem's enumeration order; a device with both
     * directions appears once in each set, such as "Keyboard [In]" and "Keyboard [Out]".
     */
    Set<String> inputs, outputs;

    HashMap<String, Info> infos;

    /**
     * Transmitter or Receiver opened under each port name; stop closes it and removes the entry.
     */
    HashMap<String, AutoCloseable> openChannels;

    private SimpleMidi() {

    }

    /**
     * Creates the shared instance on the first call; the device scan waits until a query method
     * runs.
     */
    public static SimpleMidi getInstance() {
        if (instance == null) {
            instance = new SimpleMidi();
        }
        return instance;
    }

    public boolean isMidiAvailable() {
        ensureInitialised();
        return inputs.size() > 0 || outputs.size() > 0;
    }

    public boolean isMidiInAvailable() {
        ensureInitialised();
        return inputs.size() > 0;
    }

    public boolean isMidiOutAvailable() {
        ensureInitialised();
        return outputs.size() > 0;
    }

    /**
     * Synchronized so that concurrent first calls scan only once.
     */
    private synchronized void ensureInitialised() {
        if (initialised) {
            return;
        }
        inputs = new LinkedHashSet<String>();
        outputs = new LinkedHashSet<String>();
        infos = new HashMap<>();
        openChannels = new HashMap<>();
        // Devices that throw on lookup are logged and skipped, and sequencers and synthesizers are
        // skipped as well.
        Info[] deviceInfos = MidiSystem.getMidiDeviceInfo();
        for (Info info : deviceInfos) {
            String name = null;
            MidiDevice midiDevice;
            try {
                midiDevice = MidiSystem.getMidiDevice(info);
            } catch (Exception e) {
                Logger.log(e);
                continue;
            }
            if (midiDevice instanceof Sequencer || midiDevice instanceof Synthesizer) {
                continue;
            }
            // A positive receiver limit marks an output at once; for a limit of 0 or -1, a
            // Receiver is requested as a probe and closed again in finally.
            if (midiDevice.getMaxReceivers() > 0) {

                name = getName(false, info);
                outputs.add(name);
            } else {
                Receiver receiver = null;
                try {
                    receiver = midiDevice.getReceiver();
                    name = getName(false, info);
                    outputs.add(name);
                } catch (MidiUnavailableException e) {
                } finally {
                    if (receiver != null) {
                        try {
                            receiver.close();
                        } catch (Exception e) {
                        }
                    }
                }

            }
            if (name != null) {
                infos.put(name, info);
            }
            // The same test for the input direction; name now takes the "[In]" form when an input
            // is found, so infos gets a second key for the device.
            if (midiDevice.getMaxTransmitters() > 0) {
                name = getName(true, info);
                inputs.add(name);
            } else {
                Transmitter transmitter = null;
                try {
                    transmitter = midiDevice.getTransmitter();
                    name = getName(true, info);
                    inputs.add(name);
                } catch (MidiUnavailableException e) {
                } finally {
                    if (transmitter != null) {
                        try {
                            transmitter.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // infos holds the device's Info under each of its names.
            if (name != null) {
                infos.put(name, info);
            }
        }
        initialised = true;
    }

    /**
     * Returns the field itself, not a copy.
     */
    public Set<String> getInputDevices() {
        ensureInitialised();
        return inputs;
    }

    public Set<String> getOutputDevices() {
        ensureInitialised();
        return outputs;
    }

    /**
     * One MidiInProxy per input port name, filled by getInputProxy.
     */
    HashMap<String, MidiInProxy> proxies = new HashMap<String, MidiInProxy>();

    /**
     * Caches one proxy per device name and starts input on it only when it is first created. If
     * startInput throws, the proxy is not cached, so a later call tries again.
     */
    public MidiInProxy getInputProxy(String device) throws MidiUnavailableException {

        MidiInProxy p = proxies.get(device);
        if (p == null) {
            p = new MidiInProxy(device);
            startInput(device, p);
            proxies.put(device, p);
        }
        return p;
    }

    /**
     * Looks the device up by its port name; any exception during the lookup gives false instead of
     * propagating.
     */
    public boolean isOpen(String device) {
        ensureInitialised();
        Info inf = infos.get(device);
        try {
            MidiDevice dev = MidiSystem.getMidiDevice(inf);
            return dev.isOpen();
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The device is opened before the transmitter is obtained. The transmitter is stored in
     * openChannels so that stop() can close it.
     */
    public void startInput(String device, MidiEventConsumer proc) throws MidiUnavailableException {
        // The availability check also runs the device scan, so infos is filled before the lookup
        // below.
        if (!isMidiInAvailable()) {
            throw new MidiUnavailableException("Midi Input device " + device + " not present, select midi device.");
        }

        Info inf = infos.get(device);
        if (inf == null) {
            throw new MidiUnavailableException("MIDI input device " + device + " not present, select midi device..");
        }
        MidiDevice dev = MidiSystem.getMidiDevice(inf);
        dev.open();
        Transmitter transmitter = dev.getTransmitter();
        transmitter.setReceiver(proc);
        Logger.logDebug("MIDI startInput " + device);
        openChannels.put(device, transmitter);
    }

    /**
     * Opens the device, then starts a thread that pulls messages from proc and sends them with
     * timestamp -1, which means "as soon as possible".
     */
    public void startOutput(String device, MidiEventProducer proc) throws MidiUnavailableException {
        if (!isMidiOutAvailable()) {
            throw new MidiUnavailableException("No MIDI output devices found while starting device " + device);
        }
        Info inf = infos.get(device);
        if (inf == null) {
            throw new MidiUnavailableException("MIDI output device " + device + " not available.");
        }
        MidiDevice dev = MidiSystem.getMidiDevice(inf);
        dev.open();
        Receiver receiver = dev.getReceiver();
        // The worker runs until getMessage or send throws; finally then calls stop, which closes
        // the device and the receiver stored under this name.
        new Thread("Midi-" + device) {
            @Override
            public void run() {
                try {
                    while (true) {
                        MidiMessage msg = proc.getMessage();
                        receiver.send(msg, -1);
                    }
                } finally {
                    SimpleMidi.this.stop(device);
                }
            }
        }.start();
        Logger.logDebug("MIDI startOutput " + device);
        openChannels.put(device, receiver);
    }

    /**
     * Closes the device first, then the stored channel; when the scan has run, an unknown or
     * already stopped name skips both steps and only logs.
     */
    public void stop(String device) {
        AutoCloseable channel = openChannels.get(device);

        Info inf = infos.get(device);
        if (inf != null) {
            try {
                MidiDevice dev = MidiSystem.getMidiDevice(inf);
                if (dev.isOpen()) {
                    dev.close();
                }
            } catch (MidiUnavailableException e) {

            }
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {

            }
            openChannels.remove(device);
        }
        Logger.logDebug("MIDI stop " + device);
    }

    /**
     * Appends the direction tag, e.g. "Keyboard" with in true gives "Keyboard [In]", so one
     * device's input and output get separate keys in infos.
     */
    private String getName(boolean in, Info info) {
        return info.getName() + " [" + (in ? "In" : "Out") + "]";
    }

    /**
     * Returns the map's values view, so proxies created later also show up in it.
     */
    public Collection<MidiInProxy> getInputProxies() {
        return proxies.values();
    }
}
