/*
 * Stand-in for the app's API server, which is not part of this project: a separate program, not
 * part of the app. It reads the page at a shared link for real and answers as the app's screens
 * expect, and serves a folder's files with byte ranges.
 *
 *   java stubs/apiserver/ApiServer.java PORT [FOLDER]
 *
 * GET /video/analysis?url=U             the media of page U: 200 with its data, -99 when it has none
 * GET /video/analysisAuthor?url=U&cursor=C   the videos listed on author page U, a page at a time
 * GET /pay/status?orderId=N             the billing stand-in: always unpaid (status 0)
 * GET /files/PATH                       FOLDER/PATH, honouring Range (Accept-Ranges: bytes)
 *
 * A page's media: each <video> (src or its <source> children; a source's data-quality, label or
 * res gives its quality), an <audio> (the audio track that goes with the videos), each <img>, its
 * title (og:title or <title>) and cover (og:image or the first poster).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    static final int AUTHOR_PAGE_SIZE = 10;
    static final Pattern VIDEO = Pattern.compile("<video\\b([^>]*)>(.*?)</video>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern SOURCE = Pattern.compile("<source\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    static final Pattern AUDIO = Pattern.compile("<audio\\b([^>]*)>(.*?)</audio>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern IMG = Pattern.compile("<img\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern META = Pattern.compile("<meta\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    static final Pattern DIGITS = Pattern.compile("(\\d+)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args.length > 1 ? args[1] : ".").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/video/analysis", exchange -> answer(exchange, analysis(query(exchange).get("url"))));
        server.createContext("/video/analysisAuthor", exchange -> {
            Map<String, String> query = query(exchange);
            answer(exchange, analysisAuthor(query.get("url"), query.get("cursor")));
        });
        server.createContext("/pay/status", exchange -> answer(exchange, response(200, "未支付", Map.of("status", 0))));
        server.createContext("/files/", exchange -> serveFile(exchange, folder));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("API server stand-in on port " + port + ", serving " + folder);
    }

    static Map<String, Object> analysis(String link) {
        String page;
        try {
            page = fetch(link);
        } catch (IOException e) {
            return response(500, "无法打开链接: " + e.getMessage(), null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("text", title(page));
        List<Map<String, Object>> videos = videos(link, page);
        String cover = meta(page, "og:image");
        if (cover == null && !videos.isEmpty()) {
            cover = (String) videos.get(0).get("img");
        }
        data.put("cover", cover == null ? null : resolve(link, cover));
        List<String> images = new ArrayList<>();
        Matcher img = IMG.matcher(page);
        while (img.find()) {
            images.add(resolve(link, attrs(img.group(1)).get("src")));
        }
        Matcher audio = AUDIO.matcher(page);
        String audioUrl = audio.find() ? source(link, audio.group(1), audio.group(2)) : null;

        List<Map<String, Object>> formats = videos.size() == 1 ? formats(link, page, audioUrl) : new ArrayList<>();
        if (formats.size() > 1) {
            data.put("type", "multi_format_video");
            data.put("video", formats.get(0).get("video"));
            data.put("formats", formats);
        } else if (videos.size() > 1) {
            data.put("type", "multi_video");
            data.put("video", videos);
        } else if (videos.size() == 1) {
            data.put("type", "single_video");
            data.put("video", videos.get(0).get("video"));
            data.put("size", size(videos.get(0).get("video").toString()));
        } else if (!images.isEmpty()) {
            data.put("type", "multi_img");
            data.put("imgs", images);
        } else {
            return response(-99, "页面中没有视频或图片", null);
        }
        return response(200, "ok", data);
    }

    static Map<String, Object> analysisAuthor(String link, String cursor) {
        String page;
        try {
            page = fetch(link);
        } catch (IOException e) {
            return response(500, "无法打开链接: " + e.getMessage(), null);
        }
        List<Map<String, Object>> videos = videos(link, page);
        int from = cursor == null ? 0 : Integer.parseInt(cursor);
        int to = Math.min(videos.size(), from + AUTHOR_PAGE_SIZE);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("video", videos.subList(Math.min(from, to), to));
        data.put("cursor", String.valueOf(to));
        data.put("hasMore", to < videos.size());
        return response(200, "ok", data);
    }

    /**
     * Each <video> of the page as a list item: its address, poster and title.
     */
    static List<Map<String, Object>> videos(String link, String page) {
        List<Map<String, Object>> videos = new ArrayList<>();
        Matcher video = VIDEO.matcher(page);
        while (video.find()) {
            Map<String, String> attrs = attrs(video.group(1));
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("video", source(link, video.group(1), video.group(2)));
            item.put("img", attrs.containsKey("poster") ? resolve(link, attrs.get("poster")) : null);
            item.put("title", attrs.get("title"));
            item.put("type", "VIDEO");
            videos.add(item);
        }
        return videos;
    }

    /**
     * The qualities of the page's one video, best first, each with its size and the page's audio.
     */
    static List<Map<String, Object>> formats(String link, String page, String audioUrl) {
        List<Map<String, Object>> formats = new ArrayList<>();
        Matcher video = VIDEO.matcher(page);
        video.find();
        Matcher source = SOURCE.matcher(video.group(2));
        while (source.find()) {
            Map<String, String> attrs = attrs(source.group(1));
            String label = attrs.getOrDefault("data-quality", attrs.getOrDefault("label", attrs.getOrDefault("res", "")));
            Matcher digits = DIGITS.matcher(label);
            if (!digits.find()) {
                continue;
            }
            Map<String, Object> format = new LinkedHashMap<>();
            format.put("quality", Integer.parseInt(digits.group(1)));
            format.put("video", resolve(link, attrs.get("src")));
            format.put("audio", audioUrl);
            format.put("size", size(resolve(link, attrs.get("src"))));
            formats.add(format);
        }
        formats.sort((a, b) -> (Integer) b.get("quality") - (Integer) a.get("quality"));
        return formats;
    }

    static String source(String link, String attrs, String body) {
        String src = attrs(attrs).get("src");
        Matcher source = SOURCE.matcher(body);
        if (src == null && source.find()) {
            src = attrs(source.group(1)).get("src");
        }
        return src == null ? null : resolve(link, src);
    }

    static String title(String page) {
        String title = meta(page, "og:title");
        Matcher matcher = TITLE.matcher(page);
        return title != null ? title : matcher.find() ? matcher.group(1).trim() : null;
    }

    static String meta(String page, String property) {
        Matcher meta = META.matcher(page);
        while (meta.find()) {
            Map<String, String> attrs = attrs(meta.group(1));
            if (property.equals(attrs.get("property"))) {
                return attrs.get("content");
            }
        }
        return null;
    }

    static Map<String, String> attrs(String tag) {
        Map<String, String> attrs = new HashMap<>();
        Matcher attr = ATTR.matcher(tag);
        while (attr.find()) {
            attrs.put(attr.group(1).toLowerCase(), attr.group(3) != null ? attr.group(3) : attr.group(4));
        }
        return attrs;
    }

    static String resolve(String link, String src) {
        try {
            return new URL(new URL(link), src).toString();
        } catch (IOException e) {
            return src;
        }
    }

    static String fetch(String link) throws IOException {
        URLConnection connection = new URL(link).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) Mobile");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The size a HEAD request gives, or null.
     */
    static Long size(String link) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setRequestMethod("HEAD");
            long length = connection.getContentLengthLong();
            connection.disconnect();
            return length >= 0 ? length : null;
        } catch (IOException e) {
            return null;
        }
    }

    static Map<String, Object> response(int code, String msg, Object data) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", code);
        response.put("msg", msg);
        response.put("data", data);
        return response;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void answer(HttpExchange exchange, Map<String, Object> response) throws IOException {
        byte[] body = json(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String json(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(entry.getKey().toString())).append(':').append(json(entry.getValue()));
            }
            return sb.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append(']').toString();
        } else if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    /**
     * FOLDER/PATH; a Range of bytes=A-B (B optional) gets 206 with those bytes.
     */
    static void serveFile(HttpExchange exchange, Path folder) throws IOException {
        Path file = folder.resolve(URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/files/".length()),
                StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = Files.size(file);
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Long.parseLong(bounds[0]);
            end = bounds[1].isEmpty() ? end : Math.min(end, Long.parseLong(bounds[1]));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        String type = URLConnection.guessContentTypeFromName(file.toString());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : file.toString().endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(end - start + 1));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }
}
