/*
 * Guards whole sections and chosen category lists behind a four-digit parental PIN, which is
 * stored only as a prefixed SHA-256 hex digest in one preferences store. A single in-memory flag,
 * unlocked, forms the session: setPin and a correct entry in askPin set it, while relock and
 * disable clear it. While it is set, blocks, blocksList and lockedLists report nothing as locked.
 * Protected lists are kept as providerKey|type|externalId strings and cached in listsCache. They
 * become SQL exclusion clauses or per-item lookups in the movies, series or channels tables. Every
 * PIN entry goes through pinDialog, which keeps the one open dialog in asking so that relock can
 * close it.
 */
package com.quavolix.app.parental

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.profils.Profils
import com.quavolix.app.tonight.TonightCache
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.common.showUnique
import java.security.MessageDigest

/**
 * Code parental, stocké dans les préférences du profil.
 *
 * Protège :
 *  - certaines rubriques entières ;
 *  - des listes précises (catégories) au sein d'une rubrique.
 *
 * Le code n'est jamais stocké en clair : seule son empreinte SHA-256 est conservée.
 */
object ParentalLock {
    /**
     * The three keys below share one preferences name, so disable's clear() wipes the PIN, the
     * protected areas and the protected lists together.
     */
    private const val PREFS = "parental_lock"
    private const val KEY_PIN = "pin_hash"
    private const val KEY_AREAS = "areas"
    private const val KEY_LISTS = "lists"

    /** Rubriques protégeables : identifiant et libellé affiché. */
    val AREAS: List<Pair<String, String>> get() = listOf(Pair("SETTINGS", Tr.t("Réglages")))

