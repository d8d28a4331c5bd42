package com.quameto.pathfinding;

import com.quameto.config.RotaConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Pathfinder A* com suporte a 8 direções, heurística euclidiana ponderada,
 * penalidades de elevação/curva, detecção de Viadutos/Túneis,
 * amostragem adaptativa (step) e avaliação de Avoid Areas.
 */
@SuppressWarnings({"unused", "null"})
public class AStarPathfinder {

    // Logger for this class, used for the DEBUG messages about how each search ended.
    private static final System.Logger LOGGER = System.getLogger("rota_roads/pathfinding");

    // Direções: Ortogonais e Diagonais
    private static final int[][] DIRECTIONS = {
        {1, 0}, {-1, 0}, {0, 1}, {0, -1},   // Ortogonais (Leste, Oeste, Sul, Norte)
        {1, 1}, {1, -1}, {-1, 1}, {-1, -1}  // Diagonais (SE, NE, SW, NW)
    };

    // Caps the number of nodes taken from the open set. When it is reached, the search stops and
    // the route is built from the node that got closest to the goal.
    private static final int MAX_ITERATIONS = 2500;

    /**
     * Calcula o caminho ideal entre dois pontos 3D.
     *
     * @param start O ponto inicial parcial (X, Z e elevação predita ou planejada).
     * @param end O ponto final com elevação estimada pelo servidor.
     * @param sampler Amostrador de terreno para obter alturas reais do mundo.
     * @param params Parâmetros de custo e limiares de penalidade.
     * @return PathResult contendo a lista de waypoints densificados e adaptados ao terreno.
     */
    public static PathResult findPath(Point3D start, Point3D end,
                                      TerrainSampler sampler, PathfindingParameters params) {
        // Amostrar a altura real do terreno para os pontos inicial e final
        int startY = sampler.getHeight(start.x(), start.z());
        int endY = sampler.getHeight(end.x(), end.z());

        // Se a elevação inicial predita/planejada for maior que zero e for próxima ao terreno,
        // respeitamos a predição do usuário para a inclinação da rampa. Caso contrário, usamos a altura do terreno.
        if (start.y() > 0 && Math.abs(start.y() - startY) <= 8) {
            // A planned start height only wins when it is positive and within 8 blocks of the
            // sampled ground. For example, planned Y 70 over ground 66 keeps 70, but planned Y 80
            // over ground 66 falls back to 66.
            startY = start.y();
        }
        if (end.y() > 0 && Math.abs(end.y() - endY) <= 8) {
            endY = end.y();
        }

        Point3D realStart = new Point3D(start.x(), startY, start.z());
        Point3D realEnd = new Point3D(end.x(), endY, end.z());

        double directDist = realStart.horizontalDistanceTo(realEnd);
        if (directDist < 1.0) {
            // Start and end are in the same block column or next to it. A single waypoint is
            // returned and reported as success with zero cost.
            return new PathResult(List.of(realStart), false, 0.0, true, null);
        }

        // Amostragem Adaptativa (Step):
        // - Curtas (<100m): step=4 (Alta precisão para curvas acentuadas, casas e esquinas)
        // - Médias (100m-250m): step=8 (Equilíbrio)
        // - Longas (>250m): step=12, e >600m: step=16 (Ultra rápido)
        int step = (directDist > 600) ? 16 : (directDist > 250) ? 12 : (directDist > 100) ? 8 : 4;

        // Inicializar conjuntos A*
        PriorityQueue<Node> openSet = new PriorityQueue<>(Comparator.comparingDouble(n -> n.fCost));
        // This map stores the best g-cost found so far for each packed (x, z) cell, and a cell is
        // queued again whenever a cheaper arrival shows up.
        Map<Long, Double> bestGCosts = new HashMap<>();

        // The start node has direction (0, 0), so the curve cost is skipped on its first
        // expansion.
        Node startNode = new Node(realStart.x(), realStart.z(), realStart.y(), 0, calculateHeuristic(realStart.x(), realStart.z(), realStart.y(), realEnd, params), null, 0, 0, 0);
        openSet.add(startNode);
        bestGCosts.put(packCoord(realStart.x(), realStart.z()), 0.0);

        int iterations = 0;
        Node bestNode = startNode;
        // Tracks the closest horizontal distance to the goal seen over all polled nodes. It feeds
        // bestNode, the fallback route when the iteration cap is hit.
        double closestDist = Double.MAX_VALUE;

        while (!openSet.isEmpty() && iterations < MAX_ITERATIONS) {
            iterations++;
            // Nodes are never removed when a cheaper copy of the same cell is queued, so older,
            // costlier copies may still be polled and expanded.
            Node current = openSet.poll();

            // Rastrear o nó que chegou mais perto do destino final
            double distToEnd = Math.hypot(current.x - realEnd.x(), current.z - realEnd.z());
            // Strict "<" keeps the earliest polled node when several are equally close.
            if (distToEnd < closestDist) {
                closestDist = distToEnd;
                bestNode = current;
            }

            // Chegamos suficientemente perto do destino? (até 1.5 grids)
            if (distToEnd <= step * 1.5) {
                // The tunnel flag comes from the running maximum carried along this node's chain
                // of parents, not from the whole search; a threshold of zero or less means no tunnels.
                boolean isTunnel = params.tunnelCostThreshold() > 0 && current.maxLocalObstacleCost >= params.tunnelCostThreshold();
                List<Point3D> waypoints = reconstructPath(current, realEnd, isTunnel, sampler, step, params);
                LOGGER.log(System.Logger.Level.DEBUG, "Caminho calculado com sucesso em {0} iterações. Pontos: {1}, Túnel: {2}", iterations, waypoints.size(), isTunnel);
                return new PathResult(waypoints, isTunnel, current.gCost, true, null);
            }

            // Explorar vizinhos
            for (int[] dir : DIRECTIONS) {
                // Neighbours are one grid step away. Diagonals move step blocks on both axes, so
                // their horizontal length is step * sqrt(2), e.g. about 5.66 for step 4.
                int nx = current.x + dir[0] * step;
                int nz = current.z + dir[1] * step;
                long key = packCoord(nx, nz);

                // The terrain is sampled for every neighbour, even ones that are later skipped as
                // avoid areas.
                int ny = sampler.getHeight(nx, nz);

                // Calcular custo de deslocamento horizontal
                var baseDist = Math.hypot(dir[0] * step, dir[1] * step);

                // Custo de Elevação (Escalonado)
                int deltaY = Math.abs(ny - current.y);
                // Rise over horizontal run. With step 4 on an orthogonal move, deltaY 1 gives
                // 0.25, which lands in the second tier. deltaY 2 gives 0.5, which lands in the
                // steepest tier with its quadratic term.
                var slope = deltaY / baseDist;
                var elevationCost = 0.0;
                if (slope <= 0.10d) {
                    elevationCost = deltaY * (params.elevationPenalty() * 0.5d);
                } else if (slope <= 0.25d) {
                    elevationCost = deltaY * params.elevationPenalty() + (slope * 10.0d);
                } else if (slope <= 0.40d) {
                    elevationCost = deltaY * (params.elevationPenalty() * 2.5d) + (Math.pow(deltaY, 1.6d) * 3.0d) + (slope * 25d);
                } else {
                    elevationCost = deltaY * (params.elevationPenalty() * 5.0d) + (Math.pow(deltaY, 2.0d) * 4.0d) + (slope * 50d);
                }

                // Penalidade severa de viaduto elevado excessivo.
                // O jogador deve pontuar a rampa com nós de inclinação se a rua precisar passar muito acima do solo.
                int maxEndpointY = Math.max(realStart.y(), realEnd.y());
                // Climbs up to 2 blocks above the higher endpoint are not penalised. Above that,
                // the whole overClimb is charged, so a neighbour at maxEndpointY + 3 pays 15 +
                // 3^1.4 * 2.5.
                if (ny > maxEndpointY + 2) {
                    int overClimb = ny - maxEndpointY;
                    // Penaliza exponencialmente para evitar viadutos irreais na tangente
                    elevationCost += (overClimb * 5.0d) + (Math.pow(overClimb, 1.4d) * 2.5d);
                }

                // Penalidade de altitude extrema (acima de Y=80)
                if (ny > 80) {
                    // This is added on top of any slope penalty. A neighbour at Y 90 adds 35.
                    elevationCost += (ny - 80) * 3.5d; // Evita cortes absurdos em grandes montanhas
                }

                // Remodelagem de Ravinas e Túneis:
                // Se detectarmos um desnível brusco (>= threshold), remodelamos a linha do caminho,
                // mantendo o ponto próximo de current.y (simulando um túnel reto/inclinado),
                // e aplicamos um custo proporcional à distância para o A* evitar túneis muito longos.
                int effectiveNy = ny;
                // isTunnelStep marks that this particular move was converted into a tunnel.
                boolean isTunnelStep = false;
                // Tunnel state is inherited through maxLocalObstacleCost. Once a node reaches the
                // threshold, every descendant stays at or above it, because the cost is only ever
                // combined with max.
                boolean isInsideTunnel = (current.maxLocalObstacleCost >= params.tunnelCostThreshold());
                var shouldTunnel = false;

                // A threshold of zero or less turns tunnel steering off completely.
                if (params.tunnelCostThreshold() > 0) {
                    if (isInsideTunnel) {
                        // Já estamos dentro de um túnel. Continue no túnel enquanto
                        // o terreno estiver mais de 2 blocos acima da altura atual.
                        shouldTunnel = ny > current.y + 2;
                    } else {
                        // Não estamos em túnel. Inicie um túnel se:
                        // 1. O custo natural de elevação exceder o limite normal.
                        // 2. Ou se estivermos em terreno alto (Y >= 78) e o topo for >= 3 blocos mais alto que o chão.
                        // 3. Ou se o topo for >= 5 blocos mais alto que o chão (barreira terrestre clara).
                        shouldTunnel = elevationCost >= params.tunnelCostThreshold() ||
                                       (ny >= 78 && (ny - current.y) >= 3) ||
                                       (ny - current.y) >= 5;
                    }
                }

                if (shouldTunnel) {
                    // Alinhamos ny em direção ao ponto final (realEnd.y) em vez de simplesmente travá-lo em current.y.
                    // Isso garante que o túnel sempre suba ou desça graduadamente até alcançar o endY.
                    int gradeDirection = Integer.compare(realEnd.y(), current.y);
                    // A tunnel step changes Y by at most one block, towards the end height. Long
                    // climbs inside a tunnel therefore take many steps, and the heuristic keeps
                    // charging for the vertical gap that remains.
                    effectiveNy = current.y + gradeDirection;

                    // Custo do túnel: 1.15x a distância horizontal.
                    // Como o túnel é reto, não adicionamos custo quadrático de inclinação.
                    elevationCost = baseDist * 1.15d;
                    isTunnelStep = true;
                }

                // Custo de Curva (Proporcional ao ângulo de virada e ao comprimento)
                var curveCost = 0.0d;
                // The first move from the start carries no turn cost, since there is no previous
                // direction to compare against. This check also avoids dividing by a zero
                // magnitude.
                if (current.dirX != 0 || current.dirZ != 0) {
                    var dot = current.dirX * dir[0] + current.dirZ * dir[1];
                    var mag1 = Math.hypot(current.dirX, current.dirZ);
                    var mag2 = Math.hypot(dir[0], dir[1]);
                    var cosAngle = dot / (mag1 * mag2);
                    // The factor (1 - cos) is 0 going straight, about 0.29 for a 45° turn, 1 for
                    // 90° and 2 for a full reversal. It is then scaled by the step length.
                    curveCost = (1.0d - cosAngle) * params.curvePenalty() * baseDist;
                }

                // Custo de Água (Detecção de Água / Criação de Pontes)
                var waterCost = 0.0d;
                // The water test uses effectiveNy, so a tunnel step under sea level but below
                // ground still counts as water when the sampler reports water there.
                if (effectiveNy <= 63 && sampler.isWater(nx, nz)) {
                    waterCost = params.bridgePreference() ? baseDist * 1.2 : baseDist * 18.0d;
                }

                // Custo de Áreas de Exclusão/Evitar (Avoid Areas)
                var avoidCost = 0.0d;
                // Avoid areas are not priced here. A neighbour inside one is simply dropped,
                // unless it lies within 1.5 grid steps of either endpoint.
                if (sampler.isAvoidArea(nx, nz)) {
                    // Só bloquear se não estivermos em um raio de 1.5 passos do início ou fim do pathfinding atual.
                    // Isso evita que o pathfinding falhe ou seja repelido enquanto processa áreas de evitação demolidas que são a meta ou as extremidades.
                    boolean isNearDestination = Math.hypot(nx - realEnd.x(), nz - realEnd.z()) <= step * 1.5;
                    // This uses the same 1.5-step radius as the goal test. With step 4, that is 6
                    // blocks.
                    boolean isNearOrigin = Math.hypot(nx - realStart.x(), nz - realStart.z()) <= step * 1.5;

                    if (!isNearDestination && !isNearOrigin) {
                        // Área de evitação (prédio ou estrada legada a ser demolida pertencente a outro projeto).
                        // Como a meta para o pathfinding DEVE ser um ponto válido na rua alvo, nós marcamos isso como
                        // intransponível para a exploração pura, evitando rotas que demolam estruturas adjacentes.
                        continue;
                    }
                }

            // Suavização de Divergência com Estradas Existentes ("Gravidade Suave"):
            // Em vez de anular penalidades severas por completo, fornece um desconto que encoraja
            // as rotas a grudarem em estradas antigas, sem anular por completo o custo de elevação.
            var roadDist = sampler.getExistingRoadDistance(nx, nz, 16.0);
            double stepCost;
            if (roadDist <= 16.0) {
                // p goes from 0 at the edge of the 16-block radius to 1 directly on a road.
                double p = (16.0 - roadDist) / 16.0;
                // Gravidade Suave Quadrática: atração muito forte quando a até 1-2 blocos (p -> 1),
                // e decai suavemente de acordo com a ponderação da distância horizontal.
                // Nota: cappamos em 0.85 para garantir que um atalho não receba desconto excessivo.
                double roadMultiplier = 1.0 - 0.85 * (p * p);

                // Aplicamos o bônus/multiplicador à distância base,
                // priorizando caminhos atrelados às vias existentes e suavizando, sem anular,
                // o impacto das penalidades de elevação.
                stepCost = (baseDist * roadMultiplier) + (elevationCost * (1.0 - 0.9 * p));

                // Até 6 blocos de uma estrada existente, os custos de curva e de água são ignorados;
                // acima disso, são reduzidos conforme a proximidade.
                if (roadDist <= 6.0) {
                    curveCost = 0.0d;
                    waterCost = 0.0d;
                } else {
                    // At roadDist 10, p is 0.375, so curve and water costs are kept at about 81%.
                    stepCost += (curveCost + waterCost) * (1.0 - 0.5 * p); // redução de 0.5x a 1.0x conforme p
                }

                if (sampler.isAvoidArea(nx, nz)) {
                    stepCost += avoidCost;
                }
            } else {
                // Caminho Livre: somatório integral das penalidades físicas e de desvios
                stepCost = baseDist + elevationCost + curveCost + waterCost + avoidCost;
            }

            var newGCost = current.gCost + stepCost;              // Verificar se já visitamos esse ponto com um custo menor ou igual
            Double existingG = bestGCosts.get(key);
            // The negated "<=" lets a new cost replace the stored one only when it is strictly
            // lower. An equal cost does not requeue the cell.
            if (existingG == null || !(existingG <= newGCost)) {
                bestGCosts.put(key, newGCost);

                double hCost = calculateHeuristic(nx, nz, effectiveNy, realEnd, params);
                // Tunnel steps record exactly the threshold, so they flag descendants as inside a
                // tunnel without inflating the recorded climb.
                var obstacleCost = Math.max(current.maxLocalObstacleCost, isTunnelStep ? params.tunnelCostThreshold() : elevationCost);

                Node neighbor = new Node(nx, nz, effectiveNy, newGCost, hCost, current, dir[0], dir[1], obstacleCost);
                openSet.add(neighbor);
            }
            }
        }

        // Sem rota até o destino: usa o nó mais próximo do destino como rota projetada.
        var failReason = "Limite de iterações atingido (" + iterations + "/" + MAX_ITERATIONS + ")";

        LOGGER.log(System.Logger.Level.DEBUG, "Pathfinding não encontrou rota ótima entre {0} e {1}: {2}. Usando rota projetada.", realStart, realEnd, failReason);

        // As in the success branch, the fallback flag comes from the best node's own chain.
        boolean isTunnel = params.tunnelCostThreshold() > 0 && bestNode.maxLocalObstacleCost >= params.tunnelCostThreshold();
        List<Point3D> fallbackWaypoints = reconstructPath(bestNode, realEnd, isTunnel, sampler, step, params);
        return new PathResult(fallbackWaypoints, isTunnel, bestNode.gCost, false, failReason);
    }    /**
     * Heurística A* com fator de peso para acelerar a busca.
     */
    private static double calculateHeuristic(int x, int z, int y, Point3D target, PathfindingParameters params) {
        // Horizontal distance plus the vertical gap weighted by the elevation penalty, all
        // multiplied by 1.15. Because of this factor the estimate can exceed the true remaining
        // cost, so the route found is not guaranteed to be the cheapest.
        double horizontalDist = Math.hypot(target.x() - x, target.z() - z);
        int verticalDist = Math.abs(target.y() - y);
        // Peso de 1.15 para acelerar o algoritmo em espaços abertos, aceitando sub-otimalidade mínima
        return (horizontalDist + verticalDist * params.elevationPenalty()) * 1.15;
    }

