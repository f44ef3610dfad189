/*
 * Builds the dialogs that set, clear, test and summarise the OpenSubtitles key and account,
 * storing everything through OpenSubtitlesSettings. Each input dialog pairs local EditText fields
 * with a FenetreSaisie panel whose callbacks feed the same save helper, so typing on the device,
 * pressing the IME action or submitting the panel form all end in one save path. A one-element
 * array lets those callbacks reach the AlertDialog, which is created only after they are built.
 * The account test runs its network call on a background thread and reports each stage through a
 * Function2 callback on the UI thread.
 */
package com.quavolix.app.opensubtitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.saisiemobile.FenetreSaisie;
import com.quavolix.app.saisiemobile.FormulaireChamps;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.common.OuvertureUniqueKt;

import java.util.Collections;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import unnamed.Failure;
import unnamed.Result;
import unnamed.StringUtils;
import kotlin.Unit;
import unnamed.ThemeColors;

/**
 * Dialogues de configuration OpenSubtitles : clé API, compte, test et état.
 */
public final class OpenSubtitlesDialogs {

  public static final OpenSubtitlesDialogs INSTANCE = new OpenSubtitlesDialogs();

  private OpenSubtitlesDialogs() {}

  /**
   * Three panel callbacks are wired: submit saves the current field text, cancel dismisses, and
   * the values callback copies the form entries into the fields before saving.
   */
  public static void askAccount(Activity activity, Function0 onSaved) {
    OpenSubtitlesSettings settings = new OpenSubtitlesSettings(activity);
    EditText userField = new EditText(activity);
    userField.setSingleLine(true);
    userField.setHint(Tr.INSTANCE.t("Identifiant"));
    userField.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
    userField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    String savedUser = settings.username();
    // Only the username is prefilled; the password field always starts empty, and an empty
    // password on save keeps the stored one.
    userField.setText(savedUser == null ? "" : savedUser);

    EditText passwordField = new EditText(activity);
    passwordField.setSingleLine(true);
    passwordField.setHint(Tr.INSTANCE.t("Mot de passe"));
    passwordField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
    passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

    // The lambdas below read holder[0] only when they fire, and by then it has been assigned the
    // created dialog.
    final AlertDialog[] holder = new AlertDialog[1];
    // The field keys "id" and "mdp" must match the keys read back in the values callback, or those
    // entries arrive as null.
    FormulaireChamps formulaire = new FormulaireChamps(
        Tr.INSTANCE.t("Compte OpenSubtitles"),
        Tr.INSTANCE.t("Tapez ici l’information demandée : elle est envoyée à la télé."),
        java.util.Arrays.asList(
            new FormulaireChamps.Champ("id", Tr.INSTANCE.t("Identifiant"), null, false, false, false, 60, null),
            new FormulaireChamps.Champ("mdp", Tr.INSTANCE.t("Mot de passe"), null, true, false, false, 36, null)),
        null, null, null, 56, null);
    FenetreSaisie.Bas clavier = FenetreSaisie.INSTANCE.bas(activity, formulaire,
        () -> { saveAccount(settings, userField, passwordField, activity, holder, onSaved);
                return Unit.INSTANCE; },
        () -> { holder[0].dismiss(); return Unit.INSTANCE; },
        values -> {
          String id = values.get("id");
          // A missing entry becomes empty text, so a form sent without "mdp" leaves the stored
          // password untouched.
          userField.setText(id == null ? "" : id);
          String mdp = values.get("mdp");
          passwordField.setText(mdp == null ? "" : mdp);
          saveAccount(settings, userField, passwordField, activity, holder, onSaved);
          return Unit.INSTANCE;
        });

    LinearLayout box = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL);
    box.setPadding(48, 16, 48, 0);
    box.addView(userField);
    box.addView(passwordField);
    box.addView(clavier.getVue());
    AlertDialog dialog = DialogButtons.INSTANCE.builder(activity)
        .setTitle(Tr.INSTANCE.t("Compte OpenSubtitles"))
        .setMessage(Tr.INSTANCE.t("Le compte opensubtitles.com sert à télécharger. Laissez le mot de passe vide pour garder l'actuel."))
        .setView(box)
        .create();
    holder[0] = dialog;
    userField.setOnEditorActionListener(
        (v, actionId, event) -> { passwordField.requestFocus(); return true; });
    passwordField.setOnEditorActionListener((v, actionId, event) -> {
      saveAccount(settings, userField, passwordField, activity, holder, onSaved);
      return true;
    });
    // However the dialog closes, the input panel is stopped here, so no close path needs to stop
    // it on its own.
    holder[0].setOnDismissListener(d -> clavier.arreter());
    OuvertureUniqueKt.showUnique(holder[0]);
    DialogButtons.INSTANCE.style(activity, holder[0]);
    clavier.styler(activity);
    FenetreSaisie.INSTANCE.elargir(activity, holder[0]);
  }

  // Le dialogue est partagé avec les écouteurs par un tableau à un élément.
  private static void saveAccount(OpenSubtitlesSettings settings, EditText userField,
      EditText passwordField, Activity activity, AlertDialog[] holder, Function0 onSaved) {
    // The username is written first and whatever the outcome, so it is kept even when the password
    // write below fails.
    settings.setUsername(userField.getText() != null ? userField.getText().toString() : null);
    String password = passwordField.getText() != null
        ? passwordField.getText().toString() : "";
    // Mot de passe vide = on garde l'existant (rafraîchir juste l'identifiant).
    boolean passwordSaved = true;
    // A blank username clears the password, while a non-blank password is stored. A blank password
    // with a username leaves passwordSaved true. For example, user "demo" with an empty password
    // only updates the username, shows the success toast and closes the dialog.
    if (userField.getText() == null || StringUtils.isBlank(userField.getText())) {
      passwordSaved = settings.setPassword(null);
    } else if (!StringUtils.isBlank(password)) {
      passwordSaved = settings.setPassword(password);
    }
    INSTANCE.toast(activity, passwordSaved
        ? Tr.INSTANCE.t("Compte OpenSubtitles enregistré.")
        : Tr.INSTANCE.t("Mot de passe non enregistré : le coffre-fort de la TV l'a refusé. Réessayez."));
    // On a refused password the dialog stays open for another try and onSaved is not called.
    if (passwordSaved) {
      holder[0].dismiss();
      onSaved.invoke();
    }
  }

  /**
   * Follows the same structure as askAccount but with the single form key "cle", which must match
   * the values callback lookup.
   */
  public static void askKey(Activity activity, Function0 onSaved) {
    OpenSubtitlesSettings settings = new OpenSubtitlesSettings(activity);
    EditText keyField = new EditText(activity);
    keyField.setSingleLine(true);
    keyField.setHint(Tr.INSTANCE.t("Clé API OpenSubtitles"));
    keyField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    keyField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    String savedKey = settings.apiKey();
    keyField.setText(savedKey == null ? "" : savedKey);
    // Places the cursor after the prefilled key so typing appends instead of inserting at the
    // start.
    keyField.setSelection(keyField.getText().length());
    final AlertDialog[] holder = new AlertDialog[1];
    FormulaireChamps formulaire = new FormulaireChamps(
        Tr.INSTANCE.t("Clé OpenSubtitles"),
        Tr.INSTANCE.t("Tapez ici l’information demandée : elle est envoyée à la télé."),
        Collections.singletonList(
            new FormulaireChamps.Champ("cle", Tr.INSTANCE.t("Clé API OpenSubtitles"), null, false, false, false, 60, null)),
        null, null, null, 56, null);
    FenetreSaisie.Bas clavier = FenetreSaisie.INSTANCE.bas(activity, formulaire,
        () -> {
          saveKey(keyField, settings, activity, holder, onSaved);
          return Unit.INSTANCE;
        },
        () -> {
          holder[0].dismiss();
          return Unit.INSTANCE;
        },
        values -> {
          String cle = values.get("cle");
          keyField.setText(cle == null ? "" : cle);
          saveKey(keyField, settings, activity, holder, onSaved);
          return Unit.INSTANCE;
        });
    AlertDialog.Builder builder = DialogButtons.INSTANCE.builder(activity)
        .setTitle(Tr.INSTANCE.t("Clé OpenSubtitles"))
        .setMessage(Tr.INSTANCE.t("Sur opensubtitles.com : Profil › API consumers › New consumer. Collez ou tapez la clé affichée."));
    LinearLayout layout = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL);
    layout.setPadding(48, 0, 48, 0);
    layout.addView(keyField);
    layout.addView(clavier.getVue());
    holder[0] = builder.setView(layout).create();
    // Any editor action, not only DONE, saves the key.
    keyField.setOnEditorActionListener((v, event, keyEvent) -> {
      saveKey(keyField, settings, activity, holder, onSaved);
      return true;
    });
    holder[0].setOnDismissListener(d -> clavier.arreter());
    OuvertureUniqueKt.showUnique(holder[0]);
    DialogButtons.INSTANCE.style(activity, holder[0]);
    clavier.styler(activity);
    FenetreSaisie.INSTANCE.elargir(activity, holder[0]);
  }

  private static void saveKey(EditText keyField, OpenSubtitlesSettings settings,
      Activity activity, AlertDialog[] holder, Function0 onSaved) {
    String value = keyField.getText() != null ? keyField.getText().toString() : "";
    String cleanValue = StringUtils.trim(value).toString();
    // A key that is empty after trimming is removed rather than encrypted, and that still counts
    // as saved, so "   " yields the "effacée" toast and closes the dialog.
    boolean cleSaved = settings.setApiKey(cleanValue);
    INSTANCE.toast(activity, !cleSaved
        ? Tr.INSTANCE.t("Clé non enregistrée : le coffre-fort de la TV l'a refusée. Réessayez.")
        : (cleanValue.isEmpty() ? Tr.INSTANCE.t("Clé OpenSubtitles effacée.") : Tr.INSTANCE.t("Clé OpenSubtitles enregistrée.")));
    if (cleSaved) {
      holder[0].dismiss();
      onSaved.invoke();
    }
  }

  /**
   * Wipes the key, username and password at once with no confirmation step; the stored session is
   * also forgotten inside clearAll.
   */
  public static void clear(Activity activity) {
    new OpenSubtitlesSettings(activity).clearAll();
    toast(activity, Tr.INSTANCE.t("Clé et compte OpenSubtitles effacés."));
  }

  /**
   * onResult receives false with a message when no key is stored, with no thread started.
   * Otherwise it first receives null, meaning in progress, and later true or false from the
   * worker.
   */
  public static void test(Activity activity, Function2 onResult) {
    OpenSubtitlesSettings settings = new OpenSubtitlesSettings(activity);
    if (!settings.hasKey()) {
      onResult.invoke(false, Tr.INSTANCE.t("Saisissez d'abord la clé OpenSubtitles."));
      return;
    }
    // On annonce le test en cours avant l'appel réseau.
    onResult.invoke(null, Tr.INSTANCE.t("Test de la clé et du compte OpenSubtitles en cours…"));
    Thread worker = new Thread(() -> runTest(activity, settings, onResult), "quavolix-opensubtitles-test");
    // As a daemon, the worker does not keep the process alive if the app exits mid-test.
    worker.setDaemon(true);
    worker.start();
  }

  /** Teste le compte hors du fil d'interface, puis rend le résultat sur ce fil. */
  private static void runTest(Activity activity, OpenSubtitlesSettings settings, Function2 onResult) {
    Object outcome;
    try {
      // testAccount returns either the success text or a Failure wrapper. A thrown Throwable is
      // wrapped the same way, so delivery handles both through one path.
      outcome = new OpenSubtitlesClient(settings).testAccount();
    } catch (Throwable e) {
      outcome = new Failure(e);
    }
    final Object result = outcome;
    // Hands the result back to the UI thread, so onResult never runs on the worker thread.
    activity.runOnUiThread(() -> deliverTestResult(result, onResult));
  }

  private static void deliverTestResult(Object value, Function2 onResult) {
    Throwable fail = Result.exceptionOrNull(value);
    if (fail == null) {
      // With no failure the outcome is the success text itself, hence the cast.
      onResult.invoke(true, (String) value);
      return;
    }
    String reason = fail.getMessage();
    // A failure without a message, such as an exception built with no text, is shown as "Test
    // impossible.".
    onResult.invoke(false, reason == null ? Tr.INSTANCE.t("Test impossible.") : reason);
  }

  public static String statusText(Activity activity) {
    OpenSubtitlesSettings settings = new OpenSubtitlesSettings(activity);
    // hasKey decrypts the stored key, so a key that can no longer be decrypted is reported as
    // absent. The password is not checked here at all.
    String key = settings.hasKey() ? Tr.INSTANCE.t("clé enregistrée") : Tr.INSTANCE.t("clé absente");
    String user = settings.username();
    String account = user != null
        ? Tr.INSTANCE.f("compte : %1$s", user) : Tr.INSTANCE.t("compte absent");
    // With a key and user "demo" this gives "OpenSubtitles : clé enregistrée · compte : demo".
    return Tr.INSTANCE.f("OpenSubtitles : %1$s · %2$s", key, account);
  }

  private static void toast(Activity activity, String message) {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }
}
