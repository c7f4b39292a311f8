// Stand-in for Google's servers, for running heaven drill and its tests where Google can't be reached.
// An HTTPS server on 127.0.0.1:443 (certificate in stubs/stub.p12, names in stubs/hosts) that answers
// only what the program calls: a sign-in that lets everyone in, and the YouTube Data API v3 calls on
// playlists, playlist items and videos, done for real on an account held in memory and loaded from
// stubs/account.txt. Thumbnails are plain drawn images. Start it as README.md says.

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.PlaylistSnippet;
import com.google.api.services.youtube.model.PlaylistStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import heaven.drill.Auth;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GoogleStub {

  public static final Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();
  public static final Map<String, PlaylistItem> playlistItems = new LinkedHashMap<String, PlaylistItem>();
  private static final Map<String, Video> videos = new HashMap<String, Video>();
  private static final char[] PASSWORD = "heavendrill".toCharArray();
  private static int lastId;

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("Google stand-in listening on https://127.0.0.1:443");
  }

  public static HttpsServer start() throws Exception {
    playlists.clear();
    playlistItems.clear();
    videos.clear();
    for (String line : Files.readAllLines(Paths.get("stubs/account.txt"))) {
      String[] fields = line.split("\\|");
      if (line.startsWith("#") || fields.length < 2) {
        continue;
      }
      Playlist playlist = addPlaylist(fields[1], fields[0]);
      for (int i = 2; i < fields.length; i++) {
        Video video = new Video().setId(newId()).setSnippet(new VideoSnippet().setTitle(fields[i]));
        video.getSnippet().setThumbnails(thumbnails(video.getId()));
        videos.put(video.getId(), video);
        PlaylistItemSnippet snippet = new PlaylistItemSnippet().setPlaylistId(playlist.getId()).setTitle(fields[i]);
        snippet.setResourceId(new ResourceId().setKind("youtube#video").setVideoId(video.getId())).setThumbnails(thumbnails(video.getId()));
        PlaylistItem item = new PlaylistItem().setId(newId()).setSnippet(snippet);
        playlistItems.put(item.getId(), item);
      }
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(KeyStore.getInstance(new File("stubs/stub.p12"), PASSWORD), PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", GoogleStub::handle);
    server.start();
    return server;
  }

  private static String newId() {
    return "id" + ++lastId;
  }

  private static ThumbnailDetails thumbnails(String id) {
    return new ThumbnailDetails().setDefault(new Thumbnail().setUrl("https://i.ytimg.com/vi/" + id + "/default.jpg").setWidth(120L).setHeight(90L));
  }

  private static Playlist addPlaylist(String title, String privacyStatus) {
    Playlist playlist = new Playlist().setId(newId()).setSnippet(new PlaylistSnippet().setTitle(title));
    playlist.getSnippet().setThumbnails(thumbnails(playlist.getId()));
    playlist.setStatus(new PlaylistStatus().setPrivacyStatus(privacyStatus));
    playlists.put(playlist.getId(), playlist);
    return playlist;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    Map<String, String> query = new HashMap<String, String>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      String[] nameValue = pair.split("=", 2);
      query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
    }
    String id = query.get("id");
    Object answer = null;
    int status = 200;
    if (path.equals("/o/oauth2/auth")) {
      String state = query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "";
      exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + newId() + state);
      status = 302;
    } else if (path.equals("/token")) {
      // Here a token pair is issued for any request, without reading or checking the code;
      // Google's token endpoint rejects codes it did not issue.
      answer = new TokenResponse().setAccessToken(newId()).setTokenType("Bearer").setExpiresInSeconds(3600L).setRefreshToken(newId());
    } else if (path.startsWith("/vi/")) {
      BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
      Graphics graphics = image.createGraphics();
      graphics.setColor(new Color(path.hashCode()));
      graphics.fillRect(10, 10, 100, 70);
      exchange.sendResponseHeaders(200, 0);
      ImageIO.write(image, "jpg", exchange.getResponseBody());
      exchange.close();
      return;
    } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
      status = 401;
    } else if (path.equals("/youtube/v3/playlists") && method.equals("GET")) {
      List<Playlist> mine = new ArrayList<Playlist>(playlists.values());
      // Here pageToken is ignored and no nextPageToken is set, so only the first maxResults
      // playlists ever come back; YouTube's playlists.list pages its results.
      answer = new PlaylistListResponse().setItems(mine.subList(0, Math.min(mine.size(), Integer.parseInt(query.get("maxResults")))));
    } else if (path.equals("/youtube/v3/playlists") && method.equals("POST")) {
      InputStream body = exchange.getRequestBody();
      if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
        body = new GZIPInputStream(body);
      }
      Playlist sent = Auth.JSON_FACTORY.fromInputStream(body, Playlist.class);
      answer = addPlaylist(sent.getSnippet().getTitle(), sent.getStatus().getPrivacyStatus());
    } else if (path.equals("/youtube/v3/playlistItems") && method.equals("GET")) {
      String playlistId = query.get("playlistId");
      List<PlaylistItem> items = playlistItems.values().stream().filter(item -> item.getSnippet().getPlaylistId().equals(playlistId)).collect(Collectors.toList());
      // Page tokens here are plain item offsets, such as "5" for the second page of five, while
      // YouTube's tokens are opaque strings.
      int first = query.getOrDefault("pageToken", "").isEmpty() ? 0 : Integer.parseInt(query.get("pageToken"));
      int last = Math.min(items.size(), first + Integer.parseInt(query.getOrDefault("maxResults", "5")));
      answer = new PlaylistItemListResponse().setItems(items.subList(first, last)).setNextPageToken(last < items.size() ? String.valueOf(last) : null);
    } else if (path.equals("/youtube/v3/videos") && method.equals("GET")) {
      // Here id is looked up as one key, so a comma-separated list finds nothing, whereas
      // YouTube's videos.list accepts several ids at once.
      answer = new VideoListResponse().setItems(videos.containsKey(id) ? List.of(videos.get(id)) : List.of());
    } else if (method.equals("DELETE") && (path.equals("/youtube/v3/playlists") && playlists.remove(id) != null
        || path.equals("/youtube/v3/playlistItems") && playlistItems.remove(id) != null)) {
      playlistItems.values().removeIf(item -> item.getSnippet().getPlaylistId().equals(id));
      status = 204;
    } else {
      status = 404;
    }
    byte[] content = answer == null ? new byte[0] : Auth.JSON_FACTORY.toByteArray(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
    exchange.getResponseBody().write(content);
    exchange.close();
  }
}
