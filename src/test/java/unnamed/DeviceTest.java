package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DeviceTest {

    @Test
    public void destroyingTheMidletEndsTheGameLoop() throws Exception {
        Host host = Host.start();
        Thread loop = (Thread) Host.get(host.game, "thread");
        MIDletBridge.getMIDletAccess(host.midlet).destroyApp(true);
        loop.join(2000);
        assertFalse(loop.isAlive());
    }
}
