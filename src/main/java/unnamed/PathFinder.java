/*
 * Finds a shortest route over one walk map that init binds. All state is static, so only one map
 * and one search are live at a time. init sizes the per-tile buffers. findPath clears and reuses
 * those buffers on every call and leaves its result in path, which getPathLength and getCell then
 * read. The occupied marks from markVisited stay in force across searches until a caller sets
 * visitedCount to 0, or release does.
 */
package unnamed;

/**
 * A* search over the walk layer (GameScreen.tileMap: row-major, mapW tiles per row, tile index
 * x + y * mapW). A tile whose low nibble equals wallValue is blocked, as in GameScreen.checkMove,
 * and so is every tile given to markVisited since visitedCount was last set to 0. A found path is
 * kept goal first: getCell(0) is the goal and getCell(getPathLength() - 1) the start cell.
 */
public final class PathFinder {

    // Column and row steps: the four straight moves in dirOffsets order, then the diagonals.
    private static final int[][] STEPS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 }, { 1, 1 }, { 1, -1 }, { -1, -1 }, { -1, 1 } };

    /**
     * Public so that callers can reset it to 0 to drop the occupied marks. The visited array
     * itself keeps its grown size.
     */
    public static int visitedCount;
    /**
     * Starts at 16 entries and doubles when full, for example 16 to 32.
     */
    private static int[] visited = new int[16];

    private static int mapW;
    private static int mapH;
    private static byte[] walkMap;
    private static int straightCost;
    private static int diagonalCost;
    private static int heuristicScale;
    private static int directions;
    private static int wallValue;

    /**
     * cost and parent are indexed by tile. open is an unsorted list of open tile indexes. A tile
     * enters open only on its 0 to 1 state change, so openCount never exceeds width*height.
     */
    private static int[] cost;
    private static int[] parent;
    private static byte[] state;
    private static int[] open;
    private static short[][] path;

    /**
     * Binds a map. straight and diagonal are the step costs, heuristic scales the Manhattan
     * estimate, dirs is 4 (straight moves only) or 8, and wall is the blocking low-nibble value.
     */
    public static void init(int width, int height, byte[] tiles, int straight, int diagonal, int heuristic, int dirs, int wall) {
        mapW = width;
        mapH = height;
        walkMap = tiles;
        straightCost = straight;
        diagonalCost = diagonal;
        heuristicScale = heuristic;
        directions = dirs;
        wallValue = wall;
        // Every buffer holds width*height entries. findPath reads tiles up to that same index, so
        // tiles must be at least that long.
        cost = new int[width * height];
        parent = new int[width * height];
        state = new byte[width * height];
        open = new int[width * height];
        path = null;
    }

    public static void markVisited(int tileIndex) {
        if (visitedCount == visited.length) {
            int[] grown = new int[visitedCount * 2];
            System.arraycopy(visited, 0, grown, 0, visitedCount);
            visited = grown;
        }
        visited[visitedCount++] = tileIndex;
    }

    /**
     * Searches from cell (sx, sy) to the first cell within reach steps (Manhattan) of (tx, ty);
     * reach 0 means the target cell itself. With areaW and areaH both above 0 the search keeps to
     * the cells areaX..areaX+areaW-1, areaY..areaY+areaH-1. Returns false, with no path, when no
     * cell qualifies.
     */
    public static boolean findPath(int sx, int sy, int reach, int tx, int ty, int areaX, int areaY, int areaW, int areaH) {
        path = null;
        // A missing or empty area means the whole map.
        if (areaW <= 0 || areaH <= 0) {
            areaX = 0;
            areaY = 0;
            areaW = mapW;
            areaH = mapH;
        }
        // Only the start is range-checked here. The target may lie off the map, because only its
        // distance is used.
        if (sx < 0 || sy < 0 || sx >= mapW || sy >= mapH) {
            return false;
        }
        // state: 0 unseen, 1 open, 2 closed, 3 occupied.
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
        }
        for (int i = 0; i < visitedCount; i++) {
            if (visited[i] >= 0 && visited[i] < state.length) {
                state[visited[i]] = 3;
            }
        }
        // Setting state[start] to 1 overwrites any occupied mark on the start tile, and the start
        // is never tested against wallValue or the area.
        int start = sx + sy * mapW;
        cost[start] = 0;
        parent[start] = -1;
        state[start] = 1;
        open[0] = start;
        int openCount = 1;
        while (openCount > 0) {
            // The open cell with the lowest cost plus estimate is expanded next.
            int best = 0;
            // A linear scan on every expansion. On equal scores the lower open index wins.
            for (int i = 1; i < openCount; i++) {
                if (score(open[i], tx, ty) < score(open[best], tx, ty)) {
                    best = i;
                }
            }
            int cell = open[best];
            // Removes the cell by moving the last open entry into its place.
            open[best] = open[--openCount];
            state[cell] = 2;
            int cx = cell % mapW;
            int cy = cell / mapW;
            // The goal is tested when a cell is taken from open, not when it is discovered.
            // Example: reach 1 with target (5,5) ends on the first of (4,5), (6,5), (5,4) or (5,6)
            // to be expanded, so the search can stop beside a target tile that is blocked.
            if (Math.abs(tx - cx) + Math.abs(ty - cy) <= reach) {
                int length = 0;
                // First counts the chain back to the start, whose parent is -1, then fills path in
                // that same order, goal first.
                for (int c = cell; c != -1; c = parent[c]) {
                    length++;
                }
                path = new short[length][];
                length = 0;
                for (int c = cell; c != -1; c = parent[c]) {
                    path[length++] = new short[] { (short) (c % mapW), (short) (c / mapW) };
                }
                return true;
            }
            for (int d = 0; d < directions; d++) {
                int nx = cx + STEPS[d][0];
                int ny = cy + STEPS[d][1];
                if (nx < 0 || ny < 0 || nx >= mapW || ny >= mapH || nx < areaX || ny < areaY || nx >= areaX + areaW || ny >= areaY + areaH) {
                    continue;
                }
                int next = nx + ny * mapW;
                // Only the step's own target tile is tested. A diagonal does not look at the two
                // straight neighbours it passes between.
                if (state[next] >= 2 || (walkMap[next] & 15) == wallValue) {
                    continue;
                }
                // Directions 0..3 are straight moves and 4..7 diagonal ones, following STEPS.
                int stepCost = cost[cell] + (d < 4 ? straightCost : diagonalCost);
                if (state[next] == 0) {
                    state[next] = 1;
                    open[openCount++] = next;
                } else if (stepCost >= cost[next]) {
                    continue;
                }
                cost[next] = stepCost;
                parent[next] = cell;
            }
        }
        return false;
    }

    private static int score(int cell, int tx, int ty) {
        // Example: cost 20, heuristicScale 10, cell (2,3) and target (5,7) give 20 + 10 * (3 + 4)
        // = 90.
        return cost[cell] + heuristicScale * (Math.abs(tx - cell % mapW) + Math.abs(ty - cell / mapW));
    }

    public static int getPathLength() {
        // Returns 0 after a failed search, clearPath, release or init.
        return path == null ? 0 : path.length;
    }

    /**
     * The cell array itself, {x, y}; it stays valid for the caller after clearPath.
     */
    public static short[] getCell(int index) {
        return path[index];
    }

    /**
     * Forgets the last path.
     */
    public static void clearPath() {
        path = null;
    }

    /**
     * Drops the bound map, the search buffers and the occupied marks.
     */
    public static void release() {
        clearPath();
        walkMap = null;
        cost = null;
        parent = null;
        state = null;
        open = null;
        // Resets the occupied marks by count alone; the visited array is kept for the next map.
        visitedCount = 0;
    }
}
