/*
 * Stand-in for the phone's media Manager (replaces microemu-midp's, whose createPlayer(String)
 * returns null): "capture://video" gives the stand-in camera; audio streams keep the emulator's
 * own MIDI and sampled players, created as the emulator's Manager creates them.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://video"))
            throw new MediaException("no player for " + locator);
        Player p = new CapturePlayer();
        MIDletBridge.addMediaPlayer(p);
        return p;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer p = new SampledAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer p = new MidiAudioPlayer();
            p.open(stream, type);
            MIDletBridge.addMediaPlayer(p);
            return p;
        }
        return null;
    }
}