    /**
     * Reconstrói o caminho do fim para o começo e interpola pontes/túneis.
     */
    private static List<Point3D> reconstructPath(Node endNode, Point3D target, boolean isTunnel, TerrainSampler sampler, int step, PathfindingParameters params) {
        List<Point3D> path = new ArrayList<>();
        Node curr = endNode;
        while (curr != null) {
            // Nodes are collected from the goal back to the start through their parent links, then
            // reversed.
            path.add(new Point3D(curr.x, curr.y, curr.z));
            curr = curr.parent;
        }
        Collections.reverse(path);

        // Acrescentar o alvo exato como último waypoint
        if (!path.isEmpty()) {
            Point3D last = path.get(path.size() - 1);
            // Equality here is a record comparison of x, y and z. A grid node at the target's
            // column but a different Y still gets the exact target appended after it.
            if (!last.equals(target)) {
                path.add(target);
            }
        }

        // Interpolar os blocos entre o grid de amostragem (step) para densificar o caminho
        List<Point3D> densified = densifyPath(path, isTunnel, sampler);

        // Adaptar o caminho projetado seguindo a topografia do terreno:
        // 1. Preserva e extende pontes planejadas.
        // 2. Previne afundamentos perigosos sob a superfície dentro de trechos de terra cruzados.
        // 3. Suaviza inclinações quebradas.
        return adaptPathToTerrainSurface(densified, sampler, params.minBlocksPerElevationStep());
    }

