/*
 * Builds one row of a config list from a RotaConfigOption. The constructor picks a single control
 * by the option's type: a toggle, a slider, a cycle button, an action button, or none for headers.
 * Each control's callbacks go straight to the option's getters and setters, so a click or drag
 * writes through at once. render draws either a header with a divider, or a label plus that
 * control. It moves the control to the row's current position every frame because the list decides
 * where the row sits, and hovering a non-header row reports the option to the owning
 * RotaCategoryScreen.
 */
package com.quameto.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public class RotaConfigEntry extends ContainerObjectSelectionList.Entry<RotaConfigEntry> {

    private final RotaConfigOption option;
    private final RotaCategoryScreen parentScreen;

    /**
     * These hold at most the one control created below; header rows leave both lists empty, so
     * they have nothing to focus, click or narrate.
     */
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();

    private Button buttonWidget;
    private AbstractSliderButton sliderWidget;

    public RotaConfigEntry(RotaConfigOption option, RotaCategoryScreen parentScreen, int controlWidth) {
        this.option = option;
        this.parentScreen = parentScreen;

        // Controls are never narrower than 120 pixels, and the list passes 120. They are built at
        // 0,0 and only get real coordinates in render.
        int btnWidth = Math.max(120, controlWidth);
        int btnHeight = 20;

        // Initialize specific controls
        switch (option.getType()) {
            case BOOLEAN:
                // The click flips the value read back from the option, not from the label, then
                // rebuilds the label from that new value.
                buttonWidget = Button.builder(getBooleanComponent(option.getBooleanValue()), (btn) -> {
                    boolean newVal = !option.getBooleanValue();
                    option.setBooleanValue(newVal);
                    btn.setMessage(getBooleanComponent(newVal));
                }).bounds(0, 0, btnWidth, btnHeight).build();
                children.add(buttonWidget);
                narratables.add(buttonWidget);
                break;

            case INT_SLIDER:
                // Maps the stored int onto the slider's 0..1 range, e.g. min 0, max 10 and value 4
                // give 0.4. The max(1, ...) keeps a range where min equals max from dividing by
                // zero and gives a ratio of 0.
                double initialRatio = (double) (option.getIntValue() - option.getIntMin()) / Math.max(1, option.getIntMax() - option.getIntMin());
                sliderWidget = new AbstractSliderButton(0, 0, btnWidth, btnHeight, Component.literal(option.getIntFormatter().apply(option.getIntValue())), initialRatio) {
                    @Override
                    protected void updateMessage() {
                        // This is the inverse of the ratio above, rounded to the nearest whole
                        // step: with min 0 and max 10, a slider value of 0.37 shows and stores 4.
                        // updateMessage and applyValue must use the same formula so the label
                        // matches what gets stored.
                        int current = option.getIntMin() + (int) Math.round(this.value * (option.getIntMax() - option.getIntMin()));
                        this.setMessage(Component.literal(option.getIntFormatter().apply(current)));
                    }

                    @Override
                    protected void applyValue() {
                        int current = option.getIntMin() + (int) Math.round(this.value * (option.getIntMax() - option.getIntMin()));
                        option.setIntValue(current);
                    }
                };
                children.add(sliderWidget);
                narratables.add(sliderWidget);
                break;

            case DOUBLE_SLIDER:
                // Same mapping for doubles; the 0.0001 floor keeps a zero span from dividing by
                // zero.
                double initialRatioD = (option.getDoubleValue() - option.getDoubleMin()) / Math.max(0.0001, option.getDoubleMax() - option.getDoubleMin());
                sliderWidget = new AbstractSliderButton(0, 0, btnWidth, btnHeight, Component.literal(option.getDoubleFormatter().apply(option.getDoubleValue())), initialRatioD) {
                    @Override
                    protected void updateMessage() {
                        double current = option.getDoubleMin() + this.value * (option.getDoubleMax() - option.getDoubleMin());
                        this.setMessage(Component.literal(option.getDoubleFormatter().apply(current)));
                    }

                    @Override
                    protected void applyValue() {
                        // No rounding here, so the setter receives any point along the range, e.g.
                        // min 0.5, max 2.0 and slider 0.5 store 1.25.
                        double current = option.getDoubleMin() + this.value * (option.getDoubleMax() - option.getDoubleMin());
                        option.setDoubleValue(current);
                    }
                };
                children.add(sliderWidget);
                narratables.add(sliderWidget);
                break;

            case CYCLE:
                buttonWidget = Button.builder(Component.literal(option.getCycleText()), (btn) -> {
                    option.triggerCycle();
                    // Re-reads the text after the cycle runs, so the label shows whatever state
                    // the option moved to.
                    btn.setMessage(Component.literal(option.getCycleText()));
                }).bounds(0, 0, btnWidth, btnHeight).build();
                children.add(buttonWidget);
                narratables.add(buttonWidget);
                break;

            case ACTION:
                // Action buttons keep a fixed label; the click only runs the option's callback.
                buttonWidget = Button.builder(Component.literal(option.getActionButtonText()), (btn) -> {
                    option.triggerAction();
                }).bounds(0, 0, btnWidth, btnHeight).build();
                children.add(buttonWidget);
                narratables.add(buttonWidget);
                break;

            case HEADER:
                // Headers don't have interactive controls
                break;
        }
    }

    private static Component getBooleanComponent(boolean val) {
        // The strings carry Minecraft formatting codes that colour the label.
        return val ? Component.literal("§aATIVADO") : Component.literal("§cDESATIVADO");
    }

    public RotaConfigOption getOption() {
        return option;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @Override
    public List<? extends NarratableEntry> narratables() {
        return narratables;
    }

    @Override
    public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick) {
        Minecraft mc = Minecraft.getInstance();

        // Report the hovered option to the parent screen
        if (isHovered && option.getType() != RotaConfigOption.Type.HEADER) {
            // This runs on every frame the row is hovered, not once per hover.
            parentScreen.setFocusedOption(option);
        }

        if (option.getType() == RotaConfigOption.Type.HEADER) {
            // Centres the text vertically in the row.
            int textY = top + (height - mc.font.lineHeight) / 2;
            graphics.drawString(mc.font, option.getTitle(), left + 6, textY, 0xFFFFAA00, false);
            
            // Draws the divider 11 pixels below the header text's top edge. It spans from the
            // label's indent to 12 pixels short of the row's right edge.
            int lineY = textY + 11;
            graphics.fill(left + 6, lineY, left + width - 12, lineY + 1, 0xFF555555); // Horizontal divider line
            return;
        }

        // Draw background hover highlight
        if (isHovered) {
            // Stops 4 pixels short of the right edge; the 0x22 alpha makes it a faint white wash.
            graphics.fill(left, top, left + width - 4, top + height, 0x22FFFFFF);
        }

        // Draw label text
        int textY = top + (height - mc.font.lineHeight) / 2;

        // Leave room for the control on the right; truncate long titles
        int maxTextWidth = width - 140;
        // Titles get the row width minus 140 pixels. A title that is too long is cut to 8 pixels
        // less than that and "..." is appended, e.g. a 400-pixel row allows 260 and cuts to 252
        // plus the ellipsis.
        String titleStr = option.getTitle().getString();
        if (mc.font.width(titleStr) > maxTextWidth) {
            titleStr = mc.font.plainSubstrByWidth(titleStr, maxTextWidth - 8) + "...";
        }

        graphics.drawString(mc.font, titleStr, left + 6, textY, isHovered ? 0xFFFFFFFF : 0xFFDDDDDD, false);

        // Position widgets at right side
        int controlX = left + width - 130;
        // Centres the 20-pixel control vertically. With a 120-pixel control, x = left + width -
        // 130 makes it end 10 pixels from the row's right edge.
        int controlY = top + (height - 20) / 2;

        // Each constructor case sets at most one of these two fields, and header rows have already
        // returned above.
        if (buttonWidget != null) {
            buttonWidget.setX(controlX);
            buttonWidget.setY(controlY);
            buttonWidget.render(graphics, mouseX, mouseY, partialTick);
        } else if (sliderWidget != null) {
            sliderWidget.setX(controlX);
            sliderWidget.setY(controlY);
            sliderWidget.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
