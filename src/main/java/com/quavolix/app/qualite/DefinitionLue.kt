package com.quavolix.app.qualite

/** Définition d'image lue dans un nom de chaîne. */
enum class DefinitionLue { UHD, FHD, HD, SD }
