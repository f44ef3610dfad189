/*
 * Keeps the server's messages on the device and sends the user's reading actions back to the
 * server. Replies given to recevoir replace the received list and are merged into the history, and
 * the history can also be fetched again on a background thread. Closing and other actions are
 * queued in the preferences and sent by a single background sender. Every read-then-write of the
 * preferences happens under verrou, and network calls run outside that lock. Changes are announced
 * by posting surChangement to the main thread.
 */
package com.quavolix.app.licence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.messages.Erreurs;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import unnamed.ClientHttp;
import unnamed.Corps;
import unnamed.fr1;
import kotlin.jvm.functions.Function1;
import unnamed.h7;
import unnamed.hr1;
import kotlin.Unit;
import unnamed.Failure;
import unnamed.ResultUtils;
import unnamed.CollectionUtils;
import unnamed.SetOps;
import unnamed.StringUtils;
import unnamed.StatusUpdateTask;
import unnamed.TypesMedia;
import unnamed.EqualsUtil;
import unnamed.EmptyList;
import kotlin.io.CloseableKt;

/**
 * Façade des messages envoyés par le serveur, avec leur mémoire sur le téléviseur.
 *
 * Les messages reçus, l'historique, les messages fermés et les actions en attente
 * sont tenus dans les préférences.
 */
public final class MessagesServeur {

    private static final String PREFS = "quavolix_messages_serveur";
    private static final String KEY_ACTIONS = "actions";
    private static final String KEY_RECUS = "recus";
    private static final String KEY_HISTORIQUE = "historique";
    /**
     * When absent, this threshold reads as 0. Both the received list and the history are passed
     * through RegleMessages.sansEfface with it, and clearing only rewrites this value.
     */
    private static final String KEY_EFFACE_JUSQUA = "efface_jusqua";
    /** Les numéros ({id}) des messages « fermés ». */
    private static final String KEY_FERMES = "fermes";
    private static final String URL_HISTORIQUE = "https://iptv.example/api/messages.php";
    private static final String URL_LECTURE = "https://iptv.example/api/message_read.php";

    /**
     * Les erreurs du serveur après lesquelles l'action est retirée de la file.
     * Une erreur quelconque garde cette action dans l'attente, pour réessayer
     * plus tard.
     */
    private static final Set<String> ERREURS_DEFINITIVES =
            SetOps.setOf(new String[]{"bad_android_id", "unknown_device", "unknown_message", "bad_action"});
    /**
     * Each caller copies it into a local before checking and invoking it, so a concurrent
     * setSurChangement(null) cannot land between the check and the call.
     */
    public static volatile Function0 surChangement;
    /**
     * Posts callbacks and change notices to the main looper, so listeners always run on the main
     * thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** Protège chaque lecture puis écriture des préférences de cette façade. */
    private static final Object verrou = new Object();
    public static final MessagesServeur INSTANCE = new MessagesServeur();
    /** Un seul envoi des actions en attente à la fois. */
    private static final AtomicBoolean envoiEnCours = new AtomicBoolean(false);
    /**
     * Only stored and returned here; volatile so that a value set on one thread is seen on the
     * others.
     */
    public static volatile boolean fenetreOuverte;

    private MessagesServeur() {}

