/*
 * Wraps Android text-to-speech for one activity and never lets an engine error escape. The engine
 * is created lazily by lire or verifier, and its result comes back in onInit on the main thread.
 * onInit sets pret, answers any waiting verification and speaks any text kept in demandeEnAttente.
 * Each utterance first takes transient, ducking audio focus in baisserLeSon. rendreLeSon gives
 * that focus back when the utterance ends or fails, or on arreter or liberer.
 */
package com.quavolix.app.confort;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.ui.common.DialogButtons;

import java.util.Locale;

import kotlin.jvm.functions.Function1;
import unnamed.StringUtils;

/**
 * Lecture vocale (synthèse TTS d'Android), enveloppée sans jamais
 * planter : si l'init échoue ou si aucune voix n'est installée,
 * `pret` reste false et lire(...) ne fait rien. Pendant la lecture,
 * le focus audio est demandé en `AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK`
 * (les autres sons baissent), puis rendu à la fin de la phrase.
 */
public final class LectureVoix {

    private final Activity activity;
    /**
     * Null until demarrer runs and again after liberer. A non-null engine only means
     * initialization was started; pret says whether it succeeded.
     */
    private TextToSpeech tts;
    final Handler handler;
    /**
     * True only after onInit saw SUCCESS and a language result other than missing data or not
     * supported; liberer resets it.
     */
    private boolean pret;
    /**
     * True once onInit has run for the current engine; demarrer and liberer reset it.
     */
    private boolean initFaite;
    private final AudioManager audio;
    /**
     * Non-null while focus is held, so a second utterance does not request focus again.
     */
    private AudioFocusRequest focus;
    /**
     * Text asked for before init completed; only the latest is kept, so a second lire before
     * init replaces the first.
     */
    private String demandeEnAttente;
    /**
     * Waiting answer for verifier, invoked at most once by finDeVerification.
     */
    private Function1 verification;

