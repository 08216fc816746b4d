// Stand-in for Fabric Loader's Mixin platform: the Mixin service and property service, the class loader
// that passes game and mod classes through the Mixin transformer, and the bootstrap.
package standin.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformManager;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    /** The game class loader of the running start. */
    static GameLoader loader;
    private static IConsumer<MixinEnvironment.Phase> phases;
    private static MixinHost instance;
    private static IMixinTransformer transformer;
    private final Set<String> loaded = new HashSet<>();

    public MixinHost() { instance = this; }

    /** Sets up Mixin once per JVM with the mod's configs; later starts reuse the transformer. */
    static synchronized IMixinTransformer transformer(List<String> configs) {
        if (transformer == null) {
            MixinBootstrap.init();
            for (String c : configs) Mixins.addConfiguration(c);
            phases.accept(MixinEnvironment.Phase.INIT);
            phases.accept(MixinEnvironment.Phase.DEFAULT);
            transformer = instance.getInternal(IMixinTransformerFactory.class).createTransformer();
        }
        return transformer;
    }

    @Override public String getName() { return "Kine stand-in host"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(ClientSide.class.getName()); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("kine"); }
    @Override public InputStream getResourceAsStream(String name) { return MixinHost.class.getClassLoader().getResourceAsStream(name); }
    @Override protected ILogger createLogger(String name) { return new LoggerAdapterConsole(name); }

    @Override public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {
        super.wire(phase, consumer);
        phases = consumer;
    }

    // Class provider: the game loader finds classes, as Fabric's knot loader does.
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, loader);
    }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException {
        return Class.forName(name, init, MixinHost.class.getClassLoader());
    }

    // Bytecode provider: the untransformed class bytes.
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }
    /**
     * Both runTransformers and the choice of loader are ignored: Mixin always gets the raw
     * class-path bytes. Fabric's service runs Fabric's own pre-Mixin transforms when
     * runTransformers is true.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
        byte[] bytes = GameLoader.bytes(name.replace('/', '.'));
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, flags);
        return node;
    }

    // Class tracker.
    void defined(String name) { loaded.add(name); }
    @Override public void registerInvalidClass(String name) {}
    @Override public boolean isClassLoaded(String name) { return loaded.contains(name); }
    @Override public String getClassRestrictions(String name) { return ""; }

    static void defined(GameLoader l, String name) { if (instance != null) instance.defined(name); }

    /** Tells Mixin this is the client, so a config's "client" mixins apply, as under Fabric's client. */
    public static class ClientSide implements IMixinPlatformServiceAgent {
        @Override public String getSideName() { return "CLIENT"; }
        @Override public void init() {}
        @Override public Collection<IContainerHandle> getMixinContainers() { return null; }
        @Override public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {}
        @Override public void unwire() {}
        @Override public AcceptResult accept(MixinPlatformManager manager, IContainerHandle handle) { return AcceptResult.REJECTED; }
        @Override public String getPhaseProvider() { return null; }
        @Override public void prepare() {}
        @Override public void initPrimaryContainer() {}
        @Override public void inject() {}
    }

    /** Mixin's global properties: a plain map. */
    public static class Properties implements IGlobalPropertyService {
        private final Map<IPropertyKey, Object> map = new HashMap<>();

        private record Key(String name) implements IPropertyKey {}

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) map.get(key); }
        @Override public void setProperty(IPropertyKey key, Object value) { map.put(key, value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T def) { return map.containsKey(key) ? (T) map.get(key) : def; }
        @Override public String getPropertyString(IPropertyKey key, String def) {
            Object v = map.get(key);
            return v != null ? v.toString() : def;
        }
    }
}