    /** Demande l'historique au serveur, le garde, puis le rend au callback sur le thread principal. */
    private static void fetchHistorique(Context context, String cle, Function1 callback) {
        MessagesServeur serveur = INSTANCE;
        Object resultat;
        try {
            StatusUpdateTask requete = new StatusUpdateTask();
            requete.url(URL_HISTORIQUE);
            requete.header("X-Api-Key", cle);
            // The body carries the device id added by corps, plus the current language from Tr.
            Corps corps = serveur.corps(context, objet -> {
                try {
                    ((JSONObject) objet).put("lang", Tr.INSTANCE.getLanguage());
                    return Unit.INSTANCE;
                } catch (JSONException e) {
                    throw rethrow(e);
                }
            });
            requete.method("POST", corps);
            h7 h = requete.status();
            ClientHttp client = LicenceApi.INSTANCE.getClient$app();
            // Runs synchronously on the background thread. A network failure jumps to the outer
            // catch and becomes a Failure result.
            fr1 reponse = client.nouvelAppelImprobable(h).executer();
            try {
                hr1 corpsReponse = reponse.getCorps();
                String texte = corpsReponse != null ? corpsReponse.texte() : null;
                // A missing body becomes "", which makes the JSONObject constructor throw. An
                // empty reply is therefore logged as a failure rather than read as ok=false.
                JSONObject json = new JSONObject(texte == null ? "" : texte);
                // Without ok=true the stored history is left untouched, but the callback below
                // still gets the local copy.
                if (json.optBoolean("ok", false)) {
                    List<MessageServeur> messages = RegleMessages.INSTANCE.analyser(json.optJSONArray("messages"));
                    // Only the write holds the lock; the request and the parsing above run without
                    // verrou.
                    synchronized (verrou) {
                        SharedPreferences preferences = serveur.prefs(context);
                        // The list goes to CollectionUtils.sortedWith with a comparator that orders by date,
                        // descending, and breaks equal dates by id, descending, as the two
                        // comparator classes define.
                        DateDescendingComparator<MessageServeur> parDate = new DateDescendingComparator<>();
                        serveur.ecrireMessages(preferences, KEY_HISTORIQUE,
                                CollectionUtils.sortedWith(messages, new DateIdDescendingComparator<>(parDate)));
                    }
                }
            } catch (Throwable e) {
                // On failure the response and the error go to closeFinally before rethrowing, so the
                // outer catch records the error as a Failure.
                CloseableKt.closeFinally(reponse, e);
                throw e;
            }
            // Reached only when reading and storing succeeded.
            reponse.close();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        // A non-null value from ResultUtils.exceptionOrNull is logged through Erreurs. Either way the caller still
        // receives an answer.
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("licence", "demander l'historique des messages", erreur);
        }
        // Read after the write, so a successful fetch is included. The callback always gets this
        // local list, whether or not the fetch worked.
        List<MessageServeur> liste = INSTANCE.historique(context);
        main.post(() -> deliverHistorique(callback, liste));
    }

    /**
     * Runs on the main thread: the callback receives the list first, then any registered change
     * listener is told.
     */
    private static void deliverHistorique(Function1 callback, List messages) {
        callback.invoke(messages);
        Function0 ecouteur = surChangement;
        if (ecouteur != null) {
            ecouteur.invoke();
        }
    }

    /**
     * Envoie les actions en attente une à une ; s'arrête dès qu'un envoi n'aboutit pas,
     * l'action restant alors dans la file.
     */
    private static void viderActionsAvecCle(String str, Context context) {
        // The finally below clears envoiEnCours however the loop ends, including by exception, so
        // a later viderActions can start a new sender.
        try {
            while (true) {
                ActionMessage action;
                // The queue is reread on every pass, so actions that noter adds during a request
                // are sent in the same run.
                synchronized (verrou) {
                    action = (ActionMessage) CollectionUtils.firstOrNull(INSTANCE.lireActions(INSTANCE.prefs(context)));
                }
                // An empty queue ends the run normally.
                if (action == null) {
                    return;
                }
                // Stays null when the request throws; null means stop and retry later.
                Boolean envoye = null;
                try {
                    StatusUpdateTask requete = new StatusUpdateTask();
                    requete.url(URL_LECTURE);
                    requete.header("X-Api-Key", str);
                    Corps corps = INSTANCE.corps(context, objet -> {
                        try {
                            JSONObject json = (JSONObject) objet;
                            // The server receives the message id and the action word, next to the
                            // android_id that corps puts first.
                            json.put("message_id", action.getId());
                            json.put("action", action.getAction());
                            return Unit.INSTANCE;
                        } catch (JSONException e) {
                            throw rethrow(e);
                        }
                    });
                    requete.method("POST", corps);
                    h7 h = requete.status();
                    ClientHttp client = LicenceApi.INSTANCE.getClient$app();
                    fr1 reponse = client.nouvelAppelImprobable(h).executer();
                    Boolean traitee;
                    try {
                        Object lecture;
                        try {
                            hr1 corpsReponse = reponse.getCorps();
                            String texte = corpsReponse != null ? corpsReponse.texte() : null;
                            // A body that does not parse is kept as a Failure value, logged, and then
                            // counts as not processed.
                            lecture = new JSONObject(texte == null ? "" : texte);
                        } catch (Throwable e) {
                            lecture = new Failure(e);
                        }
                        Throwable erreur = ResultUtils.exceptionOrNull(lecture);
                        if (erreur != null) {
                            Erreurs.INSTANCE.noter("licence", "lire la r\u00e9ponse de messages.php", erreur);
                        }
                        JSONObject json = lecture instanceof Failure ? null : (JSONObject) lecture;
                        // Example: {"ok":true} or {"ok":false,"error":"unknown_device"} gives
                        // TRUE, and the action is dropped. {"ok":false,"error":"busy"}, a missing
                        // error (optString gives "") or an unreadable body gives null, and the
                        // queue stays as it is.
                        traitee = json != null && json.optBoolean("ok", false)
                                || json != null && ERREURS_DEFINITIVES.contains(json.optString("error"))
                                ? Boolean.TRUE : null;
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(reponse, e);
                        throw e;
                    }
                    reponse.close();
                    envoye = traitee;
                } catch (Exception e) {
                    // L'action reste en attente pour un prochain envoi.
                }
                // Stopping at the first failure keeps the failed action and every later one
                // queued, in their order, for the next run.
                if (envoye == null) {
                    return;
                }
                // The queue is read again under the lock instead of reusing the earlier read, so
                // actions queued meanwhile are not lost. Every entry that EqualsUtil.areEqual matches with the
                // sent action is removed, duplicates included.
                synchronized (verrou) {
                    SharedPreferences preferences = INSTANCE.prefs(context);
                    List<ActionMessage> restantes = new ArrayList<>();
                    for (ActionMessage autre : INSTANCE.lireActions(preferences)) {
                        if (!EqualsUtil.areEqual(autre, action)) {
                            restantes.add(autre);
                        }
                    }
                    INSTANCE.ecrireActions(preferences, restantes);
                }
            }
        } finally {
            envoiEnCours.set(false);
        }
    }

