/*
 * Keeps the OpenSubtitles username as plain preference text, and keeps the API key and password as
 * strings sealed with SecretBox, in one private preferences file. Reads trim values and turn
 * blanks, missing entries and undecryptable secrets into null. Writes trim first, treat an empty
 * value as a removal, and commit synchronously. Every change to the username or a secret makes
 * OpenSubtitlesClient forget its session, so the next request uses the new credentials.
 */
package com.quavolix.app.opensubtitles;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.security.SecretBox;

import unnamed.EqualsUtil;
import unnamed.Failure;
import unnamed.Result;
import unnamed.StringUtils;

/**
 * Identifiants OpenSubtitles ; la clé API et le mot de passe sont chiffrés au repos.
 */
public final class OpenSubtitlesSettings {

  /**
   * Though deprecated, these strings are still the preference names in use; changing them would
   * orphan values already stored.
   */
  @Deprecated public static final String KEY_USER = "username";
  @Deprecated public static final String KEY_API = "api_key";
  @Deprecated public static final String KEY_PASSWORD = "password";

  private final SharedPreferences prefs;

  public OpenSubtitlesSettings(Context context) {
    // The application context is kept, so holding this object does not retain the calling
    // activity.
    prefs = context.getApplicationContext()
        .getSharedPreferences("opensubtitles_credentials", Context.MODE_PRIVATE);
  }

  public String apiKey() {
    return readSecret(KEY_API);
  }

  public boolean hasKey() {
    return apiKey() != null;
  }

  public String username() {
    String value = prefs.getString(KEY_USER, null);
    if (value != null) {
      String cleanValue = StringUtils.trim(value).toString();
      if (cleanValue.length() > 0) {
        return cleanValue;
      }
    }
    return null;
  }

  public String password() {
    return readSecret(KEY_PASSWORD);
  }

  public boolean hasAccount() {
    // Each call decrypts the password, so an unreadable password makes the account count as
    // missing.
    return username() != null && password() != null;
  }

  /** Renvoie vrai si la clé a été effacée, ou chiffrée puis relue à l'identique. */
  public boolean setApiKey(String value) {
    return writeSecret(KEY_API, value);
  }

  /** Renvoie vrai si le mot de passe a été effacé, ou chiffré puis relu à l'identique. */
  public boolean setPassword(String value) {
    return writeSecret(KEY_PASSWORD, value);
  }

  public void setUsername(String value) {
    String cleanValue = StringUtils.trim(value == null ? "" : value).toString();
    SharedPreferences.Editor edit = prefs.edit();
    if (cleanValue.isEmpty()) {
      edit.remove(KEY_USER);
    } else {
      edit.putString(KEY_USER, cleanValue);
    }
    // commit writes synchronously, so the new value is stored before the session is forgotten and
    // the method returns.
    edit.commit();
    // La session ouverte avec l'ancien identifiant est oubliée.
    OpenSubtitlesClient.Companion.forgetSession();
  }

  public void clearAll() {
    prefs.edit().clear().commit();
    OpenSubtitlesClient.Companion.forgetSession();
  }

  private String readSecret(String key) {
    String stored = prefs.getString(key, null);
    // A blank stored string is treated as absent without trying to decrypt it.
    if (stored == null || StringUtils.isBlank(stored)) {
      return null;
    }
    // Un secret illisible est noté dans le journal des erreurs.
    Object clair;
    try {
      clair = new SecretBox().decrypt(stored);
    } catch (Throwable e) {
      clair = new Failure(e);
    }
    Throwable fail = Result.exceptionOrNull(clair);
    if (fail != null) {
      Erreurs.INSTANCE.noter("opensubtitles", "déchiffrer le secret", fail);
    }
    // A Failure means decryption failed; it has already been logged and is reported as no secret.
    String value = (String) (clair instanceof Failure ? null : clair);
    if (value == null) {
      return null;
    }
    String cleanValue = StringUtils.trim(value).toString();
    return cleanValue.length() > 0 ? cleanValue : null;
  }

  private boolean writeSecret(String key, String value) {
    String cleanValue = StringUtils.trim(value == null ? "" : value).toString();
    // The session is forgotten before any outcome, so even a failed write drops it.
    OpenSubtitlesClient.Companion.forgetSession();
    if (cleanValue.isEmpty()) {
      prefs.edit().remove(key).commit();
      return true;
    }
    // On n'enregistre le secret que s'il a bien pu être chiffré.
    Object chiffre;
    try {
      chiffre = new SecretBox().encrypt(cleanValue);
    } catch (Throwable e) {
      chiffre = new Failure(e);
    }
    Throwable fail = Result.exceptionOrNull(chiffre);
    if (fail != null) {
      Erreurs.INSTANCE.noter("opensubtitles", "chiffrer le secret", fail);
    }
    String sealed = (String) (chiffre instanceof Failure ? null : chiffre);
    if (sealed == null) {
      return false;
    }
    // A failed commit reports failure rather than claiming the secret was stored.
    if (!prefs.edit().putString(key, sealed).commit()) {
      return false;
    }
    // Reads the secret back and decrypts it to confirm it. For example, "  abc  " is stored sealed
    // as "abc", read back as "abc" and so returns true.
    return EqualsUtil.areEqual(readSecret(key), cleanValue);
  }
}
