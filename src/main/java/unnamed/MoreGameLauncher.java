/*
 * Runnable that asks the platform to open GameScreen.tjUrls at GameScreen.pageCursor, printing a
 * message if the request throws.
 */
package unnamed;

class MoreGameLauncher implements Runnable {
    private final GameScreen engine;

    MoreGameLauncher(GameScreen engine) {
        this.engine = engine;
    }

    public void run() {
        try {
            GameCanvas.midlet.platformRequest(GameScreen.tjUrls[GameScreen.pageCursor]);
        } catch (Exception e) {
            System.out.println("more game is error");
        }
    }
}
