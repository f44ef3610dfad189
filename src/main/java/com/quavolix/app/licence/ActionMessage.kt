/*
 * Pairs a numeric id with an action string as an immutable value.
 */
package com.quavolix.app.licence

data class ActionMessage(val id: Int, val action: String)
