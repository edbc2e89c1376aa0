/*
 * Runnable that passes GameScreen.linkUrl to the midlet's platformRequest, printing a message if
 * it throws.
 */
package unnamed;

final class PlatformLinkTask implements Runnable {
    public void run() {
        try {
            GameCanvas.midlet.platformRequest(GameScreen.linkUrl);
        } catch (Exception e) {
            System.out.println("more game is error");
        }
    }
}
