/*
 * Gives Java Sound a mixer provider whose one mixer, a dynamic proxy, reports support only for
 * Clip lines and hands out proxy clips. Each proxy keeps its own open and running flags, set by
 * open, start, loop, stop and close, while the static started counter lets tests see that playback
 * began. Other calls get false, zero, an empty array or null according to their return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none: a mixer whose clips accept any sound,
 * play nothing and run until they are stopped, so that MicroEmulator's players can start.
 */
public class NullAudioDevice extends MixerProvider {
    /** How many clips were started. */
    static volatile int started;

    /**
     * Mixer.Info's constructor is protected, so an anonymous subclass is needed to create one.
     */
    static final Mixer.Info INFO = new Mixer.Info("null", "tests", "no sound device", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The requested info is ignored; each call builds a new mixer proxy.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) line(Mixer.class);
    }

    /**
     * The handler dispatches on the method name only, so every overload of open, or of any other
     * method, is handled alike.
     */
    static Object line(final Class type) {
        return Proxy.newProxyInstance(NullAudioDevice.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            boolean open;
            boolean running;

            public Object invoke(Object self, Method m, Object[] args) {
                String name = m.getName();
                if (name.equals("getMixerInfo")) {
                    return INFO;
                } else if (name.equals("isLineSupported")) {
                    // Only requests for Clip are reported as supported.
                    return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == Clip.class);
                } else if (name.equals("getLine")) {
                    return line(Clip.class);
                } else if (name.equals("getSourceLineInfo") && (args == null || args.length == 0)) {
                    return new Line.Info[] {new DataLine.Info(Clip.class, null)};
                } else if (name.equals("open")) {
                    open = true;
                } else if (name.equals("start") || name.equals("loop")) {
                    running = true;
                    // Counted for each start or loop call across all clips.
                    started++;
                } else if (name.equals("stop")) {
                    running = false;
                } else if (name.equals("close")) {
                    open = running = false;
                } else if (name.equals("isOpen")) {
                    return Boolean.valueOf(open);
                } else if (name.equals("isRunning") || name.equals("isActive")) {
                    return Boolean.valueOf(running);
                } else if (name.equals("equals")) {
                    // Without these two, the fallback would make equals false even for the same
                    // proxy and give every proxy the hash 0.
                    return Boolean.valueOf(self == args[0]);
                } else if (name.equals("hashCode")) {
                    return Integer.valueOf(System.identityHashCode(self));
                }
                // Remaining calls, void ones included, fall through to a neutral value chosen by
                // return type.
                Class r = m.getReturnType();
                if (r == boolean.class) {
                    return Boolean.FALSE;
                } else if (r == int.class || r == long.class || r == float.class) {
                    return r == int.class ? (Object) Integer.valueOf(0) : r == long.class ? (Object) Long.valueOf(0) : (Object) Float.valueOf(0);
                } else if (r.isArray()) {
                    return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
                }
                return null;
            }
        });
    }
}
