package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Siemens media API's Manager, which no registry serves: hands on to the media
 * API that MicroEmulator serves, which names MIDI "audio/midi".
 */
public class Manager {
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if ("audio/x-mid".equals(type)) {
            type = "audio/midi";
        }
        try {
            javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(stream, type);
            if (player == null) {
                throw new MediaException("unsupported type " + type);
            }
            return new Player(player);
        } catch (javax.microedition.media.MediaException e) {
            throw new MediaException(e.getMessage());
        }
    }
}