    public LectureVoix(Activity activity) {
        this.activity = activity;
        // Bound to the main looper so onInit and the utterance callbacks, which are posted here,
        // change state on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.audio = (AudioManager)
                activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Le mode demandé dans les réglages (résolu par SettingsStore). */
    public String mode() {
        // A new SettingsStore is built on every call, so a change in the settings is seen at once.
        return new SettingsStore(activity).voixReglage();
    }

    /** Arrête une lecture en cours et rend le focus audio. */
    public void arreter() {
        // Clearing the kept text means a lire issued before init completes is cancelled too.
        demandeEnAttente = null;
        if (pret) {
            try {
                if (tts != null) tts.stop();
            } catch (Throwable e) {
                Erreurs.INSTANCE.noter(
                        "voix",
                        "arrêter la phrase", e);
            }
        }
        // Focus is given back even when the engine is not ready or does not exist.
        rendreLeSon();
    }

    /**
     * Vérifie la disponibilité d'une voix. Répond « prête » ou « pas
     * de voix » via `onResult`.
     */
    public void verifier(final Function1 onResult) {
        // Once an engine has finished initializing, the answer is the current pret.
        if (tts != null && initFaite) {
            onResult.invoke(pret);
            return;
        }
        // Reached when no engine exists or init is under way; demarrer creates one if needed and
        // onInit delivers the answer.
        verification = onResult;
        demarrer();
    }

    /** Lit un texte tout de suite ; si la voix n'est pas encore lancée,
     * le garde pour dès qu'elle sera prête. */
    public void lire(String texte) {
        // Blank text is ignored and does not replace text already kept for later.
        if (StringUtils.isBlank(texte)) return;
        if (tts == null || !initFaite) {
            demandeEnAttente = texte;
            demarrer();
            return;
        }
        // With an engine that failed, the text is dropped, not kept.
        if (pret) parler(texte);
    }

    /** Explique qu'aucune voix n'est installée et propose d'ouvrir les réglages. */
    public void expliquerVoixAbsente() {
        AlertDialog.Builder builder = DialogButtons.INSTANCE.builder(activity);
        Tr tr = Tr.INSTANCE;
        builder.setTitle(tr.t("Aucune voix disponible"))
                .setMessage(tr.t("Cet appareil n’a pas de voix installée pour la langue d’quavoLix. Installez-en une dans les réglages d’Android (synthèse vocale), puis revenez ici."))
                .setPositiveButton(tr.t("Ouvrir les réglages de la voix"),
                        (dialog, which) -> ouvrirReglagesVoix())
                .setNegativeButton(tr.t("Plus tard"), null).show();
    }

    /** Arrête et libère le moteur de synthèse. */
    public void liberer() {
        try {
            if (tts != null) tts.stop();
            if (tts != null) tts.shutdown();
        } catch (Throwable e) {
            Erreurs.INSTANCE.noter(
                    "voix",
                    "libérer la voix", e);
        }
        // The next lire or verifier call creates a fresh engine.
        tts = null;
        pret = false;
        initFaite = false;
        rendreLeSon();
    }

    /** Lance le moteur de synthèse ; la suite se fait dans `onInit`, sur le fil principal. */
    private void demarrer() {
        // Keeps a single engine; a second call before onInit does nothing.
        if (tts != null) return;
        initFaite = false;
        // The application context keeps the engine from holding the activity; the init status is
        // reposted to the main-thread handler.
        tts = new TextToSpeech(activity.getApplicationContext(),
                status -> handler.post(() -> onInit(status)));
    }

    /** Prend le focus audio pour la lecture, si ce n'est pas déjà fait. */
    private void baisserLeSon() {
        if (focus != null) return;
        AudioFocusRequest request = focus = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                // Un changement de focus n'interrompt pas la voix.
                .setOnAudioFocusChangeListener(change -> { })
                .build();
        // The request's result is not checked: focus is stored either way, so rendreLeSon always
        // abandons it.
        audio.requestAudioFocus(request);
    }

    /** La langue de la voix est celle de l'appli, pas celle du système. */
    private Locale langue() {
        return Tr.INSTANCE.locale();
    }

    private void onInit(int status) {
        // Snapshot of the engine: if liberer ran before this posted call, t is null and the start
        // counts as failed.
        final TextToSpeech t = tts;
        initFaite = true;
        if (status != TextToSpeech.SUCCESS || t == null) {
            pret = false;
            finDeVerification(false);
            return;
        }
        int resultat;
        try {
            // An exception here is treated like an unsupported language, so pret ends false.
            resultat = t.setLanguage(langue());
        } catch (Throwable e) {
            Erreurs.INSTANCE.noter(
                    "voix",
                    "choisir la langue de la voix",
                    e);
            resultat = TextToSpeech.LANG_NOT_SUPPORTED;
        }
        // Every other setLanguage result, such as the language or country being available, counts
        // as ready.
        pret = !(resultat == TextToSpeech.LANG_MISSING_DATA
                || resultat == TextToSpeech.LANG_NOT_SUPPORTED);

        if (pret) {
            // La voix sort comme une annonce d'accessibilité ; le focus
            // est rendu dès que la phrase est finie ou en erreur.
            t.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            // Done and error callbacks are reposted to the handler so the focus is released on the
            // main thread.
            t.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { }
                @Override public void onDone(String id) {
                    handler.post(() -> rendreLeSon());
                }
                @Override
                public void onError(String id) {
                    handler.post(() -> rendreLeSon());
                }
            });
        }
        // The verification is answered before any kept text is spoken.
        finDeVerification(pret);

        // The kept text is consumed even when the engine is not ready, so it is lost in that case.
        final String enAttente = demandeEnAttente;
        if (enAttente != null) {
            demandeEnAttente = null;
            if (pret) parler(enAttente);
        }
    }

    private void finDeVerification(boolean pret) {
        // The field is cleared before the call, so the callback runs once even if it calls
        // verifier again.
        Function1 action = verification;
        if (action == null) return;
        verification = null;
        action.invoke(pret);
    }

    private void parler(String texte) {
        final TextToSpeech t = tts;
        if (t == null) return;
        // Focus is taken before speaking; QUEUE_FLUSH drops whatever is still being read, and
        // every utterance uses the same id.
        baisserLeSon();
        t.speak(texte, TextToSpeech.QUEUE_FLUSH, null, "quavolix");
    }

    /** Ouvre le premier écran de réglages disponible : synthèse vocale, saisie vocale, puis réglages généraux. */
    public void ouvrirReglagesVoix() {
        // Tried in order: text-to-speech settings, voice input settings, then general settings.
        Intent[] essais = {
                new Intent("com.android.settings.TTS_SETTINGS"),
                new Intent("android.settings.VOICE_INPUT_SETTINGS"),
                new Intent("android.settings.SETTINGS")};
        for (Intent intent : essais) {
            boolean ouvert;
            try {
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                ouvert = true;
            } catch (Throwable e) {
                ouvert = false;
            }
            if (ouvert) break;
        }
    }

    /** Rend le focus audio pris pour la lecture (cf. `baisserLeSon`). */
    void rendreLeSon() {
        // Package-visible so the posted listener callbacks can call it; safe to call when no focus
        // is held.
        final AudioFocusRequest r = focus;
        if (r != null) audio.abandonAudioFocusRequest(r);
        focus = null;
    }
}
