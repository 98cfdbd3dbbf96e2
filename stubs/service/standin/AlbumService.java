/*
 * start() keeps one running instance until stop() closes both sockets and the FTP server. The
 * constructor loads the data file before it starts FTP and the listeners, because FTP setup and
 * every request read it. Each connection gets its own daemon thread. serve() reads the request
 * line and headers, skips any body, URL-decodes the path segments and picks the reply by the first
 * one; when nothing matches it sends an empty 404. The cv and upload handlers decrypt values with
 * the token from the path, and a value that fails to decrypt reads as empty. Both are synchronized
 * because they change the shared account and upload maps.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the album web service, its FTP server and its photo host, none of which can be had
 * here. It answers, on this machine, the requests the library builds; it reads its accounts, share
 * codes, photos and border codes from stubs/data/album-service.json and keeps what changes in
 * memory. Photos and border images are drawn as real PNG and JPEG files from their colours; they
 * are served on the service's port and on port 80 of this machine, where stubs/hosts points
 * img.photohost.example. The FTP server is Apache FtpServer. The HTTP side reads the request line itself, since the overlay
 * request puts a raw '|' in its path.
 */
public class AlbumService {
    private static AlbumService sRunning;

    private final String mBase;
    private final JsonObject mData;
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, List<String>> mAlbums = new HashMap<>();
    /** Registered uploads by merged file name: email, unmerged name, its MD5, the merged MD5. */
    private final Map<String, String[]> mUploads = new HashMap<>();
    private final List<String> mPurchases = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mSentMails = Collections.synchronizedList(new ArrayList<String>());
    private final File mFtpHome;
    private final ServerSocket mSocket;
    /** img.photohost.example, where the viewer fetches photos, is this machine's standard HTTP port. */
    private final ServerSocket mPhotoHostSocket;
    private final FtpServer mFtpServer;

    /**
     * Starts the service for the base URL the library is set to (its cv_webservice_url), or hands
     * back the one already running.
     */
    public static synchronized AlbumService start(String baseUrl) throws Exception {
        if (sRunning == null) {
            sRunning = new AlbumService(baseUrl);
        }
        return sRunning;
    }

    public static synchronized void stop() throws IOException {
        if (sRunning != null) {
            sRunning.mSocket.close();
            sRunning.mPhotoHostSocket.close();
            sRunning.mFtpServer.stop();
            sRunning = null;
        }
    }

