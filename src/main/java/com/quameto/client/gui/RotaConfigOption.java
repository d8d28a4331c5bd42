/*
 * Describes one settings row for the config GUI without owning the value. Each static factory
 * fixes the type and stores only the callbacks that type uses, and the accessors call those
 * callbacks on every read or write, so the UI reads and edits live state. Fields for other types
 * stay null or zero, and each accessor falls back to a default instead of failing when its
 * callback is missing. defaultValueText is computed once at creation from the given default.
 */
package com.quameto.client.gui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class RotaConfigOption {

    public enum Type {
        HEADER,
        BOOLEAN,
        INT_SLIDER,
        DOUBLE_SLIDER,
        CYCLE,
        ACTION
    }

    private final Type type;
    private final Component title;
    private final String description;
    private final String exampleTip;
    /**
     * The text form of the default, fixed at construction and not tied to the current value.
     */
    private final String defaultValueText;

    // Getter/Setter for Booleans
    private BooleanSupplier booleanGetter;
    private Consumer<Boolean> booleanSetter;

    // Getter/Setter for Integers
    private IntSupplier intGetter;
    private IntConsumer intSetter;
    private int intMin;
    private int intMax;
    private Function<Integer, String> intFormatter;

    // Getter/Setter for Doubles
    private DoubleSupplier doubleGetter;
    private DoubleConsumer doubleSetter;
    private double doubleMin;
    private double doubleMax;
    private Function<Double, String> doubleFormatter;

    // Getter/Setter for Cycle
    private Supplier<String> cycleGetter;
    private Runnable cycleAction;

    // Optional Action Button
    private Runnable actionCallback;
    private String actionButtonText;

    /**
     * Private, so options are only built through the factories, which set the fields each type
     * reads.
     */
    private RotaConfigOption(Type type, Component title, String description, String exampleTip, String defaultValueText) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.exampleTip = exampleTip;
        this.defaultValueText = defaultValueText;
    }

    public static RotaConfigOption header(String title) {
        // The empty description means headers match no search text, and the list skips headers
        // when filtering anyway.
        return new RotaConfigOption(Type.HEADER, Component.literal(title), "", "", "");
    }

    public static RotaConfigOption booleanToggle(Component title, String description, String exampleTip, boolean defaultValue, BooleanSupplier getter, Consumer<Boolean> setter) {
        RotaConfigOption opt = new RotaConfigOption(Type.BOOLEAN, title, description, exampleTip, defaultValue ? "Ativado (SIM)" : "Desativado (NÃO)");
        opt.booleanGetter = getter;
        opt.booleanSetter = setter;
        return opt;
    }

    public static RotaConfigOption intSlider(Component title, String description, String exampleTip, int defaultValue, int min, int max, Function<Integer, String> formatter, IntSupplier getter, IntConsumer setter) {
        // The default text uses the given formatter when present, else plain String.valueOf, e.g.
        // a default of 5 with no formatter gives "5".
        RotaConfigOption opt = new RotaConfigOption(Type.INT_SLIDER, title, description, exampleTip, formatter != null ? formatter.apply(defaultValue) : String.valueOf(defaultValue));
        opt.intMin = min;
        opt.intMax = max;
        // A null formatter is replaced here, so getIntFormatter never returns null for sliders
        // built by this factory.
        opt.intFormatter = formatter != null ? formatter : String::valueOf;
        opt.intGetter = getter;
        opt.intSetter = setter;
        return opt;
    }

    public static RotaConfigOption doubleSlider(Component title, String description, String exampleTip, double defaultValue, double min, double max, Function<Double, String> formatter, DoubleSupplier getter, DoubleConsumer setter) {
        RotaConfigOption opt = new RotaConfigOption(Type.DOUBLE_SLIDER, title, description, exampleTip, formatter != null ? formatter.apply(defaultValue) : String.valueOf(defaultValue));
        opt.doubleMin = min;
        opt.doubleMax = max;
        // Without a formatter, slider labels use two decimals while defaultValueText above used
        // String.valueOf. A default of 0.5 therefore reads "0.5" there and "0.50" on the slider.
        opt.doubleFormatter = formatter != null ? formatter : d -> String.format("%.2f", d);
        opt.doubleGetter = getter;
        opt.doubleSetter = setter;
        return opt;
    }

    public static RotaConfigOption action(Component title, String description, String exampleTip, String buttonText, Runnable action) {
        RotaConfigOption opt = new RotaConfigOption(Type.ACTION, title, description, exampleTip, "—");
        opt.actionButtonText = buttonText;
        opt.actionCallback = action;
        return opt;
    }

    public static RotaConfigOption cycle(Component title, String description, String exampleTip, Supplier<String> getter, Runnable cycleAction) {
        // Calls the getter once now to capture the default text, so the getter must already work
        // at construction time; a null getter gives empty text.
        return cycle(title, description, exampleTip, getter != null ? getter.get() : "", getter, cycleAction);
    }

    public static RotaConfigOption cycle(Component title, String description, String exampleTip, String defaultValueText, Supplier<String> getter, Runnable cycleAction) {
        RotaConfigOption opt = new RotaConfigOption(Type.CYCLE, title, description, exampleTip, defaultValueText);
        opt.cycleGetter = getter;
        opt.cycleAction = cycleAction;
        return opt;
    }

    public Type getType() {
        return type;
    }

    public Component getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getExampleTip() {
        return exampleTip;
    }

    public String getDefaultValueText() {
        return defaultValueText;
    }

    // Accessors and Triggers
    public boolean getBooleanValue() {
        // A missing getter reads as false, so a toggle without one shows as off.
        return booleanGetter != null && booleanGetter.getAsBoolean();
    }

    public void setBooleanValue(boolean v) {
        if (booleanSetter != null) booleanSetter.accept(v);
    }

    public int getIntValue() {
        // Falls back to the range minimum, which the slider then shows at its far left.
        return intGetter != null ? intGetter.getAsInt() : intMin;
    }

    public void setIntValue(int v) {
        // Writes are silently dropped when no setter was supplied; the same holds for the double,
        // cycle and action triggers below.
        if (intSetter != null) intSetter.accept(v);
    }

    public int getIntMin() {
        return intMin;
    }

    public int getIntMax() {
        return intMax;
    }

    public Function<Integer, String> getIntFormatter() {
        return intFormatter;
    }

    public double getDoubleValue() {
        return doubleGetter != null ? doubleGetter.getAsDouble() : doubleMin;
    }

    public void setDoubleValue(double v) {
        if (doubleSetter != null) doubleSetter.accept(v);
    }

    public double getDoubleMin() {
        return doubleMin;
    }

    public double getDoubleMax() {
        return doubleMax;
    }

    public Function<Double, String> getDoubleFormatter() {
        return doubleFormatter;
    }

    public String getCycleText() {
        // Returns an empty label when no getter was given, e.g. for a cycle built with a null
        // supplier.
        return cycleGetter != null ? cycleGetter.get() : "";
    }

    public void triggerCycle() {
        if (cycleAction != null) cycleAction.run();
    }

    public String getActionButtonText() {
        // The label for action buttons built with null text.
        return actionButtonText != null ? actionButtonText : "Abrir";
    }

    public void triggerAction() {
        if (actionCallback != null) actionCallback.run();
    }
}
