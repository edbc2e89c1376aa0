/*
 * Loads a configuration record from the "/channel" resource into public static fields.
 * loadChannelConfig first passes the resource through decryptStream, which reads all of it and
 * XORs each byte with a repeating key. It then parses the result with a DataInputStream in one
 * fixed order, so the order of reads must match the record layout exactly. getVersionString and
 * formatVersion turn the loaded versionCode into text, so they only give useful output after a
 * successful load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ChannelConfig {

    public static int channelId = 0;
    public static String channelName = "";
    public static String channelUrlA = "";
    public static String channelUrlB = "";
    public static String channelTag = "";
    public static String channelExtra = "";
    public static byte channelType = 0;
    public static byte channelFlag = 0;
    public static Image[] images = null;
    public static int[] imageIds = null;
    public static boolean hasSecondUrl = false;
    public static String titleText = "";
    public static String subTitleText = "";
    public static int versionCode = 0;
    public static String installUrl = "";
    public static boolean isTrial = false;
    public static String[] menuLabels = {"", ""};
    public static byte pointsFactor = 0;
    public static byte levelCount = 0;
    public static byte mode = 0;
    public static String serviceName = "";
    public static boolean showAds = false;
    public static String adText = "";

    private ChannelConfig() {
    }

    /**
     * Returns true only when every read succeeds. On any exception it logs code 2000 and returns
     * false, and fields assigned before the failure keep their newly read values.
     */
    public static boolean loadChannelConfig() {
        try {
            byte[] raw = decryptStream("".getClass().getResourceAsStream("/channel"));
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);
            channelId = dis.readShort();
            hasSecondUrl = dis.readByte() == 1;
            channelName = dis.readUTF();

            // The two URL strings are in the record only when the flag byte is 1; otherwise they
            // are not read and keep their current values.
            if (hasSecondUrl) {
                channelUrlA = dis.readUTF();
                channelUrlB = dis.readUTF();
            }

            channelTag = dis.readUTF();
            channelExtra = dis.readUTF();
            installUrl = dis.readUTF();
            isTrial = dis.readByte() == 1;
            menuLabels[0] = dis.readUTF();
            menuLabels[1] = dis.readUTF();

            // imgCount is a signed byte, so zero or a stored value above 127 (read as negative)
            // skips the image block and leaves images and imageIds unchanged.
            byte imgCount = dis.readByte();
            channelType = dis.readByte();

            if (imgCount > 0) {
                images = new Image[imgCount];
                imageIds = new int[imgCount];

                // Each image entry is an int id, an int byte length, then that many bytes of
                // encoded image data given to Image.createImage.
                for (int idx = 0; idx < imgCount; idx++) {
                    imageIds[idx] = dis.readInt();
                    int len = dis.readInt();
                    byte[] buf = new byte[len];
                    dis.read(buf);
                    images[idx] = Image.createImage(buf, 0, len);
                }
            }

            titleText = dis.readUTF();
            subTitleText = dis.readUTF();
            versionCode = dis.readByte();
            adText = dis.readUTF();
            levelCount = dis.readByte();
            // mode is not read from the record; it copies levelCount.
            mode = levelCount;
            pointsFactor = dis.readByte();
            serviceName = dis.readUTF();
            showAds = dis.readByte() == 1;
            dis.close();
            bais.close();
            return true;
        } catch (Exception e) {
            GameCanvas.logError(e, 2000);
            return false;
        }
    }

    // Reads the whole stream and XORs it with a repeating key
    private static byte[] decryptStream(InputStream in) throws IOException {
        byte[] key = "CHANNEL_KEY_PLACEHOLDER".getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        int bytesRead = -1;

        // Collects the stream in 2048-byte chunks until read returns 0 or -1.
        while ((bytesRead = in.read(chunk)) > 0) {
            out.write(chunk, 0, bytesRead);
        }

        chunk = null;
        byte[] data = out.toByteArray();
        out.close();

        // Byte i uses key byte i % key.length; with a 5-byte key, data byte 7 uses key byte 2.
        // Running the routine again on the output restores the input.
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }

        return data;
    }

    public static String getVersionString() {
        return "" + versionCode;
    }

    /**
     * Splits versionCode into tens and units. For 23 it gives "2.3"; for 20 it gives "2", or "2.0"
     * when forceMinor is true.
     */
    public static String formatVersion(boolean forceMinor) {
        String result = "";
        int major = versionCode / 10;
        int minor = versionCode % 10;

        if (minor == 0 && !forceMinor) {
            result = major + "";
        } else {
            result = major + "." + minor;
        }

        return result;
    }
}
