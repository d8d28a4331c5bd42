/*
 * Builds the rows of one category of the advanced settings screen, as a fresh list of
 * RotaConfigOption entries chosen by a switch on the category. Most rows pair a label and help
 * text with getter and setter lambdas over fields of the RotaConfig instance fetched at the start
 * of the call. The regional cell size is the exception: it reads and writes RotaCore's own config
 * and saves it on each change. Action rows open the structure-list or palette-editor screens and
 * pass the calling screen to them. Theme rows build their summary text when the list is built,
 * using formatBlockShortName, so rebuilding is needed to show later edits.
 */
package com.quameto.client.gui;

import com.rotacore.RotaCore;
import com.quameto.config.InGameProgressDisplay;
import com.quameto.config.RotaConfig;
import com.quameto.world.RoadTheme;
import com.quameto.world.RoadTier;
import com.quameto.world.gen.lighting.LightingMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Construtor centralizador das categorias de configurações avançadas do Rota Roads.
 */
public class RotaCategoryOptionBuilder {

    /**
     * Returns a new list on every call, with rows in the order they are added, so moving an add
     * call moves the row on screen. Only the THEMES case changes config while building; the other
     * cases just create closures that run later, when the player interacts. The screen argument is
     * used only by action rows, which pass it to the screens they open.
     */
    public static List<RotaConfigOption> buildOptions(RotaConfigCategory category, RotaCategoryScreen screen) {
        // Fetched once per build. Every getter and setter below captures this instance, so they
        // keep using it even if RotaConfig.get() later returns another object; rebuilding the list
        // picks up the current one.
        RotaConfig config = RotaConfig.get();
        List<RotaConfigOption> list = new ArrayList<>();

        // A category constant with no case here falls out of the switch and yields an empty list,
        // with no error.
        switch (category) {
            case PATHFINDING:
                // §6 is the Minecraft formatting code for gold text; header rows carry no value
                // and no callbacks.
                list.add(RotaConfigOption.header("§6Traçado Principal & Penalidades A*"));
                // Argument order shared by the sliders here: label, description, hint, then three
                // numbers, then a display formatter, a getter and a setter. Where a hint names a
                // default ("Padrão"), the first number matches it and the next two bracket it.
                // String.format uses the default locale, so under a Portuguese locale 1.5 renders
                // as "1,5x" rather than "1.5x".
                list.add(RotaConfigOption.doubleSlider(
                        Component.literal("Penalidade de Elevação"),
                        "Penalidade de custo calculada para cada bloco de desnível vertical. Valores maiores obrigam a estrada a contornar montanhas e morros buscando vales suaves.",
                        "1.0x = sobe morros diretamente; 3.0x = contorna colinas procurando terrenos planos.",
                        1.5, 0.0, 10.0, v -> String.format("%.1fx", v),
                        () -> config.elevationPenalty,
                        v -> config.elevationPenalty = v
                ));
                // Two decimals here against one for elevation, so 0.8 renders as "0.80x" (or
                // "0,80x" under a comma locale).
                list.add(RotaConfigOption.doubleSlider(
                        Component.literal("Penalidade de Curvas"),
                        "Penalidade aplicada para mudanças bruscas de ângulo e curvas fechadas. Valores maiores forçam a estrada a ser mais retilínea.",
                        "0.2x = permite zigue-zague orgânico; 2.0x = força estradas quase perfeitamente retas.",
                        0.8, 0.0, 5.0, v -> String.format("%.2fx", v),
                        () -> config.curvePenalty,
                        v -> config.curvePenalty = v
                ));
                // The default 2 renders as "2 blocos por altura". The hint's arithmetic is steps
                // times this value: 3 × 2 = 6 horizontal blocks.
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Tolerância de Elevação da Estrada"),
                        "Distância horizontal mínima (em blocos) necessária antes de subir ou descer 1 bloco vertical. Garante que subidas sejam suaves e nunca paredes íngremes.",
                        "2 = para subir 3 blocos de altura a estrada percorre pelo menos 6 blocos.",
                        2, 1, 6, v -> v + " blocos por altura",
                        () -> config.minBlocksPerElevationStep,
                        v -> config.minBlocksPerElevationStep = v
                ));
                // Toggle arguments are label, description, hint, a boolean (true here), then a
                // getter and a setter that write straight to the config field.
                list.add(RotaConfigOption.booleanToggle(
                        Component.literal("Suavizar Rampas com Lajes (Slabs)"),
                        "Conecta desníveis de terreno com uma fileira única de lajes da mesma paleta. Permite que o jogador e cavalos subam e desçam sem precisar pular.",
                        "Ativado: cada degrau tem 0.5 blocos de altura. Desativado: degraus inteiros de 1 bloco.",
                        true,
                        () -> config.useSlabsOnElevationChanges,
                        v -> config.useSlabsOnElevationChanges = v
                ));
                // Like the other setters in this method except the regional cell size, this writes
                // the field and calls no save itself.
                list.add(RotaConfigOption.booleanToggle(
                        Component.literal("Preferência por Pontes"),
                        "Quando ativo, o algoritmo A* prefere construir pontes sobre rios e lagos em vez de fazer longos desvios contornando a margem da água.",
                        "Ativado = cruza água com pontes. Desativado = contorna água pela terra firme.",
                        true,
                        () -> config.bridgePreference,
                        v -> config.bridgePreference = v
                ));