    private AlbumService(String baseUrl) throws Exception {
        URI uri = URI.create(baseUrl);
        mBase = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + "/";
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("user.dir"), "stubs", "data", "album-service.json"))) {
            mData = new Gson().fromJson(reader, JsonObject.class);
        }
        for (JsonElement account : mData.getAsJsonArray("accounts")) {
            JsonObject a = account.getAsJsonObject();
            mPasswords.put(a.get("email").getAsString(), a.get("password").getAsString());
            mAlbums.put(a.get("email").getAsString(), strings(a.getAsJsonArray("photos")));
        }
        mFtpHome = Files.createTempDirectory("ftp-stand-in").toFile();
        mFtpServer = startFtp();
        mSocket = listen(uri.getPort());
        mPhotoHostSocket = listen(80);
    }

    /** Answers on this machine's port with serve(), one thread a connection. */
    private ServerSocket listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            }
        }, "album-service-stand-in-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private FtpServer startFtp() throws Exception {
        JsonObject ftp = mData.getAsJsonObject("ftp");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftp.get("port").getAsInt());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(ftp.get("login").getAsString());
        user.setPassword(ftp.get("password").getAsString());
        user.setHomeDirectory(mFtpHome.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** The folder the FTP user uploads into. */
    public File getFtpHome() {
        return mFtpHome;
    }

    /** The merged file names the service was told were purchased. */
    public List<String> getPurchases() {
        return mPurchases;
    }

    /** The addresses a password mail would have been sent to. */
    public List<String> getSentMails() {
        return mSentMails;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int contentLength = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(header.substring(15).trim());
                }
            }
            for (int i = 0; i < contentLength; i++) {
                in.read();
            }
            String[] path = requestLine[1].substring(1).split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], "UTF-8");
            }
            byte[] body;
            String type = "text/xml";
            String status = "200 OK";
            switch (path[0]) {
                case "cv": body = xml("CVResponse", account(path)); break;
                case "overlay": body = xml("OverlayResponse", overlays(path)); break;
                case "upload": body = xml("UploadResponse", upload(path)); break;
                case "photos":
                case "borders":
                    body = image(path);
                    type = path[2].endsWith(".png") ? "image/png" : "image/jpeg";
                    break;
                default: body = null;
            }
            if (body == null) {
                body = new byte[0];
                status = "404 Not Found";
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** cv/email/password/AP Android/command/token, the first three values encrypted. */
    private synchronized Map<String, Object> account(String[] path) {
        String token = path[5];
        String email = decrypt(path[1], token);
        String password = decrypt(path[2], token);
        String command = decrypt(path[4], token);
        boolean exists = mPasswords.containsKey(email);
        boolean signedIn = exists && mPasswords.get(email).equals(password);
        boolean success;
        boolean album = false;
        if (command.equals("VerifyAccount")) {
            success = signedIn;
        } else if (command.equals("RegisterAccount")) {
            success = !exists && !email.isEmpty();
            if (success) {
                mPasswords.put(email, password);
                mAlbums.put(email, new ArrayList<String>());
            }
        } else if (command.equals("SendEmailPassword")) {
            success = exists;
            if (success) {
                mSentMails.add(email);
            }
        } else if (command.equals("GetAlbum")) {
            success = album = signedIn;
        } else if (command.startsWith("AddBarcode|")) {
            List<String> shared = mData.getAsJsonObject("shareCodes").has(command.substring(11))
                    ? strings(mData.getAsJsonObject("shareCodes").getAsJsonArray(command.substring(11))) : null;
            success = album = signedIn && shared != null;
            if (success) {
                shared.removeAll(mAlbums.get(email));
                mAlbums.get(email).addAll(shared);
            }
        } else {
            success = false;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("Success", success);
        reply.put("EmailExists", exists);
        if (album) {
            List<Object> photos = new ArrayList<>();
            for (String id : mAlbums.get(email)) {
                photos.add(photo(id));
            }
            reply.put("Album", photos);
        }
        return reply;
    }

    private Map<String, Object> photo(String id) {
        JsonObject data = mData.getAsJsonObject("photos").getAsJsonObject(id);
        boolean video = data.has("video") && data.get("video").getAsBoolean();
        Map<String, Object> photo = new LinkedHashMap<>();
        photo.put("DownloadLink", mBase + "photos/" + id + (video ? "/full.mp4" : "/full.jpg"));
        photo.put("Downloadable", data.get("downloadable").getAsBoolean());
        photo.put("Shareable", true);
        photo.put("PhotoID", id);
        photo.put("ShareLink", mBase + "share/" + id);
        photo.put("TakenDate", data.get("taken").getAsString());
        photo.put("ThumbSize", "thumb.png");
        photo.put("WebSize", "/photos/" + id + "/web.jpg");
        photo.put("PreURL", mBase + "photos/" + id + "/");
        return Collections.<String, Object>singletonMap("Photo", photo);
    }

    /** overlay/email/password/AP Android/GetMobileOverlay|code/token */
    private Map<String, Object> overlays(String[] path) {
        String code = path[4].substring(path[4].indexOf('|') + 1);
        List<Object> overlays = new ArrayList<>();
        JsonArray borders = mData.getAsJsonObject("borders").getAsJsonArray(code);
        for (JsonElement border : borders != null ? borders : new JsonArray()) {
            String guid = border.getAsJsonObject().get("guid").getAsString();
            Map<String, Object> overlay = new LinkedHashMap<>();
            overlay.put("Id", border.getAsJsonObject().get("id").getAsInt());
            overlay.put("OverlayGuid", guid);
            overlay.put("Hurl", mBase + "borders/" + guid + "/h.png");
            overlay.put("Vurl", mBase + "borders/" + guid + "/v.png");
            overlays.add(Collections.singletonMap("Overlay", overlay));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ErrorCode", 0);
        reply.put("Overlays", overlays);
        return reply;
    }

    /**
     * upload/email/password/android/upload/unmerged/merged/borderId/md5 unmerged/md5 merged/token,
     * upload/email/password/android/verifyupload/unmerged/merged/token and
     * upload/email/password/AP Android/purchase/merged/token; the email, the password and the
     * purchased name are encrypted.
     */
    private synchronized Map<String, Object> upload(String[] path) throws IOException {
        String token = path[path.length - 1];
        String email = decrypt(path[1], token);
        boolean signedIn = mPasswords.containsKey(email) && mPasswords.get(email).equals(decrypt(path[2], token));
        Map<String, Object> reply = new LinkedHashMap<>();
        if (path[4].equals("upload")) {
            reply.put("ErrorCode", signedIn ? 0 : 1);
            if (signedIn) {
                mUploads.put(path[6], new String[]{email, path[5], path[8], path[9]});
                JsonObject ftp = mData.getAsJsonObject("ftp");
                reply.put("FTPLogin", ftp.get("login").getAsString());
                reply.put("FTPPass", ftp.get("password").getAsString());
                reply.put("FTPServer", "localhost:" + ftp.get("port").getAsInt());
                reply.put("PickUpURL", mBase + "pickup/" + path[6]);
            }
        } else if (path[4].equals("verifyupload")) {
            String[] upload = mUploads.get(path[6]);
            int status;
            if (!signedIn || upload == null || !upload[1].equals(path[5])) {
                status = 1;
            } else if (!new File(mFtpHome, path[5]).exists() || !new File(mFtpHome, path[6]).exists()) {
                status = 4;
            } else {
                boolean same = md5(new File(mFtpHome, path[5])).equals(upload[2])
                        && md5(new File(mFtpHome, path[6])).equals(upload[3]);
                status = same ? 0 : 3;
            }
            reply.put("UploadCheckResponse", status);
        } else {
            String merged = decrypt(path[5], token);
            boolean known = signedIn && mUploads.containsKey(merged) && mUploads.get(merged)[0].equals(email);
            if (known) {
                mPurchases.add(merged);
            }
            reply.put("Success", known);
            reply.put("ErrorCode", known ? 0 : 1);
        }
        return reply;
    }

    /** photos/id/thumb.png|web.jpg|full.jpg and borders/guid/h.png|v.png */
    private byte[] image(String[] path) throws IOException {
        boolean border = path[0].equals("borders");
        JsonObject item = border ? null : mData.getAsJsonObject("photos").getAsJsonObject(path[1]);
        for (Map.Entry<String, JsonElement> code : border ? mData.getAsJsonObject("borders").entrySet()
                : Collections.<Map.Entry<String, JsonElement>>emptySet()) {
            for (JsonElement b : code.getValue().getAsJsonArray()) {
                if (b.getAsJsonObject().get("guid").getAsString().equals(path[1])) {
                    item = b.getAsJsonObject();
                }
            }
        }
        if (item == null || path.length < 3 || path[2].endsWith(".mp4")) {
            return null;
        }
        if (!item.has("color")) {
            // An image lost on the host: it answers with a page instead.
            return "<html>image not available</html>".getBytes(StandardCharsets.UTF_8);
        }
        Color color = Color.decode(item.get("color").getAsString());
        int width = path[2].startsWith("thumb") ? 120 : path[2].startsWith("v") ? 240 : 360;
        int height = path[2].startsWith("thumb") ? 120 : path[2].startsWith("v") ? 360 : 240;
        BufferedImage image = new BufferedImage(width, height, border ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        if (border) {
            // A frame: the middle stays transparent so the photo shows through.
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(24, 24, width - 48, height - 48);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, path[2].endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    private static byte[] xml(String root, Map<String, Object> children) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        appendElement(xml, root, children);
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** No whitespace between elements: the library takes every child node as an item. */
    @SuppressWarnings("unchecked")
    private static void appendElement(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name).append('>');
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                appendElement(xml, child.getKey(), child.getValue());
            }
        } else if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                Map.Entry<String, Object> child = ((Map<String, Object>) item).entrySet().iterator().next();
                appendElement(xml, child.getKey(), child.getValue());
            }
        } else {
            xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;"));
        }
        xml.append("</").append(name).append('>');
    }

    /** The library's scheme: AES/CBC with the SHA-256 of the token as key, the IV first, URL-safe Base64. */
    private static String decrypt(String value, String token) {
        try {
            byte[] data = Base64.getUrlDecoder().decode(value);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsString());
        }
        return list;
    }
}