    // Rewrites only Y, keeping every x and z. The result always has the same number of points as
    // the input, and lists with fewer than two points are returned unchanged.
    private static List<Point3D> adaptPathToTerrainSurface(List<Point3D> densified, TerrainSampler sampler, int minBlocksPerStep) {
        if (densified == null || densified.size() < 2) {
            return densified;
        }

        int n = densified.size();
        int[] rawElevations = new int[n];
        boolean[] isTunnel = new boolean[n];

        // Amostra a altura real da superfície e detecta túneis (ravinas/montanhas)
        for (int i = 0; i < n; i++) {
            Point3D p = densified.get(i);
            int naturalH = sampler.getHeight(p.x(), p.z());

            // Se o ponto estiver >= 5 blocos abaixo da superfície natural e estiver em Y >= 60,
            // mantemos a altura projetada e marcamos o ponto como túnel.
            if ((naturalH - p.y()) >= 5 && p.y() >= 60) {
                // The projected height is kept only when it is at least 5 below the sampled
                // surface and at or above Y 60. All other points take the surface height.
                rawElevations[i] = p.y(); // Altura do Túnel
                isTunnel[i] = true;
            } else {
                rawElevations[i] = naturalH;
            }
        }

        // ---------------------------------------------------------
        // Detecção de segmentos de água e pontes
        // ---------------------------------------------------------
        int seaLevel = 63;
        int maxBridgeAbove = 2;
        int minWidth = 5;
        int minDepth = 2;
        // The defaults above stay in effect when the config is missing or its lookup throws.
        try {
            RotaConfig cfg = RotaConfig.get();
            if (cfg != null) {
                maxBridgeAbove = cfg.waterBridgeHeightAboveWater;
                minWidth = cfg.minWaterWidthForBridge;
                minDepth = cfg.minWaterDepthForBridge;
            }
        } catch (Throwable ignored) {}

        int bridgeDeckY = seaLevel + maxBridgeAbove;

        int iWater = 0;
        while (iWater < n) {
            Point3D pt = densified.get(iWater);
            // A point counts as water if the sampler says so or if its surface is at or below sea
            // level (63).
            boolean isWaterAtPt = sampler.isWater(pt.x(), pt.z()) || (rawElevations[iWater] <= seaLevel);
            if (isWaterAtPt) {
                int startWater = iWater;
                int maxWaterDepth = 0;
                while (iWater < n) {
                    Point3D p = densified.get(iWater);
                    boolean water = sampler.isWater(p.x(), p.z()) || (rawElevations[iWater] <= seaLevel);
                    if (!water) break;

                    int depth = sampler.getWaterDepth(p.x(), p.z());
                    if (depth > maxWaterDepth) {
                        maxWaterDepth = depth;
                    }
                    iWater++;
                }
                int endWater = iWater - 1;
                int waterWidth = endWater - startWater + 1;

                // A run touching either end of the list uses sea level + 1 as the missing shore.
                // Both shores are raised to at least sea level + 1.
                int shoreY1 = startWater > 0 ? rawElevations[startWater - 1] : seaLevel + 1;
                int shoreY2 = endWater < n - 1 ? rawElevations[endWater + 1] : seaLevel + 1;
                shoreY1 = Math.max(seaLevel + 1, shoreY1);
                shoreY2 = Math.max(seaLevel + 1, shoreY2);

                // Uma linha de água é elevada (ponte) se e SOMENTE se tiver largura mínima (>= minWidth, padrão 5)
                // e profundidade mínima (>= minDepth, padrão 2) de forma contígua.
                // Caso contrário, a rota é interpolada entre as margens, acima do nível do mar.
                boolean isBridge = (waterWidth >= minWidth) && (maxWaterDepth >= minDepth);

                if (!isBridge) {
                    for (int k = startWater; k <= endWater; k++) {
                        // A one-point run gets t = 0, which puts it at the first shore's height.
                        double t = (endWater > startWater) ? (double) (k - startWater) / (endWater - startWater) : 0.0;
                        rawElevations[k] = (int) Math.round(shoreY1 + t * (shoreY2 - shoreY1));
                        rawElevations[k] = Math.max(seaLevel + 1, rawElevations[k]);
                    }
                } else {
                    for (int k = startWater; k <= endWater; k++) {
                        rawElevations[k] = bridgeDeckY;
                    }

                    // Rampas de Acesso (Ascent/Descent Ramps):
                    int approachSpan = Math.min(8, startWater);
                    // stepUp is 1, 1, 2, 2, 3, 3, 4, 4 for a = 1..8, so the approach rises at most
                    // 1 block every 2 points from the deck. Points already below that limit are
                    // left as they are.
                    for (int a = 1; a <= approachSpan; a++) {
                        int idx = startWater - a;
                        int stepUp = (a + 1) / 2;
                        if (rawElevations[idx] > bridgeDeckY + stepUp) {
                            rawElevations[idx] = bridgeDeckY + stepUp;
                        }
                    }

                    // The exit span is limited by the points left after the run, in the same way
                    // that the approach span is limited by startWater.
                    int exitSpan = Math.min(8, n - 1 - endWater);
                    for (int a = 1; a <= exitSpan; a++) {
                        int idx = endWater + a;
                        int stepUp = (a + 1) / 2;
                        if (rawElevations[idx] > bridgeDeckY + stepUp) {
                            rawElevations[idx] = bridgeDeckY + stepUp;
                        }
                    }
                }
            } else {
                iWater++;
            }
        }

        // Corrige e conecta ravinas profundas na superfície onde não era um túnel
        // Por exemplo, ravinas naturais não cobertas de até 14 passos de grade.
        int maxRavineWidth = 14;
        // A ravine starts where a point is at least 6 below its left neighbour. Its right edge
        // must be within 3 of that left height and must rise at least 4 above the point just
        // before it.
        for (int i = 1; i < n - 2; i++) {
            int leftY = rawElevations[i - 1];
            // Se o ponto atual estiver bem abaixo do ponto à esquerda (ravina detectada)
            if (rawElevations[i] <= leftY - 6) {
                // Procura por uma borda direita de largura razoável (até maxRavineWidth) que esteja em altura compatível
                for (int j = i + 1; j < Math.min(n, i + maxRavineWidth); j++) {
                    int rightY = rawElevations[j];
                    // Altura compatível com a entrada (diferença <= 3)
                    if (Math.abs(rightY - leftY) <= 3 && rawElevations[j - 1] <= rightY - 4) {
                        // Encontrou a borda direita! Conecta a ravina com rampa/ponte linear
                        for (int k = i; k < j; k++) {
                            // t counts from the left rim at i - 1. For example, with i = 3 and j =
                            // 6, t is 1/4, 2/4 and 3/4 for k = 3, 4 and 5.
                            double t = (double) (k - (i - 1)) / (j - (i - 1));
                            rawElevations[k] = (int) Math.round(leftY + t * (rightY - leftY));
                        }
                        // After the jump, the loop's i++ resumes just past the right edge.
                        i = j; // Avança o cursor para a borda direita
                        break;
                    }
                }
            }
        }

        // Detecção de Montanhas de Passagem e Túneis
        // Procura sub-segmentos de até maxTunnelLength pontos que sobem ao menos minTunnelOverhead
        // blocos acima do ponto de entrada e voltam a uma altura compatível, trocando a elevação
        // desses pontos pela linha reta entre as extremidades (túnel escavado na rocha).
        int minTunnelOverhead = 6; // Altura mínima de sobrenível (>= 6 blocos) para caçar cristas altas
        int maxTunnelLength = 380;  // Comprimento máximo do túnel, em pontos

        // Points already marked as tunnel are never used as the start of a new tunnel.
        for (int i = 1; i < n - 6; i++) {
            if (isTunnel[i]) continue; // Já é túnel

            int leftY = rawElevations[i - 1];
            int peakOverhead = 0;
            int tunnelEnd = -1;

            // Procura por um ponto j a partir de i+4 (garante que a crista tenha pelo menos 5 blocos de extensão)
            for (int j = i + 4; j < Math.min(n - 1, i + maxTunnelLength); j++) {
                int dist = j - (i - 1); // diferença horizontal total entre leftY e j
                int overhead = rawElevations[j] - leftY;
                if (overhead > peakOverhead) {
                    peakOverhead = overhead;
                }

                // Candidato a saída: a crista já atingiu minTunnelOverhead e o ponto 'j'
                // está a uma diferença de altura de no máximo 4 + 12% da distância.
                int rightY = rawElevations[j];
                // The allowed rise between entry and exit grows with length. Over 50 points it is
                // 4 + 6 = 10 blocks.
                double maxRise = 4.0d + (dist * 0.12d); // Limite suave calculado pela inclinação natural da montanha
                if (peakOverhead >= minTunnelOverhead && Math.abs(rightY - leftY) <= maxRise) {
                    // This is the straight line from i - 1 evaluated one point before its end.
                    // With leftY 70, rightY 74 and dist 4, it rounds 70 + 0.8 * 4 = 73.2 down to
                    // 73.
                    int gradeAtJ = (int) Math.round(leftY + (double)(dist) / (dist + 1) * (rightY - leftY));
                    int overheadAtJ = rightY - gradeAtJ;

                    // O túnel termina em j se a linha reta já estiver próxima do terreno em j,
                    // ou se o terreno não voltar a subir logo após j.
                    if (overheadAtJ <= 3 || (j < n - 1) && rawElevations[j + 1] <= rightY + 1) {
                        tunnelEnd = j;
                        break;
                    }
                }
            }

            if (tunnelEnd > i && peakOverhead >= minTunnelOverhead) {
                int rightY = rawElevations[tunnelEnd];
                // Rebaixa todos os pontos internos para formar uma linha reta de túnel suave
                for (int k = i; k < tunnelEnd; k++) {
                    double t = (double) (k - (i - 1)) / (tunnelEnd - (i - 1));
                    int tunnelY = (int) Math.round(leftY + t * (rightY - leftY));
                    // Only points above the straight line are lowered and marked as tunnel. Lower
                    // points keep their height and are not marked.
                    if (rawElevations[k] > tunnelY) {
                        rawElevations[k] = tunnelY;
                        isTunnel[k] = true;
                    }
                }
                i = tunnelEnd; // Retoma a iteração após o túnel reparado
            }
        }

        // Aplica suavização móvel em toda a espinha dorsal
        // A janela de ±5 pontos evita inclinações ou depressões abruptas (redução do ripple vertical).
        // Pontos de túnel não são suavizados nem entram na média.
        int window = 5;
        int[] smoothed = new int[n];
        // Non-tunnel points take the mean of up to 11 neighbours (±5) that are not tunnels. Near
        // the list ends, fewer points enter the mean.
        for (int i = 0; i < n; i++) {
            if (isTunnel[i]) {
                smoothed[i] = rawElevations[i];
            } else {
                int sum = 0;
                int count = 0;
                for (int k = -window; k <= window; k++) {
                    int idx = i + k;
                    if (idx >= 0 && idx < n && !isTunnel[idx]) {
                        sum += rawElevations[idx];
                        count++;
                    }
                }
                smoothed[i] = count > 0 ? (int) Math.round((double) sum / count) : rawElevations[i];
            }
        }

        // Preserva estritamente a altura nos waypoints extremos (início e fim da rota),
        // sem ser atenuada pela janela móvel.
        smoothed[0] = rawElevations[0];
        // The endpoints bypass the average so they keep their raw heights.
        smoothed[n - 1] = rawElevations[n - 1];

        // Aplicação da restrição de distância mínima de elevação (minBlocksPerStep):
        // cada mudança de 1 bloco exige minStep blocos planos antes; ao inverter a direção
        // em menos de 5 blocos desde a última mudança, exige minStep + 2.
        int minStep = Math.max(2, minBlocksPerStep);
        int[] finalY = new int[n];
        finalY[0] = smoothed[0];

        int flatBlocks = 0;
        int lastDirection = 0; // 1 = subindo, -1 = descendo, 0 = inicial
        int directionHold = 0;

        for (int i = 1; i < n; i++) {
            int targetY = smoothed[i];
            int prevY = finalY[i - 1];

            if (targetY > prevY) {
                // Tenta subir 1 bloco
                int requiredFlat = (lastDirection < 0 && directionHold < 5) ? minStep + 2 : minStep;
                if (flatBlocks >= requiredFlat) {
                    // Y changes by at most 1 per point here, so the stair can fall behind a steep
                    // target. The end correction below closes the gap.
                    finalY[i] = prevY + 1;
                    flatBlocks = 0;
                    lastDirection = 1;
                    directionHold = 0;
                } else {
                    finalY[i] = prevY;
                    flatBlocks++;
                    directionHold++;
                }
            } else if (targetY < prevY) {
                // Tenta descer 1 bloco
                int requiredFlat = (lastDirection > 0 && directionHold < 5) ? minStep + 2 : minStep;
                if (flatBlocks >= requiredFlat) {
                    finalY[i] = prevY - 1;
                    flatBlocks = 0;
                    lastDirection = -1;
                    directionHold = 0;
                } else {
                    finalY[i] = prevY;
                    flatBlocks++;
                    directionHold++;
                }
            } else {
                finalY[i] = prevY;
                flatBlocks++;
                directionHold++;
            }
        }

        // Garante que o último ponto alcance exatamente a altura final (endY),
        // distribuindo a diferença restante linearmente no trecho final.
        int endDiff = smoothed[n - 1] - finalY[n - 1];
        if (endDiff != 0) {
            // Example: endDiff 3 with minStep 2 spreads the correction over 12 points. The span is
            // capped at n - 1, so the first point is never moved.
            int adjustSpan = Math.min(n - 1, Math.max(minStep, Math.abs(endDiff) * minStep * 2));
            int startAdjust = n - 1 - adjustSpan;
            for (int i = startAdjust; i < n; i++) {
                double t = (double) (i - startAdjust) / adjustSpan; // 0.0 em startAdjust até 1.0 em n - 1
                finalY[i] += (int) Math.round(t * endDiff);
            }
        }

        // Aplicação das Rampas de Elevação nas bordas da ponte:
        // pontos sobre a água ficam na altura do tabuleiro, e as margens antes e depois
        // são limitadas a subir 1 bloco a cada 2 pontos a partir do tabuleiro.
        int[] rampFinalY = new int[n];

        // Primeiro, copiamos as alturas e resolvemos conflitos, favorecendo a ponte (prioridade 1)
        for (int i = 0; i < n; i++) {
            Point3D p = densified.get(i);
            boolean isWater = sampler.isWater(p.x(), p.z());
            if (isWater) {
                // Points the sampler marks as water are forced back onto the deck height,
                // overriding smoothing and the stair pass. This holds even for runs that were too
                // narrow or shallow to count as bridges.
                rampFinalY[i] = bridgeDeckY;
            } else {
                rampFinalY[i] = finalY[i];
            }
        }

        for (int i = 1; i < n; i++) {
            // An entry is a step down onto the deck from more than 1 block above it. The 8 points
            // before it are then capped using the same 1-per-2 ramp as above.
            if (rampFinalY[i] == bridgeDeckY && rampFinalY[i-1] > bridgeDeckY + 1) {
                // Entrada
                for (int back = 1; back <= 8; back++) {
                    int idx = i - back;
                    if (idx < 0) break;
                    int stepUp = (back + 1) / 2;
                    if (rampFinalY[idx] > bridgeDeckY + stepUp) {
                        rampFinalY[idx] = bridgeDeckY + stepUp;
                    }
                }
            } else if (rampFinalY[i-1] == bridgeDeckY && rampFinalY[i] > bridgeDeckY + 1) {
                // Saída
                for (int fwd = 0; fwd <= 7; fwd++) {
                    int idx = i + fwd;
                    if (idx >= n) break;
                    // The exit ramp includes point i itself. stepUp is 1, 1, 2, 2, 3, 3, 4, 4 for
                    // fwd = 0..7.
                    int stepUp = (fwd + 2) / 2;
                    if (rampFinalY[idx] > bridgeDeckY + stepUp) {
                        rampFinalY[idx] = bridgeDeckY + stepUp;
                    }
                }
            }
        }
        // The ramp pass runs last, after the end-height correction, so it can still lower the
        // final points.
        finalY = rampFinalY;

        // Projeta as alturas corrigidas na lista densificada e retorna
        List<Point3D> result = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Point3D p = densified.get(i);
            result.add(new Point3D(p.x(), finalY[i], p.z()));
        }

