// Stand-in for Minecraft's OptionInstance: one game option's value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }
    /**
     * Stores any value unchecked, whereas Minecraft's set validates it and runs the option's
     * update callback.
     */
    public void set(T v) { value = v; }
}
