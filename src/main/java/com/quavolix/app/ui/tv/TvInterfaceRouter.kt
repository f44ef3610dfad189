/*
 * Builds a TvPage, always attaches guide progress tracking to it, and then adds the optional
 * skins. The page must exist first because each skin wraps it.
 */
package com.quavolix.app.ui.tv

import android.app.Activity
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.looping.tv.HabillageTvLooping
import com.quavolix.app.ui.marvin.tv.HabillageTvMarvin
import com.quavolix.app.ui.marvin.tv.SortiesTvMarvin

object TvInterfaceRouter {
    fun create(
        activity: Activity,
        profile: ConnectionProfile,
        repository: TvRepository,
        prefs: SettingsStore,
        focusTag: kotlin.String? = null,
        focusTagFallback: () -> Unit = { },
        rejectFavorites: kotlin.Boolean = false,
        onFavoritesWriteBack: (() -> Unit)? = null,
        tvToneSink: SortiesTvMarvin? = null,
        closeTvSession: ((Boolean) -> Unit)? = null
    ): TvPage {
        val page = TvPage(
            activity, profile, repository, focusTag, focusTagFallback,
            rejectFavorites, onFavoritesWriteBack
        )
        TvPageGuideAvancementKt.suivreAvancementGuide(page)
        // The Marvin skin is attached only when a tone sink is supplied and the Marvin theme is
        // active.
        if (tvToneSink != null && AppTheme.marvin) HabillageTvMarvin(page, tvToneSink).brancher()
        // The Looping skin is attached only under the Looping theme and only when a close-session
        // callback is given.
        if (AppTheme.looping && closeTvSession != null) HabillageTvLooping(page, closeTvSession).brancher()
        return page
    }
}
