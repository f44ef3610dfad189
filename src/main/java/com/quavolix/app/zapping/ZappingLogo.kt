package com.quavolix.app.zapping

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.ui.tv.TvPage

/** Montre le logo de la chaîne pendant le zapping (voir [LogoZappingKt]). */
fun TvPage.zappingAfficherLogo(item: CatalogItem) = LogoZappingKt.zappingAfficherLogo(this, item)