    private fun prefs(context: Context) = Profils.prefs(context.applicationContext, PREFS)
    /**
     * Prepends a fixed prefix, hashes the UTF-8 bytes and writes each byte as two lowercase hex
     * digits, giving 64 characters. check compares against this exact string, so changing the
     * prefix or the format makes every stored PIN fail.
     */
    internal fun hash(pin: String): String = MessageDigest.getInstance("SHA-256")
        .digest("quavoLix-parental:$pin".toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Only the presence of a stored hash is tested, not its value; every other query here treats
     * "no PIN" as "nothing protected".
     */
    fun hasPin(context: Context): Boolean = prefs(context).getString(KEY_PIN, null) != null

    /** Vrai si un code est posé et qu'au moins une liste ou une rubrique est protégée. */
    fun hasProtection(context: Context): Boolean =
        hasPin(context) && (lists(context).isNotEmpty() || areas(context).isNotEmpty())

    /**
     * Exactly four ASCII digits: "0420" passes, while "042", "04a0" and digits from other scripts
     * are rejected.
     */
    internal fun isValidPin(pin: String): Boolean = pin.length == 4 && pin.all { it in '0'..'9' }

    /** Crée ou change le code, puis ouvre la session. */
    fun setPin(context: Context, pin: String) {
        // require throws IllegalArgumentException on a bad PIN, so callers must validate first;
        // pinDialog only ever passes valid codes.
        require(isValidPin(pin))
        prefs(context).edit().putString(KEY_PIN, hash(pin)).apply()
        // Setting a PIN also opens the session, so the person who just chose it is not asked for
        // it straight away.
        unlocked = true
    }

    /** Vrai si « nouveau code » demande vérification, c'est-à-dire s'il en existe déjà un. */
    internal fun codeRequisPourModifier(hasPin: Boolean): Boolean = hasPin

    /** Supprime le code et toutes les protections. */
    fun disable(context: Context) {
        // Clearing the store removes the hash, areas and lists at once. The cache is dropped so
        // that the next lists() call rereads the now-empty store.
        prefs(context).edit().clear().apply()
        unlocked = false
        listsCache = null
    }

    /**
     * When no PIN is stored, null never equals a hex digest, so this is false for any input.
     */
    fun check(context: Context, pin: String): Boolean =
        prefs(context).getString(KEY_PIN, null) == hash(pin)

    /** Demande deux fois un nouveau code ; l'enregistre si les deux saisies concordent. */
    fun chooseNewPin(activity: Activity, onDone: () -> Unit, message: String = Tr.t("Choisissez 4 chiffres")) {
        // The first dialog's accept returns true so it closes and opens the confirmation. A
        // mismatch restarts the whole flow with a new message, so this flow never shows "Code
        // incorrect". Cancelling either dialog ends the flow without calling onDone.
        pinDialog(activity, Tr.t("🔒  Nouveau code parental"), message) { first ->
            pinDialog(
                activity,
                Tr.t("🔒  Nouveau code parental"),
                Tr.t("Retapez les 4 chiffres pour confirmer"),
            ) { second ->
                if (first == second) {
                    setPin(activity, first)
                    onDone()
                } else {
                    chooseNewPin(activity, onDone, Tr.t("Les deux codes étaient différents. Choisissez 4 chiffres"))
                }
                true
            }
            true
        }
    }

    /** Exécute [action] directement, ou après saisie du code actuel s'il en existe un. */
    fun withPin(activity: Activity, action: () -> Unit) {
        // codeRequisPourModifier returns its argument, so the action runs at once only when no PIN
        // is stored.
        if (!codeRequisPourModifier(hasPin(activity))) {
            action()
            return
        }
        // A wrong code returns false, and pinDialog then reopens with "Code incorrect" prepended.
        // Cancelling drops the action without calling it.
        pinDialog(activity, Tr.t("🔒  Contrôle parental"), Tr.t("Code parental actuel")) { pin ->
            if (check(activity, pin)) {
                action()
                true
            } else {
                false
            }
        }
    }

    // --- Rubriques protégées ---------------------------------------------------------------

    fun areas(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_AREAS, emptySet())?.toSet() ?: emptySet()

    /**
     * The area must be both a known id in AREAS (only SETTINGS here) and in the stored set. Stored
     * ids missing from AREAS are ignored, and without a PIN the result is always false.
     */
    fun isProtected(context: Context, area: String): Boolean =
        hasPin(context) && AREAS.map { it.first }.contains(area) && area in areas(context)

    /**
     * Works on a copy because areas() already copies the stored set. apply() writes
     * asynchronously. Unlike setListProtected, this does not relock the session.
     */
    fun setArea(context: Context, area: String, protected: Boolean) {
        val current = areas(context).toMutableSet()
        if (protected) current.add(area) else current.remove(area)
        prefs(context).edit().putStringSet(KEY_AREAS, current).apply()
    }

    /** Vrai une fois le code saisi, jusqu'au prochain [relock]. */
    fun isUnlocked(): Boolean = unlocked

    /** Appelé après chaque [relock], une fois le cache de « Ce soir » vidé. */
    @Volatile
    var onRelock: (() -> Unit)? = null

    /**
     * Verrouille à nouveau la session, ferme un dialogue PIN encore ouvert, vide le cache de
     * « Ce soir » puis appelle [onRelock].
     */
    fun relock() {
        // The flag is cleared first so that anything triggered by the dismissal already sees a
        // locked session.
        unlocked = false
        // Each step is wrapped separately so that a failure cannot skip the later steps. Only a
        // failure of onRelock is passed to Erreurs.noter.
        runCatching { asking?.dismiss() }
        asking = null
        runCatching { TonightCache.clear() }
        runCatching { onRelock?.invoke() }.exceptionOrNull()?.let {
            Erreurs.noter("parental", "relancer la préparation de Ce soir", it)
        }
    }

    /** Vrai si la rubrique est protégée et pas encore déverrouillée dans cette session. */
    fun blocks(activity: Activity, area: String, onOpen: () -> Unit): Boolean {
        // false tells the caller to open the area directly. true means the caller must do nothing
        // and wait for onOpen, which runs only after a correct PIN. The dialog label falls back to
        // the raw id.
        if (unlocked || !isProtected(activity, area)) return false
        val name = AREAS.firstOrNull { it.first == area }?.second ?: area
        askPin(activity, Tr.t("🔒  Rubrique protégée"), Tr.f("Code parental pour ouvrir « %1${'$'}s »", name), onOpen)
        return true
    }

    /** Vrai si la liste est protégée et pas encore déverrouillée dans cette session. */
    fun blocksList(
        activity: Activity,
        providerKey: String,
        type: String,
        externalId: String,
        label: String,
        onOpen: () -> Unit,
    ): Boolean {
        // Same contract as blocks: true means opening is deferred to onOpen after a correct PIN.
        if (unlocked || !isListProtected(activity, providerKey, type, externalId)) return false
        askPin(activity, Tr.t("🔒  Liste protégée"), Tr.f("Code parental pour ouvrir « %1${'$'}s »", label), onOpen)
        return true
    }

    /**
     * Volatile so that a change made by relock or askPin is seen by readers on other threads.
     */
    @Volatile
    private var unlocked = false

    /** Dialogue PIN actuellement ouvert. */
    private var asking: AlertDialog? = null

    /**
     * A correct PIN unlocks the whole session, not just this area or list, so every other
     * protection stays open until relock.
     */
    private fun askPin(activity: Activity, title: String, message: String, onOpen: () -> Unit) {
        pinDialog(activity, title, message) { pin ->
            // Un code correct déverrouille la session ; sinon le dialogue redemande.
            if (check(activity, pin)) {
                unlocked = true
                onOpen()
                true
            } else {
                false
            }
        }
    }

    /**
     * Builds, without showing it, the PIN dialog: [message] above a masked four-digit field, with
     * Valider and Annuler; returns the dialog, the message view and the field.
     */
    internal fun dialogueSaisieCode(activity: Activity, title: String, message: String): Triple<AlertDialog, TextView, EditText> {
        val kit = UiKit(activity)
        val info = TextView(activity)
        kit.textPx(info, 0.019f)
        info.text = message
        val field = EditText(activity)
        // Numeric keypad with masked digits.
        field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // The four-character cap keeps the auto-submit below to one trigger per entry.
        field.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
        field.gravity = Gravity.CENTER
        field.letterSpacing = 0.6f
        kit.textPx(field, 0.04f)
        field.setSingleLine(true)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(kit.vw(0.02f), kit.vh(0.01f), kit.vw(0.02f), 0)
        layout.addView(info)
        val params = LinearLayout.LayoutParams(kit.vw(0.2f), LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.topMargin = kit.vh(0.012f)
        layout.addView(field, params)
        // The null button listeners are placeholders. The positive button is rebound in the show
        // listener so that a short entry keeps the dialog open, while the negative button just
        // dismisses it.
        val box = DialogButtons.builder(activity).setTitle(title).setView(layout)
            .setPositiveButton(Tr.t("Valider"), null)
            .setNegativeButton(Tr.t("Annuler"), null)
            .create()
        return Triple(box, info, field)
    }

    /**
     * Affiche le dialogue de saisie du code. [accept] reçoit un code de 4 chiffres et renvoie faux
     * pour que le dialogue soit reproposé avec « Code incorrect ».
     */
    private fun pinDialog(activity: Activity, title: String, message: String, accept: (String) -> Boolean) {
        // For a finishing activity no dialog is shown and accept is never called, so the pending
        // action is simply dropped.
        if (activity.isFinishing) return
        // Only one PIN dialog is kept on screen; a previous one is closed before building the
        // next.
        runCatching { asking?.dismiss() }
        val (box, info, field) = dialogueSaisieCode(activity, title, message)

        // A short entry keeps the dialog open and appends a reminder. A valid entry closes this
        // dialog before calling accept, and a false result opens a fresh dialog whose message
        // starts with "Code incorrect.".
        fun submit() {
            val pin = field.text?.toString() ?: ""
            if (!isValidPin(pin)) {
                info.text = Tr.f("%1\$s\n4 chiffres, s'il vous plaît.", message)
                return
            }
            // Cleared here as well as in the dismiss listener, because accept may open a new
            // dialog right after and store it in asking.
            if (asking === box) asking = null
            box.dismiss()
            if (!accept(pin)) {
                val prefixe = Tr.f("Code incorrect. %1\$s", "")
                val suite = if (prefixe.isNotEmpty() && message.startsWith(prefixe)) message else Tr.f("Code incorrect. %1\$s", message)
                pinDialog(activity, title, suite, accept)
            }
        }

        // Valide d'elle-même dès le quatrième chiffre.
        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null && editable.length == 4) {
                    // Posted so that submit runs after the text change completes. The isShowing
                    // check stops a second submit if the button already closed the dialog.
                    field.post {
                        if (box.isShowing) submit()
                    }
                }
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Buttons exist only once the dialog is shown, so getButton is called here rather than
        // before show.
        box.setOnShowListener {
            DialogButtons.style(activity, box)
            box.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { submit() }
        }
        box.setOnDismissListener { oublierDemande(box) }
        box.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // Stored before showing so that relock can dismiss the dialog even while it is opening.
        asking = box
        showUnique(box)
        field.requestFocus()
    }

    // --- Protections par liste ------------------------------------------------------------

    // Listes protégées mémorisées au premier usage ; remises à jour à chaque changement.
    @Volatile
    private var listsCache: Set<String>? = null

    /**
     * The first call reads preferences and caches a copy. Later calls never reread until disable
     * clears the cache or setListProtected replaces it.
     */
    private fun lists(context: Context): Set<String> =
        listsCache ?: (prefs(context).getStringSet(KEY_LISTS, emptySet()) ?: emptySet()).toSet()
            .also { listsCache = it }

    /**
     * Example: provider "p1", type "MOVIE" and id "42" give "p1|MOVIE|42"; lockedLists and
     * isItemProtected strip the "p1|MOVIE|" prefix back off.
     */
    private fun entry(providerKey: String, type: String, externalId: String) =
        "$providerKey|$type|$externalId"

    /**
     * Without a PIN, stored lists count as unprotected.
     */
    fun isListProtected(context: Context, providerKey: String, type: String, externalId: String): Boolean =
        hasPin(context) && entry(providerKey, type, externalId) in lists(context)

    fun setListProtected(context: Context, providerKey: String, type: String, externalId: String, protected: Boolean) {
        val current = lists(context).toMutableSet()
        val e = entry(providerKey, type, externalId)
        if (protected) current.add(e) else current.remove(e)
        prefs(context).edit().putStringSet(KEY_LISTS, current).apply()
        // The cache takes the exact set just written, so reads stay consistent before apply()
        // finishes.
        listsCache = current
        // On re-verrouille la session : sinon, protéger une liste juste après s'être déverrouillé
        // ne l'inscrirait pas dans le masquage immédiat (lockedLists reste vide tant que la session
        // reste ouverte).
        if (protected) relock()
    }

    /** Vrai si la catégorie donnée (éventuellement absente) est une liste protégée. */
    fun isCategoryProtected(context: Context, providerKey: String, type: String, categoryId: String?): Boolean =
        categoryId != null && isListProtected(context, providerKey, type, categoryId)

    /**
     * Vrai si un élément précis est rangé dans une liste masquée (listes protégées d'une session
     * verrouillée). Une erreur de lecture est notée et vaut faux.
     */
    fun isItemHidden(context: Context, providerKey: String, type: String, externalId: String): Boolean {
        // Empty when the session is unlocked or there is no PIN, in which case no database query
        // is made.
        val hiddenLists = lockedLists(context, providerKey, type)
        if (hiddenLists.isEmpty()) return false
        // Any type other than MOVIE or SERIES is looked up in channels. The table name comes only
        // from these three constants, and the ids are bound as arguments.
        val table = when (type) {
            "MOVIE" -> "movies"
            "SERIES" -> "series"
            else -> "channels"
        }
        // True only when the row exists, its category is not null and that category is in the
        // hidden set. A missing item or a null category gives false.
        val result = runCatching {
            AppDatabase.getInstance(context.applicationContext).readableDatabase
                .rawQuery(
                    "SELECT category_external_id FROM " + table +
                        " WHERE provider_key=? AND external_id=? LIMIT 1",
                    arrayOf(providerKey, externalId),
                ).use { cursor ->
                    cursor.moveToFirst() && !cursor.isNull(0) && cursor.getString(0) in hiddenLists
                }
        }
        result.exceptionOrNull()?.let {
            Erreurs.noter("parental", "lire la catégorie d'un élément masqué", it)
        }
        return result.getOrDefault(false)
    }

    /**
     * Vrai si un élément précis est rangé dans une liste protégée, que la session soit ouverte ou
     * non. Une erreur de lecture est notée et vaut faux.
     */
    fun isItemProtected(context: Context, providerKey: String, type: String, externalId: String): Boolean {
        // Unlike isItemHidden, this ignores the unlocked flag and reports protection even during
        // an open session.
        if (!hasPin(context)) return false
        val prefix = "$providerKey|$type|"
        val listsDuType = lists(context).asSequence()
            .filter { it.startsWith(prefix) }
            .map { it.substring(prefix.length) }
            .toSet()
        if (listsDuType.isEmpty()) return false
        val table = when (type) {
            "MOVIE" -> "movies"
            "SERIES" -> "series"
            else -> "channels"
        }
        val result = runCatching {
            AppDatabase.getInstance(context.applicationContext).readableDatabase
                .rawQuery(
                    "SELECT category_external_id FROM " + table +
                        " WHERE provider_key=? AND external_id=? LIMIT 1",
                    arrayOf(providerKey, externalId),
                ).use { cursor ->
                    cursor.moveToFirst() && !cursor.isNull(0) && cursor.getString(0) in listsDuType
                }
        }
        result.exceptionOrNull()?.let {
            Erreurs.noter("parental", "lire la catégorie d'un élément protégé", it)
        }
        return result.getOrDefault(false)
    }

    /**
     * Identifiants de toutes les listes protégées d'un type pour un fournisseur (vide si la session
     * est déverrouillée ou sans code).
     */
    fun lockedLists(context: Context, providerKey: String, type: String): Set<String> {
        // Example: with stored {"p1|MOVIE|7", "p1|SERIES|7", "p2|MOVIE|9"}, provider p1 and type
        // MOVIE give {"7"}.
        if (unlocked) return emptySet()
        val all = lists(context)
        if (all.isEmpty() || !hasPin(context)) return emptySet()
        val prefix = "$providerKey|$type|"
        return all.asSequence().filter { it.startsWith(prefix) }.map { it.substring(prefix.length) }.toSet()
    }

    // --- construction SQL commune ---------------------------------------------------------

    /**
     * Clause `(col IS NULL OR col NOT IN (valeurs))` : un contenu sans catégorie (col NULL) reste
     * affiché. Les valeurs sont écrites en littéraux, apostrophes doublées.
     */
    internal fun literalClause(col: String, values: Collection<String>): String {
        // Example: values a and O'Brien give ('a','O''Brien'). col is inserted as is, so it must
        // be a column name. Callers here pass only non-empty sets.
        val literals = values.joinToString(",") { "'" + it.replace("'", "''") + "'" }
        return "($col IS NULL OR $col NOT IN ($literals))"
    }

    /** Clause d'exclusion des listes verrouillées en littéraux, ou null s'il n'y en a aucune. */
    fun excludeLiteral(context: Context, providerKey: String, type: String, col: String = "category_external_id"): String? {
        val ids = lockedLists(context, providerKey, type)
        if (ids.isEmpty()) return null
        return literalClause(col, ids)
    }

    /**
     * Version à paramètres : la clause avec des marqueurs `?` et, à part, les identifiants à lier.
     * Null s'il n'y a aucune liste verrouillée.
     */
    fun excludeSql(context: Context, providerKey: String, type: String, col: String = "category_external_id"): Pair<String, List<String>>? {
        // There is one ? per id, in list order. The caller must bind the returned ids in that
        // order, after any parameters that come earlier in its query.
        val ids = lockedLists(context, providerKey, type).toList()
        if (ids.isEmpty()) return null
        return Pair(
            "($col IS NULL OR $col NOT IN (${ids.joinToString(",") { "?" }}))",
            ids,
        )
    }

    internal fun oublierDemande(box: AlertDialog) {
        // The identity check stops a late dismissal of this dialog from clearing a newer
        // dialog already stored in asking.
        if (asking === box) asking = null
    }
}
