/*
 * Stand-in for the game server (not the real one): a few plain WML test pages under /wml/ for the
 * client's browser, the echo of what a form sends, and the pictures of those pages through the
 * image request (44), drawn here as PNG.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.Map;
import javax.imageio.ImageIO;

public class WmlPart implements Part {
    static final int BLOCK = 300;

    /** 44 for a picture of the /wml/ pages: one block of the PNG from start, as uppercase hex. */
    public String handle(int status, Map<String, String> req, String uid) {
        String url = req.get("url");
        if (status != 44 || url == null || !url.contains("/wml/")) return null;
        byte[] png = picture(url);
        int start = Math.max(0, Math.min(png.length, Integer.parseInt(req.getOrDefault("start", "0"))));
        int len = Math.min(BLOCK, png.length - start);
        StringBuilder hex = new StringBuilder();
        for (int i = start; i < start + len; i++) hex.append(String.format("%02X", png[i] & 0xff));
        return "44&start=" + start + "&len=" + len + "&allLen=" + png.length + "&data=" + hex;
    }

    /** A WML page (or a form's echo) for a plain GET or POST of pathAndQuery, or null when there is none. */
    public static String serve(String method, String pathAndQuery, String body) {
        int q = pathAndQuery.indexOf('?');
        String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        switch (path) {
            case "/wml/index.wml":
                StringBuilder lines = new StringBuilder();
                for (int i = 1; i <= 15; i++) lines.append("Line ").append(i).append(" of the long part<br/>\n");
                return card("WML test", "<p>Pages of the stand-in server.</p>\n<p><a href=\"next.wml\">Next page</a><br/>\n"
                        + "<a href=\"form.wml\">Form</a><br/>\n<a href=\"timer.wml\">Timer card</a><br/>\n"
                        + "<a href=\"image.wml\">Image</a></p>\n<p>" + lines + "<a href=\"index.wml\">End of page</a></p>");
            case "/wml/next.wml":
                return card("Next page", "<p>This is the next page.</p>\n<p><a href=\"index.wml\">Index</a></p>");
            case "/wml/form.wml":
                String fields = "<postfield name=\"nick\" value=\"$(nick)\"/><postfield name=\"color\" value=\"$(color)\"/>";
                return card("Form", "<p>Name: <input name=\"nick\" title=\"Name\" maxlength=\"20\"/></p>\n"
                        + "<p>Colour: <select name=\"color\" title=\"Colour\"><option value=\"red\">Red</option>"
                        + "<option value=\"green\">Green</option><option value=\"blue\">Blue</option></select></p>\n"
                        + "<p><anchor>Send by GET<go href=\"echo\" method=\"get\">" + fields + "</go></anchor></p>\n"
                        + "<p><anchor>Send by POST<go href=\"echo\" method=\"post\">" + fields + "</go></anchor></p>");
            case "/wml/echo":
                StringBuilder echo = new StringBuilder("<p>method: " + method + "</p>\n");
                String form = "POST".equals(method) ? body : q < 0 ? "" : pathAndQuery.substring(q + 1);
                for (String pair : form == null ? new String[0] : form.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) echo.append("<p>").append(xml(decode(pair.substring(0, eq)))).append(": ")
                            .append(xml(decode(pair.substring(eq + 1)))).append("</p>\n");
                }
                return card("Echo", echo + "<p><a href=\"index.wml\">Index</a></p>");
            case "/wml/timer.wml":
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE wml>\n<wml>\n<card id=\"c\" title=\"Timer\" ontimer=\"next.wml\">\n"
                        + "<timer value=\"20\"/>\n<p>This card moves on by itself in 2 seconds.</p>\n</card>\n</wml>\n";
            case "/wml/image.wml":
                return card("Image", "<p>A picture from the server:</p>\n<p><img src=\"/wml/pic.png\" alt=\"pic\"/></p>");
            default:
                return null;
        }
    }

    static String card(String title, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE wml>\n<wml>\n<card id=\"c\" title=\"" + title + "\">\n"
                + content + "\n</card>\n</wml>\n";
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A 40 x 30 PNG whose colour comes from the url. */
    static byte[] picture(String url) {
        try {
            BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(url.hashCode() & 0xffffff));
            g.fillRect(0, 0, 40, 30);
            g.setColor(Color.WHITE);
            g.drawLine(0, 0, 39, 29);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
