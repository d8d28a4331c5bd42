// Stand-in for Minecraft 1.21.1's Blocks: plain, only the blocks the mod and the stand-in world use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block.Kind;

/**
 * Registers each block as its field is initialised and binds block tags from fixed lists when the
 * class loads, whereas Minecraft takes tag contents from data packs.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Kind.AIR));
    public static final Block CAVE_AIR = register("cave_air", new Block(Kind.AIR));
    public static final Block VOID_AIR = register("void_air", new Block(Kind.AIR));
    public static final Block WATER = register("water", new Block(Kind.FLUID));
    public static final Block LAVA = register("lava", new Block(Kind.FLUID));

    public static final Block STONE = solid("stone");
    public static final Block DEEPSLATE = solid("deepslate");
    public static final Block BEDROCK = solid("bedrock");
    public static final Block DIRT = solid("dirt");
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block COARSE_DIRT = solid("coarse_dirt");
    public static final Block PODZOL = solid("podzol");
    public static final Block MUD = solid("mud");
    public static final Block DIRT_PATH = solid("dirt_path");
    public static final Block FARMLAND = solid("farmland");
    public static final Block SAND = register("sand", new FallingBlock());
    public static final Block RED_SAND = register("red_sand", new FallingBlock());
    public static final Block GRAVEL = register("gravel", new FallingBlock());
    public static final Block SNOW_BLOCK = solid("snow_block");
    public static final Block ICE = solid("ice");
    public static final Block ANDESITE = solid("andesite");
    public static final Block POLISHED_ANDESITE = solid("polished_andesite");
    public static final Block POLISHED_DIORITE = solid("polished_diorite");
    public static final Block POLISHED_GRANITE = solid("polished_granite");
    public static final Block COBBLESTONE = solid("cobblestone");
    public static final Block MOSSY_COBBLESTONE = solid("mossy_cobblestone");
    public static final Block COBBLED_DEEPSLATE = solid("cobbled_deepslate");
    public static final Block STONE_BRICKS = solid("stone_bricks");
    public static final Block MOSSY_STONE_BRICKS = solid("mossy_stone_bricks");
    public static final Block CRACKED_STONE_BRICKS = solid("cracked_stone_bricks");
    public static final Block DEEPSLATE_TILES = solid("deepslate_tiles");
    public static final Block DEEPSLATE_BRICKS = solid("deepslate_bricks");
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block CUT_SANDSTONE = solid("cut_sandstone");
    public static final Block SMOOTH_SANDSTONE = solid("smooth_sandstone");
    public static final Block RED_SANDSTONE = solid("red_sandstone");
    public static final Block SMOOTH_RED_SANDSTONE = solid("smooth_red_sandstone");
    public static final Block TERRACOTTA = solid("terracotta");
    public static final Block ORANGE_TERRACOTTA = solid("orange_terracotta");
    public static final Block RED_TERRACOTTA = solid("red_terracotta");
    public static final Block PACKED_MUD = solid("packed_mud");
    public static final Block MUD_BRICKS = solid("mud_bricks");

    /**
     * Logs here are plain solid blocks without the axis property that Minecraft's logs have.
     */
    public static final Block OAK_LOG = solid("oak_log");
    public static final Block SPRUCE_LOG = solid("spruce_log");
    public static final Block BIRCH_LOG = solid("birch_log");
    public static final Block JUNGLE_LOG = solid("jungle_log");
    public static final Block ACACIA_LOG = solid("acacia_log");
    public static final Block DARK_OAK_LOG = solid("dark_oak_log");
    public static final Block MANGROVE_LOG = solid("mangrove_log");
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Kind.LEAVES));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new Block(Kind.LEAVES));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new Block(Kind.LEAVES));
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new Block(Kind.LEAVES));
    public static final Block OAK_PLANKS = solid("oak_planks");
    public static final Block SPRUCE_PLANKS = solid("spruce_planks");
    public static final Block BIRCH_PLANKS = solid("birch_planks");
    public static final Block JUNGLE_PLANKS = solid("jungle_planks");
    public static final Block ACACIA_PLANKS = solid("acacia_planks");
    public static final Block DARK_OAK_PLANKS = solid("dark_oak_planks");
    public static final Block MANGROVE_PLANKS = solid("mangrove_planks");
    public static final Block OAK_FENCE = solid("oak_fence");
    public static final Block SPRUCE_FENCE = solid("spruce_fence");
    public static final Block JUNGLE_FENCE = solid("jungle_fence");
    public static final Block ACACIA_FENCE = solid("acacia_fence");
    public static final Block DARK_OAK_FENCE = solid("dark_oak_fence");
    public static final Block MANGROVE_FENCE = solid("mangrove_fence");
    public static final Block COBBLESTONE_WALL = solid("cobblestone_wall");
    public static final Block STONE_BRICK_WALL = solid("stone_brick_wall");
    public static final Block SANDSTONE_WALL = solid("sandstone_wall");

    public static final Block OAK_SLAB = slab("oak_slab");
    public static final Block SPRUCE_SLAB = slab("spruce_slab");
    public static final Block BIRCH_SLAB = slab("birch_slab");
    public static final Block JUNGLE_SLAB = slab("jungle_slab");
    public static final Block ACACIA_SLAB = slab("acacia_slab");
    public static final Block DARK_OAK_SLAB = slab("dark_oak_slab");
    public static final Block MANGROVE_SLAB = slab("mangrove_slab");
    public static final Block COBBLESTONE_SLAB = slab("cobblestone_slab");
    public static final Block MOSSY_COBBLESTONE_SLAB = slab("mossy_cobblestone_slab");
    public static final Block STONE_BRICK_SLAB = slab("stone_brick_slab");
    public static final Block MOSSY_STONE_BRICK_SLAB = slab("mossy_stone_brick_slab");
    public static final Block DEEPSLATE_TILE_SLAB = slab("deepslate_tile_slab");
    public static final Block DEEPSLATE_BRICK_SLAB = slab("deepslate_brick_slab");
    public static final Block SANDSTONE_SLAB = slab("sandstone_slab");
    public static final Block CUT_SANDSTONE_SLAB = slab("cut_sandstone_slab");
    public static final Block SMOOTH_SANDSTONE_SLAB = slab("smooth_sandstone_slab");
    public static final Block RED_SANDSTONE_SLAB = slab("red_sandstone_slab");
    public static final Block MUD_BRICK_SLAB = slab("mud_brick_slab");

    /**
     * Doors, beds, chests, glass panes and the other blocks made by solid are plain blocks with no
     * properties, unlike their own block classes in Minecraft.
     */
    public static final Block OAK_DOOR = solid("oak_door");
    public static final Block RED_BED = solid("red_bed");
    public static final Block CHEST = solid("chest");
    public static final Block GLASS = solid("glass");
    public static final Block GLASS_PANE = solid("glass_pane");
    public static final Block BARREL = solid("barrel");
    public static final Block COMPOSTER = solid("composter");
    public static final Block HAY_BLOCK = solid("hay_block");
    public static final Block REDSTONE_LAMP = solid("redstone_lamp");
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", new DaylightDetectorBlock());
    public static final Block LANTERN = register("lantern", new LanternBlock());
    public static final Block BARRIER = solid("barrier");
    public static final Block END_PORTAL_FRAME = solid("end_portal_frame");
    public static final Block MOVING_PISTON = solid("moving_piston");
    public static final Block PISTON_HEAD = solid("piston_head");

    /**
     * Torches, snow layers, grass, vines, seagrass and kelp all share one plant kind with no
     * properties, unlike their own block classes in Minecraft.
     */
    public static final Block TORCH = plant("torch");
    public static final Block LIGHT = plant("light");
    public static final Block STRUCTURE_VOID = plant("structure_void");
    public static final Block SNOW = plant("snow");
    public static final Block SHORT_GRASS = plant("short_grass");
    public static final Block TALL_GRASS = plant("tall_grass");
    public static final Block DEAD_BUSH = plant("dead_bush");
    public static final Block VINE = plant("vine");
    public static final Block HANGING_ROOTS = plant("hanging_roots");
    public static final Block SEAGRASS = plant("seagrass");
    public static final Block TALL_SEAGRASS = plant("tall_seagrass");
    public static final Block KELP = plant("kelp");
    public static final Block KELP_PLANT = plant("kelp_plant");

    static {
        tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG);
        tag(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES);
        tag(BlockTags.DIRT, DIRT, GRASS_BLOCK, COARSE_DIRT, PODZOL, MUD);
        // Binds the crops tag to no block at all, while Minecraft's crops tag holds its crop
        // blocks.
        tag(BlockTags.CROPS);
        tag(BlockTags.PLANKS, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS, MANGROVE_PLANKS);
        tag(BlockTags.BEDS, RED_BED);
        tag(BlockTags.DOORS, OAK_DOOR);
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, DEEPSLATE, ANDESITE);
        tag(BlockTags.REPLACEABLE, AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, LIGHT, STRUCTURE_VOID, SNOW,
                SHORT_GRASS, TALL_GRASS, DEAD_BUSH, VINE, HANGING_ROOTS, SEAGRASS, TALL_SEAGRASS);
        // The mining tags list only blocks this class registers, so they hold far fewer blocks
        // than Minecraft's.
        tag(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, GRASS_BLOCK, COARSE_DIRT, PODZOL, MUD, DIRT_PATH, FARMLAND,
                SAND, RED_SAND, GRAVEL, SNOW_BLOCK, SNOW);
        tag(BlockTags.MINEABLE_WITH_AXE, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG,
                MANGROVE_LOG, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS,
                MANGROVE_PLANKS, OAK_FENCE, SPRUCE_FENCE, JUNGLE_FENCE, ACACIA_FENCE, DARK_OAK_FENCE, MANGROVE_FENCE,
                OAK_SLAB, SPRUCE_SLAB, BIRCH_SLAB, JUNGLE_SLAB, ACACIA_SLAB, DARK_OAK_SLAB, MANGROVE_SLAB,
                OAK_DOOR, CHEST, BARREL, COMPOSTER, DAYLIGHT_DETECTOR);
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, DEEPSLATE, ANDESITE, POLISHED_ANDESITE, POLISHED_DIORITE,
                POLISHED_GRANITE, COBBLESTONE, MOSSY_COBBLESTONE, COBBLED_DEEPSLATE, STONE_BRICKS, MOSSY_STONE_BRICKS,
                CRACKED_STONE_BRICKS, DEEPSLATE_TILES, DEEPSLATE_BRICKS, SANDSTONE, CUT_SANDSTONE, SMOOTH_SANDSTONE,
                RED_SANDSTONE, SMOOTH_RED_SANDSTONE, TERRACOTTA, ORANGE_TERRACOTTA, RED_TERRACOTTA, PACKED_MUD,
                MUD_BRICKS, ICE, COBBLESTONE_WALL, STONE_BRICK_WALL, SANDSTONE_WALL, COBBLESTONE_SLAB,
                MOSSY_COBBLESTONE_SLAB, STONE_BRICK_SLAB, MOSSY_STONE_BRICK_SLAB, DEEPSLATE_TILE_SLAB,
                DEEPSLATE_BRICK_SLAB, SANDSTONE_SLAB, CUT_SANDSTONE_SLAB, SMOOTH_SANDSTONE_SLAB, RED_SANDSTONE_SLAB,
                MUD_BRICK_SLAB, REDSTONE_LAMP, LANTERN);
    }

    /** Makes sure every block is registered; BuiltInRegistries calls it. */
    public static void bootstrap() {}

    private static Block solid(String id) { return register(id, new Block(Kind.SOLID)); }
    private static Block plant(String id) { return register(id, new Block(Kind.PLANT)); }
    private static Block slab(String id) { return register(id, new SlabBlock()); }

    private static Block register(String id, Block block) {
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
        Registry.register(BuiltInRegistries.BLOCK, loc, block);
        // Registers a BlockItem under the same id and links it as the block's item, which
        // Minecraft does in Items rather than when the block is registered.
        block.item = Registry.register(BuiltInRegistries.ITEM, loc, new BlockItem(block));
        return block;
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        BuiltInRegistries.BLOCK.bindTag(tag, blocks);
    }
}
