/*
 * Shows the signed-in account's YouTube playlists in a Swing panel and lets the user create or
 * delete playlists and remove videos from them. The constructor builds the widgets, authorizes a
 * YouTube client shared by all instances, then fills the left pane with one clickable row per
 * playlist. Clicking a playlist row calls getVideoList, which pages through that playlist's items
 * and fills the right pane with one toggleable row per video. Toggling a video row adds or removes
 * its PlaylistItem and Video objects in two selection lists. The three buttons act on
 * selectedPlaylist and those lists through API calls, then clear the selection and reload a pane;
 * each row's background colour also serves as its selected flag.
 */
package heaven.drill.gui;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.PlaylistSnippet;
import com.google.api.services.youtube.model.PlaylistStatus;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.common.collect.Lists;

import heaven.drill.Auth;
import heaven.drill.Variables;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PlaylistsGUI extends JPanel {

  /**
   * Static, so every instance uses the client last built by authorize; every request method here
   * reads it.
   */
  private static YouTube youtube;
  /**
   * Page-size cap for the playlist request; only that one page is fetched, so an account with more
   * than 50 playlists shows the first 50.
   */
  private static final long NUMBER_OF_PLAYLISTS_RETURNED = 50;
  /**
   * Playlist whose videos are shown and that Delete and Remove act on; null means nothing is
   * selected and those buttons return early.
   */
  private Playlist selectedPlaylist;
  /**
   * Row highlighted last, kept so a click on another playlist can reset its background to the
   * default colour.
   */
  private JPanel lastSelectedPlaylistPanel;
  /**
   * Filled and emptied together with selectedPlaylistItems by video-row clicks; Remove deletes by
   * the PlaylistItem ids, not by these Video objects.
   */
  private final List<Video> selectedVideos = new ArrayList<Video>();
  private final List<PlaylistItem> selectedPlaylistItems = new ArrayList<PlaylistItem>();

  /**
   * Order matters: widgets must exist before getPlaylistList fills jPanel_Playlists, and authorize
   * must set youtube before any request runs.
   */
  public PlaylistsGUI() throws IOException {
    initComponents();

    authorize();
    getPlaylistList();
  }

  /**
   * Builds the static layout: options bar on top of a vertical split, and below it a horizontal
   * split with playlists on the left and videos on the right.
   */
  private void initComponents() {
    jSplitPane_Main = new javax.swing.JSplitPane();
    jSplitPane_Bottom = new javax.swing.JSplitPane();
    jScrollPane_Playlists = new javax.swing.JScrollPane();
    jPanel_Playlists = new javax.swing.JPanel();
    jScrollPane_Videos = new javax.swing.JScrollPane();
    jPanel_Videos = new javax.swing.JPanel();
    jPanel_Options = new javax.swing.JPanel();
    btnRemove = new javax.swing.JButton();
    btnDelete = new javax.swing.JButton();
    btnCreate = new javax.swing.JButton();
    txtCreate = new javax.swing.JTextField();
    cmbVisibility = new javax.swing.JComboBox<String>();
    setPreferredSize(new java.awt.Dimension(950, 572));
    setLayout(new java.awt.BorderLayout());
    jSplitPane_Main.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
    jSplitPane_Bottom.setResizeWeight(0.5);
    // These GroupLayouts only give empty panes a starting size; getPlaylistList and getVideoList
    // swap in a GridLayout.
    javax.swing.GroupLayout jPanel_PlaylistsLayout = new javax.swing.GroupLayout(jPanel_Playlists);
    jPanel_Playlists.setLayout(jPanel_PlaylistsLayout);
    jPanel_PlaylistsLayout.setHorizontalGroup(
      jPanel_PlaylistsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 300, Short.MAX_VALUE)
    );
    jPanel_PlaylistsLayout.setVerticalGroup(
      jPanel_PlaylistsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 505, Short.MAX_VALUE)
    );
    jScrollPane_Playlists.setViewportView(jPanel_Playlists);
    jSplitPane_Bottom.setLeftComponent(jScrollPane_Playlists);
    javax.swing.GroupLayout jPanel_VideosLayout = new javax.swing.GroupLayout(jPanel_Videos);
    jPanel_Videos.setLayout(jPanel_VideosLayout);
    jPanel_VideosLayout.setHorizontalGroup(
      jPanel_VideosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 301, Short.MAX_VALUE)
    );
    jPanel_VideosLayout.setVerticalGroup(
      jPanel_VideosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 505, Short.MAX_VALUE)
    );
    jScrollPane_Videos.setViewportView(jPanel_Videos);
    jSplitPane_Bottom.setRightComponent(jScrollPane_Videos);
    jSplitPane_Main.setBottomComponent(jSplitPane_Bottom);
    btnRemove.setText("Remove Selected Videos from Playlist");
    btnRemove.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnRemoveActionPerformed(evt);
      }
    });
    btnDelete.setText("Delete Selected Playlist");
    btnDelete.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnDeleteActionPerformed(evt);
      }
    });
    btnCreate.setText("Create Playlist");
    btnCreate.addActionListener(new java.awt.event.ActionListener() {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnCreateActionPerformed(evt);
      }
    });
    // The entry is lowercased on create, so "Unlisted" is sent as the privacy status "unlisted".
    cmbVisibility.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[]{"Public", "Private", "Unlisted"}));
    javax.swing.GroupLayout jPanel_OptionsLayout = new javax.swing.GroupLayout(jPanel_Options);
    jPanel_Options.setLayout(jPanel_OptionsLayout);
    jPanel_OptionsLayout.setHorizontalGroup(
      jPanel_OptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(jPanel_OptionsLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(txtCreate, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(jPanel_OptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(jPanel_OptionsLayout.createSequentialGroup()
            .addGap(0, 0, Short.MAX_VALUE)
            .addComponent(btnRemove))
          .addGroup(jPanel_OptionsLayout.createSequentialGroup()
            .addComponent(cmbVisibility, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(btnCreate)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 150, Short.MAX_VALUE)
            .addComponent(btnDelete)))
        .addContainerGap())
    );
    jPanel_OptionsLayout.setVerticalGroup(
      jPanel_OptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel_OptionsLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(jPanel_OptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(btnDelete)
          .addComponent(btnCreate)
          .addComponent(txtCreate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(cmbVisibility, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
        .addComponent(btnRemove)
        .addContainerGap())
    );
    // On a vertical split the left component is the top one, so the options bar sits above the two
    // lists.
    jSplitPane_Main.setLeftComponent(jPanel_Options);
    add(jSplitPane_Main, java.awt.BorderLayout.CENTER);
  }

  /**
   * An empty title field does nothing; otherwise inserts a playlist with the typed title and
   * chosen privacy, then resets the selection and redraws the playlist pane.
   */
  private void btnCreateActionPerformed(java.awt.event.ActionEvent evt) {
    if (txtCreate.getText().equals("")) {
      return;
    }
    try {
      PlaylistSnippet playlistSnippet = new PlaylistSnippet();
      playlistSnippet.setTitle(txtCreate.getText());
      PlaylistStatus playlistStatus = new PlaylistStatus();
      playlistStatus.setPrivacyStatus(cmbVisibility.getSelectedItem().toString().toLowerCase());
      Playlist newPlaylist = new Playlist();
      newPlaylist.setSnippet(playlistSnippet);
      newPlaylist.setStatus(playlistStatus);
      // The part string "snippet,status" tells the API which parts of newPlaylist to write, so
      // both title and privacy are sent.
      YouTube.Playlists.Insert playlistInsertCommand = youtube.playlists().insert("snippet,status", newPlaylist);
      playlistInsertCommand.execute();
      selectedVideos.clear();
      selectedPlaylistItems.clear();
      selectedPlaylist = null;

      getPlaylistList();
    } catch (IOException ex) {
      // A failed insert is only printed; the selection and both panes stay as they were.
      ex.printStackTrace();
    }
  }

  /**
   * Deletes selectedPlaylist by id, then drops all selection state, because it referred to the
   * removed playlist, and reloads the list.
   */
  private void btnDeleteActionPerformed(java.awt.event.ActionEvent evt) {
    if (selectedPlaylist == null) {
      return;
    }

    try {
      YouTube.Playlists.Delete playlistDeleteCommand = youtube.playlists().delete(selectedPlaylist.getId());
      playlistDeleteCommand.execute();
      selectedVideos.clear();
      selectedPlaylistItems.clear();
      selectedPlaylist = null;
      getPlaylistList();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes each selected playlist entry one request at a time, then reloads the same playlist's
   * videos so removed rows disappear.
   */
  private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {
    if (selectedPlaylist == null || selectedPlaylistItems == null) {
      return;
    }

    try {
      for (int i = 0; i < selectedPlaylistItems.size(); i++) {
        // Uses the PlaylistItem id, which names the entry inside this playlist; deleting it
        // removes the video from the playlist only.
        YouTube.PlaylistItems.Delete playlistItemsDeleteCommand = youtube.playlistItems().delete(selectedPlaylistItems.get(i).getId());
        playlistItemsDeleteCommand.execute();
      }
      selectedVideos.clear();
      selectedPlaylistItems.clear();
      // If any delete throws, the loop stops with earlier deletes already applied, and the
      // selection lists and video pane are left unchanged.
      getVideoList(selectedPlaylist);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Fetches up to 50 of the user's own playlists and rebuilds the left pane, one row each with
   * thumbnail and title; row listeners select or deselect a playlist and load its videos.
   */
  private void getPlaylistList() throws IOException {
    YouTube.Playlists.List playlistRequest = youtube.playlists().list("id,snippet,status");
    playlistRequest.setMine(true);
    playlistRequest.setMaxResults(NUMBER_OF_PLAYLISTS_RETURNED);
    PlaylistListResponse playlistResult = playlistRequest.execute();
    List<Playlist> playlistList = playlistResult.getItems();

    int size = playlistList.size();

    // One grid row per playlist gives every row the same height; GridLayout with one column also
    // accepts zero rows for an empty account.
    jPanel_Playlists.setLayout(new GridLayout(size, 1));
    jPanel_Playlists.removeAll();
    for (int i = 0; i < size; i++) {
      final Playlist playlist = playlistList.get(i);
      final JPanel playlistPanel = new JPanel();
      playlistPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      playlistPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
      playlistPanel.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent ep) {
          try {
            if (SwingUtilities.isLeftMouseButton(ep)) {
              // Backgrounds are compared by reference with Variables.selectedBG, so a row counts
              // as selected only while it holds that exact object.
              if (playlistPanel.getBackground() != Variables.selectedBG) {
                if (lastSelectedPlaylistPanel != null) {
                  lastSelectedPlaylistPanel.setBackground(Variables.defaultBG);
                }
                lastSelectedPlaylistPanel = playlistPanel;
                playlistPanel.setBackground(Variables.selectedBG);
                selectedPlaylist = playlistList.get(0);
                // Selections made in the previous playlist's video pane no longer apply once
                // another playlist is chosen.
                selectedVideos.clear();
                selectedPlaylistItems.clear();
              } else {
                // Deselecting shows the hover colour rather than the default because the pointer
                // is still over the row.
                playlistPanel.setBackground(Variables.hoverBG);
                selectedPlaylist = null;
              }
              getVideoList(playlist);
              // getVideoList sets selectedPlaylist to the clicked playlist, so after a deselect it
              // has to be cleared again here.
              if (playlistPanel.getBackground() != Variables.selectedBG) {
                selectedPlaylist = null;
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        @Override
        public void mouseEntered(MouseEvent ep) {
          // Hover colouring skips selected rows so their highlight survives mouse movement.
          if (playlistPanel.getBackground() != Variables.selectedBG) {
            playlistPanel.setBackground(Variables.hoverBG);
          }
        }

        @Override
        public void mouseExited(MouseEvent ep) {
          if (playlistPanel.getBackground() != Variables.selectedBG) {
            playlistPanel.setBackground(Variables.defaultBG);
          }
        }

        @Override
        public void mouseReleased(MouseEvent ep) {
        }
      });
      PlaylistSnippet playlistSnippet = playlistList.get(i).getSnippet();
      JLabel lblTitle = new JLabel(playlistSnippet.getTitle());
      BufferedImage image;
      try {

        // A missing thumbnail part throws NullPointerException, and ImageIO.read returns null for
        // an unreadable image, which requireNonNull turns into the same exception.
        Thumbnail thumbnail = playlistSnippet.getThumbnails().getDefault();
        URL url = new URL(thumbnail.getUrl());
        image = Objects.requireNonNull(ImageIO.read(url));
      } catch (IOException | NullPointerException e) {
        // Fallback is a blank 120x90 image, which starts all black, so the row keeps its layout
        // when no thumbnail loads.
        image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        image.createGraphics();
      }
      JLabel lblThumb = new JLabel(new ImageIcon(image));
      lblThumb.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
      playlistPanel.add(lblThumb);
      playlistPanel.add(lblTitle);
      playlistPanel.setLayout(new BoxLayout(playlistPanel, BoxLayout.X_AXIS));
      playlistPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

      jPanel_Playlists.add(playlistPanel);
    }
    jPanel_Playlists.revalidate();
    jPanel_Playlists.repaint();
    // Puts the refilled panel back as the scroll pane's view; the unit increment makes each
    // scroll-arrow step move 50 pixels.
    jScrollPane_Playlists.getViewport().add(jPanel_Playlists);
    jScrollPane_Playlists.getVerticalScrollBar().setUnitIncrement(50);
  }

  /**
   * Loads every item of the given playlist and rebuilds the right pane with one toggleable row per
   * video; it also makes the given playlist selectedPlaylist, which callers rely on.
   */
  private void getVideoList(Playlist playlist) throws IOException {
    selectedPlaylist = playlist;

    List<PlaylistItem> playlistItemList = new ArrayList<PlaylistItem>();
    YouTube.PlaylistItems.List playlistItemRequest = youtube.playlistItems().list("id,contentDetails,snippet,status");
    playlistItemRequest.setPlaylistId(selectedPlaylist.getId());
    // The loop asks for page after page, feeding each response's next-page token back in, and
    // stops once the API returns no token.
    String nextToken = "";
    do {
      playlistItemRequest.setPageToken(nextToken);
      PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();
      playlistItemList.addAll(playlistItemResult.getItems());
      nextToken = playlistItemResult.getNextPageToken();
    } while (nextToken != null);

    Iterator<PlaylistItem> playlistIterator = playlistItemList.iterator();
    // Rows equal the total item count gathered across all pages, so the grid is sized before any
    // row is added.
    jPanel_Videos.setLayout(new GridLayout(playlistItemList.size(), 1));
    jPanel_Videos.removeAll();
    jPanel_Videos.revalidate();
    jPanel_Videos.repaint();
    while (playlistIterator.hasNext()) {
      final PlaylistItem playlistItem = playlistIterator.next();
      String videoID = playlistItem.getSnippet().getResourceId().getVideoId();
      // One extra videos request per item; its result list is empty when the video can't be
      // returned, and then selecting the row adds no Video.
      YouTube.Videos.List listVideosRequest = youtube.videos().list("id,snippet,contentDetails,statistics,status").setId(videoID);
      VideoListResponse listResponse = listVideosRequest.execute();

      final List<Video> videoList = listResponse.getItems();
      final JPanel videoPanel = new JPanel();
      videoPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      videoPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
      videoPanel.addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent ev) {
          try {
            if (SwingUtilities.isLeftMouseButton(ev)) {
              if (videoPanel.getBackground() != Variables.selectedBG) {
                videoPanel.setBackground(Variables.selectedBG);
                // Selecting adds every Video from this row's response and its PlaylistItem;
                // deselecting removes them again by equality.
                selectedVideos.addAll(videoList);
                selectedPlaylistItems.add(playlistItem);
              } else {
                // Hover colour on deselect, as for playlists, since the pointer is over the row.
                videoPanel.setBackground(Variables.hoverBG);
                selectedVideos.removeAll(videoList);
                selectedPlaylistItems.remove(playlistItem);
              }
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        @Override
        public void mouseEntered(MouseEvent ep) {
          if (videoPanel.getBackground() != Variables.selectedBG) {
            videoPanel.setBackground(Variables.hoverBG);
          }
        }

        @Override
        public void mouseExited(MouseEvent ep) {
          if (videoPanel.getBackground() != Variables.selectedBG) {
            videoPanel.setBackground(Variables.defaultBG);
          }
        }

        @Override
        public void mouseReleased(MouseEvent ev) {
        }
      });

      // Thumbnail comes from the playlist item's snippet, not from the separately fetched Video,
      // with the same blank black fallback.
      JLabel lblThumb = new JLabel();
      BufferedImage image;
      try {
        Thumbnail thumbnail = playlistItem.getSnippet().getThumbnails().getDefault();
        URL url = new URL(thumbnail.getUrl());
        image = Objects.requireNonNull(ImageIO.read(url));
      } catch (IOException | NullPointerException e) {
        image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        image.createGraphics();
      }
      lblThumb = new JLabel(new ImageIcon(image));
      lblThumb.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
      JLabel lblTitle = new JLabel(playlistItem.getSnippet().getTitle());
      videoPanel.add(lblThumb);
      videoPanel.add(lblTitle);
      videoPanel.setLayout(new BoxLayout(videoPanel, BoxLayout.X_AXIS));
      videoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

      jPanel_Videos.add(videoPanel);
      // Revalidate and repaint run for each added row, and the viewport and 50-pixel scroll step
      // are reset each time as well.
      jPanel_Videos.revalidate();
      jPanel_Videos.repaint();

      jScrollPane_Videos.getViewport().add(jPanel_Videos);
      jScrollPane_Videos.getVerticalScrollBar().setUnitIncrement(50);
    }
  }

  /**
   * Requests the full YouTube scope through Auth.authorize and builds the shared client from
   * Auth's transport and JSON factory.
   */
  private void authorize() {
    List<String> scopes = Lists.newArrayList("https://www.googleapis.com/auth/youtube");
    try {
      Credential credential = Auth.authorize(scopes, "heavenDrill", false);
      youtube = new YouTube.Builder(Auth.HTTP_TRANSPORT, Auth.JSON_FACTORY, credential).setApplicationName("Youtube Account Management").build();
    } catch (GoogleJsonResponseException e) {
      e.printStackTrace();
      System.err.println("There was a service error: " + e.getDetails().getCode() + " : " + e.getDetails().getMessage());
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
  /**
   * Widget fields are created in initComponents and read by the button handlers and both list
   * builders.
   */
  private javax.swing.JButton btnCreate;
  private javax.swing.JButton btnDelete;
  private javax.swing.JButton btnRemove;
  private javax.swing.JComboBox<String> cmbVisibility;
  private javax.swing.JPanel jPanel_Options;
  private javax.swing.JPanel jPanel_Playlists;
  private javax.swing.JPanel jPanel_Videos;
  private javax.swing.JScrollPane jScrollPane_Playlists;
  private javax.swing.JScrollPane jScrollPane_Videos;
  private javax.swing.JSplitPane jSplitPane_Bottom;
  private javax.swing.JSplitPane jSplitPane_Main;
  private javax.swing.JTextField txtCreate;
}
