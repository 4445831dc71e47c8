/*
 * Builds a client-side help screen for the /lv command family from a static catalog of command
 * templates grouped by translatable category. init lays out one button per category in a left
 * column and the selected category's entries in a two-column grid on the right. Clicking a
 * category stores it in selectedCategory and rebuilds every widget. Clicking an entry either sends
 * its fixed command at once or, when the template has <name> placeholders, opens CommandArgsScreen
 * with this screen and the entry. The record lists placeholders, fills them from field values, and
 * prefills them by matching the translated example against the template.
 */
package com.dornevik.livevillage.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Pantalla de ayuda de /lv. Las acciones se agrupan en categorías a la izquierda; al hacer clic en una
 * con argumentos se abre su formulario, el resto se ejecuta directamente.
 */
public class CommandHelpScreen extends Screen {

    // ======== Catálogo de comandos ========

    /** Acción (rama del comando) con sus etiquetas de traducción y descripción. */
    record CommandEntry(String key, String command, ChatFormatting color) {
        /**
         * Each text is read from a translation key made by appending a suffix to the entry key.
         * exampleText flattens it to a plain String in the current language so it can be shown and
         * regex-matched.
         */
        Component labelComponent() { return Component.translatable(key + ".label"); }
        Component descriptionComponent() { return Component.translatable(key + ".desc"); }
        String exampleText() { return Component.translatable(key + ".example").getString(); }
        /** true si la plantilla usa <placeholders> y debe abrirse el formulario; false = ejecutar directo. */
        boolean opensForm() { return command.indexOf('<') >= 0; }

        /** Nombres de los placeholders <...> en orden de aparición. */
        List<String> placeholders() {
            List<String> out = new ArrayList<>();
            // Each name is the text between a '<' and the next '>', so "<regalo>|<donador>" yields
            // regalo then donador, and the '|' stays as literal text.
            Matcher name = Pattern.compile("<([^>]+)>").matcher(command);
            while (name.find()) out.add(name.group(1));
            return out;
        }

        /** Comando final a ejecutar con los placeholders sustituidos. */
        String fillTemplate(List<String> values) {
            String cmd = command;
            List<String> names = placeholders();
            for (int i = 0; i < names.size(); i++) {
                // Missing values become empty strings, so a shorter list still produces a command;
                // values beyond the placeholder count are ignored.
                String v = i < values.size() ? values.get(i) : "";
                // Quoting both sides keeps regex metacharacters and any '$' or '\' typed by the
                // user literal. Only the first remaining occurrence is replaced, so a repeated
                // name is filled left to right. Example: "/lv village rename <viejo> <nuevo>" with
                // [A, B] gives "/lv village rename A B".
                cmd = cmd.replaceFirst(Pattern.quote("<" + names.get(i) + ">"), Matcher.quoteReplacement(v));
            }
            // Trimming drops the trailing space left when the last value is empty, e.g. "/lv
            // village create " becomes "/lv village create".
            return cmd.trim();
        }

        /**
         * Deriva los valores de los campos extrayéndolos del ejemplo (lv.*.example) según la plantilla;
         * si el ejemplo no encaja con la plantilla, devuelve un valor vacío por placeholder.
         */
        List<String> extractArguments() {
            List<String> names = placeholders();
            // The template becomes an anchored regex: literal segments are quoted and each
            // placeholder becomes one capture group, so groupCount always equals the number of
            // placeholders.
            StringBuilder rx = new StringBuilder("^");
            int last = 0, idx = 0;
            Matcher ph = Pattern.compile("<([^>]+)>").matcher(command);
            while (ph.find()) {
                rx.append(Pattern.quote(command.substring(last, ph.start())));
                idx++;
                // El último placeholder captura "todo lo que resta"; el resto, lazy para partir bien por espacios.
                rx.append(idx == names.size() ? "(.+)" : "(.+?)");
                last = ph.end();
            }
            rx.append(Pattern.quote(command.substring(last))).append("$");
            // matches() requires the whole example to fit the template, not just a prefix.
            Matcher m = Pattern.compile(rx.toString()).matcher(exampleText());
            List<String> out = new ArrayList<>();
            if (m.matches()) {
                // One value per group in placeholder order, which is the order fillTemplate
                // consumes them.
                for (int g = 1; g <= m.groupCount(); g++) out.add(m.group(g));
            } else {
                // On a mismatch, such as an example translated in another shape, the list still
                // has one entry per placeholder, so callers can index it safely.
                for (int i = 0; i < names.size(); i++) out.add("");
            }
            return out;
        }
    }