                list.add(RotaConfigOption.header("§6Túneis Estruturados sob Montanhas"));
                // %.0f affects only the displayed text: a stored 25.4 shows as "25" while the
                // field keeps the fraction.
                list.add(RotaConfigOption.doubleSlider(
                        Component.literal("Limiar de Custo para Túneis"),
                        "Limite de custo topográfico a partir do qual a rota decide perfurar um túnel sob a montanha em vez de subir a elevação a céu aberto.",
                        "Valores menores perfuram túneis com facilidade; valores maiores só perfuram sob montanhas gigantescas.",
                        25.0, 5.0, 100.0, v -> String.format("%.0f", v),
                        () -> config.tunnelCostThreshold,
                        v -> config.tunnelCostThreshold = v
                ));
                // The formatter prefixes "≥ ", so 4 renders as "≥ 4 blocos", matching the
                // minimum-cover meaning in the description.
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Profundidade de Rocha para Túnel"),
                        "Espessura mínima de montanha/rocha acima da estrada necessária para escavar túnel. Desníveis menores são abertos a céu aberto como cortes na terra.",
                        "Padrão: 4 blocos de cobertura de rocha.",
                        4, 2, 15, v -> "≥ " + v + " blocos",
                        () -> config.tunnelDepthThreshold,
                        v -> config.tunnelDepthThreshold = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Largura da Passagem do Túnel"),
                        "Largura livre interna para passagem de pedestres, montarias e carroças nos túneis escavados sob a rocha.",
                        "Padrão: 5 blocos.",
                        5, 3, 7, v -> v + " blocos",
                        () -> config.tunnelWidth,
                        v -> config.tunnelWidth = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Altura Livre do Túnel"),
                        "Altura livre interna do chão ao teto nos túneis estruturados.",
                        "Padrão: 6 blocos.",
                        6, 4, 10, v -> v + " blocos",
                        () -> config.tunnelHeight,
                        v -> config.tunnelHeight = v
                ));
                break;

            case MAIN_ROADS:
                list.add(RotaConfigOption.header("§6Zoneamento Regional & Conexões"));
                // Unlike every other row here, this one targets RotaCore's config rather than the
                // RotaConfig captured above. The formatter multiplies by 16 blocks per chunk: the
                // default 38 shows as "38 chunks (608m)", and the range ends 24 and 64 as 384m and
                // 1024m.
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Tamanho da Célula Regional"),
                        "Dimensão em chunks de cada setor territorial determinístico do Rota Core. Particiona o mundo em malha regular onde cada setor abriga uma comunidade civil.",
                        "Padrão: 38 chunks (~608 blocos). Setores menores aproximam as vilas; setores maiores criam viagens mais longas.",
                        38, 24, 64, v -> v + " chunks (" + (v * 16) + "m)",
                        () -> RotaCore.getConfig().regionalCellSizeChunks,
                        v -> {
                            // getConfig() is called again on each write instead of being captured,
                            // so the setter targets whatever config RotaCore holds at that moment.
                            RotaCore.getConfig().regionalCellSizeChunks = v;
                            // Saved right after every change; this is the only setter in the
                            // method that calls a save itself.
                            RotaCore.saveConfig();
                        }
                ));
                list.add(RotaConfigOption.booleanToggle(
                        Component.literal("Spawnar em uma Vila"),
                        "Se ativado, posiciona o jogador diretamente na praça central da vila habitada mais próxima ao criar um novo mundo, com estradas já conectadas.",
                        "Ativado = início acolhedor em vila conectada (Padrão); Desativado = spawn nativo do Minecraft.",
                        true,
                        () -> config.spawnInVillage,
                        v -> config.spawnInVillage = v
                ));
                list.add(RotaConfigOption.booleanToggle(
                        Component.literal("Conectar na Borda da Vila"),
                        "Inicia e finaliza as estradas no perímetro externo da vila, ancorando nas ruas periféricas e protegendo plantações e casas de aldeões.",
                        "Ativado = protege fazendas e construções; Desativado = força conexão ao centro exato.",
                        true,
                        () -> config.connectAtVillageBorder,
                        v -> config.connectAtVillageBorder = v
                ));
                // Built independently of the border toggle above: nothing here hides or disables
                // this slider when that toggle is off.
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Recuo da Borda da Vila"),
                        "Distância adicional além do limite das construções periféricas da vila para ancorar a chegada da estrada.",
                        "Padrão: +3 blocos além das casas externas.",
                        3, 0, 10, v -> "+" + v + " blocos",
                        () -> config.villageBorderMargin,
                        v -> config.villageBorderMargin = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Distância Máxima Entre Vilas"),
                        "Raio máximo em blocos para conectar duas vilas diretamente através da malha principal.",
                        "Padrão: 1500 blocos.",
                        1500, 300, 4000, v -> v + " blocos",
                        () -> config.mainRoadMaxDistance,
                        v -> config.mainRoadMaxDistance = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Máximo de Estradas por Vila"),
                        "Quantidade máxima de estradas principais que podem partir ou se conectar a uma única vila.",
                        "Padrão: 2 estradas (mantém a malha limpa e sem excesso de bifurcações).",
                        2, 1, 6, v -> v + " estradas",
                        () -> config.maxRoadsPerVillage,
                        v -> config.maxRoadsPerVillage = v
                ));
                // The only toggle in this case that defaults to false.
                list.add(RotaConfigOption.booleanToggle(
                        Component.literal("Permitir Circuitos Fechados (Loops)"),
                        "Permite a formação de anéis e circuitos circulares fechados conectando grupos de vilas vizinhas.",
                        "Ativado = permite rotas circulares; Desativado = malha em árvore enxuta.",
                        false,
                        () -> config.allowRoadLoops,
                        v -> config.allowRoadLoops = v
                ));
                // Action arguments are label, description, hint, button text and a Runnable run on
                // click. Each click builds a new list screen with this category screen as parent.
                // The same VILLAGES screen can also be opened from the STRUCTURES case.
                list.add(RotaConfigOption.action(
                        Component.literal("Gerenciador Visual de Vilas & Estruturas"),
                        "Abre a lista completa de vilas registradas no Minecraft e modpacks com botões visuais para Ligar/Desligar conexões com um clique.",
                        "Ideal para modpacks como All The Mods (ATM), CTOV, Towns & Towers.",
                        "Abrir Gerenciador...",
                        () -> Minecraft.getInstance().setScreen(new RotaStructureListScreen(screen, RotaStructureListScreen.Mode.VILLAGES))
                ));
                break;

            case SECONDARY_ROADS:
                list.add(RotaConfigOption.header("§6Ramificações para Estruturas Secundárias"));
                list.add(RotaConfigOption.booleanToggle(
                        Component.literal("Habilitar Estradas Secundárias"),
                        "Gera ramificações automáticas ligando torres, postos avançados, ruínas e cavernas à estrada principal mais próxima.",
                        "Ativado = conecta marcos de aventura à malha; Desativado = apenas vilas.",
                        true,
                        () -> config.secondaryRoadsEnabled,
                        v -> config.secondaryRoadsEnabled = v
                ));
                // The config stores a fraction while the slider works in whole percent. The getter
                // maps 0.35 to Math.round(35.0) = 35, and the setter maps 35 back to 35 / 100.0 =
                // 0.35. A stored 0.357 displays as 36 and becomes 0.36 if the setter runs.
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Chance de Ramificação Secundária"),
                        "Probabilidade percentual de uma estrutura secundária encontrada gerar um ramal para a estrada principal.",
                        "Padrão: 35%.",
                        35, 0, 100, v -> v + "%",
                        () -> (int) Math.round(config.secondaryRoadChance * 100),
                        v -> config.secondaryRoadChance = v / 100.0
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Raio Máximo de Busca para Ramal"),
                        "Distância máxima de busca para encontrar a via tronco mais próxima.",
                        "Padrão: 500 blocos.",
                        500, 100, 1500, v -> v + " blocos",
                        () -> config.secondaryRoadMaxSearchRadius,
                        v -> config.secondaryRoadMaxSearchRadius = v
                ));
                // Cycle arguments are label, description, the tier name taken now, a supplier that
                // reads the current name on each call, and a Runnable that advances the value.
                list.add(RotaConfigOption.cycle(
                        Component.literal("Nível da Estrada Secundária"),
                        "Qualidade e largura dos ramais secundários (ex: TRAIL = trilha estreita de 3 blocos; RURAL = estrada rural de 4 blocos).",
                        config.secondaryRoadTier.name(),
                        () -> config.secondaryRoadTier.name(),
                        () -> {
                            // Advances to the next constant in declaration order and wraps through
                            // the modulo: with n constants, ordinal n-1 becomes (n-1+1) % n = 0.
                            // Reordering the enum reorders this cycle.
                            RoadTier[] tiers = RoadTier.values();
                            int next = (config.secondaryRoadTier.ordinal() + 1) % tiers.length;
                            config.secondaryRoadTier = tiers[next];
                        }
                ));
                // Same SECONDARY list screen as the button in the STRUCTURES case, with this
                // category screen as parent.
                list.add(RotaConfigOption.action(
                        Component.literal("Gerenciar Estruturas Secundárias Conectadas"),
                        "Lista todas as estruturas de aventura (torres, templos, masmorras) para habilitar ou desabilitar conexões secundárias.",
                        "Permite selecionar exatamente quais masmorras e ruínas recebem trilhas.",
                        "Gerenciar Estruturas...",
                        () -> Minecraft.getInstance().setScreen(new RotaStructureListScreen(screen, RotaStructureListScreen.Mode.SECONDARY))
                ));
                break;

            case THEMES:
                list.add(RotaConfigOption.header("§6Temas Nativos (Hierarquia Vanilla)"));
                // The summary string is concatenated now, so the block count and slab name are a
                // snapshot from build time. Edits made in the palette editor show here only after
                // buildOptions runs again.
                list.add(RotaConfigOption.action(
                        Component.literal("Estrada Pavimentada (Principal)"),
                        "Pista sólida (" + config.theme.pavedBlocks.size() + " blocos) | Rampa (0.5): " + formatBlockShortName(config.theme.pavedSlab),
                        "Personalize os blocos sólidos da pista, a laje exclusiva de rampas de elevação (0.5 blocos) e o canteiro lateral para as vias principais.",
                        "Configurar Paleta...",
                        () -> Minecraft.getInstance().setScreen(new RotaPaletteEditorScreen(screen, RoadTier.PAVED))
                ));
                list.add(RotaConfigOption.action(
                        Component.literal("Estrada Rural (Secundária)"),
                        "Pista rústica (" + config.theme.ruralBlocks.size() + " blocos) | Rampa (0.5): " + formatBlockShortName(config.theme.ruralSlab),
                        "Personalize a pista rústica de blocos sólidos, a laje de rampa de elevação e o canteiro lateral para estradas secundárias.",
                        "Configurar Paleta...",
                        () -> Minecraft.getInstance().setScreen(new RotaPaletteEditorScreen(screen, RoadTier.RURAL))
                ));
                list.add(RotaConfigOption.action(
                        Component.literal("Trilhas Naturais"),
                        "Trilha estreita (" + config.theme.trailBlocks.size() + " blocos) | Rampa (0.5): " + formatBlockShortName(config.theme.trailSlab),
                        "Personalize o leito natural, a laje de degraus de subida e as bordas orgânicas para trilhas estreitas.",
                        "Configurar Paleta...",
                        () -> Minecraft.getInstance().setScreen(new RotaPaletteEditorScreen(screen, RoadTier.TRAIL))
                ));

                list.add(RotaConfigOption.header("§6Paletas Nativas por Bioma"));
                // A null map, or one with fewer than seven entries, triggers
                // initDefaultBiomePalettes before the loop. Because this runs while the screen is
                // being built, just opening this category can change the live theme.
                if (config.theme.biomePalettes == null || config.theme.biomePalettes.size() < 7) {
                    config.theme.initDefaultBiomePalettes();
                }
                // One action row per palette, in the map's own iteration order.
                for (RoadTheme.BiomePalette bp : config.theme.biomePalettes.values()) {
                    // Only the id is captured. The click handler looks the palette up again by id,
                    // so it edits the instance the theme holds at click time, not the one iterated
                    // here.
                    final String bpId = bp.id;
                    // With 3 solid blocks this reads "Pista sólida: 3 blocos | Rampa (0.5): <slab>
                    // | Meio-fio: <curb>", and each name comes from formatBlockShortName.
                    String info = "Pista sólida: " + bp.pavedBlocks.size() + " blocos | Rampa (0.5): " + formatBlockShortName(bp.pavedSlab) + " | Meio-fio: " + formatBlockShortName(bp.curbBlock);
                    list.add(RotaConfigOption.action(
                            Component.literal(bp.displayName),
                            info,
                            "Paleta nativa para o bioma " + bp.displayName + ". Define a composição de blocos sólidos da pista, laje exclusiva de rampas de elevação (0.5 blocos), meio-fio e materiais de pontes.",
                            "Configurar Paleta...",
                            () -> {
                                RoadTheme.BiomePalette current = config.theme.getBiomePalette(bpId);
                                // Biome palettes always open at the PAVED tier, through the
                                // three-argument editor constructor.
                                Minecraft.getInstance().setScreen(new RotaPaletteEditorScreen(screen, current, RoadTier.PAVED));
                            }
                    ));
                }

                list.add(RotaConfigOption.header("§6Variantes Customizadas de Paletas"));
                list.add(RotaConfigOption.action(
                        Component.literal("[+] Nova Variante de Paleta"),
                        "Crie uma nova paleta personalizada para associar a estruturas específicas de mods ou vilas temáticas.",
                        "Adiciona uma nova paleta configurável na lista de temas do mod.",
                        "Criar Nova Paleta...",
                        () -> {
                            // Numbering is size + 1: with two variants present, the new one gets
                            // id "variante_3" and the name "Paleta Customizada 3".
                            int count = config.theme.customVariants.size() + 1;
                            String newId = "variante_" + count;
                            String newName = "Paleta Customizada " + count;
                            RoadTheme.CustomThemeVariant newVariant = new RoadTheme.CustomThemeVariant(newId, newName, RoadTier.PAVED);
                            // Appended before the editor opens, so the variant stays in the theme
                            // even if the editor is closed without changes. The rows already in
                            // this list are not updated until it is rebuilt.
                            config.theme.customVariants.add(newVariant);
                            Minecraft.getInstance().setScreen(new RotaPaletteEditorScreen(screen, newVariant));
                        }
                ));
                // Index loop over the variants present at build time; a variant created by the
                // button above is not among them.
                for (int i = 0; i < config.theme.customVariants.size(); i++) {
                    final RoadTheme.CustomThemeVariant variant = config.theme.customVariants.get(i);
                    // As with biome palettes, only the id reaches the click handler.
                    final String vId = variant.id;
                    // Uses the variant's roadBlocks and slab fields and, unlike the biome rows,
                    // shows no curb.
                    String info = "Pista: " + variant.roadBlocks.size() + " blocos | Rampa (0.5): " + formatBlockShortName(variant.slab);
                    list.add(RotaConfigOption.action(
                            Component.literal(variant.displayName + " (" + variant.baseTier.name() + ")"),
                            info,
                            "Clique para editar pista sólida, laje exclusiva de rampas e canteiro desta variante temática.",
                            "Configurar Paleta...",
                            () -> {
                                RoadTheme.CustomThemeVariant found = config.theme.getCustomVariant(vId);
                                // If no variant matches the id at click time, the click does
                                // nothing instead of opening an editor on a stale object.
                                if (found != null) {
                                    Minecraft.getInstance().setScreen(new RotaPaletteEditorScreen(screen, found));
                                }
                            }
                    ));
                }
                break;

            case STRUCTURES:
                list.add(RotaConfigOption.header("§6Gerenciador de Estruturas"));
                // Same two screens and modes as the buttons in MAIN_ROADS and SECONDARY_ROADS;
                // this case gathers them in one place.
                list.add(RotaConfigOption.action(
                        Component.literal("Gerenciador Visual de Vilas"),
                        "Tela com busca integrada e botões verdes/vermelhos para ligar/desligar vilas e assentamentos Vanilla e de Mods (CTOV, Towns & Towers).",
                        "Elimina a necessidade de digitar comandos ou nomes JSON manuais.",
                        "Abrir Lista de Vilas...",
                        () -> Minecraft.getInstance().setScreen(new RotaStructureListScreen(screen, RotaStructureListScreen.Mode.VILLAGES))
                ));
                list.add(RotaConfigOption.action(
                        Component.literal("Gerenciar Estruturas Secundárias"),
                        "Lista todas as estruturas de aventura (postos militares, templos, pirâmides, masmorras) para habilitar ou desabilitar conexões secundárias.",
                        "Permite selecionar exatamente quais marcos de aventura recebem trilhas.",
                        "Gerenciar Estruturas...",
                        () -> Minecraft.getInstance().setScreen(new RotaStructureListScreen(screen, RotaStructureListScreen.Mode.SECONDARY))
                ));
                break;

            case TERRAIN:
                list.add(RotaConfigOption.header("§6Larguras das Faixas de Rodagem"));
                // One width field per road tier, each with its own range: 2–9 paved, 2–7 rural,
                // 1–5 trails.
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Largura da Estrada Pavimentada"),
                        "Largura da pista de rodagem para estradas principais pavimentadas com tijolos de pedra.",
                        "Padrão: 5 blocos.",
                        5, 2, 9, v -> v + " blocos",
                        () -> config.pavedRoadWidth,
                        v -> config.pavedRoadWidth = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Largura da Estrada Rural"),
                        "Largura da pista de rodagem para estradas secundárias de terra/cascalho.",
                        "Padrão: 4 blocos.",
                        4, 2, 7, v -> v + " blocos",
                        () -> config.ruralRoadWidth,
                        v -> config.ruralRoadWidth = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Largura de Trilhas Naturais"),
                        "Largura de trilhas pedestres e caminhos estreitos de terra batida.",
                        "Padrão: 3 blocos.",
                        3, 1, 5, v -> v + " blocos",
                        () -> config.trailWidth,
                        v -> config.trailWidth = v
                ));

                list.add(RotaConfigOption.header("§6Taludes, Fundações e Pontes"));
                // The formatter shows the margin as "±2 blocos", since the description applies it
                // on both sides of the road.
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Margem de Terraplanagem Lateral"),
                        "Distância lateral (em blocos) além da pista onde o terreno natural é cortado ou aterrado suavemente.",
                        "Padrão: ±2 blocos.",
                        2, 1, 6, v -> "±" + v + " blocos",
                        () -> config.terrainModificationMargin,
                        v -> config.terrainModificationMargin = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Profundidade Máxima de Fundação"),
                        "Profundidade máxima em blocos para preencher o solo sólido de suporte abaixo da pista e impedir blocos flutuantes.",
                        "Padrão: 6 blocos.",
                        6, 1, 15, v -> v + " blocos",
                        () -> config.foundationDepth,
                        v -> config.foundationDepth = v
                ));

                list.add(RotaConfigOption.header("§6Terraplanagem e Fundações de Vilas"));
                // Defaults to false and writes enableSettlementTerracing directly. The terrace
                // margin slider below is built whatever this toggle's state.
                list.add(RotaConfigOption.booleanToggle(
                        Component.literal("Geração Nativa Limpa de Vilas (Sem Terracing)"),
                        "Garante que as vilas sejam geradas de forma 100% nativa pelo Minecraft e mods, sem cubos de pedra artificiais ou escavações destrutivas.",
                        "Desativado = Vilas 100% nativas e intactas.",
                        false,
                        () -> config.enableSettlementTerracing,
                        v -> config.enableSettlementTerracing = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Margem de Talude das Casas"),
                        "Margem externa (em blocos) ao redor das casas para suavizar o declive do morro de forma gradual.",
                        "Padrão: 3 blocos.",
                        3, 1, 6, v -> v + " blocos",
                        () -> config.settlementTerraceMargin,
                        v -> config.settlementTerraceMargin = v
                ));
                // The "+" prefix renders the default as "+2 blocos sobre água".
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Altura Padrão de Pontes Sobre a Água"),
                        "Altura fixada do deck de pontes acima do nível da água em rios, lagos e mares. Impede pontes suspensas anormais a mais de 10 blocos de altura.",
                        "Padrão: 2 blocos acima da água.",
                        2, 1, 6, v -> "+" + v + " blocos sobre água",
                        () -> config.waterBridgeHeightAboveWater,
                        v -> config.waterBridgeHeightAboveWater = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Profundidade Mínima de Água para Ponte"),
                        "Profundidade mínima do leito de água para construir ponte. Poças rasas com profundidade menor recebem aterro sólido e pista normal.",
                        "Padrão: 2 blocos de água.",
                        2, 1, 5, v -> "≥ " + v + " blocos prof.",
                        () -> config.minWaterDepthForBridge,
                        v -> config.minWaterDepthForBridge = v
                ));
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Largura Mínima de Água para Ponte"),
                        "Extensão mínima do curso de água para erguer ponte. Valas estreitas menores que esse valor recebem aterro em vez de ponte.",
                        "Padrão: 5 blocos de extensão.",
                        5, 1, 15, v -> "≥ " + v + " blocos larg.",
                        () -> config.minWaterWidthForBridge,
                        v -> config.minWaterWidthForBridge = v
                ));
                // Range 10–60, with the default 20 rendered as "≥ 20 blocos".
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Comprimento para Ponte de Pedra"),
                        "Extensão mínima de travessia aquática a partir da qual pontes de carvalho são substituídas por pontes monumentais de pedra com tijolos e para-peito.",
                        "Padrão: 20 blocos de extensão.",
                        20, 10, 60, v -> "≥ " + v + " blocos",
                        () -> config.largeWaterBridgeThreshold,
                        v -> config.largeWaterBridgeThreshold = v
                ));
                break;

            case LIGHTING:
                list.add(RotaConfigOption.header("§6Iluminação nas Margens das Vias"));
                // All three lighting cycles repeat the same ordinal-plus-one wrap over
                // LightingMode.values(), each on its own field, so the three tiers advance
                // independently.
                list.add(RotaConfigOption.cycle(
                        Component.literal("Iluminação na Estrada Pavimentada"),
                        "Política de postes com lâmpadas e sensores de luz solar em estradas pavimentadas.",
                        config.pavedRoadLighting.name(),
                        () -> config.pavedRoadLighting.name(),
                        () -> {
                            LightingMode[] modes = LightingMode.values();
                            int next = (config.pavedRoadLighting.ordinal() + 1) % modes.length;
                            config.pavedRoadLighting = modes[next];
                        }
                ));
                list.add(RotaConfigOption.cycle(
                        Component.literal("Iluminação na Estrada Rural"),
                        "Política de postes e tochas em estradas rurais.",
                        config.ruralRoadLighting.name(),
                        () -> config.ruralRoadLighting.name(),
                        () -> {
                            LightingMode[] modes = LightingMode.values();
                            int next = (config.ruralRoadLighting.ordinal() + 1) % modes.length;
                            config.ruralRoadLighting = modes[next];
                        }
                ));
                list.add(RotaConfigOption.cycle(
                        Component.literal("Iluminação em Trilhas"),
                        "Política de tochas ou lanternas em trilhas naturais.",
                        config.trailRoadLighting.name(),
                        () -> config.trailRoadLighting.name(),
                        () -> {
                            LightingMode[] modes = LightingMode.values();
                            int next = (config.trailRoadLighting.ordinal() + 1) % modes.length;
                            config.trailRoadLighting = modes[next];
                        }
                ));
                // Range 5–40 with default 15; the formatter only appends the unit.
                list.add(RotaConfigOption.intSlider(
                        Component.literal("Espaçamento Entre Postes de Luz"),
                        "Distância em blocos ao longo da estrada entre um poste de luz e outro.",
                        "Padrão: 15 blocos.",
                        15, 5, 40, v -> v + " blocos",
                        () -> config.lightingSpacing,
                        v -> config.lightingSpacing = v
                ));
                break;

            case UI:
                list.add(RotaConfigOption.header("§6Exibição e Notificações"));
                list.add(RotaConfigOption.booleanToggle(
                        Component.literal("Progresso na Tela de Carregamento"),
                        "Exibe status em tempo real e barra de progresso do cálculo de estradas diretamente na LevelLoadingScreen ('0% ... 100%') ao entrar no mundo.",
                        "Ativado = exibe 'Rota Roads: Traçando estradas (X/Y)'.",
                        true,
                        () -> config.showProgressOnLoadingScreen,
                        v -> config.showProgressOnLoadingScreen = v
                ));
                // Same wrap-around as the other cycles, here over InGameProgressDisplay.values().
                list.add(RotaConfigOption.cycle(
                        Component.literal("Notificações em Jogo"),
                        "Onde exibir o progresso quando estradas de chunks distantes forem recalculadas durante o jogo.",
                        config.inGameProgressDisplay.name(),
                        () -> config.inGameProgressDisplay.name(),
                        () -> {
                            InGameProgressDisplay[] displays = InGameProgressDisplay.values();
                            int next = (config.inGameProgressDisplay.ordinal() + 1) % displays.length;
                            config.inGameProgressDisplay = displays[next];
                        }
                ));
                break;
        }
        // A mutable ArrayList; the THEMES rows hold text frozen at this point.
        return list;
    }

    /**
     * Turns a block or item id into a readable label for the theme summaries. It tries the item
     * registry first and returns the item's display name. If the id cannot be parsed or resolves
     * to air, it falls back to prettifying the id text itself.
     */
    private static String formatBlockShortName(String id) {
        // Null or blank ids show the literal "Padrão", so an unset slab or curb field reads as the
        // default.
        if (id == null || id.isBlank()) return "Padrão";
        // Any exception from parsing or lookup is swallowed, so one malformed id cannot stop the
        // whole category from building; execution goes on to the text fallback.
        try {
            ResourceLocation loc = ResourceLocation.parse(id);
            // An air result is treated like a miss, so it never shows the item's own name;
            // "minecraft:air" itself ends up as "Air" through the fallback.
            Item item = BuiltInRegistries.ITEM.get(loc);
            if (item != null && item != Items.AIR) {
                // getDescription().getString() resolves the translated name in the client's
                // current language.
                return item.getDescription().getString();
            }
        } catch (Exception e) {}
        // Drops everything up to and including the first colon; an id without a namespace is used
        // whole.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String[] parts = path.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Empty pieces from doubled, leading or trailing underscores are skipped.
            if (!part.isEmpty()) {
                // Only the first letter is upper-cased and the rest keeps its case. For example,
                // "example:mossy_stone_path" builds "Mossy Stone Path " before the trim.
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(" ");
            }
        }
        // The trim removes the trailing space. A path made only of underscores, such as "mod:__",
        // yields an empty string.
        return sb.toString().trim();
    }
}
