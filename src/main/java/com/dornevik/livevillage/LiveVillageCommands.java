/*
 * Registers the /lv chat command tree and points /livevillage at the same nodes. Each command is a
 * private static handler that returns 1 when the request is carried out and 0 when it is refused.
 * Most handlers follow the same steps: read the saved village data from the overworld, take a
 * village by name or use the active one, check it with Permissions.canManage, call the building,
 * chunk, rule or catalog helpers, then report back through sendSuccess or sendFailure. Saved data
 * is changed in place and flagged with setDirty. The static rule lists and the catalog are written
 * back with save.
 */
package com.dornevik.livevillage;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Comandos de LiveVillage.
 *
 * Todo cuelga de /lv, con /livevillage como alias que redirige al mismo arbol.
 */
public final class LiveVillageCommands {

    /**
     * The only constructor is private and nothing in this class calls it, so no instance is ever
     * created. Every member is static, and the command tree calls the handlers directly through
     * method references inside lambdas.
     */
    private LiveVillageCommands() {
    }

    /**
     * The root needs Permissions::canUse, and the perm branch also needs isOperator. word() takes
     * one token without spaces. greedyString() takes the rest of the line, so it always comes
     * last. string() accepts a quoted value with spaces, such as "Rose Gift". Optional arguments
     * work by calling executes on both the parent and the child node, for example create with or
     * without a skin, or revive with or without a number. The rule-setting branches tell
     * addGiftRule and addMobRule which kind of rule to build by leaving the unused fields at 0 or
     * null. Suggestions are read fresh from current data each time.
     */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Se guarda el nodo de /lv para que el alias /livevillage redirija a el.
        LiteralCommandNode<CommandSourceStack> lvNode = dispatcher.register(
                Commands.literal("lv")
                        .requires(Permissions::canUse)
                        .then(Commands.literal("village")
                                .then(Commands.literal("create")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> createVillage(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"), null))
                                                // La skin es opcional: sin ella, "japon".
                                                .then(Commands.argument("skin", StringArgumentType.word())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                StyleRegistry.listSkinNames(), b))
                                                        .executes(ctx -> createVillage(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"),
                                                                StringArgumentType.getString(ctx, "skin"))))))
                                .then(Commands.literal("close")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> setVillageOpen(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"), false))))
                                .then(Commands.literal("open")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> setVillageOpen(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"), true))))
                                .then(Commands.literal("setactive")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> setActiveVillage(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name")))))
                                .then(Commands.literal("list")
                                        .executes(ctx -> listVillages(ctx.getSource())))
                                .then(Commands.literal("tp")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> teleportToVillage(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name")))))
                                .then(Commands.literal("delete")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> deleteVillage(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name")))))
                                // Pausa de IA: congela los aldeanos alejados de los jugadores en pueblos grandes.
                                .then(Commands.literal("ai")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        listVillageSuggestions(ctx.getSource()), b))
                                                .then(Commands.literal("on")
                                                        .executes(ctx -> setVillageAiPaused(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"), true)))
                                                .then(Commands.literal("off")
                                                        .executes(ctx -> setVillageAiPaused(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"), false)))
                                                .then(Commands.literal("status")
                                                        .executes(ctx -> showVillageAiStatus(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"))))))
                                // Forzar la carga: fija los chunks del pueblo en memoria.
                                .then(Commands.literal("forceload")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        listVillageSuggestions(ctx.getSource()), b))
                                                .then(Commands.literal("on")
                                                        .executes(ctx -> setVillageChunksLoaded(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"), true)))
                                                .then(Commands.literal("off")
                                                        .executes(ctx -> setVillageChunksLoaded(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"), false)))
                                                .then(Commands.literal("status")
                                                        .executes(ctx -> showVillageChunks(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"))))))
                                // Renombrar un pueblo.
                                .then(Commands.literal("rename")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        listVillageSuggestions(ctx.getSource()), b))
                                                .then(Commands.argument("nuevo", StringArgumentType.word())
                                                        .executes(ctx -> renameVillage(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"),
                                                                StringArgumentType.getString(ctx, "nuevo"))))))
                                // Regenerar el pueblo ENTERO: plaza + todas las casas + red de caminos,
                                // sin borrar el pueblo.
                                .then(Commands.literal("regenerate")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> regenerateVillage(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name")))))
                        )
                        // /lv tiktok: ordenes para el cliente del jugador, que es quien conecta con TikTok.
                        .then(Commands.literal("tiktok")
                                .then(Commands.literal("connect")
                                        .then(Commands.argument("usuario", StringArgumentType.word())
                                                .then(Commands.argument("pueblo", StringArgumentType.word())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                listVillageSuggestions(ctx.getSource()), b))
                                                        .executes(ctx -> tiktokControl(ctx.getSource(), ControlPayload.CONECTAR,
                                                                StringArgumentType.getString(ctx, "usuario"),
                                                                StringArgumentType.getString(ctx, "pueblo"))))))
                                .then(Commands.literal("disconnect")
                                        .executes(ctx -> tiktokControl(ctx.getSource(), ControlPayload.DESCONECTAR, "", "")))
                                .then(Commands.literal("status")
                                        .executes(ctx -> tiktokControl(ctx.getSource(), ControlPayload.ESTADO, "", "")))
                                // Panel de diagnostico del cliente.
                                .then(Commands.literal("diag")
                                        .executes(ctx -> tiktokControl(ctx.getSource(), ControlPayload.DIAG, "", ""))))
                        // /lv gift: las reglas "regalo -> casa".
                        .then(Commands.literal("gift")
                                .then(Commands.literal("list")
                                        .executes(ctx -> listGiftRules(ctx.getSource())))
                                // Apuntar un regalo para conocer su giftId real: el NOMBRE que llega de
                                // TikTok depende del idioma de la conexion, el id no.
                                .then(Commands.literal("log")
                                        .then(Commands.literal("on")
                                                .executes(ctx -> setGiftLogging(ctx.getSource(), true)))
                                        .then(Commands.literal("off")
                                                .executes(ctx -> setGiftLogging(ctx.getSource(), false)))
                                        .then(Commands.literal("show")
                                                .executes(ctx -> showSeenGifts(ctx.getSource()))))
                                // Comprobar a que casa iria una donacion hipotetica.
                                .then(Commands.literal("test")
                                        .then(Commands.argument("giftId", LongArgumentType.longArg(0))
                                                .then(Commands.argument("monedas", IntegerArgumentType.integer(0))
                                                        .then(Commands.argument("nombre", StringArgumentType.greedyString())
                                                                .executes(ctx -> testGiftRule(ctx.getSource(),
                                                                        LongArgumentType.getLong(ctx, "giftId"),
                                                                        IntegerArgumentType.getInteger(ctx, "monedas"),
                                                                        StringArgumentType.getString(ctx, "nombre")))))))
                                // Reglas por id, por monedas, por tramo de monedas o por nombre del regalo.
                                .then(Commands.literal("set")
                                        .then(Commands.literal("id")
                                                .then(Commands.argument("giftId", LongArgumentType.longArg(1))
                                                        .then(Commands.argument("modelo", StringArgumentType.word())
                                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                        StyleRegistry.listModelIds(), b))
                                                                .executes(ctx -> addGiftRule(ctx.getSource(),
                                                                        LongArgumentType.getLong(ctx, "giftId"), null,
                                                                        0, 0, 0,
                                                                        StringArgumentType.getString(ctx, "modelo"))))))
                                        .then(Commands.literal("monedas")
                                                .then(Commands.argument("cantidad", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("modelo", StringArgumentType.word())
                                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                        StyleRegistry.listModelIds(), b))
                                                                .executes(ctx -> addGiftRule(ctx.getSource(),
                                                                        0, null,
                                                                        IntegerArgumentType.getInteger(ctx, "cantidad"), 0, 0,
                                                                        StringArgumentType.getString(ctx, "modelo"))))))
                                        .then(Commands.literal("tramo")
                                                .then(Commands.argument("min", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("max", IntegerArgumentType.integer(1))
                                                                .then(Commands.argument("modelo", StringArgumentType.word())
                                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                                StyleRegistry.listModelIds(), b))
                                                                        .executes(ctx -> addGiftRule(ctx.getSource(),
                                                                                0, null, 0,
                                                                                IntegerArgumentType.getInteger(ctx, "min"),
                                                                                IntegerArgumentType.getInteger(ctx, "max"),
                                                                                StringArgumentType.getString(ctx, "modelo")))))))
                                        .then(Commands.literal("nombre")
                                                .then(Commands.argument("modelo", StringArgumentType.word())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                StyleRegistry.listModelIds(), b))
                                                        .then(Commands.argument("regalo", StringArgumentType.greedyString())
                                                                .executes(ctx -> addGiftRule(ctx.getSource(),
                                                                        0, StringArgumentType.getString(ctx, "regalo"),
                                                                        0, 0, 0,
                                                                        StringArgumentType.getString(ctx, "modelo")))))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("indice", IntegerArgumentType.integer(1))
                                                .executes(ctx -> removeGiftRule(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "indice")))))
                        )
                        // Panel de control del cliente.
                        .then(Commands.literal("gui")
                                .executes(ctx -> tiktokControl(ctx.getSource(), ControlPayload.GUI, "", "")))
                        // Recarga las configs sin reiniciar.
                        .then(Commands.literal("reload")
                                .executes(ctx -> reloadConfigs(ctx.getSource())))
                        // Solo los operadores conceden permisos.
                        .then(Commands.literal("perm")
                                .requires(Permissions::isOperator)
                                .then(Commands.literal("grant")
                                        .then(Commands.argument("jugador", EntityArgument.player())
                                                .executes(ctx -> grantPermission(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "jugador")))))
                                .then(Commands.literal("revoke")
                                        .then(Commands.argument("jugador", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        listAuthorizedNames(ctx.getSource()), b))
                                                .executes(ctx -> revokePermission(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "jugador")))))
                                .then(Commands.literal("list")
                                        .executes(ctx -> listPermissions(ctx.getSource())))
                        )
                        // /lv model: el catalogo de modelos y skins, editable en el juego.
                        .then(Commands.literal("model")
                                .then(Commands.literal("list")
                                        .executes(ctx -> listModels(ctx.getSource())))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .then(Commands.argument("skin", StringArgumentType.word())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                StyleRegistry.listSkinNames(), b))
                                                        .then(Commands.argument("monedas", IntegerArgumentType.integer(0))
                                                                .then(Commands.argument("estructura", StringArgumentType.greedyString())
                                                                        .executes(ctx -> addModel(ctx.getSource(),
                                                                                StringArgumentType.getString(ctx, "id"),
                                                                                StringArgumentType.getString(ctx, "skin"),
                                                                                IntegerArgumentType.getInteger(ctx, "monedas"),
                                                                                StringArgumentType.getString(ctx, "estructura"))))))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        StyleRegistry.listModelIds(), b))
                                                .executes(ctx -> removeModel(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "id")))))
                                .then(Commands.literal("skin")
                                        .then(Commands.literal("add")
                                                .then(Commands.argument("nombre", StringArgumentType.word())
                                                        .then(Commands.argument("lift", IntegerArgumentType.integer(0, 4))
                                                                .then(Commands.argument("plaza_y_poste", StringArgumentType.greedyString())
                                                                        .executes(ctx -> addModelSkin(ctx.getSource(),
                                                                                StringArgumentType.getString(ctx, "nombre"),
                                                                                IntegerArgumentType.getInteger(ctx, "lift"),
                                                                                StringArgumentType.getString(ctx, "plaza_y_poste")))))))
                                        .then(Commands.literal("remove")
                                                .then(Commands.argument("nombre", StringArgumentType.word())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                StyleRegistry.listSkinNames(), b))
                                                        .executes(ctx -> removeSkin(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "nombre")))))
                                )
                                .then(Commands.literal("info")
                                        .then(Commands.argument("model", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        StyleRegistry.listModelIds(), b))
                                                .executes(ctx -> showModelInfo(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "model"))))))
                        .then(Commands.literal("house")
                                // "auto" o el id de un modelo del catalogo.
                                .then(Commands.literal("add")
                                        .then(Commands.argument("model", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        listModelSuggestions(), b))
                                                .then(Commands.argument("donor", StringArgumentType.greedyString())
                                                        .executes(ctx -> addHouseToVillage(ctx.getSource(), null,
                                                                StringArgumentType.getString(ctx, "donor"),
                                                                StringArgumentType.getString(ctx, "model"))))))
                                // Casa en un pueblo que NO es el activo.
                                .then(Commands.literal("addto")
                                        .then(Commands.argument("village", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        listVillageSuggestions(ctx.getSource()), b))
                                                .then(Commands.argument("model", StringArgumentType.word())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                listModelSuggestions(), b))
                                                        .then(Commands.argument("donor", StringArgumentType.greedyString())
                                                                .executes(ctx -> addHouseToVillage(ctx.getSource(),
                                                                        StringArgumentType.getString(ctx, "village"),
                                                                        StringArgumentType.getString(ctx, "donor"),
                                                                        StringArgumentType.getString(ctx, "model")))))))
                                // Donacion con id de regalo y monedas. El ultimo argumento es
                                // "[nombreRegalo|]donador" y se trocea aparte.
                                .then(Commands.literal("donate")
                                        .then(Commands.argument("village", StringArgumentType.word())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                        listVillageSuggestions(ctx.getSource()), b))
                                                .then(Commands.argument("giftId", LongArgumentType.longArg(0))
                                                        .then(Commands.argument("monedas", IntegerArgumentType.integer(0))
                                                                .then(Commands.argument("regalo_y_donador", StringArgumentType.greedyString())
                                                                        .executes(ctx -> donateToVillage(ctx.getSource(),
                                                                                StringArgumentType.getString(ctx, "village"),
                                                                                LongArgumentType.getLong(ctx, "giftId"),
                                                                                IntegerArgumentType.getInteger(ctx, "monedas"),
                                                                                StringArgumentType.getString(ctx, "regalo_y_donador"))))))))
                                // Cambiar el nombre de una casa.
                                .then(Commands.literal("rename")
                                        .then(Commands.argument("numero", IntegerArgumentType.integer(1))
                                                .then(Commands.argument("nombre", StringArgumentType.greedyString())
                                                        .executes(ctx -> renameHouse(ctx.getSource(),
                                                                IntegerArgumentType.getInteger(ctx, "numero"),
                                                                StringArgumentType.getString(ctx, "nombre"))))))
                                // Reconstruir una sola casa. Mira village regenerate para el pueblo entero.
                                .then(Commands.literal("regenerate")
                                        .then(Commands.argument("numero", IntegerArgumentType.integer(1))
                                                .executes(ctx -> rebuildHouse(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "numero")))))
                                // Repone el aldeano de una casa, o de todas si no se da numero.
                                .then(Commands.literal("revive")
                                        .executes(ctx -> reviveAllVillagers(ctx.getSource()))
                                        .then(Commands.argument("numero", IntegerArgumentType.integer(1))
                                                .executes(ctx -> reviveVillager(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "numero")))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("numero", IntegerArgumentType.integer(1))
                                                .executes(ctx -> removeHouse(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "numero")))))
                                .then(Commands.literal("tp")
                                        .then(Commands.argument("numero", IntegerArgumentType.integer(1))
                                                .executes(ctx -> teleportToHouse(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "numero")))))
                                .then(Commands.literal("list")
                                        .executes(ctx -> listHouses(ctx.getSource(), null))
                                        .then(Commands.argument("village", StringArgumentType.word())
                                                .executes(ctx -> listHouses(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "village")))))
                        )
                        // Mascotas por regalo.
                        .then(Commands.literal("mob")
                                .then(Commands.literal("list")
                                        .executes(ctx -> listMobRules(ctx.getSource())))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("numero", IntegerArgumentType.integer(1))
                                                .executes(ctx -> removeMobRule(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "numero"))))
                                )
                                .then(Commands.literal("set")
                                        .then(Commands.literal("id")
                                                .then(Commands.argument("giftId", LongArgumentType.longArg(1))
                                                        .then(Commands.argument("mob", IdentifierArgument.id())
                                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                        MobRules.knownEntityIds(), b))
                                                                .executes(ctx -> addMobRule(ctx.getSource(),
                                                                        LongArgumentType.getLong(ctx, "giftId"), null,
                                                                        0, 0, 0,
                                                                        IdentifierArgument.getId(ctx, "mob").toString())))))
                                        .then(Commands.literal("nombre")
                                                .then(Commands.argument("regalo", StringArgumentType.string())
                                                    .then(Commands.argument("mob", IdentifierArgument.id())
                                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                MobRules.knownEntityIds(), b))
                                                        .executes(ctx -> addMobRule(ctx.getSource(),
                                                                0L, StringArgumentType.getString(ctx, "regalo"),
                                                                0, 0, 0,
                                                                IdentifierArgument.getId(ctx, "mob").toString())))))
                                        .then(Commands.literal("monedas")
                                                .then(Commands.argument("monedas", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("mob", IdentifierArgument.id())
                                                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                        MobRules.knownEntityIds(), b))
                                                                .executes(ctx -> addMobRule(ctx.getSource(),
                                                                        0L, null,
                                                                        IntegerArgumentType.getInteger(ctx, "monedas"), 0, 0,
                                                                        IdentifierArgument.getId(ctx, "mob").toString())))))
                                        .then(Commands.literal("tramo")
                                                .then(Commands.argument("min", IntegerArgumentType.integer(0))
                                                    .then(Commands.argument("max", IntegerArgumentType.integer(0))
                                                        .then(Commands.argument("mob", IdentifierArgument.id())
                                                            .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                                    MobRules.knownEntityIds(), b))
                                                            .executes(ctx -> addMobRule(ctx.getSource(),
                                                                    0L, null, 0,
                                                                    IntegerArgumentType.getInteger(ctx, "min"),
                                                                    IntegerArgumentType.getInteger(ctx, "max"),
                                                                    IdentifierArgument.getId(ctx, "mob").toString()))))))
                                )
                                .then(Commands.literal("give")
                                        .then(Commands.argument("donador", StringArgumentType.string())
                                                .then(Commands.argument("mob", IdentifierArgument.id())
                                                    .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                            MobRules.knownEntityIds(), b))
                                                    .executes(ctx -> giveMobGift(ctx.getSource(),
                                                            StringArgumentType.getString(ctx, "donador"),
                                                            IdentifierArgument.getId(ctx, "mob").toString()))))
                                )
                                // Llevar a casa las mascotas de un donador.
                                .then(Commands.literal("recoger")
                                        .then(Commands.argument("donador", StringArgumentType.string())
                                            .executes(ctx -> bringPetsHome(ctx.getSource(),
                                                    StringArgumentType.getString(ctx, "donador"), 0))
                                            .then(Commands.argument("casa", IntegerArgumentType.integer(1))
                                                    .executes(ctx -> bringPetsHome(ctx.getSource(),
                                                            StringArgumentType.getString(ctx, "donador"),
                                                            IntegerArgumentType.getInteger(ctx, "casa")))))
                                )
                                // Borra las mascotas de una casa.
                                .then(Commands.literal("clear")
                                        .then(Commands.argument("numero", IntegerArgumentType.integer(1))
                                                .executes(ctx -> clearHousePets(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "numero"))))
                                )
                        )
        );

        // Alias /livevillage: redirige al arbol de /lv.
        dispatcher.register(Commands.literal("livevillage")
                .requires(Permissions::canUse)
                .redirect(lvNode));
    }

    /**
     * Builds a new village at the caller's position. The steps are: reject a name already in use,
     * work out the plaza block, create the Village record, check the chosen skin, store the
     * record, then build the plaza and roads inside a temporary forced chunk area. A rawSkin of
     * null means the skin argument was left out, and Settings.STYLE is used instead. On any
     * refusal it returns 0 before anything is stored or placed.
     */
    private static int createVillage(CommandSourceStack source, String rawName, String rawSkin) {
        // The saved data always comes from the overworld, even if the command runs in another
        // dimension. The village's own dimension is recorded separately on the Village object a
        // few lines below.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());

        // This duplicate check runs before any blocks are placed, so a clash never changes the
        // world. Whether the lookup ignores letter case depends on getVillage.
        if (data.getVillage(rawName) != null) {
            source.sendFailure(Component.literal("Ya existe un pueblo llamado '" + rawName + "'."));
            return 0;
        }

        ServerLevel level = source.getLevel();
        // BlockPos.containing rounds each coordinate down. For example, a source at (10.7, 64.0,
        // -3.2) gives feet (10, 64, -4), so the plaza becomes (10, 63, -4), the block the caller
        // stands on.
        BlockPos feet = BlockPos.containing(source.getPosition());
        // La plaza va justo debajo de los pies.
        BlockPos plaza = new BlockPos(feet.getX(), feet.getY() - 1, feet.getZ());

        // A source that is not a player, such as the console, gives no UUID. In that case the
        // owner UUID is stored as an empty string, while ownerName still takes the source's text
        // name.
        UUID playerUuid = Permissions.playerUuid(source);
        String ownerUuid = playerUuid == null ? "" : playerUuid.toString();
        // The dimension is saved as the text form of its identifier. getVillageLevel later turns
        // that text back into a ServerLevel for every command that touches this village.
        Village village = new Village(rawName, ownerUuid, level.dimension().identifier().toString(), plaza);
        village.ownerName = source.getTextName();

        // La skin se elige aqui y se guarda en el pueblo.
        String skin = rawSkin == null ? Settings.STYLE : rawSkin;
        // The skin is checked after the Village object is built but before it is stored or
        // anything is placed. An unknown skin therefore leaves neither saved data nor blocks
        // behind, and the error lists the valid skin names.
        if (StyleRegistry.find(skin) == null) {
            source.sendFailure(Component.literal("No existe la skin '" + skin + "'. Disponibles: "
                    + String.join(", ", StyleRegistry.listSkinNames())));
            return 0;
        }
        village.skin = skin;

        // Si no hay pueblo activo, el nuevo pasa a serlo.
        if (data.activeVillage == null) data.activeVillage = rawName;
        // The active village is set before the village is added, and both happen before any
        // building. If buildCenter or connectExits throws, the village is already in saved data;
        // the finally block only releases chunks.
        data.addVillage(village);

        // The forced square runs 26 blocks out from the plaza on each axis. For a plaza at x=100,
        // z=200 it covers x 74..126 and z 174..226. Those chunks stay loaded while the plaza and
        // road exits are written.
        ChunkForcer.ChunkBatch plazaChunks = ChunkForcer.ChunkBatch.forceArea(
                level,
                plaza.getX() - 18 - 8, plaza.getZ() - 18 - 8,
                plaza.getX() + 18 + 8, plaza.getZ() + 18 + 8);
        try {
            VillageBuilder.buildCenter(level, village, plaza);
            VillageRoadBuilder.connectExits(level, village);
        } finally {
            // forceArea may return null, so release is only called on a batch that was actually
            // obtained. Running this in finally means the chunks are released even when a build
            // step throws.
            if (plazaChunks != null) plazaChunks.release();
        }

        // The "now active" suffix uses a case-insensitive compare with activeVillage. The earlier
        // duplicate check has already run, so this is true when no village was active before this
        // call and false when another village remains active.
        String message = "Pueblo '" + rawName + "' (skin " + village.skin + ") creado en "
                + plaza.getX() + " " + plaza.getY() + " " + plaza.getZ()
                + (data.activeVillage.equalsIgnoreCase(rawName)
                        ? " (ahora es el activo)." : ".");
        // The true flag lets the server pass this result on to operators and to its log, the same
        // as for other commands that change state.
        source.sendSuccess(() -> greenMessage(message), true);
        return 1;
    }

    // ----- model -----

    /** La lista dice donde mirar cuando algo no cuadra. */
    private static int listModels(CommandSourceStack source) {
        // The level is taken from the command source. Structure lookups for every model below are
        // therefore resolved against the dimension the caller is in.
        ServerLevel level = source.getLevel();
        source.sendSuccess(() -> Component.literal("Modelos disponibles:")
                .withStyle(ChatFormatting.AQUA), false);

        // Walks the whole catalog and prints one coloured line per model. A model is green only
        // when its structure loads and has all three markers; otherwise the line is red.
        for (StyleRegistry.HouseTemplate model : StyleRegistry.allModels()) {
            // A null info means no structure with that id could be loaded. That case gets its own
            // status, separate from a structure that loads but lacks markers.
            StructureTemplates.TemplateInfo info = StructureTemplates.getStructureInfo(level, model.structure);
            // All three markers (gold, emerald, lapis) must be present for OK. If even one is
            // missing, the line turns red and points to /lv model info.
            boolean ready = info != null && info.hasGold && info.hasEmerald && info.hasLapis;

            // The status is chosen in order: a missing file first, then missing markers, then OK.
            // For example, a loaded structure with gold and lapis but no emerald gets the "missing
            // markers" text.
            String status;
            if (info == null) {
                status = "FALTA EL .nbt";
            } else if (!ready) {
                status = "le faltan marcas (mira /lv model info " + model.id + ")";
            } else {
                status = "OK";
            }

            source.sendSuccess(() -> Component.literal(
                            "  " + model.id
                                    + "  [skin " + model.skin + "]"
                                    + "  " + model.coins + " monedas"
                                    + "  (" + model.category + ")"
                                    + "  -> " + model.structure
                                    + "  " + status)
                    .withStyle(ready ? ChatFormatting.GREEN : ChatFormatting.RED), false);
        }

        // A final grey hint line is sent after the list. It is printed even when the catalog is
        // empty.
        source.sendSuccess(() -> Component.literal("Los .nbt vienen dentro del mod. Para pisar uno, guardalo con un structure block escribiendo el nombre completo (livevillage:japonhouse1) y luego /lv model reload.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Muestra tamaño, origen, fachada y marcas del .nbt de un modelo.
     */
    private static int showModelInfo(CommandSourceStack source, String modelId) {
        // Resolves the model id through the catalog first. An unknown id fails with a pointer to
        // /lv model list, before any structure is read.
        StyleRegistry.HouseTemplate model = StyleRegistry.findModel(modelId);
        if (model == null) {
            source.sendFailure(Component.literal("No existe el modelo '" + modelId + "'. Prueba /lv model list."));
            return 0;
        }

        // Loads the structure the model refers to. A null result means it was found neither in the
        // world nor bundled with the mod, and the command stops with 0.
        StructureTemplates.TemplateInfo info = StructureTemplates.getStructureInfo(source.getLevel(), model.structure);
        if (info == null) {
            source.sendFailure(Component.literal("No encuentro la estructura '" + model.structure
                    + "' ni en el mundo ni en el jar del mod."));
            return 0;
        }

        // The heading shows the catalog values (category and coin price). The lines below show
        // what was read from the structure itself.
        source.sendSuccess(() -> Component.literal("Modelo " + model.id + "  ("
                + model.category + ", " + model.coins + " monedas)")
                .withStyle(ChatFormatting.AQUA), false);
        // Reports where the template was loaded from, as returned by getTemplateSource, using the
        // same level and structure id as the info lookup.
        String origin = StructureTemplates.getTemplateSource(source.getLevel(), model.structure);
        source.sendSuccess(() -> Component.literal("  estructura: " + model.structure
                + "   tamaño: " + info.sizeX + "x" + info.sizeY + "x" + info.sizeZ), false);
        source.sendSuccess(() -> Component.literal("  origen: " + origin), false);
        // A null facing means no front was detected. The line then warns that the house will be
        // pasted without rotation instead of printing a direction name.
        source.sendSuccess(() -> Component.literal("  fachada detectada: "
                + (info.facing == null ? "NINGUNA (se pegara sin rotar)" : info.facing.getName())), false);

        // The three marker checks go through sendModelCheck, which prints each one green or red
        // with the same label layout.
        sendModelCheck(source, info.hasGold, "marca de ORO (aldeano)");
        sendModelCheck(source, info.hasEmerald, "marca de ESMERALDA (puesto de trabajo)");
        sendModelCheck(source, info.hasLapis, "marca de LAPIS (cartel)");

        // isCentered drives a yellow warning about the footprint. For example, 7x9 has odd sizes
        // on both axes and prints nothing, while 8x9 prints "Con 8x9 quedara descentrada medio
        // bloque".
        if (!info.isCentered()) {
            source.sendSuccess(() -> Component.literal(
                    "  AVISO: la huella deberia ser IMPAR en X y Z para poder centrarla. Con "
                    + info.sizeX + "x" + info.sizeZ + " quedara descentrada medio bloque.")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        return 1;
    }

    /**
     * Sends one marker line. The "OK    " and "FALTA " prefixes are both six characters wide, so
     * the labels line up in chat whatever the result.
     */
    private static void sendModelCheck(CommandSourceStack source, boolean ok, String label) {
        source.sendSuccess(() -> Component.literal("  " + (ok ? "OK    " : "FALTA ") + label)
                .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED), false);
    }

    /**
     * Abre o cierra un pueblo a nuevos donadores.
     */
    private static int setVillageOpen(CommandSourceStack source, String rawName, boolean open) {
        // Loads the village by name, checks management rights, then flips its open flag. The flag
        // controls whether new donors are accepted.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getVillage(rawName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawName));
            return 0;
        }
        // When canManage refuses, this method returns 0 without sending a message of its own. Any
        // feedback to the caller comes from the check itself.
        if (!Permissions.canManage(source, village)) return 0;

        village.open = open;
        // setDirty marks the saved data as changed. Without it, the new open flag would not be
        // written to disk.
        data.setDirty();

        String verb = open ? "ABIERTO" : "CERRADO";
        source.sendSuccess(() -> greenMessage("Pueblo '" + village.name + "' " + verb
                + " a nuevos donadores."), true);
        return 1;
    }

    /**
     * Cambiar el pueblo activo a cualquiera de la lista.
     */
    private static int setActiveVillage(CommandSourceStack source, String rawName) {
        // Any existing village can become the active one, as long as the caller can manage it.
        // House commands given without a village name then act on it.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getVillage(rawName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawName));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // This stores village.name, the stored form of the name, not the raw argument. Later
        // case-insensitive compares and getActiveVillage lookups therefore use the same spelling
        // as the saved record.
        data.activeVillage = village.name;
        data.setDirty();

        source.sendSuccess(() -> greenMessage("Pueblo activo: '" + village.name + "'. Las donaciones sin pueblo explicito iran aqui."),
                true);
        return 1;
    }

    /**
     * Los pueblos en forma de lista, con sus casas y su estado.
     */
    private static int listVillages(CommandSourceStack source) {
        // Prints a header with the village count, then one line per village with its name, house
        // count, open or closed tag, and an active marker.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        // An empty village map is reported as a success with 1, not a failure. Listing nothing is
        // still a valid answer.
        if (data.villages.isEmpty()) {
            source.sendSuccess(() -> aquaMessage("No hay pueblos todavia."), false);
            return 1;
        }

        source.sendSuccess(() -> aquaMessage("Pueblos (" + data.villages.size() + "):"), false);
        for (Village village : data.villages.values()) {
            // equalsIgnoreCase returns false when activeVillage is null, so with no active village
            // no line gets the active tag.
            boolean isActive = village.name.equalsIgnoreCase(data.activeVillage);
            // The active tag is always appended. For villages that are not active it is an empty
            // literal, so the line only grows when the tag applies.
            source.sendSuccess(() -> Component.literal(" - ")
                    .append(Component.literal(village.name).withStyle(ChatFormatting.GOLD))
                    .append(Component.literal("  " + village.houses.size() + " casas")
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(village.open ? "  [abierto]" : "  [cerrado]")
                            .withStyle(village.open ? ChatFormatting.GREEN : ChatFormatting.RED))
                    .append(Component.literal(isActive ? "  [ACTIVO]" : "")
                            .withStyle(ChatFormatting.AQUA)), false);
        }
        return 1;
    }

    /**
     * Ir a la plaza de un pueblo por su nombre, no hace falta que sea el activo.
     */
    private static int teleportToVillage(CommandSourceStack source, String rawName)
            throws CommandSyntaxException {
        // Goes to any village's plaza by name, not only the active one. The permission check still
        // applies to that particular village.
        Village village = VillageSavedData.getOrLoad(source.getServer().overworld()).getVillage(rawName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawName));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // getPlayerOrException throws CommandSyntaxException when the source is not a player, such
        // as the console. Brigadier then reports it. This happens only after the village and
        // permission checks have passed.
        ServerPlayer player = source.getPlayerOrException();
        // The village's own level is used as the destination, so the teleport crosses dimensions
        // when the village lives in a different one from the caller.
        ServerLevel level = getVillageLevel(source.getServer(), village);

        // The +0.5 on x and z centres the player on the plaza block, and +1 puts them on top of
        // it. For a plaza at (10, 63, -4) the target is (10.5, 64, -3.5). The empty set means
        // absolute coordinates, and the current yaw and pitch are kept.
        player.teleportTo(level, village.plazaX + 0.5, village.plazaY + 1, village.plazaZ + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), false);

        source.sendSuccess(() -> greenMessage("Teletransportado a la plaza de '" + village.name + "'."),
                false);
        return 1;
    }

    /**
     * Borra un pueblo entero: restaura todas sus casas, se lleva las mascotas
     * y quita sus datos. La plaza central NO se deshace.
     */
    private static int deleteVillage(CommandSourceStack source, String rawName) {
        // Undoes every house and its pets, then deletes the village record. The plaza blocks are
        // left in place, as the message tells the caller.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getVillage(rawName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawName));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // Resolved once and reused for the pet clearing and every house restore below.
        ServerLevel level = getVillageLevel(source.getServer(), village);

        // 1. Las mascotas del pueblo, antes de borrar los datos.
        MobRules.clearVillagePets(level, village);

        // 2. Restaurar las casas en orden inverso: mascotas, acabado y bloques.
        for (int i = village.houses.size() - 1; i >= 0; i--) {
            // Houses are processed from the last index to the first, the reverse of list order.
            // For each house the order is its pets, then its finishing touches, then the original
            // blocks.
            BuildingSite site = village.houses.get(i);
            MobRules.clearHousePets(level, site);
            HouseFinisher.unfinishHouse(level, site);
            VillageBuilder.restoreHouseBlocks(level, site);
        }
        // The count is read before removeVillage, so the message still reports how many houses
        // were restored after the data is gone.
        int houseCount = village.houses.size();

        // 3. Y ahora si, los datos.
        data.removeVillage(rawName);

        source.sendSuccess(() -> greenMessage("Pueblo '" + rawName + "' borrado: " + houseCount
                        + " casas restauradas y datos eliminados. (La plaza queda puesta:"
                        + " quitala a mano o con WorldEdit.)"), true);
        return 1;
    }

    /**
     * Reconstruye el PUEBLO ENTERO: plaza central, todas sus casas y la red de caminos entre ellas,
     * conservando las casas y sus coordenadas.
     */
    private static int regenerateVillage(CommandSourceStack source, String rawName) {
        // Rebuilds the plaza, the whole road network and every house in place. The house list and
        // each house's coordinates and door position are kept, so house numbers do not change.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getVillage(rawName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawName));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        ServerLevel level = getVillageLevel(source.getServer(), village);
        // Se fuerza un unico area para todo el repaso y se suelta al salir.
        int[] bounds = ChunkForcer.bounds(village);
        // A single forced area for the whole job means every restore and placement below writes
        // into loaded chunks. The finally block releases it once, at the end.
        ChunkForcer.ChunkBatch chunks = ChunkForcer.ChunkBatch.forceArea(level, bounds[0], bounds[1], bounds[2], bounds[3]);
        try {
            // 1. Restaurar el terreno de cada casa, en orden inverso.
            for (int i = village.houses.size() - 1; i >= 0; i--) {
                // First every house site is put back to its original terrain, last house first, so
                // the rebuild starts from a clean ground.
                VillageBuilder.restoreHouseBlocks(level, village.houses.get(i));
            }
            // The four layout sets are emptied after the houses are restored and before the plaza
            // and roads are rebuilt. buildCenter and connectExits therefore start from empty tile
            // sets instead of the old network.
            village.roadTiles.clear();
            village.roadNodes.clear();
            village.reservedTiles.clear();
            village.templateTiles.clear();
            // 2. Plaza central.
            VillageBuilder.buildCenter(level, village, village.plazaPos());
            // 3. Red de caminos desde cero.
            VillageRoadBuilder.connectExits(level, village);
            // 4. Cada casa de nuevo en su sitio.
            for (BuildingSite site : village.houses) {
                // Each house is placed again at its stored door position, and only after the plaza
                // and roads exist. Pets are spawned in a separate pass once every house is back.
                VillageBuilder.placeHouse(level, village, site, site.doorPos());
            }
            // Y las mascotas de cada casa.
            for (BuildingSite site : village.houses) MobRules.spawnHousePets(level, site);
        } finally {
            // Release runs even if a build step throws. The null check matches createVillage,
            // where forceArea may return no batch.
            if (chunks != null) chunks.release();
        }
        // The village is marked dirty after the rebuild, so the newly traced road and tile sets
        // are saved.
        data.setDirty();

        source.sendSuccess(() -> greenMessage("Pueblo '" + village.name + "' regenerado entero ("
                        + village.houses.size() + " casas, red de caminos retrazada desde cero)."
                        + " Para una sola casa usa /lv house regenerate <indice>."), true);
        return 1;
    }

    /**
     * Activa o desactiva la pausa de IA de un pueblo.
     */
    private static int setVillageAiPaused(CommandSourceStack source, String rawName, boolean paused) {
        // Stores the village's AI pause flag. Only switching the pause off changes the world
        // straight away.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getVillage(rawName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawName));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // The flag is saved whichever way it is set. Turning it on freezes nothing in this method.
        village.aiPaused = paused;
        data.setDirty();
        // Only when the pause is switched off does each house get unfreezeVillager, so villagers
        // that were stopped start moving again.
        if (!paused) {
            // Sin pausa, se repasa cada casa para que sus aldeanos vuelvan a moverse.
            ServerLevel level = getVillageLevel(source.getServer(), village);
            for (BuildingSite site : village.houses) HouseFinisher.unfreezeVillager(level, site);
        }

        // The 48-block and 40-house figures here are message text only. This method applies
        // neither threshold.
        source.sendSuccess(() -> greenMessage("Pausa de IA " + (paused ? "ACTIVADA" : "DESACTIVADA")
                        + " en '" + village.name + "'."
                        + (paused
                                ? " Se congelan los aldeanos a mas de 48 bloques de cualquier jugador,"
                                        + " a partir de 40 casas."
                                : " Todos los aldeanos cargados vuelven a moverse.")),
                true);
        return 1;
    }

    /**
     * Estado de la pausa de IA y recuento de aldeanos del pueblo.
     */
    private static int showVillageAiStatus(CommandSourceStack source, String rawName) {
        // Shows the pause flag, whether it is actually in effect, villager counts per state, and
        // how many chunks are still being held.
        Village village = VillageSavedData.getOrLoad(source.getServer().overworld()).getVillage(rawName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawName));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // The four slots are read by position in the message below: [0] moving, [1] frozen, [2] in
        // an unloaded chunk, [3] houses without a villager.
        int[] counts = HouseFinisher.villagerCounts(getVillageLevel(source.getServer(), village), village);
        // The pause counts as in effect only when the flag is on and the village has at least 40
        // houses. For example, with the flag on and 25 houses the line reads "ON (aun sin efecto:
        // 25 casas, hace falta 40)" and is grey, not green.
        boolean paused = village.aiPaused && village.houses.size() >= 40;

        source.sendSuccess(() -> Component.literal("Pueblo '" + village.name + "'  pausa de IA: "
                        + (village.aiPaused ? "ON" : "OFF")
                        + (village.aiPaused && !paused
                                ? " (aun sin efecto: " + village.houses.size() + " casas,"
                                        + " hace falta 40)" : ""))
                .withStyle(paused ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        // Prints the four counts in the order of the slots filled by villagerCounts.
        source.sendSuccess(() -> Component.literal("  aldeanos moviendose: " + counts[0]
                        + "   congelados: " + counts[1]
                        + "   en chunk descargado: " + counts[2]
                        + "   sin aldeano: " + counts[3]), false);
        // Chunks que siguen sujetos por construcciones recientes.
        source.sendSuccess(() -> Component.literal("  chunks sujetos esperando a soltarse: "
                        + ChunkForcer.pendingCount())
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * Donacion con id de regalo. El texto final es "[nombreRegalo|]donador".
     */
    private static int donateToVillage(CommandSourceStack source, String rawVillage, long giftId, int coins,
                                       String rawGiftAndDonor) {
        // Splits the final text at the first pipe only. "Rose|viewer_1" gives gift "Rose" and
        // donor "viewer_1". Text with no pipe gives an empty gift name and the whole trimmed text
        // as donor. "a|b|c" gives gift "a" and donor "b|c".
        int separator = rawGiftAndDonor.indexOf('|');
        String giftName = separator < 0 ? "" : rawGiftAndDonor.substring(0, separator).trim();
        String donor = separator < 0 ? rawGiftAndDonor.trim() : rawGiftAndDonor.substring(separator + 1).trim();
        // An empty donor, as in "Rose|" or just spaces, is rejected before the village lookup,
        // with the full expected format in the error.
        if (donor.isEmpty()) {
            source.sendFailure(Component.literal("Falta el donador. Formato: /lv house donate <pueblo> <giftId> <monedas> [nombreRegalo|]<donador>"));
            return 0;
        }
        MinecraftServer server = source.getServer();
        Village village = VillageSavedData.getOrLoad(server.overworld()).getVillage(rawVillage);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawVillage));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // The processor receives the gift id, gift name and coins and decides the outcome. This
        // method only reports what comes back.
        DonationProcessor.Result result = DonationProcessor.donate(server, village, giftId, giftName, coins, donor);
        // A result that is not ok means no house was placed. Its message is prefixed and sent as a
        // failure with 0.
        if (!result.ok()) {
            source.sendFailure(Component.literal("No se coloco la casa: " + result.message));
            return 0;
        }
        BuildingSite site = result.house;
        // A successful result can have no house. Its message is then shown as-is in green instead
        // of the usual "house N placed" line.
        if (site == null) {
            source.sendSuccess(() -> greenMessage(result.message), false);
        } else {
            source.sendSuccess(() -> greenMessage("Casa #" + site.index + " de '" + site.label + "' colocada."), false);
        }
        return 1;
    }

    /**
     * Fija o suelta los chunks del pueblo en memoria.
     */
    private static int setVillageChunksLoaded(CommandSourceStack source, String rawName, boolean loaded) {
        // Switches the village's chunks between held in memory and released, and records the
        // choice on the village.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getVillage(rawName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawName));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        ServerLevel level = getVillageLevel(source.getServer(), village);
        // Total de chunks del pueblo, para avisar si no se han podido fijar todos.
        int total = ChunkForcer.chunkCount(village);
        // forceVillage returns how many chunks it forced or released. The village flag is then set
        // to the requested state whatever that number is.
        int forced = ChunkForcer.forceVillage(level, village, loaded);
        village.chunksLoaded = loaded;
        data.setDirty();

        // The off branch returns early with a release report. The longer "loaded" messages and the
        // reminder to switch off are only sent when loading.
        if (!loaded) {
            source.sendSuccess(() -> Component.literal("Chunks del pueblo '" + village.name + "' DESCARGADOS")
                            .withStyle(ChatFormatting.GOLD), true);
            source.sendSuccess(() -> Component.literal("  " + forced + " chunks liberados. El pueblo vuelve a"
                            + " reposo: se cargaran solos cuando alguien se acerque o entre una donacion.")
                            .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("Chunks del pueblo '" + village.name + "' CARGADOS")
                        .withStyle(ChatFormatting.GREEN), true);
        // The parenthetical only appears when fewer chunks were held than the village spans. For
        // example, 120 held of 150 reads "120 chunks fijados en memoria (de 150: ...)".
        source.sendSuccess(() -> Component.literal("  " + forced + " chunks fijados en memoria"
                        + (forced < total ? " (de " + total + ": se han fijado los mas cercanos a la plaza)" : "")
                        + ". El pueblo sigue vivo aunque no haya nadie:"
                        + " aldeanos moviendose, cultivos creciendo.")
                        .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("  Consume TPS mientras este activo: acuerdate de apagarlo"
                        + " al terminar el directo con /lv village forceload " + village.name + " off")
                        .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Si los chunks del pueblo estan fijados y cuanto ocupa.
     */
    private static int showVillageChunks(CommandSourceStack source, String rawName) {
        // Read-only: reports the stored forceload flag, the village's size in blocks and chunks,
        // and how many chunks are still held by recent builds.
        Village village = VillageSavedData.getOrLoad(source.getServer().overworld()).getVillage(rawName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawName));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        int[] bounds = ChunkForcer.bounds(village);
        int total = ChunkForcer.chunkCount(village);
        source.sendSuccess(() -> Component.literal("Pueblo '" + village.name + "': chunks "
                        + (village.chunksLoaded ? "CARGADOS (fijados en memoria)" : "en REPOSO (se cargan solos al acercarse)"))
                .withStyle(village.chunksLoaded ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        // Widths are inclusive on both ends. Bounds 74..126 on x and 174..226 on z print "53x53
        // bloques".
        source.sendSuccess(() -> Component.literal("  Ocupa " + (bounds[2] - bounds[0] + 1) + "x"
                        + (bounds[3] - bounds[1] + 1) + " bloques = " + total + " chunks (tope 400)."
                        + (ChunkForcer.pendingCount() > 0
                                ? "  " + ChunkForcer.pendingCount() + " sujetos ahora mismo por una construccion reciente."
                                : ""))
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Cambia el nombre de un pueblo. Lo que mande comandos desde fuera con el nombre viejo
     * hay que actualizarlo aparte, y el mensaje lo recuerda.
     */
    private static int renameVillage(CommandSourceStack source, String rawOldName, String rawNewName) {
        // The old name is looked up as typed. The new name goes through TextUtil.normalize before
        // it is used.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getVillage(rawOldName);
        if (village == null) {
            source.sendFailure(noVillageMessage(rawOldName));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        String newName = TextUtil.normalize(rawNewName);
        // The name is read before renameVillage runs, so the success message can show both the old
        // and the new spelling.
        String oldName = village.name;
        // renameVillage solo falla si otro pueblo ya tiene ese nombre.
        if (!data.renameVillage(village, newName)) {
            source.sendFailure(Component.literal("Ya existe un pueblo llamado '" + newName + "'."));
            return 0;
        }
        source.sendSuccess(() -> greenMessage("Pueblo '" + oldName + "' renombrado a '" + newName + "'."
                        + " Si tienes algo externo mandando comandos por RCON a este pueblo, actualiza el"
                        + " nombre alli tambien."), true);
        return 1;
    }

    // ----- controles del cliente de TikTok -----

    /**
     * Manda al cliente del jugador una orden de control: 0 conectar, 1 desconectar,
     * 2 estado, 3 diagnostico, 4 panel de control.
     */
    private static int tiktokControl(CommandSourceStack source, int modeCode, String user, String village) {
        // Sends a control order to the calling player's client; the mode numbers are listed in the
        // comment above. Only the connect mode checks the named village here.
        ServerPlayer player = source.getPlayer();
        // getPlayer returns null for console or remote sources. Those are refused, with a pointer
        // to the donate and addto commands, which need no client.
        if (player == null) {
            source.sendFailure(Component.literal("Este comando lo tiene que ejecutar un JUGADOR:"
                    + " tanto la pantalla como la conexion a TikTok viven en su cliente. Desde consola"
                    + " o RCON no hay conexion propia a TikTok: manda las donaciones directo con"
                    + " /lv house donate o /lv house addto."));
            return 0;
        }
        // El panel no va ligado a ningun pueblo.
        if (modeCode == ControlPayload.GUI) {
            // The panel order always carries empty user and village strings and returns at once,
            // skipping the village check below.
            ModCommon.sendControl(player, new ControlPayload(modeCode, "", ""));
            return 1;
        }
        // Al conectar, el pueblo tiene que existir y poder manejarlo quien lo pide.
        if (modeCode == ControlPayload.CONECTAR) {
            // Connect resolves the village and checks rights before anything is sent. An unknown
            // village or missing permission stops the order from reaching the client.
            Village target = VillageSavedData.getOrLoad(source.getServer().overworld()).getVillage(village);
            if (target == null) { source.sendFailure(noVillageMessage(village)); return 0; }
            if (!Permissions.canManage(source, target)) return 0;
            source.sendSuccess(() -> greenMessage("Pidiendo a tu cliente que conecte con @" + user
                    + " para el pueblo '" + target.name + "'."), false);
        }
        // Disconnect, status and diag reach this line with the empty strings from the command
        // tree. Connect passes the user and the village name as typed.
        ModCommon.sendControl(player, new ControlPayload(modeCode, user, village));
        return 1;
    }

    // ----- gift: reglas regalo -> casa -----

    /**
     * Lista las reglas regalo -> casa.
     */
    private static int listGiftRules(CommandSourceStack source) {
        // The header is sent first. An empty rule list then adds a single "(vacio)" line and
        // returns 1.
        source.sendSuccess(() -> Component.literal("Regalo -> casa (gana la regla mas concreta):")
                .withStyle(ChatFormatting.AQUA), false);

        if (GiftRules.rules().isEmpty()) {
            source.sendSuccess(() -> Component.literal("  (vacio)").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        // Numbering starts at 1, matching the 1-based index that /lv gift remove takes.
        int index = 1;
        for (GiftRules.Rule rule : GiftRules.rules()) {
            // n is a fresh copy for each rule, because the lambda cannot capture index, which
            // keeps changing.
            int n = index++;
            source.sendSuccess(() -> Component.literal("  " + n + ". "
                            + rule.describe() + "  ->  " + rule.model)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Component.literal("Quitar con /lv gift remove <numero>."
                + "  Fichero: config/livevillage-regalos.json  (/lv reload tras editarlo)")
                .withStyle(ChatFormatting.DARK_GRAY), false);
        return 1;
    }

    /**
     * Activa o apaga el registro de regalos entrantes.
     */
    private static int setGiftLogging(CommandSourceStack source, boolean on) {
        // The flag is a single static value shared by everyone, so turning it off here stops
        // recording for all connections at once.
        GiftRules.logging = on;
        source.sendSuccess(() -> greenMessage(on
                ? "Registro de regalos ON. Envia el regalo en tu directo y luego "
                        + "/lv gift log show para ver su giftId real. Es la forma fiable de saberlo: "
                        + "el NOMBRE depende del idioma de la conexion, el id no."
                : "Registro de regalos OFF."), true);
        return 1;
    }

    /** Los regalos vistos: id, nombre y monedas. */
    private static int showSeenGifts(CommandSourceStack source) {
        // Nothing recorded yet is still a success. The reply explains how to turn logging on.
        if (GiftRules.seenGifts().isEmpty()) {
            source.sendSuccess(() -> Component.literal("Todavia no ha entrado ningun regalo."
                    + " Activa /lv gift log on y espera uno.").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal("Regalos vistos (id -> nombre y monedas):")
                .withStyle(ChatFormatting.AQUA), false);
        // Each entry maps a gift id to the text stored with it and is printed as "id -> text".
        for (Map.Entry<Long, String> gift : GiftRules.seenGifts().entrySet()) {
            source.sendSuccess(() -> Component.literal("  " + gift.getKey() + "  ->  "
                    + gift.getValue()).withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /**
     * Dice que casa daria un regalo hipotetico, sin colocar nada.
     */
    private static int testGiftRule(CommandSourceStack source, long giftId, int coins, String giftName) {
        // Asks the rule set which rule matches the given id, name and coins, without placing
        // anything. A null result means no rule fits, reported as a failure with 0.
        GiftRules.Rule rule = GiftRules.match(giftId, giftName, coins);
        if (rule == null) {
            source.sendFailure(Component.literal("Ese regalo NO daria casa: id " + giftId
                    + ", '" + giftName + "', " + coins + " monedas. Ninguna regla encaja."));
            return 0;
        }
        source.sendSuccess(() -> greenMessage("id " + giftId + " / '" + giftName + "' / "
                + coins + " monedas  ->  " + rule.model + "   (por la regla: " + rule.describe() + ")"),
                false);
        return 1;
    }

    /**
     * Añade una regla regalo -> modelo y la guarda en el fichero.
     */
    private static int addGiftRule(CommandSourceStack source, long giftId, String giftName,
                                   int coins, int minCoins, int maxCoins, String rawModel) {
        // Only the model id is checked against the catalog. The gift id, name and coin fields are
        // stored as received from the command branch.
        if (StyleRegistry.findModel(rawModel) == null) {
            source.sendFailure(Component.literal("No existe el modelo '" + rawModel
                    + "'. Mira /lv model list."));
            return 0;
        }

        // The branch that called this method decides which fields are filled. For example, "set
        // monedas 100 m1" gives giftId 0, name null, coins 100, min 0, max 0.
        GiftRules.Rule rule = new GiftRules.Rule();
        rule.giftId = giftId;
        rule.giftName = giftName;
        rule.coins = coins;
        rule.minCoins = minCoins;
        rule.maxCoins = maxCoins;
        rule.model = rawModel;

        // The rule is added to memory before saving. If the write fails, the rule still works
        // until a reload; the caller sees the save error and the success line, and 1 is returned.
        GiftRules.addRule(rule);
        try {
            GiftRules.save();
        } catch (Exception e) {
            source.sendFailure(Component.literal("Regla aplicada, pero no pude guardarla en el fichero: "
                    + e.getMessage()));
        }

        source.sendSuccess(() -> greenMessage("Regla: " + rule.describe() + "  ->  " + rawModel), true);
        return 1;
    }

    /** El indice es el de /lv gift list. */
    private static int removeGiftRule(CommandSourceStack source, int index) {
        // The index is 1-based and checked against the current size. With 3 rules, 4 is refused
        // and the reply shows the valid range "1..3".
        if (index < 1 || index > GiftRules.rules().size()) {
            source.sendFailure(Component.literal("Numero fuera de rango (1.." + GiftRules.rules().size()
                    + "). Mira /lv gift list."));
            return 0;
        }
        // The entry is removed straight from the list that rules() returns. Every later rule moves
        // up one place, so its number in /lv gift list drops by one.
        GiftRules.Rule removed = GiftRules.rules().remove(index - 1);
        try {
            GiftRules.save();
        } catch (Exception ignored) { }

        source.sendSuccess(() -> greenMessage("Regla quitada: " + removed.describe()
                + " -> " + removed.model + ".  Quedan " + GiftRules.rules().size() + "."), true);
        return 1;
    }

    // ----- reload -----

    /**
     * Vuelve a leer regalos, modelos y mascotas sin reiniciar y vacia la cache de estructuras.
     */
    private static int reloadConfigs(CommandSourceStack source) {
        // The structure cache is cleared first, so later lookups read templates again. Then the
        // gift, catalog and mob files are each reloaded.
        StructureTemplates.clearCaches();
        // Each reload returns an error string or null. All three are attempted even if an earlier
        // one fails.
        String giftError = GiftRules.reload();
        String catalogError = StyleRegistry.reload();
        String mobError = MobRules.reload();

        if (giftError != null) source.sendFailure(Component.literal("Regalos: " + giftError));
        if (catalogError != null) source.sendFailure(Component.literal("Modelos: " + catalogError));
        if (mobError != null) source.sendFailure(Component.literal("Mascotas: " + mobError));

        // This summary is sent even after failures. Its counts reflect whatever the registries now
        // hold.
        source.sendSuccess(() -> greenMessage("Recargado: " + StyleRegistry.allModels().size() + " modelo(s), "
                + StyleRegistry.listSkinNames().size() + " skin(s), "
                + GiftRules.rules().size() + " regla(s) de regalo, "
                + MobRules.rules().size() + " de mascota. Cache de estructuras vaciada."), true);
        return 1;
    }

    // ----- model add / remove -----

    /**
     * Añade un modelo al catalogo, comprobando antes su estructura.
     */
    private static int addModel(CommandSourceStack source, String rawId, String rawSkin,
                                int coins, String rawStructure) {
        // Normalizes the structure name, checks it parses as an identifier and loads, then
        // registers the model, saves the catalog and warns about missing markers.
        String structure = rawStructure.trim();
        // A name without a namespace gets "livevillage:". "house2" becomes "livevillage:house2",
        // while "minecraft:x" is left as it is.
        if (!structure.contains(":")) structure = "livevillage:" + structure;

        Identifier parsed;
        try {
            // Identifier.parse throws for text that is not a valid identifier, such as one
            // containing uppercase letters. Any exception is turned into a friendly failure with
            // 0.
            parsed = Identifier.parse(structure);
        } catch (Exception e) {
            source.sendFailure(Component.literal("Nombre de estructura invalido: '" + structure + "'"));
            return 0;
        }

        // Comprobar que la estructura existe antes de registrar el modelo.
        StructureTemplates.TemplateInfo info = StructureTemplates.getStructureInfo(source.getLevel(), parsed);
        // The structure must load before the model is registered, so the catalog never gets an
        // entry for a structure that cannot be found.
        if (info == null) {
            source.sendFailure(Component.literal("No encuentro la estructura '" + parsed
                    + "'. Guardala con un structure block (nombre completo con namespace) y repite."));
            return 0;
        }

        // The normalized structure text is stored with an empty category. A non-null return is an
        // error message that is passed on unchanged.
        String error = StyleRegistry.addModel(rawId, rawSkin, structure, coins, "");
        if (error != null) {
            source.sendFailure(Component.literal(error));
            return 0;
        }

        // A failed write keeps the model in memory and reports the error. The success line is
        // still sent and 1 is returned.
        try {
            StyleRegistry.save();
        } catch (Exception e) {
            source.sendFailure(Component.literal("Guardado en memoria, pero no en el fichero: " + e.getMessage()));
        }

        // Si le faltan marcas, se avisa aparte.
        final String finalStructure = structure;
        // finalStructure exists because structure is reassigned above, so it cannot be captured by
        // the lambda directly.
        source.sendSuccess(() -> greenMessage("Modelo '" + rawId + "' añadido (" + finalStructure
                + ", " + info.sizeX + "x" + info.sizeZ + ", skin " + rawSkin + ", "
                + coins + " monedas)."), true);
        // The model is kept even when markers are missing. Only a yellow warning is added.
        if (!info.hasGold || !info.hasEmerald || !info.hasLapis) {
            source.sendSuccess(() -> Component.literal("  AVISO: le faltan marcas. Mira /lv model info " + rawId)
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        return 1;
    }

    /**
     * A false result from removeModel means no such model, and 0 is returned. Houses already built
     * from the model are not changed.
     */
    private static int removeModel(CommandSourceStack source, String rawId) {
        if (!StyleRegistry.removeModel(rawId)) {
            source.sendFailure(Component.literal("No existe el modelo '" + rawId + "'."));
            return 0;
        }
        try {
            StyleRegistry.save();
        } catch (Exception ignored) { }

        source.sendSuccess(() -> greenMessage("Modelo '" + rawId + "' quitado. Las casas ya colocadas no cambian."), true);
        return 1;
    }

    // ----- model skin add: un estilo nuevo -----

    /**
     * Añade una skin con su estructura de plaza, la de poste y su lift.
     */
    private static int addModelSkin(CommandSourceStack source, String rawName, int lift,
                                    String rawStructures) {
        // The greedy argument is split on runs of whitespace and must give exactly two tokens.
        // "plaza_a  poste_a" works, while "plaza_a" alone or three names print the usage line.
        String[] parts = rawStructures.trim().split("\\s+");
        if (parts.length != 2) {
            source.sendFailure(Component.literal(
                    "Formato: /lv model skin add <nombre> <lift> <estructuraPlaza> <estructuraPoste>"));
            return 0;
        }
        // Each structure name gets the same default namespace rule as addModel. "poste_a" becomes
        // "livevillage:poste_a".
        String plaza = parts[0].contains(":") ? parts[0] : "livevillage:" + parts[0];
        String pole = parts[1].contains(":") ? parts[1] : "livevillage:" + parts[1];

        // The skin is registered with both namespaced ids and the lift, which the argument limits
        // to 0..4. The catalog is then saved.
        StyleRegistry.addSkin(rawName, plaza, pole, lift);
        try {
            StyleRegistry.save();
        } catch (Exception ignored) { }

        source.sendSuccess(() -> greenMessage("Skin '" + rawName + "' añadida (plaza " + plaza
                + ", poste " + pole + ", lift " + lift + "). Ahora añade sus casas con /lv model add."), true);
        return 1;
    }

    /**
     * A false result covers both an unknown skin and one that models still use, as the message
     * says. Nothing is saved in that case.
     */
    private static int removeSkin(CommandSourceStack source, String rawName) {
        if (!StyleRegistry.removeSkin(rawName)) {
            source.sendFailure(Component.literal("No se pudo quitar '" + rawName
                    + "': o no existe, o todavia hay modelos que la usan."));
            return 0;
        }
        try {
            StyleRegistry.save();
        } catch (Exception ignored) { }
        source.sendSuccess(() -> greenMessage("Skin '" + rawName + "' quitada."), true);
        return 1;
    }

    // ----- house rename: arreglar el nombre dentro del juego -----

    /**
     * Cambia el nombre de una casa del pueblo activo: cartel y aldeano, sin reconstruirla.
     */
    private static int renameHouse(CommandSourceStack source, int number, String rawName) {
        // Renames a house in the active village. The sign and villager name are updated in place,
        // without rebuilding.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getActiveVillage();
        if (village == null) {
            source.sendFailure(Component.literal("No hay pueblo activo."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // findHouse sends its own failure for an unknown number, so this method simply returns 0.
        BuildingSite site = findHouse(source, village, number);
        if (site == null) return 0;

        // The label is normalized before use, so the stored label and the shown "new" name are the
        // normalized text.
        String label = TextUtil.normalize(rawName);
        String old = site.label;

        ServerLevel level = VillageBuilder.resolveLevel(source.getServer(), village);
        // Holds the chunks within 16 blocks of the house only while the name is applied, then
        // releases them.
        ChunkForcer.ChunkBatch chunks = ChunkForcer.ChunkBatch.forceRadius(level, site.x, site.z, 16);
        boolean changed;
        try {
            // A false result means the villager was not found loaded. The message then notes that
            // only the sign changed.
            changed = HouseFinisher.applyHouseName(level, site, label);
        } finally {
            if (chunks != null) chunks.release();
        }
        data.setDirty();

        source.sendSuccess(() -> greenMessage("Casa #" + number + ": '" + old + "' -> '" + label + "'."
                        + (changed ? "" : " (el aldeano no estaba cargado; el cartel si se cambio)")), true);
        return 1;
    }

    // ----- perm: quien puede usar /lv -----

    private static List<String> listAuthorizedNames(CommandSourceStack source) {
        // The values are player names, keyed by UUID string. They are copied into a new list for
        // the revoke suggestions.
        return new ArrayList<>(VillageSavedData.getOrLoad(source.getServer().overworld()).authorizedPlayers.values());
    }

    /**
     * Da permiso a un jugador para usar /lv.
     */
    private static int grantPermission(CommandSourceStack source, ServerPlayer player) {
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        // The entry is keyed by UUID. Granting again to the same player overwrites the entry and
        // refreshes the stored name.
        data.authorizedPlayers.put(player.getUUID().toString(), player.getGameProfile().name());
        data.setDirty();

        source.sendSuccess(() -> greenMessage("Permiso concedido a " + player.getGameProfile().name()
                + ". Puede crear pueblos y manejar LOS SUYOS; los de otros no."), true);
        // Besides the reply to the operator, the player receives a direct green message with a
        // starting command.
        player.sendSystemMessage(Component.literal(
                        "[LiveVillage] Ya puedes usar /lv. Empieza con /lv village create <nombre>.")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Finds the first authorized entry whose stored name matches, ignoring case, and removes it by
     * UUID. Their villages are left as they are.
     */
    private static int revokePermission(CommandSourceStack source, String name) {
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());

        String removedUuid = null;
        // The loop only looks for a match. Removal happens after the loop, so the map is not
        // changed while it is being iterated.
        for (Map.Entry<String, String> entry : data.authorizedPlayers.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                removedUuid = entry.getKey();
                break;
            }
        }
        if (removedUuid == null) {
            source.sendFailure(Component.literal("'" + name + "' no esta en la lista de autorizados."));
            return 0;
        }
        data.authorizedPlayers.remove(removedUuid);
        data.setDirty();

        // No se tocan sus pueblos.
        source.sendSuccess(() -> greenMessage("Permiso retirado a " + name
                + ". Sus pueblos siguen existiendo y los sigue viendo un administrador."), true);
        return 1;
    }

    /**
     * Lists authorized players with how many villages each one owns, by comparing the stored UUID
     * with each village's ownerUuid.
     */
    private static int listPermissions(CommandSourceStack source) {
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        if (data.authorizedPlayers.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No hay nadie autorizado. Solo los operadores pueden usar /lv.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal("Autorizados para usar /lv:")
                .withStyle(ChatFormatting.AQUA), false);
        for (Map.Entry<String, String> entry : data.authorizedPlayers.entrySet()) {
            // Scans every village for every authorized player. A player with no villages shows "(0
            // pueblo(s))".
            int owned = 0;
            for (Village village : data.villages.values()) if (entry.getKey().equals(village.ownerUuid)) owned++;
            // ownedFinal is a copy because owned changes in the loop and cannot be captured by the
            // lambda.
            final int ownedFinal = owned;
            source.sendSuccess(() -> Component.literal("  " + entry.getValue()
                    + "  (" + ownedFinal + " pueblo(s))").withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    // ----- sugerencias -----

    private static List<String> listModelSuggestions() {
        // "auto" is offered first, ahead of the catalog ids, because the house commands accept it
        // as the model choice.
        List<String> suggestions = new ArrayList<>();
        suggestions.add("auto");
        suggestions.addAll(StyleRegistry.listModelIds());
        return suggestions;
    }

    private static List<String> listVillageSuggestions(CommandSourceStack source) {
        List<String> suggestions = new ArrayList<>();
        // Suggestions come from the village map's keys as they are stored, read fresh each time.
        suggestions.addAll(VillageSavedData.getOrLoad(source.getServer().overworld()).villages.keySet());
        return suggestions;
    }

    /**
     * Busca una casa por su numero; si no existe, lo avisa.
     */
    private static BuildingSite findHouse(CommandSourceStack source, Village village, int number) {
        // Looks the house up by its number. On a miss it sends the failure and returns null, so
        // callers only need to return 0.
        BuildingSite site = village.houseAt(number);
        if (site == null) {
            source.sendFailure(Component.literal("No hay ninguna casa #" + number + " en '"
                    + village.name + "'. Mira /lv house list."));
        }
        return site;
    }

    /**
     * Reconstruye UNA casa del pueblo activo en su sitio. Mira village regenerate
     * para el PUEBLO ENTERO (plaza + caminos + todas las casas).
     */
    private static int rebuildHouse(CommandSourceStack source, int number) {
        // Rebuilds one house in the active village at its stored door position, then spawns its
        // pets again.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getActiveVillage();
        if (village == null) {
            source.sendFailure(Component.literal("No hay pueblo activo."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        BuildingSite site = findHouse(source, village, number);
        if (site == null) return 0;

        ServerLevel level = getVillageLevel(source.getServer(), village);
        // The chunks within 24 blocks of the house are held while it is removed, placed and
        // populated.
        ChunkForcer.ChunkBatch chunks = ChunkForcer.ChunkBatch.forceRadius(level, site.x, site.z, 24);
        try {
            // The old blocks are removed before placing, so the new build does not sit on the
            // remains of the old one.
            VillageBuilder.removeHouseBlocks(level, village, site);
            VillageBuilder.placeHouse(level, village, site, site.doorPos());
            MobRules.spawnHousePets(level, site);
        } finally {
            if (chunks != null) chunks.release();
        }
        // When the village is meant to stay loaded, forcing is applied again once the temporary
        // batch has been released.
        if (village.chunksLoaded) ChunkForcer.forceVillage(level, village, true);
        data.setDirty();

        source.sendSuccess(() -> greenMessage("Casa #" + number + " (" + site.label + ") rehecha."), true);
        return 1;
    }

    /** Repone el aldeano de UNA casa si ha muerto. */
    private static int reviveVillager(CommandSourceStack source, int number) {
        // Revives one house's villager in the active village. The reply says whether a new one was
        // spawned or the existing one was still there.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getActiveVillage();
        if (village == null) {
            source.sendFailure(Component.literal("No hay pueblo activo."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        BuildingSite site = findHouse(source, village, number);
        if (site == null) return 0;

        // A false result means the villager is still alive. The data is marked dirty in either
        // case.
        boolean spawned = HouseFinisher.reviveVillager(getVillageLevel(source.getServer(), village), site);
        data.setDirty();
        source.sendSuccess(() -> greenMessage(spawned
                        ? "Aldeano de '" + site.label + "' repuesto."
                        : "El aldeano de '" + site.label + "' sigue vivo, no hacia falta."), true);
        return 1;
    }

    /**
     * Repone el aldeano de todas las casas del pueblo activo.
     */
    private static int reviveAllVillagers(CommandSourceStack source) {
        // Runs reviveVillager on every house and counts how many returned true. The message warns
        // that only loaded parts of the world are affected.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getActiveVillage();
        if (village == null) {
            source.sendFailure(Component.literal("No hay pueblo activo."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        ServerLevel level = getVillageLevel(source.getServer(), village);
        int revived = 0;
        for (BuildingSite site : village.houses) {
            if (HouseFinisher.reviveVillager(level, site)) revived++;
        }
        data.setDirty();

        final int count = revived;
        source.sendSuccess(() -> greenMessage("Aldeanos repuestos: " + count + " de "
                + village.houses.size() + ". Ojo: solo se repone en los trozos de mundo cargados."), true);
        return 1;
    }

    /**
     * Coloca una casa en el pueblo indicado o, si no se indica, en el activo.
     */
    private static int addHouseToVillage(CommandSourceStack source, String villageOrNull,
                                         String rawDonor, String rawModel) {
        MinecraftServer server = source.getServer();
        VillageSavedData data = VillageSavedData.getOrLoad(server.overworld());
        // A named village is used when given; otherwise the active one. Each case has its own
        // failure text.
        Village village = villageOrNull != null ? data.getVillage(villageOrNull) : data.getActiveVillage();

        if (village == null) {
            source.sendFailure(Component.literal(villageOrNull != null
                    ? "No existe el pueblo '" + villageOrNull + "'."
                    : "No hay pueblo activo. Usa /lv village setactive <nombre> o /lv house addto <pueblo> <modelo> <donador>."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // The placement goes to the donation processor with the model choice, donor and whether
        // the caller is an operator.
        DonationProcessor.Result result = DonationProcessor.addHouse(server, village, rawModel, rawDonor,
                Permissions.isOperator(source));
        if (!result.ok()) {
            source.sendFailure(Component.literal("No se coloco la casa: " + result.message));
            return 0;
        }

        BuildingSite site = result.house;
        // Reports the house number, label and the coordinates it was placed at.
        source.sendSuccess(() -> greenMessage("Casa #" + site.index + " de '" + site.label
                + "' colocada en " + site.x + " " + site.y + " " + site.z + "."), false);
        return 1;
    }

    // ----- mob: mascotas por regalo -----

    /**
     * Lista las reglas regalo -> mascota.
     */
    private static int listMobRules(CommandSourceStack source) {
        // An empty rule list gives a grey example command instead of a header, and still returns
        // 1.
        List<MobRules.Rule> rules = MobRules.rules();
        if (rules.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "No hay reglas de mascota. Ejemplo:  /lv mob set id 5655 \"minecraft:cat\"")
                    .withStyle(ChatFormatting.GRAY), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("Mascotas por regalo:").withStyle(ChatFormatting.AQUA), false);
        for (int i = 0; i < rules.size(); i++) {
            MobRules.Rule rule = rules.get(i);
            // Rules are numbered from 1, the same numbers removeMobRule takes.
            final int number = i + 1;
            source.sendSuccess(() -> Component.literal(
                    "  " + number + ". " + rule.describe() + "  ->  " + rule.mob), false);
        }
        return 1;
    }

    /**
     * Añade una regla regalo -> mascota y la guarda en el fichero.
     */
    private static int addMobRule(CommandSourceStack source, long rawGiftId, String rawGiftName,
                                  int rawCoins, int rawMinCoins, int rawMaxCoins, String rawMob) {
        // The entity id must be known before any rule is built. An unknown id fails with a
        // reminder to include the namespace.
        if (!MobRules.isKnownEntity(rawMob)) {
            source.sendFailure(Component.literal("No existe la entidad '" + rawMob
                    + "'. Se escribe con namespace, por ejemplo minecraft:cat"));
            return 0;
        }

        MobRules.Rule rule = new MobRules.Rule();
        rule.giftId = rawGiftId;
        rule.giftName = rawGiftName;
        rule.coins = rawCoins;
        rule.minCoins = rawMinCoins;
        rule.maxCoins = rawMaxCoins;
        // A bare id gets the "minecraft:" namespace. "cat" becomes "minecraft:cat", while a
        // namespaced id is kept as it is.
        rule.mob = rawMob.contains(":") ? rawMob : "minecraft:" + rawMob;

        // The rule takes effect in memory first. A failed save is reported and 1 is returned
        // without the success line.
        MobRules.addRule(rule);
        try {
            MobRules.save();
        } catch (IOException e) {
            source.sendFailure(Component.literal("Regla puesta, pero no pude guardar el fichero: "
                    + e.getMessage()));
            return 1;
        }
        source.sendSuccess(() -> greenMessage("Regla de mascota: " + rule.describe() + " -> " + rule.mob), true);
        return 1;
    }

    /**
     * Passes the 1-based number straight to removeRule. A false result means no such rule; on a
     * failed save the error is reported and 1 is returned.
     */
    private static int removeMobRule(CommandSourceStack source, int rawIndex) {
        if (!MobRules.removeRule(rawIndex)) {
            source.sendFailure(Component.literal("No hay regla numero " + rawIndex + ". Mira /lv mob list"));
            return 0;
        }
        try {
            MobRules.save();
        } catch (IOException e) {
            source.sendFailure(Component.literal("Regla quitada, pero no pude guardar: " + e.getMessage()));
            return 1;
        }
        source.sendSuccess(() -> greenMessage("Regla de mascota " + rawIndex + " quitada."), true);
        return 1;
    }

    /**
     * Da una mascota a un donador en el pueblo activo.
     */
    private static int giveMobGift(CommandSourceStack source, String rawDonor, String rawMob) {
        // Gives a pet to a donor in the active village. The outcome and its message come from
        // assignGift.
        MinecraftServer server = source.getServer();
        VillageSavedData data = VillageSavedData.getOrLoad(server.overworld());
        Village village = data.getActiveVillage();

        if (village == null) {
            source.sendFailure(Component.literal("No hay pueblo activo."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // Unlike donation results, this result exposes ok as a field, which the next line reads.
        MobRules.Result result = MobRules.assignGift(server, village, rawMob, rawDonor);
        if (!result.ok) {
            source.sendFailure(Component.literal("No pude: " + result.message));
            return 0;
        }
        source.sendSuccess(() -> greenMessage(result.message), true);
        return 1;
    }

    /**
     * Lleva a su casa las mascotas de un donador que estan fuera de ella.
     */
    private static int bringPetsHome(CommandSourceStack source, String rawDonor, int number) {
        // A house number of 0 means the argument was left out. The donor's own house is then the
        // destination, as the messages below show.
        Village village = VillageSavedData.getOrLoad(source.getServer().overworld()).getActiveVillage();
        if (village == null) {
            source.sendFailure(Component.literal("No hay pueblo activo."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        // A negative result means the house number does not exist, 0 means nothing moved, and a
        // positive value is the number of pets moved. The donor name is normalized first.
        int moved = MobRules.bringPetsHome(source.getServer(), village, TextUtil.normalize(rawDonor), number);
        if (moved < 0) {
            source.sendFailure(Component.literal("No hay casa #" + number + ". Mira /lv house list"));
            return 0;
        }
        if (moved == 0) {
            // The zero-moved reason depends on whether a house number was given. For example, 3
            // gives "no tiene mascotas fuera de la casa #3".
            source.sendFailure(Component.literal(number > 0
                    ? "No movi ninguna: '" + rawDonor + "' no tiene mascotas fuera de la casa #" + number + "."
                    : "No movi ninguna: o no tiene casa todavia, o sus mascotas ya estan en ella."));
            return 0;
        }
        // Builds the destination wording for the success line: the numbered house, or the donor's
        // house.
        final String where = number > 0 ? "la casa #" + number : "la casa de '" + rawDonor + "'";
        source.sendSuccess(() -> greenMessage(moved + " mascota(s) llevadas a " + where + "."), true);
        return 1;
    }

    /**
     * Borra las mascotas de una casa del pueblo activo.
     */
    private static int clearHousePets(CommandSourceStack source, int number) {
        // Removes the pets of one house in the active village and reports how many were removed.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getActiveVillage();
        if (village == null) {
            source.sendFailure(Component.literal("No hay pueblo activo."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        BuildingSite site = findHouse(source, village, number);
        if (site == null) return 0;

        ServerLevel level = getVillageLevel(source.getServer(), village);
        int removed = MobRules.clearHousePets(level, site);
        data.setDirty();

        source.sendSuccess(() -> greenMessage(removed + " mascota(s) borradas de la casa #" + number + "."), true);
        return 1;
    }

    // ----- house remove / tp / list -----

    /** Quita una casa del pueblo activo y restaura el terreno. */
    private static int removeHouse(CommandSourceStack source, int number) {
        // Removes one house from the active village. The world is cleared before the record is
        // removed from the list.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = data.getActiveVillage();
        if (village == null) {
            source.sendFailure(Component.literal("No hay pueblo activo."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        BuildingSite site = findHouse(source, village, number);
        if (site == null) return 0;

        ServerLevel level = getVillageLevel(source.getServer(), village);

        // Primero las mascotas, luego el acabado y los bloques.
        MobRules.clearHousePets(level, site);
        HouseFinisher.unfinishHouse(level, site);
        VillageBuilder.removeHouseBlocks(level, village, site);

        // The site leaves the village's list only after its blocks are gone, and is then saved
        // with setDirty.
        village.houses.remove(site);
        data.setDirty();

        source.sendSuccess(() -> greenMessage("Casa #" + number + " (" + site.label + ") quitada y terreno restaurado."), true);
        return 1;
    }

    /**
     * Teleports the player to a house in the active village. It fails with 0 on a missing village,
     * missing permission or unknown number before asking for a player.
     */
    private static int teleportToHouse(CommandSourceStack source, int number) throws CommandSyntaxException {
        Village village = VillageSavedData.getOrLoad(source.getServer().overworld()).getActiveVillage();
        if (village == null) {
            source.sendFailure(Component.literal("No hay pueblo activo."));
            return 0;
        }
        if (!Permissions.canManage(source, village)) return 0;

        BuildingSite site = findHouse(source, village, number);
        if (site == null) return 0;

        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = getVillageLevel(source.getServer(), village);

        // The same offsets as the plaza teleport. A house at (40, 70, 12) sends the player to
        // (40.5, 71, 12.5) with their rotation kept.
        player.teleportTo(level, site.x + 0.5, site.y + 1, site.z + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), false);

        source.sendSuccess(() -> greenMessage("Teletransportado a la casa #" + number + " (" + site.label + ")."), false);
        return 1;
    }

    /**
     * Lista las casas de un pueblo, con su numero y si tienen aldeano.
     */
    private static int listHouses(CommandSourceStack source, String villageOrNull) {
        // Lists the houses of a named village or the active one, checking each house's villager
        // against the world.
        VillageSavedData data = VillageSavedData.getOrLoad(source.getServer().overworld());
        Village village = villageOrNull != null ? data.getVillage(villageOrNull) : data.getActiveVillage();
        if (village == null) {
            source.sendFailure(Component.literal(villageOrNull != null
                    ? "No existe el pueblo '" + villageOrNull + "'."
                    : "No hay pueblo activo."));
            return 0;
        }

        if (village.houses.isEmpty()) {
            source.sendSuccess(() -> aquaMessage("'" + village.name + "' no tiene casas todavia."), false);
            return 1;
        }

        source.sendSuccess(() -> aquaMessage("Casas de '" + village.name + "' (" + village.houses.size() + "):"), false);

        // Cada linea se comprueba contra el mundo: casa cargada sin aldeano
        // o casa en un chunk descargado.
        ServerLevel level = getVillageLevel(source.getServer(), village);
        for (BuildingSite site : village.houses) {
            int index = site.index;
            // The villager check runs first. A villager that is found marks the house OK whatever
            // the chunk state.
            boolean hasVillager = HouseFinisher.hasVillager(level, site);
            boolean chunkLoaded = level.hasChunkAt(new BlockPos(site.x, site.y, site.z));

            // Without a villager, a loaded chunk means it is truly missing and the line suggests
            // the revive command. An unloaded chunk is reported as unknown.
            String status;
            if (hasVillager) {
                status = "aldeano OK";
            } else if (chunkLoaded) {
                status = "SIN ALDEANO (/lv house revive " + index + ")";
            } else {
                status = "chunk descargado, no se sabe";
            }

            // A null donor is shown as "provisional". The status text is green only when a
            // villager was found.
            source.sendSuccess(() -> Component.literal(" #" + index + " ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(site.label).withStyle(ChatFormatting.GREEN))
                    .append(Component.literal("  " + (site.donor == null ? "provisional" : site.donor)
                            + "  (" + site.x + " " + site.y + " " + site.z + ")  ")
                            .withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(status)
                            .withStyle(hasVillager ? ChatFormatting.DARK_GREEN : ChatFormatting.RED)), false);
        }
        return 1;
    }

    /** El nivel en el que vive el pueblo. */
    static ServerLevel getVillageLevel(MinecraftServer server, Village village) {
        // Delegates to VillageBuilder.resolveLevel, the same call renameHouse makes directly. It
        // has package access.
        return VillageBuilder.resolveLevel(server, village);
    }

    /**
     * Adds the mod prefix and green colour used for success replies.
     */
    private static Component greenMessage(String text) {
        return Component.literal("[LiveVillage] " + text).withStyle(ChatFormatting.GREEN);
    }

    /**
     * The same prefix in aqua, used for list headers and informational lines.
     */
    private static Component aquaMessage(String text) {
        return Component.literal("[LiveVillage] " + text).withStyle(ChatFormatting.AQUA);
    }

    /**
     * Plain failure text without the prefix. It echoes the raw name exactly as the caller typed
     * it.
     */
    private static Component noVillageMessage(String rawName) {
        return Component.literal("No existe el pueblo '" + rawName + "'.");
    }
}
