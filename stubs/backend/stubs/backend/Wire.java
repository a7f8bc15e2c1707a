// Stand-in for the app's backend servers: request parsing (query, form, multipart) and generated PNGs for StubBackend.
package stubs.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Parses request bodies (URL-encoded forms and multipart parts) and builds small generated
 * payloads: PNGs drawn pixel by pixel from built-in glyphs or from a colour taken from a name's
 * hash, plus placeholder clip and package bytes.
 */
final class Wire {
    private Wire() {}

    /** One file part of a multipart body. */
    static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Adds the fields of "a=1&b=2" (URL-encoded) to map. */
    static void parseForm(String s, Map<String, String> map) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body: fields without a filename go to fields, the others are returned. */
    static List<Part> parseMultipart(byte[] body, String contentType, Map<String, String> fields) {
        List<Part> files = new ArrayList<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return files;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = attr(headers, "name");
            String filename = attr(headers, "filename");
            if (filename == null) {
                if (name != null) fields.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                Part p = new Part();
                p.name = name;
                p.filename = filename;
                p.data = data;
                files.add(p);
            }
            pos = next;
        }
        return files;
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // 3x5 pixel glyphs, so drawing needs no fonts in a headless JVM.
    private static final String GLYPHS = "0123456789+=?";
    private static final String[] BITS = {
            "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
            "000010111010000", "000111000111000", "111001011000010"};

    /** A PNG showing text (digits, '+', '=', '?') in dark pixels on a light background. */
    static byte[] textPng(String text, java.util.Random random) throws IOException {
        int scale = 4, w = 12 + text.length() * 4 * scale, h = 5 * scale + 12;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xF2F2F2);
        for (int i = 0; i < 40; i++) img.setRGB(random.nextInt(w), random.nextInt(h), 0xA0A0A0);
        for (int c = 0; c < text.length(); c++) {
            int g = GLYPHS.indexOf(text.charAt(c));
            if (g < 0) continue;
            for (int b = 0; b < 15; b++) {
                if (BITS[g].charAt(b) != '1') continue;
                int x0 = 6 + c * 4 * scale + (b % 3) * scale, y0 = 6 + (b / 3) * scale;
                for (int y = 0; y < scale; y++) for (int x = 0; x < scale; x++) img.setRGB(x0 + x, y0 + y, 0x1F3A93);
            }
        }
        return png(img);
    }

    /** A PNG of one solid colour picked from the name. */
    static byte[] solidPng(String name) throws IOException {
        int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.55f, 0.85f);
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, rgb);
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Small stand-in bytes for a clip: an MP4 'ftyp' box followed by the name. */
    static byte[] clip(String name) {
        byte[] tail = name.getBytes(StandardCharsets.UTF_8);
        // Only this 24-byte ftyp box is well formed, and the name follows it as raw bytes with no
        // further boxes, so unlike a real MP4 clip the result holds no media a player can decode.
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        byte[] out = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }

    /** A few KB standing in for the update package. */
    static byte[] apk() {
        // Only the first four bytes match the ZIP local file header signature; the rest is filler
        // with no end-of-central-directory record, so unlike a real APK the result cannot be
        // opened as an archive.
        byte[] out = new byte[4096];
        out[0] = 'P';
        out[1] = 'K';
        out[2] = 3;
        out[3] = 4;
        for (int i = 4; i < out.length; i++) out[i] = (byte) (i * 31);
        return out;
    }
}
