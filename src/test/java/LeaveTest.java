/*
 * Checks the two ways out of the title menu. Exit must leave GameCanvas.instance null, and after a
 * restart More games must do the same. It must also pass its URL to platformRequest. For the
 * second part, the bridge's MicroEmulator is swapped for a proxy that records the platformRequest
 * argument and forwards every call to the real emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Leaving from the title: Exit ends the MIDlet, and More games hands the URL on and ends it too. */
public class LeaveTest {
    /**
     * Polls threadFinished every 50 ms for at most 100 rounds, about five seconds. It returns
     * either way, so the asserts that follow judge the outcome.
     */
    private static void waitForEnd() throws InterruptedException {
        for (int i = 0; i < 100 && !GameCanvas.threadFinished; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void exitAndMoreGamesEndTheMidlet() throws Exception {
        Phone.toTitle();
        Phone.choose("Exit");
        waitForEnd();
        assertNull("exit", GameCanvas.instance);

        Phone.restart();
        Phone.toTitle();
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        final String[] requested = new String[1];
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(LeaveTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals("platformRequest")) {
                            requested[0] = (String) args[0];
                        }
                        return method.invoke(phone, args);
                    }
                }));
        Phone.choose("More games");
        waitForEnd();
        assertNull("more games", GameCanvas.instance);
        assertEquals("the URL of /gmg", "http://localhost/", requested[0]);
    }
}
