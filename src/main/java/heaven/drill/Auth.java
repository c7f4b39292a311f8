/*
 * Signs a user in with the Google OAuth 2.0 installed-app flow and returns a Credential for the
 * given scopes. The client secrets are read from the classpath resource /client_secrets.json.
 * Tokens live in a file data store under the user's home directory, in the store named by
 * credentialDatastore. With refresh true that store is emptied first, so
 * AuthorizationCodeInstalledApp finds nothing and runs the browser sign-in: it prints the address
 * and catches the redirect on a LocalServerReceiver. Otherwise a usable stored credential for the
 * user id "user" is returned without it.
 */
package heaven.drill;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class Auth {

  public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
  public static final JsonFactory JSON_FACTORY = new JacksonFactory();
  private static final String CREDENTIALS_DIRECTORY = ".oauth-credentials";

  public static Credential authorize(List<String> scopes, String credentialDatastore, boolean refresh) throws IOException {
    GoogleClientSecrets clientSecrets = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(Auth.class.getResourceAsStream("/client_secrets.json")));
    FileDataStoreFactory fileDataStoreFactory = new FileDataStoreFactory(new File(System.getProperty("user.home"), CREDENTIALS_DIRECTORY));
    DataStore<StoredCredential> datastore = fileDataStoreFactory.getDataStore(credentialDatastore);
    if (refresh) {
      datastore.clear();
    }
    GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, JSON_FACTORY, clientSecrets, scopes).setCredentialDataStore(datastore).build();
    return new AuthorizationCodeInstalledApp(flow, new LocalServerReceiver()).authorize("user");
  }
}
