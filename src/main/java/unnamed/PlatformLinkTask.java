package unnamed;

/**
 * Opens GameScreen.versionText through the MIDlet; failures only print a message.
 */
final class PlatformLinkTask implements Runnable {
    public void run() {
        try {
            GameCanvas.midlet.platformRequest(GameScreen.versionText);
        } catch (Exception e) {
            System.out.println("more game is error");
        }
    }
}
