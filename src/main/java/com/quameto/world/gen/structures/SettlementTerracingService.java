package com.quameto.world.gen.structures;

import com.quameto.config.RotaConfig;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.StructureNode;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Organizador cadastral de povoados/estruturas de vilarejo.
 *
 * Localiza os vilarejos que começam ou passam pelo chunk e registra no cadastro da
 * rede de estradas seus limites e as caixas das peças, para que as estradas as levem em conta.
 */
public class SettlementTerracingService {

    private static final Logger LOGGER = LoggerFactory.getLogger("rota_roads/settlement_cadastral");
    /**
     * Shared across all worlds and threads, so it is a concurrent set. Only clearCache empties it.
     */
    private static final Set<String> PROCESSED_PIECES = ConcurrentHashMap.newKeySet();

    /**
     * Limpa o conjunto de cache de peças processadas ao recarregar o ciclo do mundo.
     */
    public static void clearCache() {
        PROCESSED_PIECES.clear();
    }

    /**
     * Registra no cadastro os vilarejos encontrados no chunk, atualizando seus limites
     * e as caixas das peças.
     */
    public static void terraceStructuresInChunk(WorldGenLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) return;

        // Worldgen regions are not ServerLevels, so the server level is taken from the region
        // instead.
        ServerLevel serverLevel = level instanceof ServerLevel castLevel ? castLevel : level.getLevel();
        if (serverLevel == null) return;

        ChunkAccess chunk;
        // On a live ServerLevel, getChunkNow never forces a load; if the chunk is not loaded,
        // nothing is recorded.
        if (level instanceof ServerLevel chunkLevel) {
            // No ServerLevel, só usa o chunk se já estiver carregado
            chunk = chunkLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        } else {
            chunk = level.getChunk(chunkPos.x, chunkPos.z);
        }

        if (chunk == null) return;

        Registry<Structure> structureRegistry = serverLevel.registryAccess().registryOrThrow(Registries.STRUCTURE);

    Map<Structure, StructureStart> starts = chunk.getAllStarts();
    Map<Structure, LongSet> refs = chunk.getAllReferences();

    // With no starts and no references, no village can touch this chunk.
    if ((starts == null || starts.isEmpty()) && (refs == null || refs.isEmpty())) {
        return;
    }

    RotaConfig config = RotaConfig.get();
    RoadNetworkData networkData = RoadNetworkData.get(serverLevel);
    if (networkData == null) {
        return;
    }

    // 1. Extrai estruturas alvo de vilarejos no chunk atual
    Map<Structure, StructureStart> villageStarts = new HashMap<>();
    if (starts != null && !starts.isEmpty()) {
        for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
            Structure s = entry.getKey();
            ResourceLocation id = structureRegistry.getKey(s);
            if (id == null) continue;
            ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, id);
            Holder.Reference<Structure> h = structureRegistry.getHolder(key).orElse(null);
            // The holder may be null when the key has no registered holder; isVillage receives it
            // as is.
            if (config.isVillage(id, h)) {
                villageStarts.put(s, entry.getValue());
            }
        }
    }

    // 2. Busca referências distantes (caso a estrutura comece a gerar em outro chunk atravessando para este aqui)
    if (refs != null && !refs.isEmpty()) {
        for (Map.Entry<Structure, LongSet> entry : refs.entrySet()) {
            Structure s = entry.getKey();
            // A village that starts here is already known, so its reference list is skipped.
            if (villageStarts.containsKey(s)) continue;

            ResourceLocation id = structureRegistry.getKey(s);
            if (id == null) continue;
            ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, id);
            Holder.Reference<Structure> h = structureRegistry.getHolder(key).orElse(null);
            if (config.isVillage(id, h)) {
                // Pega o início da estrutura distante em um chunk carregado perto
                for (long packed : entry.getValue()) {
                    // Only the first loaded chunk holding a valid start is used; villages whose
                    // origin chunk is not reachable are skipped.
                    ChunkPos scp = new ChunkPos(packed);
                    ChunkAccess sc;
                    if (level instanceof ServerLevel scanLevel) {
                        sc = scanLevel.getChunkSource().getChunkNow(scp.x, scp.z);
                    } else {
                        // A generation region throws for a chunk outside its bounds, so such a
                        // start chunk counts as not reachable.
                        sc = level.hasChunk(scp.x, scp.z) ? level.getChunk(scp.x, scp.z) : null;
                    }
                    if (sc != null) {
                        StructureStart st = sc.getStartForStructure(s);
                        if (st != null && st.isValid()) {
                            villageStarts.put(s, st);
                            break;
                        }
                    }
                }
            }
        }
    }

    if (villageStarts.isEmpty()) return;

    // Varre cada vilarejo encontrado e o registra no cadastro
    for (Map.Entry<Structure, StructureStart> entry : villageStarts.entrySet()) {
        StructureStart start = entry.getValue();
        if (start == null || !start.isValid()) continue;

        Structure structure = entry.getKey();
        ResourceLocation structureId = structureRegistry.getKey(structure);
        if (structureId == null) continue;

        BoundingBox startBb = start.getBoundingBox();
        // The midpoint of the box, used as the village's lookup point. A box from x=100 to x=160
        // gives x=130.
        int scx = (startBb.minX() + startBb.maxX()) / 2;
        int scz = (startBb.minZ() + startBb.maxZ()) / 2;
        // The lookup point's Y is kept no lower than the minimum build height.
        BlockPos approxPos = new BlockPos(scx, Math.max(serverLevel.getMinBuildHeight(), startBb.minY()), scz);

        // The lookup comes before registering so that a village seen from several chunks is
        // registered once.
        StructureNode villageNode = networkData.findNearbyNode(approxPos);
        if (villageNode == null) {
            int pieceCount = start.getPieces().size();
            networkData.registerStructure(approxPos, structureId, pieceCount, true,
                    startBb.minX(), startBb.maxX(), startBb.minZ(), startBb.maxZ());
            // Looked up again because registerStructure returns nothing here.
            villageNode = networkData.findNearbyNode(approxPos);
        }

        if (villageNode != null) {
            // Atualiza as bordas da região da vila no cadastro
            villageNode.updateBounds(startBb.minX(), startBb.maxX(), startBb.minZ(), startBb.maxZ());

            List<StructureNode.PieceBox> pieceBoxes = new ArrayList<>();
            for (StructurePiece piece : start.getPieces()) {
                BoundingBox box = piece.getBoundingBox();
                // Cadastra apenas peças de pelo menos 4x4 de base e 3 de altura
                if (box.getXSpan() >= 4 && box.getZSpan() >= 4 && box.getYSpan() >= 3) {
                    pieceBoxes.add(new StructureNode.PieceBox(
                            box.minX(), box.minY(), box.maxX(), box.maxY(), box.minZ(), box.maxZ()
                    ));
                }
            }
            if (!pieceBoxes.isEmpty()) {
                villageNode.addPieces(pieceBoxes);
            }
            // The data is marked dirty even when no piece box was added, because the bounds may
            // have changed.
            networkData.setDirty(); // Marca os dados do cadastro para serem salvos
        }
    }
}

}
