// Stand-in for Fabric Loader's class loader: defines the game's and the mod's classes itself, passing their
// bytes through the Mixin transformer, and leaves libraries and the JDK to its parent.
package standin.boot;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameLoader extends ClassLoader {
    private static final String[] GAME = {"net.minecraft.", "com.mojang.", "net.fabricmc.fabric.", "net.fabricmc.loader.",
            "net.fabricmc.api.", "ai.rrw.kine.", "standin.game."};
    private IMixinTransformer transformer;

    GameLoader() { super(GameLoader.class.getClassLoader()); }

    void transformWith(IMixinTransformer t) { transformer = t; }

    static boolean game(String name) {
        for (String p : GAME) if (name.startsWith(p)) return true;
        return false;
    }

    /** The class file's bytes from the class path, or null. */
    static byte[] bytes(String name) throws IOException {
        try (InputStream in = GameLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!game(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] b;
                try {
                    b = bytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (b == null) throw new ClassNotFoundException(name);
                if (transformer != null) b = transformer.transformClassBytes(name, name, b);
                // Defined with the default protection domain, whose code source has no location,
                // unlike Fabric's Knot loader, which gives each class the code source of its jar.
                c = defineClass(name, b, 0, b.length);
                MixinHost.defined(this, name);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
