package com.quameto.world.gen.feature;

import com.mojang.serialization.Codec;
import com.quameto.world.data.RoadNetworkData;
import com.quameto.world.data.RoadSegment;
import com.quameto.world.gen.RoadGenerator;
import com.quameto.world.gen.structures.SettlementTerracingService;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Feature que registra os vilarejos presentes no chunk e gera as estradas cadastradas
 * que atravessam esse chunk.
 */
public class RoadCarverFeature extends Feature<NoneFeatureConfiguration> {

    /**
     * Construtor padrão da feature.
     *
     * @param codec o codec para serialização da configuração (vazia)
     */
    public RoadCarverFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Always returns true, whether or not a road was drawn, so the feature never reports a failed
     * placement.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // The order matters: villages are recorded in the road data before any road is carved, so
        // roads drawn in this chunk can take them into account.
        WorldGenLevel level = context.level();
        ChunkPos chunkPos = new ChunkPos(context.origin());

        // Usa o próprio nível quando ele já é o ServerLevel, senão obtém o ServerLevel subjacente
        ServerLevel serverLevel = level instanceof ServerLevel serverCast ? serverCast : level.getLevel();

        // PRIMEIRO: registra no cadastro os vilarejos encontrados neste chunk
        SettlementTerracingService.terraceStructuresInChunk(level, chunkPos);

        // Obter dados de estradas cadastradas para o chunk
        RoadNetworkData networkData = RoadNetworkData.get(serverLevel);
        // A null or empty list means no stored road crosses this chunk; only the recorded villages
        // change in that case.
        List<RoadSegment> segments = networkData.getSegmentsForChunk(chunkPos);
        
        if (segments == null || segments.isEmpty()) {
            // Se não houver estrada neste chunk, saímos silenciosamente
            return true;
        }

        // Chama a rotina que desenha as estradas deste chunk
        RoadGenerator.generateInChunk(level, chunkPos);

        return true;
    }
}