    /** Les actions en attente ; une liste vide si la lecture échoue. */
    private static final List<ActionMessage> lireActions(SharedPreferences prefs) {
        // Any failure falls back to EmptyList.INSTANCE and is logged, so a corrupt queue does not throw to
        // callers.
        Object resultat;
        try {
            JSONArray tableau = new JSONArray(prefs.getString(KEY_ACTIONS, "[]"));
            List<ActionMessage> liste = new ArrayList<>();
            resultat = liste;
            for (int i = 0; i < tableau.length(); i++) {
                JSONObject objet = tableau.optJSONObject(i);
                // Entries that are not objects are skipped. A missing id reads as 0 and a missing
                // action as "".
                if (objet != null) {
                    liste.add(new ActionMessage(objet.optInt("id"), objet.optString("action")));
                }
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("licence", "lire les actions en attente", erreur);
        }
        return (List<ActionMessage>) (resultat instanceof Failure ? EmptyList.INSTANCE : resultat);
    }

    /** Le corps JSON d'une requête : l'identifiant de l'appareil, complété par le callback. */
    private static final Corps corps(Context context, Function1 callback) throws JSONException {
        // android_id is set before the callback runs, so callbacks add their fields next to it.
        JSONObject json = new JSONObject();
        json.put("android_id", LicenceApi.INSTANCE.identifiantAppareil$app(context));
        callback.invoke(json);
        String jsonStr = json.toString();
        return Corps.creer(jsonStr, TypesMedia.creer("application/json"));
    }

    private static final SharedPreferences prefs(Context context) {
        // Using the application context and mode 0 (MODE_PRIVATE) makes every caller share one
        // private preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, 0);
    }

    /**
     * Overwrites the whole queue with the given list, so callers hold verrou across their read and
     * this write. The keys must match the ones lireActions reads.
     */
    private static final void ecrireActions(SharedPreferences qui, List<ActionMessage> actions) {
        try {
            JSONArray queue = new JSONArray();
            for (ActionMessage action : actions) {
                queue.put(new JSONObject().put("id", action.getId()).put("action", action.getAction()));
            }
            qui.edit().putString(KEY_ACTIONS, queue.toString()).apply();
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Replaces the whole list stored under cle. The keys written here are the ones lireMessages
     * reads back, so renaming one side breaks stored data.
     */
    private static final void ecrireMessages(SharedPreferences qui, String cle, List<MessageServeur> messages)
            throws JSONException {
        JSONArray tableau = new JSONArray();
        for (MessageServeur message : messages) {
            tableau.put(new JSONObject().put("id", message.getId()).put("important", message.getImportant())
                    .put("popup", message.getPopup()).put("titre", message.getTitre())
                    .put("texte", message.getTexte()).put("date", message.getDate())
                    .put("ferme", message.getFerme()));
        }
        qui.edit().putString(cle, tableau.toString()).apply();
    }

    /** Les numéros des messages fermés ; une liste vide si la lecture échoue. */
    private static final List<Integer> lireFermes(SharedPreferences qui) {
        Object resultat;
        try {
            JSONArray tableau = new JSONArray(qui.getString(KEY_FERMES, "[]"));
            List<Integer> liste = new ArrayList<>(tableau.length());
            resultat = liste;
            for (int i = 0; i < tableau.length(); i++) {
                // getInt throws on a non-numeric entry, so one bad entry sends the whole closed
                // list to the fallback instead of being skipped.
                liste.add(Integer.valueOf(tableau.getInt(i)));
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("licence", "lire les messages ferm\u00e9s", erreur);
        }
        return (List<Integer>) (resultat instanceof Failure ? EmptyList.INSTANCE : resultat);
    }

    /** Les messages gardés sous la clé donnée ; une liste vide si la lecture échoue. */
    private static final List<MessageServeur> lireMessages(SharedPreferences qui, String cle) {
        Object resultat;
        try {
            // Serves both KEY_RECUS and KEY_HISTORIQUE; an absent key reads as an empty array.
            JSONArray tableau = new JSONArray(qui.getString(cle, "[]"));
            List<MessageServeur> liste = new ArrayList<>();
            resultat = liste;
            for (int i = 0; i < tableau.length(); i++) {
                JSONObject objet = tableau.optJSONObject(i);
                if (objet != null) {
                    liste.add(new MessageServeur(objet.optInt("id"), objet.optBoolean("important"),
                            objet.optBoolean("popup"), objet.optString("titre"), objet.optString("texte"),
                            objet.optString("date"), objet.optBoolean("ferme")));
                }
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("licence", "lire les messages gard\u00e9s", erreur);
        }
        return (List<MessageServeur>) (resultat instanceof Failure ? EmptyList.INSTANCE : resultat);
    }

    /** Les messages reçus à montrer : sans les effacés ni les fermés. */
    public static final List<MessageServeur> aMontrer(Context context) {
        // The received list, the threshold and the closed ids are read under one lock, so they
        // match each other.
        synchronized (verrou) {
            SharedPreferences qui = INSTANCE.prefs(context);
            RegleMessages regle = RegleMessages.INSTANCE;
            return regle.aMontrer(regle.sansEfface(INSTANCE.lireMessages(qui, KEY_RECUS),
                    qui.getInt(KEY_EFFACE_JUSQUA, 0)), CollectionUtils.toSet(INSTANCE.lireFermes(qui)));
        }
    }

    /**
     * Relit l'historique sur le serveur dans un thread séparé, puis le rend au callback.
     * Sans clé d'API, le callback reçoit tout de suite l'historique local.
     */
    public static final void actualiserHistorique(Context context, Function1 callback) {
        // Only the application context reaches the background thread.
        Context applicationContext = context.getApplicationContext();
        // When StringUtils.isBlank holds for the key, no thread starts and the callback runs at once on the
        // calling thread.
        if (StringUtils.isBlank("YOUR_API_KEY")) {
            callback.invoke(historique(applicationContext));
            return;
        }
        Thread thread = new Thread(() -> fetchHistorique(applicationContext, "YOUR_API_KEY", callback),
                "quavolix-messages-historique");
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public static final void effacerHistorique(Context context) {
        Context applicationContext = context.getApplicationContext();
        synchronized (verrou) {
            SharedPreferences qui = INSTANCE.prefs(applicationContext);
            // The new threshold is computed from the current one and the stored history; the
            // history entries themselves stay stored.
            int nouveauSeuilEfface = RegleMessages.INSTANCE.nouveauSeuilEfface(qui.getInt(KEY_EFFACE_JUSQUA, 0),
                    INSTANCE.lireMessages(qui, KEY_HISTORIQUE));
            qui.edit().putInt(KEY_EFFACE_JUSQUA, nouveauSeuilEfface).apply();
        }
        // Listeners are notified on the main thread after the lock is released.
        main.post(() -> {
            Function0 ecouteur = surChangement;
            if (ecouteur != null) {
                ecouteur.invoke();
            }
        });
    }

    public static final boolean getFenetreOuverte() {
        return fenetreOuverte;
    }

    public static final Function0 getSurChangement() {
        return surChangement;
    }

    /** L'historique sans les messages effacés, avec l'état fermé appliqué. */
    public static final List<MessageServeur> historique(Context context) {
        synchronized (verrou) {
            SharedPreferences qui = INSTANCE.prefs(context);
            RegleMessages regle = RegleMessages.INSTANCE;
            // Unlike aMontrer, this keeps closed messages and only applies their closed state.
            return regle.appliquerFermes(regle.sansEfface(INSTANCE.lireMessages(qui, KEY_HISTORIQUE),
                    qui.getInt(KEY_EFFACE_JUSQUA, 0)), CollectionUtils.toSet(INSTANCE.lireFermes(qui)));
        }
    }

    public static final int nonFermes(Context context) {
        synchronized (verrou) {
            SharedPreferences qui = INSTANCE.prefs(context);
            RegleMessages regle = RegleMessages.INSTANCE;
            // Counts over the history rather than the received list, after cleared messages are
            // hidden.
            return regle.nonFermes(regle.sansEfface(INSTANCE.lireMessages(qui, KEY_HISTORIQUE),
                    qui.getInt(KEY_EFFACE_JUSQUA, 0)), CollectionUtils.toSet(INSTANCE.lireFermes(qui)));
        }
    }

    /**
     * Ajoute une action pour un message et en lance l'envoi.
     * « closed » retient aussi le message comme fermé.
     */
    public static final void noter(Context context, int i, String str) {
        Context applicationContext = context.getApplicationContext();
        synchronized (verrou) {
            SharedPreferences qui = INSTANCE.prefs(applicationContext);
            // "closed" first records i among the closed ids, so aMontrer hides the message at
            // once, before the server hears of it.
            if (str.equals("closed")) {
                List fermes = RegleMessages.INSTANCE.retenirFerme(INSTANCE.lireFermes(qui), i);
                qui.edit().putString(KEY_FERMES, new JSONArray(fermes).toString()).apply();
            }
            // Every action, closed or not, joins the send queue through
            // RegleMessages.ajouterAction.
            INSTANCE.ecrireActions(qui,
                    RegleMessages.INSTANCE.ajouterAction(INSTANCE.lireActions(qui), new ActionMessage(i, str)));
        }
        // Sending starts outside the lock. A running sender rereads the queue on each pass.
        viderActions(applicationContext);
        // Only closing changes what is shown, so only closing notifies listeners.
        if (str.equals("closed")) {
            main.post(() -> {
                Function0 ecouteur = surChangement;
                if (ecouteur != null) {
                    ecouteur.invoke();
                }
            });
        }
    }

    /**
     * Parsing happens before the lock, so malformed json throws JSONException and nothing is
     * written.
     */
    public static final void recevoir(Context context, String json) throws JSONException {
        Context applicationContext = context.getApplicationContext();
        RegleMessages regle = RegleMessages.INSTANCE;
        List<MessageServeur> reçus = regle.analyserReponse(json);
        synchronized (verrou) {
            SharedPreferences qui = INSTANCE.prefs(applicationContext);
            // The received list is replaced outright. The history is rewritten as
            // RegleMessages.fusionner of the stored history and the new list.
            INSTANCE.ecrireMessages(qui, KEY_RECUS, reçus);
            INSTANCE.ecrireMessages(qui, KEY_HISTORIQUE, regle.fusionner(INSTANCE.lireMessages(qui, KEY_HISTORIQUE), reçus));
        }
        // Each reception also retries any queued actions.
        viderActions(applicationContext);
        main.post(() -> {
            Function0 ecouteur = surChangement;
            if (ecouteur != null) {
                ecouteur.invoke();
            }
        });
    }

    public static final void setFenetreOuverte(boolean fenetreOuverte) {
        MessagesServeur.fenetreOuverte = fenetreOuverte;
    }

    public static final void setSurChangement(Function0 surChangement) {
        MessagesServeur.surChangement = surChangement;
    }

    /** Lance l'envoi des actions en attente dans un thread séparé, s'il n'est pas déjà en cours. */
    public static final void viderActions(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The key is checked before compareAndSet, so the flag is claimed only when a thread will
        // really start and later reset it.
        if (!StringUtils.isBlank("YOUR_API_KEY") && envoiEnCours.compareAndSet(false, true)) {
            Thread thread = new Thread(() -> viderActionsAvecCle("YOUR_API_KEY", applicationContext),
                    "quavolix-messages-lecture");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Relance une exception vérifiée sans la déclarer. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape undeclared. The RuntimeException
        // return type only lets callers write throw rethrow(e); the method never returns.
        throw (T) thrown;
    }
}
