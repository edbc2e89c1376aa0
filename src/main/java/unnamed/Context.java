/*
 * Runs the SMS purchase confirmation. Offers wait in a shared queue as runs of six elements. The
 * offer at the head is drawn over a black screen, and the update step waits for the confirm or
 * back key. Either key removes that offer, adds one to the counter for its type only when the send
 * reports payment, and passes the result to GameScreen.applyPurchase whether paid or not. The
 * queue and the counters are static, so every instance shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import billing.SmsBilling;

/**
 * The purchase dialog of phase 11. GameScreen.showMessage queues an offer; this shows it, and on
 * confirm sends its SMS through the billing service. Only a paid answer grants the purchase.
 */
public class Context {
    /** Six entries per offer: index, label (SMS number), body (SMS text), texts, entry type, purchase type. */
    public static Vector messageQueue = new Vector();
    /** Paid purchases per purchase type 0-5. */
    public static int[] purchaseCounts = new int[6];

    /**
     * The offer's texts: line type of names[8].
     */
    public static String[] getMessages(int type) {
        return MonsterAi.wrapText(GameScreen.font, MonsterAi.getLine(ResourceLoader.names[8], type),
                GameCanvas.screenWidth - 20, 0, true);
    }

    public static void drawBackdrop(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Fewer than six elements means there is no complete offer, so only the black fill is
        // drawn.
        if (messageQueue.size() < 6) {
            return;
        }
        String[] texts = (String[]) messageQueue.elementAt(3);
        int y = 40;
        g.setColor(16776960);
        g.setFont(GameScreen.font);
        for (int i = 0; i < texts.length; i++) {
            g.drawString(texts[i], GameCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += GameScreen.lineHeight;
        }
        g.setColor(16777215);
        y += GameScreen.lineHeight;
        // Element 2 is the SMS text and element 1 the number, the same pair that isFinished sends
        // on confirm.
        g.drawString("So\u1ea1n tin: " + messageQueue.elementAt(2), GameCanvas.screenWidth >> 1, y,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString("G\u1eedi \u0111\u1ebfn: " + messageQueue.elementAt(1), GameCanvas.screenWidth >> 1,
                y + GameScreen.lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The update of phase 11: confirm sends the SMS, back refuses. True when no offer is left.
     */
    public boolean isFinished() {
        if (messageQueue.size() < 6) {
            return true;
        }
        boolean paid;
        if (GameScreen.mainCanvas.isKeyJustPressed(538968320L)) {
            paid = SmsBilling.send((String) messageQueue.elementAt(1), (String) messageQueue.elementAt(2));
        } else if (GameScreen.mainCanvas.isKeyJustPressed(1073741824L)) {
            paid = false;
        } else {
            return false;
        }
        // The type must be read before the six removals, because afterwards index 5 belongs to the
        // next offer or no longer exists.
        int type = ((Integer) messageQueue.elementAt(5)).intValue();
        for (int i = 0; i < 6; i++) {
            messageQueue.removeElementAt(0);
        }
        if (paid) {
            purchaseCounts[type]++;
        }
        GameScreen.applyPurchase(type, paid);
        // Returns false while another full offer is queued, so the dialog stays open to show it.
        return messageQueue.size() < 6;
    }
}
