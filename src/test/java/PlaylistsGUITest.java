/*
 * These end-to-end tests drive a real PlaylistsGUI against GoogleStub and compare what the GUI
 * shows with the stub's static maps. A class-level step clears the heavenDrill credential store
 * and signs in once, so later authorizations against that store can find a stored credential. Each
 * test then starts a fresh stub, which reloads the account from stubs/account.txt, and stops it
 * afterwards, so changes made by one test never reach the next. Widgets are found by walking the
 * Swing component tree, and row clicks are simulated by dispatching mouse presses.
 */
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.sun.net.httpserver.HttpsServer;

import heaven.drill.Auth;
import heaven.drill.gui.PlaylistsGUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PlaylistsGUITest {

  private static final List<String> SCOPES = List.of("https://www.googleapis.com/auth/youtube");
  /**
   * Fails any test that runs past 60 seconds, which also bounds the polling loop in signIn if no
   * address is ever printed.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(60);
  private HttpsServer stub;

  @BeforeClass
  public static void signInOnce() throws Exception {
    HttpsServer server = GoogleStub.start();
    signIn(true);
    server.stop(0);
  }

  @Before
  public void startStub() throws Exception {
    stub = GoogleStub.start();
  }

  @After
  public void stopStub() {
    stub.stop(0);
  }

  // Waits for Auth.authorize to print the sign-in address, then does the browser's part.
  private static Credential signIn(boolean refresh) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The capture has autoflush on, so each printed line reaches the buffer at once; the real
    // System.out is restored in finally even if sign-in fails.
    System.setOut(new PrintStream(printed, true));
    try {
      // authorize blocks until LocalServerReceiver gets the redirect, so it runs on its own thread
      // while this thread does the browser's part.
      FutureTask<Credential> authorize = new FutureTask<Credential>(() -> Auth.authorize(SCOPES, "heavenDrill", refresh));
      new Thread(authorize).start();
      Matcher address = Pattern.compile("https://accounts\\.google\\.com/\\S+").matcher("");
      // Each pass rescans a fresh snapshot of everything printed so far, every 50 ms, until the
      // first accounts.google.com address appears.
      while (!address.reset(printed.toString()).find()) {
        Thread.sleep(50);
      }
      HttpURLConnection google = (HttpURLConnection) new URL(address.group()).openConnection();
      // The stub answers that address with a 302 to redirect_uri with a code. With redirects off,
      // the Location header can be read, and opening it hands the code to the waiting
      // LocalServerReceiver.
      google.setInstanceFollowRedirects(false);
      new URL(google.getHeaderField("Location")).openStream().close();
      // This waits for the flow to trade the code at the stub's /token; a failure inside authorize
      // arrives wrapped in ExecutionException.
      return authorize.get();
    } finally {
      System.setOut(out);
    }
  }

  /**
   * Searches depth-first in pre-order: a component is added before its descendants, and siblings
   * in getComponents order, so an index such as get(0) follows the tree's order. Matching
   * containers are searched too.
   */
  private static <T extends Component> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        found.addAll(find((Container) component, type));
      }
    }
    return found;
  }

  private static AbstractButton button(PlaylistsGUI gui, String text) {
    // Returns the first button whose text matches exactly; get throws NoSuchElementException when
    // none does.
    return find(gui, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().get();
  }

  // The rows of the playlists list (0) or of the videos list (1).
  private static List<JPanel> rows(PlaylistsGUI gui, int list) {
    // Takes the list-th JScrollPane in tree order and treats its view as a JPanel; every JPanel
    // nested below it counts as a row.
    JPanel panel = (JPanel) find(gui, JScrollPane.class).get(list).getViewport().getView();
    return find(panel, JPanel.class);
  }

  private static List<String> titles(List<JPanel> rows) {
    // A row's child at index 1 is taken to be the title JLabel; any other component there throws
    // ClassCastException.
    return rows.stream().map(row -> ((JLabel) row.getComponent(1)).getText()).collect(Collectors.toList());
  }

  private static void press(JPanel row) {
    // This is a left-button press at (5, 5) with click count 1. dispatchEvent delivers it
    // synchronously on this thread, so the GUI has reacted by the next line.
    row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
  }

  private static List<String> playlistTitles() {
    // Returns the stub's playlists in insertion order, since the map is a LinkedHashMap.
    return GoogleStub.playlists.values().stream().map(playlist -> playlist.getSnippet().getTitle()).collect(Collectors.toList());
  }

  @Test
  public void signInAsksTheBrowserOnceThenUsesTheStoredCredential() throws Exception {
    Credential signedIn = signIn(true);
    assertNotNull(signedIn.getAccessToken());
    // If authorize tried the browser again, nothing would follow the redirect and the call would
    // hang until the timeout, so equal tokens show the stored credential was used.
    assertEquals(signedIn.getAccessToken(), Auth.authorize(SCOPES, "heavenDrill", false).getAccessToken());
  }

  @Test
  public void listsMyPlaylists() throws Exception {
    assertEquals(playlistTitles(), titles(rows(new PlaylistsGUI(), 0)));
  }

  @Test
  public void openingAPlaylistListsAllItsVideos() throws Exception {
    PlaylistsGUI gui = new PlaylistsGUI();
    press(rows(gui, 0).get(0));
    // The first key of the LinkedHashMap is the first playlist loaded, which listsMyPlaylists
    // shows is row 0.
    String opened = GoogleStub.playlists.keySet().iterator().next();
    List<String> videos = titles(rows(gui, 1));
    // More than five videos exceed the stub's default page of five, so matching the full list
    // proves every page of playlistItems was fetched.
    assertTrue(videos.size() > 5);
    assertEquals(GoogleStub.playlistItems.values().stream().filter(item -> item.getSnippet().getPlaylistId().equals(opened))
        .map(item -> item.getSnippet().getTitle()).collect(Collectors.toList()), videos);
  }

  @Test
  public void removesOnlyTheVideosStillSelected() throws Exception {
    // A deleted video stays in its playlist with no thumbnails, and videos.list no longer finds it.
    PlaylistItemSnippet deleted = new PlaylistItemSnippet().setTitle("Deleted video").setThumbnails(new ThumbnailDetails())
        .setPlaylistId(GoogleStub.playlists.keySet().iterator().next()).setResourceId(new ResourceId().setVideoId("gone"));
    // The item is put last, so it follows the opened playlist's loaded videos.
    GoogleStub.playlistItems.put("deleted", new PlaylistItem().setId("deleted").setSnippet(deleted));
    PlaylistsGUI gui = new PlaylistsGUI();
    press(rows(gui, 0).get(0));
    List<JPanel> videos = rows(gui, 1);
    List<String> before = titles(videos);
    // Index 7 means the playlist loaded seven videos and the deleted one follows them.
    assertEquals("Deleted video", before.get(7));
    press(videos.get(1));
    press(videos.get(3));
    // Pressing a row again toggles it off: row 1 ends unselected, while rows 3 and 7 stay
    // selected.
    press(videos.get(1));
    press(videos.get(7));
    button(gui, "Remove Selected Videos from Playlist").doClick();
    List<String> after = new ArrayList<String>(before);
    // Index 7 is removed before index 3 so that the first removal does not shift the second.
    after.remove(7);
    after.remove(3);
    assertEquals(after, titles(rows(gui, 1)));
    List<String> held = GoogleStub.playlistItems.values().stream().map(item -> item.getSnippet().getTitle()).collect(Collectors.toList());
    assertTrue(held.contains(before.get(1)));
    assertFalse(held.contains(before.get(3)));
  }

  @Test
  public void createsAPlaylistWithItsVisibilityButNotWithoutATitle() throws Exception {
    PlaylistsGUI gui = new PlaylistsGUI();
    button(gui, "Create Playlist").doClick();
    // With the title field empty the click creates nothing, and the three playlists loaded for the
    // test remain.
    assertEquals(3, GoogleStub.playlists.size());
    find(gui, JTextField.class).get(0).setText("Gym mix");
    find(gui, JComboBox.class).get(0).setSelectedItem("Unlisted");
    button(gui, "Create Playlist").doClick();
    // A LinkedHashMap keeps insertion order, so index 3 is the fourth playlist, the one just
    // created.
    Playlist created = new ArrayList<Playlist>(GoogleStub.playlists.values()).get(3);
    assertEquals("Gym mix", created.getSnippet().getTitle());
    // The stub stores privacyStatus exactly as sent, so this checks that the GUI turns the combo
    // item "Unlisted" into "unlisted".
    assertEquals("unlisted", created.getStatus().getPrivacyStatus());
    assertEquals(playlistTitles(), titles(rows(gui, 0)));
  }

  @Test
  public void deletesTheSelectedPlaylistAndNothingWithoutOne() throws Exception {
    PlaylistsGUI gui = new PlaylistsGUI();
    button(gui, "Delete Selected Playlist").doClick();
    assertEquals(3, GoogleStub.playlists.size());
    press(rows(gui, 0).get(0));
    // A second press on the same row deselects it, so the next delete has no target.
    press(rows(gui, 0).get(0));
    button(gui, "Delete Selected Playlist").doClick();
    assertEquals(3, GoogleStub.playlists.size());
    // This selects the second playlist, which the assertion below expects to be titled Cooking.
    press(rows(gui, 0).get(1));
    button(gui, "Delete Selected Playlist").doClick();
    assertFalse(playlistTitles().contains("Cooking"));
    assertEquals(playlistTitles(), titles(rows(gui, 0)));
  }
}
