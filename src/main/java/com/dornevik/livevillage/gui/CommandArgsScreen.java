/*
 * Builds a form screen with one labelled text box per placeholder of a command, which the player
 * fills by hand or from the command's example, then sends the filled template as a command. init
 * lays out the widgets and stores the wrapped description height, which extractRenderState reuses
 * so the argument labels line up with the boxes row by row. Each edit in a box, and each example
 * load, calls updateRunButton, which enables Run only when no trimmed value is empty. Rendering
 * reads that active flag to colour the live preview of the command.
 */
package com.dornevik.livevillage.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Argument form for one command.
 *
 * @see #init()
 * @see #loadExample()
 * @see #runCommand()
 */
public class CommandArgsScreen extends Screen {

    private final CommandHelpScreen parent;
    private final CommandHelpScreen.CommandEntry command;
    private final List<String> argNames;

    /**
     * Boxes are kept in placeholder order, so index i in readArgs and loadExample matches argNames
     * index i.
     */
    private final List<EditBox> argBoxes = new ArrayList<>();
    private Component description = Component.empty();
    private int descriptionHeight = 0;
    private Button runButton;

    public CommandArgsScreen(CommandHelpScreen parent, CommandHelpScreen.CommandEntry command) {
        super(command.labelComponent());
        this.parent = parent;
        this.command = command;
        this.argNames = command.placeholders();
    }

    @Override
    protected void init() {
        // init can run more than once on the same screen, for example on resize, so old boxes are
        // dropped before the new layout adds its own.
        argBoxes.clear();
        // The form is at most 320 wide with a 20px margin on each side; a width of 300 gives
        // formWidth 260 and left 20.
        int formWidth = Math.min(320, width - 40);
        int left = (width - formWidth) / 2;
        this.description = command.descriptionComponent().copy().withStyle(ChatFormatting.GRAY);
        this.descriptionHeight = this.font.wordWrapHeight(description, formWidth);
        // extractRenderState repeats this formula to place the labels, so both must change
        // together.
        int rowY = 34 + descriptionHeight + 10;

        for (String arg : argNames) {
            // The first 96px of each row are left for the label drawn at rowY + 5; rows are 22
            // apart for 18px-high boxes.
            EditBox box = new EditBox(this.font, left + 96, rowY, formWidth - 96, 18, argLabel(arg));
            box.setMaxLength(64);
            box.setHint(argLabel(arg).copy().withStyle(ChatFormatting.DARK_GRAY));
            box.setResponder(t -> updateRunButton());
            this.addRenderableWidget(box);
            argBoxes.add(box);
            rowY += 22;
        }

        rowY += 6;
        Button example = Button.builder(Component.translatable("lv.gui.loadExample"),
                        b -> loadExample())
                .bounds(left, rowY, 110, 20)
                .tooltip(Tooltip.create(Component.translatable("lv.gui.loadExampleTip").copy()
                        .append(Component.literal(
                                        "\n" + command.exampleText())
                                .withStyle(ChatFormatting.GRAY))))
                .build();
        this.addRenderableWidget(example);

        this.runButton = Button.builder(Component.translatable("lv.gui.run"),
                        b -> runCommand())
                .bounds(left + formWidth - 110, rowY, 110, 20)
                .build();
        this.addRenderableWidget(runButton);

        this.addRenderableWidget(Button.builder(Component.translatable("lv.gui.back"),
                        b -> onClose())
                .bounds(this.width / 2 - 50, this.height - 28, 100, 20).build());

        // With no placeholders the box list is empty, and noneMatch on an empty stream is true, so
        // Run starts active.
        if (!argBoxes.isEmpty()) {
            this.setInitialFocus(argBoxes.get(0));
        }
        // Sets the first Run state here, because the responders cannot change it while runButton
        // is still null.
        updateRunButton();
    }

    private static Component argLabel(String arg) {
        return Component.translatable("lv.arg." + arg);
    }

    private void loadExample() {
        List<String> values = command.extractArguments();
        for (int i = 0; i < argBoxes.size(); i++) {
            // Missing example values clear their box and extra values are ignored; with 2 boxes
            // and 1 value, the second box becomes empty.
            argBoxes.get(i).setValue(i < values.size() ? values.get(i) : "");
        }
        updateRunButton();
    }

    private List<String> readArgs() {
        List<String> values = new ArrayList<>();
        for (EditBox box : argBoxes) {
            // Trimming makes a box holding only spaces count as empty, and sends values without
            // surrounding spaces.
            values.add(box.getValue().trim());
        }
        return values;
    }

    private void updateRunButton() {
        // Guards calls made before init has built the button.
        if (runButton == null) return;
        boolean allFilled = readArgs().stream().noneMatch(String::isEmpty);
        runButton.active = allFilled;
    }

    private void runCommand() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        String filled = command.fillTemplate(readArgs());
        // One leading slash is stripped, so "/give a" is sent as "give a".
        mc.player.connection.sendCommand(filled.startsWith("/") ? filled.substring(1) : filled);
        // After sending, all screens close instead of returning to the parent.
        mc.setScreen(null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int formWidth = Math.min(320, width - 40);
        int left = (width - formWidth) / 2;

        graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        graphics.textWithWordWrap(this.font, description, left, 34, formWidth, 0xFFAAAAAA);

        int rowY = 34 + descriptionHeight + 10;
        for (String arg : argNames) {
            graphics.text(this.font, argLabel(arg), left, rowY + 5, 0xFFFFFFFF);
            rowY += 22;
        }

        // The footer sits 74px above the bottom, clear of the Back button at height - 28.
        int line = this.height - 74;
        graphics.text(this.font, Component.translatable("lv.gui.example").withStyle(ChatFormatting.DARK_GRAY),
                left, line, 0xFF707070);
        graphics.text(this.font, Component.literal(command.exampleText()).withStyle(ChatFormatting.DARK_GRAY),
                left + 46, line, 0xFF707070);
        // The preview shows the filled template even when incomplete, in red until every box has a
        // value.
        boolean ready = runButton != null && runButton.active;
        graphics.text(this.font, Component.translatable("lv.gui.willSend").withStyle(ChatFormatting.DARK_GRAY),
                left, line + 12, 0xFF707070);
        graphics.text(this.font, Component.literal(command.fillTemplate(readArgs())).withStyle(
                        ready ? ChatFormatting.AQUA : ChatFormatting.DARK_RED),
                left + 60, line + 12, ready ? 0xFF55FFFF : 0xFFAA0000);
        if (!ready) {
            graphics.text(this.font, Component.translatable("lv.gui.fillAll").withStyle(ChatFormatting.DARK_GRAY),
                    left, line + 24, 0xFF707070);
        }
    }

    @Override
    public void onClose() {
        // Closing goes back to the parent screen given to the constructor.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
