/*
 * Exercises ReflectionCompat's proxy helpers and its build-type check with a one-method Greeter
 * interface. handlerFor wraps a target object, and createProxy builds a Greeter whose calls go
 * through that handler. Calls reach the target, and the target's own exception reaches the caller
 * as thrown. A target whose class loader cannot see the interface fails with a RuntimeException
 * caused by ClassNotFoundException, and null at either step gives null. containsWithDev is checked
 * under the user, userdebug and eng build types, set through ShadowBuild.
 */
package compat.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ReflectionCompatTest {
    public interface Greeter {
        String greet(String name);
    }

    /**
     * One shared instance lets assertSame prove that the very exception object arrives, not a
     * wrapper around it.
     */
    private static final IllegalStateException REFUSED = new IllegalStateException("refused");

    @Test
    public void proxyForwardsEachCallToTheTarget() {
        Greeter proxy = ReflectionCompat.createProxy(Greeter.class,
                ReflectionCompat.handlerFor((Greeter) name -> "hello " + name));
        assertEquals("hello ada", proxy.greet("ada"));
    }

    @Test
    public void targetsOwnExceptionReachesTheCallerUnwrapped() {
        Greeter proxy = ReflectionCompat.createProxy(Greeter.class,
                ReflectionCompat.handlerFor((Greeter) name -> { throw REFUSED; }));
        try {
            proxy.greet("ada");
            fail();
        } catch (IllegalStateException e) {
            assertSame(REFUSED, e);
        }
    }

    @Test
    public void lookupFailureBecomesRuntimeException() {
        // A String's boot class loader cannot find Greeter.
        Greeter proxy = ReflectionCompat.createProxy(Greeter.class, ReflectionCompat.handlerFor("not a greeter"));
        try {
            proxy.greet("ada");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }

    @Test
    public void noTargetOrHandlerGivesNull() {
        assertNull(ReflectionCompat.handlerFor(null));
        assertNull(ReflectionCompat.createProxy(Greeter.class, null));
    }

    @Test
    public void devItemCountsOnlyOnEngAndUserdebugBuilds() {
        // "item:dev" counts as "item" only on userdebug and eng builds; on a user build only the
        // plain entry "camera" is found.
        List<String> values = Arrays.asList("camera", "item:dev");
        ShadowBuild.setType("user");
        assertTrue(ReflectionCompat.containsWithDev(values, "camera"));
        assertFalse(ReflectionCompat.containsWithDev(values, "item"));
        ShadowBuild.setType("userdebug");
        assertTrue(ReflectionCompat.containsWithDev(values, "item"));
        ShadowBuild.setType("eng");
        assertTrue(ReflectionCompat.containsWithDev(values, "item"));
    }
}