    /** categoría traducible -> acciones de esa categoría, en orden de registro. */
    private static final Map<String, List<CommandEntry>> CATEGORIES = new LinkedHashMap<>();

    /**
     * The list for a category is created on its first registration; with the LinkedHashMap,
     * categories keep first-registration order, which is the left-column order.
     */
    private static void addCommand(String cat, String key, String cmd, ChatFormatting color) {
        CATEGORIES.computeIfAbsent(cat, k -> new ArrayList<>()).add(new CommandEntry(key, cmd, color));
    }

    static {
        // --- /lv village ---
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_create", "/lv village create <nombre>", null);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_list", "/lv village list", null);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_setactive", "/lv village setactive <nombre>", null);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_tp", "/lv village tp <nombre>", null);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_rename", "/lv village rename <viejo> <nuevo>", null);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_close", "/lv village close <nombre>", null);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_open", "/lv village open <nombre>", null);
        // The color only tints the description in the tooltip; null keeps the default style.
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_forceload_on", "/lv village forceload <nombre> on", ChatFormatting.YELLOW);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_forceload_off", "/lv village forceload <nombre> off", null);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_ai_on", "/lv village ai <nombre> on", null);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_ai_off", "/lv village ai <nombre> off", null);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_regenerate", "/lv village regenerate <nombre>", ChatFormatting.YELLOW);
        addCommand("lv.cat.pueblo", "lv.cmd.lv_village_delete", "/lv village delete <nombre>", ChatFormatting.RED);
        // --- /lv house ---
        addCommand("lv.cat.casas", "lv.cmd.lv_house_list", "/lv house list", null);
        addCommand("lv.cat.casas", "lv.cmd.lv_house_add", "/lv house add <modelo> <donador>", null);
        addCommand("lv.cat.casas", "lv.cmd.lv_house_addto", "/lv house addto <pueblo> <modelo> <donador>", null);
        // The '|' between the two placeholders is not part of any name, so it is kept in the
        // filled command between the two values.
        addCommand("lv.cat.casas", "lv.cmd.lv_house_donate", "/lv house donate <pueblo> <giftId> <monedas> <regalo>|<donador>", null);
        addCommand("lv.cat.casas", "lv.cmd.lv_house_rename", "/lv house rename <numero> <nombre>", null);
        addCommand("lv.cat.casas", "lv.cmd.lv_house_regenerate", "/lv house regenerate <numero>", null);
        addCommand("lv.cat.casas", "lv.cmd.lv_house_revive", "/lv house revive", null);
        addCommand("lv.cat.casas", "lv.cmd.lv_house_tp", "/lv house tp <numero>", null);
        addCommand("lv.cat.casas", "lv.cmd.lv_house_remove", "/lv house remove <numero>", ChatFormatting.RED);
        // --- /lv gift ---
        addCommand("lv.cat.regalos", "lv.cmd.lv_gift_list", "/lv gift list", null);
        addCommand("lv.cat.regalos", "lv.cmd.lv_gift_set_monedas", "/lv gift set monedas <cantidad> <modelo>", null);
        addCommand("lv.cat.regalos", "lv.cmd.lv_gift_set_id", "/lv gift set id <giftId> <modelo>", null);
        addCommand("lv.cat.regalos", "lv.cmd.lv_gift_set_tramo", "/lv gift set tramo <min> <max> <modelo>", null);
        addCommand("lv.cat.regalos", "lv.cmd.lv_gift_set_nombre", "/lv gift set nombre <modelo> <regalo>", null);
        addCommand("lv.cat.regalos", "lv.cmd.lv_gift_remove", "/lv gift remove <numero>", null);
        addCommand("lv.cat.regalos", "lv.cmd.lv_gift_test", "/lv gift test <giftId> <monedas> <nombre>", null);
        addCommand("lv.cat.regalos", "lv.cmd.lv_gift_log_on", "/lv gift log on", null);
        addCommand("lv.cat.regalos", "lv.cmd.lv_gift_log_show", "/lv gift log show", null);
        // --- /lv model ---
        addCommand("lv.cat.modelos", "lv.cmd.lv_model_list", "/lv model list", null);
        addCommand("lv.cat.modelos", "lv.cmd.lv_model_info", "/lv model info <modelo>", null);
        addCommand("lv.cat.modelos", "lv.cmd.lv_model_add", "/lv model add <id> <skin> <monedas> <estructura>", null);
        addCommand("lv.cat.modelos", "lv.cmd.lv_model_remove", "/lv model remove <id>", null);
        addCommand("lv.cat.modelos", "lv.cmd.lv_model_skin_add", "/lv model skin add <nombre> <lift> <plaza> <poste>", null);
        addCommand("lv.cat.modelos", "lv.cmd.lv_model_skin_remove", "/lv model skin remove <nombre>", null);
        // --- /lv tiktok ---
        addCommand("lv.cat.tiktok", "lv.cmd.lv_tiktok_connect", "/lv tiktok connect <usuario> <pueblo>", null);
        addCommand("lv.cat.tiktok", "lv.cmd.lv_tiktok_disconnect", "/lv tiktok disconnect", null);
        addCommand("lv.cat.tiktok", "lv.cmd.lv_tiktok_status", "/lv tiktok status", null);
        addCommand("lv.cat.tiktok", "lv.cmd.lv_tiktok_diag", "/lv tiktok diag", null);
        // --- /lv mob ---
        addCommand("lv.cat.mascotas", "lv.cmd.lv_mob_list", "/lv mob list", null);
        addCommand("lv.cat.mascotas", "lv.cmd.lv_mob_set_id", "/lv mob set id <giftId> <mob>", null);
        addCommand("lv.cat.mascotas", "lv.cmd.lv_mob_set_nombre", "/lv mob set nombre <regalo> <mob>", null);
        addCommand("lv.cat.mascotas", "lv.cmd.lv_mob_set_monedas", "/lv mob set monedas <monedas> <mob>", null);
        addCommand("lv.cat.mascotas", "lv.cmd.lv_mob_set_tramo", "/lv mob set tramo <min> <max> <mob>", null);
        addCommand("lv.cat.mascotas", "lv.cmd.lv_mob_remove", "/lv mob remove <numero>", null);
        addCommand("lv.cat.mascotas", "lv.cmd.lv_mob_give", "/lv mob give <donador> <mob>", null);
        addCommand("lv.cat.mascotas", "lv.cmd.lv_mob_recoger", "/lv mob recoger <donador>", null);
        addCommand("lv.cat.mascotas", "lv.cmd.lv_mob_clear", "/lv mob clear <numero>", null);
        // --- Sistema y permisos ---
        addCommand("lv.cat.sistema", "lv.cmd.lv_reload", "/lv reload", null);
        addCommand("lv.cat.sistema", "lv.cmd.lv_perm_grant", "/lv perm grant <jugador>", null);
        addCommand("lv.cat.sistema", "lv.cmd.lv_perm_revoke", "/lv perm revoke <jugador>", null);
        addCommand("lv.cat.sistema", "lv.cmd.lv_perm_list", "/lv perm list", null);
    }

    // ======== Geometría ========

    /** Ancho del botón de categoría. */
    private static final int CATEGORY_BTN_WIDTH = 92;
    /**
     * Shared by category and grid buttons; both columns step by BTN_HEIGHT + 3 = 23 pixels per
     * row.
     */
    private static final int BTN_HEIGHT = 20;
    /** Columnas de la grilla de la derecha. */
    private static final int GRID_COLUMNS = 2;

    /**
     * Kept as an instance field so the choice survives rebuildWidgets. It must be a registered
     * category key, or the grid comes out empty through getOrDefault.
     */
    private String selectedCategory = "lv.cat.pueblo";

    public CommandHelpScreen() {
        // The title comes from lv.mod.name and is drawn centered in extractRenderState.
        super(Component.translatable("lv.mod.name"));
    }

    @Override
    protected void init() {
        // A top of 42 leaves room for the title at y=14 and the hint at y=26.
        int left = 14;
        int top = 42;

        // --- Columna izquierda: categorías ---
        for (String category : CATEGORIES.keySet()) {
            Component label = Component.translatable(category);
            // The selected category is drawn in yellow and the others in white.
            boolean selected = category.equals(selectedCategory);
            Button button = Button.builder(
                            label.copy().withStyle(selected ? ChatFormatting.YELLOW : ChatFormatting.WHITE),
                            b -> {
                                // The lambda captures this loop's category; refresh re-runs init
                                // so both the highlight and the grid follow the new choice.
                                selectedCategory = category;
                                refresh();
                            }).bounds(left, top, CATEGORY_BTN_WIDTH, BTN_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable("lv.gui.category", label)))
                    .build();
            addRenderableWidget(button);
            top += BTN_HEIGHT + 3;
        }

        // --- Derecha: acciones de la categoría seleccionada, repartidas por columnas ---
        List<CommandEntry> entries = CATEGORIES.getOrDefault(selectedCategory, List.of());
        int gridLeft = left + CATEGORY_BTN_WIDTH + 12;
        // Two equal columns with a 6-pixel gap. Example at width 400: gridLeft = 14+92+12 = 118
        // and gridWidth = (400-118-14-6)/2 = 131, so the columns start at 118 and 255 and the
        // second ends at 386, keeping a 14-pixel right margin.
        int gridWidth = (width - gridLeft - left - 6) / GRID_COLUMNS;
        // Ceiling division gives the rows needed; with 13 village entries that is 7. For an empty
        // list it is 0, but the loop below then never runs, so nothing divides by it.
        int gridRows = (entries.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;

        for (int i = 0; i < entries.size(); i++) {
            CommandEntry entry = entries.get(i);
            // Entries fill column-major: with 7 rows, entries 0 to 6 go in the first column and 7
            // to 12 in the second.
            int col = i / gridRows;
            int row = i % gridRows;
            int x = gridLeft + col * (gridWidth + 6);
            // Rows start at the same y as the category column so the two line up.
            int y = 42 + row * (BTN_HEIGHT + 3);

            addRenderableWidget(Button.builder(entry.labelComponent(), b -> runEntry(entry))
                    .bounds(x, y, gridWidth, BTN_HEIGHT)
                    .tooltip(Tooltip.create(buildTooltip(entry)))
                    .build());
        }

        // The close button is 100 pixels wide, centered, 28 pixels above the bottom edge.
        addRenderableWidget(Button.builder(Component.translatable("lv.gui.close"), b -> onClose())
                .bounds(width / 2 - 50, height - 28, 100, 20).build());
    }

    /**
     * Layout: description, blank line, syntax in aqua, the example label and text, blank line,
     * then whether a click opens the form or runs the command.
     */
    private Component buildTooltip(CommandEntry entry) {
        MutableComponent tip = Component.empty();
        // La descripción que explica QUÉ hace la acción: con el color de la acción si tiene uno.
        MutableComponent desc = entry.descriptionComponent().copy();
        if (entry.color() != null) desc.withStyle(entry.color());
        tip.append(desc);
        // La línea de sintaxis (/lv ...) muy clara y llamativa.
        tip.append(Component.literal("\n\n" + entry.command()).withStyle(ChatFormatting.AQUA));
        tip.append(Component.literal("\n").append(
                Component.translatable("lv.gui.example").withStyle(ChatFormatting.DARK_GRAY)))
                .append(Component.literal(" " + entry.exampleText()).withStyle(ChatFormatting.GRAY));
        tip.append(Component.literal("\n\n"))
                .append(Component.translatable(entry.opensForm() ? "lv.gui.opensForm" : "lv.gui.runsNow")
                        .withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    /** Click en una acción: abre el formulario si tiene argumentos; si no, la ejecuta. */
    private void runEntry(CommandEntry entry) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, as outside a world, the click does nothing.
        if (mc.player == null) return;
        if (entry.opensForm()) {
            // The entry carries its template and example, so the form can build its fields from
            // placeholders and extractArguments.
            mc.setScreen(new CommandArgsScreen(this, entry));
        } else {
            // Comandos sin argumentos (p. ej. /lv model list) se ejecutan al instante.
            mc.player.connection.sendCommand(entry.command().substring(1));
            // The screen closes right after a direct command so its output shows in chat.
            onClose();
        }
    }

    private void refresh() {
        // rebuildWidgets clears all widgets and calls init again, recreating buttons from
        // selectedCategory.
        rebuildWidgets();
    }

    // El fondo lo dibuja Screen; encima se dibujan el título y la pista.
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // The superclass draws first, so the title and hint are painted over the background.
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        // Colors are ARGB with full alpha; the hint below uses a mid gray.
        graphics.centeredText(this.font, this.title, width / 2, 14, 0xFFFFFFFF);
        graphics.centeredText(this.font,
                Component.translatable("lv.gui.hint").withStyle(ChatFormatting.DARK_GRAY),
                width / 2, 26, 0xFF808080);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }
}