        return result;
    }

    /**
     * Preenche o espaço entre os nós de grid (ex.: grid de 4 blocos) com interpolação em linha reta.
     * Garante que o traçado de 1 bloco exato no WebMap não fique com buracos/gaps entre waypoints de grid!
     */
    private static List<Point3D> densifyPath(List<Point3D> rawPath, boolean isTunnel, TerrainSampler sampler) {
        // Lists with fewer than two points are returned as they are.
        if (rawPath.size() < 2) return rawPath;
        
        List<Point3D> densified = new ArrayList<>();
        densified.add(rawPath.get(0));

        for (int i = 0; i < rawPath.size() - 1; i++) {
            Point3D p1 = rawPath.get(i);
            Point3D p2 = rawPath.get(i + 1);

            int dx = p2.x() - p1.x();
            int dz = p2.z() - p1.z();
            // Chebyshev length: one point is produced per block along the longer axis, so a
            // diagonal step of 4 yields 4 points.
            int maxDist = Math.max(Math.abs(dx), Math.abs(dz));

            // Neighbouring points are copied without interpolation.
            if (maxDist <= 1) {
                densified.add(p2);
                continue;
            }

            for (int s = 1; s <= maxDist; s++) {
                double t = (double) s / maxDist;
                int ix = (int) Math.round(p1.x() + t * dx);
                int iz = (int) Math.round(p1.z() + t * dz);
                int iy = (int) Math.round(p1.y() + t * (p2.y() - p1.y()));

                Point3D interp = new Point3D(ix, iy, iz);
                Point3D last = densified.get(densified.size() - 1);
                // Rounding can repeat the previous column. Only the first point of a column is
                // kept, so no two consecutive points share an x and z.
                if (interp.x() != last.x() || interp.z() != last.z()) {
                    densified.add(interp);
                }
            }
        }
        return densified;
    }

    /**
     * Aplica um gradiente suave e contínuo de altura através de um túnel (rampa de descida/subida).
     */
    private static List<Point3D> applyTunnelGradient(List<Point3D> rawPath) {
        List<Point3D> smoothed = new ArrayList<>();
        int n = rawPath.size();
        Point3D start = rawPath.get(0);
        Point3D end = rawPath.get(n - 1);

        for (int i = 0; i < n; i++) {
            Point3D p = rawPath.get(i);
            double t = (double) i / (n - 1);
            // Linear interpolate Y
            int tunnelY = (int) Math.round(start.y() + t * (end.y() - start.y()));
            smoothed.add(new Point3D(p.x(), tunnelY, p.z()));
        }
        return smoothed;
    }

    private static long packCoord(int x, int z) {
        // The z value is masked to 32 bits so that its sign bit cannot spill into the upper half.
        // For example, x = 1 and z = -1 pack to 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Classe interna para representar nós na fila de prioridade do A*.
     */
    private static class Node {

        final int x;
        final int z;
        final int y;
        final double gCost;
        final double hCost;
        final double fCost;
        final Node parent;
        final int dirX;
        /**
         * dirX and dirZ are the unit direction (-1, 0 or 1) of the move that reached this node,
         * and (0, 0) for the start node.
         */
        final int dirZ;
        final double maxLocalObstacleCost;

        Node(int x, int z, int y, double gCost, double hCost, Node parent, int dirX, int dirZ, double maxLocalObstacleCost) {
            this.x = x;
            this.z = z;
            this.y = y;
            this.gCost = gCost;
            this.hCost = hCost;
            this.fCost = gCost + hCost;
            this.parent = parent;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.maxLocalObstacleCost = maxLocalObstacleCost;
        }
    }
}
